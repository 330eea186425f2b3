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

    public int posX2 = 0;
    public int posY2 = 0;
    
    
    public static int CMD_UP = 100;
    public static int CMD_DOWN = 101;
    public static int CMD_FIRE = 103;
    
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
        posX2 = x;
        posY2 = y;
    }
    
   /**
     * Paints the item and its focus border.
     */ 
    public final void paintFocus(Graphics g) {
        // Paints at the position from setPosition, not at the caller's coordinates.
        super.paint(g, posX2, posY2);
        int _w = width;
        int _h = viewHeight;
        // HightLight elements
        if (autoScroll == false) {
            // The three borders are drawn 0, 1 and 2 px outside the view, and only when autoScroll
            // is off.
            if (focusColor != -1) {
                g.setColor(focusColor);
                g.drawRect(posX2, posY2, _w, _h);
            }
            if (focusBorderColor != -1) {
                g.setColor(focusBorderColor);
                g.drawRect(posX2-1, posY2-1, _w+2, _h+2);
            }
            if (outerBorderColor != -1) {
                g.setColor(outerBorderColor);
                g.drawRect(posX2-2, posY2-2, _w+4, _h+4);
            }
        }
        // Leaves foregroundColor set for whatever paints next.
        g.setColor(foregroundColor);
    }
    
    public final void lastVisibleIndex() {
		Widget p = parent;
		// Saves the parent's soft key labels. loadMore restores them, or puts back empty strings
		// if nothing was saved.
		savedLabel = p.leftSoftKey;
		savedValue = p.rightSoftKey;
	}

	public final void loadMore() {
		Widget p = parent;
		p.setLeftSoftKey(savedLabel);
		p.setRightSoftKey(savedValue);
	}

	
	// Up/down scroll the list; digits, soft keys and fire go to the parent screen
	public final void handleKey(int keyCode) {
	int CMD=keyCode;
	// The game action is looked up once and reused by every branch below.
	int gameAction = MainCanvas.getInstance().getGameAction(keyCode);

		// Keys 1 to 9 go to the parent unchanged. A NumberedEntry sends them as keyRepeated,
		// anything else as keyReleased.
		if (keyCode >= Canvas.KEY_NUM1 && CMD <= Canvas.KEY_NUM9) {
			// parent must be a NavScreen here, otherwise the cast throws.
			if (!(this instanceof NumberedEntry)) ((NavScreen) parent).keyReleased(CMD);
			else ((NavScreen) parent).keyRepeated(CMD);
		}

	    else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
		// Up and down are handled by ScrollList and never reach the parent.
		super.handleKey(keyCode);
		return;
		}

	    else {

			// Confirm is checked before cancel, and cancel before fire. Any other key is forwarded
			// as its own key code.
			if (MainCanvas.getInstance().isConfirmKey(keyCode)) CMD = Theme.leftSoftKey;
			else if (MainCanvas.getInstance().isCancelKey(keyCode)) CMD = Theme.rightSoftKey;
			else if (gameAction == Canvas.FIRE) CMD = Canvas.FIRE;

			if (this instanceof NumberedEntry) 
				((NavScreen) parent).keyRepeated(CMD);
			else 
				((NavScreen) parent).keyReleased(CMD);
		}
  }//End
  
}//End HighlightItem
