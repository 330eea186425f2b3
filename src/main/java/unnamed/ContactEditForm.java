package unnamed;

import com.velletia.Velletia;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/*
 * The Class ContactEditForm extends Microedition Form.
 */
public final class ContactEditForm extends Form implements CommandListener { 
	
	// A Navscreen object where this form is initialized from
	public NavScreen parent= null;
	
	// A Saverecord object that contains the data
	public SaveRecord contact = null;
	
	// Form components
	public TextField nameField = null;
	public TextField mobileField = null;
	public TextField emailField = null;
	public ChoiceGroup genderGroup = null;
	public TextField descriptionField = null;
	
	public String cancelLabel = Theme.cancelLabel;
	public String saveLabel = Theme.okLabel;

	/***************************************************
	 * Constructor with 2 parameters
	 ***************************************************/
	public ContactEditForm( SaveRecord target,
		NavScreen parentScreen) {
		
		super( "Contact");
		this.parent = parentScreen;
		
		if (target == null) {
			
			contact = new SaveRecord();
			
		} else {
			
			// record editing
			contact = target;
			
			// An existing record must hold a numeric score, or parseInt throws here. The round
			// trip normalises it, so "007" becomes "7".
			int validation = Integer.parseInt( contact.score);
			contact.score = ""+validation;
		}
		
		// Assign input fields for each value 
		nameField = new TextField( "Name:", contact.name,
			contact.name.length() + 1 > 20 ?
			contact.name.length() + 1 : 20, TextField.ANY);
		// Each field's maximum size is its current length plus one, or a floor of 20, whichever is
		// larger. A 25-character value gives 26, so existing text always fits. The email field has
		// a floor of 40.
		mobileField = new TextField( "Mobile:", contact.phone,
			contact.phone.length() + 1 > 20 ?
			contact.phone.length() + 1 : 20, TextField.PHONENUMBER);
			
		emailField = new TextField( "Email:", contact.email,
			contact.email.length() + 1 > 40 ?
			contact.email.length() + 1 : 40, TextField.ANY);
		
		genderGroup = new ChoiceGroup( "Gender:",
			Choice.POPUP);
		genderGroup.append( "Male", null);
		genderGroup.append( "Female", null);
		
		// Gender 1 selects Male and any other value selects Female. Saving writes back 1 or -1.
		if ( contact.gender == 1) {
			
			genderGroup.setSelectedIndex( 0, true);
			
		} else {
			
			genderGroup.setSelectedIndex( 1, true);
		}
		
		descriptionField = new TextField( "Description:", 
			contact.description, 100, TextField.ANY);
		
		// Append all items into the form for display
		append( nameField);
		append( mobileField);
		append( emailField);
		append( genderGroup);
		append( descriptionField);
		
		// Add commands. The label should represent its function
		addCommand( new Command( cancelLabel, Command.CANCEL, 0));
		addCommand( new Command( saveLabel, Command.OK, 0));
		
		// Assign a command listener to the form
		setCommandListener( this);
	}
	
