package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Layout widget containing several columns,
 * with optional colors and borders
 */
public final class BorderedItem extends LayoutGroup
{
	public boolean boxed = false;
	public boolean topRule = false;
	public boolean highlighted = false;

	public BorderedItem(int preselect)
	{
		initChildren();
		applyLayout(8);
		this.horizontal = true;
	}

	/**
	 * OVERRIDE:
	 * ------
	 * draw colors and borders to the table before rendering item
	 */
	public final void paint(Graphics g, int tx, int ty)
	{
		// The focus fill starts 1 px below the top so it does not cover the rule drawn at ty.
		if (focused) {
			int oldColor = g.getColor();
			g.setColor(Theme.colorSubtle);
			g.fillRect(tx, ty + 1, width, height);
			g.setColor(oldColor);
		}

		super.paint(g, tx, ty);

		// optional rectangle to put around item
		if (boxed) {
			// Only the top and bottom lines are drawn, in the current colour.
			int oldColor = g.getColor();
			g.drawLine(tx, ty, tx + width, ty);
			g.drawLine(tx, ty + height, tx + width, ty + height);
			g.setColor(oldColor);
		}

		// optionally place a line above item
		if (this.topRule) {
			int oldColor = g.getColor();
			g.drawLine(tx, ty, tx + width, ty);
			g.setColor(oldColor);
		}
	}

	/**
	 * Returns null, so hit tests never reach the columns.
	 */
	public final Widget childAt(int x, int y)
	{
		return null;
	}
}
