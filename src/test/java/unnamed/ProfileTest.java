/*
 * Drives the profile screen of a logged-in session with simulated key presses and checks its
 * title, soft-key labels, photo loading, saved settings and the sync request the server logs. The
 * canvas, profile and contacts screens are static and are fetched once in login(). Tests run in
 * name order, and each one starts on the screen the previous one left. The title() and photo()
 * helpers read values from the screen's widget tree.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sorting by name makes the a_ to e_ prefixes the run order, which the shared screen state depends
 * on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {
    static MainCanvas canvas;
    static ProfileScreen profile;
    static ContactsScreen contacts;

    @BeforeClass
    public static void login() throws Exception {
        canvas = Phone.startLoggedIn();
        profile = ProfileScreen.getInstance();
        contacts = ContactsScreen.getInstance();
    }

    /**
     * Returns the text of the first EditField among the top bar's children, or null when there is
     * none.
     */
    static String title() {
        for (int i = 0; i < profile.topBar.children.size(); i++) {
            Object c = profile.topBar.children.elementAt(i);
            if (c instanceof EditField) return ((EditField) c).getText();
        }
        return null;
    }

    /** The image on the photo row of a profile container. */
    static ImageItem photo(String container) throws Exception {
        // Child 1 of the named container is the photo row, and child 1 of that BorderedItem is its
        // image; a different layout fails here with a ClassCastException.
        return (ImageItem) ((BorderedItem) Phone.<ScrollList>get(profile, container).getChild(1)).getChild(1);
    }

    @Test
    public void a_ownProfileEditsNumberMoodAndMessageThenUpdates() throws Exception {
        // The credit balance in the expected title shows that FIRE opened the account's own
        // profile.
        Phone.keys(FIRE);
        assertEquals(5, canvas.currentScreen);
        assertEquals("Velletia Credits : 120", title());
        assertEquals("View Photo", profile.leftSoftKey);
        ImageItem placeholder = photo("profileContainer");
        Phone.keys(SOFT_LEFT);
        // The reference check treats the photo as loaded only once a new ImageItem has replaced
        // the placeholder and the left key reads Update.
        Phone.waitFor(() -> photo("profileContainer") != placeholder && "Update".equals(profile.leftSoftKey));
        assertFalse(AppSettings.getInstance().changed);
        assertEquals("Update", profile.leftSoftKey);
        // Clearing the log lets the following serverSaid match only the request this key press
        // sends.
        Phone.serverLog.clear();
        Phone.keys(SOFT_LEFT); // on the photo row, with no new photo, the key does what it says
        Phone.serverSaid("SYNC account=447700900001");
        Phone.waitFor(() -> profile.menu == null);

        // A '5' is typed on the number row, SOFT_RIGHT removes it and '7' is kept, so
        // "447700900001" becomes "4477009000017".
        Phone.keys(DOWN, '5', SOFT_RIGHT, '7', FIRE);
        assertEquals("4477009000017", AppSettings.getInstance().ownNumber);
        // The new number must reach record 1 of the MYPROFILE store and the call screen's
        // fromField, not just the settings object.
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("MYPROFILE", false);
        assertTrue(new String(rs.getRecord(1), "ISO-8859-1").contains("4477009000017"));
        rs.closeRecordStore();
        assertEquals("4477009000017", Phone.<TextInputField>get(CallSmsScreen.getInstance(), "fromField").getText());

        Phone.keys(DOWN, FIRE, DOWN, DOWN, FIRE);
        assertEquals(3, AppSettings.getInstance().moodIndex);
        Phone.keys(DOWN, FIRE);
        assertEquals("personal msg", ((javax.microedition.lcdui.TextBox) Phone.current()).getTitle());
        Phone.textBox("Gone fishing", "OK");
        assertEquals("Gone fishing", AppSettings.getInstance().message);

        Phone.serverLog.clear();
        Phone.keys(SOFT_LEFT);
        // The single sync line must carry the mood, message and number edits together.
        assertTrue(Phone.serverSaid("SYNC account=447700900001").endsWith(
                "mood=3 message=Gone fishing number=4477009000017"));
        // Row 0 of the contacts list is expected to hold the account's own record, so it picks up
        // the new message after the sync.
        Phone.waitFor(() -> "Gone fishing".equals(((SaveRecord) contacts.rows.elementAt(0)).message));
        Phone.keys(SOFT_RIGHT);
        assertEquals(2, canvas.currentScreen);
        assertEquals("Gone fishing", ((SaveRecord) contacts.rows.elementAt(0)).message);
    }

    @Test
    public void b_userProfileShowsTheirPhoto() throws Exception {
        // ContactsTest.screen is a static that ContactsTest.focus acts on, so it has to point at
        // this contacts screen first.
        ContactsTest.screen = contacts;
        ContactsTest.focus("Friends");
        Phone.keys(RIGHT, DOWN, FIRE);
        assertEquals(5, canvas.currentScreen);
        assertTrue(title(), title().contains("447700900002"));
        assertEquals("View Photo", profile.leftSoftKey);
        ImageItem placeholder = photo("photoContainer");
        Phone.keys(SOFT_LEFT);
        // On another user's profile the left key is blanked after the photo loads, where the own
        // profile shows Update instead.
        Phone.waitFor(() -> photo("photoContainer") != placeholder && "".equals(profile.leftSoftKey));
        assertEquals("", profile.leftSoftKey);
        Phone.keys(SOFT_RIGHT);
        assertEquals(2, canvas.currentScreen);
    }

    @Test
    public void c_accountProfileShowsItsPhotoOrTheRefusal() throws Exception {
        ContactsTest.focus(contacts.appName);
        // Photo id 99 must give the "No photo" popup, and id 21 must load until the menu closes
        // and myRecord is disabled.
        ContactsScreen.myRecord.photoId = 99;
        Phone.keys(FIRE);
        assertEquals("Velletia Account", title());
        Phone.keys(SOFT_LEFT);
        Phone.popup(profile, "No photo");
        Phone.keys(SOFT_RIGHT, SOFT_RIGHT);
        ContactsScreen.myRecord.photoId = 21;
        Phone.keys(FIRE, SOFT_LEFT);
        Phone.waitFor(() -> profile.menu == null && !ContactsScreen.myRecord.enabled);
        Phone.keys(SOFT_RIGHT);
        assertEquals(2, canvas.currentScreen);
    }

    @Test
    public void d_photoRequestNamesThePhotoOfEachView() throws Exception {
        // buildPhotoQuery is private, so it is reached by reflection.
        Method build = ProfileScreen.class.getDeclaredMethod("buildPhotoQuery");
        build.setAccessible(true);
        SaveRecord user = new SaveRecord();
        user.photoId = 12;
        profile.showUserProfile(user);
        assertEquals("12", Phone.form((String) build.invoke(profile)).get("photo_id"));
        profile.onBack();
        profile.showOwnProfile();
        Map<String, String> f = Phone.form((String) build.invoke(profile));
        assertEquals("" + AppSettings.getInstance().photoId, f.get("photo_id"));
        // The encrypted ID must decrypt under key "alpha" with length 12 back to the account
        // number.
        assertEquals("447700900001", Phone.decrypt("alpha", f.get("VelletiaIDEn"), 12));
        profile.onBack();
    }

    @Test
    public void e_loginShowsTheAccountsMoodOnTheOwnProfile() throws Exception {
        // Index 4 is where StartTest finds the login screen, so setting it directly returns to
        // login without going through any menu.
        canvas.currentScreen = 4;
        LoginTest.type("447700900002", "bravo");
        Phone.waitFor(() -> canvas.currentScreen == 2 && contacts.menu == null);
        ContactsTest.screen = contacts;
        ContactsTest.focus(contacts.selfName);
        Phone.keys(FIRE);
        assertEquals(5, canvas.currentScreen);
        // Child 5 of the own profile is the mood row; the icon is compared by reference, so it
        // must be the instance the resource cache hands out.
        BorderedItem mood = (BorderedItem) Phone.<ScrollList>get(profile, "profileContainer").getChild(5);
        assertEquals("surprised", ((TextInputField) mood.getChild(3)).getText());
        assertEquals(ResourceCache.getInstance().getEmoticonIcon(2), mood.getChild(1));
    }
}
