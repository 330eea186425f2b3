package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import com.velletia.Velletia;

/**
 * Test helper: the MIDlet started in a headless MicroEmulator (RMS in memory) with the JAD
 * attribute pointing at the stand-in server, keys pressed on MainCanvas and painted as the
 * emulator's window would.
 */
public final class Phone {
    public static final int PORT = 18080;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static Process server;

    private Phone() {}

    /** Starts the stand-in server and the MIDlet, and paints until the loading screen is done. */
    public static MainCanvas start() throws Exception {
        startServer();
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "com.velletia.Velletia",
                "--propertiesjad", new File("target/test-classes/test.jad").getAbsolutePath()});
        MainCanvas canvas = MainCanvas.getInstance();
        waitFor(() -> canvas.currentScreen != 6);
        paint(); // the screen handed over to is made by its first paint, before a test asks for it
        return canvas;
    }

    static void startServer() throws Exception {
        if (server != null) return;
        server = new ProcessBuilder("java", "stubs/StandInServer.java", "" + PORT, "stubs/accounts.txt")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("stand-in server")) throw new IllegalStateException("server: " + line);
        Thread drain = new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null;) serverLog.addElement(l);
            } catch (Exception e) {
                // the server ended
            }
        });
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    }

    /** What the stand-in server printed, a line an element. */
    public static final Vector<String> serverLog = new Vector<String>();

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Paints the canvas until the condition holds, at most ten seconds. */
    public static void waitFor(Condition c) throws Exception {
        for (int i = 0; i < 200; i++) {
            paint();
            if (c.holds()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for MicroEmulator's event thread to deliver what was posted, and repaints. */
    public static void paint() {
        try {
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            // A paint of the loading screen at progress 0 starts another loader; the loader repaints.
            if (MainCanvas.getInstance().currentScreen != 6) MainCanvas.getInstance().repaint();
            Velletia.getDisplay().callSerially(done::countDown);
            done.await(5, java.util.concurrent.TimeUnit.SECONDS);
            display().serviceRepaints();
            while (MainCanvas.getInstance().transitioning) Thread.sleep(40);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static org.microemu.DisplayAccess display() {
        return org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses each key on the emulator's keypad: MicroEmulator hands it to the canvas and paints. */
    public static void keys(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
            paint();
        }
    }

    /** Types the digits of text on the keypad. */
    public static void digits(String text) {
        for (char c : text.toCharArray()) keys(c);
    }

    /** The screen shown, once MicroEmulator has shown it (setCurrent takes effect later). */
    public static Displayable current() {
        paint();
        return Velletia.getDisplay().getCurrent();
    }

    /** Fills in the text box on screen and chooses its command with that label. */
    public static void textBox(String text, String label) throws Exception {
        ((TextBox) current()).setString(text);
        command(label);
    }

    /** Chooses the command with that label on the current screen, as its soft key does. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                paint();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Starts the MIDlet and logs in as the stand-in's first account; returns on the contacts screen. */
    public static MainCanvas startLoggedIn() throws Exception {
        MainCanvas canvas = start();
        login("447700900001", "alpha");
        waitFor(() -> canvas.currentScreen == 2);
        return canvas;
    }

    /** Logs in on the login screen with the keypad and the password text box. */
    public static void login(String id, String password) throws Exception {
        keys(DOWN);
        digits(id);
        keys(DOWN, FIRE);
        textBox(password, "OK");
        keys(SOFT_LEFT);
    }

    /** The text of a popup's lines. */
    public static String text(LayoutGroup popup) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < popup.children.size(); i++) {
            Object line = popup.children.elementAt(i);
            if (line instanceof EditField) text.append(((EditField) line).getText().trim()).append(' ');
        }
        return text.toString().replaceAll("\\s+", " ").trim();
    }

    /** Waits for the open popup of a screen to read that text. */
    public static void popup(NavScreen screen, String text) throws Exception {
        try {
            waitFor(() -> screen.menu != null && text(screen.menu).equals(text));
        } catch (AssertionError e) {
            throw new AssertionError("no popup \"" + text + "\" but " + (screen.menu == null ? null : text(screen.menu)));
        }
    }

    /** The stand-in server's reading of an encrypted field: AES-128/ECB under the password. */
    public static String decrypt(String password, String base64, int length) throws Exception {
        byte[] key = java.util.Arrays.copyOf(password.getBytes("UTF-8"), 16);
        byte[] data = java.util.Base64.getDecoder().decode(base64);
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"));
        return new String(aes.doFinal(java.util.Arrays.copyOf(data, (data.length + 15) / 16 * 16)), "UTF-8")
                .substring(0, length);
    }

    /** The fields of a form-encoded request body. */
    public static java.util.Map<String, String> form(String body) throws Exception {
        java.util.Map<String, String> form = new java.util.HashMap<String, String>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(java.net.URLDecoder.decode(kv[0], "ISO-8859-1"), java.net.URLDecoder.decode(kv[1], "ISO-8859-1"));
        }
        return form;
    }

    /** Waits for the stand-in server to print a line that starts with this text. */
    public static String serverSaid(String start) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String line : serverLog.toArray(new String[0])) if (line.startsWith(start)) return line;
            Thread.sleep(50);
        }
        throw new AssertionError("the server did not print " + start + ": " + serverLog);
    }

    /** Reads a field of the program's object, private ones included. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) throws Exception {
        Class<?> c = target.getClass();
        while (true) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) throw e;
            }
        }
    }
}
