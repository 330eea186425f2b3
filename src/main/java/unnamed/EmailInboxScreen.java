/*
 * Shows a mail inbox as a scrolling list of sender and subject rows, fetched in pages from a
 * server, and a message view that pairs a wrapped header panel with a body panel built from
 * marked-up text. Key handlers start header requests through RequestManager, and onResult parses
 * the tab-separated reply into emailList, which stays ordered by descending id and capped at
 * Theme.emailListSize. Opening a message reuses a cached body or requests it, then builds
 * headerPanel and bodyPanel and installs viewMenu; Back or Delete returns to inboxMenu, and
 * clearView drops those panels. Soft-key menus for each view route choices through runCommand, and
 * ids deleted locally accumulate in deletedIds and are sent with later requests.
 */
package unnamed;

import com.velletia.Velletia;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

///////////////////////////////////////////////////////
// EmailInboxScreen for viewing received emails
///////////////////////////////////////////////////////
public final class EmailInboxScreen
        extends NavScreen
        implements ItemSource, ResultListener {

    // Storage for downloaded message items
    public Vector emailList;

    // Panels for the menu view and the message view
    public ScrollList viewMenu;
    public ScrollList headerPanel;
    public ScrollList bodyPanel;
    public ScrollList inboxMenu;

    // Available HTTP request types
    private int headerRequestCode = 120;
    /**
     * buildRequestBody compares its argument with these two codes to choose the action parameters;
     * any other value yields only the account parameters.
     */
    private int bodyRequestCode = 130;
    /**
     * Holds "Up" or "Down" only between an edge key press and the reply; onResult resets it to
     * empty, which buildRequestBody treats as a request for the newest page.
     */
    private String fetchDirection = "";
    /**
     * Semicolon-terminated ids of messages removed on the handset, for example "12;15;", sent as
     * the DeleteEmail parameter on header and body requests.
     */
    private String deletedIds = "";

    // UI state items
    private HighlightItem loadingForm;
    private String checkingText = "checking emails....";
    private String loadingText = "loading....";
    private String noEmailsText = "No new emails...";
    /**
     * mainCommands serves the inbox and messageCommands the open message; onSoftKey picks one by
     * the current content and shows it as the menu.
     */
    private NumberedEntry mainCommands;
    private NumberedEntry messageCommands;
    private String emptyText = "  ";
    /**
     * Keeps the inbox title bar so refreshTitle can edit it and put it back after showSubject
     * swaps topBar for the sender bar.
     */
    public BorderedItem titleBar;

    private static EmailInboxScreen instance = null;

    public int headerHeight = 0;

    // Special character markers
    private int boldStart = 28;
    private int linkStart = 29;
    private int boldEnd = 30;
    private int linkEnd = 31;

    // Count of downloaded items and flags for tracking new messages
    public int emailCount = 0;
    /**
     * Newest id seen by the previous header fetch; parseEmailList compares the head of the list
     * against it to set noNewEmails.
     */
    public int lastEmailId = 0;
    /**
     * True when the last fetch found a changed newest id or was the first fetch; onResult shows
     * the no-new-emails notice only when this is false.
     */
    public boolean noNewEmails = false;
    /**
     * Stays true until a fetch with a nonzero count finishes parsing, so that first fetch always
     * counts as bringing new mail.
     */
    public boolean firstFetch = true;

    // Private constructor for singleton
    private EmailInboxScreen(int n) {

        // buildUi runs only after the parent constructor, and key handling is switched on only
        // once the widgets exist.
        super(n);

        buildUi();

        keysEnabled = true;
    }

    // Singleton instance factory method
    public static EmailInboxScreen getInstance() {

        // Created lazily on first call with 1 passed to the parent; later calls return the same
        // screen, so its list, flags and deletedIds persist across screen switches.
        if (instance == null) {
            instance = new EmailInboxScreen(1);
        }

        return instance;
    }

    ///////////////////////////////////////////////////////
    // Method for setting up the user interface components
    ///////////////////////////////////////////////////////
    private void buildUi() {

        // An exception here is printed and stops the remaining setup; fields assigned after the
        // failing step stay null.
        try {

            // Configure global key suppression
            setKeyHeld(Canvas.KEY_NUM0, true);
            setKeyHeld(Theme.leftSoftKey, true);
            setKeyHeld(Theme.rightSoftKey, true);
            setKeyHeld(Canvas.UP, true);
            setKeyHeld(Canvas.DOWN, true);
            setKeyHeld(Canvas.FIRE, true);

            // Obtain shared image resources
            ResourceCache cache = ResourceCache.getInstance();

            // Construct the title bar component
            buildTopBar("Inbox",
                    true,
                    true,
                    null,
                    new ImageItem(cache.loadImage("/Res/icons/message.png")));

            // topBar is the bar just built; keeping this reference lets refreshTitle rewrite its
            // child 4 and restore it after showSubject replaces topBar.
            titleBar = topBar;

            // Make the software key label bar visible
            setInfoBarVisible(true);
            setLeftSoftKey("Menu");
            setRightSoftKey("Refresh");

            // Initialize empty vector for message items
            createEmailVector();

            // Create main inbox scroll list
            inboxMenu = new ScrollList(1);
            inboxMenu.editMode = true;
            inboxMenu.selecting = true;
            inboxMenu.selectable = false;
            inboxMenu.wrapAround = true;

            // Refresh title with current counts
            refreshTitle();

            // Install the inbox menu as the active content
            setupInbox(false);

            // Clear navigation key suppression on the menu
            inboxMenu.setKeyHeld(Canvas.UP, false);
            inboxMenu.setKeyHeld(Canvas.DOWN, false);

            // Create the message view menu
            viewMenu = new ScrollList(1);
            viewMenu.keyRepeat = true;
            viewMenu.setLeftSoftKey("Menu");
            viewMenu.setRightSoftKey("Back");
            viewMenu.wrapAround = true;

            // Create loading/status item
            loadingForm = new HighlightItem(1, this);
            // One status popup two thirds of the screen width shows in turn the checking, loading,
            // no-email and error texts.
            loadingForm.width = width * 2 / 3;
            loadingForm.setLeftSoftKey(Theme.cancelLabel);
            loadingForm.setRightSoftKey(Theme.okLabel);
            loadingForm.setKeyHeld(Theme.leftSoftKey, true);
            loadingForm.setKeyHeld(Theme.rightSoftKey, true);
            loadingForm.selecting = false;

            // Create inbox action menu
            mainCommands = new NumberedEntry(3, this);
            mainCommands.addEntry("Compose");
            mainCommands.addEntry("Delete");
            mainCommands.addSeparator();
            mainCommands.addEntry("About");
            mainCommands.addEntry("Exit");
            mainCommands.setAlignedPosition(0,
                    getContentHeight(),
                    36);

            mainCommands.setLeftSoftKey(Theme.okLabel);
            mainCommands.setRightSoftKey(Theme.cancelLabel);
            mainCommands.setKeyHeld(Theme.leftSoftKey, true);
            mainCommands.setKeyHeld(Theme.rightSoftKey, true);
            mainCommands.setKeyHeld(Canvas.DOWN, true);
            mainCommands.setKeyHeld(Canvas.UP, true);
            mainCommands.setKeyHeld(Canvas.FIRE, true);
            mainCommands.setKeyHeld(Canvas.KEY_NUM0, true);
            mainCommands.selecting = true;
            mainCommands.editMode = false;
            mainCommands.keyRepeat = false;
            mainCommands.selectable = false;

            // Create message view action menu
            messageCommands = new NumberedEntry(3, this);
            messageCommands.addEntry("Reply");
            messageCommands.addEntry("Forward");
            messageCommands.addEntry("Delete");

            messageCommands.setAlignedPosition(0,
                    getContentHeight(),
                    36);

            messageCommands.setLeftSoftKey(Theme.okLabel);
            messageCommands.setRightSoftKey(Theme.cancelLabel);
            messageCommands.setKeyHeld(Theme.leftSoftKey, true);
            messageCommands.setKeyHeld(Theme.rightSoftKey, true);
            messageCommands.setKeyHeld(Canvas.DOWN, true);
            messageCommands.setKeyHeld(Canvas.UP, true);
            messageCommands.setKeyHeld(Canvas.FIRE, true);
            messageCommands.setKeyHeld(Canvas.KEY_NUM0, true);
            messageCommands.selecting = true;
            messageCommands.editMode = false;
            messageCommands.keyRepeat = false;
            messageCommands.selectable = false;
        } catch (Exception exception) {

            exception.printStackTrace();
        }
    }

    /////////////////////////////////////////////////////
    // Constructs the vector used to store downloaded
    // message items
    /////////////////////////////////////////////////////
    private void createEmailVector() {

        // Sized with the same Theme.emailListSize bound that parseEmailList enforces, so a full
        // page fits without the vector growing.
        emailList = new Vector(Theme.emailListSize);
    }

    ///////////////////////////////////////////////////////
    // Loads a range of message items from the email list
    // into a block of child items for the scroll list
    ///////////////////////////////////////////////////////
    public final Widget[] getItems(int startIndex, int offset, int count, boolean forward) {

        // Fills a block of count rows from emailList for the scroll list. Going forward it reads
        // upward from startIndex plus offset; for example startIndex 4, offset 2, count 3 reads
        // elements 6, 7 and 8 in order.
        Widget[] children = new Widget[count];

        if (forward) {

            int index = startIndex + offset;

            for (int n = 0; n < count; n++) {
                children[n] = buildRow((MessageItem) emailList.elementAt(index++));
            }

            inboxMenu.initChildren();

            return children;
        }

        // Going backward the array fills from its end so rows keep list order: startIndex 5 and
        // count 3 reads elements 4, 3 and 2 into slots 2, 1 and 0.
        int index = startIndex - 1;

        for (int n = 0; n < count; n++) {
            children[count - n - 1] = buildRow((MessageItem) emailList.elementAt(index--));
        }

        inboxMenu.initChildren();

        return children;
    }

    ///////////////////////////////////////////////////////
    // Builds the inbox row for a single message showing
    // the sender name and the subject
    ///////////////////////////////////////////////////////
    private BorderedItem buildRow(MessageItem message) {

        try {

            // Builds a three-part row of sender field, vertical divider and subject field at the
            // screen width; any exception while building is printed and the row comes back null.
            BorderedItem row = new BorderedItem(3);

            // Reduce the sender address to a short display name
            String sender;

            if ((sender = message.from).indexOf("<") != -1) {

                if (sender.indexOf("<") == 0) {
                    sender = sender.substring(sender.indexOf("<") + 1, sender.indexOf(">"));
                } else {
                    sender = sender.substring(0, sender.indexOf("<"));
                }
            }

            if (sender.indexOf("@") != -1) {
                sender = sender.substring(0, sender.indexOf("@"));
            }

            EditField senderField = new EditField(sender, 9, 3);
            BorderWidget divider = new BorderWidget(row, 1, senderField.height, 9);
            EditField subjectField = new EditField(message.subject, 9, 6);

            row.addChild(senderField);
            row.addChild(divider);
            row.addChild(subjectField);

            // Grey out messages that were already read
            if (message.read) {
                senderField.useCustomColor = true;
                senderField.customColor = 0x969696;
                subjectField.useCustomColor = true;
                subjectField.customColor = 0x969696;
            }

            row.setWidth(width);
            row.width = width;
            row.topRule = true;
            row.focusable = true;

            return row;

        } catch (Exception exception) {

            exception.printStackTrace();

            return null;
        }
    }

    ///////////////////////////////////////////////////////
    // Returns a single message item widget for the
    // requested list index
    ///////////////////////////////////////////////////////
    public final LayoutGroup getItem(int index) {

        // Builds a one- or two-line panel for the message at the content list's focus index, with
        // the sender and subject side by side as in buildRow.
        LayoutGroup panel = new LayoutGroup();

        panel.applyLayout(9);

        MessageItem message =
                (MessageItem) emailList.elementAt(content.focusIndex);

        // Wrap subject and preview text into multiple display lines
        Vector wrappedSubject =
                ResourceCache.wrapTextChars(message.from,
                        Theme.defaultFont,
                        (width - ScrollList.scrollBarWidth) * 3 / 10,
                        false);

        // wrappedSubject wraps the sender and this wraps the subject, at 30 and 60 percent of the
        // width minus the scroll bar; a width of 240 with a 10-pixel bar gives 69 and 138 pixels.
        Vector wrappedPreview =
                ResourceCache.wrapTextChars(message.subject,
                        Theme.defaultFont,
                        (width - ScrollList.scrollBarWidth) * 6 / 10,
                        false);

        // Build the first row of the item
        BorderedItem topRow = new BorderedItem(3);
        topRow.topRule = true;

        // Only the first wrapped line of each text goes in the top row.
        EditField subjectField = new EditField(
                ((StringBuffer) wrappedSubject.elementAt(0)).toString(),
                9,
                3);
        BorderWidget divider = new BorderWidget(topRow, 1, subjectField.height, 9);
        EditField previewField = new EditField(
                ((StringBuffer) wrappedPreview.elementAt(0)).toString(),
                9,
                6);
        if (message.read) {
            subjectField.useCustomColor = true;
            subjectField.customColor = 0x969696;
            previewField.useCustomColor = true;
            previewField.customColor = 0x969696;
        }

        topRow.addChild(subjectField);
        topRow.addChild(divider);
        topRow.addChild(previewField);
        topRow.focusable = true;

        // When neither text wraps past one line the panel holds just the top row; otherwise a
        // second row carries each text's second line, or a single space for the side that fit.
        // Lines past the second are not shown.
        if (wrappedSubject.size() <= 1 && wrappedPreview.size() <= 1) {

            panel.initChildren();
            panel.addChild(topRow);

        } else {

            // Build a second row if additional wrapped text exists
            BorderedItem lowerRow = new BorderedItem(1);
            lowerRow.focusable = true;

            EditField subjectTail = new EditField(
                    wrappedSubject.size() > 1 ? ((StringBuffer) wrappedSubject.elementAt(1)).toString() : " ",
                    9,
                    3);
            BorderWidget divider2 = new BorderWidget(lowerRow, 1, subjectField.height, 9);
            EditField previewTail = new EditField(
                    wrappedPreview.size() > 1 ? ((StringBuffer) wrappedPreview.elementAt(1)).toString() : " ",
                    9,
                    6);

            lowerRow.addChild(subjectTail);
            lowerRow.addChild(divider2);
            lowerRow.addChild(previewTail);

            lowerRow.width = width - ScrollList.scrollBarWidth;
            lowerRow.setWidth(width - ScrollList.scrollBarWidth);
            lowerRow.focusable = true;

            panel.initChildren();
            panel.addChild(topRow);
            panel.addChild(lowerRow);
        }

        // When the list is taller than its view, the panel leaves scrollBarWidth free at the side;
        // otherwise it spans the full width.
        if (inboxMenu.height > inboxMenu.viewHeight) {
            panel.width = (width - ScrollList.scrollBarWidth);
            panel.setWidthDeep(width - ScrollList.scrollBarWidth);
        } else {
            panel.width = width;
            panel.setWidthDeep(width);
        }

        panel.focusable = true;

        return panel;
    }

    ///////////////////////////////////////////////////////
    // Returns the current row count for the item source
    ///////////////////////////////////////////////////////
    public final int getRows() {

        // Reports the list size only while the inbox is the content; in the message view it
        // returns -1.
        if (content == inboxMenu) {
            return emailList.size();
        }

        return -1;
    }

    ///////////////////////////////////////////////////////
    // Returns the number of columns for grid positioning
    ///////////////////////////////////////////////////////
    public final int getCols() {

        // Reports the list size whichever view is shown.
        return emailList.size();
    }

    ///////////////////////////////////////////////////////
    // Loads the selected message body or starts a server
    // request for it
    ///////////////////////////////////////////////////////
    private void loadBody() {

        // A cached non-empty body opens at once with fresh header and body panels; a null or empty
        // body starts request 105, and onResult later builds the same view from the reply.
        MessageItem message =
                (MessageItem) emailList.elementAt(inboxMenu.focusIndex);

        if (message.body != null && message.body.length() != 0) {

            headerPanel = new ScrollList(1);
            bodyPanel = new ScrollList(1);
            bodyPanel.wrapAround = true;

            // Order matters: buildBodyView sizes the body from headerPanel.height, set by
            // buildMessageView, and showViewMenu then adds both panels to viewMenu.
            buildMessageView();
            buildBodyView(message.body);
            showViewMenu();

        } else {

            startRequest(105);
        }
    }

    ///////////////////////////////////////////////////////
    // Installs or refreshes the inbox scroll list
    ///////////////////////////////////////////////////////
    private void setupInbox(boolean reuse) {

        // With reuse false a new list is built, installed as content and bound to this screen as
        // its item source; with reuse true, as after a header fetch, the existing list only
        // reloads.
        if (!reuse) {

            inboxMenu = new ScrollList(1);
            inboxMenu.editMode = true;
            inboxMenu.selecting = true;
            inboxMenu.selectable = false;
            inboxMenu.wrapAround = true;

            setContent(inboxMenu, true);
            inboxMenu.setWidth(screenWidth);
            inboxMenu.source = this;
        }

        inboxMenu.reload(reuse);

        // Both indexes are recomputed after every reload; with no rows, rightCommandIndex becomes
        // -1.
        inboxMenu.leftCommandIndex = 0;
        inboxMenu.rightCommandIndex = inboxMenu.children.size() - 1;
    }

    ///////////////////////////////////////////////////////
    // Event handling methods
    ///////////////////////////////////////////////////////
    public final void onFire(int nKeyCode) {

        // With no messages nothing opens, which keeps loadBody from reading an empty list.
        if (emailList.size() == 0) {
            return;
        }

        loadBody();
    }

    public final void onLeft(int nKeyCode) {

        // Left and right reach the parent only in the inbox; in the message view they are ignored.
        if (content == inboxMenu) {
            super.onLeft(nKeyCode);
        }
    }

    public final void onRight(int nKeyCode) {

        if (content == inboxMenu) {
            super.onRight(nKeyCode);
        }
    }

    public final void onDown(int nKeyCode) {

        // In the message view the first Down hides the header by shrinking it to zero height,
        // gives the body the whole content area below the top bar, and points viewMenu's head at
        // the body panel.
        if (content == viewMenu) {

            // Transfer focus from the header panel to the body panel
            headerPanel.viewHeight = 0;
            headerPanel.setHeight(0);
            headerPanel.resetScroll();

            bodyPanel.viewHeight = getContentHeight() - topBarHeight;
            bodyPanel.setHeight(getContentHeight() - topBarHeight);
            bodyPanel.resetScroll();

            viewMenu.setKeyHeld(Canvas.DOWN, true);
            viewMenu.setKeyHeld(Canvas.UP, true);
            viewMenu.head = bodyPanel;

            return;
        }

        // On the last row, Down asks the server for the page after the lowest id held instead of
        // moving focus.
        if (inboxMenu.focusIndex == inboxMenu.children.size() - 1) {

            fetchDirection = "Down";
            startRequest(100);

            return;
        }

        inboxMenu.onDown(nKeyCode);
    }

    public final void onUp(int nKeyCode) {

        // Up is ignored in the message view, so a hidden header stays hidden until the view is
        // rebuilt.
        if (content == viewMenu) {
            return;
        }

        // On the first row, Up asks for the page before the highest id held.
        if (inboxMenu.focusIndex == 0) {

            fetchDirection = "Up";
            startRequest(100);

            return;
        }

        inboxMenu.onUp(nKeyCode);
    }

    public final void onBack() {

        // Refresh from the inbox or leave the message view
        if (content == inboxMenu) {

            // fetchDirection is empty here after any finished reply, so this refresh asks for the
            // newest page.
            startRequest(100);

            return;
        }

        // With any content other than the inbox or the message view, back is ignored.
        if (content != viewMenu) {
            return;
        }

        MessageItem message =
                (MessageItem) emailList.elementAt(inboxMenu.focusIndex);

        // A phone number chosen in the body is handled first, then a chosen address, and only then
        // a plain return to the inbox.
        if (bodyPanel.callRequested) {

            // Transfer phone number to the call screen
            String phoneNumber = bodyPanel.phoneNumber;
            StringBuffer cleaned = new StringBuffer();

            // Keeps only ASCII digits, codes 48 to 57, so "(12) 34-56" becomes "123456"; the same
            // digits fill both the call and SMS targets.
            for (int n = 0; n < phoneNumber.length(); n++) {

                if (phoneNumber.charAt(n) > 47 && phoneNumber.charAt(n) < 58) {
                    cleaned.append(phoneNumber.charAt(n));
                }
            }

            CallSmsScreen.getInstance().setCallTo(cleaned.toString());
            CallSmsScreen.getInstance().setSmsTo(cleaned.toString());

            // The three flags are raised only when the call screen was not already in call mode.
            if (!CallSmsScreen.getInstance().callModeSelected) {

                CallSmsScreen.getInstance().callModeSelected = true;
                CallSmsScreen.getInstance().smsResetNeeded = true;
                CallSmsScreen.getInstance().callResetNeeded = true;
            }

            CallSmsScreen.getInstance().selectCall();
            MainCanvas.getInstance().currentScreen = 0;

            return;
        }

        if (bodyPanel.emailRequested) {

            // Transfer the selected address to the compose screen
            ComposeEmailScreen panel =
                    ComposeEmailScreen.getInstance();

            // The address goes into a cleared compose form opened in forward mode, with this
            // screen recorded as the place to return to.
            panel.returnScreenId = screenId;
            panel.clearFields();

            String address = bodyPanel.emailAddress;

            panel.setToAddress(address);
            panel.handleMenuCommand(ComposeEmailScreen.CMD_FORWARD);

            MainCanvas.getInstance().currentScreen = 7;

            return;
        }

        // Leaving a message marks it read and rebuilds only its own row at the focus index, so the
        // grey colour shows without reloading the list.
        if (!message.read) {

            // Mark the current message as read
            message.read = true;
            BorderedItem item = buildRow(message);

            inboxMenu.setChild(
                    item,
                    inboxMenu.focusIndex);
        }

        // Back in the inbox the title recounts unread messages, and clearView drops the message
        // panels.
        setContent(inboxMenu, true);

        refreshTitle();
        clearView();
    }

    public final void onSoftKey(int nKeyCode) {

        // With no menu open, the soft key opens the command menu for the current view at its full
        // height; with a menu open, the parent handles the key.
        if (content == viewMenu) {

            if (menu == null) {

                messageCommands.viewHeight = messageCommands.height;
                messageCommands.setAlignedPosition(2,
                        getContentHeight(),
                        36);

                menu = messageCommands;

                return;
            }

            super.onSoftKey(nKeyCode);

            return;
        }

        if (content == inboxMenu) {

            if (menu == null) {

                mainCommands.viewHeight = mainCommands.height;
                mainCommands.setAlignedPosition(2,
                        getContentHeight(),
                        36);

                menu = mainCommands;

                return;
            }

            super.onSoftKey(nKeyCode);

            return;
        }

        super.onSoftKey(nKeyCode);
    }

    public final void keyRepeated(int nKeyCode) {

        // The right soft key closes any open menu without running a command.
        if (nKeyCode == Theme.rightSoftKey) {

            menu = null;

            return;
        }

        // Handle command selection shortcuts
        if (nKeyCode == Theme.leftSoftKey || nKeyCode == Canvas.FIRE) {

            // In the message view the menu has no separator, so its focus index is the command id.
            if (content == viewMenu) {

                runCommand(messageCommands.focusIndex);

                return;
            }

            if (content == inboxMenu) {

                // Inbox focus 0 and 1 pass unchanged; higher focus indexes step past the
                // separator, so focus 3 runs command 2 (About) and focus 4 runs command 3 (Exit).
                if (mainCommands.focusIndex < 2) {

                    runCommand(mainCommands.focusIndex);

                    return;
                }

                runCommand(mainCommands.focusIndex - 1);
            }

            return;
        }

        // The digit keys '1' to '9' map straight to commands 0 to 8 with no
        // shift. Digits past the last command do nothing.
        if (nKeyCode >= Canvas.KEY_NUM1 && nKeyCode <= Canvas.KEY_NUM9) {

            runCommand(nKeyCode - Canvas.KEY_NUM1);
        }
    }

    //////////////
    // Run Command
    //////////////
    private void runCommand(int nId) {

        // Every command first closes the menu; ids are read against the current content, so one
        // number means different actions in the inbox and in the message view.
        menu = null;

        if (content == viewMenu) {

            if (nId == 0) {

                // Reply to the current message
                MessageItem message = null;
                ComposeEmailScreen compose = ComposeEmailScreen.getInstance();
                message = (MessageItem) emailList.elementAt(inboxMenu.focusIndex);

                if (message.from.indexOf("<") == -1) {

                    compose.setToAddress(message.from);

                } else {

                    int start = message.from.indexOf("<") + 1;
                    int end = message.from.indexOf(">");
                    compose.setToAddress(message.from.substring(start,
                            end));
                }

                // The subject gets "Re:" with no space, and unlike Forward this path does not call
                // clearFields before filling the form.
                compose.setSubject("Re:" + message.subject);
                compose.appendBodyText(message.body);
                compose.handleMenuCommand(ComposeEmailScreen.CMD_REPLY);
                compose.returnScreenId = screenId;
                MainCanvas.getInstance().currentScreen = 7;

            } else if (nId == 1) {

                // Forward the current message
                ComposeEmailScreen compose =
                        ComposeEmailScreen.getInstance();

                // Forward clears the form and copies subject and body, leaving the address empty.
                compose.clearFields();

                MessageItem message =
                        (MessageItem) emailList.elementAt(inboxMenu.focusIndex);

                compose.setSubject(message.subject);
                compose.appendBodyText(message.body);
                compose.handleMenuCommand(ComposeEmailScreen.CMD_FORWARD);
                compose.returnScreenId = screenId;
                MainCanvas.getInstance().currentScreen = 7;

            } else if (nId == 2) {

                // Delete the current message
                if (emailList.size() == 0) {
                    return;
                }

                MessageItem message =
                        (MessageItem) emailList.elementAt(inboxMenu.focusIndex);

                // The removed id is queued in deletedIds for the next request; focus returns to
                // the first row and the list reloads before the inbox is shown, so no row points
                // past the shortened list.
                emailList.removeElementAt(inboxMenu.focusIndex);

                deletedIds = deletedIds + message.id + ";";

                inboxMenu.focusIndex = 0;
                inboxMenu.reload(false);
                setContent(inboxMenu, true);
                refreshTitle();
                clearView();
            }

            return;
        }

        if (content == inboxMenu) {

            if (nId == 0) {

                // Open the compose email screen
                MainCanvas.getInstance();

                // Compose is looked up through screen id 7, the same id set as currentScreen
                // below.
                ComposeEmailScreen compose =
                        (ComposeEmailScreen) MainCanvas.screenForId(7);

                compose.returnScreenId = screenId;
                compose.clearFields();
                compose.handleMenuCommand(ComposeEmailScreen.CMD_NEW_EMAIL);

                MainCanvas.getInstance().currentScreen = 7;

            } else if (nId == 1) {

                // Delete the current message from the inbox
                if (emailList.size() == 0) {
                    return;
                }

                MessageItem message =
                        (MessageItem) emailList.elementAt(inboxMenu.focusIndex);

                // The same steps as the message-view delete, applied to the row focused in the
                // inbox.
                emailList.removeElementAt(inboxMenu.focusIndex);

                deletedIds = deletedIds + message.id + ";";

                inboxMenu.focusIndex = 0;
                inboxMenu.reload(false);
                setContent(inboxMenu, true);
                refreshTitle();
                clearView();

            } else if (nId == 2) {

                // Open the about screen
                AboutScreen.getInstance();

                MainCanvas.getInstance().currentScreen = 9;

            } else if (nId == 3) {

                // Exit the application
                Velletia.instance.destroyApp(false);
            }
        }
    }

    public final void keyReleased(int nKeyCode) {

        // Only releasing a soft key or fire closes the menu.
        if (nKeyCode != Theme.leftSoftKey
                && nKeyCode != Theme.rightSoftKey
                && nKeyCode != Canvas.FIRE) {
            return;
        }

        menu = null;
    }

    ///////////////////////////////////////////////////////
    // Build the message view header panel
    ///////////////////////////////////////////////////////
    private void buildMessageView() {

        // Rebuilds the header for the focused message as wrapped subject lines, a date line and a
        // one-pixel rule, with the panel's height fixed to their sum.
        if (headerPanel == null) {
            headerPanel = new ScrollList(1);
        }

        headerPanel.clear();
        // headerHeight adds up the header's line heights and becomes the header panel's fixed
        // height.
        headerHeight = 0;

        MessageItem message =
                (MessageItem) emailList.elementAt(inboxMenu.focusIndex);
        Widget subject = null;

        // Wrap the subject across display lines
        Vector wrappedSubject =
                ResourceCache.wrapTextChars("subject : " + message.subject,
                        Theme.defaultFont,
                        width - ScrollList.scrollBarWidth,
                        true);

        // Each wrapped line becomes its own field; two 14-pixel subject lines, a 14-pixel date
        // line and the 2 added for the rule make headerHeight 44.
        for (int n = 0; n < wrappedSubject.size(); n++) {

            subject = new EditField(((StringBuffer) wrappedSubject.elementAt(n)).toString());

            headerHeight += subject.height;
            headerPanel.addChild(subject);
        }

        // Format and add the date line
        Calendar now = Calendar.getInstance();
        Calendar sentDate = Calendar.getInstance();

        // timestamp is in milliseconds, as parseEmailList stores it, and both calendars use the
        // default time zone.
        Date sentAt = new Date(message.timestamp);
        sentDate.setTime(sentAt);

        int currentYear = now.get(Calendar.YEAR);
        int sentYear = sentDate.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        int sentMonth = sentDate.get(Calendar.MONTH) + 1;
        int currentDay = now.get(Calendar.DAY_OF_MONTH);
        int sentDay = sentDate.get(Calendar.DAY_OF_MONTH);
        now.get(Calendar.HOUR_OF_DAY);
        int sentHour = sentDate.get(Calendar.HOUR_OF_DAY);
        now.get(Calendar.MINUTE);
        int sentMinute = sentDate.get(Calendar.MINUTE);
        String minuteText = "" + sentMinute;

        // Minutes below 10 get a leading zero, so hour 9 and minute 5 show as "9:05".
        if (sentMinute >= 0 && sentMinute < 10) {
            minuteText = "0" + sentMinute;
        }

        String fullDate = sentDay + " " + sentMonth;
        String displayDate = null;

        // A message sent today shows only its time; any other day shows day, short month name and
        // year, so day 3 of month 3 gives "date : 3 Mar, " followed by the year.
        if (sentYear == currentYear
                && sentMonth == currentMonth
                && sentDay == currentDay) {

            displayDate = "date : " + sentHour + ":" + minuteText;

        } else {

            displayDate = "date : " + sentDay + " " + monthName(sentMonth) + ", " + sentYear;
        }

        subject = new EditField(displayDate);
        headerHeight += subject.height;
        headerPanel.addChild(subject);

        // Draw a rule between the header and body
        subject = new BorderWidget(this, width, 1, 0);
        ((BorderWidget) subject).forceBottomLine = true;
        subject.height = 1;
        headerHeight += 2;

        headerPanel.addChild(subject);

        headerPanel.width = width;
        headerPanel.contentWidth = width;
        headerPanel.setWidth(width);
        // Height and view height both equal headerHeight, so the header shows in full and does not
        // scroll.
        headerPanel.height = headerHeight;
        headerPanel.viewHeight = headerHeight;
        headerPanel.setHeight(headerHeight);
        headerPanel.resetScroll();
        headerPanel.keyRepeat = false;
        headerPanel.selecting = false;
        headerPanel.selectable = false;
    }

    ///////////////////////////////////////////////////////
    // Build the message view body content panel
    ///////////////////////////////////////////////////////
    private void buildBodyView(String body) {

        // Wraps the body to the screen width less two scroll bar widths, then splits each wrapped
        // line at marker pairs into plain and styled fields.
        if (bodyPanel == null) {
            bodyPanel = new ScrollList(1);
        }

        bodyPanel.clear();
        bodyPanel.wrapAround = true;

        // Tokenize the raw body text
        Vector tokens = new Vector();
        String escapedValue = null;
        Vector wrappedLines = null;

        try {

            // If wrapping throws, the blank emptyText is wrapped instead so the panel still gets a
            // line.
            wrappedLines = ResourceCache.wrapText(body,
                    screenWidth - (ScrollList.scrollBarWidth * 2),
                    Theme.defaultFont);

        } catch (Exception exception) {

            wrappedLines = ResourceCache.wrapText(emptyText,
                    screenWidth - (ScrollList.scrollBarWidth * 2),
                    Theme.defaultFont);
        }

        EditField field = null;

        bodyPanel.initChildren();

        for (int n = 0; n < wrappedLines.size(); n++) {

            tokens = new Vector();

            String line = wrappedLines.elementAt(n).toString();
            int cursor = 0;
            int boldIndex = -1;
            int linkIndex = -1;

            // Each pass consumes text from cursor: a complete bold pair is looked for first, then
            // a link pair; a start code with no end code leaves the rest of the line as plain
            // text. A 12-character line with linkStart at 4 and linkEnd at 8 gives plain [0,4),
            // styled [5,8), then plain [9,12).
            while (cursor < line.length()) {

                boldIndex = line.indexOf(boldStart, cursor);

                if (boldIndex != -1) {

                    int endBoldIndex = line.indexOf(boldEnd, boldIndex);

                    if (endBoldIndex != -1) {

                        if (boldIndex > 0) {

                            escapedValue = line.substring(cursor, boldIndex);

                            tokens.addElement(new EditField(escapedValue, 8));
                        }

                        escapedValue = line.substring(boldIndex + 1, endBoldIndex);

                        // Bold and link runs get the same field style and blue colour, and the
                        // marker characters themselves are left out.
                        field = new EditField(escapedValue, 72);
                        field.useCustomColor = true;
                        field.customColor = Theme.colorBlue;

                        tokens.addElement(field);

                        cursor = endBoldIndex + 1;

                    } else {

                        escapedValue = line.substring(cursor, line.length());

                        tokens.addElement(new EditField(escapedValue, 8));

                        cursor = line.length();
                    }

                    continue;
                }

                linkIndex = line.indexOf(linkStart, cursor);

                if (linkIndex != -1) {

                    int endLinkIndex = line.indexOf(linkEnd, linkIndex);

                    if (endLinkIndex != -1) {

                        if (linkIndex > 0) {

                            escapedValue = line.substring(cursor, linkIndex);

                            tokens.addElement(new EditField(escapedValue, 8));
                        }

                        escapedValue = line.substring(linkIndex + 1, endLinkIndex);

                        field = new EditField(escapedValue, 72);
                        field.useCustomColor = true;
                        field.customColor = Theme.colorBlue;

                        tokens.addElement(field);

                        cursor = endLinkIndex + 1;

                    } else {

                        escapedValue = line.substring(cursor, line.length());

                        tokens.addElement(new EditField(escapedValue, 8));

                        cursor = line.length();
                    }

                    continue;
                }

                escapedValue =
                        line.substring(cursor,
                                line.length());

                tokens.addElement(new EditField(escapedValue, 8));

                cursor = line.length();
            }

            // A line with one token is added as a bare field; several tokens sit side by side in
            // one row set to the screen width.
            if (tokens.size() == 1) {

                bodyPanel.addChild((EditField) tokens.elementAt(0));

            } else {

                BorderedItem row = new BorderedItem(1);

                for (int s = 0; s < tokens.size(); s++) {
                    row.addChild((EditField) tokens.elementAt(s));
                }

                row.setWidth(screenWidth);

                bodyPanel.addChild(row);
            }
        }

        emailList.elementAt(inboxMenu.focusIndex);

        bodyPanel.width = screenWidth;
        bodyPanel.contentWidth = screenWidth;
        bodyPanel.setWidth(screenWidth);
        // The body takes the content height left after the top bar and the header; it is
        // selectable, and onBack later reads its callRequested and emailRequested flags.
        bodyPanel.viewHeight = getContentHeight() - headerPanel.height - topBarHeight;
        bodyPanel.setHeight(getContentHeight() - headerPanel.height - topBarHeight);
        bodyPanel.resetScroll();
        bodyPanel.selecting = false;
        bodyPanel.keyRepeat = true;
        bodyPanel.callMode = true;
        bodyPanel.selectable = true;
    }

    ///////////////////////////////////////////////////////
    // Show the message view menu with the current
    // header and body panels
    ///////////////////////////////////////////////////////
    private void showViewMenu() {

        // viewMenu is recreated when clearView has dropped it, and the top bar switches to the
        // sender before the menu is installed.
        if (viewMenu == null) {
            viewMenu = new ScrollList(1);
        }

        showSubject();

        viewMenu.selecting = false;
        viewMenu.setKeyHeld(Canvas.DOWN, false);
        viewMenu.setKeyHeld(Canvas.UP, false);

        setContent(viewMenu);
        viewMenu.clear();
        viewMenu.addChild(headerPanel);
        viewMenu.addChild(bodyPanel);
        // head is null so the view starts with the header shown; onDown later points it at the
        // body panel.
        viewMenu.head = null;
        viewMenu.width = width;
        viewMenu.contentWidth = width;
        viewMenu.setHeight(getContentHeight() - topBarHeight);
        viewMenu.viewHeight = getContentHeight() - topBarHeight;
        viewMenu.setLeftSoftKey("Menu");
        viewMenu.setRightSoftKey("Back");
    }

    ///////////////////////////////////////////////////////
    // Clear the temporary message panels used by the
    // message view menu
    ///////////////////////////////////////////////////////
    private void clearView() {

        // Dropping the three panels means the next open builds fresh ones, and showViewMenu
        // recreates viewMenu.
        headerPanel = null;
        bodyPanel = null;
        viewMenu = null;

        //noinspection CallToSystemGC
        System.gc();
    }

    /////////////////////////////////////////////////////
    // Refresh the inbox title with the number of unread
    // and total messages
    /////////////////////////////////////////////////////
    private void refreshTitle() {

        // Counts unread entries for the caption; five messages with two unread give "Inbox 2/5".
        int newMessages = 0;
        int totalMessages = emailList.size();

        for (int n = 0; n < emailList.size(); n++) {

            if (!((MessageItem) emailList.elementAt(n)).read) {
                newMessages++;
            }
        }

        String caption = "Inbox " + newMessages + "/" + totalMessages;
        EditField titleField =
                (EditField) titleBar.getChild(4);

        // The replacement field keeps the old child's layout flags, and its width is the caption's
        // pixel width in the default font, so longer counts widen it.
        int style = titleField.layoutFlags;

        titleField = new EditField(caption, style, EditField.defaultFont.stringWidth(caption));

        titleBar.setChild(titleField, 4);
        titleBar.setWidth(screenWidth);

        // Putting titleBar back as topBar undoes showSubject, which swapped in the sender bar for
        // the message view.
        topBar = titleBar;
    }

    /////////////////////////////////////////////////////
    // Replace the inbox title with the sender of the
    // current message
    /////////////////////////////////////////////////////
    private void showSubject() {

        // The full sender string, not the shortened name from buildRow, becomes the only child of
        // a new bar.
        MessageItem message =
                (MessageItem) emailList.elementAt(inboxMenu.focusIndex);

        BorderedItem subjectBar = new BorderedItem(1);

        subjectBar.addChild(new EditField(message.from, 9, 7));

        subjectBar.setWidth(screenWidth);

        topBar = subjectBar;
    }

    /////////////////////////////////////////////////////
    // Convert a month number (1 to 12) to an abbreviated
    // month name string
    /////////////////////////////////////////////////////
    private static String monthName(int month) {

        // Values outside 1 to 12 return the empty string; callers pass Calendar.MONTH plus one,
        // which stays in range.
        String label = "";

        switch (month) {

            case 1:
                label = "Jan";
                break;
            case 2:
                label = "Feb";
                break;
            case 3:
                label = "Mar";
                break;
            case 4:
                label = "Apr";
                break;
            case 5:
                label = "May";
                break;
            case 6:
                label = "Jun";
                break;
            case 7:
                label = "Jul";
                break;
            case 8:
                label = "Aug";
                break;
            case 9:
                label = "Sep";
                break;
            case 10:
                label = "Oct";
                break;
            case 11:
                label = "Nov";
                break;
            case 12:
                label = "Dec";
                break;
            default:
                break;
        }

        return label;
    }

    ///////////////////////////////////////////////////////
    // Start a request
    ///////////////////////////////////////////////////////
    private void startRequest(int mode) {

        // Mode 100 requests a page of headers and mode 105 the body of the focused message; each
        // shows its status text in loadingForm as the menu until onResult replaces it. Any other
        // mode only frees memory.
        MainCanvas.getInstance().transitionImage = null;

        //noinspection CallToSystemGC
        System.gc();

        AppSettings.getInstance();

        // Request for email header list
        if (mode == 100) {

            loadingForm.clear();
            setWrappedText(loadingForm,
                    checkingText,
                    8,
                    loadingForm.width,
                    HighlightItem.BUTTONS_OK);

            loadingForm.contentWidth = loadingForm.width;

            menu = loadingForm;

            RequestManager requestManager = RequestManager.getInstance();

            // setTarget records this screen with the mode, and onResult acts on request id 100 for
            // headers and 105 for a body.
            requestManager.setTarget(this, 100);
            requestManager.requestType = 1030;
            requestManager.startRequest(Theme.serverUrl,
                    buildRequestBody(headerRequestCode),
                    this,
                    100,
                    HttpRequest.METHOD_POST);

        } else if (mode == 105) {

            // Request for the email body content
            loadingForm.clear();

            setWrappedText(loadingForm,
                    loadingText,
                    8,
                    loadingForm.width,
                    HighlightItem.BUTTONS_OK);

            loadingForm.contentWidth = loadingForm.width;

            menu = loadingForm;

            RequestManager requestManager = RequestManager.getInstance();

            requestManager.setTarget(this, 105);
            requestManager.requestType = 1035;
            requestManager.startRequest(Theme.serverUrl,
                    buildRequestBody(bodyRequestCode),
                    this,
                    100,
                    HttpRequest.METHOD_POST);
        }
    }

    ///////////////////////////////////////////////////////
    // Builds the complete request body for the inbox
    // server request
    ///////////////////////////////////////////////////////
    private String buildRequestBody(int action) {

        // Every request carries the version, the account name, its encrypted form and the name's
        // length; header and body requests then add their own action fields and the pending
        // deletions.
        StringBuffer body = new StringBuffer();

        AppSettings settings = null;

        // Encrypted form of the account id
        settings = AppSettings.getInstance();

        String encryptedName = StringEncrypter.encrypt(settings.password, settings.name, 16);

        appendParam(body, "Version", Velletia.Version);
        appendParam(body, "VelletiaID", settings.name);
        appendParam(body, "VelletiaIDEn", encryptedName);
        appendParam(body, "VelletiaIDEnLength", "" + settings.name.length());

        // Append configuration for an email header request
        if (action == headerRequestCode) {

            appendParam(body, "Action", "getemailheader");
            // Count uses Theme.emailListSize, the same bound that caps emailList in parseEmailList.
            appendParam(body, "Count", "" + Theme.emailListSize);

            // An empty list or no direction asks for the newest page; Up sends the first, highest
            // id and Down the last, lowest id, matching the descending order parseEmailList keeps.
            if (emailList.size() == 0) {

                appendParam(body, "StartId", "");
                appendParam(body, "Direction", "");

            } else if (fetchDirection.length() == 0 || fetchDirection == "") {

                emailList.firstElement();

                appendParam(body, "StartId", "");
                appendParam(body, "Direction", "");

            } else if (fetchDirection.equals("Up")) {

                MessageItem message = null;

                message = (MessageItem) emailList.firstElement();

                appendParam(body, "StartId", "" + message.id);
                appendParam(body, "Direction", "Up");

            } else if (fetchDirection.equals("Down")) {

                MessageItem message = null;

                message = (MessageItem) emailList.lastElement();

                appendParam(body, "StartId", "" + message.id);
                appendParam(body, "Direction", "Down");
            }

            appendParam(body, "DeleteEmail", deletedIds);

            // Append configuration for an email body request
        } else if (action == bodyRequestCode) {

            MessageItem message = null;

            appendParam(body, "Action", "getemailbody");

            // The body request names the focused message by id, and onResult stores the reply on
            // the entry focused when it arrives, so focus must not move while it runs.
            message = (MessageItem) emailList.elementAt(inboxMenu.focusIndex);

            appendParam(body, "EmailId", "" + message.id);
            appendParam(body, "DeleteEmail", deletedIds);
        }

        return body.toString();
    }

    ///////////////////////////////////////////////////////
    // Callback from the request manager for receiving
    // response data
    ///////////////////////////////////////////////////////
    public final void onResult(int requestId,
                               int statusCode,
                               String statusText,
                               byte[] payload) {

        // Any reply first closes the loading popup and clears fetchDirection, so a later refresh
        // asks for the newest page again.
        MainCanvas.getInstance().transitionImage = null;

        ResourceCache.getInstance();

        menu = null;
        fetchDirection = "";

        //noinspection CallToSystemGC
        System.gc();

        if (statusCode != 200) {

            // A failed request shows its message and leaves the inbox as it is
            loadingForm.clear();
            setWrappedText(loadingForm,
                    statusText,
                    8,
                    loadingForm.width,
                    HighlightItem.BUTTONS_OK);

            loadingForm.contentWidth = loadingForm.width;
            menu = loadingForm;

        } else if (requestId == 100) {

            // A header reply is merged into emailList, the title is recounted and the existing
            // list reloads in place; the notice appears only when noNewEmails is false.
            parseEmailList(statusText);
            refreshTitle();
            setupInbox(true);

            if (!noNewEmails) {

                loadingForm.clear();
                setWrappedText(loadingForm,
                        noEmailsText,
                        8,
                        loadingForm.width,
                        HighlightItem.BUTTONS_OK);

                loadingForm.contentWidth = loadingForm.width;
                menu = loadingForm;
            }

        } else if (requestId == 105) {

            // Drop cached bodies when memory runs low
            if (Runtime.getRuntime().freeMemory() < 2048L) {

                // Clearing every cached body means later opens fetch from the server again; the
                // reply just received is then stored on the focused message.
                for (int n = 0; n < emailList.size(); n++) {

                    ((MessageItem) emailList.elementAt(n)).body = null;
                }
            }

            MessageItem message =
                    (MessageItem) emailList.elementAt(inboxMenu.focusIndex);

            // An empty reply stores a placeholder, so loadBody later finds a non-empty body and
            // does not request it again.
            if (statusText == null || statusText.length() == 0) {
                message.body = "no email body content";
            } else {
                message.body = statusText;
            }

            buildMessageView();
            buildBodyView(message.body);
            showViewMenu();
        }

        MainCanvas.getInstance().repaint();
    }

    ///////////////////////////////////////////////////////
    // Parse the returned email list and merge new items
    // into the stored email vector
    ///////////////////////////////////////////////////////
    private void parseEmailList(String input) {

        // Reads a count line and then that many entries, merging each into emailList. With no
        // newline at all, emailCount keeps its previous value and parsing starts at index 0; a
        // non-numeric count throws out of the method.
        MessageItem message = null;
        int index = 0;
        int end;
        String value = null;

        // Obtain the email count from the first line
        if ((end = input.indexOf('\n', 0)) != -1) {
            emailCount = Integer.parseInt(input.substring(0, end));
            index = end + 1;
        }

        // A zero count returns before the newest-id check with noNewEmails false, so the notice
        // shows; firstFetch keeps its previous value.
        if (emailCount == 0) {
            noNewEmails = false;
            return;
        }

        // Each entry holds tab separated id, sender, an unused field, subject and time
        for (int e = 0; e < emailCount; e++) {

            message = new MessageItem();
            // A missing tab leaves end at -1, so substring throws and the entry is skipped without
            // moving index, and each remaining pass then fails the same way.
            end = input.indexOf('\t', index);

            try {
                value = input.substring(index, end);
            } catch (Exception exception) {

                continue;
            }

            // The id must parse as an int; a non-numeric id throws out of the method.
            message.id = Integer.parseInt(value);

            index = end + 1;
            end = input.indexOf('\t', index);

            // A missing sender or subject field takes a fixed error text, and because end was -1
            // the next search restarts from index 0.
            try {
                value = input.substring(index, end);
            } catch (Exception exception) {
                value = "error from info";
            }

            message.from = value;

            index = end + 1;
            end = input.indexOf('\t', index);

            try {
                // The third field is stepped over and its value is not kept.
                input.substring(index, end);
            } catch (Exception exception) {
            }

            index = end + 1;
            end = input.indexOf('\t', index);

            try {
                value = input.substring(index, end);
            } catch (Exception exception) {
                value = "error subject info";
            }

            // An empty subject becomes "no subject".
            if (value != "" && value.length() != 0) {
                message.subject = value;
            } else {
                message.subject = "no subject";
            }

            index = end + 1;
            end = input.indexOf('\n', index);

            try {

                // Times arrive in seconds and become milliseconds by appending three zeros, so
                // "12" becomes 12000; an unreadable value takes the current time instead.
                message.timestamp = Long.parseLong(input.substring(index, end) + "000");

            } catch (Exception exception) {

                message.timestamp = Long.parseLong("" + System.currentTimeMillis());
            }

            index = end + 1;

            // lastEmailId is set when a message goes into an empty list and after each fetch.
            // Later fetches compare the newest id against this value.
            if (emailList.size() == 0) {

                emailList.addElement(message);
                lastEmailId = message.id;
                continue;
            }

            // Keep the list sorted by descending id and bounded in size
            int count = emailList.size();

            // Trace with ids 9, 7, 4: id 8 is not above 9, is above 7 and goes in at index 1; id 7
            // matches an entry and is dropped as a duplicate; id 2 reaches the last entry and is
            // appended.
            for (int i = 0; i < count; i++) {

                MessageItem m = (MessageItem) emailList.elementAt(i);

                if (message.id > m.id) {

                    // When the list already holds Theme.emailListSize entries, the last (lowest) id
                    // is removed before the insert, so the size never grows past that bound.
                    if (emailList.size() == Theme.emailListSize) {

                        emailList.removeElementAt(emailList.size() - 1);
                    }

                    emailList.insertElementAt(message, i);

                    break;
                }

                if (message.id == m.id) {
                    break;
                }

                if (i == count - 1) {

                    // When the list is full, this path removes the entry at index 0 before
                    // appending.
                    if (emailList.size() == Theme.emailListSize) {
                        emailList.removeElementAt(0);
                    }

                    emailList.addElement(message);
                }
            }
        }

        // Determine whether new emails arrived
        message = (MessageItem) emailList.elementAt(0);

        // After the first fetch, noNewEmails becomes true only when the head id differs from the
        // previous head, say 20 against 18; an unchanged head of 18 leaves it false and the notice
        // shows.
        if (!firstFetch) {

            if (message.id == lastEmailId) {
                noNewEmails = false;
            } else {
                noNewEmails = true;
            }

        } else {
            noNewEmails = true;
        }

        // The head id is saved for the next comparison, and firstFetch ends here.
        lastEmailId = message.id;
        firstFetch = false;
    }
}
