/*
 * Starts the program without logging in and checks, in name order, the login screen, its
 * country-code hint and the password TextBox. It then tests the lower-level parts directly:
 * images, country codes and text wrapping in ResourceCache; record round trips through
 * StorageManager and RMS; key handling in the input widgets; and scrolling, paging and painting in
 * ScrollList. The first three tests act on the running login screen. The later ones build their
 * own objects, but f_ writes into the same record stores the program uses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.SOFT_RIGHT;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static MainCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void a_loadingScreenHandsOverToLogin() throws Exception {
        assertEquals(4, canvas.currentScreen);
        LoginScreen login = LoginScreen.getInstance();
        assertEquals("Login", login.leftSoftKey);
        assertEquals("Delete", login.rightSoftKey);
        assertNotNull(Phone.get(login, "phoneField"));
        assertNotNull(Phone.get(login, "passwordField"));
    }

    /**
     * Paints first so the hint gets laid out; it returns hintText when the hint was not split into
     * lines, and otherwise joins the lines without separators.
     */
    static String hint() throws Exception {
        EditField phone = Phone.get(LoginScreen.getInstance(), "phoneField");
        Phone.paint();
        if (phone.hintLines == null) return phone.hintText.toString();
        StringBuffer lines = new StringBuffer();
        for (int i = 0; i < phone.hintLines.size(); i++) lines.append(phone.hintLines.elementAt(i));
        return lines.toString();
    }

    @Test
    public void b_phoneRowShowsTheCountryOfTheCallingCode() throws Exception {
        assertEquals("phone number, country code first", hint());
        // A single "4" gives the pending "...?" hint, and "44" resolves to a country.
        Phone.keys(DOWN);
        Phone.digits("4");
        assertEquals("...?", hint());
        Phone.digits("4");
        assertEquals("United Kingdom", hint());
        // The right soft key is Delete, so two presses clear "44" and three clear "999", bringing
        // the default hint back.
        Phone.keys(SOFT_RIGHT, SOFT_RIGHT);
        Phone.digits("999");
        assertEquals("Invalid country code", hint());
        Phone.keys(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
        assertEquals("phone number, country code first", hint());
    }

    @Test
    public void c_passwordRowOpensATextBoxAndKeepsItsText() throws Exception {
        Phone.keys(DOWN, FIRE);
        TextBox box = (TextBox) Phone.current();
        assertEquals("Password", box.getTitle());
        // The PASSWORD constraint must hold both in the TextBox and on the field once the text
        // comes back.
        assertEquals(TextField.PASSWORD, box.getConstraints());
        Phone.textBox("secret", "OK");
        assertEquals(canvas, Phone.current());
        EditField password = Phone.get(LoginScreen.getInstance(), "passwordField");
        assertEquals("secret", password.getText());
        assertEquals(TextField.PASSWORD, password.inputMode);
    }

    @Test
    public void d_imagePackAndCountryCodes() {
        Image logo = ResourceCache.getInstance().loadImage("/Res/icons/velletia.png");
        Image icon = ResourceCache.getInstance().loadImage("/Res/icons/key.png");
        assertTrue(logo.getWidth() > icon.getWidth());
        // A missing image path gives null, and so do unknown and empty calling codes.
        assertNull(ResourceCache.getInstance().loadImage("/Res/icons/none.png"));
        assertEquals("Germany", ResourceCache.getCountryCode("49"));
        assertEquals("Finland", ResourceCache.getCountryCode("358"));
        assertNull(ResourceCache.getCountryCode("999"));
        assertNull(ResourceCache.getCountryCode(""));
    }

    @Test
    public void e_wrapTextBreaksAtSpacesAndNewLines() {
        String text = "one two three four five six seven eight nine ten eleven twelve\nlast";
        Vector lines = ResourceCache.wrapText(text, 80, Theme.defaultFont);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Every wrapped line, trimmed, must fit in 70 of the 80 pixels it was given.
            assertTrue(line, Theme.defaultFont.stringWidth(line.trim()) <= 70);
            joined.append(line);
        }
        assertEquals("last", lines.lastElement());
        // The joined lines equal the text minus its newline, so spaces stay inside the lines and
        // the newline only forces the break before "last".
        assertEquals(text.replace("\n", ""), joined.toString());
        // Empty text gives null, and a single short word gives a one-line vector.
        assertNull(ResourceCache.wrapText("", 80, Theme.defaultFont));
        assertEquals("[a]", ResourceCache.wrapText("a", 80, Theme.defaultFont).toString());
    }

    @Test
    public void f_recordsRoundTripThroughRms() throws Exception {
        StorageManager sm = StorageManager.getInstance();
        AppSettings settings = AppSettings.getInstance();
        settings.ownNumber = "447700900123";
        settings.moodIndex = 3;
        settings.message = "busy";
        RecordStore store = sm.openStore(0);
        // Writes the settings straight into store 0 at their own position, then blanks the fields
        // so loadProfile has to restore them from RMS.
        StorageManager.writeRecord(settings, settings.position, store);
        sm.closeStore(0);
        settings.ownNumber = "";
        settings.message = "";
        settings.moodIndex = 0;
        sm.loadProfile();
        assertEquals("447700900123", settings.ownNumber);
        assertEquals(3, settings.moodIndex);
        assertEquals("busy", settings.message);

        SaveRecord kept = contact("Kept", 0);
        SaveRecord gone = contact("Gone", 1);
        ContactGroup group = new ContactGroup();
        group.name = "Team";
        group.members.addElement(kept);
        sm.saveObject(group);
        ContactGroup deleted = new ContactGroup();
        deleted.name = "Old";
        // A deleted value of 1 hides a record from loadContacts and loadGroups but not from the
        // loadAll variants, hence the counts 1 and 2 below.
        deleted.deleted = 1;
        sm.saveObject(deleted);

        // saveObject assigns each position, and the record is read back from store 1 at that
        // position.
        SaveRecord loaded = (SaveRecord) sm.loadObject(1, kept.position);
        assertEquals("Kept", loaded.name);
        assertEquals("kept@example.org", loaded.email);
        assertEquals(2, loaded.mood);
        assertFalse(names(sm.loadContacts()).contains("Gone"));
        assertTrue(names(sm.loadContacts()).contains("Kept"));
        assertTrue(names(sm.loadAllContacts()).contains("Gone"));
        Vector groups = sm.loadGroups();
        assertEquals(1, groups.size());
        ContactGroup team = (ContactGroup) groups.elementAt(0);
        assertEquals("Team", team.name);
        assertEquals("Kept", ((SaveRecord) team.members.elementAt(0)).name);
        assertEquals(2, sm.loadAllGroups().size());
        assertTrue(gone.position > kept.position);
        try {
            // The serialised record cut to 10 bytes must make write throw a DataException.
            new SaveRecord().write(java.util.Arrays.copyOf(kept.read(), 10));
            throw new AssertionError("a truncated record was taken");
        } catch (DataException e) {
            // passed on to the caller
        }
    }

    @Test
    public void g_keysTypeIntoWidgets() throws Exception {
        // Two presses of '2' cycle to 'b', and '3' commits that letter and starts 'd', giving
        // "bd".
        MultiTapInput message = new MultiTapInput(9, 200);
        message.handleKey('2');
        message.handleKey('2');
        message.handleKey('3');
        assertEquals("bd", message.getText());

        EditField label = new EditField("abc", 8, 200);
        label.handleKey('2');
        label.handleKey('2');
        // The label was built with text but without editable set, so key presses leave "abc" as it
        // is.
        assertEquals("abc", label.getText());

        ScrollList rows = new ScrollList(1);
        LayoutGroup.addFormattedLabel(rows, "", 8, 1, 1, 100, 1, true, true, false, true, null);
        // addFormattedLabel wraps the input in a BorderedItem whose child 1 is the TextInputField.
        TextInputField number = (TextInputField) ((BorderedItem) rows.getChild(0)).getChild(1);
        number.parentField = LoginScreen.getInstance();
        number.handleKey('4');
        number.handleKey('4');
        // LEFT moves the cursor between the two 4s, so the 7 is inserted there: "44" becomes
        // "474".
        number.handleKey(Phone.LEFT);
        number.handleKey('7');
        assertEquals("474", number.getText());
        // These calls and the ones below carry no asserts; each only has to run without throwing.
        number.handleKey(Theme.leftSoftKey);

        TextInputField box = new TextInputField("1", 9, 50);
        box.useTextBox = true;
        box.handleKey(Phone.FIRE);

        label.setKeyHeld(Phone.UP, true);
        assertTrue(label.isKeyHeld(Phone.UP));
    }

    /**
     * A focusable EditField of fixed height, used as a list row.
     */
    static EditField row(String text, int height) {
        EditField row = new EditField(text, 8, 100);
        row.setSize(100, height);
        row.focusable = true;
        return row;
    }

    @Test
    public void h_listsScrollLoadAndPaint() throws Exception {
        ScrollList list = new ScrollList(5);
        list.selecting = true;
        list.addChild(row("top", 10));
        // The rows span 0–10, 10–50, 50–90, 90–130 and 130–170, which sets up the 120 to 80 step
        // checked below.
        for (int i = 0; i < 4; i++) list.addChild(row("row", 40));
        list.viewHeight = 50;
        list.focusIndex = 4;
        list.scrollOffset = 120;
        list.onUp(Phone.UP);
        assertEquals(80, list.scrollOffset); // up by the height of the row that takes the focus

        ScrollList window = new ScrollList(4);
        // Supplies 20 rows of four columns, each labelled index+cols+i, so paging can be followed
        // through the labels.
        window.source = new ItemSource() {
            public int getRows() { return 20; }
            public int getCols() { return 4; }
            public Widget[] getItems(int index, int cols, int count, boolean isTab) {
                Widget[] rows = new Widget[count];
                for (int i = 0; i < count; i++) rows[i] = row("" + (index + cols + i), 20);
                return rows;
            }
            public LayoutGroup getItem(int row) { return null; }
        };
        window.viewHeight = 40;
        window.reload(true);
        for (int i = 0; i < 8; i++) {
            window.onDown(Phone.DOWN); // rows dropped at the top are made up at the bottom
            assertEquals(4, window.children.size());
        }
        // After eight moves down the window still holds four children, and the last one is
        // labelled 7.
        assertEquals("7", ((EditField) window.children.lastElement()).getText());

        list.setChild(null, 0);
        list.setActiveAll(true);

        javax.microedition.lcdui.Graphics g = Image.createImage(240, 60).getGraphics();
        EditField search = new EditField("", 8, 40);
        search.editable = true;
        search.setFocused(true);
        search.setText("a search wider than its field");
        search.paint(g, 0, 0);
        // Repaints the field with its text far wider than a 3-pixel width to check that a narrow
        // field still paints.
        search.setSize(3, search.height);
        search.paint(g, 0, 0);
    }

    /**
     * Saves the record immediately, so its position is set on return; flags becomes the deleted
     * marker.
     */
    static SaveRecord contact(String name, int flags) throws Exception {
        SaveRecord r = new SaveRecord();
        r.name = name;
        r.phone = "4411";
        r.email = name.toLowerCase() + "@example.org";
        r.mood = 2;
        r.deleted = flags;
        StorageManager.getInstance().saveObject(r);
        return r;
    }

    static Vector<String> names(Vector records) {
        Vector<String> names = new Vector<String>();
        for (int i = 0; i < records.size(); i++) names.addElement(((SaveRecord) records.elementAt(i)).name);
        return names;
    }
}
