/*
 * Shows a logo, a progress bar, a version string and a status line while a background thread sets
 * up the app one step at a time. The first paint starts the thread. run then calls onResult for
 * steps 0 to 4, each of which loads resources and settings or creates one screen before advancing
 * the shared progress counter, and repaints after each step. After the last step it switches the
 * main canvas to screen 2 when the settings are enabled, starting a task on the contacts screen,
 * and otherwise to screen 4.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.velletia.Velletia;

public final class LoadingScreen extends NavScreen implements Runnable,
        ResultListener {

    public ImageItem logo;
    public ScrollList logoList;
    private int
        progress = 0,
        maxProgress = 4,
        barHeight = 10;
    private String
            statusText = "Initializing",
            versionText = "1.0.0";

    /**
     * The constructor is private, so getInstance is the only way to get a LoadingScreen; the mode
     * is passed unchanged to NavScreen.
     */
    private LoadingScreen(int mode) {
        super(mode);
        
       // Background colours; not used
       int[] colors = {
            0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF,
            0x00EBF1F8, 0x00E2ECF5, 0x00DDE8F3, 0x00C9DBED,
            0x00BED3E9, 0x00B8CFE7
        };

        buildScreen();
    }
    
    public static LoadingScreen instance = null;
    private Thread loader;
    
    /**
     * The first call creates the instance in mode 6; later calls return that same instance.
     */
    public static LoadingScreen getInstance() {
        if (instance == null) {
            instance = new LoadingScreen(6);
        }
        return instance;
    }

    private void buildScreen() {
        try {
            // A failed image load is printed and leaves both logo and logoList unset, so no
            // content is set.
            logo = new ImageItem(ResourceCache.getInstance().loadImage(
                "/Res/icons/velletia.png"));

            logoList = new ScrollList(1);
            layoutMenu(logoList);
            setContent(logoList, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void layoutMenu(ScrollList menu) {
        addSpacer(menu, 3);
        addCenteredControl(menu, logo);
        addSpacer(menu, 6);
    }

    public final void paint(Graphics g, int xOrg, int yOrg) {
        super.paint(g, xOrg, yOrg);
        
        g.setColor(Theme.colorSubtle);
        
        // The bar frame sits four bar heights above the bottom edge, inset 7 pixels on each side.
        g.drawRect(xOrg + 7, yOrg + height - barHeight * 4, width - 14 , barHeight);
        if (progress < maxProgress) {
            // The fill grows in whole steps: with width 240 and maxProgress 4, (240 - 18) / 4 is
            // 55, so progress 2 fills 110 pixels. Integer division leaves a few pixels unfilled
            // until progress reaches 4, when the full inner width is drawn.
            g.fillRect(xOrg + 7 + 2, yOrg + height - barHeight * 4 + 2,
                    (width - 14 - 4) / maxProgress * progress, barHeight - 3);
        } else {
            g.fillRect(xOrg + 7 + 2, yOrg + height - barHeight * 4 + 2, width - 14 - 4,
                    barHeight - 3);
        }
        
        g.setColor(Theme.colorSubtle);
        // The version is placed at half the screen height without adding yOrg, unlike the status
        // line below.
        g.drawString(versionText, xOrg + screenWidth / 2, screenHeight / 2,
                Graphics.TOP | Graphics.HCENTER);
        g.drawString(statusText, xOrg + screenWidth / 2, yOrg + height - barHeight * 4,
                Graphics.BOTTOM | Graphics.HCENTER);
        
        // Only the first paint at progress 0 starts the loader; later paints find it started.
        if (progress == 0 && loader == null) {
            startLoading();
        }
    }

    public final void run() {
        try {
            // Steps 0 to 4 each run once, and progress ends at 5.
            while (progress <= maxProgress) {
                // progress is passed as the request id, and onResult increments it even when a
                // step throws, so the loop always ends.
                onResult(progress, 0, null, null);
                MainCanvas.getInstance().repaint();
            }
            
            AppSettings profile =  AppSettings.getInstance();
            
            if (profile.enabled) {
                MainCanvas.getInstance();
                ContactsScreen screen = (ContactsScreen) MainCanvas.screenForId(2);
                screen.startTask(1045);
                
                MainCanvas.getInstance().currentScreen = 2;
            } else {
                MainCanvas.getInstance().currentScreen = 4;
            }
            // Shows the screen handed over to.
            MainCanvas.getInstance().repaint();
        } catch (Exception ex) {
            ex.printStackTrace();
        }        
    }

    private void startLoading() {
        // Start loading in a background thread
        loader = new Thread(this);
        loader.start();
    }

    /**
     * Runs the set-up step chosen by reqId and sets the status text the next paint shows; the
     * other arguments are ignored, and a reqId outside 0 to 4 only advances progress.
     */
    public final void onResult(int reqId, int resStatus, String resString,
            byte[] result) {
        try {
            MainCanvas.getInstance();
        
            if (reqId == 0) {
                // Resource pre-cache
                ResourceCache cache = ResourceCache.getInstance();
                cache.loadCountryCodes();

                //load settings
                AppSettings.getInstance();
                // Settings are refreshed in step 0, before run later reads enabled from them.
                AppSettings.refresh();
        
                statusText = "Initializing ...";
            } else if (reqId == 1) {
                CallSmsScreen.getInstance();
                statusText = "Starting up ...";
            } else if (reqId == 2) {
                ContactsScreen.getInstance();
                statusText = "Starting up ...";
            } else if (reqId == 3) {
                EmailInboxScreen.getInstance();
                statusText = "Loading Contacts ...";
            } else if (reqId == 4) {
                ProfileScreen.getInstance();
            }
        } catch (Exception ex) {
            // A failed step is shown and not run again.
            Velletia.showError(ex);
        }
        // Reaching 5 ends the loop in run, and paint draws the full bar from 4 onwards.
        progress++;
    }
}
