package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Record with a fixed binary layout. read() produces the bytes and write() parses them.
 */
public final class SaveRecord extends BaseRecord
{

	public SaveRecord()
	{
		this.storeType = 1;
		this.gender = 1;
		this.name = "";
		this.velletiaId = "";
		this.phone = "";
		this.email = "";
		this.message = "";
		this.description = "";
		this.score = "0";
		this.count = 0;
		this.locked = false;
		this.mood = 0;
		// photoId and timestamp start at fixed values so a new record always has a defined state
		// before write() fills it.
		this.photoId = 1;
		this.timestamp = 1192833745L;
		this.deleted = 0;
		this.enabled = true;
		this.slot = -1;
	}

	public int slot = -1;
	public String name = "";
	public String velletiaId = "";
	public String phone = "";
	public String email = "";
	public String message = "";
	public String description = "";
	public String score = "0";
	public int count = 0;
	public boolean locked = false;
	public int mood;
	public long photoId;
	public long timestamp;
	public int deleted = 0;
	public boolean enabled = true;
	public boolean changed = false;
	public int gender = 1;

	/**
	 * Field order here defines the stored format and must match write() exactly. slot, locked and
	 * changed are not stored.
	 */
	public final byte[] read() throws DataException
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(this.position);
			dos.writeUTF(this.name);
			dos.writeUTF(this.velletiaId);
			dos.writeInt(this.gender);
			dos.writeUTF(this.phone);
			dos.writeUTF(this.email);
			dos.writeUTF(this.message);
			dos.writeUTF(this.description);
			dos.writeUTF(this.score);
			dos.writeInt(this.count);
			dos.writeInt(this.mood);
			dos.writeLong(this.photoId);
			dos.writeLong(this.timestamp);
			dos.writeInt(this.deleted);
			dos.writeBoolean(this.enabled);
			dos.flush();
			return baos.toByteArray();
		}
		catch (Exception e)
		{
			// Any stream failure is rethrown as DataException, carrying only the message text.
			throw new DataException(e.toString());
		}
	}

	public final void write(byte[] data) throws DataException
	{
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			// Reads in the same order as read() writes. A short or malformed array stops part way
			// through with a DataException, leaving the earlier fields updated.
			this.position = dis.readInt();
			this.name = dis.readUTF();
			this.velletiaId = dis.readUTF();
			this.gender = dis.readInt();
			this.phone = dis.readUTF();
			this.email = dis.readUTF();
			this.message = dis.readUTF();
			this.description = dis.readUTF();
			this.score = dis.readUTF();
			this.count = dis.readInt();
			this.mood = dis.readInt();
			this.photoId = dis.readLong();
			this.timestamp = dis.readLong();
			this.deleted = dis.readInt();
			this.enabled = dis.readBoolean();
			dis.close();
			bais.close();
		}
		catch (Exception e)
		{
			// Parse errors are passed on as DataException, carrying only the message text.
			throw new DataException(e.toString());
		}
	}
}
