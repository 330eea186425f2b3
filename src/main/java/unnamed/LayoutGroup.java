/*
 * Lays out child widgets in a single row or column and lets them share space, paint, take pointer
 * presses and receive keys. Children live in a Vector that starts null, so initChildren must run
 * before any add, layout, resize or pointer call; every add, insert, remove and set then calls
 * relayout to refit this group to its children. Keys go down a chain of head widgets: handleKey
 * asks handlesKey whether a head holds the key, and otherwise dispatchKey sends the key to
 * overridable hooks. setWidth and setHeight hand extra space to auto-sized children in proportion
 * to their size, recursing into nested groups. The static and final add helpers build BorderedItem
 * rows of spacers, an optional icon and an input field, then append each row to a parent group.
 */
package unnamed;

import com.velletia.Velletia;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

// Container widget that lays its children out in a row or a column.
public class LayoutGroup extends Widget {
    /**
     * Child widgets in display order; layout, painting, width and height passes and hit testing
     * skip null entries.
     */
    public Vector children = null;
    /**
     * Child that key routing and soft key lookups descend into; addChild sets it only while it is
     * null, insert, remove, set and clear leave it as is, and the row builders assign it directly.
     */
    public Widget head = null;

    /** If true, children are laid out horizontally (row), else vertically (column). */
    public boolean horizontal = false;
    /**
     * When false, paint still draws the base widget through super.paint but skips every child.
     */
    public boolean visible = true;

    public boolean autoSize = false;

    public boolean selectable = false;
    /**
     * Set true only while dispatchKey calls onUp or onDown for the '*' and '#' keys, so an
     * overriding handler can tell those from real direction keys.
     */
    public boolean keyRepeat = false;

    public final void initChildren() {
        // Creates the Vector only once, so repeated calls keep existing children.
        if (children == null) {
            children = new Vector();
        }
    }

    public final void addChild(Widget w) {
        // The first child added to an empty head becomes the key-routing head.
        if (head == null) {
            head = w;
        }
        children.addElement(w);
        relayout();
    }

    public final void insertChild(Widget w, int index) {
        // The index must lie between 0 and the current size, or Vector throws
        // ArrayIndexOutOfBoundsException.
        children.insertElementAt(w, index);
        relayout();
    }

    public final void removeChild(int index) {
        children.removeElementAt(index);
        relayout();
    }

    public final void setChild(Widget w, int index) {
        children.setElementAt(w, index);
        relayout();
    }

    // Recomputes this group's size and auto-size flags from its children.
    public final void relayout() {
        // In a row widths add up and height is the tallest child; in a column the reverse, e.g.
        // row children 30x10 and 20x16 give 50x16.
        int totalW = 0;
        int totalH = 0;
        Widget last = null;
        // Auto flags come from the last non-null child only; with no such child the group becomes
        // 0x0 with autoHeight true and autoWidth false.
        boolean lastAutoW = false;
        boolean lastAutoH = true;

        Enumeration en = children.elements();
        while (en.hasMoreElements()) {
            Widget child = (Widget) en.nextElement();
            if (child == null) continue;
            last = child;

            if (horizontal) {
                totalW = totalW + child.width;
                totalH = totalH > child.height ? totalH : child.height;
                lastAutoH = last.autoHeight;
                lastAutoW = last.autoWidth;
            } else {
                totalW = totalW > child.width ? totalW : child.width;
                totalH = totalH + child.height;
                lastAutoW = last.autoWidth;
                lastAutoH = last.autoHeight;
            }
        }

        setSize(totalW, totalH);
        setAutoHeight(lastAutoH);
        setAutoWidth(lastAutoW);
    }

    public final Widget getChild(int index) {
        return (Widget) children.elementAt(index);
    }

    public void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
        if (!visible) {
            return;
        }
        if (children == null) {
            return;
        }

