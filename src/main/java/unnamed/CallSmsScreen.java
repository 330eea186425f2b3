/*
 * Drives a two-tab screen for placing a call or sending an SMS through a server request. Two
 * ScrollList forms share the content area, and the TabStrip in the top bar picks which one
 * setContent shows. Every paint re-validates the focused number by looking up its country prefix.
 * A left soft key first reaches onSoftKey, which validates, opens an error or confirm dialog and
 * sets a request flag. The following keyReleased hands that flag to startRequest, which posts
 * encrypted fields through RequestManager, and onResult then replaces the dialog with the server's
 * reply.
 */
package unnamed;

import com.velletia.Velletia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class CallSmsScreen extends NavScreen implements ResultListener {
    /**
     * Call form: child 2 is the To row and child 5 the From row. selectCall may append an eighth
     * child as a focusable bottom row.
     */
    private ScrollList callForm;
    /**
     * SMS form: child 2 is the To row and child 5 the message row, so rightCommandIndex ends at 7
     * - 2 = 5.
     */
    private ScrollList smsForm;
    
    /**
     * Loaded from the store and marked not editable; on this screen only the backspace in onBack
     * changes it.
     */
    private TextInputField fromField;
    
    private EditField callToField;
    private EditField smsToField;
    private MultiTapInput messageField;
    
    /**
     * One dialog is reused for errors, confirmations, progress and server replies. Each use clears
     * it first and shows it by assigning it to menu.
     */
    private HighlightItem alertDialog;
    
    private String connectingText = "Nexaphone is connecting ...";
    private String sendingText = "Sending SMS... ";
    
    /**
     * Set by onSoftKey only when the Yes/No confirm was shown; keyReleased consumes it and clears
     * it on the left soft key.
     */
    public boolean callRequested = false;
    public boolean smsRequested = false;
    /**
    * When we first enter the call box we need a state to block the switching of content on left and right
    * Otherwise even if the top bar has focus the left or right will switch the content. 
    */
    public boolean callModeSelected = false;
    /**
     * Works like callModeSelected. When onBack cancels from the last row, this flag sends
     * MainCanvas to screen 2 instead of screen 1.
     */
    public boolean smsModeSelected = false;
    /**
     * When set, selectCall or selectSend rebuild the top bar, switch activeItemIndex to 3 and clear
     * the flag. selectCall also appends a focusable bottom row.
     */
    public boolean callResetNeeded = false;
    public boolean smsResetNeeded = false;
    /**
     * Position of the TabStrip among the top bar's children. It starts at 4 and becomes 3 once
     * selectCall or selectSend rebuilds the top bar; onBack sets it back to 4 or 3.
     */
    private int activeItemIndex = 4;
    
    /**
     * Created lazily by getInstance. The constructor is private, so MainCanvas.screenForId(0)
     * always gets this object.
     */
    public static CallSmsScreen instance = null;
    /**
     * Country name matched for the SMS To prefix, or null when none matched; smsToValid follows
     * whether one did.
     */
    private String smsToCountry;
    public boolean smsToValid = false;
    
    private String fromCountry;
    public boolean fromValid = false;
    private String invalidCountryMessage = "Invalid country code";
    
    // for call
    private String callToCountry;
    public boolean callToValid = false;
    
    /**
     * keysEnabled is turned on only after initComponents, once both forms and the dialog exist.
     */
    private CallSmsScreen(int id) {
        super(id);
        
        this.initComponents();        
        this.keysEnabled = true;
    }
    
    public static CallSmsScreen getInstance() {
        if(instance == null) {
            instance = new CallSmsScreen(0);
        }
        
        return instance;
    }
    
    /**
     * Order matters here: buildCallForm must run before lookupFromCountry because it assigns
     * fromField. The tip that lookup sets is cleared right after, so nothing shows until the From
     * row gets focus. The call form is shown first; the SMS form is built here but shown only by
     * selectSend.
     */
    private void initComponents() {
        this.setKeyHeld(Canvas.KEY_NUM0, true);
        this.setKeyHeld(Theme.leftSoftKey, true);
        this.setKeyHeld(Theme.rightSoftKey, true);
        this.setKeyHeld(Canvas.UP, true);
        this.setKeyHeld(Canvas.DOWN, true);
        this.setKeyHeld(Canvas.LEFT, true);
        this.setKeyHeld(Canvas.RIGHT, true);
        
        this.buildTopBar(null, true, true, new String[] { "Call", "SMS" } , ResourceCache.getInstance().getUiIcon(ResourceCache.ICON_CELL));
        this.setInfoBarVisible(true);
        this.setLeftSoftKey("Call");
        this.setRightSoftKey("Delete");
        
        // create a ScrollList for call
        this.callForm = new ScrollList(1);
        this.callForm.selecting = true;
        callForm.wrapAround = true;
        this.callForm.setKeyHeld(Canvas.KEY_NUM0, true);
        callForm.commandsDirty = true;
        this.buildCallForm(this.callForm);
        this.setContent(this.callForm, true);
        
         // create a ScrollList for sms
        this.smsForm = new ScrollList(1);
        this.smsForm.selecting = true;
        smsForm.wrapAround = true;
        this.smsForm.setKeyHeld(Canvas.KEY_NUM0, true);
        buildSmsForm(smsForm);
        smsForm.commandsDirty = true;
        
        // create menu content for the alert dialog
        this.alertDialog = new HighlightItem(1, this);
        // The dialog takes two thirds of the screen width, e.g. 160 px on a 240 px screen; integer
        // division drops any remainder.
        this.alertDialog.width = this.width * 2 / 3;
        this.alertDialog.setKeyHeld(Theme.leftSoftKey, true);
        this.alertDialog.setKeyHeld(Theme.rightSoftKey, true);
         this.alertDialog.downHeld = false;
        
        this.lookupFromCountry();
        this.fromField.setTip(null);
    }
    
    /**
     * Rows are added by position and the editable widgets are then fetched by child index, so the
     * order of the add calls fixes the indices used everywhere else: To at 2, From at 5, seven
     * children in all, giving rightCommandIndex 7 - 2 = 5. Any exception is printed, and the form
     * is left as far as it got.
     */
    private void buildCallForm(ScrollList content) {
        try {         
            ScrollList boxOutline = content;
            ResourceCache uiCache = ResourceCache.getInstance();
            
            // add To: field row
            this.addSpacer(boxOutline, 2);
            this.addSpacedLabel(boxOutline, "To :", 9, 20, 1, 12, 1, false, false, false, false);
            this.addSpacedLabelWithIcon(boxOutline, "", 73, 20, 1, 1, 11, 1, false, true, true, true, uiCache.getUiIcon(ResourceCache.ICON_MESSAGE));
            
            // Child 3 of the To row must be an EditField; if the row layout changes, this cast
            // throws and the catch below stops the build.
            this.callToField = (EditField)((BorderedItem)boxOutline.getChild(2)).getChild(3);
            callToField.openEditorOnSoftKey = true;
            // Fire is also one of the keys that close the dialog in keyReleased.
            callToField.setKeyHeld(Canvas.FIRE, true);
            callToField.openEditorOnDigit = true;
            // Numeric input is set only for the call number; the SMS To field keeps its default
            // mode.
            callToField.inputMode = TextField.NUMERIC;
            callToField.createEditor("To number", "", 40);
             
            this.addSpacer(boxOutline, 3);
    
            // add from field row
             this.addSpacedLabel(boxOutline, "From :", 9, 20, 1, 12, 1, false, false, false, false);

            this.addFormattedLabel(boxOutline, AppSettings.getInstance().ownNumber, 73, 1, 1, 12, 1, false, true, true, true, uiCache.getUiIcon(ResourceCache.ICON_MESSAGE));
            this.fromField = (TextInputField)((BorderedItem)boxOutline.getChild(5)).getChild(3);  
            
            this.fromField.dropUp = false;
            this.fromField.tipAbove = true;
            AppSettings.getInstance();
            this.fromField.loadFromStore();
            this.fromField.parentField = this;
            fromField.displayMode = TextInputField.MODE_OUTLINE;
            fromField.persistOnChange = false;
            fromField.editable = false;
            // make sure left and right do not cause any cursor action
            fromField.setKeyHeld(Canvas.RIGHT, false);
            fromField.setKeyHeld(Canvas.LEFT, false);
            fromField.setTip("Nexaphone number");
             
            this.addSpacer(boxOutline, 3);
            // Focus and head start on the To row, index 2.
            content.focusIndex = 2;
            content.head = content.getChild(content.focusIndex);
            int lastFocusable = content.children.size() - 2;
            content.leftCommandIndex = 2;
            content.rightCommandIndex = lastFocusable;
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
    
    /**
     * Same layout as the call form, but with a message row at index 5 that edits through a
     * TextBox. The screen registers itself as that field's listener.
     */
    private void buildSmsForm(ScrollList content) {
        try {
            ScrollList boxOutline = content;
            ResourceCache uiCache = ResourceCache.getInstance();
    
            this.addSpacer(boxOutline, 2);
            
            // add to field
            this.addSpacedLabel(boxOutline, "To :", 9, 20, 1, 12, 1, false, false, false, false);            
            this.addSpacedLabelWithIcon(boxOutline, "", 73, 20, 1, 1, 11, 1, false, true, true, true, uiCache.getUiIcon(ResourceCache.ICON_MESSAGE));
            this.smsToField = (EditField)((BorderedItem)boxOutline.getChild(2)).getChild(3);
            smsToField.openEditorOnSoftKey = true;
            smsToField.setKeyHeld(Canvas.FIRE, true);
            smsToField.openEditorOnDigit = true;
            smsToField.createEditor("To number", "", 40);
            
            this.addSpacer(boxOutline, 3);
            
             // add message row
            this.addSpacedLabel(boxOutline, "Message :", 9, 20, 1, 12, 1, false, false, false, false);
            this.addIconRow(boxOutline, 25, 1, 12, 1, false, true, false, true);
            this.messageField = (MultiTapInput)((BorderedItem)boxOutline.getChild(5)).getChild(1);
            messageField.useTextBox = true;
            messageField.setKeyHeld(Canvas.FIRE, true);
            messageField.createTextBox("SMS message :", "", 600, true, true);
            messageField.listener = this;
            // add blank line below group
            this.addSpacer(boxOutline, 2);
            
            int lastFocusable = content.children.size() - 2;
            content.leftCommandIndex = 2;
            content.rightCommandIndex = lastFocusable;
        } catch (Exception e) {
            e.printStackTrace();
        }  
    }
    
    /**
     * Called from paint: the country hint shows only while the To row has focus and is cleared on
     * any other row.
     */
    private void updateSmsTo() {
        if(smsForm.focusIndex == 2) {
            this.lookupSmsToCountry();
        } else {
            smsToField.setHint(null);
        }
    }
    
    /**
     * Tries the first 1, 2 and then 3 digits against ResourceCache.getCountryCode and keeps the
     * first match, so a shorter prefix wins. For "4420..." the lookup of "4" fails and "44" is
     * kept if the cache knows it. For an unmatched "12", "1" and "12" fail, the loop stops because
     * 3 exceeds the length, and the hint becomes "...?". Three or more unmatched digits get the
     * invalid message instead.
     */
    private void lookupSmsToCountry() {
        String phoneNumber = this.smsToField.getText();

        // Empty input resets the state but leaves any earlier hint as it was.
        if(phoneNumber.length() == 0) {
            this.smsToValid = false;
            this.smsToCountry = null;
            
            return;            
        } 
        
        // look for prefixes from 1 to 3 digits in length
        int digitCount = 1;
        while(true) {
            this.smsToCountry = ResourceCache.getInstance().getCountryCode(phoneNumber.substring(0, digitCount)); 
            if(this.smsToCountry != null) {
                break;
            }
            digitCount++;
            
            // allow for up to 3 digit prefixes
            if(digitCount > 3 || digitCount > phoneNumber.length()) {
                this.smsToCountry = null;
                this.smsToValid = false;
                break;
            }
        }   
        
        if(this.smsToCountry == null) {
            // say invalid if at least three digits were entered and no match was found
            if(this.smsToField.getText().length() >= 3) {
                this.smsToField.setHint(this.invalidCountryMessage);
            } else if(this.smsToField.getText().length() > 0) {
                this.smsToField.setHint("...?");
            }
        } else {
            this.smsToValid = true;
            this.smsToField.setHint(this.smsToCountry);
        }
    }
    
    /**
     * The From row is index 5. Its country shows as a tip, which is cleared whenever focus is
     * elsewhere.
     */
    private void updateCallFrom() {
        if(callForm.focusIndex == 5) {
            this.lookupFromCountry();
        } else {
            fromField.setTip(null);
        }
    }
    
    /**
     * Uses the same prefix search as lookupSmsToCountry, but writes fromCountry and fromValid and
     * reports through the field's tip.
     */
    private void lookupFromCountry() {
        String phoneNumber = this.fromField.getText();

        if(phoneNumber.length() == 0) {
            this.fromValid = false;
            this.fromCountry = null;
            
            return;            
        } 
        
        // look for prefixes from 1 to 3 digits in length
        int digitCount = 1;
        while(true) {
            this.fromCountry = ResourceCache.getInstance().getCountryCode(phoneNumber.substring(0, digitCount)); 
            if(this.fromCountry != null) {
                break;
            }
            digitCount++;
            
            // allow for up to 3 digit prefixes
            if(digitCount > 3 || digitCount > phoneNumber.length()) {
                this.fromCountry = null;
                this.fromValid = false;
                break;
            }
        }   
        
        if(this.fromCountry == null) {
            // say invalid if at least three digits were entered and no match was found
            if(this.fromField.getText().length() >= 3) {
                this.fromField.setTip(this.invalidCountryMessage);
            } else if(this.fromField.getText().length() > 0) {
                this.fromField.setTip("...?");
            }
        } else {
            this.fromValid = true;
            this.fromField.setTip(this.fromCountry);
        }
    }
    
    /**
     * When focus is off the To row, only the hint is cleared, unless always is set: callNumber
     * looks the number up again wherever the focus is.
     */
    private void lookupCallTo(boolean always) {
        // Beyond the prefix match, the whole text must parse as a long. Any text Long.parseLong
        // rejects, including a digit run too large for a long, is reported as invalid even after a
        // matching prefix.
        if(always || this.callForm.focusIndex == 2) {
            String phoneNumber = this.callToField.getText();
            
            // Empty input resets validity without touching the hint.
            if(phoneNumber.length() == 0) {
                this.callToValid = false;
                this.callToCountry = null;
                return;               
            } 
            
            // look for prefixes from 1 to 3 digits in length
            int digitCount = 1;
            while(true) {
                this.callToCountry = ResourceCache.getInstance().getCountryCode(phoneNumber.substring(0, digitCount)); 
                if(this.callToCountry != null) {
                    break;
                }
                digitCount++;
                
                // allow for up to 3 digit prefixes
                if(digitCount > 3 || digitCount > phoneNumber.length()) {
                    this.callToCountry = null;
                    this.callToValid = false;
                    break;
                }
            }               
            if(this.callToCountry == null) {
                // say invalid if at least three digits were entered and no match was found
                if(this.callToField.getText().length() >= 3) {
                    this.callToField.setHint(this.invalidCountryMessage);
                } else if(this.callToField.getText().length() > 0) {
                    this.callToField.setHint("...?");
                }
            } else {
                // if parsable as long then assume complete number
                try {
                    Long.parseLong(phoneNumber);
                } catch(NumberFormatException e) {
                    // if they are not all digits then say invalid
                    this.callToField.setHint(this.invalidCountryMessage);
                    this.callToValid = false;
                    return;
                }
                this.callToValid = true;
                this.callToField.setHint(this.callToCountry);
            }            
        } else {
            this.callToField.setHint(null);
        }  
    }
    
    /**
    * Update the left and right softkeys based on the top bar selections
    */
    private void updateSoftKeys() {
        ScrollList content = this.content;
        TabStrip activeItem = (TabStrip)this.topBar.getChild(this.activeItemIndex);
    
        // A mode flag with focus on the last command row turns the right key into Cancel and
        // leaves the left key as it was. Otherwise tab 0 gives Call and tab 1 gives Send, both
        // with Delete.
        if(activeItem.selectedIndex == 0) {
            if((this.callModeSelected || this.smsModeSelected) && content.focusIndex == content.rightCommandIndex) {
                this.setRightSoftKey("Cancel");
            } else {
                this.setLeftSoftKey("Call");
                this.setRightSoftKey("Delete");
            }
        } else  if(activeItem.selectedIndex == 1) {
            if((this.callModeSelected || this.smsModeSelected) && content.focusIndex == content.rightCommandIndex) {
                this.setRightSoftKey("Cancel");
            } else {
                this.setLeftSoftKey("Send");
                this.setRightSoftKey("Delete");
            }    
        }        
    }    

    /**
     * Runs before each repaint, so the soft key labels and country hints follow the current focus
     * and text. The call form uses always=false, so the To hint appears only while its row has
     * focus.
     */
    public final void paint(Graphics g, int x, int y) {
        // update top bar items
        this.updateSoftKeys();
        
        if(this.content == this.callForm) {
            this.lookupCallTo(false);
            this.updateCallFrom();
        } else if (content == this.smsForm) {
            this.updateSmsTo();
        } 

        super.paint(g, x, y);
    }
    
    /**
     * Re-runs the To lookup, because paint only does it while the To row has focus. Errors use
     * BUTTONS_OK, and the confirm prompt uses BUTTONS_YES_NO.
     */
    private void sendSms() {
        this.alertDialog.clear();

        this.lookupSmsToCountry();

        String alertText;
        // The first failing check decides the text. Yes/No buttons appear only when both the
        // number and a non-empty message pass.
        if(!this.smsToValid) {
            alertText = "invalid sms to phone number";
            this.setWrappedText(this.alertDialog, alertText, 0x8, this.alertDialog.width, HighlightItem.BUTTONS_OK);
        } else if(this.messageField.getText().length() == 0) {
            alertText = "invalid sms to message";
            this.setWrappedText(this.alertDialog, alertText, 0x8, this.alertDialog.width, HighlightItem.BUTTONS_OK);
        } else {
            alertText = "send SMS to " + this.smsToField.getText() + " ?   ";
            this.setWrappedText(this.alertDialog, alertText, 0x8, this.alertDialog.width, HighlightItem.BUTTONS_YES_NO);
        }

        // saveSoftKeys keeps the screen's labels so keyReleased can restore them when the dialog
        // is dismissed with the right key or fire.
        this.alertDialog.contentWidth = this.alertDialog.width;
        this.alertDialog.saveSoftKeys();
        this.menu = this.alertDialog;    
    }
    
    /**
     * Validates To with always=true but reuses fromValid from the last From lookup, then opens an
     * OK-only error or a Yes/No confirm.
     */
    private void callNumber() {
        this.alertDialog.clear();

        this.lookupCallTo(true);

        String alertText;
        if(!this.callToValid) {
            alertText = "invalid call to phone number";
            this.setWrappedText(this.alertDialog, alertText, 0x8, this.alertDialog.width, HighlightItem.BUTTONS_OK);
        } else if(!this.fromValid) {
            alertText = "invalid callfrom phone number";
            this.setWrappedText(this.alertDialog, alertText, 0x8, this.alertDialog.width, HighlightItem.BUTTONS_OK);
        } else {
            alertText = "call this number " + this.callToField.getText() + " ? ";
            this.setWrappedText(this.alertDialog, alertText, 0x8, this.alertDialog.width, HighlightItem.BUTTONS_YES_NO);
        }

        this.alertDialog.contentWidth = this.alertDialog.width;
        this.alertDialog.saveSoftKeys();
        this.menu = this.alertDialog;
    }
    
    /**
     * Sets the request flag when the dialog asks to confirm. keyReleased acts on it when the left
     * soft key comes up.
     */
    public final void onSoftKey(int key) {
        // The key value is not used; whichever form is showing decides between call and SMS.
        if(this.content == this.callForm) {
            this.callNumber();
            this.callRequested = this.callToValid && this.fromValid;
        } else if(this.content == this.smsForm) {
            this.sendSms();
            this.smsRequested = this.smsToValid && this.messageField.getText().length() > 0;
        }
     }
    
    /**
    * Make sure we pass the delete key on through to the edit field
    */
    public final void onBack() {
        ScrollList content = this.content;

        if(this.content == this.callForm) {
            // Index 2 is the To row and 5 the From row; a delete on any other row does nothing.
            if(this.callForm.focusIndex == 2) {
                this.callToField.deleteChar();
            }  else if(this.callForm.focusIndex == 5) {
                this.fromField.backspace();
            }
            
            // Cancel path: it runs only when a mode flag is set and focus sits on
            // rightCommandIndex, which after selectCall is the appended bottom row.
            if((this.callModeSelected || this.smsModeSelected) && content.focusIndex == content.rightCommandIndex) {
                this.activeItemIndex = 4;
                // Removes the focusable bottom row that selectCall appends. rightCommandIndex then
                // points at the From row again: 8 children become 7, and 7 - 2 = 5.
                content.children.removeElementAt(content.children.size() - 1);
                content.rightCommandIndex = content.children.size() -2;
                this.callToField.setText("");
                
                // Both flags are checked in turn, so if both were set, screen 2 wins. Each flag is
                // cleared once acted on.
                if(this.callModeSelected) {
                    MainCanvas.getInstance().currentScreen = 1;
                    this.callModeSelected = false;
                } 
                
                if(this.smsModeSelected) {
                    MainCanvas.getInstance().currentScreen = 2;
                    this.smsModeSelected = false;
                } 
            }
        } else if (this.content == this.smsForm) {
            if(this.smsForm.focusIndex == 2) {
                this.smsToField.deleteChar();
            }
            
            if((this.callModeSelected || this.smsModeSelected) && content.focusIndex == content.rightCommandIndex) {
                // No row is removed here, since selectSend appends none.
                this.activeItemIndex = 3;
                this.smsToField.setText("");                
                if(this.callModeSelected) {
                    MainCanvas.getInstance().currentScreen = 1;
                    this.callModeSelected = false;
                } 
                
                if(this.smsModeSelected) {
                    MainCanvas.getInstance().currentScreen = 2;
                    this.smsModeSelected = false;
                } 
            }
        }     
    }
    
    /**
     * Only the two soft keys and fire matter here, and all of them close the dialog first. A
     * pending request then reopens it as a progress dialog in startRequest.
     */
    public final void keyReleased(int keyCode) {
        try {
            // Any other key returns at once and leaves the dialog open.
            if(keyCode == Theme.leftSoftKey || keyCode == Theme.rightSoftKey || keyCode == Canvas.FIRE) {
                this.menu = null;
            } else {
                return;
            }
           
            // A left soft key with no pending request just closes the dialog without restoring the
            // saved labels.
            if(keyCode == Theme.leftSoftKey) {
                if(this.callRequested) {
                    this.startRequest(1005);
                    this.callRequested = false;
                    return;
                } else if(this.smsRequested) {
                    this.startRequest(1010);
                    this.smsRequested = false;
                    return;
                }
            } else {
                // Right soft key or fire dismiss the dialog and put back the labels saved by
                // saveSoftKeys.
                this.alertDialog.restoreSoftKeys();            
            }
        } catch(Exception e) {
            e.printStackTrace();  
        } 
    }
    
    /**
     * The tab strip and the form take turns holding focus. With the strip focused, down hands
     * focus to the form and forwards the key so the form moves its own selection. Otherwise the
     * form's key handling is switched off, its head cleared, and the strip takes focus.
     */
    public final void onDown(int keyCode) {
        Widget activeItem = this.topBar.getChild(this.activeItemIndex);
        ScrollList content = this.content;
        
        if(activeItem.focused) {            
            activeItem.setFocused(false);
            content.selecting = true;
            content.commandsDirty = true;
            content.setKeyHeld(Canvas.DOWN, true);
            content.onDown(keyCode);
        } else {
            content.commandsDirty = false;
            content.setKeyHeld(Canvas.DOWN, false);
            content.setKeyHeld(Canvas.UP, false);
            content.selecting = false;
            content.head = null;
            activeItem.setFocused(true);
        }
    }
    
    /**
     * Works like onDown, but leaving the form also resets its focusIndex to 0.
     */
    public final void onUp(int keyCode) {
        Widget activeItem = this.topBar.getChild(this.activeItemIndex);
        ScrollList content = this.content;
        
        if(activeItem.focused) {
            activeItem.setFocused(false);
            content.selecting = true;
            content.commandsDirty = true;
            content.setKeyHeld(Canvas.UP, true);
            content.onUp(keyCode);
        } else {
            content.commandsDirty = false;
            content.selecting = false;
            content.setKeyHeld(Canvas.DOWN, false);
            content.setKeyHeld(Canvas.UP, false);
            content.focusIndex = 0;
            content.head = null;
            activeItem.setFocused(true);
        }
    }
    
    /**
     * With the strip focused, left steps to the previous tab, rebuilds the underline, switches the
     * form and moves focus into it through onDown. At the first tab the index stays at 0 and the
     * key goes to NavScreen unless callModeSelected blocks it; the same applies when the strip is
     * not focused.
     */
    public final void onLeft(int keyCode) {
        Widget activeItem = this.topBar.getChild(this.activeItemIndex);
        
        if(activeItem.focused) {
            TabStrip tabs = (TabStrip)this.topBar.getChild(this.activeItemIndex);
            tabs.selectedIndex -= 1;
            
            // ensure the selected item index is not -1
            tabs.selectedIndex = tabs.selectedIndex < 0 ? -1 : tabs.selectedIndex;            
            if(tabs.selectedIndex == -1) {
                // go back to first tab item
                tabs.selectedIndex = 0;
                
                if(!this.callModeSelected) {
                    // allow the parent screen to handle the key
                    super.onLeft(keyCode);
                }                    
            } else {
                this.layoutFields();
                this.handleSelection(tabs.selectedIndex);
                this.onDown(keyCode);
            }
        } else {
            if(!this.callModeSelected) {
                // allow parent to handle this if it's not in call mode
                super.onLeft(keyCode);
            }
        }
    }
    
    /**
     * Mirrors onLeft: stepping past the last tab, e.g. to index 2 with two labels, pins the index
     * at 1 and passes the key to NavScreen unless callModeSelected is set.
     */
    public final void onRight(int keyCode) {
        Widget activeItem = this.topBar.getChild(this.activeItemIndex);
        
        if(activeItem.focused) {
            TabStrip tabs = (TabStrip)this.topBar.getChild(this.activeItemIndex);
            tabs.selectedIndex += 1;
            
            // ensure the selected item index is not the size of the list
            tabs.selectedIndex = tabs.selectedIndex == tabs.labels.size() ? tabs.labels.size() : tabs.selectedIndex;
            
            if(tabs.selectedIndex == tabs.labels.size()) {
                // go back to last tab item
                tabs.selectedIndex = tabs.labels.size() - 1;
                
                if(!this.callModeSelected) {
                    // allow the parent screen to handle the key
                    super.onRight(keyCode);
                }
            } else {
                this.layoutFields();
                this.handleSelection(tabs.selectedIndex);
                this.onDown(keyCode);
            }
        } else {
            if(!this.callModeSelected) {
                // allow parent to handle this if it's not in call mode
                super.onRight(keyCode);
            }
        }
    }
        
    
    /**
     * Tab 0 shows the call form and tab 1 the SMS form; any other index does nothing.
     */
    private void handleSelection(int selectedIndex) {
        if(selectedIndex == 0) {
            this.selectCall();
        } else if (selectedIndex == 1) {
            this.selectSend();
        }        
    }
    
    /**
     * Shows the call form sized to the space below the top bar. The first call after
     * callResetNeeded is set also rebuilds the top bar, points activeItemIndex at 3 and appends a
     * focusable bottom row, so rightCommandIndex becomes 8 - 1 = 7; onBack removes that row again.
     */
    public final void selectCall() {
        if(this.callResetNeeded) {
            this.buildTopBar(null, false, false, new String[] { "Call", "SMS" } , ResourceCache.getInstance().getUiIcon(ResourceCache.ICON_CELL));
            this.activeItemIndex = 3;
            this.callResetNeeded = false;
            
            // set focusable for the  blank line at the end of the group
            BorderedItem bottomLine = new BorderedItem(1);
            bottomLine.focusable = true;
            this.callForm.addChild(bottomLine);
            this.callForm.rightCommandIndex = this.callForm.children.size() - 1;
            
        }
        
        this.setContent(this.callForm, true);
        this.callForm.setWidthDeep(this.width);
        this.callForm.viewHeight = this.getContentHeight()- this.topBarHeight;
        this.callForm.setHeightDeep(this.getContentHeight() - this.topBarHeight);
        
        // update tab strip item
        TabStrip tabs = (TabStrip)this.topBar.getChild(this.activeItemIndex);
        tabs.selectedIndex = 0;
        
        this.layoutFields();
        
        // With up/down held off and head null, the form has no selection, and focus stays with the
        // tab strip until onDown.
        this.callForm.commandsDirty = false;
        this.callForm.setKeyHeld(Canvas.UP, false);
        this.callForm.setKeyHeld(Canvas.DOWN, false);
        this.callForm.head = null;
        this.setLeftSoftKey("call");
    }
    
    public final void setCallTo(String toNumber) { 
        this.callToField.setText(toNumber);
        callForm.head = this.callToField;
    }
    
    /**
     * Reloads the number from the store before the lookup, so fromValid reflects the stored value.
     */
    public final void selectCallFrom() {
        this.fromField.loadFromStore();
        callForm.head = this.fromField;
        this.lookupFromCountry(); 
    }
    
    public final void selectCallTo() {
        callForm.head = this.callToField;        
    }
    
    /**
     * Like selectCall, but for SMS: the message is cleared on every switch to this tab, and no
     * bottom row is appended.
     */
    public final void selectSend() {
        if(this.smsResetNeeded) {
            this.buildTopBar(null, false, false, new String[] { "Call", "SMS" } , ResourceCache.getInstance().getUiIcon(ResourceCache.ICON_CELL));
            this.activeItemIndex = 3;
            this.smsResetNeeded = false;
        }
        
        this.messageField.setText("", this.messageField.width);
        
        this.setContent(this.smsForm, true);
        this.smsForm.setWidthDeep(this.width);
        this.smsForm.viewHeight = this.getContentHeight() - this.topBarHeight;
        this.smsForm.setHeightDeep(this.getContentHeight() - this.topBarHeight);
        
        // update tab strip item
        TabStrip tabs = (TabStrip)this.topBar.getChild(this.activeItemIndex);
        tabs.selectedIndex = 1;
        
        this.smsForm.setKeyHeld(Canvas.UP, false);
        this.smsForm.setKeyHeld(Canvas.DOWN, false);
        
        this.smsForm.commandsDirty = false;
        this.smsForm.head = null;
        this.setLeftSoftKey("Send");
    }
     
    /**
     * After the recipient is set, focus jumps to the message row at index 5.
     */
    public final void setSmsTo(String toNumber) { 
        this.smsToField.setText(toNumber);
        this.smsForm.focusIndex = 5;
        this.smsForm.head = this.smsForm.getChild(this.smsForm.focusIndex);
    }
    
    /**
    * Launch the call or SMS request to the server
    */
    private void startRequest(int requestCode) {
        // Codes 1005 (call) and 1010 (SMS) go to both setTarget and requestType; onResult tells
        // the two apart by 1010. Each branch first turns the dialog into a progress notice before
        // posting.
        if(requestCode == 1005) {
            this.alertDialog.clear();
            this.setWrappedText(this.alertDialog, this.connectingText, 0x8, this.alertDialog.width, HighlightItem.BUTTONS_OK);
            this.alertDialog.contentWidth = this.alertDialog.width;
            this.menu = this.alertDialog;
            
            RequestManager manager = RequestManager.getInstance();
            manager.setTarget(this, 1005);
            manager.requestType = 1005;
            
            String data = this.buildCallRequest(this.fromField.getText(), this.callToField.getText());
            manager.startRequest(Theme.serverUrl, data, this, 300, HttpRequest.METHOD_POST);
        } else if (requestCode == 1010) {
            this.alertDialog.clear();
            this.setWrappedText(this.alertDialog, this.sendingText, 0x8, this.alertDialog.width, HighlightItem.BUTTONS_OK);
            this.alertDialog.contentWidth = this.alertDialog.width;
            this.menu = this.alertDialog;
            
            RequestManager manager = RequestManager.getInstance();
            manager.setTarget(this, 1010);
            manager.requestType = 1010;
            
            // The SMS sender is the stored own number, not the call form's From field.
            String data = this.buildSmsRequest(AppSettings.getInstance().ownNumber, this.smsToField.getText(), this.messageField.getText());
            manager.startRequest(Theme.serverUrl, data, this, 300, HttpRequest.METHOD_POST);
        }
    }

    /**
    * Handle the result of a call or SMS request
    */
    public final void onResult(int requestId, int result, String message, byte[] data) {
        // A 200 call result just closes the dialog. A 200 SMS result shows the server message and
        // empties the To and message fields. Any other status shows the message in the dialog.
        this.alertDialog.clear();
        
        if(result == 200) {
            if(requestId == 1010) {              
                this.setWrappedText(this.alertDialog, message, 0x9, this.alertDialog.width, HighlightItem.BUTTONS_OK);
                this.alertDialog.contentWidth = this.alertDialog.width;
                this.menu = this.alertDialog;
                
                this.smsToField.setText("");
                this.messageField.setText("", this.messageField.width);
            } else {
                this.menu = null;
            }
        } else {
            this.setWrappedText(this.alertDialog, message, 0x9, this.alertDialog.width, HighlightItem.BUTTONS_OK);
            this.alertDialog.contentWidth = this.alertDialog.width;
            this.menu = this.alertDialog;
        }
        
        // Repaint is requested so the dialog change shows without waiting for the next key.
        MainCanvas.getInstance().repaint(); 
    }
    
    /**
    * Build the parameters for the call request, including number data and also the version number. 
    * @param fromNumber caller number
    * @param toNumber destination number
    * @return request parameters
    */
    private String buildCallRequest(String fromNumber, String toNumber) {
        // The user name and both numbers are encrypted with the stored password as key. The
        // lengths sent beside them are those of the plain values, so a 12-digit To number gives
        // ToLength 12.
        StringBuffer infoBuffer = new StringBuffer();
        
        AppSettings settings = AppSettings.getInstance();
        String idPad = settings.password;
        String velletiaEn = StringEncrypter.encrypt(idPad, settings.name, 16);
        String fromEn = StringEncrypter.encrypt(idPad, fromNumber, 16);
        String toEn = StringEncrypter.encrypt(idPad, toNumber, 16);
        StringEncrypter.encrypt(idPad, settings.password, 16);

        this.appendParam(infoBuffer, "Action", "call");
        this.appendParam(infoBuffer, "Version", Velletia.Version);
        this.appendParam(infoBuffer, "VelletiaID", settings.name);
        this.appendParam(infoBuffer, "VelletiaIDEn", velletiaEn);
        this.appendParam(infoBuffer, "VelletiaIDEnLength", "" + settings.name.length()); 
        
        this.appendParam(infoBuffer, "From", fromEn);
        this.appendParam(infoBuffer, "To", toEn);             
        this.appendParam(infoBuffer, "FromLength", "" + fromNumber.length());
        this.appendParam(infoBuffer, "ToLength", "" + toNumber.length());
        
        return infoBuffer.toString();
    }
    
    /**
    * Build the post data for sms request
    * @return request parameters
    */
    private String buildSmsRequest(String fromNumber, String toNumber, String message) {
        // Field order differs from the call request: To, Text, then From. msgEn holds the
        // encrypted destination number and textEn the encrypted message.
        StringBuffer infoBuffer = new StringBuffer();
        String textEn = null;
        String velletiaEn = null;
        String msgEn;
        String phoneNumberFrom = "";
        
        AppSettings settings = AppSettings.getInstance();
        String idPad = settings.password;
        velletiaEn = StringEncrypter.encrypt(idPad, settings.name, 16);
        msgEn = StringEncrypter.encrypt(idPad, toNumber, 16);
        textEn = StringEncrypter.encrypt(idPad, message, 16);
        phoneNumberFrom = StringEncrypter.encrypt(idPad, fromNumber, 16);
    
        this.appendParam(infoBuffer, "Action", "sms");
        this.appendParam(infoBuffer, "Version", Velletia.Version);            
        this.appendParam(infoBuffer, "VelletiaID", settings.name);
        this.appendParam(infoBuffer, "VelletiaIDEn", velletiaEn);
        this.appendParam(infoBuffer, "VelletiaIDEnLength", "" + settings.name.length());
        
        this.appendParam(infoBuffer, "To", msgEn);
        this.appendParam(infoBuffer, "ToLength", "" + toNumber.length());

        this.appendParam(infoBuffer, "Text", textEn);           
        this.appendParam(infoBuffer, "TextLength", "" + message.length());
 
        this.appendParam(infoBuffer, "From", phoneNumberFrom);
        this.appendParam(infoBuffer, "FromLength", "" + fromNumber.length());
        
        return infoBuffer.toString();
    }
    
     /**
      * Rebuilds bottomBar as three BorderWidget segments around the selected tab: the first runs
      * up to it, the second spans it and the third covers the rest. With children 0 and 1 at 20
      * and 30 px and the tab spanning 10 to 50, the widths are 60, then 40, then the strip width
      * minus 50 plus the widths of children 3 and 4.
      */
     private void layoutFields() {
        int offsetX = 0;
        
        offsetX = 0;
        offsetX += this.topBar.getChild(0).width;
        offsetX += this.topBar.getChild(1).width;
        
        // get current tab position
        TabStrip tabs = (TabStrip)this.topBar.getChild(this.activeItemIndex);
        offsetX += tabs.getSelectedOffset();
        
        // create the container
        this.bottomBar = new BorderedItem(3);
        
        // add the first border widget
        BorderWidget newBorder = new BorderWidget(this, offsetX, 2, 273);
        this.bottomBar.addChild(newBorder);
        
        offsetX = tabs.getSelectedEnd() - tabs.getSelectedOffset();
        
        newBorder = new BorderWidget(this, offsetX, 2, 9);
        this.bottomBar.addChild(newBorder);
        
        offsetX = tabs.width - tabs.getSelectedEnd() + this.topBar.getChild(3).width;        
        offsetX = offsetX +  this.topBar.getChild(4).width;
        
        newBorder = new BorderWidget(this, offsetX, 2, 273);
        this.bottomBar.addChild(newBorder);
    }
     
    /**
     * Null or empty text leaves the message field untouched.
     */
    public final void showMessage(String messageText) {
        if(messageText != null && messageText.length() > 0) {
            this.messageField.setText(messageText, this.width);
        }
    }
}
