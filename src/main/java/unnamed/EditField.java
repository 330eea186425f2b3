/*
 * A single-line text field for a keypad canvas: it holds its text in a StringBuffer with a cursor
 * index, and it takes input either by multi-tap typed straight into the field or through a
 * full-screen TextBox. handleKey turns raw key codes into game actions. Arrows move the cursor,
 * digits either type a character or open the TextBox, and fire opens the TextBox when that is
 * enabled. createEditor must run before any key opens the TextBox, and commandAction copies its
 * string back on OK and restores the saved screen. paint truncates and draws the text, records
 * where the hint goes and queues the field so paintOverlay can draw the hint that setHint
 * prepared.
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

/**
 * Implements CommandListener so the TextBox built in createEditor reports its OK and cancel
 * commands back to commandAction.
 */
public final class EditField extends Widget implements CommandListener {

    /**
     * Holds the real text even in PASSWORD mode, where only paint masks it; setText and
     * commandAction replace the buffer instead of editing it.
     */
    private StringBuffer text;
    /**
     * Selects one of the three drawing branches in paint; init sets STYLE_FOCUS, and any other
     * value draws no text at all.
     */
    public static int STYLE_FOCUS = 101;
    public int style;
    /**
     * When true, a digit key opens the TextBox instead of typing; on a touch screen the TextBox
     * opens either way.
     */
    public boolean openEditorOnDigit;
    public boolean openEditorOnSoftKey;
    public boolean hasHint;
    public boolean hintAbove;
    /**
     * Filled by setHint when the hint is wider than the field; setHint leaves only one of
     * hintLines and hintText non-null, and paintOverlay checks hintLines first.
     */
    public Vector hintLines;
    /**
     * Saved just before the TextBox is shown and restored by commandAction after either OK or
     * cancel.
     */
    public Displayable returnScreen;
    /**
     * A TextField constraint: PASSWORD masks the text when painted, and NUMERIC makes keys type
     * digits.
     */
    public int inputMode;
    /**
     * When false, arrows do nothing, typed characters are never inserted, and deleteChar trims
     * from the end instead of at the cursor.
     */
    public boolean editable;
    /**
     * Inserts an empty string at the cursor, so no mark shows; an empty field still shows
     * cursorChar.
     */
    public boolean blankCursor;
    public boolean useCustomColor;
    public int customColor;
    /**
     * hintX and hintY are written by paint and read by paintOverlay, which draws upward from this
     * point.
     */
    public int hintX;
    public int hintY;
    /**
     * Picks the count-th character cyclically, 1-based: rem is count modulo the length, with 0
     * mapped to the last character. For "abc2", count 1 gives 'a', count 4 gives '2', and count 5
     * wraps back to 'a'. charForKey never passes the empty strings for keys 0 and 1, which would
     * divide by zero.
     */
    private static char pickKeyChar(String keys, int count) {
        int num = keys.length();
        int rem = count - (count / num) * num;
        if (rem == 0) {
            rem = num;
        }

        return keys.charAt((rem) - 1);
    }

    public static int STYLE_OUTLINE = 100;
    public static int STYLE_BUTTON = 102;

    public Command okCommand;
    public Command cancelCommand;

    private TextBox editor;

    public static Font defaultFont = Theme.defaultFont;

    /**
     * Every constructor resets each field, then calls init, which measures the still-empty buffer,
     * so this form starts with the width of an empty string.
     */
    public EditField() {
        this.text = new StringBuffer();
        this.style = -1;
        this.openEditorOnDigit = false;
        this.openEditorOnSoftKey = false;
        this.hasHint = false;
        this.hintAbove = true;
        this.hintLines = new Vector();
        this.returnScreen = null;
        this.editable = false;
        this.blankCursor = false;
        this.cursor = 0;
        this.cursorChar = '_';
        this.useCustomColor = false;
        this.customColor = 0;
        this.pressCount = 0;

        init();
    }

    public EditField(String text) {
        this.text = new StringBuffer();
        this.style = -1;
        this.openEditorOnDigit = false;
        this.openEditorOnSoftKey = false;
        this.hasHint = false;
        this.hintAbove = true;
        this.hintLines = new Vector();
        this.returnScreen = null;
        this.editable = false;
        this.blankCursor = false;
        this.cursor = 0;
        this.cursorChar = '_';
        this.useCustomColor = false;
        this.customColor = 0;
        this.pressCount = 0;

        init();

        this.text.append(text);
        // Measured again because init measured the text before it was appended.
        this.width = getTextWidth();
    }

