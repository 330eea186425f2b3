/*
 * Login screen that collects a phone number and password, sends them to the server, and on success
 * hands the reply to the contacts screen and switches to it. It is a lazily created singleton with
 * id 4, the screen id that sendPost switches to when a non-login request is refused with 402.
 * onSoftKey checks both fields, startLogin shows a busy popup and configures the shared
 * RequestManager with type 1000, buildLoginRequest assembles the parameters, and onResult receives
 * the outcome. paint re-resolves the country name from the typed digits on every repaint and shows
 * it as the phone field's hint.
 */
package unnamed;

import com.velletia.Velletia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class LoginScreen extends NavScreen implements ResultListener {

	private HighlightItem messagePopup;
	private ScrollList container;
	private EditField phoneField;
	private EditField passwordField;
	// busy text shown while logging in
	private String loginTitle = "Login .....";
	/**
	 * Created on the first getInstance call with screen id 4.
	 */
	public static LoginScreen instance = null;
	private String countryName = null;
	private String countryErrorMessage = "Invalid country code";	
	
	private LoginScreen(int id) {
		super(id);
		init();
	}

	public static LoginScreen getInstance() {
		if (instance == null) {
			instance = new LoginScreen(4);
		}
		return instance;
	}

	/**
	 * Registers held-key handling for navigation and both soft keys, then builds the form, sizes
	 * it to fit below the top bar and prepares the message popup.
	 */
	private void init() {
		setKeyHeld(Canvas.KEY_NUM0, true);
		setKeyHeld(Canvas.UP, true);
		setKeyHeld(Canvas.DOWN, true);
		setKeyHeld(Canvas.LEFT, true);		
		setKeyHeld(Canvas.RIGHT, true);
		// add left and right buttons....
		setKeyHeld(Theme.leftSoftKey, true);
		setKeyHeld(Theme.rightSoftKey, true);

		buildTopBar("", false, false, null);
		setInfoBarVisible(true);

		setLeftSoftKey("Login");
		setRightSoftKey("Delete");
		
		container = new ScrollList(1);
		container.selecting = true;
		container.wrapAround = true;
		buildForm(container);
		setContent(container, true); // show scroll bar for form
		container.setWidthDeep(width);
		container.viewHeight = getContentHeight() - topBarHeight;
		container.setHeight(getContentHeight() - topBarHeight);

		// popup used for messages
		messagePopup = new HighlightItem(1, this);
		// The popup is two thirds of the screen wide; the code that shows it later sets its height
		// equal to its width.
		messagePopup.width = width * 2 / 3;
		messagePopup.setKeyHeld(Theme.leftSoftKey, true);
		messagePopup.setKeyHeld(Theme.rightSoftKey, true);
		messagePopup.selectable = false;

		// Once this screen exists, the loading screen's instance is dropped; paint repeats this.
		if (LoadingScreen.getInstance() != null) {
			LoadingScreen.instance = null;
		}
	}

	private void resolveCountry() {
		String phone = phoneField.getText();
		
		if (phone.length() == 0) {
			countryName = null;
			phoneField.setHint("phone number, country code first");
			return;
		}
		
		// try country prefixes of 1 to 3 digits
		for (int start = 0; start < 3; ++start) {
			if (start > phone.length() - 1) {
				countryName = null;
				break;
			}

			countryName = ResourceCache.getInstance().getCountryCode(phone.substring(0, start + 1));
			if (countryName != null) {
				break;
			}
		}
		
		// An empty name counts as no match. With fewer than three digits the hint stays a
		// question, since a longer prefix may still match; from three digits on, the error text is
		// shown.
		if (countryName == null || countryName.length() == 0) {
			if (phoneField.getText().length() < 3) {
				if (phoneField.getText().length() > 0) {				
					phoneField.setHint("...?");
				}
			} else {
				phoneField.setHint(countryErrorMessage);				
			}
		} else {
			phoneField.setHint(countryName);
		}
	}

	private void buildForm(ScrollList c) {
		try {
			String icon_path = "/Res/icons/velletia.png";
			ResourceCache cache = ResourceCache.getInstance();
			ImageItem image = new ImageItem(cache.loadImage(icon_path));

			addSpacer(c, 2);
	
			// add logo...
			addCenteredControl(c, image);

			addSpacer(c, 3);

			// phone field
			addSpacedLabelWithIcon(c, "", 73, 20, 1, 1, 11, 1, false, true, true, true,
					ResourceCache.getInstance().getUiIcon(ResourceCache.ICON_CELL));
			// Fields are found by position, both in the list and inside each label group, so
			// changing the add calls above shifts these indexes and breaks the casts; onBack
			// relies on the same positions 3 and 5.
			phoneField = (EditField) ((LayoutGroup) c.getChild(3)).getChild(3);
			// Unlike the password field below, the phone field opens its editor neither on soft
			// keys nor on digits.
			phoneField.openEditorOnSoftKey = false;
			phoneField.openEditorOnDigit = false;
			phoneField.inputMode = TextField.NUMERIC;
			phoneField.setKeyHeld(Canvas.FIRE, true);
			phoneField.createEditor("Phone Number", "", 30);
			
			addSpacer(c, 3);
			
			// password field
			addSpacedLabelWithIcon(c, "", 73, 20, 1, 1, 11, 1, false, true, true, true,
					new ImageItem(cache.loadImage("/Res/icons/key.png")));
			passwordField = (EditField) ((LayoutGroup) c.getChild(5)).getChild(3);
			passwordField.openEditorOnSoftKey = true;
			passwordField.openEditorOnDigit = true;
			passwordField.inputMode = TextField.PASSWORD;
			passwordField.setKeyHeld(Canvas.FIRE, true);
			passwordField.createEditor("Password", "", 30);

			addSpacer(c, 3);
			// initial focus
			c.focusIndex = 2;
			c.head = c.getChild(c.focusIndex);
			
		} catch (Exception e) {
			// Any failure here is only printed, and any field not yet reached stays null.
			e.printStackTrace();
		}
	}

	/**
	 * The key code is not examined: any soft key that reaches this screen either starts a login or
	 * explains why it cannot.
	 */
	public final void onSoftKey(int key) {
		String accountId = phoneField.getText();
		// The password is lower-cased here and wherever else it is read, so the check, the request
		// and the stored reply all see the same form.
		String passwd = passwordField.getText().toLowerCase();

		if (accountId == null || accountId.length() == 0 || passwd == null || passwd.length() == 0) {
			// reset form and show message....
			messagePopup.clear();
			setWrappedText(messagePopup, "Velmora ID or password is null", 8, messagePopup.width, HighlightItem.BUTTONS_OK);
			messagePopup.height = messagePopup.width;
			messagePopup.saveSoftKeys();
			menu = messagePopup;
		} else {
			startLogin(1000);
		}
	}   

	public final void onBack() {
		// Delete removes one character from whichever field's row has focus; rows 3 and 5 are the
		// phone and password groups built in buildForm.
		if (container.focusIndex == 3) {
			phoneField.deleteChar();
		} else if (container.focusIndex == 5) {
			passwordField.deleteChar();
		}
	}

	/**
	 * Only type 1000 does anything. The shared RequestManager is pointed at this screen with type
	 * 1000, and sendPost reads that type so that a 402 reaches onResult as a login error instead
	 * of redirecting back here.
	 */
	private void startLogin(int requestType) {
		if (requestType == 1000) {
			// reset form and show busy message....
			messagePopup.clear();
			setWrappedText(messagePopup, loginTitle, 8, screenWidth * 2 / 3, HighlightItem.BUTTONS_OK);
			// adjust popup menu size....
			messagePopup.height = messagePopup.width;
			menu = messagePopup;

			RequestManager rm = RequestManager.getInstance();
			rm.setTarget(this, 1000);
			rm.requestType = 1000;
			String requestBody = buildLoginRequest(phoneField.getText(), passwordField.getText().toLowerCase());
			rm.startRequest(Theme.serverUrl, requestBody, this, 1000, HttpRequest.METHOD_POST);
		}
	}

	public final void onResult(int requestType, int responseCode, String body, byte[] data) {
		// On 200, the reply and the credentials go to the contacts screen (id 2), the call screen
		// (id 0) refreshes its from and to selections, and screen 2 becomes current.
		if (responseCode == 200) {
			AppSettings as = AppSettings.getInstance();
			as.enabled = true;
			MainCanvas mc = MainCanvas.getInstance();
			ContactsScreen cs = (ContactsScreen) (mc.screenForId(2));
			cs.handleServerReply(body, phoneField.getText(), passwordField.getText().toLowerCase());

			cs.reloadContacts();

			CallSmsScreen callh = (CallSmsScreen) ((MainCanvas.getInstance()).screenForId(0));
			callh.selectCallFrom();
			callh.selectCallTo();
			(MainCanvas.getInstance()).currentScreen = 2;
		} else {
			// reset form and show msg
			messagePopup.clear();
			// Any other code shows the received text in the popup.
			setWrappedText(messagePopup, body, 8, screenWidth * 2 / 3, HighlightItem.BUTTONS_OK);
			// adjust popup menu size....
			messagePopup.height = messagePopup.width;
			menu = messagePopup;
		}
		(MainCanvas.getInstance()).repaint();
	}   

	private String buildLoginRequest(String id, String password) {

		StringBuffer body = new StringBuffer();
		String platform = null;
		String phone = null;
		String phoneEn = null;
		String passwd = null;
		String passwdEn = null;
		String phone_number_length = null;
		String passwd_length = null;
		String action = null;
		String phoneLabel = null;
		String passwdLabel = null;
		
		phone = id;
		// Lower-casing again keeps the encrypted values consistent even when a caller passes mixed
		// case.
		passwd = password.toLowerCase(); // force lower case		
		// Both the phone and the password go through encrypt with the lower-cased password as the
		// first argument and 16 as the third. The length fields sent below hold the plaintext
		// lengths, for example 11 for an 11-digit number.
		phoneEn = StringEncrypter.encrypt(passwd, phone, 16);
		passwdEn = StringEncrypter.encrypt(passwd, passwd, 16);
		phone_number_length = phone.length() + "";
		action = "login";
		phoneLabel = "VelletiaID";
		passwdLabel = "Passwd";
		passwd_length = password.length() + "";
		// The MIDP platform property may be absent, in which case "none" is sent.
		platform = System.getProperty("microedition.platform");
		if (platform == null) {
			platform = "none";
		}

		// Parameters are appended in a fixed order; the encrypted password goes under the password
		// label and the plain phone under the ID label.
		appendParam(body, "Version", Velletia.Version);
		appendParam(body, phoneLabel, phone);
		appendParam(body, "VelletiaIDEn", phoneEn);
		appendParam(body, "VelletiaIDEnLength", phone_number_length);
		appendParam(body, "Action", action);
		appendParam(body, passwdLabel, passwdEn);
		appendParam(body, "PasswdLength", passwd_length);
		appendParam(body, "Platform", platform);

		return body.toString();
	}

	public final void keyReleased(int keyCode) {
		try {
			// Releasing either soft key or FIRE closes any open popup, including the busy popup
			// shown during login.
			if (keyCode == Theme.leftSoftKey || keyCode == Theme.rightSoftKey || keyCode == Canvas.FIRE) {
				menu = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void paint(Graphics g, int x, int y) {

		// Dropping the loading screen's instance and calling gc frees that screen once this one is
		// drawn.
		if (LoadingScreen.instance != null) {
			LoadingScreen.instance = null;
			System.gc();
		}     
		
		// Hints are refreshed on every paint, so the country name follows the typed digits without
		// any input callback.
		resolveCountry();
		passwordField.setHint("password");
		
		super.paint(g, x, y);
	}
}
