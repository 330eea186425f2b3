package unnamed;

import javax.microedition.lcdui.Canvas;

public final class NumberedEntry extends HighlightItem
{
	public int entryNumber;

	public NumberedEntry(int layout, LayoutGroup parent)
	{
		super(layout, parent);
		
		new Wrapper(0, "");

		entryNumber = 0;

		backgroundColor = Theme.colorLabel;
		foregroundColor = Theme.colorPanel;
		focusColor = Theme.colorButton;
		focusBorderColor = Theme.colorButtonText;
		outerBorderColor = -1;

		setKeyHeld(Canvas.DOWN, true);
		setKeyHeld(Canvas.UP, true);
		setKeyHeld(Canvas.LEFT, true);
		setKeyHeld(Canvas.RIGHT, true);

		selectable = true;
		selecting = true;
		editMode = false;

		// need to update this when we add entries!
		entryNumber = 0;
	}

	public final void addEntry(String mesg)
	{
		// Incremented first, so the first entry is labelled "(1)".
		entryNumber++;

		BorderedItem sub = new BorderedItem(2);

		EditField text = new EditField(mesg);
		text.applyLayout(8);

		Widget gap = new BorderWidget(sub, 2, text.height, 9);
		// The label width is measured from the exact label string, e.g. "(12)  ".
		Widget number = new EditField("(" + entryNumber + ")" + "  ", 8, EditField.defaultFont.stringWidth("(" + entryNumber + ")" + "  "));

		sub.addChild(text);
		sub.addChild(gap);
		sub.addChild(number);
		sub.focusable = true;

		this.addChild(sub);
		// Widens by 3 px, then pushes that width down to every child.
		this.setWidth(width + 3);
		this.setWidthDeep(width);
	}

	public final void addSeparator()
	{
		// add a spacer row with this item's colors
		Widget separator = new BorderWidget(this, this.width, 4, 257);

		separator.backgroundColor = backgroundColor;
		separator.foregroundColor = foregroundColor;

		this.addChild(separator);
		this.setWidth(width);
	}

	public final void setAlignedPosition(int tx, int ty, int anchor)
	{
		this.setPosition(tx, ty);

		int w = this.width;
		int h = this.height;
		int visibleHeight = viewHeight;

		if (visibleHeight > h) {
			visibleHeight = h;
		}

		// Flag bits: 0x10 anchors the top at ty, and 0x20 places it above ty by min(viewHeight,
		// height) + 2. 4 anchors the left at tx, and 8 places it width + 2 left of tx. When both
		// bits of a pair are set, the later check wins.
		if ((anchor & 0x10) == 16) {
			this.popupY = ty;
		}

		if ((anchor & 0x20) == 32) {
			this.popupY = ty - visibleHeight - 2;
		}

		if ((anchor & 4) == 4) {
			this.popupX = tx;
		}

		if ((anchor & 8) == 8) {
			this.popupX = tx - w - 2;
		}
	}

	/**
	 * OVERRIDE
	 */
	public final void onUp(int subindex)
	{
		super.onUp(subindex);
	}

	/**
	 * OVERRIDE:
	 */
	public final void onDown(int subindex)
	{
		super.onDown(subindex);
	}
}
