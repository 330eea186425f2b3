/*
 * Builds and runs a singleton email compose screen: a scrolling form with To, Subject and a
 * multi-tap body, plus CC and BCC rows that can be inserted on demand. A soft key opens a
 * two-entry action menu. Picking Send validates the three required fields, starts a background
 * thread that posts the encrypted fields to the server through RequestManager, and shows a status
 * popup. The server reply arrives in onResult, which replaces the popup text; on HTTP 200 it also
 * clears the main fields and sets emailSent, so the next cancel-key release in keyReleased returns
 * to returnScreenId. Several methods address composeForm rows by fixed child index, so the row
 * order built in buildMainFields and addCcBccFields must stay in step with onBack and
 * handleMenuCommand.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

import com.velletia.Velletia;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

public final class ComposeEmailScreen extends NavScreen implements Runnable, ResultListener {
	
	private EditField toField;
	private EditField subjectField;
	
	private MultiTapInput bodyField;
	
	private EditField ccField;
	private EditField bccField;
	
	private ScrollList composeForm;
	/**
	 * Written by validateFields and read by runMenuAction as the popup text, so it holds the
	 * outcome of the latest validation.
	 */
	private String statusText = "";
	
	/**
	 * One popup serves both the sending notice and the server reply. It is shown by assigning it
	 * to menu and is cleared before each new text.
	 */
	private HighlightItem progressScreen;
	
	/**
	 * Stays -1 until a caller sets it. Both onBack and keyReleased copy it into
	 * MainCanvas.currentScreen.
	 */
	public int returnScreenId = -1;
	
	/**
	 * handleMenuCommand compares against these codes to choose the title and the row that first
	 * gets focus.
	 */
	public static int CMD_NEW_EMAIL = 100;
	public static int CMD_REPLY = 200;
	public static int CMD_FORWARD = 300; 
	public static int CMD_SEND_TO_CONTACT = 400;
	
	private String defaultTitle = "New Email";
	/**
	 * Holds the last reply title built by handleMenuCommand. It is not copied back into the
	 * subject field or into the post data.
	 */
	private String replySubject = "";
	
	private static ComposeEmailScreen instance = null;
	private NumberedEntry actionMenu;
	
	/**
	 * True while the CC and BCC rows are in composeForm. It shifts the row indices used by
	 * handleMenuCommand and decides whether buildPostData adds the CC and BCC parameters.
	 */
	public boolean ccBccVisible = false;
	
	/**
	 * Set by onResult on a 200 reply and reset after every key release, so only the first key
	 * release after a successful send can navigate away.
	 */
	public boolean emailSent = false;

    /*---------------------------------------------------------------------------
     * ComposeEmailScreen
     *--------------------------------------------------------------------------*/
	private ComposeEmailScreen() {
		
		// The constructor is private, so getInstance is the only way to obtain the screen.
		super(7);
		initLayout();
	}
	
	/*---------------------------------------------------------------------------
     * getInstance
     *--------------------------------------------------------------------------*/
	public static ComposeEmailScreen getInstance() {
		
		// Created on first request, and every later call returns the same screen. Field contents
		// therefore persist between visits until clearFields or a successful send clears them.
		if ( instance == null) {
			
			instance = new ComposeEmailScreen();
		}
		
		return instance;
	}

    /*---------------------------------------------------------------------------
     * initLayout
     *--------------------------------------------------------------------------*/
	private void initLayout() {
		
		keysEnabled = false;
		
		setKeyHeld( Canvas.KEY_NUM0, true);
		setKeyHeld( Canvas.FIRE, true);
		setKeyHeld( Theme.leftSoftKey, true);
		setKeyHeld( Theme.rightSoftKey, true);
		setKeyHeld( Canvas.UP, true);

		setKeyHeld( Canvas.DOWN, true);
		
		// the left soft key presents a menu.
		setLeftSoftKey(  "Menu");
		setRightSoftKey( "Cancel");
		
		// Placeholder title; handleMenuCommand rebuilds the top bar with the real title for each
		// command.
		buildTopBar( "SendEmail", false, false, null);
		
		//add the infobar.
		this.setInfoBarVisible( true);
		
		// Field part   
		composeForm = new ScrollList( 1);
		composeForm.setKeyHeld(Canvas.KEY_NUM0, true);
		composeForm.setKeyHeld(Canvas.FIRE, true);
		composeForm.selecting = true;
		composeForm.wrapAround = true;
		
		buildMainFields(composeForm);
		
		setContent(composeForm, true);
		
		composeForm.setWidthDeep( NavScreen.screenWidth);
		
		// The visible height is the content area less the top bar. appendBodyText and showMessage
		// compare the list height against this viewHeight to decide whether the list must scroll.
		composeForm.viewHeight = getContentHeight() - (topBarHeight);
		composeForm.setHeight( getContentHeight() - (topBarHeight));
		
		progressScreen = new HighlightItem(1, this);
		// The popup takes two thirds of the screen width, for example 160 pixels on a 240-pixel
		// screen, and its text is wrapped to this width.
		progressScreen.width = width * 2 / 3;
		progressScreen.setKeyHeld( Theme.leftSoftKey, true);
		progressScreen.setKeyHeld( Theme.rightSoftKey, true);
		progressScreen.focused = false;
		
		// Entry order matters: keyRepeated and runMenuAction treat index 0 as Send and index 1 as
		// Add CC/BCC.
		actionMenu = new NumberedEntry( 2, this);
    	actionMenu.addEntry( "Send");
    	actionMenu.addEntry( "Add CC/BCC");
		
		actionMenu.setAlignedPosition( 0,
			getContentHeight(), 36);
		actionMenu.setLeftSoftKey( Theme.okLabel);
		actionMenu.setRightSoftKey( Theme.cancelLabel);
		actionMenu.setKeyHeld( Theme.leftSoftKey, true);
		actionMenu.setKeyHeld( Theme.rightSoftKey, true);
		actionMenu.setKeyHeld( Canvas.DOWN, true);
		actionMenu.setKeyHeld( Canvas.UP, true);
		actionMenu.setKeyHeld( Canvas.FIRE, true);
		actionMenu.setKeyHeld( Canvas.KEY_NUM0, true);
	}	
	
	/*---------------------------------------------------------------------------
     * buildMainFields
     *--------------------------------------------------------------------------*/
	private void buildMainFields( ScrollList list ) {
		
		try {
			
			Widget child;
			// Rows are appended in this order: spacer, To row, spacer, Subject row, spacer, body
			// row, spacer, giving indices 0 to 6. Later code addresses rows by these indices.
			addSpacer( list, 2);
			
			// To Item
			//////////////////////////////////////////////////////////////////////////////
			BorderedItem toItem; 
			BorderWidget bBorder;
			EditField toLabelField;
			BorderWidget sBorder;
			
			toItem = new BorderedItem(
				1 );
			
			toItem.focusable = false;
			
			bBorder =  new BorderWidget( list, 1, 1, 11);
			
			toLabelField = new EditField( "To:", 9, 3); 
			toLabelField.focusable = false;
			
			toField = new EditField( "", 73, 10);
			toField.style = EditField.STYLE_OUTLINE;
			
			toField.inputMode = TextField.ANY;
			toField.focusable = true;
			toField.openEditorOnSoftKey = true;
			toField.setKeyHeld( Canvas.KEY_NUM0, true);
			toField.setKeyHeld( Canvas.FIRE, true);
			toField.openEditorOnDigit = true;
			// The address editor accepts at most 200 characters.
			toField.createEditor( "To", "", 200);
			
		    sBorder =  new BorderWidget( list, 1, 1, 11);
		    
		    toItem.addChild( bBorder);
		    toItem.addChild( toLabelField);
		    toItem.addChild( toField);
		    toItem.addChild( sBorder);
		    // head marks the editable field inside the bordered row, and list.head below makes the
		    // To row the list's starting row.
		    toItem.head = toField;
		    list.addChild( toItem);
		    
		    list.head = toItem;
		    
			addSpacer( list, 2);
			//////////////////////////////////////////////////////////////////////////////
			
			// Subject Item
			//////////////////////////////////////////////////////////////////////////////
			BorderedItem subjectItem;
			BorderWidget sbBorder;
			EditField subjectLabelField;
			BorderWidget sBBorder;
			
			subjectItem = new BorderedItem( 1);
			subjectItem.focusable = false;
			
			sbBorder =  new BorderWidget( list, 1, 1, 11);
			
			subjectLabelField = new EditField( "Subj:", 9, 3); 
			subjectLabelField.focusable = false;
			
			subjectField = new EditField( "", 73, 10); 
			
			subjectField.style = EditField.STYLE_OUTLINE;
			subjectField.inputMode = TextField.ANY;
			subjectField.focusable = true;
			
			subjectField.setKeyHeld( Canvas.KEY_NUM0, true);
			subjectField.setKeyHeld( Canvas.FIRE, true);
			
			subjectField.openEditorOnSoftKey = true;
			subjectField.openEditorOnDigit = true;
			 
			// The subject editor accepts at most 100 characters.
			subjectField.createEditor( "Subject", "", 100);  
			
			sBBorder =  new BorderWidget( list, 1, 1, 11);
			
			subjectItem.addChild( sbBorder);
			subjectItem.addChild( subjectLabelField);
			subjectItem.addChild( subjectField);
			subjectItem.addChild( sBBorder);
			subjectItem.head = subjectField;
			list.addChild( subjectItem);
			
			
			addSpacer(list, 2);
			//////////////////////////////////////////////////////////////////////////////
			
			//add the email message field   
			addIconRow( list, 25, 1, 12, 1, false, true, false, true);
			
			// The body row built by addIconRow is child 5 of the list, and its second child is
			// cast to MultiTapInput. That cast fails if addIconRow puts a different widget there.
			child = ( ( BorderedItem)list.getChild( 5)).getChild( 1);
			bodyField = ( MultiTapInput)child;
			bodyField.useTextBox = true;
			bodyField.setKeyHeld(Canvas.FIRE, true);
			
			bodyField.inputFlags = TextField.ANY;
			// Body text is limited to 600 characters.
			bodyField.createTextBox(
				"email message :", "",
				600, true, true);
			bodyField.listener = this;
		
			// Spacer 
			addSpacer(list, 1);
			
			// set the list's start and end bounds
			list.leftCommandIndex = 2;
			// With the seven children built here, rightCommandIndex is 5. The first two and the last child
			// stay outside the scroll range.
			list.rightCommandIndex = list.children.size() - 2;
		}
	    catch ( Exception e) {
	    	
	    	// An exception while building is printed and not rethrown, so rows after the failing
	    	// step are never added.
	    	e.printStackTrace();	
	    }	 
	}
	
	/*---------------------------------------------------------------------------
     * addCcBccFields
     *--------------------------------------------------------------------------*/
	private void addCcBccFields() {
		
		// The flag is set before the rows exist, and from then on buildPostData reads the CC and
		// BCC fields.
		ccBccVisible = true;
		
		Widget child;
		
		
		//////////////////////////////////////////////////////////////////////////////
		BorderedItem ccItem; 
		BorderWidget bBorder;
		EditField ccLabelField;
		BorderWidget sBorder;
		
		ccItem = new BorderedItem(
			1 );
		
		ccItem.focusable = false;
		
		bBorder =  new BorderWidget( composeForm, 1, 1, 11);
		
		ccLabelField = new EditField( "CC:", 9, 3); 
		ccLabelField.focusable = false;
		
		ccField = new EditField( "", 73, 10);
		ccField.style = EditField.STYLE_OUTLINE;
		
		ccField.inputMode = TextField.ANY;
		ccField.focusable = true;
		ccField.setKeyHeld( Canvas.KEY_NUM0, true);
		ccField.setKeyHeld( Canvas.FIRE, true);
		ccField.openEditorOnSoftKey = true;
		ccField.openEditorOnDigit = true;
		
		ccField.createEditor( "CC email", "", 200);
		
	    sBorder =  new BorderWidget( composeForm, 1, 1, 11);
	    
	    ccItem.addChild( bBorder);
	    ccItem.addChild( ccLabelField);
	    ccItem.addChild( ccField);
	    ccItem.addChild( sBorder);
	    ccItem.head = ccField;
	    ccItem.setWidth( NavScreen.screenWidth);
	    // The CC row goes in at 3, right after the spacer under To. After all four inserts,
	    // Subject has moved from 3 to 7 and the body from 5 to 9.
	    composeForm.insertChild( (Widget) ccItem, 3);
	    
		// the spacer item
		child = composeForm.getChild( 2);
		// The new spacer copies the height of child 2, the spacer under the To row, so the added
		// gaps match the existing ones.
		Widget spacer = new BorderWidget( composeForm, composeForm.width, child.height,
			11); 
		composeForm.insertChild(spacer, 4);
		//////////////////////////////////////////////////////////////////////////////
		
		//////////////////////////////////////////////////////////////////////////////
		BorderedItem bccItem; 
		BorderWidget bbBorder;
		EditField bccLabelField;
		BorderWidget sbBorder;
		
		bccItem = new BorderedItem(
			1 );
		
		bccItem.focusable = false;
		
		bbBorder =  new BorderWidget( composeForm, 1, 1, 11);
		
		bccLabelField = new EditField( "BCC:", 9, 3); 
		bccLabelField.focusable = false;
		
		bccField = new EditField( "", 73, 10);
		bccField.style = EditField.STYLE_OUTLINE;
		
		bccField.inputMode = TextField.ANY;
		bccField.focusable = true;
		bccField.setKeyHeld( Canvas.KEY_NUM0, true);
		bccField.setKeyHeld( Canvas.FIRE, true);
		bccField.openEditorOnSoftKey = true;
		bccField.openEditorOnDigit = true;
		
		bccField.createEditor( "BCC email", "", 200);
		
	    sbBorder =  new BorderWidget( composeForm, 1, 1, 11);
	    
	    bccItem.addChild( bbBorder);
	    bccItem.addChild( bccLabelField);
	    bccItem.addChild( bccField);
	    bccItem.addChild( sbBorder);
	    bccItem.head = bccField;
	    bccItem.setWidth( NavScreen.screenWidth);
	    // With the CC row and its spacer at 3 and 4, the BCC row goes to 5 and its spacer to 6.
	    // onBack removes exactly indices 6 down to 3.
	    composeForm.insertChild( (Widget) bccItem, 5);
	    
		// the spacer item
		spacer = new BorderWidget( composeForm, composeForm.width, child.height,
			11); 
		composeForm.insertChild(spacer, 6);
		//////////////////////////////////////////////////////////////////////////////
		
		composeForm.setWidthDeep( NavScreen.screenWidth);
		// Widths and height are recomputed for the enlarged list.
		composeForm.setHeight( getContentHeight() - (topBarHeight));
	}
	
	/*---------------------------------------------------------------------------
     * validateFields
     *--------------------------------------------------------------------------*/
	private boolean validateFields() {
		
		// Checks run in the order To, Subject, body and stop at the first empty one, so statusText
		// names only that field. For example, an empty To and an empty body give "no email
		// address".
		boolean validated = false;
		String toText = toField.getText(); 
		String subjectText = subjectField.getText();
		String msgText = bodyField.getText();
		 
		if ( toText.length() == 0  || toText == null) {
				 
			statusText = "no email address";
				 
		} else if ( subjectText.length() == 0  || subjectText == null) {
				 
			statusText = "no email Subject";
				 
		} else if ( msgText.length() == 0  || msgText == null) {
				 
			statusText = "no email content";
				 
		} else {

			statusText = "sending email... ";
			validated = true;
		}
		
		return validated; 
	}
	
	/*---------------------------------------------------------------------------
     * onSoftKey
     *--------------------------------------------------------------------------*/
	public void onSoftKey( int which) {
		
        // show the action menu if no menu is open
        if ( menu == null) {
        	
        	// Any soft key opens the action menu when no menu or popup is showing. The view height
        	// is set to the menu's full height and the menu is positioned before it is assigned to
        	// menu.
        	actionMenu.viewHeight = actionMenu.height;
        	
        	actionMenu.setAlignedPosition( 2,
    			getContentHeight(), 36);
        	
        	menu = actionMenu;
        	
		} else {
			
			// With a menu or popup already open, the key goes to NavScreen's default handling.
			super.onSoftKey( which);
		}
    }
	
	/*---------------------------------------------------------------------------
     * onBack
     *--------------------------------------------------------------------------*/
	public void onBack() {
		
		if ( ccBccVisible) {
			
			ccBccVisible = false;
			// Removing from the highest index down keeps the lower indices valid, because removing
			// 3 first would shift the others. The CC and BCC text is lost with the rows.
			composeForm.removeChild(6);
			composeForm.removeChild(5);
			composeForm.removeChild(4);
			composeForm.removeChild(3);
		}
		
		// Returns to whichever screen the caller stored in returnScreenId.
		MainCanvas.getInstance().currentScreen =
			returnScreenId;
		
		MainCanvas.getInstance().repaint();
	}
	
	/*---------------------------------------------------------------------------
     * keyRepeated
     *--------------------------------------------------------------------------*/
	public void keyRepeated( int key) {
		
		// The right soft key closes any open menu or popup without running an action.
		if ( ( key == Theme.rightSoftKey)) {
			
			menu = null;
			
		} else if ( (key == Theme.leftSoftKey) || (key == Canvas.FIRE)) {
			
			// The left soft key or fire runs the focused menu entry.
			runMenuAction( actionMenu.focusIndex);
			
		} else if ((key >= Canvas.KEY_NUM1) && (key <=
			Canvas.KEY_NUM9)) {
			
			// Keys 1 to 9 pick an entry by position. For example, 1 gives 0 (Send) and 2 gives
			// 1 (Add CC/BCC).
			runMenuAction( 
				key - Canvas.KEY_NUM1);	
		}
	}
	
	/*---------------------------------------------------------------------------
     * runMenuAction
     *--------------------------------------------------------------------------*/
	private void runMenuAction( int action) {
		
		// Because menu is cleared first, any other action index, such as 2 from key 3, just closes
		// the menu. The same holds for action 1 when the CC and BCC rows are already shown.
		menu = null;
		
		if ( action == 0) {	
			
			// The send thread starts only when validation passes, but the popup is shown either
			// way. It shows the missing-field message, or "sending email... " until onResult
			// replaces it.
			if ( validateFields()) {
				
				Thread getRemoteData = new Thread( this);
	        	getRemoteData.start();
			}
			
			progressScreen.clear();
	    	setWrappedText( progressScreen, statusText, 8,
	    		progressScreen.width, HighlightItem.BUTTONS_OK);
	    	progressScreen.contentWidth = progressScreen.width;
			progressScreen.saveSoftKeys();
	    	
	    	menu = progressScreen;
	    	
		} else if ( action == 1 && !ccBccVisible) {
			
			// The CC and BCC rows are added once; onBack removes them.
			addCcBccFields();
		}
		
		MainCanvas.getInstance().repaint();
	}
	
	/*---------------------------------------------------------------------------
     * keyReleased
     *--------------------------------------------------------------------------*/
	public void keyReleased( int key) {
		
		// Every key release resets emailSent below, so the return to returnScreenId happens only
		// if the cancel key is the first release after a successful send.
		if ( MainCanvas.isCancelKey( key)) {

			menu = null;
			
			if ( emailSent) {
			
				MainCanvas.getInstance().currentScreen =
					returnScreenId;
			}
		}
		
		emailSent = false;
	}
	
	/*---------------------------------------------------------------------------
     * buildPostData
     *--------------------------------------------------------------------------*/
	private String buildPostData() {
		
		// Each text is sent both encrypted with settings.password and as its plain character
		// length. For example, a 5-character subject gives SubjectLength "5".
		String toText = toField.getText(); 
		String subjectText = subjectField.getText();
		String msgText = bodyField.getText();
		StringBuffer postBuffer = new StringBuffer();
		
		AppSettings settings = AppSettings.getInstance();
		// Each field is encrypted separately with the stored password, with 16 passed as the third
		// argument.
		String encryptedToText = StringEncrypter.encrypt( settings.password,
			toText, 16);
		String encryptedSubjectText = StringEncrypter.encrypt( settings.password,
			subjectText, 16);
		String encryptedMsgText = StringEncrypter.encrypt( settings.password,
			msgText, 16);
		String encryptedVelletiaId = StringEncrypter.encrypt( settings.password,
			settings.name, 16);

        // The name is sent twice, once plain as VelletiaID and once encrypted as VelletiaIDEn.
        appendParam(postBuffer, "Action", "sendemail");
    	appendParam(postBuffer, "Version", Velletia.Version);
    	appendParam(postBuffer, "VelletiaID", settings.name);
    	appendParam(postBuffer, "VelletiaIDEn", encryptedVelletiaId);
    	appendParam(postBuffer, "VelletiaIDEnLength",
			settings.name.length() + "");
    	
    	appendParam(postBuffer, "ToEmail", encryptedToText);
    	appendParam(postBuffer, "ToEmailLength",
			toText.length() + "");
    	
    	appendParam(postBuffer, "Subject", encryptedSubjectText);
    	appendParam(postBuffer, "SubjectLength",
			subjectText.length() + "");
    	
    	appendParam(postBuffer, "Body", encryptedMsgText);
    	appendParam(postBuffer, "BodyLength",
			msgText.length() + "");
    	
    	// CC and BCC are sent only while their rows are shown. Empty CC or BCC text is still sent,
    	// with length "0".
    	if ( ccBccVisible ) {
    		
    		String ccText = ccField.getText(); 
			String bccText = bccField.getText();
    		String encryptedCcText = StringEncrypter.encrypt( settings.password,
    			ccText, 16);
			String encryptedBccText = StringEncrypter.encrypt( settings.password,
					bccText, 16);
			
			appendParam(postBuffer, "CcEmail", encryptedCcText);
	    	appendParam(postBuffer, "CcEmailLength",
				ccText.length() + "");
	    	
	    	appendParam(postBuffer, "BccEmail", encryptedBccText);
	    	appendParam(postBuffer, "BccEmailLength",
				bccText.length() + "");
    	}
		
		return postBuffer.toString();
	}
	
	///////////////////////////////////////////////////////////////////
	// Runnable methods
	///////////////////////////////////////////////////////////////////
	
	/*---------------------------------------------------------------------------
     * run
     *--------------------------------------------------------------------------*/
	public void run() {
		
		// run is the body of the thread started by runMenuAction and always issues request type
		// 1050, so the request runs on that thread and not on the key-handling one.
		sendRequest( 1050);
	} 
	
	/*---------------------------------------------------------------------------
     * sendRequest
     *--------------------------------------------------------------------------*/
	private void sendRequest( int requestType) {
		
		try {
			
		    RequestManager req;
		 	
		 	// Only request type 1050 is handled; any other value does nothing.
		 	if ( requestType == 1050) {
		    	
		    	req = RequestManager.getInstance( );
		    	// This screen is passed both as the target and as the listener, so the reply comes
		    	// back through onResult.
		    	req.setTarget( this, requestType);
		    	req.requestType = 1050;
			    req.startRequest( Theme.serverUrl, buildPostData(),
	            	this, requestType, HttpRequest.METHOD_POST);
		 	}
		 	    
		} catch ( Exception e) {
			
			// The sending popup gives way to the failure.
			e.printStackTrace();
			// A local failure is reported as HTTP 400 with the exception text, which takes the
			// non-200 path in onResult.
			onResult( requestType, HttpConnection.HTTP_BAD_REQUEST, e.toString(), null);
		}
	}
	
	///////////////////////////////////////////////////////////////////
	// ResultListener methods
	///////////////////////////////////////////////////////////////////
	
	/*---------------------------------------------------------------------------
     * onResult
     *--------------------------------------------------------------------------*/
	public void onResult( int requestType, int status, String message, byte[] data) {
		
	    //clear the old menu.
		progressScreen.clear();
		
		// Only status 200 counts as success. On success To, Subject and body are cleared, while CC
		// and BCC keep their text.
		if ( status == 200 ) {
			
			emailSent = true;
			toField.setText("");
			subjectField.setText("");
			bodyField.setText( "", bodyField.width);
			
	    	// Both branches show the message text passed to onResult, not a fixed string.
	    	setWrappedText( progressScreen, message, 9,
	    		 progressScreen.width, HighlightItem.BUTTONS_OK);
	    	
	    	progressScreen.contentWidth = progressScreen.width;
			
			menu = progressScreen;
			
		} else {
			
			emailSent = false;
			
	    	setWrappedText( progressScreen, message, 9,
	    		progressScreen.width, HighlightItem.BUTTONS_OK);
	    	
	    	progressScreen.contentWidth = progressScreen.width;
	    	
	    	menu = progressScreen;
		}
		
		// onResult can be called on the request thread (see sendRequest), so the popup change is
		// followed by an explicit repaint.
		MainCanvas.getInstance().repaint();
	}
	
	/*---------------------------------------------------------------------------
     * handleMenuCommand
     *--------------------------------------------------------------------------*/
	// Handle menu command. 
	public void handleMenuCommand( int command) {
		
		// The focus indices assume the layout without CC and BCC rows: 1 is To, 3 is Subject and 5
		// is the body. Once CC and BCC rows are added, 3 is the CC row, 7 the Subject and 9 the
		// body.
		if ( command == CMD_NEW_EMAIL) {
			
			buildTopBar( defaultTitle, false, false, null,
				ResourceCache.getInstance().getUiIcon( ResourceCache.ICON_MESSAGE));
			composeForm.focusIndex = 1;
			composeForm.head =
				composeForm.getChild( composeForm.focusIndex);
			
		} else if ( command == CMD_REPLY) {
			
			// The reply title is "Re:" joined to the current subject with no space, for example
			// "Re:Lunch". The subject field itself is left unchanged.
			replySubject = "Re:" + subjectField.getText();
			
			buildTopBar( replySubject, false, false, null);
			// A reply puts focus on the body row, at 9 once the CC and BCC rows are present.
			composeForm.focusIndex = ccBccVisible ? 9 : 5;
			composeForm.head =
				composeForm.getChild( composeForm.focusIndex);
			
		} else if ( command == CMD_FORWARD) {
			
			buildTopBar( defaultTitle, false, false, null,
				ResourceCache.getInstance().getUiIcon( ResourceCache.ICON_MESSAGE));
			composeForm.focusIndex = 1;
			composeForm.head =
				composeForm.getChild( composeForm.focusIndex);
			
		} else if ( command == CMD_SEND_TO_CONTACT) {
			
			buildTopBar( defaultTitle, false, false, null,
				ResourceCache.getInstance().getUiIcon( ResourceCache.ICON_MESSAGE));
			// Send-to-contact puts focus on the Subject row instead of To.
			composeForm.focusIndex = ccBccVisible ? 7 : 3;
			composeForm.head =
				composeForm.getChild( composeForm.focusIndex);
		}
		
		// The top bar width is reset to the screen width after each title rebuild.
		topBar.setWidth( NavScreen.screenWidth);
	}
	
	/*---------------------------------------------------------------------------
     * setToAddress
     *--------------------------------------------------------------------------*/
	public void setToAddress( String value) {
		
		toField.setText( value);
	}
	
	/*---------------------------------------------------------------------------
     * setSubject
     *--------------------------------------------------------------------------*/
	public void setSubject( String value) {
		
		StringBuffer subjectBuffer = new StringBuffer( value);
		
		// Subjects over 50 characters are cut to 40 plus "...", so a 60-character subject becomes
		// 43 characters. A subject of 41 to 50 characters is kept whole.
		if ( subjectBuffer.length() > 50) {
			
			subjectBuffer.setLength( 40);
			subjectBuffer.append( "...");
		}
		
		subjectField.setText( subjectBuffer.toString());
	}
	
	/*---------------------------------------------------------------------------
     * appendBodyText
     *--------------------------------------------------------------------------*/
	public void appendBodyText( String value) {
		
		// STATE_NONE is static, so this value applies to every MultiTapInput. clearFields sets it back
		// to 0.
		MultiTapInput.STATE_NONE = 200;
		// The method passes a single space and the value to setTextWithExtra. Widths are
		// recomputed only when the grown list is taller than its visible height.
		bodyField.setTextWithExtra( " ", value, bodyField.width);
		
		if ( composeForm.height > composeForm.viewHeight) {
			
			// When the content is taller than the view, the list becomes selectable and widths are
			// reapplied.
			composeForm.selectable = true;
			composeForm.setWidthDeep( NavScreen.screenWidth);
		}
	}
	
	/*---------------------------------------------------------------------------
     * showMessage
     *--------------------------------------------------------------------------*/
	public void showMessage( String value) {
		
		bodyField.setText( value, bodyField.width);
		// The body is resized to Theme.editorRows lines of the default font plus 4 pixels. For
		// example, 5 rows of 14-pixel text give 74 pixels.
		bodyField.setSize( bodyField.width, Theme.editorRows * EditField.defaultFont.getHeight() + 4);
		if ( composeForm.height > composeForm.viewHeight) {
			
			composeForm.selectable = true;
			composeForm.setWidthDeep( NavScreen.screenWidth);
		}
	}
	
	/*---------------------------------------------------------------------------
     * clearFields
     *--------------------------------------------------------------------------*/
	public void clearFields() {
    	
		toField.setText( "");
		subjectField.setText( "");
		bodyField.setText( "", bodyField.width);
		
		// Resets the shared STATE_NONE value that appendBodyText changes and drops the body's
		// cancel command. CC and BCC text is not cleared here.
		MultiTapInput.STATE_NONE = 0;
		bodyField.cancelCommand = null;
	}
}
