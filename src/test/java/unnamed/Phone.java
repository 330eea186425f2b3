package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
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
    private static Image screen;

    private Phone() {}

    /** Starts the stand-in server and the MIDlet, and paints until the loading screen is done. */
    public static MainCanvas start() throws Exception {
        startServer();
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "com.velletia.Velletia",
                "--propertiesjad", new File("target/test-classes/test.jad").getAbsolutePath()});
        MainCanvas canvas = MainCanvas.getInstance();
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        waitFor(() -> canvas.currentScreen != 6);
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
        boolean holds();
    }

    /** Paints the canvas until the condition holds, at most ten seconds. */
    public static void waitFor(Condition c) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            paint();
            if (c.holds()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    public static void paint() {
        MainCanvas canvas = MainCanvas.getInstance();
        if (Velletia.getDisplay().getCurrent() == canvas) {
            canvas.paint(screen.getGraphics());
        }
    }

    /** Presses and paints each key, the way the keypad does. */
    public static void keys(int... codes) {
        for (int code : codes) {
            MainCanvas.getInstance().keyPressed(code);
            paint();
            while (MainCanvas.getInstance().transitioning) paint();
        }
    }

    /** Types the digits of text on the keypad. */
    public static void digits(String text) {
        for (char c : text.toCharArray()) keys(c);
    }

    /** The screen shown, once MicroEmulator has shown it (setCurrent takes effect later). */
    public static Displayable current() throws InterruptedException {
        Thread.sleep(100);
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
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                paint();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Logs in on the login screen with the keypad and the password text box. */
    public static void login(String id, String password) throws Exception {
        keys(DOWN);
        digits(id);
        keys(DOWN, FIRE);
        textBox(password, "OK");
        keys(SOFT_LEFT);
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
