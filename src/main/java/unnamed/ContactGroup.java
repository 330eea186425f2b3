/*
 * Converts a contact group to bytes and back with the data streams: read writes the fields into a
 * byte array and write parses such an array into the fields, so the two must stay in step. Members
 * are kept only as record ids, and write turns each id back into an object through
 * StorageManager.loadObject(1, id). Any stream or cast failure is wrapped in a DataException
 * carrying the original exception's text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Group record stored as bytes: read produces them and write restores them. Both must keep the
 * same field order: position, name, groupId, member count, member record ids, expanded,
 * deleted.
 */
public final class ContactGroup extends BaseRecord {

    public  String    name           = null;
    public  String    groupId        = "0";
    public  Vector    members        = new Vector();
    @SuppressWarnings("unused")
    public  Vector    pendingMembers = new Vector();
    public  boolean   expanded       = false;
    public  int     deleted        = 0;

    public ContactGroup() {
        this.position  = 0;
        this.name           = "";
        this.groupId        = "0";
        this.expanded       = false;
        this.storeType           = 2;
        this.deleted        = 0;
    }

    public final byte[] read() throws DataException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(position);
            dos.writeUTF(name);
            dos.writeUTF(groupId);
            // The count goes before the ids so that write knows how many ints to read back.
            dos.writeInt(members.size());
            for (int i = 0; i < members.size(); i++) {
                dos.writeInt(
                        ((SaveRecord)members.elementAt(i)).position);
            }
            dos.writeBoolean(expanded);
            dos.writeInt(deleted);
            dos.flush();
            return bos.toByteArray();
        } catch (Exception e) {
            throw new DataException(e.toString());
        }
    }

    public final void write(byte[] data) throws DataException {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            position = dis.readInt();
            name          = dis.readUTF();
            groupId       = dis.readUTF();
            int memberCount = dis.readInt();
            Vector loaded = new Vector();
            for (int i = 0; i < memberCount; i++) {
                int recordId = dis.readInt();
                // An id of 0 is skipped, so the restored list can be shorter than the stored
                // count: stored ids 5, 0, 9 restore two members.
                if (recordId != 0)
                    loaded.addElement(StorageManager.getInstance()
                            .loadObject(1, recordId));
            }
            expanded      = dis.readBoolean();
            deleted       = dis.readInt();
            // members is replaced only after every field has been read, so a failure earlier keeps
            // the old member list, though position, name and groupId may already be overwritten.
            members       = loaded;
            dis.close();
            bis.close();
        } catch (Exception e) {
            throw new DataException(e.toString());
        }
    }
}
