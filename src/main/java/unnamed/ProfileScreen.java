/*
 * Singleton screen with three views, each held in its own ScrollList: the own profile, another
 * user's profile and the account. The show methods put a container on screen and set one of three
 * view flags, and onBack clears them. Soft keys and digit keys lead to dispatchAction, which shows
 * loadingIndicator as the popup, sets pendingAction and starts a thread whose run builds a sync or
 * photo query and hands it to RequestManager. onResult then shows the server's error text, or
 * refreshes the contacts and settings, or puts the downloaded photo into the matching container.
 * Widgets are fetched again by fixed child indexes, so the row order in the build methods must not
 * change.
 */
package unnamed;

import com.velletia.Velletia;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProfileScreen extends NavScreen
        implements ResultListener, Runnable {

    // ─── Containers per view ─────────────────────
    /** "scroll list of the own profile: photo, velletia number, mood list, personal message" */
    public ScrollList profileContainer;
    /** "scroll list of the account view" */
    public ScrollList    accountContainer;
    /** "scroll list of another user's profile" */
    public ScrollList         photoContainer;

    // ─── Widget references ───────────────────────
    /** "personal message input of the own profile" */
    private MultiTapInput  personalMsgField;
    /** "velletia number field of the own profile" */
    private TextInputField velletiaNumberField;
    /** "mood list field of the own profile" */
    private TextInputField moodField;
    /** "popup showing the progress or error text of a request" */
    private HighlightItem  loadingIndicator;

    /**
     * Popup text set by startRequest; on a 400 reply, onResult replaces the popup text with the
     * server's body.
     */
    private String loadingText = "Connecting...";

    // ─── Shared state ────────────────────────────
    private static ProfileScreen instance = null;

    private Vector moodNames;

    /**
     * Contact whose photo is shown and fetched in the user and account views; buildAccountView
     * sets it to ContactsScreen.myRecord, and showUserProfile and showAccountProfile replace it.
     */
    public SaveRecord currentContact;
    /**
     * The show methods set these flags and onBack clears all three; buildPhotoQuery and onResult
     * test viewingOwnProfile first, then viewingUser, then viewingAccount.
     */
    public boolean      viewingUser = false;
    public boolean      viewingAccount = false;
    public boolean      viewingOwnProfile = false;

    /**
     * Popup with "View Photo" at entry 0 and "Update" at entry 1; keyRepeated passes its
     * focusIndex to dispatchAction, so entry order is action order.
     */
    private NumberedEntry		photoMenu;

    /**
     * Read by run on the request thread: 1045 syncs, 1055 fetches a photo, and the initial -1
     * makes run send nothing.
     */
    private int                   pendingAction = -1;

    // ─── Constructor ─────────────────────────────
    /** initialises the profile screen */
    private ProfileScreen(int screenId) {
        // buildWidgets reads width and getContentHeight, so it runs only after the superclass
        // constructor.
        super(screenId);
        buildWidgets();
    }

    /** "returns the singleton instance, creating it on first use" */
    public static ProfileScreen getInstance() {
        // The id 5 takes effect on the first call only; every later call returns the same object.
        if (instance == null)
            instance = new ProfileScreen(5);
        return instance;
    }

    private void buildWidgets() {
        setKeyHeld(Canvas.KEY_NUM0, true);
        setKeyHeld(Canvas.FIRE, true);
        setKeyHeld(Theme.leftSoftKey, true);
        setKeyHeld(Theme.rightSoftKey, true);
        setKeyHeld(Canvas.UP, true);
        setKeyHeld(Canvas.DOWN, true);
        setKeyHeld(Canvas.LEFT, true);
        setKeyHeld(Canvas.RIGHT, true);

        profileContainer = new ScrollList(1);
        profileContainer.setKeyHeld(Canvas.KEY_NUM0, true);
        profileContainer.setKeyHeld(Canvas.FIRE, true);
        profileContainer.wrapAround      = true;
        profileContainer.commandsDirty = false;
        profileContainer.selecting         = true;
        profileContainer.setWidthDeep(width);
        // All three containers get the full width and the content height less the top bar, so
        // setContent can swap them without changing the layout.
        profileContainer.viewHeight      = getContentHeight() - topBarHeight;
        profileContainer.setHeight(getContentHeight() - topBarHeight);

        accountContainer = new ScrollList(1);
        accountContainer.wrapAround      = true;
        accountContainer.commandsDirty = false;
        accountContainer.selecting         = true;
        accountContainer.setWidthDeep(width);
        accountContainer.viewHeight      = getContentHeight() - topBarHeight;
        accountContainer.setHeight(getContentHeight() - topBarHeight);

        photoContainer = new ScrollList(1);
        photoContainer.wrapAround      = true;
        photoContainer.commandsDirty = false;
        photoContainer.selecting         = true;
        photoContainer.setWidthDeep(width);
        photoContainer.viewHeight      = getContentHeight() - topBarHeight;
        photoContainer.setHeight(getContentHeight() - topBarHeight);

        loadingIndicator = new HighlightItem(1, this);
        // The popup takes two thirds of the screen width; for a width of 240 that is 160, the
        // width startRequest wraps its text to.
        loadingIndicator.width   = width * 2 / 3;
        loadingIndicator.setKeyHeld(Theme.leftSoftKey, true);
        loadingIndicator.setKeyHeld(Theme.rightSoftKey, true);
        loadingIndicator.focused    = false;

        // Order matters: the index is the stored mood (moodIndex) and is sent as mood_id = index +
        // 2001, so "sad" at index 3 goes out as 2004.
        moodNames = new Vector();
        moodNames.addElement("normal");
        moodNames.addElement("happy");
        moodNames.addElement("surprised");
        moodNames.addElement("sad");
        moodNames.addElement("depressed");

        // Both build methods set the top bar; buildAccountView runs last, so its title stays until
        // a show method sets another.
        buildProfileRows();
        buildAccountView();
    }

    /** "creates the rows in the profile screen like profile picture, velletia number, mood etc."*/
    public final void buildProfileRows() {
        try {
            AppSettings s = AppSettings.getInstance();
            String labelText = "Velletia Credits : " + s.credits;
            ResourceCache.getInstance();
            buildTopBar(labelText, false, false, null);
            setInfoBarVisible(true);

            // Clearing first lets the method run again. The rows follow a fixed order: spacer,
            // photo (child 1), spacer, number (child 3), spacer, mood (child 5), spacer, message
            // (child 7), spacer; refreshProfile, onBack, showOwnProfile and onResult fetch widgets
            // by these indexes.
            profileContainer.clear();
            addSpacer(profileContainer, 2);

            ImageItem picIcon = ResourceCache.getInstance().getUiIcon(ResourceCache.ICON_PROFILE);
            // The changed flag also enables the "View Photo" key and the photo fetch; onResult
            // clears it once the own photo arrives.
            if (s.changed)
                picIcon.highlight();
            else
                picIcon.unhighlight();
            addCenteredControl(profileContainer, picIcon);

            addSpacer(profileContainer, 2);

            addFormattedLabel(profileContainer, s.ownNumber,
                    73,
                    1, 1, 12, 1, false, true, true, true,
                    ResourceCache.getInstance().getUiIcon(ResourceCache.ICON_CELL));
            // The text field is child 3 of the bordered row that addFormattedLabel builds.
            velletiaNumberField = (TextInputField)
                    ((BorderedItem)profileContainer.getChild(3)).getChild(3);
            velletiaNumberField.dropUp      = false;
            velletiaNumberField.tipAbove    = true;
            velletiaNumberField.loadFromStore();
            velletiaNumberField.parentField = this;
            velletiaNumberField.displayMode        = TextInputField.MODE_OUTLINE;
            velletiaNumberField.persistOnChange = true;
            velletiaNumberField.editable    = false;
            velletiaNumberField.setKeyHeld(Canvas.RIGHT, false);
            velletiaNumberField.setKeyHeld(Canvas.LEFT, false);
            velletiaNumberField.setTip("Velletia number");

            addSpacer(profileContainer, 2);

            // moodIndex must be 0 to 4. Any other value throws here, and the catch below leaves
            // the rows half built.
            String moodLabel = "" + moodNames.elementAt(s.moodIndex);
            ImageItem moodImg = ResourceCache.getInstance()
                    .getEmoticonIcon(s.moodIndex);
            addFormattedLabel(profileContainer, moodLabel,
                    73,
                    1, 1, 12, 1, false, true, true, true, moodImg);

            BorderedItem moodBordered =
                    (BorderedItem) profileContainer.getChild(5);
            moodField = (TextInputField) moodBordered.getChild(3);
            moodField.dropUp          = false;
            moodField.tipAbove        = true;
            moodField.parentField     = this;
            // The mood row is kept as the field's listener so refreshProfile can swap the row's
            // icon through it.
            moodField.listener        = moodBordered;
            moodField.displayMode            = TextInputField.MODE_LIST;
            moodField.editable        = false;
            moodField.selectedIndex   = s.moodIndex;
            moodField.setKeyHeld(Canvas.RIGHT, false);
            moodField.setKeyHeld(Canvas.LEFT, false);
            moodField.setItems(moodNames);
            moodField.setTip("My Mood");

            addSpacer(profileContainer, 2);

            addIconRow(profileContainer, 25, 1, 12, 1, false, true, false, true);
            addSpacer(profileContainer, 2);
            personalMsgField = (MultiTapInput)
                    ((BorderedItem) profileContainer.getChild(7)).getChild(1);
            personalMsgField.useTextBox = true;
            personalMsgField.listener = this;
            personalMsgField.createTextBox("personal msg", "", 100, true, true);
            personalMsgField.setTooltip("personal message");
            personalMsgField.state = MultiTapInput.STATE_SELECTED;

            // Rebuilt on every call; keyRepeated reads its focusIndex to choose the action.
            photoMenu = new NumberedEntry(2, this);
            photoMenu.addEntry("View Photo");
            photoMenu.addEntry("Update");
            // Anchored at the bottom-left corner of the content area.
            photoMenu.setAlignedPosition(0, getContentHeight(),
                    Graphics.LEFT | Graphics.BOTTOM);
            photoMenu.setLeftSoftKey(Theme.cancelLabel);
            photoMenu.setRightSoftKey(Theme.okLabel);
            photoMenu.setKeyHeld(Theme.leftSoftKey, true);
            photoMenu.setKeyHeld(Theme.rightSoftKey, true);
            photoMenu.setKeyHeld(Canvas.DOWN, true);
            photoMenu.setKeyHeld(Canvas.UP, true);
            photoMenu.setKeyHeld(Canvas.FIRE, true);
            photoMenu.setKeyHeld(Canvas.KEY_NUM0, true);
            photoMenu.selecting = true;
            photoMenu.editMode = false;
            photoMenu.keyRepeat = false;
            photoMenu.selectable = false;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** "refreshes the photo icon, velletia number and mood of the own profile" */
    public final void refreshProfile() {
        AppSettings s = AppSettings.getInstance();

        // Needs buildProfileRows to have run. The field references are fetched again by index each time.
        BorderedItem picBordered = (BorderedItem) profileContainer.getChild(1);
        ImageItem    picItem     = (ImageItem)     picBordered.getChild(1);
        if (s.changed) picItem.highlight();

        velletiaNumberField = (TextInputField)
                ((BorderedItem) profileContainer.getChild(3)).getChild(3);
        velletiaNumberField.loadFromStore();

        moodField = (TextInputField)
                ((BorderedItem) profileContainer.getChild(5)).getChild(3);
        moodField.selectedIndex = s.moodIndex;
        moodField.setItems(moodNames);
        // The icon is stored on the field and also placed as child 1 of the mood row, the listener
        // set in buildProfileRows.
        moodField.selectedItemIcon = ResourceCache.getInstance().getEmoticonIcon(s.moodIndex);
        moodField.listener.setChild(moodField.selectedItemIcon, 1);
    }

    /** "builds the view of another user's profile from the given contact" */
    private void buildUserView(SaveRecord record) {
        try {
            // velletiaId is shown as the name and mood selects the mood icon.
            String accountName = record.velletiaId;
            ResourceCache.getInstance();
            AppSettings.getInstance();
            buildTopBar(accountName, false, false, null,
                    ResourceCache.getInstance()
                            .getEmoticonIcon(record.mood));
            setInfoBarVisible(true);
            photoContainer.clear();
            ScrollList container = photoContainer;
            addSpacer(container, 1);
            ImageItem photoItem;
            // A slot of -1 means no cached photo, so the generic profile icon is shown; any other
            // slot is a cache entry that onResult filled.
            if (record.slot == -1)
                photoItem = ResourceCache.getInstance().getUiIcon(ResourceCache.ICON_PROFILE);
            else
                photoItem = ResourceCache.getInstance()
                        .getCachedImage(record.slot);
            // enabled also gates the "View Photo" key and the fetch in dispatchAction; onResult
            // sets it false after a download and back to true when the slot is reused.
            if (record.enabled)
                photoItem.highlight();
            else
                photoItem.unhighlight();
            addCenteredControl(container, photoItem);
            addSpacer(container, 1);

            addIconRow(container, 9, 1, 12, 1, false, true, false, true);
            // Children here are spacer 0, photo 1, spacer 2, so the status row is child 3.
            BorderedItem statusRow =
                    (BorderedItem) container.getChild(3);
            MultiTapInput statusField =
                    (MultiTapInput) statusRow.getChild(1);
            // A non-empty message is shown and a text box attached; an empty one turns the text
            // box off and clears the held flag for '0' and fire on the field.
            if (record.message.length() > 0) {
                statusField.state = MultiTapInput.STATE_NONE;
                statusField.setText(record.message,
                        statusField.width);
                statusField.createTextBox("personal msg", "", 100, true, false);
                statusField.listener = this;
            } else {
                statusField.useTextBox = false;
                statusField.setKeyHeld(Canvas.KEY_NUM0, false);
                statusField.setKeyHeld(Canvas.FIRE, false);
            }
            addSpacer(container, 3);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void buildAccountView() {
        try {
            // currentContact.enabled is read below, so myRecord must be set before the first
            // getInstance; if it is null, the exception is caught and the photo row is never
            // added.
            currentContact = ContactsScreen.myRecord;
            String accountName = "Velletia Account";
            ResourceCache.getInstance();
            AppSettings.getInstance();
            buildTopBar(accountName, false, false, null);
            setInfoBarVisible(true);
            accountContainer.clear();
            addSpacer(accountContainer, 1);
            ImageItem accountPic =
                    ResourceCache.getInstance().getUiIcon(ResourceCache.ICON_PROFILE);
            if (currentContact.enabled)
                accountPic.highlight();
            else
                accountPic.unhighlight();
            addCenteredControl(accountContainer, accountPic);
            addSpacer(accountContainer, 3);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The account photo is child 1 of the row at child 1; the highlight follows the own settings
     * flag, not the contact.
     */
    public final void refreshAccountIcon() {
        AppSettings s = AppSettings.getInstance();
        BorderedItem accBordered =
                (BorderedItem) accountContainer.getChild(1);
        ImageItem accItem =
                (ImageItem) accBordered.getChild(1);
        if (s.changed) accItem.highlight();
    }

    // ─── Soft-key / back ─────────────────────────

    /** "handles the soft keys pressed on this screen context" */
    public final void onSoftKey(int key) {
        // On the own profile, focus on row 1 (the photo) fetches a new photo and otherwise the key
        // syncs, as its label says; the other views only fetch the photo.
        if (viewingOwnProfile) {
            if (content.focusIndex == 1 && AppSettings.getInstance().changed)
                dispatchAction(0);
            else
                dispatchAction(1);
            return;
        }
        // In these views the key does nothing unless the photo row has focus, and dispatchAction
        // also needs currentContact.enabled.
        if (viewingUser) {
            if (content.focusIndex == 1)
                dispatchAction(0);
        } else if (viewingAccount) {
            if (content.focusIndex == 1)
                dispatchAction(0);
        }
    }

    /** "handles the back key on this screen context" */
    public final void onBack() {
        viewingUser = false;
        viewingAccount = false;
        MainCanvas.getInstance().screenForId(2);
        // The message text is copied into the stored message before leaving, so the next sync sends it and
        // showOwnProfile restores it.
        if (viewingOwnProfile) {
            viewingOwnProfile = false;
            BorderedItem msgBordered =
                    (BorderedItem) profileContainer.getChild(7);
            MultiTapInput    msgInput =
                    (MultiTapInput) msgBordered.getChild(1);
            // The message input is child 1 of the row at child 7.
            AppSettings.getInstance().message = msgInput.getText();
        }
        MainCanvas.getInstance().currentScreen = 2;
    }

    /** "superclass handeled" */
    public final void onFire(int key) {
        super.onFire(key);
    }
    
    /**
     * Closes the popup on the left soft key or '*', runs the focused menu entry
     * on the right soft key, fire or '#', and runs entry n-1 on digit keys 1-9.
     *
     * @param keyCode The key code
     */
    public final void keyRepeated(int keyCode) {
        MainCanvas gv = MainCanvas.getInstance();
        int keyState = gv.getGameAction(keyCode);

        if (keyCode == Theme.leftSoftKey || keyCode == Canvas.KEY_STAR) {
            menu = null;
        }
        else if (keyCode == Theme.rightSoftKey || keyState == Canvas.FIRE
                || keyCode == Canvas.KEY_POUND) {
            // The menu has entries 0 and 1 only, the two indexes dispatchAction acts on.
            dispatchAction(photoMenu.focusIndex);
        }
        else if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9){
            // The digit key codes are consecutive, so '1' gives 0 (photo) and '2' gives 1 (sync);
            // '3' to '9' give 2 to 8, which dispatchAction ignores.
            dispatchAction(keyCode - Canvas.KEY_NUM1);
        }
    }

    /** "0 fetches the shown photo, 1 syncs the profile" */
    private void dispatchAction(int index) {
        if (index == 0) {
            // The own profile needs a changed photo and the other views an enabled contact;
            // otherwise no popup is shown and no request is made.
            if ((viewingOwnProfile
                    && AppSettings.getInstance().changed)
                    || ((viewingUser || viewingAccount)
                    && currentContact.enabled)) {
                loadingIndicator.clear();
                startRequest(1055);
            }
        } else if (index == 1) {
            // Syncing has no precondition in any view.
            startRequest(1045);
        }
    }

    private void startRequest(int type) {
        loadingIndicator.clear();
        setWrappedText(loadingIndicator, loadingText,
                8, loadingIndicator.width, HighlightItem.BUTTONS_OK);
        loadingIndicator.contentWidth = loadingIndicator.width;
        // Setting menu shows the popup; onResult, keyReleased and the left soft key or '*' in
        // keyRepeated set it back to null.
        menu = loadingIndicator;

        if (type == 1045) {
            pendingAction = 1045;
            // pendingAction is set before the thread starts, since run reads it on that thread;
            // dispatchAction passes only these two types.
            new Thread(this).start();
        } else if (type == 1055) {
            pendingAction = 1055;
            new Thread(this).start();
        }
    }

    private String buildPhotoQuery() {
        StringBuffer query = new StringBuffer();
        AppSettings s = AppSettings.getInstance();
        String accountId   = s.name;
        // Same credentials as the sync query. VelletiaIDEnLength is the length of the plain id, e.g.
        // "6" for a six-character id.
        String syncToken   = StringEncrypter.encrypt(
                s.password, accountId, 16);

        appendParam(query, "Action",        "getphoto");
        appendParam(query, "VelletiaIDEn",    syncToken);
        appendParam(query, "VelletiaIDEnLength",   accountId.length() + "");
        appendParam(query, "VelletiaID",      accountId);
        appendParam(query, "Version",       Velletia.Version);

        // The own profile asks by its photoId and the other views by the contact's photoId; with no
        // view flag set, no photo_id is sent.
        if (viewingOwnProfile)
            appendParam(query, "photo_id", s.photoId + "");
        else if (viewingUser)
            appendParam(query, "photo_id",
                    currentContact.photoId + "");
        else if (viewingAccount)
            appendParam(query, "photo_id",
                    currentContact.photoId + "");

        return query.toString();
    }

    /**
     * Both request types first drop the transition image and close the popup. Only status 400
     * counts as an error and shows the body as popup text; any other status, 200 or 500 alike,
     * takes the success branch.
     */
    public final void onResult(int requestType, int httpCode, String body, byte[] data) {
        try {
            ResourceCache cache = ResourceCache.getInstance();
            MainCanvas gv = MainCanvas.getInstance();
            gv.transitionImage = null;

            loadingIndicator.clear();
            menu = null;

            if (requestType == 1045) {
                if (httpCode == 400) {
                    loadingIndicator.clear();
                    menu = null;
                    // The error popup is two thirds of screenWidth wide; for 240 that is 160.
                    setWrappedText(loadingIndicator, body,
                            9, screenWidth * 2 / 3,
                            HighlightItem.BUTTONS_OK);
                    loadingIndicator.contentWidth = loadingIndicator.width;
                    menu = loadingIndicator;
                } else {
                    gv = MainCanvas.getInstance();
                    ContactsScreen cs = (ContactsScreen) gv.screenForId(2);
                    AppSettings s = AppSettings.getInstance();
                    // The reply goes to the contacts screen together with the own name and
                    // password, then the contact list, the own profile rows and the account icon
                    // are refreshed from the updated data.
                    cs.handleServerReply(body, s.name, s.password);
                    cs.reloadContacts();
                    refreshProfile();
                    refreshAccountIcon();
                }
            } else if (requestType == 1055) {
                if (httpCode == 400) {
                    loadingIndicator.clear();
                    menu = null;
                    setWrappedText(loadingIndicator, body,
                            9, screenWidth * 2 / 3,
                            HighlightItem.BUTTONS_OK);
                    loadingIndicator.contentWidth = loadingIndicator.width;
                    menu = loadingIndicator;
                } else {
                    // When free memory is below Theme.bufferSize, cached images are dropped before
                    // the new image is decoded.
                    if (Runtime.getRuntime().freeMemory() < Theme.bufferSize)
                        ResourceCache.getInstance().clearCachedImages();
                    AppSettings s = AppSettings.getInstance();
                    if (viewingOwnProfile) {
                        // Clearing changed hides "View Photo" and makes dispatchAction refuse
                        // another fetch until the flag is set again.
                        s.changed = false;
                        // Data that is not a valid image makes createImage throw; the catch below
                        // prints it after the popup is already closed.
                        cache.setCachedImage(ResourceCache.OWN_PHOTO_SLOT,
                                Image.createImage(data, 0, data.length));
                        BorderedItem frame =
                                (BorderedItem) profileContainer.getChild(1);
                        frame.setChild(cache.getCachedImage(ResourceCache.OWN_PHOTO_SLOT), 1);
                        frame.setWidth(screenWidth);
                        profileContainer.setChild(frame, 1);
                    } else if (viewingUser) {
                        // Contact photos rotate through cache slots 2 to PHOTO_SLOT_COUNT - 1. The
                        // current slot is overwritten, and every contact still pointing at it is
                        // reset to slot -1 and enabled so it can be fetched again. Only then does
                        // this contact claim the slot.
                        currentContact.enabled = false;
                        cache.setCachedImage(ResourceCache.nextContactPhotoSlot,
                                Image.createImage(data, 0, data.length));
                        BorderedItem frame =
                                (BorderedItem) photoContainer.getChild(1);
                        frame.setChild(cache.getCachedImage(ResourceCache.nextContactPhotoSlot), 1);
                        frame.setWidth(screenWidth);
                        // contacts still pointing at the reused cache slot lose their image
                        for (int i = 0;
                             i < ContactsScreen.getInstance().contacts.size();
                             i++) {
                            SaveRecord r =
                                    (SaveRecord) ContactsScreen.getInstance()
                                            .contacts.elementAt(i);
                            // If currentContact already held this slot, it is reset here too and
                            // then claims it again on the next line.
                            if (r.slot == ResourceCache.nextContactPhotoSlot) {
                                r.slot    = -1;
                                r.enabled = true;
                            }
                        }
                        currentContact.slot = ResourceCache.nextContactPhotoSlot;
                        // Advance to the next slot, wrapping to 2: the slots run 2, 3, 4, 2.
                        if (++ResourceCache.nextContactPhotoSlot >= ResourceCache.PHOTO_SLOT_COUNT)
                            ResourceCache.nextContactPhotoSlot = 2;
                        // The user view is the current content, set by showUserProfile, so this
                        // updates photoContainer.
                        content.setChild(frame, 1);
                    } else if (viewingAccount) {
                        // The account photo always uses its one fixed cache slot, which each
                        // download overwrites.
                        currentContact.enabled = false;
                        cache.setCachedImage(ResourceCache.ACCOUNT_PHOTO_SLOT,
                                Image.createImage(data, 0, data.length));
                        BorderedItem frame =
                                (BorderedItem) accountContainer.getChild(1);
                        frame.setChild(cache.getCachedImage(ResourceCache.ACCOUNT_PHOTO_SLOT), 1);
                        frame.setWidth(screenWidth);
                        accountContainer.setChild(frame, 1);
                    }
                }
            }
            // Repaints after every result, including errors.
            MainCanvas.getInstance().repaint();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String buildSyncQuery(int moodIndex, String statusMessage, String velletiaNumber, int accountCount, int groupCount, String accountData, String groupData) {
        StringBuffer query = new StringBuffer();
        AppSettings s = AppSettings.getInstance();
        String accountId   = s.name;
        String syncToken   = StringEncrypter.encrypt(
                s.password, accountId, 16);

        appendParam(query, "Action",            "sync");
        appendParam(query, "Version",           Velletia.Version);
        appendParam(query, "VelletiaIDEn",        syncToken);
        appendParam(query, "VelletiaIDEnLength",  accountId.length() + "");
        appendParam(query, "VelletiaID",          accountId);
        // Text fields are UTF-8 bytes in Base64; if UTF-8 is not supported, the exception is
        // printed and these three parameters are left out.
        appendParam(query, "mood_id",           (moodIndex + 2001) + "");
        try {
            appendParam(query, "personal_msg",
                    Base64.encode(statusMessage.getBytes("UTF-8")));
            appendParam(query, "contacts_data",
                    Base64.encode(accountData.getBytes("UTF-8")));
            appendParam(query, "groups_data",
                    Base64.encode(groupData.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        appendParam(query, "velletia_number",     velletiaNumber + "");
        // Counts come from the payload builders as strings parsed in run.
        appendParam(query, "contacts_count",    accountCount + "");
        appendParam(query, "groups_count",      groupCount + "");

        return query.toString();
    }

    public final void showOwnProfile() {
        MainCanvas gv = MainCanvas.getInstance();
        gv.transitionImage = null;
        String ratingLabel =
                "Velletia Credits : " + AppSettings.getInstance().credits;
        buildTopBar(ratingLabel, false, false, null);
        AppSettings s = AppSettings.getInstance();
        // A stored message overrides the field text; an empty one keeps whatever the field holds.
        if (s.message.length() > 0) {
            BorderedItem msgBordered =
                    (BorderedItem) profileContainer.getChild(7);
            MultiTapInput msgInput =
                    (MultiTapInput) msgBordered.getChild(1);
            if (s.message.length() > 0)
                msgInput.setText(s.message, msgInput.width);
        }
        // Focus starts on the photo row, so the left soft key first acts on the photo.
        profileContainer.focusIndex = 1;
        setContent(profileContainer, true);
        viewingOwnProfile = true;
        if (s.changed)
            setLeftSoftKey("View Photo");
        else
            setLeftSoftKey("");
        setRightSoftKey("Back");
    }

    public final void showUserProfile(SaveRecord contact) {
        MainCanvas gv = MainCanvas.getInstance();
        gv.transitionImage = null;
        String userLabel = "Velletia User : " + contact.velletiaId;
        // buildUserView builds the top bar again with the contact's velletiaId and mood icon,
        // replacing this one.
        buildTopBar(userLabel, false, false, null);
        currentContact = contact;
        buildUserView(contact);
        // Focus starts on the photo row, where "View Photo" applies.
        photoContainer.focusIndex = 1;
        setContent(photoContainer, true);
        viewingUser = true;
        if (contact.enabled)
            setLeftSoftKey("View Photo");
        else
            setLeftSoftKey("");
        setRightSoftKey("Back");
    }

    public final void showAccountProfile(SaveRecord contact) {
        MainCanvas gv = MainCanvas.getInstance();
        gv.transitionImage = null;
        String accountLabel = "Velletia Account";
        // The account rows are not rebuilt here; their photo highlight is the one taken from
        // ContactsScreen.myRecord when the screen was built, while the key and the fetch use the
        // given contact.
        buildTopBar(accountLabel, false, false, null);
        currentContact = contact;
        accountContainer.focusIndex = 1;
        setContent(accountContainer, true);
        viewingAccount = true;
        if (contact.enabled)
            setLeftSoftKey("View Photo");
        else
            setLeftSoftKey("");
        setRightSoftKey("Back");
    }

    /** "sends the pending sync or photo request" */
    public final void run() {
        // Runs on the thread started by startRequest, so the stored data is read and the query
        // built off the calling thread.
        if (pendingAction == 1045) {
            RequestManager req = RequestManager.getInstance();
            AppSettings s    = AppSettings.getInstance();
            Vector accountPair = buildContactsPayload();
            Vector groupPair = buildGroupsPayload();
            // Each payload is a pair: element 0 is the count as a string, element 1 the joined
            // data.
            int   accountCount = Integer.parseInt((String)accountPair.elementAt(0));
            int    groupCount  = Integer.parseInt((String)groupPair.elementAt(0));
            String accountData   = (String)accountPair.elementAt(1);
            String groupData  = (String)groupPair.elementAt(1);
            String syncQuery     = this.buildSyncQuery(
                    s.moodIndex, s.message, s.ownNumber,
                    accountCount, groupCount, accountData, groupData);
            // setTarget makes RequestManager pass the result back to this screen tagged 1045;
            // startRequest returns once the request thread has taken the request.
            req.setTarget(this, 1045);
            req.requestType = 1045;
            // Both requests are POSTed to Theme.serverUrl.
            req.startRequest(Theme.serverUrl, syncQuery,
                    this, 1045,
                    HttpRequest.METHOD_POST);
        } else if (pendingAction == 1055) {
            RequestManager req = RequestManager.getInstance();
            req.setTarget(this, 1055);
            req.requestType = 1055;
            req.startRequest(Theme.serverUrl,
                    this.buildPhotoQuery(),
                    this, 1055,
                    HttpRequest.METHOD_POST);
        }
    }

    /** "returns the stored contact count and the contacts joined with '^'" */
    private static Vector buildContactsPayload() {
        Vector result = new Vector();
        StringBuffer sb = new StringBuffer();
        Vector stored = StorageManager.getInstance().loadAllContacts();
        for (Enumeration e = stored.elements(); e.hasMoreElements();) {
            SaveRecord contact = (SaveRecord) e.nextElement();
            // Each contact adds nine fields, each followed by '^', so two contacts give eighteen
            // '^'; a null field is written as "null".
            sb.append(contact.name).append('^');
            sb.append(contact.velletiaId).append('^');
            sb.append(contact.phone).append('^');
            sb.append(contact.email).append('^');
            sb.append(contact.count).append('^');
            sb.append(contact.gender).append('^');
            sb.append(contact.description).append('^');
            sb.append(contact.score).append('^');
            sb.append(contact.deleted).append('^');
        }
        // The count covers every stored contact, including those whose deleted field is set, since
        // deleted is sent as a field.
        result.addElement(stored.size() + "");
        result.addElement(sb.toString());
        return result;
    }

    /** "returns the stored group count and the groups joined with '^', members with '~'" */
    private static Vector buildGroupsPayload() {
        // Each group is written as name^id^deleted^memberCount^, then each member title followed
        // by '~', then a closing '^'. Group "Work" with id "7", order 0 and members a and b gives
        // "Work^7^0^2^a~b~^"; an empty one gives "Work^7^0^0^^".
        Vector result = new Vector();
        StringBuffer sb = new StringBuffer();
        Vector stored = StorageManager.getInstance().loadAllGroups();
        for (Enumeration e = stored.elements(); e.hasMoreElements();) {
            ContactGroup g = (ContactGroup) e.nextElement();
            sb.append(g.name).append('^').append(g.groupId)
                    .append('^').append(g.deleted)
                    .append('^').append(g.members.size())
                    .append('^');
            for (Enumeration m = g.members.elements();
                 m.hasMoreElements();) {
                SaveRecord mr = (SaveRecord) m.nextElement();
                sb.append(mr.name).append('~');
            }
            sb.append('^');
        }
        // As for contacts, the count covers every stored group, deleted ones included.
        result.addElement(stored.size() + "");
        result.addElement(sb.toString());
        return result;
    }

    /** "updates the left soft key label, then paints the screen" */
    public final void paint(Graphics g, int xOffset, int yOffset) {
        // The label is worked out on every paint, overriding what the show methods set; on the own
        // profile it matches onSoftKey: "View Photo" means fetch and "Update" means sync.
        setLeftSoftKey("");
        if (viewingOwnProfile) {
            if ((AppSettings.getInstance().changed)
                    && (content.focusIndex == 1))
                setLeftSoftKey("View Photo");
            else
                setLeftSoftKey("Update");
        } else if ((viewingAccount || viewingUser)
                && content.focusIndex == 1
                && currentContact.enabled) {
            // In the user and account views the label appears only on the photo row of an enabled
            // contact, the same test dispatchAction makes.
            setLeftSoftKey("View Photo");
        }
        super.paint(g, xOffset, yOffset);
    }

    /** "applies an edited personal message while the own profile is shown"*/
    public final void showMessage(String message) {
        // Null or empty text is ignored, as is any text while another view is shown.
        if (message != null && message.length() > 0
                && viewingOwnProfile) {
            personalMsgField.setText(message, width);
            AppSettings.getInstance().message = message;
        }
    }

    public final void keyReleased(int key) {
        if (key == Theme.leftSoftKey
                || key == Theme.rightSoftKey
                || key == Canvas.FIRE) {
            // Releasing either soft key or fire closes any popup.
            menu = null;
        }
    }
}
