/*
 * Starts the app on its login screen and checks refused logins, a successful login with the
 * profile it stores, the sync sent on refresh and from a stored profile, and the request and reply
 * helpers underneath. The tests run in name order and share the running app, the server and its
 * log, and the record stores, so later tests build on earlier ones: c and d sync what b stored, f
 * replaces the stored contacts, and h expects f's contacts to survive. Private builders are
 * reached by reflection, and the request manager and the reply handler are called directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.RecordStoreManager;

import com.velletia.Velletia;

/**
 * Name order runs f before g, although g is declared first, and runs the empty-fields test before
 * the other a_ test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    static MainCanvas canvas;
    static LoginScreen login;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // No profile is stored yet, so the loading screen gives way to the login screen, screen 4.
        canvas = Phone.start();
        login = LoginScreen.getInstance();
    }

    /**
     * DOWN reaches the id field, the twenty presses clear what an earlier call typed there, and
     * the password goes in through its text box before SOFT_LEFT submits.
     */
    static void type(String id, String password) throws Exception {
        Phone.keys(SOFT_RIGHT); // close a popup left open
        Phone.keys(DOWN);
        for (int i = 0; i < 20; i++) Phone.keys(SOFT_RIGHT);
        Phone.digits(id);
        Phone.keys(DOWN, FIRE);
        Phone.textBox(password, "OK");
        Phone.keys(SOFT_LEFT);
    }

    @Test
    public void a_emptyFieldsAreRefused() throws Exception {
        Phone.keys(SOFT_LEFT);
        Phone.popup(login, "Velmora ID or password is null");
        assertEquals(4, canvas.currentScreen);
    }

    @Test
    public void a_unknownIdAndWrongPasswordShowTheServerText() throws Exception {
        // The popups show the server's answer text: first for a short unknown id, then for the
        // right id with a wrong password.
        type("4400", "alpha");
        Phone.popup(login, "Unknown Velletia ID");
        // Since type clears the id field, this call sends the twelve-digit id alone and gets as
        // far as the password check.
        type("447700900001", "wrong");
        Phone.popup(login, "Wrong password");
        assertEquals(4, canvas.currentScreen);
    }

    @Test
    public void b_rightPasswordOpensTheSortedContacts() throws Exception {
        // "Alpha" logs in, yet settings holds "alpha" afterwards.
        type("447700900001", "Alpha");
        Phone.waitFor(() -> canvas.currentScreen == 2);
        ContactsScreen contacts = ContactsScreen.getInstance();
        // Row order: the own record, the app's row, a group, then a contact.
        assertEquals("[Myself, " + contacts.appName + ", Friends, Dave Dunn]", titles(contacts.rows));
        for (String store : new String[] {"MYPROFILE", "CONTACTS", "GROUPS"}) {
            // With false, openRecordStore fails rather than creating an empty store, so each of
            // the three stores must have been written by the login.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            assertTrue(store, rs.getNumRecords() > 0);
            rs.closeRecordStore();
        }
        AppSettings settings = AppSettings.getInstance();
        assertEquals("447700900001", settings.name);
        assertEquals("alpha", settings.password);
        assertEquals("120", settings.credits);
        assertEquals(1, settings.moodIndex);
        assertEquals("Out for lunch", settings.message);
    }

    @Test
    public void c_refreshSyncsWhatIsStored() throws Exception {
        // The message is changed only in memory, so the SYNC line shows whether refresh sends this
        // value.
        AppSettings.getInstance().message = "At the gym";
        Phone.keys(SOFT_LEFT, '1');
        String sync = Phone.serverSaid("SYNC account=447700900001");
        assertTrue(sync, sync.contains("contacts=3 groups=1 mood=1 message=At the gym number=447700900001"));
        ContactsScreen contacts = ContactsScreen.getInstance();
        Phone.waitFor(() -> contacts.menu == null);
        // Once the popup is gone, row 0, the own record, shows the new message.
        assertEquals("At the gym", ((SaveRecord) contacts.rows.elementAt(0)).message);
    }

    @Test
    public void d_startWithAStoredProfileSyncsFromTheLoadingScreen() throws Exception {
        Phone.serverLog.clear();
        AppSettings.getInstance().enabled = false; // the stored profile must bring it back
        // Screen 6 is the loading screen, and setting it again runs the start path with a profile
        // now stored.
        canvas.currentScreen = 6;
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < 5; i++) { // paints before the first step is done start no second loader
            MainCanvas.screenForId(6).paint(g, 0, 0);
        }
        // Phone.paint skips its own repaint while screen 6 is shown, so the five direct paints are
        // the only extra ones.
        Phone.waitFor(() -> canvas.currentScreen == 2);
        ContactsScreen contacts = ContactsScreen.getInstance();
        Phone.serverSaid("SYNC account=447700900001");
        Phone.waitFor(() -> contacts.menu == null
                && titles(contacts.rows).equals("[Myself, " + contacts.appName + ", Friends, Dave Dunn]"));
        // The pause gives a second loader, if one had started, time to reach the server before the
        // SYNC lines are counted.
        Thread.sleep(300);
        assertEquals(1, Phone.serverLog.stream().filter(l -> l.startsWith("SYNC")).count());
    }

    @Test
    public void e_loginRequestEncryptsIdAndPassword() throws Exception {
        Method build = LoginScreen.class.getDeclaredMethod("buildLoginRequest", String.class, String.class);
        build.setAccessible(true);
        Map<String, String> f = Phone.form((String) build.invoke(login, "447700900001", "Alpha"));
        assertEquals("login", f.get("Action"));
        // 12 and 5 are the lengths of the id and of "alpha", and the key is "alpha" although
        // "Alpha" was passed.
        assertEquals("447700900001", Phone.decrypt("alpha", f.get("VelletiaIDEn"), 12));
        assertEquals("alpha", Phone.decrypt("alpha", f.get("Passwd"), 5));
        // 32-byte blocks: a trailing partial block is enciphered too, not cut off as zeros
        String text = "0123456789012345678901234567890123456789";
        // 40 characters is one 32-byte block plus 8 bytes, so the result decodes to two blocks, 64
        // bytes.
        assertEquals(64, java.util.Base64.getDecoder().decode(StringEncrypter.encrypt("alpha", text, 32)).length);
    }

    @Test
    public void g_eachRequestIsSentAndAnsweredOnce() throws Exception {
        Vector<String> results = new Vector<String>();
        // Each answer adds one "tag status body" line, so a request answered twice would push the
        // count past nine.
        ResultListener listener = (type, status, body, data) -> results.addElement(type + " " + status + " " + body);
        RequestManager rm = RequestManager.getInstance();
        rm.startRequest(Theme.serverUrl, "Action=login", listener, 1, HttpRequest.METHOD_GET);
        rm.startRequest(Theme.serverUrl, "Action=login", listener, 2, HttpRequest.METHOD_GET);
        rm.startRequest("http://127.0.0.1:1/mobile2/do.php", "Action=login", listener, 3, HttpRequest.METHOD_GET);
        for (int i = 4; i < 10; i++) { // a screen's thread and the key handler send at once
            int tag = i;
            // Copying i into tag gives the lambda the effectively final local it must capture.
            Thread sender = new Thread(() -> rm.startRequest(Theme.serverUrl, "Action=login", listener, tag, HttpRequest.METHOD_GET));
            sender.setDaemon(true);
            sender.start();
        }
        // After nine answers the sleep gives a late duplicate time to arrive and fail the size
        // check.
        Phone.waitFor(() -> results.size() >= 9);
        Thread.sleep(200);
        // Every tag is one digit, so sorting the lines as text orders them by tag.
        java.util.Collections.sort(results);
        assertEquals(9, results.size());
        assertTrue(results.elementAt(2), results.elementAt(2).startsWith("3 400 server busy....."));
        results.removeElementAt(2);
        for (int i = 0; i < 8; i++) {
            // With tag 3 removed, indexes 0 and 1 hold tags 1 and 2, and indexes 2 to 7 hold tags
            // 4 to 9; index 5, for example, holds tag 7.
            assertEquals((i < 2 ? i + 1 : i + 2) + " 200 Unknown Velletia ID", results.elementAt(i));
        }
    }

    @Test
    public void f_serverReplyIsParsedIntoProfileContactsAndGroups() throws Exception {
        ContactsScreen contacts = ContactsScreen.getInstance();
        // The reply goes straight to the handler with the id and password that settings should
        // then hold.
        contacts.handleServerReply("x^31^9^Hello^|Zed^^4455^^z@x.org^7^4466^ ^ ^ ^x^x^x^2004^Away^8^99^|"
                + "2^Ann^4477^4411^ann@x.org^0^1^^0^2003^Hi there^5^6^Bo^^4422^bo@x.org^0^1^^0^^^1^^|"
                + "1^Pair^200^2^Ann~Bo~^", "4455", "pw");
        AppSettings s = AppSettings.getInstance();
        assertEquals("4455", s.name);
        assertEquals("pw", s.password);
        assertEquals("7", s.credits);
        assertEquals("4466", s.ownNumber);
        assertEquals(3, s.moodIndex);
        assertEquals("Away", s.message);
        assertEquals(8, s.photoId);
        contacts.reloadContacts();
        // Only the own record, the app's row and the one group are top rows: the login's contacts
        // are gone, and the reply's contacts sit among the group's members.
        assertEquals("[Myself, " + contacts.appName + ", Pair]", titles(contacts.rows));
        assertEquals("Hello", ContactsScreen.myRecord.message);
        assertEquals(31, ContactsScreen.myRecord.photoId);
        ContactGroup pair = (ContactGroup) contacts.rows.elementAt(2);
        assertEquals("200", pair.groupId);
        SaveRecord ann = (SaveRecord) pair.members.elementAt(0);
        assertEquals("Ann", ann.name);
        assertEquals("4477", ann.velletiaId);
        assertEquals(2, ann.mood);
        assertEquals("Hi there", ann.message);
        assertEquals(5, ann.photoId);
        SaveRecord bo = (SaveRecord) pair.members.elementAt(1);
        assertEquals(0, bo.mood);
        assertEquals(false, bo.enabled);
    }

    @Test
    public void h_syncThatCannotBeStoredKeepsTheStoredContacts() throws Exception {
        RecordStore groups = RecordStore.openRecordStore("GROUPS", false);
        Field manager = groups.getClass().getDeclaredField("recordStoreManager");
        manager.setAccessible(true);
        Object real = manager.get(groups);
        // Only getSizeAvailable is answered by the proxy, with 0 bytes, so the GROUPS store looks
        // full while every other call reaches the real manager.
        manager.set(groups, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {RecordStoreManager.class},
                (proxy, m, args) -> m.getName().equals("getSizeAvailable") ? 0 : m.invoke(real, args))); // full
        ContactsScreen contacts = ContactsScreen.getInstance();
        try {
            contacts.handleServerReply("x^31^9^Bye^|Zed^^4455^^z@x.org^7^4466^ ^ ^ ^x^x^x^2004^Away^8^99^|"
                    + "1^Cy^4488^^c@x.org^0^1^^0^^^1^^|1^Trio^300^1^Cy~^", "4455", "pw");
        } finally {
            // The real manager goes back even if the handler throws, so the store works for the
            // checks below.
            manager.set(groups, real);
        }
        assertTrue(Phone.current() instanceof Alert);
        // The failed save left an Alert on screen, and setting the canvas current again lets later
        // paints and keys reach it.
        Velletia.getDisplay().setCurrent(canvas);
        contacts.reloadContacts();
        // The group and the message are still those from f, so the reply that could not be stored
        // replaced neither.
        assertEquals("[Myself, " + contacts.appName + ", Pair]", titles(contacts.rows));
        assertEquals("Hello", ContactsScreen.myRecord.message);
    }

    /**
     * Each row must be a SaveRecord or a ContactGroup, since any other type fails the cast.
     */
    static String titles(Vector rows) {
        Vector<String> t = new Vector<String>();
        for (int i = 0; i < rows.size(); i++) {
            Object r = rows.elementAt(i);
            t.addElement(r instanceof SaveRecord ? ((SaveRecord) r).name : ((ContactGroup) r).name);
        }
        return t.toString();
    }
}
