/*
 * Checked exception that carries a failure only as message text.
 */
package unnamed;

public final class DataException extends Exception {
    public DataException() {}

    public DataException(Exception e) {
        super(e.toString());
    }

    public DataException(String message) {
        super(message);
    }
}