    public EditField(String text, int layout) {
        this.text = new StringBuffer();
        this.style = -1;
        this.openEditorOnDigit = false;
        this.openEditorOnSoftKey = false;
        this.hasHint = false;
        this.hintAbove = true;
        this.hintLines = new Vector();
        this.returnScreen = null;
        this.editable = false;
        this.blankCursor = false;
        this.cursor = 0;
        this.cursorChar = '_';
        this.useCustomColor = false;
        this.customColor = 0;
        this.pressCount = 0;

        init();
        // Runs after init, so this layout is applied after init's applyLayout(9).
        this.applyLayout(layout);
        this.text.append(text);
        this.width = getTextWidth();
    }

    public EditField(String text, int layout, int width) {
        this.text = new StringBuffer();
        this.style = -1;
        this.openEditorOnDigit = false;
        this.openEditorOnSoftKey = false;
        this.hasHint = false;
        this.hintAbove = true;
        this.hintLines = new Vector();
        this.returnScreen = null;
        this.editable = false;
        this.blankCursor = false;
        this.cursor = 0;
        this.cursorChar = '_';
        this.useCustomColor = false;
        this.customColor = 0;
        this.pressCount = 0;

        init();
        this.applyLayout(layout);
        this.text.append(text);
        // Sized from the caller's width rather than the text, so longer text is cut and ends with
        // "..." when painted.
        this.setSize(width, defaultFont.getHeight());

    }

    /**
     * Defaults shared by all constructors; they run before any text is appended, so the size set
     * here always comes from an empty buffer.
     */
    private void init() {
        this.applyLayout(9);
        this.setSize(defaultFont.stringWidth(this.text.toString()), defaultFont.getHeight());
        this.style = STYLE_FOCUS;
        this.openEditorOnSoftKey = false;
        cursor = 0;
        this.inputMode = TextField.ANY;
        super.focusable = true;
        hintAbove = true;
    }

    /**
     * Insertion index: typing inserts here and deleteChar removes the character before it. The
     * arrow keys keep it between 0 and text.length().
     */
    private int cursor = 0;
    private char cursorChar = '_';

