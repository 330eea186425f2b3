package unnamed;

import javax.microedition.lcdui.Canvas;

public final class NumberedEntry extends HighlightItem
{
	public int entryNumber;

	public NumberedEntry(int fontHeight, LayoutGroup parent)
	{
		super(fontHeight, parent);
		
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
		selectable = true;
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

		Widget childX1 = text;
		Widget childX2 = new BorderWidget(sub, 2, childX1.height, 9);
		// The label width is measured from the exact label string, e.g. "(12)  ".
		Widget childX3 = new EditField("(" + entryNumber + ")" + "  ", 8, EditField.defaultFont.stringWidth("(" + entryNumber + ")" + "  "));

		sub.addChild(childX1);
		sub.addChild(childX2);
		sub.addChild(childX3);
		sub.focusable = true;

		this.addChild(sub);
		// Widens by 3 px, then pushes that width down to every child.
		this.setWidth(width + 3);
		this.setWidthDeep(width);
	}

	public final void getRows()
	{
		// add a spacer row with this item's colors
		Widget b1 = new BorderWidget(this, this.width, 4, 257);

		b1.backgroundColor = backgroundColor;
		b1.foregroundColor = foregroundColor;

		this.addChild(b1);
		this.setWidth(width);
	}

	public final void setAlignedPosition(int tx, int ty, int preselect)
	{
		this.setPosition(tx, ty);

		int ss = this.width;
		int font1 = this.height;
		int ss3 = viewHeight;

		if (ss3 > font1) {
			ss3 = font1;
		}

		// Flag bits: 0x10 anchors the top at ty, and 0x20 places it above ty by min(extraHeight,
		// height) + 2. 4 anchors the left at tx, and 8 places it width + 2 left of tx. When both
		// bits of a pair are set, the later check wins.
		if ((preselect & 0x10) == 16) {
			this.posY2 = ty;
		}

		if ((preselect & 0x20) == 32) {
			this.posY2 = ty - ss3 - 2;
		}

		if ((preselect & 4) == 4) {
			this.posX2 = tx;
		}

		if ((preselect & 8) == 8) {
			this.posX2 = tx - ss - 2;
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
