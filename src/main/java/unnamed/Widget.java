package unnamed;

import com.velletia.Velletia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base for screen elements: position, size, layout flags, border, focus, soft key labels and
 * per-key held flags.
 */
public abstract class Widget {

	public int posX = 0;
	public int posY = 0;

	public static int canvasWidth = 0;
	public static int canvasHeight = 0;

	public Widget parent = null;
	// layout
	public int width = 0, height = 0;
	private int prefWidth = -1;
	private int prefHeight = -1;
	public int layoutFlags;
	public boolean autoHeight;
	public boolean autoWidth;

	// border
	public int borderWidth;
	public boolean hasBorder;
	public boolean transparent;
	public int foregroundColor = Theme.colorHeader;
	public int backgroundColor = Theme.colorText;
	public int borderColor = Theme.colorBorder;

	// focus
	public boolean focused;
	public boolean enabled;
	public String leftSoftKey = null;
	public String rightSoftKey = null;
	public boolean focusable = false;

	public boolean pressed = false;

	public boolean hasUnderline = false;
	public boolean underlineActive = false;
	public int underlineColor = 0;

	// Keyboard
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean upHeld;
	public boolean downHeld;
	private boolean fireHeld;
	private boolean digitHeld;
	private boolean leftSoftHeld;
	private boolean midSoftHeld;
	private boolean rightSoftHeld;
	private boolean keyCHeld;
	private boolean keyDHeld;
	private boolean starHeld;
	private boolean hashHeld;

	public Widget() {
		// automatic width and height
		applyLayout(3);
		focusable = false;
	}

	/**
	 * <code>paint</code> is used to display the current widget on the
	 * graphical device
	 * 
	 * @param gfx
	 *            graphics context
	 * @param x
	 *            x coordinate
	 * @param y
	 *            y coordinate
	 */
	public void paint(Graphics gfx, int x, int y) {
		// update our top-left corner
		posX = x;
		// Records where the widget was last painted.
		posY = y;

		// paint background
		if (!transparent) {
			gfx.setColor(backgroundColor);
			gfx.fillRect(x, y, width, height);
		}
		// paint border
		if (hasBorder) {
			// drawRect of width w covers w+1 pixels, so width-1 fits inside the widget. With
			// borderWidth 2 and width 20, rects 19 and 17 wide are drawn at insets 0 and 1.
			gfx.setColor(borderColor);
			// iterate from outermost to innermost pixel
			for (int i = 0; i < borderWidth; i++) {
				// reduce the width & height parallel with the border inset
				gfx.drawRect(x + i, y + i, width - 1 - i * 2, height - 1 - i
						* 2);
			}
		}
		if (hasUnderline) {
			if (underlineActive) {
				gfx.setColor(underlineColor);
			} else {
				gfx.setColor(borderColor);
			}
			// Underline sits 2 pixels above the bottom edge, from x+2 to x+width-4.
			gfx.drawLine(x + 2, y + height - 2, x + width - 4, y + height - 2);
		}
		// Leaves the foreground color set for subclass drawing.
		gfx.setColor(foregroundColor);
	}

	/**
	 * <code>paintOverlay</code> is used to give the widget an chance to paint
	 * an overlaying layer outside it's own region. This is necessary for popup
	 * lists etc.
	 * 
	 * @param gfx
	 *            graphics context
	 */
	public void paintOverlay(Graphics gfx) {
	}

	/**
	 * <code>handleKey</code>
	 * 
	 * @param keyCode
	 *            <code>int</code> platform keycode
	 */
	public void handleKey(int keyCode) {
	}

	public void onPointerPressed(int x, int y) {
	}

	/**
	 * Set the actual dimensions of the widget.
	 * 
	 * @param w
	 * @param h
	 */
	public final void setSize(int w, int h) {
		width = w;
		height = h;
	}

	/**
	 * Sets both the preferred and the actual size.
	 */
	public final void setPrefSize(int pw, int ph) {
		prefWidth = pw;
		prefHeight = ph;
		width = pw;
		height = ph;
	}

	public final void setAutoHeight(boolean vertical) {
		autoHeight = vertical;
		// Either setting restores the preferred height if one was given.
		if (prefHeight != -1)
			height = prefHeight;
	}

	public final void setAutoWidth(boolean horizontal) {
		autoWidth = horizontal;
		if (prefWidth != -1)
			width = prefWidth;
	}