    public final void paint(Graphics g, int ax, int ay) {
        if (!transparent) {
            g.setColor(backgroundColor);
            g.fillRect(ax, ay, width, height);
        }

        if (hasBorder == true) {
            g.setColor(borderColor);
            for (int i = 0; i < borderWidth; i++) {
                g.drawRect(ax + i, ay + i, width - 1 - (i * 2), height - 1 - (i * 2));
            }
        }

        if (hasUnderline == true) {
            if (underlineActive) {
                g.setColor(underlineColor);
            } else {
                g.setColor(borderColor);
            }
            g.drawLine(ax + 2, ay + height - 2, ax + width - 4, ay + height - 2);
        }

        g.setColor(foregroundColor);
        if (this.editable) {
            // Sets the LEFT and RIGHT held flags from the cursor position: at 0 only RIGHT, and
            // only when there is text; inside the text both; at the end only LEFT, again only when
            // there is text.
            if (cursor == 0) {
                setKeyHeld(Canvas.LEFT, false);
                setKeyHeld(Canvas.RIGHT, false);
                if (text.length() > 0) {
                    setKeyHeld(Canvas.RIGHT, true);
                }
            } else if (cursor < text.length()) {
                setKeyHeld(Canvas.LEFT, true);
                setKeyHeld(Canvas.RIGHT, true);
            } else if (cursor == text.length()) {
                setKeyHeld(Canvas.LEFT, false);
                setKeyHeld(Canvas.RIGHT, false);
                if (text.length() > 0) {
                    setKeyHeld(Canvas.LEFT, true);
                }
            }
        }

        g.setFont(defaultFont);
        int x = ax;
        int y = ay;
        int oldColor = g.getColor();
        g.setColor(foregroundColor);

        StringBuffer str = new StringBuffer("");
        // One '*' per character, so the masked string has the same length and cursor positions as
        // the real text.
        if (this.inputMode == TextField.PASSWORD) {
            for (int i = 0; i < text.length(); i++) {
                str.append("*");
            }
        } else {
            str = new StringBuffer(text.toString());
        }

        // Text wider than the field loses one character at a time until it fits in width minus the
        // width of "..." minus 1, and then "..." is appended.
        if (defaultFont.stringWidth(str.toString()) > width) {
            while (str.length() > 0 && defaultFont.stringWidth(str.toString()) > width - defaultFont.stringWidth("...") - 1) {
                str.setLength(str.length() - 1);
            }
            str.append("...");

        }

        // The cursor mark appears only while the field is focused and editable.
        if (this.focused && editable) {
            if (text.length() == 0) {
                str.append(cursorChar);
            } else if (blankCursor) {
                str.insert(Math.min(cursor, str.length()), "");
            } else {
                // A cursor past the end of shortened text is drawn at its end.
                str.insert(Math.min(cursor, str.length()), cursorChar);
            }
        }


        // When focused, this fills with Theme.colorMid and draws in Theme.colorTitle; unfocused
        // text uses foregroundColor, or customColor when useCustomColor is set.
        if (this.style == STYLE_FOCUS) {
            g.getColor();
            if (focused) {
                g.setColor(Theme.colorMid);
                g.fillRect(x, y, width - 1, height - 1);
                g.setColor(Theme.colorTitle);
            } else if (useCustomColor) {
                g.setColor(customColor);
            }
            g.drawString(str.toString(), x + 2, y, Graphics.LEFT | Graphics.TOP);

        } else if (this.style == STYLE_OUTLINE) {
            if (focused) {
                g.drawRect(x, y, width, height);
            }
            // The outline and button styles draw the text 2 px higher than the focus style.
            g.drawString(str.toString(), x + 2, y - (2), Graphics.LEFT | Graphics.TOP);

        } else if (this.style == STYLE_BUTTON) {
            g.setColor(Theme.colorBlue);
            g.drawRect(ax + 1, y - 1, width / 2, height / 2);
            if (focused) {
                g.setColor(Theme.colorBlue);
                g.fillRect(ax, y, width - 2, height - 2);
                g.setColor(Theme.colorTitle);
            }
            g.drawString(str.toString(), x + 2, y - (2), Graphics.LEFT | Graphics.TOP);
        }
        // The contains check adds the field to ScrollList.pendingActions at most once. hintY is
        // the field's top for a hint above, or two field heights lower otherwise, because
        // paintOverlay draws its box upward from hintY.
        if (hasHint && focused && !ScrollList.pendingActions.contains(this)) {
            if (hintAbove) {
                hintX = x;
                hintY = y;
            } else {
                hintX = x;
                hintY = (y + (2 * height));
            }
            ScrollList.pendingActions.addElement(this);
        }
        g.setColor(oldColor);
    }

    /**
     * The wrapped-lines box is font height times line count plus 2 high and ends at hintY. For
     * example, 3 lines of a 12 px font give a 38 px box starting at hintY - 38.
     */
    public final void paintOverlay(Graphics g) {
        int x = hintX;
        int y = hintY;

        if (hintLines != null) {
            y -= (defaultFont.getHeight() * hintLines.size()) + 2;
            g.setColor(Theme.colorTitle);
            g.fillRect(x, y, width, (defaultFont.getHeight() * hintLines.size()) + 2);

            g.setColor(foregroundColor);
            g.drawRect(x, y, width, (defaultFont.getHeight() * hintLines.size()) + 2);
            for (int i = 0; i < hintLines.size(); i++) {
                g.drawString(hintLines.elementAt(i).toString(), x + 2, y + (defaultFont.getHeight() * i), Graphics.TOP | Graphics.LEFT);
            }
        } else if (hintText != null) {
            if (hintText.length() == 0) {
                return;
            }
            if (hintText.equals("")) {
                return;
            }
            g.setColor(Theme.colorTitle);
            int w = width;
            if (width > defaultFont.stringWidth(hintText.toString())) {
                w = width;
            } else {
                w = defaultFont.stringWidth(hintText.toString());
            }
            g.fillRect(x, y - defaultFont.getHeight() - 2, w, defaultFont.getHeight() + 2);
            g.setColor(foregroundColor);
            g.drawRect(x, y - defaultFont.getHeight() - 2, w, defaultFont.getHeight() + 2);
            g.drawString(hintText.toString(), x + 2, y - 2, Graphics.BOTTOM | Graphics.LEFT);

        }
    }

    public final String getText() {
        return this.text.toString();
    }

