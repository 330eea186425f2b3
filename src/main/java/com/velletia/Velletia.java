package com.velletia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.MainCanvas;
import unnamed.ResourceCache;
import unnamed.Theme;

public class Velletia extends MIDlet {
    /**
     * Set only on the first startApp that finds no current screen, so it stays null until then.
     */
    public static Velletia instance = null; //static reference just in case
    public static Display display = null; //static reference just in case
    public static String Version = "0.9";
	public static boolean isTouchScreen = false;

    public Velletia() {
    }


	//Start, Pause and Destroy Application
    public void startApp() {

        try {
            // Looked up again on every startApp, including a resume after pauseApp.
            display = Display.getDisplay(this);

            // if there is no current screen, open a new one
            if (display.getCurrent() == null) {
				// The JAD names the server; without the attribute the built-in address stays.
				String serverUrl = getAppProperty("Velletia-Server-URL");
				if (serverUrl != null) {
					Theme.serverUrl = serverUrl;
				}
				ResourceCache loader = ResourceCache.getInstance();
                
				loader.loadTable("/res/icons/a.png");
				// Creates the store named test when it does not exist yet. A failure here jumps to
				// the catch, which shows it.
				RecordStore.openRecordStore("test", true).closeRecordStore();
           		
                instance = this;
                MainCanvas canvas = MainCanvas.getInstance();

				 // Open the Main Canvas

                canvas.currentScreen = 6;

                display.setCurrent(canvas);
            }
            // otherwise, go to the current screen
            else
            {
                // On a resume the screen that was showing is shown again and no state is rebuilt.
                display.setCurrent(display.getCurrent());
            }

		


}   catch (RecordStoreException e) {
                showError(e);
		}

    }


    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {
		
        // Ends the MIDlet whatever the value of unconditional.
        notifyDestroyed();
    }

    public static void showError(String message) {
        Alert error = new Alert("",message,null,AlertType.INFO);
		error.setTimeout(Alert.FOREVER);
		// display is null until startApp has run, so calling this earlier throws
		// NullPointerException.
		display.setCurrent(error);  
    }
	
	// Show an exception and print its stack trace
    public static void showError( Exception e) {
		showError(e.toString());
		e.printStackTrace();

    }

    public static Velletia getInstance() {
        return instance;
    }

    public static Display getDisplay() {
        return display;
    }
	
	}