        // Each child is drawn at a running offset from x,y that advances by its width in a row or
        // its height in a column.
        Enumeration en = children.elements();
        int drawX = x;
        int drawY = y;
        while (en.hasMoreElements()) {
            Widget child = (Widget) en.nextElement();
            if (child == null) continue;
            // Image children are centered vertically in the group's height, e.g. height 20 and
            // image 12 draw 4 pixels down; BorderWidget children are not drawn but still advance
            // the offset, so they act as spacers.
            if (child instanceof ImageItem) {
                child.paint(g, drawX, drawY + (height - child.height) / 2);
            } else if (!(child instanceof BorderWidget)) {
                child.paint(g, drawX, drawY);
            }

            if (horizontal) {
                drawX = drawX + child.width;
            } else {
                drawY = drawY + child.height;
            }
        }
    }

    // True if w or any head along its chain of nested groups holds the key.
    public final boolean handlesKey(Widget w, int keyCode) {
        // The recursion ends at the first null head or at a head that is not a LayoutGroup.
        if (w == null) {
            return false;
        }
        boolean result = false;
        if (w instanceof LayoutGroup) {
            // Checks the nested head chain first, so a key held anywhere along the chain routes to
            // w.
            result = handlesKey(((LayoutGroup) w).head, keyCode);
        }
        boolean held = w.isKeyHeld(keyCode);
        return result || held;
    }

    // Left soft key label of the deepest head in the subtree, else of w itself.
    public final String getTitle(Widget w) {
        // Recurses down the head chain and prefers the deepest non-null label, e.g. outer "Menu",
        // head null and head's head "Edit" give "Edit".
        if (w == null) {
            return null;
        }
        String sub = null;
        String direct = null;
        if (w instanceof LayoutGroup) {
            sub = getTitle(((LayoutGroup) w).head);
        }
        direct = w.leftSoftKey;
        if (sub != null) {
            return sub;
        } else if (direct != null) {
            return direct;
        } else {
            return null;
        }
    }

    // Right soft key label of the deepest head in the subtree, else of w itself.
    public final String getHint(Widget w) {
        // Same lookup as getTitle but on the right soft key, so the innermost head that sets a
        // label wins.
        if (w == null) {
            return null;
        }
        String sub = null;
        String direct = null;
        if (w instanceof LayoutGroup) {
            sub = getHint(((LayoutGroup) w).head);
        }
        direct = w.rightSoftKey;
        if (sub != null) {
            return sub;
        } else if (direct != null) {
            return direct;
        } else {
            return null;
        }
    }

    public void handleKey(int keyCode) {
        Widget head = this.head;
        // handlesKey returns false for a null head, so a true result means head is non-null before
        // head.handleKey.
        boolean routedToHead = handlesKey(head, keyCode);
        boolean selfIntercepts = isKeyHeld(keyCode);
        // The head chain has priority; this group's own dispatchKey runs only when no head holds
        // the key, and super.handleKey runs in every case.
        if (routedToHead) {
            head.handleKey(keyCode);
        } else if (selfIntercepts) {
            dispatchKey(keyCode);
        }
        super.handleKey(keyCode);
    }

    public final void onPointerPressed(int x, int y) {
        // Passes the same coordinates on unchanged, so x and y must be relative to this group's
        // origin as childAt expects.
        Widget target = childAt(x, y);
        if (target == null) {
            return;
        }
        target.onPointerPressed(x, y);
    }

    // Applies setWidth to nested LayoutGroup children, then to this group.
    public final void setWidthDeep(int width) {
        // Nested groups first get the full width, then setWidth on this group may scale them again
        // if they are auto-width in a row.
        Enumeration en = children.elements();
        while (en.hasMoreElements()) {
            Widget child = (Widget) en.nextElement();
            if (child instanceof LayoutGroup) {
                ((LayoutGroup) child).setWidth(width);
            }
        }
        setWidth(width);
    }

    // Scales auto-width children toward the requested width.
    public final void setWidth(int width) {
        int i;
        if (horizontal) {
            // Row mode: the difference from the current width is shared among auto-width children
            // in proportion to their widths; a negative difference shrinks them.
            int extra = width - this.width;
            int growableTotal = 0;

            Enumeration en = children.elements();
            while (en.hasMoreElements()) {
                Widget child = (Widget) en.nextElement();
                if (child == null || !child.autoWidth) continue;
                growableTotal = growableTotal + child.width;
            }

            // Scale factor in thousandths; it stays 1000 when no child is auto-width, so nothing
            // is resized and the width stays the sum of the children.
            int scalePct = 1000;
            if (growableTotal != 0) {
                // Example: width 100 from auto children 20 and 40 plus a fixed 40, requested 160;
                // extra 60 over 60 gives 2000, so the auto children become 40 and 80.
                scalePct = 1000 + 1000 * extra / growableTotal;
            }

            en = children.elements();
            while (en.hasMoreElements()) {
                Widget child = (Widget) en.nextElement();
                if (child == null) continue;
                if (child.autoWidth && scalePct != 1000) {
                    i = scalePct * child.width / 1000;
                    // Nested groups rescale their own children, so their resulting width is their
                    // children's sum and may differ slightly from i.
                    if (child instanceof LayoutGroup) {
                        ((LayoutGroup) child).setWidth(i);
                    } else {
                        child.width = i;
                    }
                }
            }

            // The group width is the sum of the resulting child widths, not the request, so
            // integer truncation can leave it a few pixels short; the example above gives 40+80+40
            // = 160.
            i = 0;
            en = children.elements();
            while (en.hasMoreElements()) {
                Widget child = (Widget) en.nextElement();
                if (child == null) continue;
                i = i + child.width;
            }
            this.width = i;
        } else {
            // Column mode: every auto-width child takes the full requested width and non-auto
            // children keep theirs.
            Enumeration en = children.elements();
            while (en.hasMoreElements()) {
                Widget child = (Widget) en.nextElement();
                if (child == null) continue;
                if (child.autoWidth) {
                    if (child instanceof LayoutGroup) {
                        ((LayoutGroup) child).setWidth(width);
                    } else {
                        child.width = width;
                    }
                }
            }
            this.width = width;
        }
    }

    // Applies setHeight to every nested LayoutGroup child.
    public final void setHeightDeep(int height) {
        // Unlike setWidthDeep this does not call setHeight on the group itself, only on nested
        // group children.
        Enumeration en = children.elements();
        while (en.hasMoreElements()) {
            Widget child = (Widget) en.nextElement();
            if (child instanceof LayoutGroup) {
                ((LayoutGroup) child).setHeight(height);
            }
        }
    }

    public void setHeight(int height) {
        // Column mode mirrors setWidth's row logic on heights, but a request smaller than the
        // current height returns at once, so height here only grows.
        if (!horizontal) {
            int extra = height - this.height;
            if (extra < 0) {
                return;
            }

            int growableTotal = 0;
            Enumeration en = children.elements();
            while (en.hasMoreElements()) {
                Widget child = (Widget) en.nextElement();
                if (child == null || !child.autoHeight) continue;
                growableTotal = growableTotal + child.height;
            }

            int scalePct = 1000;
            if (growableTotal != 0) {
                // Example: height 60 with auto children 10 and 20, requested 90; extra 30 over 30
                // gives 2000, doubling them to 20 and 40.
                scalePct = 1000 + 1000 * extra / growableTotal;
            }

            en = children.elements();
            while (en.hasMoreElements()) {
                Widget child = (Widget) en.nextElement();
                if (child == null) continue;
                if (child.autoHeight && scalePct != 1000) {
                    int childExtra = scalePct * child.height / 1000;
                    if (child instanceof LayoutGroup) {
                        ((LayoutGroup) child).setHeight(childExtra);
                    } else {
                        child.height = childExtra;
                    }
                }
            }

            int totalH = 0;
            en = children.elements();
            while (en.hasMoreElements()) {
                Widget child = (Widget) en.nextElement();
                if (child == null) continue;
                totalH = totalH + child.height;
            }
            // The group height becomes the sum of the resulting child heights, which may be short
            // of the request after truncation.
            this.height = totalH;
        } else {
            // Row mode sets each auto-height child to the full height; only the children change,
            // this group's height field is left as it was.
            Enumeration en = children.elements();
            while (en.hasMoreElements()) {
                Widget child = (Widget) en.nextElement();
                if (child == null) continue;
                if (child.autoHeight) {
                    if (child instanceof LayoutGroup) {
                        ((LayoutGroup) child).setHeight(height);
                    } else {
                        child.height = height;
                    }
                }
            }
        }
    }

    public Widget childAt(int x, int y) {
        // Child offsets are measured from 0, so x and y are relative to this group's origin.
        int cx = 0;
        int cy = 0;
        Enumeration en = children.elements();
        while (en.hasMoreElements()) {
            Widget child = (Widget) en.nextElement();
            if (child == null) continue;
            // Bounds are strict, so a point on a child's left or top edge misses it; e.g. row
            // widths 30 and 20 with x=35 hit the second child.
            if (x > cx && x < cx + child.width && y > cy && y < cy + child.height) {
                return child;
            }
            if (horizontal) {
                cx = cx + child.width;
            } else {
                cy = cy + child.height;
            }
        }
        return null;
    }

    // Routes a key code to the digit, direction, fire and soft key callbacks.
    public final void dispatchKey(int keyCode) {
        // On touch screens this one key code is treated as fire before any other mapping.
        if (Velletia.isTouchScreen && keyCode == -110) {
            onFire(keyCode);
            return;
        }
        // Digits are checked before game actions, so a digit key that the canvas maps to a
        // direction never reaches onLeft, onUp and the like.
        switch (keyCode) {
            case Canvas.KEY_NUM0: case Canvas.KEY_NUM1: case Canvas.KEY_NUM2: case Canvas.KEY_NUM3: case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5: case Canvas.KEY_NUM6: case Canvas.KEY_NUM7: case Canvas.KEY_NUM8: case Canvas.KEY_NUM9:
                onDigit(keyCode);
                return;
        }

        int mappedAction = 0;
        MainCanvas canvas = MainCanvas.getInstance();
        // Direction handlers receive the game action value, not the raw key code.
        int action = canvas.getGameAction(keyCode);
        switch (action) {
            case Canvas.LEFT: mappedAction = 1; onLeft(action); break;
            case Canvas.RIGHT: mappedAction = 1; onRight(action); break;
            case Canvas.DOWN: mappedAction = 1; onDown(action); break;
            case Canvas.FIRE: mappedAction = 1; onFire(action); break;
            case Canvas.UP: mappedAction = 1; onUp(action); break;
        }

        if (mappedAction != 0) {
            return;
        }

        // Only keys that map to no direction reach the soft key, back, ignored-key and '*' or '#'
        // checks.
        if (MainCanvas.isConfirmKey(keyCode)) {
            onSoftKey(keyCode);
        } else {
            if (MainCanvas.isCancelKey(keyCode)) {
                onBack();
            } else if (keyCode == Theme.middleSoftKey) {
                // ignored
            } else if (keyCode == Theme.keyCodeC) {
                // ignored
            } else if (keyCode == Theme.keyCodeD) {
                // ignored
            } else if (keyCode == '*') {
                // '*' acts as up and '#' as down, with keyRepeat raised just for that call; action
                // here is whatever getGameAction returned for them.
                this.keyRepeat = true;
                onUp(action);
                this.keyRepeat = false;
            } else if (keyCode == '#') {
                this.keyRepeat = true;
                onDown(action);
                this.keyRepeat = false;
            }
        }
    }

    /**
     * Empty hooks for subclasses; dispatchKey is the only caller shown.
     */
    public void onSoftKey(int keyCode) {}
    public void onDigit(int keyCode) {}

    public void onBack() {}
    public void onLeft(int keyCode) {}
    public void onRight(int keyCode) {}
    public void onUp(int keyCode) {}
    public void onDown(int keyCode) {}
    public void onFire(int keyCode) {}

    public final void clear() {
        // Neither relayout nor head is touched, so size and head keep their old values until
        // children change again.
        if (children != null) {
            children.removeAllElements();
        }
    }

    public final void setActiveAll(boolean active) {
        // Sets focus on every non-null child and recurses into nested groups after setting the
        // group's own flag.
        Enumeration en = children.elements();
        while (en.hasMoreElements()) {
            Widget child = (Widget) en.nextElement();
            if (child instanceof LayoutGroup) {
                child.setFocused(active);
                ((LayoutGroup) child).setActiveAll(active);
            } else if (child != null) {
                child.setFocused(active);
            }
        }
    }

    /**
     * Builds a row of leading spacer, optional icon and spacer, an EditField and a trailing
     * spacer; spacer widths come from this group's width, not the parent's.
     */
    public final void addLabeledRow(LayoutGroup parent, String text, int layout, int mode, int width, boolean focusable,
                                    boolean enabled, boolean hasHint, boolean bordered, ImageItem icon) {
        BorderedItem row = new BorderedItem(1);
        row.focusable = focusable;

        if (icon != null) {
            // With an icon each spacer gets a quarter of the leftover, e.g. this.width 240, field
            // 160, icon 20 leave 60, so 15 each.
            row.addChild(new BorderWidget(parent, (this.width - width - icon.width) / 4, 3, 9));
            row.addChild(icon);
            row.addChild(new BorderWidget(parent, (this.width - width - icon.width) / 4, 3, 9));
        } else {
            // Without an icon the leftover is split in half per side, e.g. 240 minus 160 gives 40
            // on each side.
            row.addChild(new BorderWidget(parent, (this.width - width) / 2, 3, 9));
        }

        EditField field = new EditField(text, layout, width);
        field.focusable = enabled;
        field.hasHint = hasHint;

        // A bordered field becomes an editable numeric field and the row head, and holds KEY_NUM0,
        // FIRE, LEFT and RIGHT so handleKey routes those to it.
        if (bordered) {
            field.style = EditField.STYLE_FOCUS;
            field.inputMode = TextField.NUMERIC;
            field.editable = true;
            field.setKeyHeld(Canvas.KEY_NUM0, true);
            field.setKeyHeld(Canvas.FIRE, true);
            field.setKeyHeld(Canvas.LEFT, true);
            field.setKeyHeld(Canvas.RIGHT, true);
            row.head = field;
        }

        row.addChild(field);

        if (icon != null) {
            row.addChild(new BorderWidget(parent, (this.width - width - icon.width) / 4, 3, 9));
        } else {
            row.addChild(new BorderWidget(parent, (this.width - width) / 2, 3, 9));
        }

        // The row is fully built before it is added, so the parent's relayout sees its final size.
        parent.addChild(row);
    }

    /**
     * Same row as addLabeledRow, then resized deep to rowWidth before it joins the parent.
     */
    public final void addLabeledRowSized(LayoutGroup parent, String text, int layout, int mode, int width, boolean focusable,
                                         boolean enabled, boolean hasHint, boolean bordered, ImageItem icon, int rowWidth) {
        BorderedItem row = new BorderedItem(1);
        row.focusable = focusable;

        if (icon != null) {
            row.addChild(new BorderWidget(parent, (this.width - width - icon.width) / 4, 3, 9));
            row.addChild(icon);
            row.addChild(new BorderWidget(parent, (this.width - width - icon.width) / 4, 3, 9));
        } else {
            row.addChild(new BorderWidget(parent, (this.width - width) / 2, 3, 9));
        }

        EditField field = new EditField(text, layout, width);
        field.focusable = enabled;
        field.hasHint = hasHint;

        if (bordered) {
            field.style = EditField.STYLE_FOCUS;
            field.inputMode = TextField.NUMERIC;
            field.editable = true;
            field.setKeyHeld(Canvas.KEY_NUM0, true);
            field.setKeyHeld(Canvas.FIRE, true);
            field.setKeyHeld(Canvas.LEFT, true);
            field.setKeyHeld(Canvas.RIGHT, true);
            row.head = field;
        }

        row.addChild(field);

        if (icon != null) {
            row.addChild(new BorderWidget(parent, (this.width - width - icon.width) / 4, 3, 9));
        } else {
            row.addChild(new BorderWidget(parent, (this.width - width) / 2, 3, 9));
        }

        // Resizing before parent.addChild lets the parent's relayout use the scaled row width.
        row.setWidthDeep(rowWidth);
        parent.addChild(row);
    }

    /**
     * Same as addLabeledRowSized but returns the row so the caller can keep a reference to it.
     */
    public final Object addLabeledRowRef(LayoutGroup parent, String text, int layout, int mode, int width, boolean focusable,
                                         boolean enabled, boolean hasHint, boolean bordered, ImageItem icon, int rowWidth) {
        BorderedItem row = new BorderedItem(1);
        row.focusable = focusable;

        if (icon != null) {
            row.addChild(new BorderWidget(parent, (this.width - width - icon.width) / 4, 3, 9));
            row.addChild(icon);
            row.addChild(new BorderWidget(parent, (this.width - width - icon.width) / 4, 3, 9));
        } else {
            row.addChild(new BorderWidget(parent, (this.width - width) / 2, 3, 9));
        }

        EditField field = new EditField(text, layout, width);
        field.focusable = enabled;
        field.hasHint = hasHint;

        if (bordered) {
            field.style = EditField.STYLE_FOCUS;
            field.inputMode = TextField.NUMERIC;
            field.editable = true;
            field.setKeyHeld(Canvas.KEY_NUM0, true);
            field.setKeyHeld(Canvas.FIRE, true);
            field.setKeyHeld(Canvas.LEFT, true);
            field.setKeyHeld(Canvas.RIGHT, true);
            row.head = field;
        }

        row.addChild(field);

        if (icon != null) {
            row.addChild(new BorderWidget(parent, (this.width - width - icon.width) / 4, 3, 9));
        } else {
            row.addChild(new BorderWidget(parent, (this.width - width) / 2, 3, 9));
        }

        row.setWidthDeep(rowWidth);
        parent.addChild(row);
        return row;
    }

    /**
     * Static builder with explicit spacer widths; a bordered field here is numeric with its hint
     * forced on, holds KEY_NUM0, LEFT and RIGHT but not FIRE, and editable is left as the
     * EditField constructor set it.
     */
    public static void addSpacedLabel(LayoutGroup parent, String text, int layout, int mode, int leftW, int width, int rightW,
                                      boolean focusable, boolean enabled, boolean hasHint, boolean bordered) {
        BorderedItem row = new BorderedItem(1);
        row.focusable = focusable;

        BorderWidget leftSpacer = new BorderWidget(parent, leftW, 3, 9);
        leftSpacer.focusable = false;

        EditField field = new EditField(text, layout, width);
        field.focusable = enabled;
        field.hasHint = hasHint;

        if (bordered) {
            field.style = EditField.STYLE_FOCUS;
            field.inputMode = TextField.NUMERIC;
            field.hasHint = true;
            field.setKeyHeld(Canvas.KEY_NUM0, true);
            field.setKeyHeld(Canvas.LEFT, true);
            field.setKeyHeld(Canvas.RIGHT, true);
            row.head = field;
        }

        BorderWidget rightSpacer = new BorderWidget(parent, rightW, 3, 9);
        rightSpacer.focusable = false;

        row.addChild(leftSpacer);
        row.addChild(field);
        row.addChild(rightSpacer);
        // Only setWidth is used, so the row scales its auto-width children to the screen width
        // without the deep pass into nested groups.
        row.setWidth(NavScreen.screenWidth);
        parent.addChild(row);
    }

    /**
     * Like addSpacedLabel with an optional icon, but uses a TextInputField and sizes the row deep
     * to the parent's current width.
     */
    public static void addFormattedLabel(LayoutGroup parent, String text, int layout, int leftW, int iconGapW, int width, int rightW,
                                         boolean focusable, boolean enabled, boolean hasHint, boolean bordered, ImageItem icon) {
        BorderedItem row = new BorderedItem(1);
        row.focusable = focusable;

        if (icon != null) {
            row.addChild(new BorderWidget(parent, leftW, 3, 9));
            row.addChild(icon);
            row.addChild(new BorderWidget(parent, iconGapW, 3, 9));
        } else {
            row.addChild(new BorderWidget(parent, leftW, 3, 9));
        }

        TextInputField field = new TextInputField(text, layout, width);
        field.focusable = enabled;
        field.hasTip = hasHint;

        if (bordered) {
            field.displayMode = TextInputField.MODE_FILLED;
            field.inputFilter = TextField.NUMERIC;
            field.editable = true;
            field.setKeyHeld(Canvas.KEY_NUM0, true);
            field.setKeyHeld(Canvas.FIRE, true);
            field.setKeyHeld(Canvas.LEFT, true);
            field.setKeyHeld(Canvas.RIGHT, true);
            row.head = field;
        }

        row.addChild(field);

        if (icon != null) {
            row.addChild(new BorderWidget(parent, rightW, 3, 9));
        } else {
            row.addChild(new BorderWidget(parent, rightW, 3, 9));
        }

        row.setWidthDeep(parent.width);
        parent.addChild(row);
    }

    /**
     * Like addFormattedLabel with an EditField; a bordered field accepts any text and holds
     * KEY_NUM0, LEFT and RIGHT but not FIRE.
     */
    public static void addSpacedLabelWithIcon(LayoutGroup parent, String text, int layout, int mode, int leftW, int iconGapW, int width, int rightW,
                                              boolean focusable, boolean enabled, boolean hasHint, boolean bordered, ImageItem icon) {
        BorderedItem row = new BorderedItem(1);
        row.focusable = focusable;

        if (icon != null) {
            row.addChild(new BorderWidget(parent, leftW, 3, 9));
            row.addChild(icon);
            row.addChild(new BorderWidget(parent, iconGapW, 3, 9));
        } else {
            row.addChild(new BorderWidget(parent, leftW, 3, 9));
        }

        EditField field = new EditField(text, layout, width);
        field.focusable = enabled;
        field.hasHint = hasHint;

        if (bordered) {
            field.style = EditField.STYLE_FOCUS;
            field.inputMode = TextField.ANY;
            field.editable = true;
            field.setKeyHeld(Canvas.KEY_NUM0, true);
            field.setKeyHeld(Canvas.LEFT, true);
            field.setKeyHeld(Canvas.RIGHT, true);
            row.head = field;
        }

        row.addChild(field);

        if (icon != null) {
            row.addChild(new BorderWidget(parent, rightW, 3, 9));
        } else {
            row.addChild(new BorderWidget(parent, rightW, 3, 9));
        }

        row.setWidth(NavScreen.screenWidth);
        parent.addChild(row);
    }

    public static void addSpacer(LayoutGroup parent, int height) {
        // A spacer as wide as the parent with the given height.
        parent.addChild(new BorderWidget(parent, parent.width, height, 11));
    }

    /**
     * Centers the accessory between two spacers, e.g. this.width 240 and accessory 40 give 100 per
     * side; accessory must be non-null since its width is read.
     */
    public final void addCenteredControl(LayoutGroup parent, ImageItem accessory) {
        BorderedItem row = new BorderedItem(3);

        BorderWidget leftSpacer = new BorderWidget(parent, (this.width - accessory.width) / 2, 3, 9);
        leftSpacer.focusable = false;

        BorderWidget rightSpacer = new BorderWidget(parent, (this.width - accessory.width) / 2, 3, 9);
        rightSpacer.focusable = false;

        row.addChild(leftSpacer);
        row.addChild(accessory);
        row.addChild(rightSpacer);
        // Passes the accessory's height to any nested groups in the row before the row joins the
        // parent.
        row.setHeightDeep(accessory.height);
        parent.addChild(row);
    }

    // Fills the menu with wrapped text lines, sets its soft keys and centers it on screen.
    public static void setWrappedText(HighlightItem menu, String text, int flags, int width, int buttons) {
        menu.clear();
        // Text wraps at two thirds of the screen width, e.g. 160 pixels on a 240-pixel screen.
        Vector lines = ResourceCache.wrapText(text, (NavScreen.screenWidth * 2) / 3, EditField.defaultFont);

        int maxWidth = 0;
        for (int i = 0; i < lines.size(); i++) {
            // Each line is prefixed with a space and measured with that space included.
            EditField row = new EditField(" " + lines.elementAt(i), flags, width);
            int measured = EditField.defaultFont.stringWidth(row.getText());
            if (measured > maxWidth) {
                maxWidth = measured;
            }
            // Each row gets the running maximum at the time it is added, so line widths 50, 80 and
            // 60 give rows 50, 80 and 80.
            row.width = maxWidth;
            menu.addChild(row);
        }

        // Any other buttons value leaves the menu's soft keys unchanged.
        if (buttons == HighlightItem.BUTTONS_OK) {
            menu.setLeftSoftKey("");
            menu.setRightSoftKey(Theme.okLabel);
        } else if (buttons == HighlightItem.BUTTONS_NO_YES) {
            menu.setLeftSoftKey(Theme.noLabel);
            menu.setRightSoftKey(Theme.yesLabel);
        } else if (buttons == HighlightItem.BUTTONS_YES_NO) {
            menu.setLeftSoftKey(Theme.yesLabel);
            menu.setRightSoftKey(Theme.noLabel);
        }

        // Adds 10 pixels of padding to the widest line.
        int tooltipWidth = 10 + maxWidth;
        // Height and view height are one default-font line per wrapped line, e.g. 3 lines of 12
        // pixels give 36.
        menu.height = lines.size() * Theme.defaultFont.getHeight();
        menu.viewHeight = lines.size() * Theme.defaultFont.getHeight();
        menu.setWidth(tooltipWidth);
        // Assigned after setWidth so the final width is exactly tooltipWidth whatever setWidth
        // computed.
        menu.width = tooltipWidth;
        // Centers the menu on screen, e.g. screen width 240 and menu width 130 give x 55.
        menu.setPosition((NavScreen.screenWidth - menu.width) / 2, (NavScreen.screenHeight - menu.height) / 2);
    }

    /**
     * Builds a row of leading spacer, a MultiTapInput and a trailing spacer; when input2 is set
     * the control starts selected, accepts any text through a text box, holds KEY_NUM0 and FIRE
     * and becomes the row head, and the row is then scaled to screen width.
     */
    public static void addIconRow(LayoutGroup parent, int fontStyle, int leftW, int width, int rightW,
                                  boolean focusable, boolean enabled, boolean hasHint, boolean input2) {
        BorderedItem row = new BorderedItem(1);
        row.focusable = focusable;

        BorderWidget leftSpacer = new BorderWidget(parent, leftW, 3, 9);
        leftSpacer.focusable = false;

        MultiTapInput control = new MultiTapInput(fontStyle, width);
        BorderWidget rightSpacer = new BorderWidget(parent, rightW, 3, 9);
        control.focusable = enabled;
        control.hasTooltip = hasHint;

        if (input2) {
            control.state = MultiTapInput.STATE_SELECTED;
            control.inputFlags = TextField.ANY;
            control.useTextBox = true;
            control.setKeyHeld(Canvas.KEY_NUM0, true);
            control.setKeyHeld(Canvas.FIRE, true);
            row.head = control;
        }

        row.addChild(leftSpacer);
        row.addChild(control);
        row.addChild(rightSpacer);
        rightSpacer.focusable = false;
        row.setWidth(NavScreen.screenWidth);
        parent.addChild(row);
    }
}