    /**
     * The cursor moves to the end only when editable. A null str makes the StringBuffer
     * constructor throw; that is caught and printed, and the old text is kept.
     */
    public final void setText(String str) {
        try {
            this.text = new StringBuffer(str);
            if (editable) {
                cursor = text.length();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Measures the real text, not the masked form that paint draws.
     */
    public final int getTextWidth() {

        int width = defaultFont.stringWidth(this.text.toString());
        return width;
    }
    /**
     * lastKey, lastKeyTime and pressCount hold the multi-tap state between calls to handleKey.
     */
    public int lastKey = 0;
    public long lastKeyTime = 0;
    public int pressCount = 0;
    /**
     * Indexed by digit. Each entry ends with its digit, so cycling past the letters reaches the
     * number; keys 0 and 1 type nothing.
     */
    public static String[] keyLetters = {"", "", "abc2", "def3",
        "ghi4", "jkl5", "mno6", "pqrs7",
        "tuv8", "wxyz9"};

    /**
     * A key whose game action is fire or an arrow but which is also its matching digit (5, 6, 4, 2
     * or 8) skips that branch and reaches the digit branch, so those digits type characters
     * instead of moving the cursor.
     */
    public final void handleKey(int key) {
        int keystroke = 0;
        // on touch screens key code -110 acts as fire
        if (Velletia.isTouchScreen && key == -110) {
            keystroke = Canvas.FIRE;
        } else {
            keystroke = MainCanvas.getInstance().getGameAction(key);
        }
        // Opening the TextBox needs createEditor to have run first, because editor is used here
        // without a null check.
        if (keystroke == Canvas.FIRE && key != Canvas.KEY_NUM5) {
            if (openEditorOnSoftKey || Velletia.isTouchScreen) {
                this.returnScreen = Velletia.display.getCurrent();
                editor.setString(text.toString());
                Velletia.display.setCurrent(editor);
            }
        } else if (keystroke == Canvas.RIGHT && key != Canvas.KEY_NUM6) {
            if (editable) {
                int len = text.length();
                if (cursor < len) {
                    cursor++;
                }
            }

        } else if (keystroke == Canvas.LEFT && key != Canvas.KEY_NUM4) {
            if (editable) {
                if (cursor > 0) {
                    cursor--;
                }
            }
        } else if (keystroke == Canvas.UP && key != Canvas.KEY_NUM2) {
            // up and down are ignored
        } else if (keystroke == Canvas.DOWN && key != Canvas.KEY_NUM8) {
        } else {
            // The star key does nothing.
            if (key == Canvas.KEY_STAR) {
                return;
            }

            if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                if (this.openEditorOnDigit || Velletia.isTouchScreen) {
                    this.returnScreen = Velletia.display.getCurrent();
                    editor.setString(text.toString());
                    Velletia.display.setCurrent(editor);
                } else {

                    // New characters are accepted only while the current text is narrower than the
                    // field; the check comes before the character is added, so the last one can go
                    // past the edge and be shown cut with "...".
                    if (defaultFont.stringWidth(text.toString()) < width) {
                        char letter = 0;
                        // TextField.ANY is 0, so the second test holds for any mode without the
                        // NUMERIC bit, and those modes all use multi-tap.
                        if ((inputMode & TextField.NUMERIC) == TextField.NUMERIC) {
                            letter = digitChar(key);
                        } else if ((inputMode & TextField.ANY) == TextField.ANY) {
                            // multi-tap: repeated presses within a second replace the last letter
                            long now = 0l;
                            // Same key within 1000 ms: the press count goes up and the letter just
                            // typed is removed, so the next letter replaces it. Pressing 2 three
                            // times quickly gives 'c'. Keys that type nothing, or an item that
                            // takes no letters, remove nothing.
                            if (((now = System.currentTimeMillis()) - lastKeyTime <= 1000) && this.lastKey == key) {
                                this.lastKey = key;
                                lastKeyTime = now;
                                this.pressCount++;
                                if (this.editable && charForKey(key) != 0) {
                                    deleteChar();
                                }
                            } else {
                                this.lastKey = key;
                                lastKeyTime = now;
                                pressCount = 1;
                            }
                            letter = charForKey(key);
                        }
                        // A zero character, from keys 0 and 1 in multi-tap, inserts nothing; on a
                        // non-editable field nothing is inserted, although the multi-tap state is
                        // still updated.
                        if (letter != 0) {
                            if (this.editable) {
                                text.insert(cursor, letter);
                                cursor++;
                            }
                        }
                    }

                }
            }

        }
    }

    /**
     * Empty text is left alone. An editable field removes the character before the cursor and does
     * nothing at 0; a non-editable one removes the last character wherever the cursor is.
     */
    public final void deleteChar() {
        if (text.length() > 0) {
            if (this.editable) {
                if (cursor > 0) {
                    text.deleteCharAt(--cursor);
                }
            } else {
                text.deleteCharAt(text.length() - 1);
            }
        }
    }

    /**
     * Returns the character from keyLetters for the key's digit, chosen by pressCount; keys 0, 1
     * and any non-digit give 0.
     */
    private char charForKey(int key) {
        char ret = 0;
        if (key == Canvas.KEY_NUM0 || key == Canvas.KEY_NUM1) {
            // no letters on 0 and 1
        } else if (key == Canvas.KEY_NUM2) {
            ret = pickKeyChar(keyLetters[2], pressCount);
        } else if (key == Canvas.KEY_NUM3) {
            ret = pickKeyChar(keyLetters[3], pressCount);
        } else if (key == Canvas.KEY_NUM4) {
            ret = pickKeyChar(keyLetters[4], pressCount);
        } else if (key == Canvas.KEY_NUM5) {
            ret = pickKeyChar(keyLetters[5], pressCount);
        } else if (key == Canvas.KEY_NUM6) {
            ret = pickKeyChar(keyLetters[6], pressCount);
        } else if (key == Canvas.KEY_NUM7) {
            ret = pickKeyChar(keyLetters[7], pressCount);
        } else if (key == Canvas.KEY_NUM8) {
            ret = pickKeyChar(keyLetters[8], pressCount);
        } else if (key == Canvas.KEY_NUM9) {
            ret = pickKeyChar(keyLetters[9], pressCount);
        }
        return ret;
    }

    /**
     * Any key that is not a digit gives char 0, which handleKey treats as nothing to insert.
     */
    private static char digitChar(int key) {
        int ret = 0;
        if (key == Canvas.KEY_NUM0) {
            ret = '0';
        } else if (key == Canvas.KEY_NUM1) {
            ret = '1';
        } else if (key == Canvas.KEY_NUM2) {
            ret = '2';
        } else if (key == Canvas.KEY_NUM3) {
            ret = '3';
        } else if (key == Canvas.KEY_NUM4) {
            ret = '4';
        } else if (key == Canvas.KEY_NUM5) {
            ret = '5';
        } else if (key == Canvas.KEY_NUM6) {
            ret = '6';
        } else if (key == Canvas.KEY_NUM7) {
            ret = '7';
        } else if (key == Canvas.KEY_NUM8) {
            ret = '8';
        } else if (key == Canvas.KEY_NUM9) {
            ret = '9';
        }
        return (char) ret;
    }

    /**
     * Modes other than PASSWORD and NUMERIC, including combined flags, get an ANY TextBox. The
     * commands come from Theme labels, and both are sent to this field's commandAction.
     */
    public final void createEditor(String title, String initialText, int maxSize) {
        if (this.inputMode == TextField.ANY) {
            editor = new TextBox(title, initialText, maxSize, TextField.ANY);

        } else if (this.inputMode == TextField.PASSWORD) {
            editor = new TextBox(title, initialText, maxSize, TextField.PASSWORD);
        } else if (this.inputMode == TextField.NUMERIC) {
            editor = new TextBox(title, initialText, maxSize, TextField.NUMERIC);
        } else {
            editor = new TextBox(title, initialText, maxSize, TextField.ANY);
        }
        cancelCommand = new Command(Theme.cancelLabel, Command.EXIT, 1);
        okCommand = new Command(Theme.okLabel, Command.OK, 1);
        editor.addCommand(okCommand);
        editor.addCommand(cancelCommand);
        editor.setCommandListener(this);
    }

    /**
     * OK takes the TextBox string and moves the cursor to its end; any other command keeps the old
     * text. Both return to returnScreen.
     */
    public final void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
        if (c == okCommand) {
            text = new StringBuffer(editor.getString());
            cursor = text.length();
        }
        Velletia.getDisplay().setCurrent(returnScreen);
    }
    public StringBuffer hintText;

    /**
     * A null hint only clears hasHint and leaves any older hint data. Otherwise the hint is
     * measured against the width at call time: if it is wider, it is split into lines by
     * ResourceCache.wrapText; if not, it is kept as one line.
     */
    public final void setHint(String hintText) {
        if (hintText == null) {
            hasHint = false;
            return;
        }
        this.hintLines = null;
        this.hintText = null;

        this.hasHint = true;
        if (defaultFont.stringWidth(hintText) > this.width) {

            this.hintLines = ResourceCache.wrapText(hintText, this.width, defaultFont);

        } else {
            this.hintText = new StringBuffer(hintText);
        }
    }
}
