/*
 * Text-entry widget that paints wrapped text lines, up to two dimmed extra lines below them and a
 * focus rectangle, and takes key input either by multi-tap into its own buffer or by handing off
 * to a native TextBox. handleKey turns a key code into a game action, and fire or digit keys open
 * the TextBox when useTextBox is set, so createTextBox must have run first. commandAction reads
 * the TextBox on OK and restores the screen saved when it opened. When focused with a tooltip,
 * paint records its anchor and queues itself in ScrollList.pendingActions for a later
 * paintOverlay.
 */
package unnamed;

import com.velletia.Velletia;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MultiTapInput extends Widget implements CommandListener
{
	// input states
	public static int STATE_SELECTED = 100;
	public static int STATE_NONE = 101;
	/**
	 * Stays -1 only until init sets STATE_NONE; paint draws the rectangle only for state 100
	 * (STATE_SELECTED) while focused.
	 */
	public int state = -1;

	/**
	 * A TextField constraint: its NUMERIC bit makes handleKey append raw digits, and createTextBox
	 * copies it to the TextBox.
	 */
	public int inputFlags;
	
	public Command okCommand;
	public Command cancelCommand;

	/**
	 * Set by paint when the tooltip is queued, and read by paintOverlay to place the label.
	 */
	public int anchorX;
	public int anchorY;
	public boolean hasTooltip = false;
	public StringBuffer tooltip;
	/**
	 * Saved when the TextBox is shown so commandAction can return to it.
	 */
	public Displayable previousScreen = null;


	public static int MODE_SINGLE = 10;
	public static int MODE_MULTI = 20;

	public static Font font = Theme.defaultFont;
	public StringBuffer text = new StringBuffer();
	public Vector lines = new Vector();
	public boolean useTextBox = false;
	private TextBox textBox;

	public NavScreen listener = null;

	public MultiTapInput()
	{
		init();
	}

	public MultiTapInput(int layout, int totalWidth)
	{
		init();
		applyLayout(layout);
		// Height comes from Theme.editorRows lines plus 4 px padding, not from the actual number
		// of wrapped lines.
		int textHeight = Theme.editorRows * font.getHeight() + 4;
		setSize(totalWidth, textHeight);
	}

	private void init()
	{
		applyLayout(9);
		setSize(font.stringWidth(text.toString()), font.getHeight());
		state = STATE_NONE;
		useTextBox = false;
		inputFlags = TextField.ANY;
	}

	public final void paint(Graphics g, int tx, int ty)
	{
		super.paint(g, tx, ty);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		if (clipY > ty) {
			g.setClip(tx - 1, clipY, width + 2, clipHeight);
		} else {
			g.setClip(tx - 1, ty, width + 2, clipHeight);
		}
		g.setFont(font);

		// adjust drawing offset
		int startX = tx;
		int startY = ty;

		int oldColor = g.getColor();
		g.setColor(foregroundColor);

		/** draw tooltip if we have one **/
		if ((hasTooltip == true) && (focused == true)) {
			// The contains check keeps repeated repaints from queuing this widget more than once.
			if (ScrollList.pendingActions.contains(this) == false) {
				// these positions will be used later
				anchorX = startX;
				anchorY = startY;

				ScrollList.pendingActions.addElement(this);
			}
		}

		// draw entry box
		if (state != STATE_NONE) {


			switch (state) {
				case 100:
					if (focused == true) {
						g.drawRect(startX, startY, width, height);
					}
					break;
			}
		}

		// draw text lines
		if (lines != null) {
			// Each wrapped line goes one font height lower, so the extra lines below start right
			// after the last text line.
			for (int i = 0; i < lines.size(); i++) {
				g.drawString((String) lines.elementAt(i), startX + 2, startY, Graphics.TOP | Graphics.LEFT);
				startY += font.getHeight();
			}
		}

		if (this.extraLines != null) {
			g.getColor();
			g.setColor(Theme.colorDim);
			for (int i = 0; i < this.extraLines.size(); i++) {
				g.drawString((String) extraLines.elementAt(i), startX + 2, startY + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setColor(oldColor);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** draws on top of screen **/
	public final void paintOverlay(Graphics g)
	{
		// With a shift of 0 the tooltip sits exactly on the anchor.
		int dimShift = 0;

		int startX = anchorX + dimShift;
		int startY = anchorY - dimShift;

		/* draw label */
		if (tooltip != null) {
			// A null or empty tooltip draws nothing.
			if (tooltip.length() == 0) {
				return;
			}

			g.setColor(Theme.colorTitle);
			// The box is font height + 2 tall, with its bottom edge on anchorY, and the text
			// baseline sits 2 px above that edge.
			g.fillRect(startX, startY - font.getHeight() - 2, width, font.getHeight() + 2);
			g.setColor(foregroundColor);
			g.drawRect(startX, startY - font.getHeight() - 2, width, font.getHeight() + 2);
			g.drawString(tooltip.toString(), startX + 2, startY - 2, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	public final String getText()
	{
		return text.toString();
	}

	public final void setText(String newtext, int maxWidth)
	{
		this.text = new StringBuffer(newtext);
		this.lines = ResourceCache.wrapText(newtext, maxWidth, EditField.defaultFont);
	}

	public Vector extraLines = new Vector();

	public final void setTextWithExtra(String prelines, String newtext, int maxWidth)
	{
		// Only prelines is kept as text; newtext is just shown dimmed.
		this.text = new StringBuffer(prelines);
		this.lines = ResourceCache.wrapText(prelines, maxWidth, EditField.defaultFont);
		this.extraLines = ResourceCache.wrapText(newtext, maxWidth, EditField.defaultFont);

		// Keeps two extra lines and ends the second with "...", first dropping its last five chars
		// when longer than five: "hello world" becomes "hello ...", "abcd" becomes "abcd...".
		if (extraLines.size() > 2) {
			extraLines.setSize(2);

			String tmp = (String) extraLines.elementAt(1);

			StringBuffer buffy = new StringBuffer(tmp);
			if (buffy.length() > 5) {
				buffy.setLength(buffy.length() - 5);
			}

			buffy.append("...");
			extraLines.setElementAt(buffy.toString(), 1);
		}

		int textHeight = Theme.editorRows * font.getHeight();
		textHeight += 4;

		setSize(maxWidth + 4, textHeight);
	}


	public final void handleKey(int keyCode)
	{
		// on touch screens, key -110 acts as fire
		int action;
		if( Velletia.isTouchScreen && keyCode == -110 ) {
			action = Canvas.FIRE;
		} else {
			action = MainCanvas.getInstance().getGameAction(keyCode);
		}

		/** fire opens the native text box when enabled **/
		if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
			if (useTextBox == true) {
				textBox.setString(text.toString());
				previousScreen = Velletia.display.getCurrent();
				Velletia.display.setCurrent(textBox);
				return;
			} else {
				return;
			}
		}

		// these keys we want handled with other widgets
		if ((action == Canvas.RIGHT) && (keyCode != Canvas.KEY_NUM6)) {
			return;
		}
		if ((action == Canvas.LEFT) && (keyCode != Canvas.KEY_NUM4)) {
			return;
		}
		if ((action == Canvas.UP) && (keyCode != Canvas.KEY_NUM2)) {
			return;
		}
		if ((action == Canvas.DOWN) && (keyCode != Canvas.KEY_NUM8)) {
			return;
		}

		if (keyCode == Canvas.KEY_STAR) {
			return;
		}

		// number keys
		if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
			if (useTextBox == true) {
				previousScreen = Velletia.getDisplay().getCurrent();
				textBox.setString(text.toString());
				Velletia.getDisplay().setCurrent(textBox);
				return;
			}
		} else {
			// not a number
			return;
		}

		// No more characters are taken once the text is as wide as the widget.
		if (font.stringWidth(text.toString()) >= width) {
			return;
		}

		// if we only want numeric input..filter out letters: the digit itself is taken
		if ((inputFlags & TextField.NUMERIC) == TextField.NUMERIC) {
			// KEY_NUM0 to KEY_NUM9 are the character codes of '0' to '9', so the cast appends the
			// digit itself.
			text.append((char) keyCode);
			return;
		}

		// The same key within 1000 ms counts as another tap; a different key or a pause restarts
		// at 1.
		long curTime = 0;
		if (true) {
			curTime = System.currentTimeMillis();
			if (((curTime - lastKeyTime) > 1000) || (lastKey != keyCode)) {
				// begin cycle
				lastKey = keyCode;
				lastKeyTime = curTime;
				tapCount = 1;
			} else {
				// repeat time
				lastKey = keyCode;
				lastKeyTime = curTime;
				tapCount = tapCount + 1;
			}
		}

		char ch = getKeyChar(keyCode);
		if (ch != 0) {
			// A repeated tap replaces the character the tap before it typed.
			if (tapCount > 1 && text.length() > 0) {
				text.setCharAt(text.length() - 1, ch);
			} else {
				text.append(ch);
			}
		}
	}

	/**
	 * Maps tapCount 1..len onto indexes 0..len-1 and wraps: for "abc2", tap 4 gives '2' and tap 5
	 * gives 'a' again.
	 */
	static private char cycleChar(final String table, int tapCount)
	{
		final int len = table.length();
		int cycleIndex = tapCount % len;
		if (cycleIndex == 0) {
			cycleIndex = len;
		}
		cycleIndex -= 1;
		return table.charAt(cycleIndex);
	}

	/**
	 * Indexed by digit; entries 0 and 1 are empty, and getKeyChar returns 0 for those keys without
	 * cycling.
	 */
	public static String[] keyLetters = {
		"", "",
		"abc2", "def3", "ghi4",
		"jkl5", "mno6", "pqrs7",
		"tuv8", "wxyz9"
	};
	public long lastKeyTime = 0;
	public int lastKey = 0;
	public int tapCount = 0;

	/**
	 * Returns 0 for keys 0, 1 and any non-digit, and handleKey then leaves the text unchanged.
	 */
	private char getKeyChar(int keyCode)
	{
		char ch = 0;

		if ((keyCode == Canvas.KEY_NUM0) || (keyCode == Canvas.KEY_NUM1)) {
			ch = 0;
		} else if (keyCode == Canvas.KEY_NUM2) {
			ch = cycleChar(keyLetters[2], tapCount);
		} else if (keyCode == Canvas.KEY_NUM3) {
			ch = cycleChar(keyLetters[3], tapCount);
		} else if (keyCode == Canvas.KEY_NUM4) {
			ch = cycleChar(keyLetters[4], tapCount);
		} else if (keyCode == Canvas.KEY_NUM5) {
			ch = cycleChar(keyLetters[5], tapCount);
		} else if (keyCode == Canvas.KEY_NUM6) {
			ch = cycleChar(keyLetters[6], tapCount);
		} else if (keyCode == Canvas.KEY_NUM7) {
			ch = cycleChar(keyLetters[7], tapCount);
		} else if (keyCode == Canvas.KEY_NUM8) {
			ch = cycleChar(keyLetters[8], tapCount);
		} else if (keyCode == Canvas.KEY_NUM9) {
			ch = cycleChar(keyLetters[9], tapCount);
		}
		return ch;
	}

	/** creates a textBox based on this roundabout ways **/
	public final void createTextBox(String title, String text, int maxLength, boolean showCancel, boolean showOk)
	{
		// Only exact matches pick a constraint; combined flags such as NUMERIC with other bits get
		// ANY.
		if (inputFlags == TextField.ANY) {
			textBox = new TextBox(title, text, maxLength, TextField.ANY);
		}
		else if (inputFlags == TextField.PASSWORD) {
			textBox = new TextBox(title, text, maxLength, TextField.PASSWORD);
		}
		else if (inputFlags == TextField.NUMERIC) {
			textBox = new TextBox(title, text, maxLength, TextField.NUMERIC);
		}
		else {
			textBox = new TextBox(title, text, maxLength, TextField.ANY);
		}

		if (showCancel == true) {
			cancelCommand = new Command(Theme.cancelLabel, Command.EXIT, 1);
			textBox.addCommand(cancelCommand);
		}

		if (showOk == true) {
			okCommand = new Command(Theme.okLabel, Command.OK, 1);
			textBox.addCommand(okCommand);
		}
		// This widget handles both commands in commandAction.
		textBox.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d)
	{
		// Only OK passes the TextBox string to listener.showMessage; any other command just closes
		// the box.
		if (c == okCommand) {
			String result = textBox.getString();

			listener.showMessage(result);
		}

		// Runs for every command, going back to the screen saved when the TextBox opened.
		Velletia.getDisplay().setCurrent(previousScreen);
	}

	public final void setTooltip(String label)
	{
		// A null label only clears the flag and leaves the old buffer in place, which paint then
		// ignores.
		if (label == null) {
			hasTooltip = false;
			return;
		}

		hasTooltip = true;
		tooltip = new StringBuffer(label);
	}
}
