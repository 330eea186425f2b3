package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ScrollList extends LayoutGroup {
  public int contentWidth = 0;  // available width before scroll bar
  public int viewHeight = 0;  // visible height

  private int scrollStep = 0;  // pixels to scroll per key press
  public int scrollOffset = 0;  // current scroll position
  public boolean wrapAround = false;  // wrap to top/bottom when reaching limits
  public ItemSource source = null;  // data source for dynamic item loading
  private int loadedStart = 0;  // first item index currently loaded from source
  private int loadedCount = 0;  // number of items currently loaded from source
  public int focusIndex = 0;  // index of the currently focused item
  public Widget swappedItem = null;  // item temporarily replaced while in edit mode
  public boolean autoScroll = false;
  public boolean editMode = false;  // focused item is swapped for the source's own item
  public static int scrollBarWidth = 5;  // width of the scroll bar in pixels
  public static int scrollBarThumbSize;
  public boolean selecting = false;  // enables item focusing
  public static Vector<Widget> pendingActions = new Vector<Widget>();

  public int leftCommandIndex = -1;  // focus index at which key 1 is released
  public int rightCommandIndex = -1;  // focus index at which key 6 is released
  public boolean commandsDirty = false;  // key hold states follow the focus index

  private int pressCount = 0;  // links passed in the current search
  private int maxPressCount = 0;  // links passed by the last successful search
  public boolean searching = false;
  public boolean callMode = false;
  public boolean callRequested = false;
  public boolean emailRequested = false;
  public String phoneNumber = "";
  public String emailAddress = "";

  public ScrollList(int childCount) {
    // The initial capacity is the window size used by loadMore and loadPrevious.
    children = new Vector(childCount);
    applyLayout(8);

    // Scroll by one line of text
    scrollStep = Theme.defaultFont.getHeight();

    // Key repeat/hold support
    setKeyHeld(Canvas.UP, true);
    setKeyHeld(Canvas.DOWN, true);
    setKeyHeld(Canvas.KEY_STAR, true);
    setKeyHeld(Canvas.KEY_POUND, true);
    visible = false;
    selectable = false;
    autoSize = false;
    keyRepeat = false;

    // Initialise the resource cache
    ResourceCache.getInstance();
  }

  public final void paint(Graphics g, int x, int y) {
    // We keep track of the original clip sizes
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    // Clip to the view
    int totalWidth = width;
    // A zero size means the size was never set, so the view defaults to the widget's own size.
    if (contentWidth == 0) {
      contentWidth = totalWidth;
    }
    int totalHeight = height;
    if (viewHeight == 0) {
      viewHeight = totalHeight;
    }
    g.setClip(x, y, width, viewHeight);

    super.paint(g, x, y);

    // Draw items
    Widget child;
    int offset = 0;
    Enumeration e = children.elements();
    int childIndex = -1;
    while (e.hasMoreElements()) {
      childIndex++;  // track index of current child for focus comparison
      if ((child = (Widget)e.nextElement()) == null) {
        continue;
      }
      int staticIndent = offset;
      if (child instanceof ScrollList) {
        offset += ((ScrollList)child).viewHeight;
      }
      else {
        offset += child.height;
      }
      // Draw items only inside view
      if (offset <= scrollOffset) {
        continue;
      }

      // The content overflows the view
      if (offset > viewHeight - 5) {
        autoSize = true;
      }
      // Stop when out of view
      if (staticIndent > scrollOffset + viewHeight) {
        break;
      }
      if (focusIndex == childIndex && selecting) {
        // Paint the focused item with focus on, then switch it off again
        if (child instanceof LayoutGroup) {
          child.setFocused(true);
          ((LayoutGroup)child).setActiveAll(true);
        }
        else {
          child.setFocused(true);
        }
        child.paint(g, x, y + staticIndent - scrollOffset);
        if (child instanceof LayoutGroup) {
          child.setFocused(false);
          ((LayoutGroup)child).setActiveAll(false);
        }
        else {
          child.setFocused(false);
        }
      }
      else {
        child.paint(g, x, y + staticIndent - scrollOffset);
      }
    }

    e = pendingActions.elements();
    while (e.hasMoreElements()) {
      Widget w = (Widget)e.nextElement();
      w.paintOverlay(g);
    }
    // Overlays are drawn after all children and cleared on every paint, so they have to be queued
    // again for each frame.
    pendingActions.removeAllElements();

    // Draw scroll bar if items are too long to show all at once
    scrollBarThumbSize = (viewHeight / 6);

    if (autoSize && selectable) {
      int scrollBarOffset;
      if (keyRepeat) {
        if (scrollOffset == 0) {
          scrollBarOffset = 0;
        }
        else if (scrollOffset + viewHeight >= height) {
          scrollBarOffset = viewHeight - scrollBarThumbSize;
        }
        else {
          // Thumb follows the pixel offset. Example: viewHeight 120, thumb 20, scrollOffset 50,
          // height 300 gives (100 * 50) / 300 = 16.
          scrollBarOffset = ((viewHeight - scrollBarThumbSize) * scrollOffset) / height;
        }
      }
      else {
        if (scrollOffset + viewHeight >= height) {
          scrollBarOffset = viewHeight - scrollBarThumbSize;
        }
        else {
          // Thumb follows the focused index. The division happens first, so 10 children and a 100
          // px track give 10 px per item, and focusIndex 4 gives 40.
          scrollBarOffset = ((viewHeight - scrollBarThumbSize) / children.size()) * focusIndex;
        }
      }
      int savedColor = g.getColor();
      // scroll bar container
      g.setColor(Theme.colorTitle);
      g.fillRect(x + width - scrollBarWidth, y, scrollBarWidth, viewHeight);
      // scroll bar border
      g.setColor(Theme.colorDisabled);
      g.drawRect(x + width - scrollBarWidth, y, scrollBarWidth, viewHeight);
      // roller element/slider
      g.setColor(Theme.colorSubtle);
      g.fillRect(x + width - scrollBarWidth + 1, y + scrollBarOffset, scrollBarWidth - 1, scrollBarThumbSize);
      g.setColor(savedColor);
      // Reset so the overflow check is done again on the next paint.
      autoSize = false;
    }

    if (commandsDirty) {
      // Key hold is released only while focus is on the configured index.
      if (focusIndex == leftCommandIndex) {
        setKeyHeld(Canvas.UP, false);
      }
      else {
        setKeyHeld(Canvas.UP, true);
      }

      if (focusIndex == rightCommandIndex) {
        setKeyHeld(Canvas.DOWN, false);
      }
      else {
        setKeyHeld(Canvas.DOWN, true);
      }
    }

    // Put the swapped item back once the screen is no longer transitioning
    if (editMode && swappedItem != null) {
      if (!MainCanvas.getInstance().transitioning) {
        children.setElementAt(swappedItem, focusIndex);
        swappedItem = null;
      }
    }

    // Return clip to prev area
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public final Widget childAt(int px, int py) {
    return null;
  }

  /**
   * Returns the first item whose bottom passes the scroll offset, or 0 when none does. Null slots
   * are skipped but still count as indexes.
   */
  private int firstVisibleIndex() {
    int totalHeight = 0;
    for (int i = 0; i < children.size(); i++) {
      Widget child = (Widget)children.elementAt(i);
      if (child == null) {
        continue;
      }
      totalHeight += child.height;
      if (totalHeight > scrollOffset) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Returns a pixel offset, not an index: the top of the first item that starts at or below one
   * page above the current offset. Example: items 40 px tall, scrollOffset 300, viewHeight 120
   * gives a target of 180, and the method returns 200. Below one page it returns 0.
   */
  private int indexAtScrollStart() {
    int totalHeight = 0;
    int viewHeight = this.viewHeight;
    if (scrollOffset - viewHeight < 0) {
      return 0;
    }
    for (int i = 0; i < children.size(); i++) {
      Widget child = (Widget)children.elementAt(i);
      if (child == null) {
        continue;
      }
      int indent = totalHeight;
      totalHeight += child.height;
      if (totalHeight >= scrollOffset - viewHeight + child.height) {
        return indent;
      }
    }
    return 0;
  }

  /**
   * Returns the first item that ends below the view, or children.size() when everything fits.
   */
  private int lastVisibleIndex() {
    int totalHeight = 0;
    int viewHeight = this.viewHeight;
    for (int i = 0; i < children.size(); i++) {
      Widget child = (Widget)children.elementAt(i);
      if (child == null) {
        continue;
      }
      totalHeight += child.height;
      if (totalHeight > scrollOffset + viewHeight) {
        return i;
      }
    }
    return children.size();
  }

  private void activateNextLink() {
    int totalHeight = 0;
    Widget item;
    int viewHeight = this.viewHeight;
    // Reset the right softkey before looking for a link
    MainCanvas.getInstance().getCurrentScreen().head.setRightSoftKey("Back");
    for (int i = 0; i < children.size(); i++) {
      item = (Widget)children.elementAt(i);
      if (item == null) {
        continue;
      }
      totalHeight += item.height;
      if (totalHeight > scrollOffset + viewHeight) {
        // No further link in view, scroll to the next page
        if (searching) {
          int maxHeight = this.height;
          scrollOffset = indexForScroll(false);

          if (scrollOffset + viewHeight > maxHeight) {
            scrollOffset = maxHeight - viewHeight;
          }
          // pressCount restarts for the new page but maxPressCount is kept, so links already
          // passed are still skipped.
          pressCount = 0;
          for (int j = 0; j < children.size(); j++) {
            children.elementAt(j);
          }
        }
        return;
      }
      // Look for an active EditField, either the item itself or inside a BorderedItem
      boolean found = false;
      EditField input = null;
      if (!(item instanceof EditField)) {
        // Assumes every non-null child that is not an EditField is a BorderedItem; any other type
        // fails this cast.
        BorderedItem box = (BorderedItem)item;
        for (int n = 0; n < box.children.size(); n++) {
          if (box.getChild(n) instanceof EditField) {
            input = (EditField)box.getChild(n);
            if (input.useCustomColor) {
              found = true;
              break;
            }
          }
        }
      }
      else {
        input = (EditField)item;
        if (input.useCustomColor) {
          found = true;
        }
      }
      if (found) {
        // Remove the focus from field
        input.setFocused(false);
        input.hasHint = false;

        if (input.useCustomColor) {
          if (searching) {
            pressCount++;
            // Focus the first link not reached by an earlier press
            if (maxPressCount < pressCount) {
              maxPressCount = pressCount;
              searching = false;
              input.setFocused(true);
              if (callMode) {
                LayoutGroup p = MainCanvas.getInstance().getCurrentScreen();
                // No '@' means a phone number, otherwise an e-mail address
                if (input.getText().indexOf("@") == -1) {
                  p.head.setRightSoftKey("Call");
                  callRequested = true;
                  phoneNumber = input.getText();
                }
                else {
                  p.head.setRightSoftKey("Email");
                  emailRequested = true;
                  emailAddress = input.getText();
                }
              }

              return;
            }
          }
        }
      }
    }
  }

  private void activateLinkInView() {
    int totalHeight = 0;
    Widget item;
    // Reset the right softkey before looking for a link
    MainCanvas.getInstance().getCurrentScreen().head.setRightSoftKey("Back");
    for (int i = 0; i < children.size(); i++) {
      item = (Widget)children.elementAt(i);
      if (item == null) {
        continue;
      }
      totalHeight += item.height;
      // Only items whose bottom lies within the content height are considered.
      if (!(totalHeight <= this.height)) {
        continue;
      }
      // Look for an active EditField, either the item itself or inside a BorderedItem
      boolean found = false;
      EditField input = null;
      if (!(item instanceof EditField)) {
        BorderedItem box = (BorderedItem)item;
        for (int n = 0; n < box.children.size(); n++) {
          if (box.getChild(n) instanceof EditField) {
            input = (EditField)box.getChild(n);
            if (input.useCustomColor) {
              found = true;
              break;
            }
          }
        }
      }
      else {
        input = (EditField)item;
        if (input.useCustomColor) {
          found = true;
        }
      }

      if (found) {
        // Remove the focus from field
        input.setFocused(false);
        input.hasHint = false;

        if (input.useCustomColor) {
          if (searching) {
            pressCount++;
            // Go back to the link reached by the previous press, if it is in view
            if (maxPressCount == pressCount) {
              if (totalHeight > scrollOffset && totalHeight < scrollOffset + viewHeight) {
                input.setFocused(true);
                if (callMode) {
                  LayoutGroup p = MainCanvas.getInstance().getCurrentScreen();
                  // No '@' means a phone number, otherwise an e-mail address
                  if (input.getText().indexOf("@") == -1) {
                    p.head.setRightSoftKey("Call");
                    callRequested = true;
                    phoneNumber = input.getText();
                  }
                  else {
                    p.head.setRightSoftKey("Email");
                    emailRequested = true;
                    emailAddress = input.getText();
                  }
                }
                maxPressCount--;
                searching = false;
              }
            }
          }
        }
      }
    }

    // No earlier link in view: move back about one page and search again on the next press.
    if (searching) {
      scrollOffset = indexAtScrollStart();
    }
  }

  private int indexForScroll(boolean focus) {
    // Returns the pixel position of the next item to scroll to
    int totalHeight = 0;
    int viewHeight = this.viewHeight;
    for (int i = 0; i < children.size(); i++) {
      Widget child = (Widget)children.elementAt(i);
      if (child == null) {
        continue;
      }
      int staticIndent = totalHeight;
      totalHeight += child.height;
      // The item that is cut off by the bottom of the view, or ends within 2 px of it, becomes the
      // new top. The result is -1 when no item reaches that far.
      if (totalHeight > scrollOffset + viewHeight - 2) {
        // Item that does not fit in the view
        if (focus) {
          focusIndex = i;
        }
        return staticIndent;
      }
    }
    return -1;
  }

  private void loadMore() {
    if (source == null) {
      return;
    }

    int maxHeight = this.height;
    int viewHeight = this.viewHeight;
    int m = source.getRows();
    loadedCount = children.size();

    // Near the bottom of the loaded items
    boolean indentReached = false;
    // Triggers within two scroll steps of the bottom, and only while the source has rows beyond
    // the loaded window.
    if (scrollOffset + viewHeight + (scrollStep * 2) >= maxHeight) {
      indentReached = true;
    }

    // Load the next items of data from the source when we scroll down
    if (indentReached && loadedStart + loadedCount < m) {
      // Items above the view can be removed
      int removeAfter = firstVisibleIndex();
      // Total number of items loaded into container
      int loadFirst = children.size();
      // Free slots once the items above the view are removed
      int freeSlots = children.capacity() - (loadFirst - removeAfter);
      // Number of items to remove at the top
      int removeIndex = removeAfter;
      // Number of items to load at the bottom: the free slots already count the removed items
      int loadMax = freeSlots;
      // Make sure cache pool does not exceed total source
      if (loadedStart + loadedCount + loadMax > m) {
        // The window never goes past the last source row.
        loadMax = m - loadedStart - loadedCount;
      }
      // The source is asked with the old loadedStart and loadedCount, so both counters are only
      // updated after this call.
      Widget[] next = source.getItems(loadedStart, loadedCount, loadMax, true);
      loadedStart += removeIndex;
      loadedCount = loadedCount - removeIndex + loadMax;
      // Remove the items at the top
      int heightDiff = 0;
      for (int i = 0; i < removeIndex; i++) {
        Widget child = (Widget)children.elementAt(0);
        if (child == null) {
          continue;
        }
        heightDiff += child.height;
        children.removeElementAt(0);
      }
      // Add the new trailing items of data
      for (int i = 0; i < loadMax; i++) {
        children.addElement(next[i]);
      }
      setHeight(this.viewHeight);
      setWidth(contentWidth);

      // Keep the view on the same items
      scrollOffset = scrollOffset - heightDiff;
    }
  }

  private void clampScrollDown() {
    int maxHeight = this.height;
    int viewHeight = this.viewHeight;
    int scrollOffset = indexForScroll(false);
    if (scrollOffset + viewHeight >= maxHeight) {
      scrollOffset = maxHeight - viewHeight;
    }
    this.scrollOffset = scrollOffset;
  }

  private void alignToPrevious() {
    int scrollOffset = indexAtScrollStart();
    this.scrollOffset = scrollOffset;
  }

  public final void reload(boolean resetIndex) {
    if (source == null) {
      return;
    }

    // Number of items to load into view buffer
    int loadMax = source.getCols();
    // With nothing to load, the list is emptied.
    if (loadMax == 0) {
      children.removeAllElements();
      return;
    }

    Widget[] items = source.getItems(0, 0, loadMax, true);
    children.removeAllElements();
    if (editMode) {
      focusIndex = 0;
      // In edit mode the first loaded item is kept in swappedItem, and the source's own item takes
      // its slot.
      swappedItem = items[focusIndex];

      for (int i = 0; i < loadMax; i++) {
        addChild(items[i]);
      }

      LayoutGroup w = source.getItem(focusIndex);
      children.setElementAt(w, focusIndex);
      relayout();

      scrollOffset = 0;
    }
    else {
      for (int i = 0; i < loadMax; i++) {
        addChild(items[i]);
      }
    }

    // Content taller than the view needs a scroll bar
    if (height > viewHeight) {
      selectable = true;
      setWidthDeep(width - scrollBarWidth);
    }

    if (resetIndex) {
      focusIndex = 0;
      loadedStart = 0;
    }

    loadedCount = loadMax;
    setWidth(contentWidth);
    setHeight(viewHeight);
  }

  public final void resetScroll() {
    loadedStart = 0;
    scrollOffset = 0;
    setHeight(viewHeight);
    setWidth(contentWidth);
  }

  private void loadPrevious() {
    if (source == null) {
      return;
    }

    source.getRows();
    loadedCount = children.size();

    // Near the top of the loaded items
    boolean limitReached = false;
    // Triggers within two scroll steps of the top, and only while rows exist before the window.
    if (scrollOffset < scrollStep * 2) {
      limitReached = true;
    }

    // If some items above the loaded ones, load them in
    if (limitReached && loadedStart > 0) {
      int preserveIndex = lastVisibleIndex();
      // Maximum number of items that fit after removing all below the view
      int loadMax = children.capacity() - preserveIndex - 1;
      // Number of items below the view
      int removeIndex = children.size() - preserveIndex - 1;
      // Never loads more rows than there are before the window.
      if (loadedStart < loadMax) {
        loadMax = loadedStart;
      }
      Widget[] items = source.getItems(loadedStart, loadedCount, loadMax, false);
      loadedStart -= loadMax;
      loadedCount = loadedCount - removeIndex + loadMax;
      // Remove items below view
      for (int i = 1; i <= removeIndex; i++) {
        int num = children.size() - 1;
        Widget child = (Widget)children.elementAt(num);
        if (child == null) {
          continue;
        }
        children.removeElementAt(num);
      }
      // Add new items on top of view
      for (int i = 0; i < loadMax; i++) {
        children.insertElementAt(items[i], i);
      }
      setHeight(viewHeight);
      setWidth(contentWidth);
      // Keep the view on the same items
      int heightDiff = 0;
      // Heights are summed after the new items are laid out, and the offset grows by that sum so
      // the view stays on the rows it showed before.
      for (int i = 0; i < loadMax; i++) {
        heightDiff += ((Widget)children.elementAt(i)).height;
      }
      scrollOffset += heightDiff;
    }
  }

  public void onDown(int keyCode) {
    if (children.size() == 0) {
      return;
    }

    int totalHeight = 0;
    // Maximum scroll length
    int maxHeight = this.height;
    // View port size
    int viewHeight = this.viewHeight;

    // Keeps track of active item
    Widget item;
    if (selecting) {
      int oldFocus = focusIndex;  // Keep track of old focus
      if (keyRepeat) {
        // Scroll a page down and focus the first visible item
        scrollOffset = indexForScroll(false);
        if (scrollOffset + viewHeight > maxHeight) {
          scrollOffset = maxHeight - viewHeight;
        }

        int first = firstVisibleIndex();
        // After a page down, focus never stays above the first visible item.
        if (focusIndex < first) {
          focusIndex = first;
        }

        if (editMode) {
          // Put back the previously swapped item
          if (swappedItem != null) {
            children.setElementAt(swappedItem, oldFocus);
            swappedItem = null;
          }
          // Swap the focused item with the one from the source
          LayoutGroup w;
          if ((w = source.getItem(focusIndex)) != null) {
            swappedItem = (Widget)children.elementAt(focusIndex);
            head = w;
            children.setElementAt(w, focusIndex);
            relayout();
          }
        }
        else {
          head = (Widget)children.elementAt(focusIndex);
        }

        return;
      }

      // Move to the next focusable item
      boolean focusable = false;
      // With wrapAround, at least one item must be focusable, or this loop never ends. Without it,
      // the loop stops on the last index even if that item is not focusable.
      while (!focusable) {
        if (wrapAround) {
          focusIndex = ++focusIndex > children.size() - 1 ? 0 : focusIndex;
        }
        else {
          // Break the loop at the end
          focusIndex = ++focusIndex > children.size() - 1 ? children.size() - 1 : focusIndex;
          if (focusIndex == children.size() - 1) {
            break;
          }
        }
        item = getChild(focusIndex);
        if (item.focusable) {
          break;
        }
        // A BorderedItem is focusable if one of its children is
        if (item instanceof BorderedItem) {
          BorderedItem borderedItem = (BorderedItem)item;
          Enumeration e = borderedItem.children.elements();
          while (e.hasMoreElements()) {
            Widget b = (Widget)e.nextElement();
            if (b.focusable) {
              focusable = true;
              break;
            }
          }
          // Loops again unless a focusable child was found, which ends the loop through its
          // condition.
          continue;
        }
        focusable = item.focusable;
      }

      if (editMode) {
        // Only replace the focused item if changed
        if (focusIndex != oldFocus) {
          // Put back the previously swapped item
          if (swappedItem != null) {
            children.setElementAt(swappedItem, oldFocus);
            swappedItem = null;
          }
          // Swap in the item from the source
          LayoutGroup w;
          if ((w = source.getItem(focusIndex)) != null) {
            swappedItem = (Widget)children.elementAt(focusIndex);
            head = w;
            children.setElementAt(w, focusIndex);
            relayout();
          }
        }
      }
      else {  // regular item
        head = (Widget)children.elementAt(focusIndex);
      }

      // Scroll by the height of the focused item
      maxHeight = this.height;
      totalHeight = 0;
      for (int i = 0; i <= focusIndex; i++) {
        totalHeight += ((Widget)children.elementAt(i)).height;
      }
      int itemHeight = ((Widget)children.elementAt(focusIndex)).height;

      // totalHeight is the bottom of the focused item. If it fits in the first page the list stays
      // at the top, and if the item's top is past the last page the offset is clamped. Otherwise
      // the list scrolls by the item's height.
      if (totalHeight < viewHeight) {
        scrollOffset = 0;
      }
      else if (totalHeight - itemHeight > maxHeight - viewHeight) {
        scrollOffset = maxHeight - viewHeight;
      }
      else {
        scrollOffset += itemHeight;
      }
      return;
    }

    if (keyRepeat) {
      if (callMode) {
        pressCount = 0;
        searching = true;
        callRequested = false;
        emailRequested = false;
        activateNextLink();
      }
      else {
        clampScrollDown();
      }
    }
    else {  // regular scroll

      // Request more data from the source as items are scrolled
      loadMore();

      // Stop scrolling at end of view
      if (scrollOffset >= maxHeight - viewHeight) {
        if (wrapAround) {
          // Loop to first item
          scrollOffset = 0;
        }
        else {
          // Content shorter than the view has no scroll range, so the offset goes to 0 instead of
          // turning negative.
          scrollOffset = maxHeight < viewHeight ? 0 : maxHeight - viewHeight;
        }
        return;
      }

      int scrollHeight = scrollOffset;
      scrollHeight += scrollStep;

      // Example: step 16, height 300, view 120, offset 170 gives 186, and 300 - 186 is not above
      // 120, so the offset is clamped to 180.
      if (maxHeight - scrollHeight > viewHeight) {
        scrollOffset = scrollHeight;
      }
      else {
        scrollOffset = maxHeight - viewHeight;
      }
    }
  }

  public void onUp(int keyCode) {
    if (children.size() == 0) {
      return;
    }

    // Maximum scroll length
    int maxHeight = this.height;
    // View port size
    int viewHeight = this.viewHeight;

    // Keeps track of active item
    Widget item;
    if (selecting) {

      int oldFocus = focusIndex;  // Keep track of old focus
      if (keyRepeat) {
        // Scroll a page up and focus the first visible item
        scrollOffset = indexAtScrollStart();

        if (scrollOffset + viewHeight > maxHeight) {
          scrollOffset = maxHeight - viewHeight;
        }

        focusIndex = firstVisibleIndex();

        if (editMode) {
          // Put back the previously swapped item
          if (swappedItem != null) {
            children.setElementAt(swappedItem, oldFocus);
            swappedItem = null;
          }
          // Swap the focused item with the one from the source
          LayoutGroup w;
          if ((w = source.getItem(focusIndex)) != null) {
            head = w;
            swappedItem = (Widget)children.elementAt(focusIndex);
            children.setElementAt(w, focusIndex);
            relayout();
          }
        }
        else {
          head = (Widget)children.elementAt(focusIndex);
        }

        return;
      }

      // Move to the previous focusable item
      boolean focusable = false;
      while (!focusable) {
        if (wrapAround) {
          focusIndex = --focusIndex < 0 ? children.size() - 1 : focusIndex;
        }
        else {
          focusIndex = --focusIndex < 0 ? 0 : focusIndex;
          // Break the loop at the start
          if (focusIndex == 0) {
            break;
          }
        }
        item = getChild(focusIndex);
        if (item.focusable) {
          break;
        }
        // A BorderedItem is focusable if one of its children is
        if (item instanceof BorderedItem) {
          BorderedItem borderedItem = (BorderedItem)item;
          Enumeration e = borderedItem.children.elements();
          while (e.hasMoreElements()) {
            Widget b = (Widget)e.nextElement();
            if (b.focusable) {
              focusable = true;
              break;
            }
          }
          continue;
        }
        focusable = item.focusable;
      }

      if (editMode) {
        // Only replace the focused item if changed
        if (focusIndex != oldFocus) {
          // Put back the previously swapped item
          if (swappedItem != null) {
            children.setElementAt(swappedItem, oldFocus);
            swappedItem = null;
          }
          // Swap in the item from the source
          LayoutGroup w;
          if ((w = source.getItem(focusIndex)) != null) {
            head = w;
            swappedItem = (Widget)children.elementAt(focusIndex);
            children.setElementAt(w, focusIndex);
            relayout();
          }
        }
      }
      else {  // regular item
        head = (Widget)children.elementAt(focusIndex);
      }

      // Sum all heights until the selected item
      maxHeight = height;
      int top = 0;
      for (int i = 0; i < focusIndex; i++) {
        top += ((Widget)children.elementAt(i)).height;
      }

      // A negative value means the focused item ends within the first page, so the list is shown
      // from the top.
      int bottom = top + ((Widget)children.elementAt(focusIndex)).height - viewHeight;
      if (bottom < 0) {
        scrollOffset = 0;
        return;
      }

      if (top + viewHeight > maxHeight) {
        scrollOffset = maxHeight - viewHeight;
        return;
      }
      scrollOffset -= ((Widget)children.elementAt(focusIndex)).height;
      return;
    }

    if (keyRepeat) {
      if (!callMode) {
        alignToPrevious();
      }
      else {
        pressCount = 0;
        searching = true;
        callRequested = false;
        emailRequested = false;
        activateLinkInView();
        // Back at the top with no link left: reset the e-mail screen panels
        if (scrollOffset == 0) {
          if (maxPressCount == 0 && searching) {
            EmailInboxScreen w;
            w = EmailInboxScreen.getInstance();
            w.headerPanel.height = w.headerHeight;
            w.headerPanel.viewHeight = w.headerHeight;
            w.headerPanel.setHeight(w.headerHeight);
            w.headerPanel.resetScroll();

            w.bodyPanel.viewHeight = w.getContentHeight() - w.headerPanel.height - w.topBarHeight;
            w.bodyPanel.setHeight(w.getContentHeight() - w.headerPanel.height - w.topBarHeight);
            w.bodyPanel.resetScroll();

            // Remove focus when reaching start
            w.viewMenu.setKeyHeld(Canvas.DOWN, false);
            w.viewMenu.setKeyHeld(Canvas.UP, false);
            w.viewMenu.head = null;
          }
        }
      }

      return;
    }
    else {

      // Load the items from source as we scroll up
      loadPrevious();
      if (scrollOffset == 0) {
        if (wrapAround) {
          int totalHeight = this.height;
          // Wraps to the last page, or to 0 when the content fits in the view.
          scrollOffset = totalHeight - viewHeight > 0 ? totalHeight - viewHeight : 0;
        }

        return;
      }

      int scrollHeight = scrollOffset;
      if (scrollHeight - scrollStep > 0) {
        scrollHeight -= scrollStep;
        scrollOffset = scrollHeight;
      }
      else {
        scrollOffset = 0;
      }
    }
  }

  public final void setHeight(int height) {
    super.setHeight(height);

    // Content is never shorter than the view
    if (this.height <= viewHeight) {
      this.height = viewHeight;
    }
  }
}