	/***************************************************
     * commandAction
     ***************************************************/
	public void commandAction( Command cmd, Displayable disp) {
		
		try {
			
			// Commands are told apart by label, so saveLabel and cancelLabel must differ.
			if ( cmd.getLabel().equals( saveLabel)) {
				
				String nameText = nameField.getString();
				
				// without a name there is no contact
				if ( nameText == null || nameText.length() == 0) {
								
					Alert alert = new Alert( "Error");
					alert.setString( "Contact name is empty.");
					alert.setTimeout( 2000);
					Velletia.display.setCurrent( alert);
					return;
				}
				
				String trimedName = nameText.trim();
				
				// A name made only of spaces passes the empty check above. It is accepted only if
				// the email is not blank.
				if ( trimedName.length() == 0 &&
					emailField.getString().trim().length() == 0) {
				
					Alert alert = new Alert( "Error");
					alert.setString( "Contact name and email name " +
						"can not be blank at the same time.");
					alert.setTimeout( 2000);
					Velletia.getDisplay().setCurrent( alert);
					return;
				}
				
				Vector contacts = null;
				
				// When not opened from the contacts screen, the list comes from screen id 2. That
				// screen must be a ContactsScreen or the cast throws.
				if ( parent instanceof ContactsScreen) {
					
					contacts = 
						((ContactsScreen)parent).contacts;
					
				} else {
					
					MainCanvas canvas = MainCanvas.getInstance();
	            	contacts = 
	            		((ContactsScreen)canvas.screenForId(
							2)).contacts; 
				}
				
				// Duplicate names are rejected only for new records (recordId 0) and non-blank
				// names. Editing keeps the existing name.
				if (( contact.position == 0)
					&& !(trimedName.length() == 0) &&
					ContactsScreen.containsContact( trimedName, contacts)) {
					
					Alert alert = new Alert( "Error");
					alert.setString( "Contact name already exist.");
					alert.setTimeout( 2000);
					Velletia.display.setCurrent( alert);
					return;
				}
				
				if (( contact.position == 0) &&
					!(emailField.getString().trim().length() == 0) &&
					ContactsScreen.containsNumber( emailField.getString().trim(), contacts)) {
						
					Alert alert = new Alert( "Error");
					alert.setString( "email name already exist.");
					alert.setTimeout( 2000);
					Velletia.display.setCurrent( alert);
					return;
				}
				
				String usernameText = mobileField.getString();
				
				// a phone number is required
				if ( usernameText == null ||
					usernameText.length() == 0) {
				
					Alert alert = new Alert( "Error");
					alert.setString( "phone is empty.");
					alert.setTimeout( 2000);
					Velletia.display.setCurrent( alert);
					return;
				}
				
		        String mobileContactText = emailField.getString();
		        
		        // Email is optional, but when given it must contain an "@".
		        if ( !(mobileContactText.length() == 0) &&
					mobileContactText.indexOf( "@") == -1
				) {
					
		        	Alert alert = new Alert( "Error");
		        	alert.setString( "Invalid email address.");
		        	alert.setTimeout( 2000);
					Velletia.display.setCurrent( alert);
					return;
				}
				
				StringBuffer prefixedMobileContactText
					= new StringBuffer( usernameText);
				
				// Assign the field inputs to the contact object
				contact.name = nameField.getString().trim();
				contact.phone = prefixedMobileContactText.toString();
				contact.email = emailField.getString().trim();
				
				int selection =
					genderGroup.getSelectedIndex();
				
				if ( selection == 0) {
					
					contact.gender = 1;
					
				} else {
					
					contact.gender = -1;
				}
				
				contact.description = descriptionField.getString();
				
				// get RMS record store
				RecordStore recStore = StorageManager.getInstance().
					openStore( 1);
				
				// Store 1 is opened before the write and closed afterwards for both new and edited
				// records.
				if ( contact.position == 0) {
					
					StorageManager.getInstance().saveObject( contact);
					
				} else {
					
					// Every edit bumps the score by one. For example, "3" is saved as "4".
					int Id =	
						Integer.parseInt( contact.score);
					Id++;
					contact.score = ""+Id;
					
					StorageManager.getInstance().writeRecord( contact,
						contact.position, recStore);
				}
				
				StorageManager.getInstance().closeStore(
					1);
				
				// The parent is told about the save only after the record is written. Any
				// exception skips this call and is shown.
				parent.handleEvent( saveLabel, contact);
				
			} else if ( cmd.getLabel().equals( cancelLabel)) {
				
				// notify the parent screen
				parent.handleEvent( cancelLabel, contact);				
			}
			
		} catch ( Exception where) {
			
			// Close the store a failed save left open and show the error over the form
			StorageManager.getInstance().closeStore( 1);
			Velletia.showError( where);
		}
	}
}
