/*
 * Draws thin lines over a widget's padded area in the foreground colour: an underline when the
 * public forceBottomLine is set, and centre and bottom lines chosen from layout flag bits each
 * time applyLayout runs. The constructor always adds bit 8 to the flags it is given before
 * applying them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BorderWidget extends Widget {
    /** True to draw the horizontal centre line */
    private boolean hasHorizontalLine;
    /** True to draw the vertical centre line */
    private boolean hasVerticalLine;
    /** True to draw the bottom line */
    private boolean hasBottomLine;

    /** True to draw an underline */
    public boolean forceBottomLine = false;

    /** Create an empty BorderWidget */
    public BorderWidget(Widget parent, int prefWidth, int prefHeight, int flags) {
        this.parent = parent;
        // This runs the overriding applyLayout below, so the three line flags are set before the
        // first paint.
        applyLayout(flags | 8);
        setPrefSize(prefWidth, prefHeight);
    }

    public final void paint(Graphics g, int xOrg, int yOrg) {
        super.paint(g, xOrg, yOrg);
        int x = padLeft(xOrg);
        int y = padTop(yOrg);
        int w = width;
        int h = height;

        if (forceBottomLine) {
            g.setColor(foregroundColor);
            g.drawLine(x, y + h, x + w, y + h);

        }
        // Midpoints leave out both borders: with w 100 and borderWidth 2, midX is x + 48.
        int midX = x + (w - 2 * borderWidth) / 2;
        int midY = y + (h - 2 * borderWidth) / 2;
        if (hasHorizontalLine) {
            g.setColor(foregroundColor);
            g.drawLine(x, midY, x + w - 2 * borderWidth, midY);
        }
        if (hasVerticalLine) {
            g.setColor(foregroundColor);
            g.drawLine(midX, y, midX, y + h - 2 * borderWidth);
        }
        if (hasBottomLine) {
            g.setColor(foregroundColor);
            g.drawLine(x, y + h, x + w, y + h);
        }
    }

    public final void applyLayout(int flags) {
        super.applyLayout(flags);
        if (0x100 == (flags & 0x100)) {
            hasHorizontalLine = true;
        } else {
            hasHorizontalLine = false;
        }
        if (0x200 == (flags & 0x200)) {
            hasVerticalLine = true;
        } else {
            hasVerticalLine = false;
        }
        // All four bits of 0x258 must be set, and 0x200 is one of them, so a bottom line always
        // comes with a vertical line.
        if (0x258 == (flags & 0x258)) {
            hasBottomLine = true;
        } else {
            hasBottomLine = false;
        }
    }
}
