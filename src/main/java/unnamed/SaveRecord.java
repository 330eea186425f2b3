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
		this.mode = 1;
		this.version = 1;
		this.title = "";
		this.subtitle = "";
		this.author = "";
		this.description = "";
		this.url = "";
		this.token = "";
		this.score = "0";
		this.count = 0;
		this.locked = false;
		this.level = 0;
		// expiresAt and seed start at fixed values so a new record always has a defined state
		// before write() fills it.
		this.expiresAt = 1;
		this.seed = 1192833745L;
		this.flags = 0;
		this.enabled = true;
		this.slot = -1;
	}

	public int slot = -1;
	public String title = "";
	public String subtitle = "";
	public String author = "";
	public String description = "";
	public String url = "";
	public String token = "";
	public String score = "0";
	public int count = 0;
	public boolean locked = false;
	public int level;
	public long expiresAt;
	public long seed;
	public int flags = 0;
	public boolean enabled = true;
	public boolean changed = false;
	public int version = 1;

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
			dos.writeUTF(this.title);
			dos.writeUTF(this.subtitle);
			dos.writeInt(this.version);
			dos.writeUTF(this.author);
			dos.writeUTF(this.description);
			dos.writeUTF(this.url);
			dos.writeUTF(this.token);
			dos.writeUTF(this.score);
			dos.writeInt(this.count);
			dos.writeInt(this.level);
			dos.writeLong(this.expiresAt);
			dos.writeLong(this.seed);
			dos.writeInt(this.flags);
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
			this.title = dis.readUTF();
			this.subtitle = dis.readUTF();
			this.version = dis.readInt();
			this.author = dis.readUTF();
			this.description = dis.readUTF();
			this.url = dis.readUTF();
			this.token = dis.readUTF();
			this.score = dis.readUTF();
			this.count = dis.readInt();
			this.level = dis.readInt();
			this.expiresAt = dis.readLong();
			this.seed = dis.readLong();
			this.flags = dis.readInt();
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
