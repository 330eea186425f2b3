/*
 * Callback taking a command's id, return code and result as text and raw bytes.
 */
package unnamed;

public interface ResultListener {
    public void onResult(int i_command, int i_returnCode, String i_return, byte[] i_rawReturn);
}
