/*
 * Full-screen canvas singleton that forwards paint, key and pointer events to the NavScreen whose
 * id is in currentScreen, resolved through screenForId on every event. The first paint copies the
 * canvas size into the Widget and NavScreen statics and picks list and editor sizes by height.
 * While transitioning is set, paint instead animates a slide between the current screen and its
 * neighbour in the cycle given by nextScreenIndex and prevScreenIndex. When the slide ends,
 * currentScreen moves to that neighbour.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MainCanvas extends Canvas {    
    /**
     * -1 means no screen; paint and the input handlers then do nothing.
     */
    public int currentScreen = -1;
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    private static MainCanvas instance = null;
    /**
     * True during a normal paint; keyPressed and keyRepeated drop keys while it is set.
     */
    public boolean painting = false;
    
    /**
     * Frame counter for the slide, running from 1 to transitionSteps and reset to 1 at the end.
     */
    public int transitionStep = 1;
    public int transitionSteps = 4;
    /**
     * True slides toward nextScreenIndex, false toward prevScreenIndex.
     */
    public boolean slideReverse = false;
    public boolean transitioning = false;
    /**
     * Created once at twice the canvas width and kept for later slides.
     */
    public Image transitionImage = null;
   
    private MainCanvas() {
        this.setFullScreenMode(true);
    }

    public static MainCanvas getInstance() {
        if(instance == null) {
            instance = new MainCanvas();
        }
        
        return instance;
    }
   
    public final void paint(Graphics g) {
        // The size is read only once, on the first paint, since both fields start at 0.
        if ( canvasWidth == 0  && canvasHeight == 0 ) {
            canvasWidth = getWidth();
            canvasHeight = getHeight();
            
            // add to widget
            Widget.canvasWidth = canvasWidth;
            Widget.canvasHeight = canvasHeight;
            NavScreen.screenWidth = canvasWidth;
            NavScreen.screenHeight = canvasHeight;
            
            // A 320 px tall canvas gets 25 and 6, a 208 px one 15 and 4.
            if(canvasHeight > 230) {
                Theme.emailListSize = 25;
                Theme.editorRows = 6;
            } else {
                Theme.emailListSize = 15;
                Theme.editorRows = 4;
            }
        }

        if(transitioning) {
            // don't repaint while transitioning - just create a new bitmap to hold both screens
            if(this.transitionImage == null) {
                this.transitionImage = Image.createImage(canvasWidth + canvasWidth, canvasHeight);
            }
            this.drawTransition(g);

           return;
        } 

        painting = true;  
        if(currentScreen != -1) {
            MainCanvas.clearBackground(g);
            this.getCurrentScreen().paint(g, 0, 0);
        }  
          
        // A garbage collection is requested after every normal frame.
        System.gc();           
        painting = false;  
    }
    
    public final void keyPressed(int key) {
       if(currentScreen != -1 && ! painting)
               this.getCurrentScreen().handleKey(key);
           
       // A repaint is requested even when the key was dropped.
       this.repaint();
    }
    
    public final void keyReleased(int key) {
    }
    
    public final void keyRepeated(int keyCode) {
        if(currentScreen != -1 && ! painting) {
            this.getCurrentScreen().handleKey(keyCode); 
            // Setting painting here also drops keys that arrive before the next paint finishes.
            painting = true;
            this.repaint();
        }
    }
    
    public final void pointerPressed(int x, int y) {
        if(currentScreen != -1) {
            this.getCurrentScreen().handlePointer(x, y);
        }
    }
    
    public final void pointerReleased(int x, int y) {
        if(currentScreen != -1 ) {
            this.getCurrentScreen();
        }
    }
    
    /**
     * Drags reach the screen as further presses at the new point.
     */
    public final void pointerDragged(int x, int y) {
        if(currentScreen != -1) {
            this.getCurrentScreen().onPointerPressed(x, y);
        }
    }
    
    public final void sizeChanged(int w, int h) {
    }
    
    public final void showNotify() {
    }
    
    public final void hideNotify() {
    }
    
    private static void clearBackground(Graphics g) {  
        // fill the background
        g.setColor(Theme.colorTitle);
        g.fillRect(0, 0, NavScreen.screenWidth, NavScreen.screenHeight);
    }
    
    private NavScreen getNextScreen(int screenId) {
        int nextScreenId = MainCanvas.nextScreenIndex(screenId);
        
        return MainCanvas.screenForId(nextScreenId);
    }
    
    /**
    * Fetch the next screen id increasing the current screen id to the next
    * @param screenId
    * @return int id of the next screen to show
    */
    private static int nextScreenIndex(int screenId) {
        int nextScreenId = -1;
        
        switch(screenId) {
            case 0:
                nextScreenId = 2;
                break;
            case 1:
                nextScreenId = 0;
                break;
            case 2:
                nextScreenId = 1;
                break;
            case 5:
                nextScreenId = -1;
                break;
            default:
                break;
        }
        
        return nextScreenId;
    }
    
    private NavScreen getPrevScreen(int screenId) {
        int prevScreenId = MainCanvas.prevScreenIndex(screenId);
        
        return MainCanvas.screenForId(prevScreenId);
    }
    
    /**
    * Fetch the previous screen id increasing the current screen id to the previous
    * @param screenId
    * @return int id of the previous screen to show
    */
    private static int prevScreenIndex(int screenId) {
        int prevScreenId = -1;
        
        switch(screenId) {
            case 0:
                prevScreenId = 1;
                break;
            case 1:
                prevScreenId = 2;
                break;
            case 2:
                prevScreenId = 0;
                break;
            default:
                break;
        }
        
        return prevScreenId;
    }
    
    /**
    * Get the screen for the passed screen id
    */
    public static NavScreen screenForId(int screenId) {
        if(screenId == -1) {
            return null;
        }
        
        switch(screenId) {
            case 6:
                return LoadingScreen.getInstance();
            case 4:
                return LoginScreen.getInstance();
            case 5:
                return ProfileScreen.getInstance();
            case 7:
                return ComposeEmailScreen.getInstance();
            case 9:
                return AboutScreen.getInstance();
            case 0:
                return CallSmsScreen.getInstance();
            case 2:
                return ContactsScreen.getInstance();
            case 1:
                return EmailInboxScreen.getInstance();
            default:      
                return null;      
        }
    }
    
     /**
     * Return the current form based on the current screen id
     * @return Current form
     */
    public final NavScreen getCurrentScreen() {
        return MainCanvas.screenForId(this.currentScreen);
    }
    
    /**
     * Both key tests check against fixed raw key codes; every code not listed returns false.
     */
    public static boolean isConfirmKey(int keyCode) {
        switch(keyCode) {
            case 21:
            case -1: 
            case -6:
            case -21:
                return true;
            default:
                return false;        
        } 
    }
    
    public static boolean isCancelKey(int keyCode) {
        switch(keyCode) {
            case -4:
            case -7:
            case 22:
            case -22:
                return true;
            default:
                return false;        
        } 
    }
    
    /**
     * Renders one slide frame. On step 1 both screens are painted side by side into
     * transitionImage, and later steps reuse that image. With slideReverse the left half is the
     * current screen and the right half its next; otherwise the previous screen is on the left and
     * the current one on the right. The window starts at width * step / transitionSteps: with
     * width 240 and 4 steps, the reverse case shows x = 60, 120, 180, 240, and the other case uses
     * steps - transitionStep, giving 180, 120, 60, 0.
     */
    private void drawTransition(Graphics graphics) {
        int width = this.canvasWidth;
        int height = this.canvasHeight;
        int nextScreen = -1;
        int step = 0;
        int clipX = 0;
        long now = System.currentTimeMillis();
        
        if(this.slideReverse) {
            nextScreen = MainCanvas.nextScreenIndex(this.currentScreen);
        } else {
            nextScreen = MainCanvas.prevScreenIndex(this.currentScreen);
        }
        
        graphics.setColor(Theme.colorTitle);
        graphics.fillRect(0, 0, (NavScreen.screenWidth * 2), NavScreen.screenHeight);
        
        if(this.slideReverse) {
            if(this.transitionStep == 1) {
            
                Graphics transitionGraphics = this.transitionImage.getGraphics();
                NavScreen currentScreen = MainCanvas.screenForId(this.currentScreen);
                currentScreen.paint(transitionGraphics, 0, 0);
                this.getNextScreen(this.currentScreen).paint(transitionGraphics, width, 0);
            }
           
            step = this.transitionStep;
            clipX = (width * step) / this.transitionSteps;
            graphics.drawRegion(this.transitionImage, clipX, 0, width, height, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            if(this.transitionStep == 1) {
                Graphics transitionGraphics = this.transitionImage.getGraphics();
                NavScreen prevScreen = this.getPrevScreen(this.currentScreen);
                prevScreen.paint(transitionGraphics, 0, 0);
                NavScreen currentScreen = MainCanvas.screenForId(this.currentScreen);
                currentScreen.paint(transitionGraphics, width, 0);
            }
            
            step = this.transitionSteps - this.transitionStep;
            clipX = (width * step) / this.transitionSteps;
            graphics.drawRegion(this.transitionImage, clipX, 0, width, height, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        
        // pause for transition
        long delay = 100 - (System.currentTimeMillis() - now);
        if(delay > 0) {
            try { Thread.sleep(delay); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        
        // On the last step the neighbour id becomes current. Otherwise repaint drives the next
        // frame through paint.
        if(this.transitionStep == this.transitionSteps) {
            this.transitionStep = 1;
            this.transitioning = false;
            this.currentScreen = nextScreen;
        } else {
            this.transitionStep += 1;
            this.repaint();
        }
    }
}
