/*
 * Implements a focusable text field that doubles as a popup list. While closed it shows its text,
 * and a key press opens it when it has items; while open, the arrow keys pick an item or move an
 * insertion cursor, and FIRE or the left soft key close it. handleKey drives every state change,
 * while paint draws the field and records the overlay anchor in tipX and tipY. paintOverlay later
 * draws the tip and the item list at that anchor. Opening and closing swap the parent screen's
 * soft key labels and set or clear key-held flags. Closing with FIRE can write the text or the
 * selected index to the record store through AppSettings and StorageManager.
 */
package unnamed;

import com.velletia.Velletia;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class TextInputField extends Widget {
	public boolean useTextBox = false;
	public boolean persistOnChange = false;
	public boolean dropUp = false;
	public boolean editable = false;
	public boolean hasTip = false;
	public boolean tipAbove = true;

	/**
	 * True while the field is open: the popup list is drawn, the key-held flags are set and the
	 * soft keys show the edit labels.
	 */
	public boolean expanded = false;
	public StringBuffer text = new StringBuffer();
	private TextBox textBox;
	public StringBuffer tip;
	/**
	 * Insertion index into text, from 0 to text.length(); paint clamps larger values and closing
	 * moves it to the end.
	 */
	private int cursor;
	private char cursorChar = '_';
	
	/**
	 * Bit mask of TextField constraints; only the NUMERIC bits are tested, to allow digit entry.
	 */
	public int inputFilter;
	public Vector items = new Vector();
	/**
	 * Index into items of the current choice; DOWN and UP wrap it at both ends and copy that item
	 * into text.
	 */
	public int selectedIndex;
	/**
	 * Receives the selected icon as child 1 in MODE_LIST, so it must be set before navigating in
	 * that mode.
	 */
	public LayoutGroup listener = null;
	/**
	 * Screen whose soft key labels are swapped while the field is open; it must be set unless
	 * readOnly.
	 */
	public NavScreen parentField = null;
	/**
	 * Overlay anchor written by paint and read by paintOverlay for both the tip and the popup
	 * list.
	 */
	public int tipX;
	public int tipY;
	public int displayMode = -1;
	public ImageItem arrowIcon;
	public ImageItem selectedItemIcon = null;
	public static Font textFont = Theme.defaultFont;
	
	public static int MODE_OUTLINE = 100;
	public static int MODE_FILLED = 101;
	public static int MODE_LIST = 102;
	public boolean readOnly = false;
	/**
	 * Parent labels saved on opening so that closing can put them back.
	 */
	public String savedLeftKey;
	public String savedRightKey;

	/*
	 * initialize Text only
	 */
	public TextInputField(String initialText, int layout, int width) {
		initialize();
		// Defaults are applied first, so these layout flags override them; then the height is
		// fixed to one line of the font.
		applyLayout(layout);
		text.append(initialText);
		setSize(width, textFont.getHeight());
	}

	/*
	 * initialize Default
	 */
	public TextInputField() {
		// The size comes from initialize and is measured before any text is set.
		initialize();
	}

	private void initialize() {
		// transparent background, automatic width
		applyLayout(9);
		setSize(textFont.stringWidth(text.toString()),
				textFont.getHeight());
		displayMode = MODE_FILLED;
		useTextBox = false;
		cursor = 0;
		focusable = true;
		tipAbove = true;
		selectedIndex = 0;
		expanded = false;
		inputFilter = TextField.ANY;
		dropUp = false;
		readOnly = false;
		// Drawn at the right edge of the field by paint in every mode.
		arrowIcon = new ImageItem(ResourceCache.getInstance().loadImage("/Res/icons/popuplistIcon.png"));
	}


	/**
	 * Marks the arrows, FIRE and both soft keys as held, so isKeyHeld reports them while the field
	 * is open, then switches the parent labels.
	 */
	private void activate() {
		setKeyHeld(Canvas.UP, true);
		setKeyHeld(Canvas.DOWN, true);
		setKeyHeld(Canvas.LEFT, true);
		setKeyHeld(Canvas.RIGHT, true);
		setKeyHeld(Canvas.FIRE, true);

		setKeyHeld(Theme.leftSoftKey, true);
		setKeyHeld(Theme.rightSoftKey, true);

		setEditSoftKeys();
	}

	/**
	 * Clears the same flags except FIRE and restores the labels saved on opening.
	 */
	private void deactivate() {
		setKeyHeld(Canvas.UP, false);
		setKeyHeld(Canvas.DOWN, false);
		setKeyHeld(Canvas.LEFT, false);
		setKeyHeld(Canvas.RIGHT, false);

		setKeyHeld(Theme.leftSoftKey, false);
		setKeyHeld(Theme.rightSoftKey, false);

		restoreSoftKeys();
	}
	
	/*
	 * change Soft Keys
	 */
	private void setEditSoftKeys() {
		if (readOnly){
			return;
		}
		// The labels must be saved before they are replaced, since restoreSoftKeys writes these
		// copies back.
		savedLeftKey = parentField.leftSoftKey;
		savedRightKey = parentField.rightSoftKey;
		parentField.setLeftSoftKey(Theme.okLabel);
		parentField.setRightSoftKey("Delete");
	}

	/*
	 * restore Soft Keys
	 */
	private void restoreSoftKeys() {
		if (readOnly){
			return;
		}
		parentField.setLeftSoftKey(savedLeftKey);
		parentField.setRightSoftKey(savedRightKey);
	}

	/*
	 * handle key input
	 */
	public final void handleKey(int keyCode) {
		// Navigation uses the game action, while the raw key code tells digit keys apart, since a
		// platform may map keys 2, 4, 5, 6 and 8 to UP, LEFT, FIRE, RIGHT and DOWN.
		MainCanvas canvas = MainCanvas.getInstance();
		int keyGAcode = canvas.getGameAction(keyCode);

		// In TextBox mode FIRE hands editing to the system TextBox, when one was made, seeded with
		// the current text, and no other handling runs.
		if (useTextBox && textBox != null && (keyGAcode == Canvas.FIRE)) {
			if (text != null){
				textBox.setString(text.toString());
			}
			Velletia.getDisplay().getCurrent();
			
			Velletia.getDisplay().setCurrent(textBox);
			return;
		} else if (keyCode >= '0' && keyCode <= '9') {
			if (readOnly) {
				return;
			}
			// Typing stops once the rendered text is at least as wide as the field.
			if (textFont.stringWidth(text.toString()) < width) {
				char key = 0;

				// Digits are allowed only when inputFilter has NUMERIC. With the default
				// filter ANY, key stays 0 and the digit is ignored.
				if ((inputFilter & TextField.NUMERIC) == TextField.NUMERIC) {
					key = digitForKey(keyCode);
				}
				if (key != 0) {
					// An editable open field inserts at the cursor. An editable closed field
					// replaces the whole text, so with text "12" a press of 7 gives "7" with
					// cursor 1. Any other field appends the digit.
					if (editable) {
						if (expanded) {
							text.insert(cursor, key);
							cursor++;
						} else {
							text = new StringBuffer(key + "");
							cursor = text.length();
						}
					} else {
						text.append(key);
					}
					// The first digit opens the field; the open block below then sees the same key
					// but skips it, because its branches exclude the digit key codes.
					if (!expanded) {
						expanded = true;
						activate();
					}
				}
			}
		} else if (keyGAcode == Canvas.LEFT) {
			// An open field moves its cursor in the block below, once.
			if (keyCode != '4') {
				if (editable && !expanded) {
					if (cursor > 0) {
						cursor--;
					}
				}
			}
		} else if (keyGAcode == Canvas.RIGHT) {
			if (keyCode != '6') {
				if (editable && !expanded) {
					int count = text.length();
					if (cursor < count) {
						cursor++;
					}
				}
			}
		}
		// While open, the key goes through the navigation chain and then the soft key checks;
		// while closed, any key that reaches here opens the popup if there is at least one item.
		if (expanded) {
			if (keyGAcode == Canvas.FIRE) {
				if (keyCode != '5') {
					// FIRE closes the field and puts the cursor at the end, then saves the text
					// when persistOnChange is set and the index in MODE_LIST.
					expanded = false;
					deactivate();
					cursor = text.length();
					if(persistOnChange){
						saveRecord();
					}
					if(displayMode == MODE_LIST){
						saveIndex();
					}
				}
			} else if (keyGAcode == Canvas.DOWN) {
				if (keyCode != '8') {
					selectedIndex++;
					// Wraps past the end: with 3 items, index 2 becomes 3 and then 0. The chosen
					// item then replaces text.
					selectedIndex = selectedIndex == items.size() ? 0
							: selectedIndex;
					text = new StringBuffer(items.elementAt(selectedIndex)
							.toString());
					
					if(displayMode == MODE_LIST){
						selectedItemIcon = ResourceCache.getInstance().getEmoticonIcon(selectedIndex);
						listener.setChild(selectedItemIcon, 1);
					}
				}
			} else if (keyGAcode == Canvas.UP) {
				if (keyCode != '2') {
					selectedIndex--;
					// Wraps below zero: index 0 becomes -1 and then items.size() - 1.
					selectedIndex = selectedIndex == -1 ? items.size() - 1
							: selectedIndex;
					text = new StringBuffer(items.elementAt(selectedIndex)
							.toString());
					if(displayMode == MODE_LIST){
						selectedItemIcon = ResourceCache.getInstance().getEmoticonIcon(selectedIndex);
						listener.setChild(selectedItemIcon, 1);
					}
				}
			} else if (keyGAcode == Canvas.LEFT) {
				if (keyCode != '4') {
					if (editable) {
						if (cursor > 0) {
							cursor--;
						}
					} else {
						// move to beginning of text
						cursor = 0;
					}
				}
			} else if (keyGAcode == Canvas.RIGHT) {
				if (keyCode != '6') {
					if (editable) {
						int count = text.length();
						if (cursor < count) {
							cursor++;
						} else {
							cursor = count;
						}
					}
				}
			}
			// The left soft key closes without saving, unlike FIRE; the right soft key deletes one
			// character and leaves the field open.
			if (keyCode == Theme.leftSoftKey) {
				expanded = false;
				deactivate();
				cursor = text.length();
				return;
			} else if (keyCode == Theme.rightSoftKey) {
				// backspace
				backspace();
				return;
			}
		} else if (items.size() >= 1) {
			expanded = true;
			activate();
		}

	}

	/*
	 * get assigned text
	 */
	public final String getText() {
		return text.toString();
	}
	
	/*
	 * Assigns the String contents of the Vector as items for the popup
	 * input field.
	 * 
	 * @param list
	 *            Vector containing Strings used to set the contents of a popup
	 */
	private void applyItems(Vector list) {
		if (list == null) {
			return;
		}

		this.items = list;
		// selectedIndex must be a valid index into the new list, whose elements must be Strings; a
		// null list keeps the current items and text.
		text = new StringBuffer((String) list.elementAt(selectedIndex));
	}
	
	/*
	* Takes the items and the text of the input field from the stored settings
	*/
	public final void loadFromStore() {
		AppSettings settings = AppSettings.getInstance();
		if(AppSettings.items != null){
			// Shares the AppSettings.items Vector itself, so changes made through either reference
			// are seen by both.
			items = AppSettings.items;
			for(int i = 0; i < AppSettings.items.size(); i++) {
				AppSettings.items.elementAt(i);
			}
			for(int i = 0; i < items.size(); i++) {
				items.elementAt(i);
			}
		}
		// ownNumber must not be null, or the StringBuffer constructor throws.
		text = new StringBuffer(settings.ownNumber);
	}

	/*
	 * Assigns the String contents of the Vector as items for the popup
	 * input field.
	 * 
	 * @param items Vector containing Strings used to set the contents of a
	 *            popup
	 */
	public final void setItems(Vector items) {
		applyItems(items);
	}
	
	/*
	 * return digit letter for key
	 */
	private static char digitForKey(int keyCode) {
		// Returns the character of a digit key code, or 0 for any other code, which handleKey
		// treats as no digit.
		char key = 0;

		if (keyCode == '0') {
			key = '0';
		} else if (keyCode == '1') {
			key = '1';
		} else if (keyCode == '2') {
			key = '2';
		} else if (keyCode == '3') {
			key = '3';
		} else if (keyCode == '4') {
			key = '4';
		} else if (keyCode == '5') {
			key = '5';
		} else if (keyCode == '6') {
			key = '6';
		} else if (keyCode == '7') {
			key = '7';
		} else if (keyCode == '8') {
			key = '8';
		} else if (keyCode == '9') {
			key = '9';
		}
		return key;
	}

	public final void setTip(String tipMessage) {
		// A null message clears hasTip, so paint stops queuing the field for the overlay.
		if (tipMessage == null) {
			hasTip = false;
		} else {
			hasTip = true;
			tip = new StringBuffer(tipMessage);
		}
	}

	private int itemsHeight() {
		// Height of the popup is one font line per item, so 4 items at font height 16 give 64.
		return items.size() * textFont.getHeight() ;
	}

	public final void backspace() {
		// Editable text loses the character before the cursor, which moves back: "abc" with cursor
		// 2 becomes "ac" with cursor 1. Other text loses its last character. Empty text, or cursor
		// 0 when editable, does nothing.
		if (text.length() > 0) {
			if (editable) {
				if (cursor > 0) {
					text.deleteCharAt(--cursor);
				}
			} else {
				text.deleteCharAt(text.length() - 1);
			}
		}
	}

	public final void paint(Graphics g, int x, int y) {
		// Records posX and posY, then draws the background, border and underline.
		super.paint(g, x, y);
		// Keeps the held flags in step with the cursor, so the arrow toward an end of the text is
		// released there. With empty text both checks match, and LEFT and RIGHT both end up
		// released.
		if (cursor == 0) {
			if (editable) {
				setKeyHeld(Canvas.LEFT, false);
				if (text.length() > 0) {
					setKeyHeld(Canvas.RIGHT, true);
				}
			}
		}
		if (cursor == text.length()) {
			if (editable) {
				if (text.length() > 0) {
					setKeyHeld(Canvas.LEFT, true);
				}
				setKeyHeld(Canvas.RIGHT, false);
			}
		}

		g.setFont(textFont);
		int posX, posY;
		posX = x;
		posY = y;
		int oldColor = g.getColor();
		g.setColor(foregroundColor);
		// The field queues itself for the overlay pass while focused with a tip; the contains
		// check stops repeat entries on later paints.
		if (hasTip && focused && !ScrollList.pendingActions.contains(this)){
			if (tipAbove) {
				tipX = posX;
				tipY = posY;
			} else {
				tipX = posX;
				// Below mode puts the anchor two field heights down, and the tip box ends at the
				// anchor, so with y 50 and height 16 the box ends at 82.
				tipY = posY + 2 * height;
			}
			ScrollList.pendingActions.addElement(this);
		}
		// The cursor is drawn into a copy, leaving text unchanged.
		StringBuffer buffer = new StringBuffer(text.toString());
		if (focused && editable) {
			if (text.length() == 0) {
				buffer.append(cursorChar);
			} else {
				// Clamps the stored cursor. Text "abc" with cursor 5 gives cursor 3.
				cursor = cursor > text.length() ? text.length() : cursor;
				buffer.insert(cursor, cursorChar);
			}
		}		
		if(displayMode == MODE_FILLED){
			if (focused) {
				g.setColor(Theme.colorSubtle);
				g.fillRect(x + 1, y + 1, width - 2, height - 2);
				g.setColor(Theme.colorTitle);
			}
			g.drawString(buffer.toString(), posX + 2,
			posY, Graphics.TOP | Graphics.LEFT);
		}else if(displayMode == MODE_OUTLINE){			
			if (focused) {
				g.drawRect(x, y, width, height);
			}
			g.drawString(buffer.toString(), posX + 2, posY - 2,
			Graphics.TOP | Graphics.LEFT);
		}else if(displayMode == MODE_LIST){			
			if (focused) {
				g.drawRect(x, y, width, height);
			}
			g.drawString(buffer.toString(), posX + 2, posY - 2,
			Graphics.TOP | Graphics.LEFT);
		}
		// The icon's left edge sits width + 2 minus the icon width past x, which places it at the
		// right side.
		arrowIcon.drawImageRegion(g, posX + 2 + width - arrowIcon.width, posY, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(oldColor);
	}
	public final void paintOverlay(Graphics g) {
		int lx, ly;
		// Uses the anchor from the last paint that queued the field; otherwise tipX and tipY keep
		// their old values.
		lx = tipX;
		ly = tipY;
		int oldColor = g.getColor();
		if (tip != null && !(tip.toString().equals(""))) {
			g.setColor(Theme.colorTitle);
			// The tip box is one font line plus 2 pixels tall and ends at the anchor: at ly 50
			// with font height 16 it spans 32 to 50.
			g.fillRect(lx, ly - textFont.getHeight() - 2,
			width, textFont.getHeight() + 2);
			g.setColor(foregroundColor);
			g.drawRect(lx, ly - textFont.getHeight() - 2,
					width, textFont.getHeight() + 2);
			g.drawString(tip.toString(),
					lx + 2, ly - 2,
					Graphics.BOTTOM | Graphics.LEFT);
		}
		if (expanded) {
			int ey = 0;
			if (dropUp) {
				// Drop-up places the list above the anchor with a 2 pixel gap; otherwise the list
				// starts one field height below the anchor.
				ey = tipY - itemsHeight() - 2;
			} else {
				ey = tipY + height;
			}
			int ew = width + 4;
			g.setColor(Theme.colorTitle);
			g.fillRect(lx, ey, ew, itemsHeight());
			g.setColor(foregroundColor);
			g.drawRect(lx, ey, ew, itemsHeight());

			g.setColor(Theme.colorSubtle);
			// Highlights the selected row: with font height 16 and index 2, the bar starts 32
			// below ey.
			g.fillRect(lx + 1, ey + (selectedIndex) * textFont.getHeight(),
					ew - 1, textFont.getHeight());

			for (int i = 0; i < items.size(); i++) {
				if (i == selectedIndex) {
					g.setColor(Theme.colorTitle);
				} else {
					g.setColor(foregroundColor);
				}
				if(displayMode == MODE_LIST){
					// MODE_LIST draws each item's icon at the left and shifts the text right by
					// twice the icon width.
					ImageItem emoticonIcon = ResourceCache.getInstance().getEmoticonIcon(i);
					emoticonIcon.drawImageRegion(g, lx, ey + i*textFont.getHeight(), 0, Graphics.TOP | Graphics.LEFT);
					g.drawString((String) items.elementAt(i), lx + 1 + 2*emoticonIcon.width,
						ey + (i) * textFont.getHeight() , Graphics.LEFT | Graphics.TOP);					
				}else{
					g.drawString((String) items.elementAt(i), lx + 1,
						ey + (i) * textFont.getHeight() , Graphics.LEFT | Graphics.TOP);
				}					
			}
		}
		g.setColor(oldColor);
	}

	private void saveRecord(){
		// Writes the whole settings object into record store 0 at settings.position, then casts
		// screen 0 to CallSmsScreen to reselect its caller. On any exception the catch closes the
		// store.
		try{
			AppSettings settings = AppSettings.getInstance();
			StorageManager manager = StorageManager.getInstance();
			RecordStore rs = manager.openStore(0);
			// Updates ownNumber in memory before the write, so the new value stays in memory even
			// if the write fails. Exceptions are printed and swallowed.
			settings.ownNumber = getText();
			manager.writeRecord(settings, settings.position, rs);
			manager.closeStore(0);
			((CallSmsScreen)MainCanvas.getInstance().screenForId(0)).selectCallFrom();
		} catch (Exception e) {
			e.printStackTrace();
			StorageManager.getInstance().closeStore(0);
		}
	}
	
	private void saveIndex(){
		// Does the same write as saveRecord, but stores selectedIndex as moodIndex and leaves the
		// screens alone.
		try{
			AppSettings settings = AppSettings.getInstance();
			StorageManager manager = StorageManager.getInstance();
			RecordStore rs = manager.openStore(0);
			settings.moodIndex = selectedIndex;
			manager.writeRecord(settings, settings.position, rs);
			manager.closeStore(0);
		} catch (Exception e) {
			e.printStackTrace();
			StorageManager.getInstance().closeStore(0);
		}
	}
}
