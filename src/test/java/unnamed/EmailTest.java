/*
 * Drives the inbox and compose screens of the logged-in app with key presses, and checks what the
 * screens show and what the server started by Phone logs. The tests run in name order and share
 * the static canvas and screens, so each one starts where the one before left the phone: a fills
 * the list, b reads the second message, c replies to it, forwards it and deletes it, and d sends a
 * new message that then appears in the list. The last two tests reach a private request builder
 * and a private list parser by reflection.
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
import static unnamed.Phone.UP;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name-ascending order is what lets each test rely on the one before, so renaming a test can
 * reorder the chain and break it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailTest {
    static MainCanvas canvas;
    static EmailInboxScreen inbox;
    static ComposeEmailScreen compose;

    @BeforeClass
    public static void login() throws Exception {
        canvas = Phone.startLoggedIn();
        inbox = EmailInboxScreen.getInstance();
        compose = ComposeEmailScreen.getInstance();
        // startLoggedIn returns on screen 2, and one RIGHT press moves to screen 1, the inbox.
        Phone.keys(RIGHT);
        assertEquals(1, canvas.currentScreen);
    }

    /**
     * Phone.get returns the field's own vector, so emptying it in g empties the inbox's list
     * itself.
     */
    static Vector mails() throws Exception {
        return Phone.get(inbox, "emailList");
    }

    static String title() throws Exception {
        // Child 4 of the title bar holds the "Inbox n/m" text.
        LayoutGroup bar = Phone.get(inbox, "titleBar");
        return ((EditField) bar.getChild(4)).getText();
    }

    /** The texts of a panel's lines, each line's pieces joined. */
    static Vector<String> lines(String panel) throws Exception {
        Vector<String> lines = new Vector<String>();
        ScrollList list = Phone.get(inbox, panel);
        for (int i = 0; i < list.children.size(); i++) {
            Object line = list.children.elementAt(i);
            // Children that are neither EditField nor BorderedItem add no entry, so an index into
            // the result can differ from the child index in the panel.
            if (line instanceof EditField) lines.addElement(((EditField) line).getText());
            if (line instanceof BorderedItem) {
                StringBuffer text = new StringBuffer();
                Vector parts = ((BorderedItem) line).children;
                for (int p = 0; p < parts.size(); p++) {
                    if (parts.elementAt(p) instanceof EditField) text.append(((EditField) parts.elementAt(p)).getText());
                }
                lines.addElement(text.toString());
            }
        }
        return lines;
    }

    /** Moves down the compose rows to the one whose text box has that title, and fills it in. */
    static void fill(String title, String text) throws Exception {
        // Twelve presses bound the search, and it only moves down from the current focus, so a row
        // above the focus ends in the AssertionError.
        for (int i = 0; i < 12; i++) {
            Phone.keys(FIRE);
            if (Phone.current() instanceof javax.microedition.lcdui.TextBox) {
                if (((javax.microedition.lcdui.TextBox) Phone.current()).getTitle().equals(title)) {
                    Phone.textBox(text, "OK");
                    return;
                }
                // Cancel closes a text box with another title, so the DOWN that follows moves the
                // focus instead of acting on that box.
                Phone.command("Cancel");
            }
            Phone.keys(DOWN);
        }
        throw new AssertionError("no row " + title);
    }

    static String field(String name) throws Exception {
        return Phone.<EditField>get(compose, name).getText();
    }

    @Test
    public void a_refreshListsNewestFirst() throws Exception {
        // On the list, SOFT_RIGHT asks the server for mail, and the title waited for shows two
        // messages.
        Phone.keys(SOFT_RIGHT);
        Phone.waitFor(() -> title().equals("Inbox 2/2"));
        assertEquals("Inbox 2/2", title());
        // Index 0 holds the newer message, so the list is filled newest first.
        assertEquals("Your credits", ((MessageItem) mails().elementAt(0)).subject);
        assertEquals("Bob Baker <bob@velletia.example>", ((MessageItem) mails().elementAt(1)).from);
        Phone.keys(SOFT_RIGHT);
        Phone.popup(inbox, "No new emails...");
        Phone.keys(SOFT_RIGHT);
        // Clearing the log makes serverSaid find the request these keys send, not an older HEADERS
        // line.
        Phone.serverLog.clear();
        // Moving DOWN past the last of two messages asks for older mail, which the log shows as
        // Down from start 1.
        Phone.keys(DOWN, DOWN);
        Phone.popup(inbox, "No new emails...");
        assertTrue(Phone.serverSaid("HEADERS").contains("direction=Down start=1 "));
        Phone.keys(SOFT_RIGHT);
        assertEquals(0, inbox.inboxMenu.focusIndex);
        Phone.serverLog.clear();
        // With the focus back at 0, UP asks for newer mail from start 2.
        Phone.keys(UP);
        Phone.popup(inbox, "No new emails...");
        assertTrue(Phone.serverSaid("HEADERS").contains("direction=Up start=2 "));
        Phone.keys(SOFT_RIGHT);
        assertEquals(2, mails().size());
        String url = Theme.serverUrl;
        // A request to port 1 on the loopback address is expected to fail and bring up the "server
        // busy" popup, and the URL is restored at once so later requests reach the server.
        Theme.serverUrl = "http://127.0.0.1:1/mobile2/do.php";
        Phone.keys(SOFT_RIGHT);
        Phone.waitFor(() -> inbox.menu != null && Phone.text(inbox.menu).startsWith("server busy....."));
        Theme.serverUrl = url;
        Phone.keys(SOFT_RIGHT);
        // A failed refresh keeps the two messages already listed.
        assertEquals(2, mails().size());
    }

    @Test
    public void b_messageShowsHeaderBodyAndLinks() throws Exception {
        Phone.keys(DOWN, FIRE);
        Phone.waitFor(() -> inbox.content != inbox.inboxMenu);
        Vector<String> header = lines("headerPanel");
        assertEquals("subject : Lunch today?", header.elementAt(0));
        assertTrue(header.elementAt(1), header.elementAt(1).matches("date : \\d+ Dec, 2025"));
        Vector<String> body = lines("bodyPanel");
        assertEquals("Hi Alice,", body.elementAt(0).trim());
        assertTrue(body.toString(), body.toString().contains("447700900002"));
        // '#' steps to the next link in the body, and the right soft key names its action: Call,
        // then Email, then Back.
        Phone.keys(DOWN, '#');
        assertEquals("Call", inbox.head.rightSoftKey);
        Phone.keys(SOFT_RIGHT);
        assertEquals(0, canvas.currentScreen);
        assertEquals("447700900002", Phone.<EditField>get(CallSmsScreen.getInstance(), "callToField").getText());
        // Setting the screen id directly returns to the open message without key presses.
        canvas.currentScreen = 1;
        Phone.keys('#');
        assertEquals("Email", inbox.head.rightSoftKey);
        Phone.keys(SOFT_RIGHT);
        // Screen 7 is compose, with the link's address already in the to field.
        assertEquals(7, canvas.currentScreen);
        assertEquals("bob@velletia.example", field("toField"));
        Phone.keys(SOFT_RIGHT);
        assertEquals(1, canvas.currentScreen);
        Phone.keys('#');
        assertEquals("Back", inbox.head.rightSoftKey);
        Phone.keys(SOFT_RIGHT);
        assertTrue(inbox.content == inbox.inboxMenu);
        assertEquals("Inbox 1/2", title());
        Phone.serverLog.clear();
        // No waitFor follows FIRE, so the body must be shown by the paint that the key press does.
        Phone.keys(FIRE);
        assertFalse(inbox.content == inbox.inboxMenu);
        assertEquals("Hi Alice,", lines("bodyPanel").elementAt(0).trim());
    }

    @Test
    public void c_replyForwardAndDelete() throws Exception {
        // With a message open, menu item '1' replies: the subject gets "Re:" with no space, and
        // the quoted body goes into the body field's extraLines.
        Phone.keys(SOFT_LEFT, '1');
        assertEquals(7, canvas.currentScreen);
        assertEquals("bob@velletia.example", field("toField"));
        assertEquals("Re:Lunch today?", field("subjectField"));
        assertTrue(Phone.<MultiTapInput>get(compose, "bodyField").extraLines.toString().contains("Hi Alice,"));
        Phone.keys(SOFT_RIGHT);
        assertEquals(1, canvas.currentScreen);
        // Item '2' forwards, leaving the to field empty and the subject unchanged.
        Phone.keys(SOFT_LEFT, '2');
        assertEquals("", field("toField"));
        assertEquals("Lunch today?", field("subjectField"));
        Phone.keys(SOFT_RIGHT);
        // Item '3' deletes the open message and returns to the list.
        Phone.keys(SOFT_LEFT, '3');
        assertTrue(inbox.content == inbox.inboxMenu);
        assertEquals(1, mails().size());
        Phone.serverLog.clear();
        Phone.keys(SOFT_RIGHT);
        // The next refresh reports the deletion in its HEADERS line.
        assertTrue(Phone.serverSaid("HEADERS").contains("deleted=1; sent=1"));
        Phone.popup(inbox, "No new emails...");
        Phone.keys(SOFT_RIGHT);
    }

    @Test
    public void d_composeChecksSendsAndAddsCopies() throws Exception {
        // The popup left by c must be closed first, or SOFT_LEFT would act on it instead of
        // opening the list's menu.
        Phone.waitFor(() -> inbox.menu == null);
        Phone.keys(SOFT_LEFT, '1');
        assertEquals(7, canvas.currentScreen);
        Phone.keys(SOFT_LEFT, '1');
        // Sending checks the address, the subject and the body in that order, and each empty field
        // stops the send with its own popup, which the test closes before filling that field.
        Phone.popup(compose, "no email address");
        Phone.keys(SOFT_RIGHT, FIRE);
        Phone.textBox("bob@velletia.example", "OK");
        Phone.keys(SOFT_LEFT, '1');
        Phone.popup(compose, "no email Subject");
        Phone.keys(SOFT_RIGHT, DOWN, FIRE);
        Phone.textBox("Hello Bob", "OK");
        Phone.keys(SOFT_LEFT, '1');
        Phone.popup(compose, "no email content");
        Phone.keys(SOFT_RIGHT, SOFT_LEFT, '2');
        int rows = Phone.<ScrollList>get(compose, "composeForm").children.size();
        // Item '2' adds a CC row, and a second press adds no further row.
        Phone.keys(SOFT_LEFT, '2');
        assertEquals(rows, Phone.<ScrollList>get(compose, "composeForm").children.size());
        fill("CC email", "alice@velletia.example");
        // fill only walks down, so the message row must lie at or below the CC row just filled.
        fill("email message :", "See you at noon");
        Phone.keys(SOFT_LEFT, '1');
        // The EMAIL line joins the to and CC addresses and reports both as delivered.
        String sent = Phone.serverSaid("EMAIL account=447700900001");
        assertTrue(sent.endsWith(
                "to=bob@velletia.example alice@velletia.example subject=Hello Bob delivered=2"));
        Phone.popup(compose, "Email sent");
        assertEquals("", field("toField"));
        Phone.keys(SOFT_RIGHT);
        assertEquals(1, canvas.currentScreen);
        Phone.keys(SOFT_RIGHT);
        Phone.waitFor(() -> title().equals("Inbox 2/2"));
        // After the refresh, the focus rests on the message just sent.
        assertEquals("Hello Bob", ((MessageItem) mails().elementAt(inbox.inboxMenu.focusIndex)).subject);
        Phone.keys(FIRE);
        Phone.waitFor(() -> inbox.content != inbox.inboxMenu);
        // This date line has the hours-and-minutes form, while the one in b had a day, a month and
        // a year.
        assertTrue(lines("headerPanel").elementAt(1).matches("date : \\d+:\\d\\d"));
        Phone.keys(SOFT_RIGHT);
    }

    @Test
    public void e_aboutAndExit() throws Exception {
        // From the list, menu item '3' opens screen 9, and its Back returns to screen 1.
        Phone.keys(SOFT_LEFT, '3');
        assertEquals(9, canvas.currentScreen);
        assertEquals("Back", AboutScreen.getInstance().rightSoftKey);
        Phone.keys(SOFT_RIGHT);
        assertEquals(1, canvas.currentScreen);
    }

    @Test
    public void f_sendRequestDecryptsToWhatWasTyped() throws Exception {
        Method build = ComposeEmailScreen.class.getDeclaredMethod("buildPostData");
        build.setAccessible(true);
        compose.setToAddress("bob@velletia.example");
        compose.setSubject("Grüße");
        Map<String, String> f = Phone.form((String) build.invoke(compose));
        assertEquals("sendemail", f.get("Action"));
        // The key is the login password "alpha", and 20 is the character length of the address,
        // which cuts off the padding of the last block.
        assertEquals("bob@velletia.example", Phone.decrypt("alpha", f.get("ToEmail"), 20));
        // The subject holds non-ASCII letters, so its length is taken from the request's
        // SubjectLength field.
        assertEquals("Grüße", Phone.decrypt("alpha", f.get("Subject"), Integer.parseInt(f.get("SubjectLength"))));
    }

    @Test
    public void g_parseEmailListKeepsOrderDropsDuplicatesAndIsBounded() throws Exception {
        Method parse = EmailInboxScreen.class.getDeclaredMethod("parseEmailList", String.class);
        parse.setAccessible(true);
        mails().removeAllElements();
        // The text holds a count line and then one tab-separated row per message, with the id
        // first.
        parse.invoke(inbox, "3\n9\ts\t\tnine\t1\n7\ts\t\tseven\t1\n4\ts\t\tfour\t1\n");
        parse.invoke(inbox, "2\n8\ts\t\teight\t1\n7\ts\t\tagain\t1\n");
        // The second batch merges by id, newest first: 8 goes between 9 and 7, and its row with id
        // 7 is dropped, so "seven" keeps its first subject.
        assertEquals("[nine, eight, seven, four]", subjects());
        parse.invoke(inbox, "1\n9\ts\t\tnine\t1\n");
        // A batch holding only an id that is already listed leaves noNewEmails false.
        assertFalse(Phone.<Boolean>get(inbox, "noNewEmails"));
        StringBuffer list = new StringBuffer().append(Theme.emailListSize).append('\n');
        // The batch holds emailListSize ids, all higher than those listed; with a size of 10 they
        // would be 100 to 109.
        for (int id = 100; id < 100 + Theme.emailListSize; id++) list.append(id).append("\ts\t\tnew\t1\n");
        parse.invoke(inbox, list.toString());
        // The list stays bounded at emailListSize, so the older messages are pushed out and the
        // highest id (109 in that example) is at the top.
        assertEquals(Theme.emailListSize, mails().size());
        assertEquals(100 + Theme.emailListSize - 1, ((MessageItem) mails().elementAt(0)).id);
    }

    static String subjects() throws Exception {
        Vector<String> s = new Vector<String>();
        for (int i = 0; i < mails().size(); i++) s.addElement(((MessageItem) mails().elementAt(i)).subject);
        return s.toString();
    }
}
