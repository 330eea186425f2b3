/*
 * Drives the call and SMS screen through simulated key presses after a logged-in start, and checks
 * its tabs, its validation popups, the requests the server records and the private request
 * builders. Every test reads and changes the same static canvas and screen, so each one starts
 * where the one before left off. Name-ascending order fixes that sequence, which is why the test
 * names carry a_ to d_ prefixes. Renaming a test can reorder the run and break the tests after it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;
import static unnamed.Phone.UP;

import java.lang.reflect.Method;
import java.util.Map;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallSmsTest {
    static MainCanvas canvas;
    static CallSmsScreen screen;

    @BeforeClass
    public static void login() throws Exception {
        canvas = Phone.startLoggedIn();
        screen = CallSmsScreen.getInstance();
        Phone.keys(LEFT);
        // LEFT has to leave the canvas on screen 0, which later tests assume is this screen.
        assertEquals(0, canvas.currentScreen);
    }

    static EditField field(String name) throws Exception {
        return Phone.get(screen, name);
    }

    /**
     * Painting first lets the focused field queue and build its hint. A hint wider than the field
     * is held in hintLines, so the other branch covers wrapped hints.
     */
    static String hint(EditField f) {
        Phone.paint();
        return f.hintText != null ? f.hintText.toString() : f.hintLines.toString();
    }

    /**
     * The right soft key dismisses the popup that a failed check leaves open.
     */
    static void close() {
        Phone.keys(SOFT_RIGHT);
    }

    @Test
    public void a_tabsSwitchBetweenCallAndSms() throws Exception {
        assertTrue(screen.content == Phone.get(screen, "callForm"));
        Phone.keys(UP, RIGHT);
        assertTrue(screen.content == Phone.get(screen, "smsForm"));
        assertEquals("Send", screen.leftSoftKey);
        Phone.keys(UP, LEFT);
        assertTrue(screen.content == Phone.get(screen, "callForm"));
        Phone.keys(UP);
        // UP from the first row moves the focus onto the tabs, so the form reports no head row.
        assertEquals(null, screen.content.head);
        Phone.keys(DOWN);
        assertEquals(2, screen.content.focusIndex);
    }

    @Test
    public void b_callChecksAndSends() throws Exception {
        EditField to = field("callToField");
        Phone.keys(SOFT_LEFT);
        Phone.popup(screen, "invalid call to phone number");
        Phone.keys(SOFT_LEFT); // closing the error with the left soft key calls nobody
        Phone.keys(FIRE);
        assertEquals("To number", ((TextBox) Phone.current()).getTitle());
        Phone.textBox("336123459", "OK");
        // Typing a number into the call-to field makes its hint show the matching country.
        assertEquals("France", hint(to));
        Phone.keys(SOFT_RIGHT);
        // With the focus on the field, the right soft key removes the last of the nine typed
        // digits, leaving eight.
        assertEquals("33612345", to.getText());
        Phone.keys(DOWN);
        TextInputField from = Phone.get(screen, "fromField");
        assertEquals("447700900001", from.getText());
        Phone.paint();
        assertEquals("United Kingdom", from.tip.toString());
        // The from number "447700900001" has 12 characters, so 12 presses empty it and the next
        // send fails its check.
        for (int i = 0; i < 12; i++) Phone.keys(SOFT_RIGHT);
        Phone.keys(SOFT_LEFT);
        Phone.popup(screen, "invalid callfrom phone number");
        close();
        // Selecting a call-from source gives the field a valid number again, which the server
        // request below confirms.
        screen.selectCallFrom();
        Phone.keys(SOFT_LEFT);
        Phone.popup(screen, "call this number 33612345 ?");
        Phone.keys(SOFT_LEFT);
        assertTrue(Phone.serverSaid("CALL account=").endsWith("from=447700900001 to=33612345"));
        Phone.waitFor(() -> screen.menu == null);
        // A number set from outside still goes through the same check when sending.
        screen.setCallTo("99912345"); // as a message's link sets it, with the focus on the From row
        Phone.keys(SOFT_LEFT);
        Phone.popup(screen, "invalid call to phone number");
        close();
    }

    @Test
    public void c_smsChecksSendsAndClears() throws Exception {
        // The previous test ends as a popup closes, so this waits until no menu is open.
        Phone.waitFor(() -> screen.menu == null);
        Phone.keys(UP, UP, RIGHT);
        EditField to = field("smsToField");
        Phone.keys(SOFT_LEFT);
        Phone.popup(screen, "invalid sms to phone number");
        close();
        Phone.keys(FIRE);
        Phone.textBox("491511234", "OK");
        assertEquals("Germany", hint(to));
        Phone.keys(SOFT_LEFT);
        Phone.popup(screen, "invalid sms to message");
        close();
        Phone.keys(DOWN, FIRE);
        assertEquals("SMS message :", ((TextBox) Phone.current()).getTitle());
        Phone.textBox("Hello Erin", "OK");
        Phone.keys(SOFT_LEFT);
        Phone.popup(screen, "send SMS to 491511234 ?");
        Phone.keys(SOFT_LEFT);
        assertTrue(Phone.serverSaid("SMS account=").endsWith("to=491511234 text=Hello Erin"));
        Phone.popup(screen, "SMS sent to 491511234");
        // A sent SMS clears both the recipient and the message field.
        assertEquals("", to.getText());
        assertEquals("", Phone.<MultiTapInput>get(screen, "messageField").getText());
    }

    @Test
    public void d_requestsDecryptToWhatWasTyped() throws Exception {
        // Both builders are private, so reflection makes them callable.
        Method call = CallSmsScreen.class.getDeclaredMethod("buildCallRequest", String.class, String.class);
        Method sms = CallSmsScreen.class.getDeclaredMethod("buildSmsRequest", String.class, String.class, String.class);
        call.setAccessible(true);
        sms.setAccessible(true);
        Map<String, String> f = Phone.form((String) call.invoke(screen, "447700900001", "33612345678"));
        assertEquals("call", f.get("Action"));
        // The last argument of each decrypt call is the length of the typed text. "447700900001"
        // has 12 characters, "33612345678" 11, "4915112345678" 13, and "Grüße, Erin" 11.
        assertEquals("447700900001", Phone.decrypt("alpha", f.get("From"), 12));
        assertEquals("33612345678", Phone.decrypt("alpha", f.get("To"), 11));
        f = Phone.form((String) sms.invoke(screen, "447700900001", "4915112345678", "Grüße, Erin"));
        assertEquals("447700900001", Phone.decrypt("alpha", f.get("From"), 12));
        assertEquals("4915112345678", Phone.decrypt("alpha", f.get("To"), 13));
        assertEquals("Grüße, Erin", Phone.decrypt("alpha", f.get("Text"), 11));
    }
}
