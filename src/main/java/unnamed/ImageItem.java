/*
 * Shows one image at its own size. highlight makes it focusable and loads a down-arrow icon;
 * painting adds a border and that arrow only while it is both highlighted and focused; unhighlight
 * drops the icon.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays an image, optionally highlighted with a border and an arrow.
 */
public final class ImageItem extends Widget {
	
	public Image image = null;
	public int imageX = 0;
	public int imageY = 0;
	public boolean highlighted = false;
	public Image arrowImage = null;
	
	public ImageItem(Image image) {
		super();
		this.image = image;
		applyLayout(8);
		// The image must be non-null, since its dimensions set the widget size.
		setSize(image.getWidth(), image.getHeight());
	}
	
	public final void highlight() {
		focusable = true;
		highlighted = true;
		pressed = true;
		arrowImage = ResourceCache.getInstance().loadImage("/Res/icons/arrowdown.png");
	}
	
	public final void unhighlight() {
		focusable = false;
		highlighted = false;
		pressed = false;
		arrowImage = null;
	}
	
	/** Paint the image.
	 * @param g Graphics context to paint to.
	 */
	public final void paint(Graphics g, int parentX, int parentY) {
		super.paint(g, parentX, parentY);

		drawImageRegion(g, parentX, parentY, imageX, imageY);
		if (highlighted && focused) {
			int col = g.getColor();
			// The border sits two pixels outside the item on every side.
			g.drawRect(parentX-2, parentY-2, width+4, height+4);
			g.setColor(col);
			// The TOP|RIGHT anchor at parentX+width aligns the arrow's right edge with the item's
			// right edge.
			g.drawImage(arrowImage, parentX+width, parentY, Graphics.TOP | Graphics.RIGHT);
		}
	}
	
	public final void drawImageRegion(Graphics g, int parentX, int parentY, int anchorPointX, int anchorPointY) {
		// imageX is passed as drawRegion's transform and imageY as its anchor.
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
		anchorPointX, parentX, parentY, anchorPointY);
	}
	
}