	/**
	 * Bits 0-1 choose auto width and height, 8 makes the background transparent, 16 adds a
	 * one-pixel border and 64 adds an underline. For example 9 is transparent with auto width.
	 * Every call resets all of these.
	 */
	public void applyLayout(int flags) {
		layoutFlags = flags;

		switch (layoutFlags & 3) {
		case 0:
			setAutoWidth(false);
			setAutoHeight(false);
			break;

		case 1:
			setAutoWidth(true);
			setAutoHeight(false);
			break;

		case 2:
			setAutoWidth(false);
			setAutoHeight(true);
			break;

		case 3:
			setAutoWidth(true);
			setAutoHeight(true);
			break;
		}

		if (16 == (flags & 16))
			setThickBorder(true);
		else
			setThickBorder(false);

		if (8 == (flags & 8))
			transparent = true;
		else
			transparent = false;

		if (64 == (flags & 64))
			hasUnderline = true;
		else
			hasUnderline = false;
	}

	/**
	 * Keeps the current border color.
	 */
	public final void setThickBorder(boolean flag) {
		if (flag)
			setBorder(flag, 1, borderColor);
		else
			setBorder(flag, 0, borderColor);
	}

	public final void setBorder(boolean flag, int bw, int bc) {
		hasBorder = flag;
		borderColor = bc;
		borderWidth = bw;
	}

	public final int padLeft(int x) {
		return x + borderWidth;
	}

	public final int padTop(int y) {
		return y + borderWidth;
	}

	/**
	 * Ignored unless the widget is focusable.
	 */
	public final void setFocused(boolean flag) {
		if (focusable)
			focused = flag;
	}

	public final void setLeftSoftKey(String text) {
		// text must not be null, because length() is called on it.
		if (text.length() > 0 && text != "")
			text = text + "";
		leftSoftKey = text;
	}

	public final void setRightSoftKey(String text) {
		if (text.length() > 0 && text != "")
			text = text + "";
		rightSoftKey = text;
	}

	// 自前のキー回りのメソッド
	public final boolean isKeyHeld(int keyCode) {

		// FIREキーはタッチスクリーンフラグによって切り分ける
		if (Velletia.isTouchScreen && keyCode == -110) {
			return fireHeld;
		}
		// All digits share one flag and are checked before game actions, so a digit mapped to UP
		// reports digitHeld.
		switch (keyCode) {
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			return digitHeld;

		}
		// ゲームアクションキーを確認
		switch (MainCanvas.getInstance().getGameAction(keyCode)) {
		case Canvas.UP:
			return upHeld;
		case Canvas.LEFT:
			return leftHeld;
		case Canvas.RIGHT:
			return rightHeld;
		case Canvas.DOWN:
			return downHeld;
		case Canvas.FIRE:
			return fireHeld;
		}

		if (MainCanvas.isConfirmKey(keyCode)) {
			return leftSoftHeld;
		} else if (keyCode == Theme.middleSoftKey) {
			return midSoftHeld;
		} else if (MainCanvas.isCancelKey(keyCode)) {
			return rightSoftHeld;
		} else if (keyCode == Theme.keyCodeC) {
			return keyCHeld;
		} else if (keyCode == Theme.keyCodeD) {
			return keyDHeld;
		} else if (keyCode == '#') {
			return hashHeld;
		} else if (keyCode == '*') {
			return starHeld;
		}

		return false;
	}

	public final void setKeyHeld(int keyCode, boolean flag) {
		// Game action constants are matched as raw key codes here; other key codes go through
		// getGameAction below. Key codes not listed are ignored.
		switch (keyCode) {
		case Canvas.UP:
			upHeld = flag;
			return;
		case Canvas.LEFT:
			leftHeld = flag;
			return;
		case Canvas.RIGHT:
			rightHeld = flag;
			return;
		case Canvas.DOWN:
			downHeld = flag;
			return;
		case Canvas.FIRE:
			fireHeld = flag;
			return;
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			digitHeld = flag;
			return;
		}
		// A platform key code of an arrow or select key sets the flag of its game action, as
		// isKeyHeld reads it.
		int action = MainCanvas.getInstance().getGameAction(keyCode);
		if (action >= Canvas.UP && action <= Canvas.FIRE && action != keyCode) {
			setKeyHeld(action, flag);
			return;
		}
		if (keyCode == Theme.leftSoftKey) {
			leftSoftHeld = flag;
		} else if (keyCode == Theme.middleSoftKey) {
			midSoftHeld = flag;
		} else if (keyCode == Theme.rightSoftKey) {
			rightSoftHeld = flag;
		} else if (keyCode == Theme.keyCodeC) {
			keyCHeld = flag;
		} else if (keyCode == Theme.keyCodeD) {
			keyDHeld = flag;
		} else if (keyCode == '*') {
			starHeld = flag;
		} else if (keyCode == '#') {
			hashHeld = flag;
		}
	}
}
