package unnamed;

/**
 * Base class for byte data transformations.
 */
public abstract class BaseRecord {
	/**
	 * storeType starts at -1 and position starts at 0 in every subclass.
	 */
	public int storeType=-1;
	public int position;
	public BaseRecord() {
		this.position = 0;
	}

	/**
	 * Subclasses report failures only through DataException.
	 */
	public abstract byte[] read() throws DataException;
	public abstract void write(byte[] data) throws DataException;
	
		
} // End BaseRecord
