/*
 * Exercises the contacts screen end to end: list navigation and group folding, search, marking,
 * creating, editing and deleting contacts and groups, the server calls started from the soft-key
 * menus, and the sync request. Rows are read from screen.rows, and stored records are read back
 * through StorageManager at each record's position. All tests share one static screen, and each
 * relies on what the previous one created or changed. Name-ascending order fixes that sequence, so
 * the three e_ tests run in the order given by the rest of their names.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;
import static unnamed.Phone.UP;

import java.util.Base64;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    static MainCanvas canvas;
    static ContactsScreen screen;

    @BeforeClass
    public static void login() throws Exception {
        canvas = Phone.startLoggedIn();
        screen = ContactsScreen.getInstance();
    }

    static ScrollList list() {
        try {
            // The list widget is the first child of the contactList item. A reflection failure is
            // rethrown unchecked so callers inside lambdas need no throws clause.
            return (ScrollList) Phone.<ScrollList>get(screen, "contactList").getChild(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String search() throws Exception {
        return Phone.<EditField>get(screen, "searchField").getText();
    }

    /** Moves the focus down to the row with that title. */
    static void focus(String title) throws Exception {
        // Checks before each DOWN press, so a row already in focus needs no press. The bound of 20
        // stops a missing title from looping forever, since focus wraps at the end of the list.
        for (int i = 0; i < 20; i++) {
            Object row = screen.rows.elementAt(list().focusIndex);
            // Rows are either contact records or groups, and both carry a name.
            String t = row instanceof SaveRecord ? ((SaveRecord) row).name : ((ContactGroup) row).name;
            if (t.equals(title)) return;
            Phone.keys(DOWN);
        }
        throw new AssertionError("no row " + title + " in " + rows());
    }

    static String rows() {
        return LoginTest.titles(screen.rows);
    }

    /** The text of the alert on screen; waits until it has timed out back to the form. */
    static String alert(javax.microedition.lcdui.Displayable form) throws Exception {
        // The alert replaces the form and then goes back to it on its own. Waiting for both means
        // the next command goes to the form and not to the alert.
        Phone.waitFor(() -> Phone.current() instanceof Alert);
        String text = ((Alert) Phone.current()).getString();
        Phone.waitFor(() -> Phone.current() == form);
        return text;
    }

    @Test
    public void a_listMovesGroupsSlidesAndSearches() throws Exception {
        String id = screen.appName;
        assertEquals("[Myself, " + id + ", Friends, Dave Dunn]", rows());
        assertEquals(0, list().focusIndex);
        // Focus wraps: UP from row 0 lands on the last row, index 3. Three DOWN presses then go 0,
        // 1, 2.
        Phone.keys(UP);
        assertEquals(3, list().focusIndex);
        Phone.keys(DOWN, DOWN, DOWN);
        assertEquals(2, list().focusIndex);
        // RIGHT on a group row unfolds its members below it, and LEFT folds them away again.
        Phone.keys(RIGHT);
        assertEquals("[Myself, " + id + ", Friends, Bob Baker, Carol Cole, Dave Dunn]", rows());
        Phone.keys(LEFT);
        assertEquals("[Myself, " + id + ", Friends, Dave Dunn]", rows());
        assertEquals(2, canvas.currentScreen);
        // RIGHT on a contact row switches the canvas to screen 1, and LEFT brings it back to 2.
        Phone.keys(DOWN, RIGHT);
        assertEquals(1, canvas.currentScreen);
        Phone.keys(LEFT);
        assertEquals(2, canvas.currentScreen);
        // A single press of key 3 types 'd', the first letter on that key. The filter then drops
        // the group row and the non-matching contact.
        Phone.keys('3');
        assertEquals("d", search());
        assertEquals("[Myself, " + id + ", Dave Dunn]", rows());
        // LEFT clears the search text, and the full row list comes back.
        Phone.keys(LEFT);
        assertEquals("", search());
        assertEquals("[Myself, " + id + ", Friends, Dave Dunn]", rows());
    }

    @Test
    public void b_keyZeroMarksAndUnmarksAContact() throws Exception {
        focus("Dave Dunn");
        SaveRecord dave = (SaveRecord) screen.rows.elementAt(list().focusIndex);
        // Key 0 toggles the changed flag of the focused contact, so two presses restore it.
        Phone.keys('0');
        assertTrue(dave.changed);
        Phone.keys('0');
        assertFalse(dave.changed);
    }

    @Test
    public void c_newContactIsCheckedSavedAndListed() throws Exception {
        // The left soft key opens a menu, and item 2 opens an empty contact form.
        Phone.keys(SOFT_LEFT, '2');
        ContactEditForm form = (ContactEditForm) Phone.current();
        Phone.command("OK");
        // The alerts come in a fixed order. Name empty comes first, then duplicate name, then an
        // email address already used by another contact, then empty phone, and only then the
        // format of the email. An address like "erin" passes the duplicate check but fails the
        // format check once a phone is set.
        assertEquals("Contact name is empty.", alert(form));
        form.nameField.setString("Dave Dunn");
        Phone.command("OK");
        assertEquals("Contact name already exist.", alert(form));
        form.nameField.setString("Erin Evans");
        form.emailField.setString("dave@example.org");
        Phone.command("OK");
        assertEquals("email name already exist.", alert(form));
        form.emailField.setString("erin");
        Phone.command("OK");
        assertEquals("phone is empty.", alert(form));
        form.mobileField.setString("4915112345678");
        Phone.command("OK");
        assertEquals("Invalid email address.", alert(form));
        form.emailField.setString("erin@example.org");
        Phone.command("OK");
        // Saving happens asynchronously, so this waits for the list rather than checking it at
        // once.
        Phone.waitFor(() -> rows().endsWith("Dave Dunn, Erin Evans]"));
        assertTrue(LoginTest.titles(StorageManager.getInstance().loadContacts()).contains("Erin Evans"));
    }

    @Test
    public void d_viewedContactIsSavedUnderItsRecord() throws Exception {
        Phone.waitFor(() -> Phone.current() == canvas);
        focus("Erin Evans");
        SaveRecord erin = (SaveRecord) screen.rows.elementAt(list().focusIndex);
        Phone.keys(FIRE);
        ContactEditForm form = (ContactEditForm) Phone.current();
        assertEquals("4915112345678", form.mobileField.getString());
        form.mobileField.setString("4915100000000");
        Phone.command("OK");
        // Editing must update the existing record, so it appears exactly once in the contacts
        // vector.
        assertEquals(screen.contacts.indexOf(erin), screen.contacts.lastIndexOf(erin));
        // Store 1 holds contacts, keyed by the record's position. The read-back shows the new
        // phone was written over the same record.
        SaveRecord stored = (SaveRecord) StorageManager.getInstance().loadObject(1, erin.position);
        assertEquals("4915100000000", stored.phone);
        assertEquals("Erin Evans", stored.name);
    }

    @Test
    public void e_newAndViewedGroups() throws Exception {
        Phone.waitFor(() -> Phone.current() == canvas);
        Phone.keys(SOFT_LEFT, '3');
        GroupEditForm form = (GroupEditForm) Phone.current();
        Phone.command("OK");
        assertEquals("Group name is empty.", alert(form));
        form.nameField.setString("Friends");
        Phone.command("OK");
        assertEquals("Group name already exist.", alert(form));
        form.nameField.setString("Team");
        ChoiceGroup members = form.membersChoice;
        // Only the newly created contact is checked as a member of the new group.
        for (int i = 0; i < members.size(); i++) members.setSelectedIndex(i, members.getString(i).equals("Erin Evans"));
        Phone.command("OK");
        Phone.waitFor(() -> rows().contains("Team"));
        assertEquals("[Myself, " + screen.appName + ", Friends, Team, Dave Dunn]", rows());
        focus("Team");
        Phone.keys(FIRE);
        form = (GroupEditForm) Phone.current();
        // Reopening the group must show exactly the saved member checked. The row text is used as
        // the assertion message.
        boolean[] checked = new boolean[form.membersChoice.size()];
        form.membersChoice.getSelectedFlags(checked);
        for (int i = 0; i < checked.length; i++) {
            assertEquals(form.membersChoice.getString(i), form.membersChoice.getString(i).equals("Erin Evans"), checked[i]);
        }
        Phone.command("Cancel");
    }

    @Test
    public void e_openGroupIsClosedWhenTheListIsRebuilt() throws Exception {
        focus("Team");
        // Edits the unfolded group and saves it unchanged. The rebuilt list must show it folded
        // again, with one child widget per row (5).
        Phone.keys(RIGHT, FIRE);
        Phone.command("OK");
        Phone.waitFor(() -> Phone.current() == canvas);
        assertEquals("[Myself, " + screen.appName + ", Friends, Team, Dave Dunn]", rows());
        assertEquals(5, list().children.size());
        focus("Friends");
        Phone.keys(RIGHT);
        // Unfolding the first group adds its two members, giving 7 children.
        assertEquals("[Myself, " + screen.appName + ", Friends, Bob Baker, Carol Cole, Team, Dave Dunn]", rows());
        assertEquals(7, list().children.size());
        focus("Team");
        Phone.keys(RIGHT);
        // Unfolding the second group folds the first, so only one group is open at a time. That
        // gives 6 children.
        assertEquals("[Myself, " + screen.appName + ", Friends, Team, Erin Evans, Dave Dunn]", rows());
        assertEquals(6, list().children.size());
        Phone.keys(LEFT);
    }

    @Test
    public void e_rowInsideAnOpenGroupOpensTheGroupOnDelete() throws Exception {
        focus("Friends");
        Phone.keys(RIGHT);
        focus("Bob Baker");
        SaveRecord bob = (SaveRecord) screen.rows.elementAt(list().focusIndex);
        // Delete on a member row inside an unfolded group opens that group's form. The contact's
        // stored deleted flag stays 0.
        Phone.keys(SOFT_LEFT, '5');
        assertEquals("Friends", ((GroupEditForm) Phone.current()).group.name);
        assertEquals(0, ((SaveRecord) StorageManager.getInstance().loadObject(1, bob.position)).deleted);
        Phone.command("Cancel");
    }

    @Test
    public void f_callConferenceAndVoiceMailReachTheServer() throws Exception {
        Phone.waitFor(() -> Phone.current() == canvas);
        String url = Theme.serverUrl;
        // Port 1 on the loopback address should refuse connections, so the refresh fails and shows
        // the busy message. The real URL is restored right after.
        Theme.serverUrl = "http://127.0.0.1:1/mobile2/do.php";
        Phone.keys(SOFT_LEFT, '1'); // a refresh that fails keeps no call from being sent
        Phone.waitFor(() -> screen.menu != null && Phone.text(screen.menu).startsWith("server busy....."));
        Theme.serverUrl = url;
        Phone.keys(SOFT_RIGHT);
        focus("Dave Dunn");
        // The right soft key opens the action menu for the focused contact, and the same key
        // confirms the question.
        Phone.keys(SOFT_RIGHT, '1');
        assertEquals("call 33612345678 ?", Phone.text(screen.menu));
        Phone.keys(SOFT_RIGHT);
        assertTrue(Phone.serverSaid("CALL account=447700900001").endsWith("from=447700900001 to=33612345678"));
        Phone.waitFor(() -> screen.menu == null);

        // The server log is cleared between actions, so each serverSaid check reads only the
        // request just sent.
        Phone.serverLog.clear();
        Phone.keys(SOFT_RIGHT, '4');
        assertEquals("voice mail for 33612345678 ?", Phone.text(screen.menu));
        Phone.keys(SOFT_RIGHT);
        assertTrue(Phone.serverSaid("VOICE MAIL account=").endsWith("to=33612345678"));
        Phone.waitFor(() -> screen.menu == null);

        Phone.serverLog.clear();
        focus("Friends");
        // Marks the two members of the unfolded group with key 0. The conference call then goes to
        // both numbers, joined by ';'.
        Phone.keys(RIGHT, DOWN, '0', DOWN, '0');
        Phone.keys(SOFT_RIGHT, '1');
        assertEquals("conference call ?", Phone.text(screen.menu));
        Phone.keys(SOFT_RIGHT);
        assertTrue(Phone.serverSaid("CALL account=").endsWith("to=447700900002;441632960001"));
        Phone.waitFor(() -> screen.menu == null);
        // Unmarks both members going back up, then folds the group. This leaves the list as the
        // later tests expect.
        Phone.keys('0', UP, '0', UP, LEFT);
        assertEquals("[Myself, " + screen.appName + ", Friends, Team, Dave Dunn]", rows());
    }

    @Test
    public void g_smsAndEmailHandOff() throws Exception {
        focus("Dave Dunn");
        Phone.keys(SOFT_RIGHT, '2');
        // The SMS hand-off switches the canvas to screen 0 and fills the call and SMS screen's
        // recipient field. The test sets screen 2 back directly.
        assertEquals(0, canvas.currentScreen);
        CallSmsScreen calls = CallSmsScreen.getInstance();
        assertEquals("33612345678", Phone.<EditField>get(calls, "smsToField").getText());
        canvas.currentScreen = 2;
        Phone.keys(SOFT_RIGHT, '3');
        assertEquals(7, canvas.currentScreen);
        assertEquals("dave@example.org", Phone.<EditField>get(ComposeEmailScreen.getInstance(), "toField").getText());
        canvas.currentScreen = 2;
    }

    @Test
    public void h_deletedContactAndGroupAreSentAsDeleted() throws Exception {
        focus("Team");
        // Deleting the group and then a contact removes both rows. Deletion only sets the stored
        // deleted flag, which the loops below read back.
        Phone.keys(SOFT_LEFT, '5');
        focus("Erin Evans");
        SaveRecord erin = (SaveRecord) screen.rows.elementAt(list().focusIndex);
        Phone.keys(SOFT_LEFT, '5');
        assertEquals("[Myself, " + screen.appName + ", Friends, Dave Dunn]", rows());
        assertEquals(1, ((SaveRecord) StorageManager.getInstance().loadObject(1, erin.position)).deleted);
        Vector groups = StorageManager.getInstance().loadAllGroups();
        for (int i = 0; i < groups.size(); i++) {
            ContactGroup g = (ContactGroup) groups.elementAt(i);
            assertEquals(g.name, g.name.equals("Team") ? 1 : 0, g.deleted);
        }
        // Delete does nothing on the two top rows, and the user's own record keeps deleted 0.
        focus("Myself");
        Phone.keys(SOFT_LEFT, '5');
        assertEquals("[Myself, " + screen.appName + ", Friends, Dave Dunn]", rows());
        focus(screen.appName);
        Phone.keys(SOFT_LEFT, '5');
        assertEquals("[Myself, " + screen.appName + ", Friends, Dave Dunn]", rows());
        assertEquals(0, ((SaveRecord) StorageManager.getInstance().loadObject(1, ContactsScreen.myRecord.position)).deleted);

        // Syncing twice must send the same counts and leave the rows unchanged each time.
        for (int sync = 0; sync < 2; sync++) {
            Phone.serverLog.clear();
            Phone.keys(SOFT_LEFT, '1');
            assertTrue(Phone.serverSaid("SYNC account=447700900001").contains("contacts=3 groups=1"));
            Phone.waitFor(() -> screen.menu == null);
            assertEquals("[Myself, " + screen.appName + ", Friends, Dave Dunn]", rows());
        }
        assertEquals(3, StorageManager.getInstance().loadAllContacts().size());
        focus("Friends");
        Phone.keys(SOFT_LEFT, '5');
        // Deleting the folded group moves its members up into the list. The row at index 2 then no
        // longer wraps a BorderWidget.
        assertEquals("[Myself, " + screen.appName + ", Bob Baker, Carol Cole, Dave Dunn]", rows());
        assertFalse(((BorderedItem) list().getChild(2)).getChild(0) instanceof BorderWidget);
    }

    @Test
    public void i_syncSendsDeletionsMarked() throws Exception {
        // The contact is created with its deleted flag set. The sync body must still include it,
        // as a '^'-separated entry.
        SaveRecord gone = StartTest.contact("Gone", 1);
        String body = ContactsTest.syncBody();
        // The contacts_data form field holds Base64 of UTF-8 text, so it is decoded before
        // searching.
        String contacts = new String(Base64.getDecoder().decode(Phone.form(body).get("contacts_data")), "UTF-8");
        assertTrue(contacts, contacts.contains("Gone^^4411^gone@example.org^0^1^^0^1^"));
        assertTrue(gone.position > 0);
    }

    static String syncBody() throws Exception {
        java.lang.reflect.Method build = ContactsScreen.class.getDeclaredMethod("buildSyncRequest", int.class,
                String.class, String.class, int.class, int.class, String.class, String.class);
        java.lang.reflect.Method encode = ContactsScreen.class.getDeclaredMethod("encodeContacts");
        build.setAccessible(true);
        encode.setAccessible(true);
        // encodeContacts is static, hence the null target. Element 1 of its result is passed as
        // the contacts argument, and every other argument is zero or empty.
        Vector c = (Vector) encode.invoke(null);
        return (String) build.invoke(screen, 0, "", "", 0, 0, c.elementAt(1), "");
    }
}
