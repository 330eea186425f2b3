/*
 * Reads and writes app records in three MIDP record stores chosen by a type number: 0 for the
 * profile, 1 for contacts and 2 for groups. The shared instance keeps at most one open handle per
 * type in openStores. writeObject, loadObject and deleteRecord reuse a handle that a caller opened
 * with openStore and close only one they opened themselves, so a caller that opens a store must
 * close it with closeStore. Records become bytes through their read method and are filled back
 * through write. The four list loaders open and close their own store and return whatever they
 * read before a failure.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Provides methods for manipulating objects in RMS.
 * The <code>saveObject</code> and <code>removeObject</code> methods
 * are thread-safe.
 */
public final class StorageManager {
	/**
	 * One slot per store type, indexed 0 to 2; a slot is null while this class holds no handle for
	 * that type.
	 */
	private RecordStore
		// Array to hold opened RMS stores
		openStores[] = new RecordStore[3];
	
	/** The only instance of this class */
	private static StorageManager instance = null;
	
	private StorageManager() {
	};
	
	public static StorageManager getInstance() {
		if (instance == null) {
			instance = new StorageManager();
		}
		return instance;
	}
	
	/**
	 * The object is always added as a new record in the store named by obj.storeType. Errors are
	 * printed and passed on as DataException.
	 */
	public final synchronized void saveObject(BaseRecord obj) throws DataException {
		try {
			// Record 0 makes writeObject add a new record rather than overwrite one.
			writeObject(obj.storeType, obj, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DataException(ex);
		}
	}
	
	/**
	 * This is static synchronized, so it locks the class, not the instance, and does not exclude
	 * saveObject or removeObject.
	 */
	public final static synchronized void writeRecord(BaseRecord obj, int recordId, RecordStore store) {
		try {
			// read turns the object into bytes; recordId 0 adds a record and any other value
			// overwrites that id. The caller owns the store, and failures are only printed.
			byte[] data = obj.read();
			
			if (recordId == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(recordId, data, 0, data.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public final synchronized void removeObject(BaseRecord o) {
		// Store type 1 is contacts and 2 is groups. Any other type does nothing.
		switch (o.storeType) {
			case 1:
				deleteRecord((SaveRecord) o);
			break;
			case 2:
				deleteRecord((ContactGroup) o);
		    break;
		}
	}
	
	public final Vector loadContacts() {
		Vector retVal = new Vector();
		
		try {
			// This store is opened and closed here, outside the openStores slots.
			RecordStore rs = RecordStore.openRecordStore(getStoreName(1),
			true);

			if (rs.getNumRecords() > 0) {
				SaveRecord contact;
				// With keepUpdated true, the enumeration follows changes made to the store while
				// it is being walked.
				RecordEnumeration re = rs.enumerateRecords(null, null, true);
				while (re.hasNextElement()) {
					contact = new SaveRecord();
					// A record that fails to decode throws DataException, which ends the loop; the
					// contacts read so far are returned.
					contact.write(re.nextRecord());
					
					// Records titled "Velletia" are skipped in both contact loads.
					if (contact.name.equals("Velletia")) {
						continue;
					}
					// Records with a nonzero deleted value are left out; loadAllContacts keeps
					// them.
					if (contact.deleted == 0) {
						retVal.addElement(contact);
					}
				}
			}

			rs.closeRecordStore();

		} catch (RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		} catch (InvalidRecordIDException ex) {
			ex.printStackTrace();
		} catch (DataException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}

		return retVal;
	}
	
	public final Vector loadGroups() {
		Vector groups = new Vector();

		try {
			RecordStore rs = RecordStore.openRecordStore(
				getStoreName(2), true);

			if (rs.getNumRecords() > 0) {
				ContactGroup contact;
				RecordEnumeration re = rs.enumerateRecords(null, null, true);
				while (re.hasNextElement()) {
					contact = new ContactGroup();
					contact.write(re.nextRecord());
					// Only groups with deleted 0 are listed. loadAllGroups keeps them all.
					if (contact.deleted == 0) {
						groups.addElement(contact);
					}
				}
			}

			rs.closeRecordStore();

		} catch (RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		} catch (InvalidRecordIDException ex) {
			ex.printStackTrace();
		} catch (DataException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}

		return groups;
	}	
	
	public final Vector loadAllContacts() {
		Vector retVal = new Vector();
		retVal.removeAllElements();
	    SaveRecord contact;
		
		try {
			RecordStore rs = RecordStore.openRecordStore(getStoreName(1),
			true);

			if (rs.getNumRecords() > 0) {
				// Unlike loadContacts, this walk is not kept updated and keeps contacts whatever
				// their deleted value.
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				while (re.hasNextElement()) {
					contact = new SaveRecord();
					contact.write(re.nextRecord());
					if (contact.name.equals("Velletia")) {
						continue;
					}
					retVal.addElement(contact);
				}
			}

			rs.closeRecordStore();

		} catch (RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		} catch (InvalidRecordIDException ex) {
			ex.printStackTrace();
		} catch (DataException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}

		return retVal;
	}
	
	public final Vector loadAllGroups() {
		Vector groups = new Vector();

		try {
			RecordStore rs = RecordStore.openRecordStore(
				getStoreName(2), true);

			if (rs.getNumRecords() > 0) {
				ContactGroup contact;
				RecordEnumeration re = rs.enumerateRecords(null, null, true);
				while (re.hasNextElement()) {
					contact = new ContactGroup();
					contact.write(re.nextRecord());
					groups.addElement(contact);
				}
			}

			rs.closeRecordStore();

		} catch (RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		} catch (InvalidRecordIDException ex) {
			ex.printStackTrace();
		} catch (DataException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}

		return groups;
	}	
	
    /**
     * Fills the shared AppSettings from the profile store, or saves the current settings when the
     * store is empty. The same instance is returned even if loading fails.
     */
    public final AppSettings loadProfile() {
        
		AppSettings profile = AppSettings.getInstance();
		
        try {
            RecordStore rs = openStore(0);

            if (rs.getNumRecords() > 0) {
                // Record id 1 is read because the first record ever added to a store gets id 1.
                byte[] si = rs.getRecord(1);
                profile.write(si);
            } else {
                getInstance().saveObject(profile);
            }
		    
            closeStore(0);
		    
        } catch (Exception err) {
            err.printStackTrace();
        }

        return profile;
    }
	
	/**
	 * Any handle already in the slot is replaced without being closed. On failure the slot keeps
	 * its old value, possibly null, and that value is returned. A type outside 0 to 2 ends in
	 * ArrayIndexOutOfBoundsException at the return.
	 */
	public final RecordStore openStore(int name) {
		try {
			openStores[name] = RecordStore.openRecordStore(getStoreName(name),
				true);
		} catch (Exception err) {
			err.printStackTrace();
		}		
		return openStores[name];
	}

	/**
	 * Does nothing when the slot is empty; otherwise closes the handle and clears the slot even if
	 * closing fails.
	 */
	public final void closeStore(int st) {
		if (openStores[st] == null)
			return;

		try {
			openStores[st].closeRecordStore();
		} catch (Exception err) {
			err.printStackTrace();
		}
		openStores[st] = null;
	}		
	
    /**
     * Here position is the store type, not a record id. On every call, overwrites included,
     * obj.position is set to the next record id before serialising: with ids 1 to 3 already used,
     * position becomes 4 and addRecord returns 4.
     */
    private int writeObject(int position, BaseRecord obj, int rec) throws DataException {
        // A store the caller opened stays open for it; one opened here is closed here.
        boolean opened = openStores[position] == null;
        try {
            RecordStore rs = opened ? openStore(position) : openStores[position];
            obj.position = rs.getNextRecordID();
            byte[] si = obj.read();
            if (rec > 0) {
                rs.setRecord(rec, si, 0, si.length);
            } else {
                rec = rs.addRecord(si, 0, si.length);
            }
            return rec;
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
            throw new DataException(ex);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            throw new DataException(ex);
        } finally {
            if (opened) {
                closeStore(position);
            }
        }
    }
	
    /**
     * Returns null for record 0 and for any failure while reading; type 0 fills and returns the
     * shared AppSettings instead of a new object.
     */
    public final BaseRecord loadObject(int type, int rec) {
        if (rec == 0) {
            return null;
        }
		
        // This read happens outside the try, so a type outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException to the caller instead of returning null.
        boolean opened = openStores[type] == null;
        try {
            RecordStore rs = opened ? openStore(type) : openStores[type];
            BaseRecord o = null;

            switch (type) {
				case 0:
                    o = AppSettings.getInstance();
                break;
				case 1:
                    o = new SaveRecord();
                break;
				case 2:
                    o = new ContactGroup();
                break;
                default:
                    throw new DataException(
                            "loadRMSObject: Invalid obj type = " + type);
            }

            byte[] data = rs.getRecord(rec);
            o.write(data);			
            return o;

        } catch (Exception err) {
            err.printStackTrace();
            return null;
        } finally {
            if (opened) {
                closeStore(type);
            }
        }
    }	
	
	/**
	 * MIDP never reuses a deleted record id; later additions get new ids.
	 */
	private void deleteRecord(BaseRecord e) {
		boolean opened = openStores[e.storeType] == null;
		try {
			// The store comes from e.storeType and the record id from e.position.
			RecordStore rs = opened ? openStore(e.storeType) : openStores[e.storeType];
			rs.deleteRecord(e.position);
		} catch (RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		} catch (InvalidRecordIDException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			if (opened) {
				closeStore(e.storeType);
			}
		}
	}
	
	// 0 = profile, 1 = contacts, 2 = groups
	private final static String getStoreName(int type) throws DataException {
		switch (type) {
			case 0:
				return "MYPROFILE";
			case 1:
				return "CONTACTS";
			case 2:
			    return "GROUPS";
			default:
				throw new DataException("getRecStoreName: Invalid type = " + type);
		}
	}	
}
