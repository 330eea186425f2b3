package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** 
     *  Scroll list that paints a focus border at a set position.
     */

	public class HighlightItem extends ScrollList {
    
    // highLightColor
    public int focusColor = Theme.colorDivider;
    /**
     * Setting any of these colors to -1 skips that border in paintFocus.
     */
    public int focusBorderColor = Theme.colorShadow;
    public int  outerBorderColor = Theme.colorLink;

    public int popupX = 0;
    public int popupY = 0;
    
    
    public static int BUTTONS_OK = 100;
    public static int BUTTONS_NO_YES = 101;
    public static int BUTTONS_YES_NO = 103;
    
    public String savedLabel = "";
    public String savedValue = "";
    
    /**
     * Creates a new HighlightItem.
     */
    public HighlightItem(int layout, LayoutGroup parent) {
        super(layout);
        this.parent=parent;
        backgroundColor = Theme.colorIcon;
        foregroundColor = Theme.colorFrame;
	    setKeyHeld(Canvas.LEFT, true);
        setKeyHeld(Canvas.RIGHT, true);
        transparent = false;      
    }

    /**
     * Sets the position used when painting the item.
     */
    public final void setPosition(int x, int y) {
        popupX = x;
        popupY = y;
    }
    
   /**
     * Paints the item and its focus border.
     */ 
    public final void paintFocus(Graphics g) {
        // Paints at the position from setPosition, not at the caller's coordinates.
        super.paint(g, popupX, popupY);
        int w = width;
        int h = viewHeight;
        // HightLight elements
        if (autoScroll == false) {
            // The three borders are drawn 0, 1 and 2 px outside the view, and only when autoScroll
            // is off.
            if (focusColor != -1) {
                g.setColor(focusColor);
                g.drawRect(popupX, popupY, w, h);
            }
            if (focusBorderColor != -1) {
                g.setColor(focusBorderColor);
                g.drawRect(popupX-1, popupY-1, w+2, h+2);
            }
            if (outerBorderColor != -1) {
                g.setColor(outerBorderColor);
                g.drawRect(popupX-2, popupY-2, w+4, h+4);
            }
        }
        // Leaves foregroundColor set for whatever paints next.
        g.setColor(foregroundColor);
    }
    
    public final void saveSoftKeys() {
		Widget p = parent;
		// Saves the parent's soft key labels. restoreSoftKeys restores them, or puts back empty strings
		// if nothing was saved.
		savedLabel = p.leftSoftKey;
		savedValue = p.rightSoftKey;
	}

	public final void restoreSoftKeys() {
		Widget p = parent;
		p.setLeftSoftKey(savedLabel);
		p.setRightSoftKey(savedValue);
	}

	
	// Up/down scroll the list; digits, soft keys and fire go to the parent screen
	public final void handleKey(int keyCode) {
	int forwardKey=keyCode;
	// The game action is looked up once and reused by every branch below.
	int gameAction = MainCanvas.getInstance().getGameAction(keyCode);

		// Keys 1 to 9 go to the parent unchanged. A NumberedEntry sends them as keyRepeated,
		// anything else as keyReleased.
		if (keyCode >= Canvas.KEY_NUM1 && forwardKey <= Canvas.KEY_NUM9) {
			// parent must be a NavScreen here, otherwise the cast throws.
			if (!(this instanceof NumberedEntry)) ((NavScreen) parent).keyReleased(forwardKey);
			else ((NavScreen) parent).keyRepeated(forwardKey);
		}

	    else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
		// Up and down are handled by ScrollList and never reach the parent.
		super.handleKey(keyCode);
		return;
		}

	    else {

			// Confirm is checked before cancel, and cancel before fire. Any other key is forwarded
			// as its own key code.
			if (MainCanvas.isConfirmKey(keyCode)) forwardKey = Theme.leftSoftKey;
			else if (MainCanvas.isCancelKey(keyCode)) forwardKey = Theme.rightSoftKey;
			else if (gameAction == Canvas.FIRE) forwardKey = Canvas.FIRE;

			if (this instanceof NumberedEntry) 
				((NavScreen) parent).keyRepeated(forwardKey);
			else 
				((NavScreen) parent).keyReleased(forwardKey);
		}
  }//End
  
}//End HighlightItem
