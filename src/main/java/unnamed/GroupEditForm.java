/*
 * Builds a form for creating or editing a contact group: a name field and a multiple-choice list
 * of the given contacts, pre-ticked from the group's current members matched by record position.
 * On OK it checks the name, rebuilds the member list from the ticks, writes the group to store 2
 * and returns the main canvas to screen 2. Cancel only returns. The selected array is shared by
 * the constructor and commandAction and keeps one entry per contact, in the same order as the
 * choice items.
 */
package unnamed;

import com.velletia.Velletia;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Group edit pane
 */
public final class GroupEditForm extends Form implements CommandListener {
    public ContactGroup group = null;
    public Vector contacts = null;
    public boolean[] selected = null;

    public TextField nameField = null;
    public ChoiceGroup membersChoice = null;

    public String cancelLabel = Theme.cancelLabel;
    public String okLabel = Theme.okLabel;

    public NavScreen parent = null;

    public GroupEditForm(ContactGroup group, Vector contacts, NavScreen screen) {
        super("Group");
        this.parent = screen;

        // A null group starts a new one with an empty name; the save path treats position 0 as a
        // record not yet stored.
        if (group == null) {
            this.group = new ContactGroup();
            this.group.name = "";
        } else {
            this.group = group;
            // Parsing and re-formatting normalises the id, so "007" becomes "7"; a non-numeric id
            // throws NumberFormatException here, before the form is built.
            int newId = Integer.parseInt(this.group.groupId);
            this.group.groupId = "" + newId;
        }

        if (contacts == null) {
            this.contacts = new Vector();
        } else {
            this.contacts = contacts;
        }

        nameField = new TextField("Name:", this.group.name, 50, TextField.ANY);
        membersChoice = new ChoiceGroup("Members:", Choice.MULTIPLE);

        SaveRecord contact = null;
        for (int i = 0; i < this.contacts.size(); i++) {
            contact = (SaveRecord) this.contacts.elementAt(i);
            membersChoice.append(contact.name, null);
        }

        selected = new boolean[this.contacts.size()];
        SaveRecord member;

        // Members are keyed by record position, so membership is tested per contact without
        // comparing objects; members sharing a position collapse to one key.
        Hashtable members = new Hashtable();
        Vector selectedMembers = this.group.members;
        int selectedMemberCount = 0;
        if (selectedMembers != null) {
            selectedMemberCount = selectedMembers.size();
        }

        for (int x = 0; x < selectedMemberCount; x++) {
            member = (SaveRecord) selectedMembers.elementAt(x);
            members.put(new Integer(member.position), member);
        }

        // A contact is ticked only if its position matches a member's, so members absent from the
        // contacts vector are dropped when the group is saved.
        for (int x = 0; x < selected.length; x++) {
            contact = (SaveRecord) this.contacts.elementAt(x);
            if (members.containsKey(new Integer(contact.position))) {
                selected[x] = true;
            } else {
                selected[x] = false;
            }
        }

        membersChoice.setSelectedFlags(selected);

        append(nameField);
        append(membersChoice);

        Command cancelCmd = new Command(cancelLabel, Command.CANCEL, 0);
        addCommand(cancelCmd);

        Command okCmd = new Command(okLabel, Command.OK, 0);
        addCommand(okCmd);
        setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        try {
            // Commands are told apart by label, so OK and Cancel work only while the two labels
            // differ.
            if (cmd.getLabel().equals(okLabel)) {
                //validate name
                String groupName = nameField.getString();
                if ((groupName == null) || groupName.length() == 0) {
                    Alert alert = new Alert("Error");
                    alert.setString("Group name is empty.");
                    alert.setTimeout(2000);
                    Velletia.getDisplay().setCurrent(alert);
                    return;
                };

                //check for a duplicate name
                ContactsScreen screen = null;
                if (parent instanceof ContactsScreen) {
                    screen = (ContactsScreen) parent;
                } else {
                    //instance create
                    MainCanvas.getInstance();
                    // When the form was opened from a screen that is not a contacts screen, the
                    // group list comes from the screen registered under id 2.
                    screen = (ContactsScreen) MainCanvas.screenForId(2);
                }
                Vector groups = screen.groups;

                // A duplicate name blocks only new groups (position 0); an existing group may keep
                // or take a name that is already used.
                if (ContactsScreen.containsGroup(groupName, groups)) {
                    if (group.position == 0) {
                        Alert alert = new Alert("Error");
                        alert.setString("Group name already exist.");
                        alert.setTimeout(2000);
                        Velletia.getDisplay().setCurrent(alert);
                        return;
                    }
                };

                group.name = groupName;
                // The current ticks are read back into the same selected array, so index x still
                // matches contacts element x.
                membersChoice.getSelectedFlags(selected);
                Vector members = group.members;
                if (members != null) {
                    //empty
                    members.removeAllElements();
                } else {
                    members = new Vector();
                }

                //add to parent
                for (int x = 0; x < selected.length; x++) {
                    if (selected[x]) {
                        SaveRecord contact = (SaveRecord) this.contacts.elementAt(x);
                        members.addElement(contact);
                    }
                }
                group.members = members;

                // The groups store is opened first so the update branch can hand this handle to
                // writeRecord.
                RecordStore store = StorageManager.getInstance().openStore(2);

                //write
                if (group.position == 0) {
                    StorageManager.getInstance().saveObject(group);
                } else {
                    // An existing group has its groupId raised by one on every save, for example
                    // "4" becomes "5", and is then overwritten in place at its position.
                    int newId = Integer.parseInt(group.groupId) + 1;
                    group.groupId = "" + newId;
                    StorageManager.getInstance();
                    StorageManager.writeRecord(group, group.position, store);
                }

                StorageManager.getInstance().closeStore(2);

                //reload list view
                if (parent.screenId == 2) {
                    ((ContactsScreen) parent).reloadContacts();
                }
                // Screen 2 is made current on the shared canvas before the canvas is shown again;
                // Cancel does the same below.
                MainCanvas.getInstance().currentScreen = 2;
                Velletia.getDisplay().setCurrent(MainCanvas.getInstance());
                return;
            }
            if (cmd.getLabel().equals(cancelLabel)) {
                MainCanvas.getInstance().currentScreen = 2;
                Velletia.getDisplay().setCurrent(MainCanvas.getInstance());
            }
        } catch (Exception ex) {
            // Any failure, including a non-numeric groupId, closes the store and is shown over the
            // form.
            StorageManager.getInstance().closeStore(2);
            Velletia.showError(ex);
        }
    }
}
