package unnamed;

import com.velletia.Velletia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class ContactsScreen extends NavScreen implements ItemSource, ResultListener, Runnable {
   private ScrollList contactList;
   private NumberedEntry mainMenu;
   private NumberedEntry callMenu;
   private NumberedEntry activeMenu;
   private boolean groupExpanded = false;
   private EditField searchField;
   private HighlightItem statusPopup;
   private String connectingText = "Connecting...";
   private String connectingMessage = "Parlix is connecting ...";
   public Vector contacts = new Vector();
   public Vector groups = new Vector();
   public Vector rows = new Vector();
   public boolean connectFailed = false;
   public boolean voiceMailFailed = false;
   public int callAttempts = 1;
   public int voiceMailAttempts = 1;
   public static SaveRecord myRecord = new SaveRecord();
   private int margin = 16;
   public String selfName = "Myself";
   public String appName = "Velletia";
   public boolean firstDraw = true;

   public static boolean dataLoaded = false;

   private int pendingSync = -1;
   private int syncTrigger = 100;

   public StringBuffer conferenceNames;

   public int conferenceCount;

   public static ContactsScreen instance = null;

   private ContactsScreen(int id) {
      super(id);
      this.buildUi();
      this.keysEnabled = true;
   }

   public static ContactsScreen getInstance() {
      if (instance == null) {
         instance = new ContactsScreen(2);
      }

      return instance;
   }

   private void buildUi() {
      this.setKeyHeld('0', true);
      this.setKeyHeld(Theme.leftSoftKey, true);
      this.setKeyHeld(Theme.rightSoftKey, true);
      this.setKeyHeld('\u0001', true);
      this.setKeyHeld('\u0006', true);
      this.setKeyHeld('\u0002', true);
      this.setKeyHeld('\u0005', true);
      this.setKeyHeld('\b', true);
      this.buildTopBar("Contacts", true, true, null,
         new ImageItem(ResourceCache.getInstance().loadImage("/Res/icons/contacts.png")));
      this.setInfoBarVisible(true);
      this.setLeftSoftKey("Menu");
      this.setRightSoftKey("Action");
      this.loadContacts();
      this.contactList = new ScrollList(1);
      this.contactList.setKeyHeld('\u0006', false);
      this.contactList.setKeyHeld('\u0001', false);
      this.contactList.setKeyHeld('0', false);
      this.contactList.setKeyHeld('*', true);
      this.contactList.setKeyHeld('#', true);
      this.contactList.autoSize = false;
      this.contactList.selectable = false;
      ScrollList nestedList = new ScrollList(1);
      nestedList.setKeyHeld('0', false);
      nestedList.setKeyHeld('*', true);
      nestedList.setKeyHeld('#', true);
      nestedList.selecting = true;
      nestedList.selectable = true;
      nestedList.source = this;
      nestedList.wrapAround = true;
      this.populateList(nestedList, true);
      nestedList.editMode = true;
      this.contactList.addChild(nestedList);
      BorderedItem searchRow = (BorderedItem)this.addLabeledRowRef(
         this.contactList, "", 72, 20, this.width - this.margin, false, true, false, true,
         new ImageItem(ResourceCache.getInstance().loadImage("/Res/icons/Find.png")),
         this.width - this.margin);
      this.searchField = (EditField)searchRow.getChild(3);
      this.searchField.inputMode = TextField.ANY;
      this.setContent(this.contactList, true);
      nestedList.viewHeight = this.getContentHeight() - this.topBarHeight - this.margin;
      if (nestedList.height > nestedList.viewHeight) {
         nestedList.selectable = true;
         nestedList.setWidth(screenWidth);
      }

      this.buildMenus();
      this.statusPopup = new HighlightItem(1, this);
      this.statusPopup.width = this.width * 2 / 3;
      this.statusPopup.setLeftSoftKey(Theme.cancelLabel);
      this.statusPopup.setRightSoftKey(Theme.okLabel);
      this.statusPopup.setKeyHeld(Theme.leftSoftKey, true);
      this.statusPopup.setKeyHeld(Theme.rightSoftKey, true);
      this.statusPopup.downHeld = false;
      AppSettings.getInstance();
   }

   private void populateList(ScrollList list, boolean resetFocus) {
      try {
         int ri = 0;

         while (true) {
            if (ri < this.rows.size()) {
               Object row = this.rows.elementAt(ri);
               if (row instanceof SaveRecord) {
                  SaveRecord contact = (SaveRecord)row;
                  BorderedItem item = new BorderedItem(1);
                  ImageItem prefix = null;
                  if (ri < 2) {
                     prefix = ResourceCache.getInstance().getEmoticonIcon(0);
                  } else if (contact.velletiaId == ""
                        || contact.velletiaId.length() == 0) {
                     prefix = ResourceCache.getInstance()
                        .getEmoticonIcon(0);
                  } else {
                     prefix = ResourceCache.getInstance()
                        .getEmoticonIcon(contact.mood);
                  }

                  if (contact.locked) {
                     item.addChild(new BorderWidget(list, 16, 3, 8));
                  }

                  item.addChild(prefix);
                  EditField label;
                  EditField messageLabel;
                  if (contact.message != "" && contact.message.length() > 0) {
                     label = new EditField(contact.name + " - " + contact.message);
                     messageLabel = new EditField(" - " + contact.message, 8);
                     messageLabel.width = screenWidth
                        - EditField.defaultFont.stringWidth(contact.name)
                        - 17;
                     messageLabel.useCustomColor = true;
                     messageLabel.customColor = Theme.colorHint;
                     if (contact.changed) {
                        label.enabled = true;
                        item.highlighted = true;
                        if (item.highlighted) {
                           ResourceCache rc = ResourceCache.getInstance();
                           rc.setCachedImage(0,
                              ResourceCache.getInstance().loadImage(
                                 "/Res/icons/answered.png"));
                           item.setChild(rc.getCachedImage(0), 0);
                           item.setWidth(screenWidth);
                        }
                     }

                     item.addChild(label);
                  } else {
                     label = new EditField(contact.name);
                     if (contact.changed) {
                        label.enabled = true;
                        item.highlighted = true;
                     }

                     ResourceCache rc = ResourceCache.getInstance();
                     if (item.highlighted) {
                        rc.setCachedImage(0,
                           ResourceCache.getInstance().loadImage("/Res/icons/answered.png"));
                        item.setChild(rc.getCachedImage(0), 0);
                        item.setWidth(screenWidth);
                     }

                     item.addChild(label);
                  }

                  item.setWidth(screenWidth);
                  list.addChild(item);
               } else if (row instanceof ContactGroup) {
                  ContactGroup g = (ContactGroup)row;
                  ImageItem img = new ImageItem(ResourceCache.getInstance()
                     .loadImage("/Res/icons/group.png"));
                  this.addLabeledRow(list, g.name, 8, 20,
                     this.width - img.width - ScrollList.scrollBarWidth, false,
                     true, false, false, img);
                  if (this.groupExpanded && ri == list.focusIndex) {
                     if (!g.expanded) {
                        g.expanded = true;
                        // member rows are inserted into rows right after the group and skipped here
                        int addedRows = this.expandGroupMembers(ri);
                        if (addedRows != -1) {
                           ri += addedRows;
                        }

                        Vector members = g.members;
                        int size = members.size();

                        for (int m = 0; m < size; m++) {
                           SaveRecord member = (SaveRecord)members.elementAt(m);
                           BorderedItem memberRow = new BorderedItem(1);
                           memberRow.addChild(new BorderWidget(list, 16, 3, 8));
                           if (member.velletiaId.length() == 0) {
                              memberRow.addChild(ResourceCache.getInstance()
                                 .getEmoticonIcon(0));
                           } else {
                              memberRow.addChild(ResourceCache.getInstance()
                                 .getEmoticonIcon(member.mood));
                           }

                           if (member.message != "" && member.message.length() > 0) {
                              EditField info = new EditField(member.name, 8);
                              EditField messageLabel = new EditField(" - "
                                 + member.message, 8);
                              messageLabel.useCustomColor = true;
                              messageLabel.customColor = Theme.colorHint;
                              memberRow.addChild(info);
                              memberRow.addChild(messageLabel);
                           } else {
                              EditField info = new EditField(member.name, 8);
                              memberRow.addChild(info);
                           }

                           memberRow.setWidth(screenWidth);
                           list.addChild(memberRow);
                        }
                     }
                  } else if (g.expanded) {
                     g.expanded = false;
                     this.removeGroupMembers(ri);
                     // the rows below move up by the members that were removed
                     if (ri < list.focusIndex) {
                        list.focusIndex -= g.members.size();
                     }
                  }
               }

               ri++;
               continue;
            }

            if (this.rows.size() != 0 && resetFocus) {
               list.focusIndex = 0;
            }

            list.swappedItem = (Widget)list.children.elementAt(list.focusIndex);
            LayoutGroup rw = this.getItem(list.focusIndex);
            list.children.setElementAt(rw, list.focusIndex);
            list.relayout();
            if (this.rows.size() != 0) {
               list.head = list.getChild(list.focusIndex);
            }

            list.setWidth(screenWidth);
            list.width = screenWidth;
            break;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   private void loadContacts() {
      StorageManager sm = StorageManager.getInstance();
      if (!dataLoaded) {
         this.contacts = sm.loadContacts();
         this.groups = sm.loadGroups();
         myRecord = (SaveRecord)sm.loadObject(1, AppSettings.getInstance().level);
         if (myRecord == null) {
            myRecord = new SaveRecord();
            myRecord.name = this.appName;
            myRecord.photoId = 1L;
            myRecord.timestamp = 1192833745L;
            myRecord.message = "";
            myRecord.email = "support@parlix.example";
            myRecord.gender = 1;
         }
      }
      // contacts kept in memory by storeAll or handleEvent are used once instead of the stores
      dataLoaded = false;

      this.rows = this.filterContacts(null);
   }

   private Vector filterContacts(String filter) {
      Vector result = new Vector();
      String term = filter == null ? "" : filter.toLowerCase();
      // a rebuilt list starts with every group closed
      this.groupExpanded = false;
      Object myEntry = null;
      Hashtable ht = new Hashtable();
      Enumeration e = this.contacts.elements();

      SaveRecord r;
      while (e.hasMoreElements()) {
         r = (SaveRecord)e.nextElement();
         r.locked = false;
         ht.put(r.name, r);
      }

      e = this.groups.elements();

      while (true) {
         ContactGroup g;
         String gn;
         Enumeration en;
         Object obj;
         String sr;
         do {
            if (!e.hasMoreElements()) {
               e = ht.elements();

               while (e.hasMoreElements()) {
                  r = (SaveRecord)e.nextElement();
                  sr = r.name;
                  String srLow = sr.toLowerCase();
                  if (srLow.startsWith(term)) {
                     insertContactSorted(result, r);
                  }
               }

               myEntry = new SaveRecord();
               AppSettings s = AppSettings.getInstance();
               ((SaveRecord)myEntry).name = this.selfName;
               ((SaveRecord)myEntry).email = s.detail;
               ((SaveRecord)myEntry).message = s.message;
               ((SaveRecord)myEntry).gender = 1;
               result.insertElementAt(myEntry, 0);
               result.insertElementAt(myRecord, 1);
               return result;
            }

            g = (ContactGroup)e.nextElement();
            g.expanded = false;
            en = g.members.elements();

            // contacts that belong to a group are listed under the group only
            while (en.hasMoreElements()) {
               obj = en.nextElement();
               if (obj == null) {
                  break;
               }

               sr = ((SaveRecord)obj).name;
               if (ht.containsKey(sr)) {
                  ht.remove(sr);
               }
            }

            gn = g.name.toLowerCase();
         } while (!gn.startsWith(term));

         insertGroupSorted(result, g);
      }
   }

   private static void insertContactSorted(Vector list, SaveRecord r) {
      int i = 0;

      for (int n = list.size(); i < n; i++) {
         Object obj = list.elementAt(i);
         if (obj instanceof SaveRecord) {
            SaveRecord s = (SaveRecord)obj;
            if (r.velletiaId.length() > 0) {
               if (s.velletiaId == null || s.velletiaId.length() == 0 || s.name.compareTo(r.name) >= 0) {
                  break;
               }
            } else if (s.name.compareTo(r.name) >= 0 && s.velletiaId.length() <= 0) {
               break;
            }
         }
      }

      list.insertElementAt(r, i);
   }

   private static void insertGroupSorted(Vector list, ContactGroup g) {
      int i = 0;

      for (int n = list.size(); i < n; i++) {
         Object obj = list.elementAt(i);
         if (obj instanceof ContactGroup && ((ContactGroup)obj).name.compareTo(g.name) >= 0) {
            break;
         }
      }

      list.insertElementAt(g, i);
   }

   public final void reloadContacts() {
      this.loadContacts();
      ScrollList nestedList = (ScrollList)this.contactList.getChild(0);
      nestedList.clear();
      this.populateList(nestedList, true);
      nestedList.scrollOffset = 0;
      nestedList.setWidth(screenWidth);
   }

   private void buildMenus() {
      this.mainMenu = new NumberedEntry(1, this);
      this.mainMenu.addEntry("Refresh");
      this.mainMenu.addSeparator();
      this.mainMenu.addEntry("New");
      this.mainMenu.addEntry("Group");
      this.mainMenu.addEntry("View");
      this.mainMenu.addEntry("Delete");
      this.mainMenu.viewHeight = this.mainMenu.height;
      this.mainMenu.setAlignedPosition(0, this.getContentHeight(), 36);
      this.mainMenu.setRightSoftKey(Theme.cancelLabel);
      this.mainMenu.setLeftSoftKey(Theme.okLabel);
      this.mainMenu.setKeyHeld(Theme.leftSoftKey, true);
      this.mainMenu.setKeyHeld(Theme.rightSoftKey, true);
      this.mainMenu.setKeyHeld('\b', true);
      this.mainMenu.setKeyHeld('0', true);
      this.mainMenu.setKeyHeld('\u0006', true);
      this.mainMenu.setKeyHeld('\u0001', true);
      this.mainMenu.selecting = true;
      this.mainMenu.editMode = false;
      this.mainMenu.keyRepeat = false;
      this.mainMenu.selectable = false;
      this.callMenu = new NumberedEntry(1, this);
      this.callMenu.addEntry("Call");
      this.callMenu.addEntry("SMS");
      this.callMenu.addEntry("Email");
      this.callMenu.addEntry("VoiceMail");
      this.callMenu.viewHeight = this.callMenu.height;
      this.callMenu.setAlignedPosition(this.width, this.getContentHeight(), 40);
      this.callMenu.setLeftSoftKey(Theme.cancelLabel);
      this.callMenu.setRightSoftKey(Theme.okLabel);
      this.callMenu.setKeyHeld(Theme.leftSoftKey, true);
      this.callMenu.setKeyHeld(Theme.rightSoftKey, true);
      this.callMenu.setKeyHeld('\b', true);
      this.callMenu.setKeyHeld('0', true);
      this.callMenu.setKeyHeld('\u0006', true);
      this.callMenu.setKeyHeld('\u0001', true);
      this.callMenu.selecting = true;
      this.callMenu.editMode = false;
      this.callMenu.keyRepeat = false;
      this.callMenu.selectable = false;
      this.statusPopup = new HighlightItem(1, this);
      this.statusPopup.width = this.width * 2 / 3;
      this.statusPopup.setKeyHeld(Theme.leftSoftKey, true);
      this.statusPopup.setKeyHeld(Theme.rightSoftKey, true);
      this.statusPopup.downHeld = false;
   }

   public final void onFire(int mode) {
      if (this.rows.size() != 0) {
         ScrollList nestedList = (ScrollList)this.contactList.getChild(0);
         Object row = this.rows.elementAt(nestedList.focusIndex);
         if (row instanceof SaveRecord) {
            SaveRecord r = (SaveRecord)row;
            ProfileScreen pf;
            if (r.name.equals(this.selfName)) {
               MainCanvas.getInstance();
               pf = (ProfileScreen)MainCanvas.screenForId(5);
               pf.showOwnProfile();
               MainCanvas.getInstance().currentScreen = 5;
            } else if (r.name.equals(this.appName)) {
               MainCanvas.getInstance();
               pf = (ProfileScreen)MainCanvas.screenForId(5);
               pf.showAccountProfile(myRecord);
               MainCanvas.getInstance().currentScreen = 5;
            } else if (r.velletiaId != "" && r.velletiaId.length() != 0) {
               MainCanvas.getInstance();
               pf = (ProfileScreen)MainCanvas.screenForId(5);
               pf.showUserProfile(r);
               MainCanvas.getInstance().currentScreen = 5;
            } else {
               ContactEditForm cef = new ContactEditForm(r, this);
               Velletia.getDisplay().setCurrent(cef);
            }
         } else if (row instanceof ContactGroup) {
            ContactGroup g = (ContactGroup)row;
            GroupEditForm gef = new GroupEditForm(g, this.contacts, this);
            Velletia.getDisplay().setCurrent(gef);
         }
      }
   }

   public final void onSoftKey(int keyCode) {
      if (this.menu == null) {
         this.activeMenu = this.mainMenu;
         this.menu = this.activeMenu;
      }
   }

   public final void onBack() {
      if (this.rows.size() != 0) {
         ScrollList nestedList = (ScrollList)this.contactList.getChild(0);
         Object row = this.rows.elementAt(nestedList.focusIndex);
         if (row instanceof SaveRecord) {
            SaveRecord r = (SaveRecord)row;
            ProfileScreen pf;
            if (r.name.equals(this.selfName)) {
               MainCanvas.getInstance();
               pf = (ProfileScreen)MainCanvas.screenForId(5);
               pf.showOwnProfile();
               MainCanvas.getInstance().currentScreen = 5;
            } else if (r.name.equals(this.appName)) {
               MainCanvas.getInstance();
               pf = (ProfileScreen)MainCanvas.screenForId(5);
               pf.showAccountProfile(myRecord);
               MainCanvas.getInstance().currentScreen = 5;
            } else if (r.velletiaId.length() == 0) {
               if (this.menu == null) {
                  this.activeMenu = this.callMenu;
                  this.menu = this.activeMenu;
               }

            } else if (r.velletiaId.length() > 0) {
               if (this.menu == null) {
                  this.activeMenu = this.callMenu;
                  this.menu = this.activeMenu;
               }

            }
         }
      }
   }

   public final void keyRepeated(int keyCode) {
      int selectedIndex;
      if (this.activeMenu == this.mainMenu) {
         if (keyCode == Theme.rightSoftKey) {
            this.menu = null;
            return;
         }

         if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            selectedIndex = keyCode - Canvas.KEY_NUM1;
            this.handleMenuKey(selectedIndex);
            return;
         }

         if (keyCode == Theme.leftSoftKey || keyCode == Canvas.FIRE) {
            selectedIndex = this.activeMenu.focusIndex == 0 ? 0
               : this.activeMenu.focusIndex - 1;
            this.handleMenuKey(selectedIndex);
            return;
         }
      } else if (this.activeMenu == this.callMenu) {
         if (keyCode == Theme.leftSoftKey) {
            this.menu = null;
            return;
         }

         if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            if (keyCode == Canvas.KEY_NUM1) {
               this.activeMenu.focusIndex = 0;
            } else if (keyCode == Canvas.KEY_NUM2) {
               this.activeMenu.focusIndex = 1;
            } else if (keyCode == Canvas.KEY_NUM3) {
               this.activeMenu.focusIndex = 2;
            } else if (keyCode == Canvas.KEY_NUM4) {
               this.activeMenu.focusIndex = 3;
            }

            selectedIndex = this.activeMenu.focusIndex;
            this.handleMenuKey(selectedIndex);
            return;
         }

         if (keyCode == Theme.rightSoftKey || keyCode == Canvas.FIRE) {
            this.handleMenuKey(this.activeMenu.focusIndex);
            return;
         }
      }

   }

   private void handleMenuKey(int key) {
      this.menu = null;
      String message;
      ScrollList nestedList;
      Object row;
      if (this.activeMenu == this.mainMenu) {
         nestedList = (ScrollList)this.contactList.getChild(0);
         row = this.rows.elementAt(nestedList.focusIndex);
         if (key == 0) {
            if (nestedList.focusIndex != 0) {
               nestedList.focusIndex = 0;
            }

            this.statusPopup.saveSoftKeys();
            this.startTask(1045);
         } else {
            ProfileScreen pf;
            if (key == 1) {
               ContactEditForm cef = new ContactEditForm(new SaveRecord(), this);
               Velletia.getDisplay().setCurrent(cef);
            } else if (key == 2) {
               GroupEditForm gef = new GroupEditForm(new ContactGroup(), this.contacts, this);
               Velletia.getDisplay().setCurrent(gef);
            } else if (key == 3) {
               if (this.rows.size() == 0) {
                  return;
               }

               if (row instanceof SaveRecord) {
                  SaveRecord r = (SaveRecord)row;
                  if (r.name.equals(this.selfName)) {
                     MainCanvas.getInstance();
                     pf = (ProfileScreen)MainCanvas.screenForId(5);
                     pf.showOwnProfile();
                     MainCanvas.getInstance().currentScreen = 5;
                  } else if (r.name.equals(this.appName)) {
                     MainCanvas.getInstance();
                     pf = (ProfileScreen)MainCanvas.screenForId(5);
                     pf.showAccountProfile(myRecord);
                     MainCanvas.getInstance().currentScreen = 5;
                  } else if (r.velletiaId.length() == 0) {
                     ContactEditForm cef = new ContactEditForm(r, this);
                     Velletia.getDisplay().setCurrent(cef);
                  } else if (r.velletiaId.length() > 0) {
                     MainCanvas.getInstance();
                     pf = (ProfileScreen)MainCanvas.screenForId(5);
                     pf.showUserProfile(r);
                     MainCanvas.getInstance().currentScreen = 5;
                  }
               } else if (row instanceof ContactGroup) {
                  GroupEditForm gef = new GroupEditForm((ContactGroup)row,
                     this.contacts, this);
                  Velletia.getDisplay().setCurrent(gef);
               }
            } else if (key == 4) {
               if (this.rows.size() == 0) {
                  return;
               }

               if (row instanceof SaveRecord && ((SaveRecord)row).name.equals(this.selfName)) {
                  return;
               }

               if (row instanceof SaveRecord && ((SaveRecord)row).name.equals(this.appName)) {
                  return;
               }

               this.deleteSelected();
            }
         }

      } else if (this.activeMenu == this.callMenu) {
         nestedList = (ScrollList)this.contactList.getChild(0);
         row = this.rows.elementAt(nestedList.focusIndex);
         if (row instanceof SaveRecord) {
            this.menu = null;
            SaveRecord r = (SaveRecord)row;
            if (key == 0) {
               this.statusPopup.clear();
               if (r.velletiaId.length() > 0) {
                  message = "call  " + r.velletiaId + " ? ";
               } else {
                  message = "call  " + r.phone + " ? ";
               }

               nestedList = (ScrollList)this.contactList.getChild(0);
               this.conferenceCount = 0;
               this.conferenceNames = new StringBuffer();

               // collect every marked row past the two fixed entries as a conference participant
               for (int ci = 2; ci < nestedList.children.size(); ++ci) {
                  BorderedItem ch = (BorderedItem)nestedList.getChild(ci);
                  Enumeration e = ch.children.elements();

                  while (e.hasMoreElements()) {
                     Widget fw = (Widget)e.nextElement();
                     if (!fw.focusable || !fw.enabled) {
                        continue;
                     }

                     ++this.conferenceCount;
                     Object or = this.rows.elementAt(ci);
                     if (or instanceof SaveRecord) {
                        SaveRecord orSR = (SaveRecord)or;
                        String orName;
                        if (orSR.velletiaId.length() > 0) {
                           orName = orSR.velletiaId;
                        } else {
                           orName = orSR.phone;
                        }

                        this.conferenceNames.append(orName);
                        this.conferenceNames.append(";");
                     }
                     break;
                  }
               }

               if (this.conferenceNames.length() > 0) {
                  this.conferenceNames
                     .setLength(this.conferenceNames.length() - 1);
               }

               if (this.conferenceCount <= 1) {
                  setWrappedText(this.statusPopup, message, 9,
                     this.statusPopup.width,
                     HighlightItem.BUTTONS_NO_YES);
                  this.statusPopup.contentWidth = this.statusPopup.width;
                  this.statusPopup.saveSoftKeys();
                  this.menu = this.statusPopup;
               } else {
                  message = "conference call ?";
                  setWrappedText(this.statusPopup, message, 9,
                     this.statusPopup.width,
                     HighlightItem.BUTTONS_NO_YES);
                  this.statusPopup.contentWidth = this.statusPopup.width;
                  this.statusPopup.saveSoftKeys();
                  this.menu = this.statusPopup;
               }
            } else {
               CallSmsScreen cs;
               if (key == 1) {
                  MainCanvas.getInstance();
                  cs = (CallSmsScreen)MainCanvas.screenForId(0);
                  if (!cs.smsModeSelected) {
                     cs.smsModeSelected = true;
                     cs.smsResetNeeded = true;
                     cs.callResetNeeded = true;
                  }

                  cs.selectSend();
                  cs.setSmsTo(r.phone);
                  MainCanvas.getInstance().currentScreen = 0;
               } else if (key == 2) {
                  MainCanvas.getInstance();
                  ComposeEmailScreen ce = (ComposeEmailScreen)MainCanvas.screenForId(7);
                  ce.clearFields();
                  ce.returnScreenId = this.screenId;
                  ce.handleMenuCommand(ComposeEmailScreen.CMD_SEND_TO_CONTACT);
                  ce.setToAddress(r.email);
                  MainCanvas.getInstance().currentScreen = 7;
               } else if (key == 3) {
                  this.statusPopup.clear();
                  if (r.velletiaId.length() > 0) {
                     message = "voice mail for " + r.velletiaId + " ?";
                  } else {
                     message = "voice mail for " + r.phone + " ?";
                  }

                  setWrappedText(this.statusPopup, message, 9,
                     this.statusPopup.width,
                     HighlightItem.BUTTONS_NO_YES);
                  this.statusPopup.contentWidth = this.statusPopup.width;
                  this.statusPopup.saveSoftKeys();
                  this.menu = this.statusPopup;
               }
            }
         }

      }
   }

   private void removeGroupMembers(int groupIndex) {
      Object row = this.rows.elementAt(groupIndex);
      if (row instanceof ContactGroup) {
         ContactGroup g = (ContactGroup)row;
         Vector members = g.members;
         int count = members.size();

         for(int n = 1; n <= count; ++n) {
            this.rows.removeElementAt(groupIndex + 1);
         }

      }
   }

   private int expandGroupMembers(int groupIndex) {
      Object row = this.rows.elementAt(groupIndex);
      if (!(row instanceof ContactGroup)) {
         return -1;
      } else {
         ContactGroup g = (ContactGroup)row;
         Vector members = g.members;
         int count = members.size();

         for (int i = count - 1; i >= 0; --i) {
            SaveRecord r = (SaveRecord)members.elementAt(i);
            this.rows.insertElementAt(r, groupIndex + 1);
         }

         return count;
      }
   }

   public final void onLeft(int keyCode) {
      ScrollList nestedList = (ScrollList)this.contactList.getChild(0);
      if (nestedList.children.size() != 0
            && !MainCanvas.getInstance().transitioning) {
         Object row = this.rows.elementAt(nestedList.focusIndex);
         if (row instanceof ContactGroup && ((ContactGroup)row).expanded) {
            this.groupExpanded = false;
            nestedList.clear();
            this.populateList(nestedList, false);
         } else if (this.searchField.getText().length() > 0
               && !MainCanvas.getInstance().transitioning) {
            this.searchField.deleteChar();
            this.rows = null;
            if (MainCanvas.getInstance().transitionImage != null) {
               MainCanvas.getInstance().transitionImage = null;
               System.gc();
            }

            this.rows = this.filterContacts(this.searchField.getText().trim());
            nestedList = (ScrollList)this.contactList.getChild(0);
            nestedList.clear();
            this.populateList(nestedList, false);
         } else {
            super.onLeft(keyCode);
         }

      } else {
         if (this.searchField.getText().length() > 0
               && !MainCanvas.getInstance().transitioning) {
            this.searchField.deleteChar();
            this.rows = null;
            if (MainCanvas.getInstance().transitionImage != null) {
               MainCanvas.getInstance().transitionImage = null;
               System.gc();
            }

            this.rows = this.filterContacts(this.searchField.getText().trim());
            nestedList = (ScrollList)this.contactList.getChild(0);
            nestedList.clear();
            this.populateList(nestedList, true);
         } else {
            super.onLeft(keyCode);
         }

      }
   }

   public final void onRight(int keyCode) {
      ScrollList nestedList = (ScrollList)this.contactList.getChild(0);
      if (nestedList.children.size() != 0
            && !MainCanvas.getInstance().transitioning) {
         Object row = this.rows.elementAt(nestedList.focusIndex);
         if (row instanceof ContactGroup && !((ContactGroup)row).expanded) {
            this.groupExpanded = true;
            nestedList.clear();
            this.populateList(nestedList, false);
         } else {
            super.onRight(keyCode);
         }

      } else {
         super.onRight(keyCode);
      }
   }

   private void deleteSelected() {
      try {
         if (this.rows.size() == 0) {
            return;
         }

         ScrollList nestedList = (ScrollList)this.contactList.getChild(0);
         Object r = this.rows.elementAt(nestedList.focusIndex);
         StorageManager sm = StorageManager.getInstance();
         if (r instanceof ContactGroup) {
            RecordStore store = sm.openStore(2);
            ContactGroup g = (ContactGroup)r;
            this.groups.removeElement(g);
            g.deleted = 1;
            StorageManager.writeRecord(g, g.position, store);
            sm.closeStore(2);
         } else {
            int off = 0;
            Object gr = null;
            int n = nestedList.focusIndex - 1;

            while(true) {
               // look back for an expanded group that owns the selected row
               while(n >= 0) {
                  gr = this.rows.elementAt(n);
                  if (gr instanceof ContactGroup) {
                     ContactGroup g = (ContactGroup)gr;
                     if (g.expanded) {
                        int mc = g.members.size();
                        int diff = nestedList.focusIndex - n;
                        if (diff <= mc) {
                           off = mc - (diff - 1);
                        }
                     }
                     break;
                  }

                  --n;
               }

               RecordStore contactStore;
               if (off == 0) {
                  contactStore = sm.openStore(1);
                  SaveRecord contact = (SaveRecord)r;
                  this.contacts.removeElement(contact);
                  contact.deleted = 1;
                  nestedList.focusIndex = 0;
                  StorageManager.writeRecord(contact, contact.position, contactStore);
                  sm.closeStore(1);
               } else {
                  GroupEditForm gef = new GroupEditForm((ContactGroup)gr, this.contacts, this);
                  Velletia.getDisplay().setCurrent(gef);
               }
               break;
            }
         }

         this.rows = this.filterContacts(null);
         nestedList.clear();
         this.populateList(nestedList, true);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   private static void saveAll(Vector contacts, Vector groups) {
      StorageManager sm = StorageManager.getInstance();
      sm.openStore(1);
      sm.openStore(2);

      for(int i = 0; i < contacts.size(); ++i) {
         SaveRecord c = (SaveRecord)contacts.elementAt(i);
         StorageManager.getInstance().removeObject(c);
      }

      for(int i = 0; i < groups.size(); ++i) {
         ContactGroup g = (ContactGroup)groups.elementAt(i);
         StorageManager.getInstance().removeObject(g);
      }

      sm.closeStore(1);
      sm.closeStore(2);
   }

   private void storeAll(Vector contacts, Vector groups) throws DataException {
      StorageManager sm = StorageManager.getInstance();
      sm.openStore(1);
      sm.openStore(2);

      for(int i = 0; i < contacts.size(); ++i) {
         SaveRecord c = (SaveRecord)contacts.elementAt(i);
         StorageManager.getInstance().saveObject(c);
      }

      for(int i = 0; i < groups.size(); ++i) {
         ContactGroup g = (ContactGroup)groups.elementAt(i);

         for(int j = 0; j < g.members.size(); ++j) {
            g.members.elementAt(j);
         }

         StorageManager.getInstance().saveObject(g);
      }

      sm.closeStore(1);
      sm.closeStore(2);
      this.contacts = contacts;
      this.groups = groups;
      dataLoaded = true;
   }

   public final void keyReleased(int keyCode) {
      try {
         if (keyCode == Theme.leftSoftKey || keyCode == Theme.rightSoftKey
               || keyCode == Canvas.FIRE) {
            this.menu = null;
            if (this.activeMenu == this.callMenu && this.callMenu.focusIndex == 0) {
               if (keyCode != Theme.rightSoftKey) {
                  this.statusPopup.restoreSoftKeys();
                  return;
               }

               ++this.callAttempts;
               if (!this.connectFailed) {
                  if (this.callAttempts <= 2) {
                     this.statusPopup.clear();
                     setWrappedText(this.statusPopup,
                        "Parlix is connecting ...",
                        8, this.statusPopup.width,
                        HighlightItem.BUTTONS_OK);
                     this.menu = this.statusPopup;
                     this.startTask(1005);
                     return;
                  }

                  if (this.callAttempts > 2) {
                     this.statusPopup.restoreSoftKeys();
                     this.callAttempts = 1;
                     return;
                  }
               } else if (this.connectFailed) {
                  System.out.println("noY =" + this.connectFailed);
                  this.statusPopup.restoreSoftKeys();
                  this.connectFailed = false;
                  this.callAttempts = 1;
                  return;
               }
               return;
            }

            if (this.activeMenu == this.callMenu && this.callMenu.focusIndex == 3) {
               if (keyCode != Theme.rightSoftKey) {
                  this.statusPopup.restoreSoftKeys();
                  return;
               }

               ++this.voiceMailAttempts;
               if (!this.voiceMailFailed) {
                  if (this.voiceMailAttempts <= 2) {
                     this.statusPopup.clear();
                     setWrappedText(this.statusPopup, "voice mail.....",
                        8, this.statusPopup.width,
                        HighlightItem.BUTTONS_NO_YES);
                     this.menu = this.statusPopup;
                     this.startTask(1060);
                     return;
                  }

                  if (this.voiceMailAttempts > 2) {
                     this.statusPopup.restoreSoftKeys();
                     this.voiceMailAttempts = 1;
                     return;
                  }
               } else if (this.voiceMailFailed) {
                  this.statusPopup.restoreSoftKeys();
                  this.voiceMailFailed = false;
                  this.voiceMailAttempts = 1;
                  return;
               }
               return;
            }

            this.statusPopup.restoreSoftKeys();
            return;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public final int getRows() {
      return 0;
   }

   public final int getCols() {
      return 0;
   }

   public final Widget[] getItems(int row, int col, int direction, boolean wrap) {
      return null;
   }

   private Vector flattenRows() {
      Vector flattened = new Vector();
      int i = 0;

      for (int n = this.rows.size(); i < n; ++i) {
         Object r = this.rows.elementAt(i);
         if (r instanceof SaveRecord) {
            flattened.addElement((SaveRecord)r);
         } else if (r instanceof ContactGroup) {
            ContactGroup g = (ContactGroup)r;
            flattened.addElement(g);
            if (g.expanded) {
               Vector members = g.members;
               int size = members.size();

               for(int j = 0; j < size; ++j) {
                  SaveRecord member = (SaveRecord)members.elementAt(j);
                  member.locked = true;
                  flattened.addElement(member);
               }

               i += size;
            }
         }
      }

      return flattened;
   }

   public final LayoutGroup getItem(int flatIndex) {
      Vector flattened = this.flattenRows();
      Object obj = flattened.elementAt(flatIndex);
      if (obj instanceof SaveRecord) {
         BorderedItem row = new BorderedItem(1);
         SaveRecord r = (SaveRecord)obj;
         String label = null;
         ImageItem icon = ResourceCache.getInstance().getEmoticonIcon(0);
         if (r.velletiaId.length() > 0) {
            icon = ResourceCache.getInstance()
               .getEmoticonIcon(r.mood);
         }

         if (r.message != "" && r.message.length() > 0) {
            label = r.name + " - " + r.message;
         } else {
            label = r.name;
         }

         if (r.locked) {
            addSpacedLabelWithIcon(row, label, 9, 20, 2, 1, 21, 1, false,
               true, false, false, icon);
         } else {
            addLabeledRowSized(row, label, 9, 20,
               NavScreen.screenWidth - icon.width, false, true, false,
               false, icon,
               NavScreen.screenWidth - icon.width);
            if (r.changed) {
               BorderedItem inner = (BorderedItem)row.getChild(0);
               ((EditField)inner.getChild(3)).enabled = true;
               inner.highlighted = true;
               if (inner.highlighted) {
                  ResourceCache rc = ResourceCache.getInstance();
                  rc.setCachedImage(0,
                     ResourceCache.getInstance().loadImage("/Res/icons/answered.png"));
                  inner.setChild(rc.getCachedImage(0), 1);
                  inner.setWidth(NavScreen.screenWidth);
               }
            }
         }

         row.setWidth(NavScreen.screenWidth);
         return row;
      } else if (obj instanceof ContactGroup) {
         BorderedItem brow = new BorderedItem(1);
         ImageItem img = new ImageItem(ResourceCache.getInstance()
            .loadImage("/Res/icons/group.png"));
         ContactGroup groupRx = (ContactGroup)obj;
         this.addLabeledRow(brow, groupRx.name, 9, 20,
            NavScreen.screenWidth - img.width, false, true, false, false, img);
         return brow;
      } else {
         return null;
      }
   }

   private static Vector encodeContacts() {
      Vector out = new Vector();
      StringBuffer sb = new StringBuffer();
      Vector contacts = StorageManager.getInstance().loadAllContacts();

      SaveRecord c;
      for(Enumeration it = contacts.elements(); it.hasMoreElements(); sb.append(c.deleted).append('^')) {
         c = (SaveRecord)it.nextElement();
         sb.append(c.name).append('^');
         sb.append(c.velletiaId).append('^');
         sb.append(c.phone).append('^');
         sb.append(c.email).append('^');
         sb.append(c.count).append('^');
         sb.append(c.gender).append('^');
         sb.append(c.description).append('^');
         sb.append(c.score).append('^');
      }

      out.addElement("" + contacts.size());
      out.addElement(sb.toString());
      return out;
   }

   private static Vector encodeGroups() {
      Vector result = new Vector();
      StringBuffer groupText = new StringBuffer();
      Vector groups = StorageManager.getInstance().loadAllGroups();
      Enumeration groupEnum = groups.elements();

      while(groupEnum.hasMoreElements()) {
         ContactGroup grp = (ContactGroup)groupEnum.nextElement();
         groupText.append(grp.name).append('^');
         groupText.append(grp.groupId).append('^');
         groupText.append(grp.deleted).append('^');
         groupText.append(grp.members.size()).append('^');
         Enumeration memberEnum = grp.members.elements();

         while(memberEnum.hasMoreElements()) {
            SaveRecord member = (SaveRecord)memberEnum.nextElement();
            groupText.append(member.name).append('~');
         }

         groupText.append('^');
      }

      result.addElement("" + groups.size());
      result.addElement(groupText.toString());
      return result;
   }

   private void restoreMyRecord(String raw) {
      String s = "";
      int endIdx = 0;
      int startIdx = 0;
      endIdx = raw.indexOf("^", 0);
      s = raw.substring(0, endIdx);
      startIdx = endIdx + 1;
      endIdx = raw.indexOf("^", startIdx);
      s = raw.substring(startIdx, endIdx);
      long expires;
      if (s == "" || s.length() == 0) {
         expires = 0L;
      } else {
         expires = Long.parseLong(s);
      }

      startIdx = endIdx + 1;
      endIdx = raw.indexOf("^", startIdx);
      s = raw.substring(startIdx, endIdx);
      long ts;
      if (s == "" || s.length() == 0) {
         ts = 0L;
      } else {
         ts = Long.parseLong(s);
      }

      startIdx = endIdx + 1;
      endIdx = raw.indexOf("^", startIdx);
      s = raw.substring(startIdx, endIdx);
      StorageManager sm = StorageManager.getInstance();
      if (myRecord.position == 0) {
         myRecord = new SaveRecord();
         myRecord.name = this.appName;
         myRecord.photoId = 1L;
         myRecord.timestamp = 1192833745L;
         myRecord.message = "";
         myRecord.email = "support@parlix.example";
         myRecord.gender = 1;
      } else {
         myRecord = (SaveRecord)sm.loadObject(1, myRecord.position);
      }

      myRecord.name = this.appName;
      myRecord.message = s;
      myRecord.email = "support@parlix.example";
      myRecord.gender = 1;
      if (myRecord.photoId != expires) {
         myRecord.enabled = true;
      } else if (ts > myRecord.timestamp) {
         myRecord.enabled = true;
      } else {
         myRecord.enabled = false;
      }

      myRecord.photoId = expires;
      myRecord.timestamp = ts;
      RecordStore contactStore = sm.openStore(1);
      RecordStore settingsStore = sm.openStore(0);
      if (myRecord.position > 0) {
         StorageManager.writeRecord(myRecord, myRecord.position, contactStore);
      } else {
         try {
            sm.saveObject(myRecord);
            AppSettings.getInstance().level = myRecord.position;
            StorageManager.writeRecord(AppSettings.getInstance(),
               AppSettings.getInstance().position, settingsStore);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      sm.closeStore(1);
      sm.closeStore(0);
   }

   private static Vector parseContacts(String raw) {
      Vector out = new Vector();
      String s = "";
      int endIdx = 0;
      int startIdx = 0;
      endIdx = raw.indexOf("^", 0);
      s = raw.substring(0, endIdx);
      int count;
      if (s == "" || s.length() == 0) {
         count = 0;
      } else {
         count = Integer.parseInt(s);
      }

      startIdx = endIdx + 1;

      for(int i = 0; i < count; ++i) {
         endIdx = raw.indexOf("^", startIdx);
         s = raw.substring(startIdx, endIdx);
         String name = s;
         startIdx = endIdx + 1;
         endIdx = raw.indexOf("^", startIdx);
         s = raw.substring(startIdx, endIdx);
         String velletiaId = s;
         startIdx = endIdx + 1;
         endIdx = raw.indexOf("^", startIdx);
         s = raw.substring(startIdx, endIdx);
         String phone = s;
         startIdx = endIdx + 1;
         endIdx = raw.indexOf("^", startIdx);
         s = raw.substring(startIdx, endIdx);
         String email = s;
         startIdx = endIdx + 1;
         endIdx = raw.indexOf("^", startIdx);
         s = raw.substring(startIdx, endIdx);
         int entryCount;
         if (s == "" || s.length() == 0) {
            entryCount = 0;
         } else {
            entryCount = Integer.parseInt(s);
         }

         startIdx = endIdx + 1;
         endIdx = raw.indexOf("^", startIdx);
         s = raw.substring(startIdx, endIdx);
         int gender;
         if (s == "" || s.length() == 0) {
            gender = 0;
         } else {
            gender = Integer.parseInt(s);
         }

         startIdx = endIdx + 1;
         endIdx = raw.indexOf("^", startIdx);
         s = raw.substring(startIdx, endIdx);
         String description = s;
         startIdx = endIdx + 1;
         endIdx = raw.indexOf("^", startIdx);
         s = raw.substring(startIdx, endIdx);
         String score = s;
         startIdx = endIdx + 1;
         endIdx = raw.indexOf("^", startIdx);
         s = raw.substring(startIdx, endIdx);
         int mood;
         if (s != "" && s.length() != 0) {
            // server sends the mood id offset by 2001
            mood = Integer.parseInt(s) - 2001;
            if (mood < 0 || mood > 5) {
               mood = 0;
            }
         } else {
            mood = 0;
         }

         startIdx = endIdx + 1;
         endIdx = raw.indexOf("^", startIdx);
         s = raw.substring(startIdx, endIdx);
         String message = s.trim();
         startIdx = endIdx + 1;
         endIdx = raw.indexOf("^", startIdx);
         s = raw.substring(startIdx, endIdx);
         long photoId;
         if (s == "" || s.length() == 0) {
            photoId = 1L;
         } else {
            photoId = Long.parseLong(s);
         }

         startIdx = endIdx + 1;
         endIdx = raw.indexOf("^", startIdx);
         s = raw.substring(startIdx, endIdx);
         long timestamp;
         if (s == "" || s.length() == 0) {
            timestamp = 1192833745L;
         } else {
            timestamp = Long.parseLong(s);
         }

         startIdx = endIdx + 1;
         SaveRecord r = new SaveRecord();
         r.name = name;
         r.velletiaId = velletiaId;
         r.phone = phone;
         r.email = email;
         r.count = entryCount;
         r.gender = gender;
         r.description = description;
         r.score = score;
         r.mood = mood;
         r.message = message;
         r.photoId = photoId;
         r.timestamp = timestamp;
         if (r.photoId == 1L) {
            r.enabled = false;
         } else {
            r.enabled = true;
         }

         out.addElement(r);
      }

      return out;
   }

   private static Vector parseGroups(String raw, Vector contacts) {
      Vector groups = new Vector();
      String gCount = "";
      int endTag = 0;
      int startTag = 0;
      endTag = raw.indexOf("^", 0);
      gCount = raw.substring(0, endTag);
      int numGroups;
      if (gCount == "" || gCount.length() == 0) {
         numGroups = 0;
      } else {
         numGroups = Integer.parseInt(gCount);
      }

      startTag = endTag + 1;

      for(int g = 0; g < numGroups; ++g) {
         endTag = raw.indexOf("^", startTag);
         String gName = raw.substring(startTag, endTag);
         startTag = endTag + 1;
         endTag = raw.indexOf("^", startTag);
         String gId = raw.substring(startTag, endTag);
         startTag = endTag + 1;
         ContactGroup group = new ContactGroup();
         group.name = gName;
         group.groupId = gId;
         endTag = raw.indexOf("^", startTag);
         String mCountStr = raw.substring(startTag, endTag);
         startTag = endTag + 1;
         int mCount;
         if (mCountStr == "" || mCountStr.length() == 0) {
            mCount = 0;
         } else {
            mCount = Integer.parseInt(mCountStr);
         }

         Vector members = new Vector(numGroups);

         for(int m = 0; m < mCount; ++m) {
            endTag = raw.indexOf("~", startTag);
            String mName = raw.substring(startTag, endTag);
            boolean matched = false;
            Enumeration it = contacts.elements();

            while(it.hasMoreElements()) {
               SaveRecord r = (SaveRecord)it.nextElement();
               if (mName.equals(r.name)) {
                  matched = true;
                  r.locked = true;
                  members.addElement(r);
               }
            }

            if (!matched) {
               SaveRecord r = new SaveRecord();
               r.name = mName;
               r.locked = true;
               members.addElement(r);
            }

            startTag = endTag + 1;
         }

         group.members = members;
         groups.addElement(group);
         endTag = raw.indexOf("^", startTag);
         startTag = endTag + 1;
      }

      return groups;
   }

   public final void startTask(int actionId) {
      if (actionId == 1045) {
         this.statusPopup.clear();
         setWrappedText(this.statusPopup, this.connectingText, 8,
            this.statusPopup.width, HighlightItem.BUTTONS_OK);
         this.statusPopup.contentWidth = this.statusPopup.width;
         this.menu = this.statusPopup;
         (new Thread(this)).start();
      } else {
         Object or;
         String orName;
         SaveRecord orSR;
         String server;
         if (actionId == 1005) {
            this.statusPopup.clear();
            setWrappedText(this.statusPopup, this.connectingMessage, 8,
               this.statusPopup.width, HighlightItem.BUTTONS_OK);
            this.statusPopup.contentWidth = this.statusPopup.width;
            this.menu = this.statusPopup;
            RequestManager rm = RequestManager.getInstance();
            rm.setTarget(this, 1005);
            rm.requestType = 1005;
            ScrollList nestedList = (ScrollList)this.contactList.getChild(0);
            Object row = this.rows.elementAt(nestedList.focusIndex);
            orName = null;
            if (this.conferenceCount > 1) {
               server = this.conferenceNames.toString();
            } else {
               orSR = (SaveRecord)row;
               if (orSR.velletiaId.length() > 0) {
                  server = orSR.velletiaId;
               } else {
                  server = orSR.phone;
               }
            }

            String body = this.buildCallRequest(AppSettings.getInstance().ownNumber, server);
            rm.startRequest(Theme.serverUrl, body, this, 1005,
               HttpRequest.METHOD_POST);
         } else if (actionId == 1060) {
            this.statusPopup.clear();
            setWrappedText(this.statusPopup, this.connectingMessage, 8,
               this.statusPopup.width, HighlightItem.BUTTONS_OK);
            this.statusPopup.contentWidth = this.statusPopup.width;
            this.menu = this.statusPopup;
            RequestManager rm = RequestManager.getInstance();
            rm.setTarget(this, 1060);
            rm.requestType = 1060;
            ScrollList nestedList = (ScrollList)this.contactList.getChild(0);
            or = this.rows.elementAt(nestedList.focusIndex);
            orName = null;
            orSR = (SaveRecord)or;
            if (orSR.velletiaId.length() > 0) {
               server = orSR.velletiaId;
            } else {
               server = orSR.phone;
            }

            String bodyx = this.buildVoiceMailRequest(AppSettings.getInstance().ownNumber, server);
            rm.startRequest(Theme.serverUrl, bodyx, this, 1060,
               HttpRequest.METHOD_POST);
         }
      }

   }

   private String buildCallRequest(String from, String to) {
      StringBuffer sb = new StringBuffer();
      AppSettings s = AppSettings.getInstance();
      String idEn = StringEncrypter.encrypt(s.password, s.name, 16);
      String fromEn = StringEncrypter.encrypt(s.password, from, 16);
      String toEn = StringEncrypter.encrypt(s.password, to, 16);
      appendParam(sb, "Action", "call");
      appendParam(sb, "Version", Velletia.Version);
      appendParam(sb, "VelletiaID", s.name);
      appendParam(sb, "VelletiaIDEn", idEn);
      appendParam(sb, "VelletiaIDEnLength", "" + s.name.length());
      appendParam(sb, "From", fromEn);
      appendParam(sb, "To", toEn);
      appendParam(sb, "FromLength", "" + from.length());
      appendParam(sb, "ToLength", "" + to.length());
      return sb.toString();
   }

   private String buildVoiceMailRequest(String user, String number) {
      StringBuffer sb = new StringBuffer();
      AppSettings s = AppSettings.getInstance();
      String idEn = StringEncrypter.encrypt(s.password, s.name, 16);
      String userEn = StringEncrypter.encrypt(s.password, user, 16);
      String numberEn = StringEncrypter.encrypt(s.password, number, 16);
      appendParam(sb, "Action", "VM");
      appendParam(sb, "Version", Velletia.Version);
      appendParam(sb, "VelletiaID", s.name);
      appendParam(sb, "VelletiaIDEn", idEn);
      appendParam(sb, "VelletiaIDEnLength", "" + s.name.length());
      appendParam(sb, "From", userEn);
      appendParam(sb, "To", numberEn);
      appendParam(sb, "FromLength", "" + user.length());
      appendParam(sb, "ToLength", "" + number.length());
      return sb.toString();
   }

   public final void onResult(int requestId, int statusCode, String body, byte[] resp) {
      this.statusPopup.clear();
      this.setLeftSoftKey("Menu");
      this.setRightSoftKey("Action");
      this.statusPopup.saveSoftKeys();
      if (statusCode != 200) {
         setWrappedText(this.statusPopup, body, 9,
            NavScreen.screenWidth * 3 / 4, HighlightItem.BUTTONS_OK);
         this.statusPopup.contentWidth = this.statusPopup.width;
         this.menu = this.statusPopup;
         // only the failed call or voice mail waits for its message to be closed
         this.connectFailed = requestId == 1005;
         this.voiceMailFailed = requestId == 1060;
      } else {
         if (requestId == 1005) {
            System.out.println("cmd_call haveCall=" + this.callAttempts);
            this.callAttempts = 1;
         } else if (requestId == 1010) {
         } else if (requestId == 1045) {
            AppSettings as = AppSettings.getInstance();
            this.handleServerReply(body, as.name, as.password);
            this.reloadContacts();
            ProfileScreen pf = ProfileScreen.getInstance();
            pf.buildProfileRows();
            pf.buildAccountView();
         } else if (requestId == 1060) {
            this.voiceMailAttempts = 1;
         }

         this.menu = null;
      }

      MainCanvas.getInstance().repaint();
   }

   public final void handleServerReply(String responseString, String velletiaID, String password) {
      Vector tokens = new Vector();
      int startIndex = 0;

      // reply fields are separated by '|'
      int pipeIdx;
      while ((pipeIdx = responseString.indexOf('|', startIndex)) != -1) {
         tokens.addElement(responseString.substring(startIndex, pipeIdx));
         startIndex = pipeIdx + 1;
      }

      tokens.addElement(responseString.substring(startIndex, responseString.length()));
      AppSettings oldInfo = AppSettings.getInstance();
      String profileText = (String)tokens.elementAt(1);
      StorageManager sm = StorageManager.getInstance();
      RecordStore rs = sm.openStore(0);
      oldInfo.parse(profileText, password);
      StorageManager.writeRecord(oldInfo, oldInfo.position, rs);
      sm.closeStore(0);
      String contactStr = (String)tokens.elementAt(2);
      Vector newContacts = parseContacts(contactStr);
      String groupStr = (String)tokens.elementAt(3);
      Vector newGroups = parseGroups(groupStr, newContacts);
      Vector oldContacts = sm.loadAllContacts();
      Vector oldGroups = sm.loadAllGroups();

      try {
         this.storeAll(newContacts, newGroups);
      } catch (Exception ex) {
         // the stored records stay; what was stored of the reply is removed again
         saveAll(newContacts, newGroups);
         Velletia.showError(ex);
         return;
      }

      // the reply replaces every stored record, soft-deleted ones included
      saveAll(oldContacts, oldGroups);

      String recordStr = (String)tokens.elementAt(0);
      this.restoreMyRecord(recordStr);
      ProfileScreen pf = ProfileScreen.getInstance();
      pf.refreshProfile();
      pf.refreshAccountIcon();
   }

   public final void onDigit(int keyCode) {
      if (keyCode == Canvas.KEY_NUM0) {
         ScrollList nestedList = (ScrollList)this.contactList.getChild(0);
         Object row = this.rows.elementAt(nestedList.focusIndex);
         if (row instanceof SaveRecord) {
            SaveRecord rx = (SaveRecord)row;
            if (rx.changed) {
               rx.changed = false;
            } else if (nestedList.focusIndex > 1) {
               rx.changed = true;
            }
         }

         BorderedItem brow = (BorderedItem)nestedList
            .getChild(nestedList.focusIndex);
         Enumeration itr = brow.children.elements();

         while(true) {
            while(itr.hasMoreElements()) {
               Widget w = (Widget)itr.nextElement();
               if (w.focusable) {
                  EditField rowTitleRx = (EditField)w;
                  if (!rowTitleRx.enabled) {
                     if (nestedList.focusIndex > 1) {
                        rowTitleRx.enabled = true;
                        brow.highlighted = true;
                     }
                  } else {
                     rowTitleRx.enabled = false;
                     brow.highlighted = false;
                  }
               }
            }

            ResourceCache rc = ResourceCache.getInstance();
            if (!brow.highlighted) {
               rc.setCachedImage(1, ResourceCache.getInstance().loadImage("/Res/icons/normal.png"));
               brow.setChild(rc.getCachedImage(1), 0);
               brow.setWidth(NavScreen.screenWidth);
               return;
            }

            rc.setCachedImage(0, ResourceCache.getInstance().loadImage("/Res/icons/answered.png"));
            brow.setChild(rc.getCachedImage(0), 0);
            brow.setWidth(NavScreen.screenWidth);
            return;
         }
      } else if (keyCode != Canvas.KEY_NUM1) {
         this.searchField.handleKey(keyCode);
         ScrollList nestedList = (ScrollList)this.contactList.getChild(0);
         nestedList.focusIndex = 0;
         nestedList.clear();
         this.rows = this.filterContacts(this.searchField.getText().trim());
         this.populateList(nestedList, true);
         nestedList.resetScroll();
         nestedList.focusIndex = 0;
         super.onDigit(keyCode);
      }
   }

   public final void handleEvent(String actionLabel, SaveRecord data) {
      if (actionLabel.equals(Theme.cancelLabel)) {
         Velletia.getDisplay().setCurrent(MainCanvas.getInstance());
      } else if (actionLabel.equals(Theme.okLabel)) {
         this.pendingSync = this.syncTrigger;
         dataLoaded = true;
         this.contacts.removeElement(data);
         this.contacts.addElement(data);
         (new Thread(this)).start();
         Velletia.getDisplay().setCurrent(MainCanvas.getInstance());
      }

   }

   public final void paint(Graphics g, int orient, int dir) {
      if (this.firstDraw) {
         this.firstDraw = false;
         if (LoadingScreen.instance != null) {
            LoadingScreen.instance = null;
         }

         if (LoginScreen.instance != null) {
            LoginScreen.instance = null;
         }

         System.gc();
      }

      super.paint(g, orient, dir);
   }

   public static boolean containsContact(String name, Vector contacts) {
      boolean contains = false;
      Enumeration e = contacts.elements();

      while(e.hasMoreElements()) {
         SaveRecord contact = (SaveRecord)e.nextElement();
         if (contact.name.equals(name)) {
            contains = true;
            break;
         }
      }

      return contains;
   }

   public static boolean containsGroup(String name, Vector groups) {
      boolean contains = false;
      Enumeration e = groups.elements();

      while(e.hasMoreElements()) {
         ContactGroup group = (ContactGroup)e.nextElement();
         if (group.name.equals(name)) {
            contains = true;
            break;
         }
      }

      return contains;
   }

   public static boolean containsNumber(String number, Vector contacts) {
      boolean contains = false;
      Enumeration e = contacts.elements();

      while(e.hasMoreElements()) {
         SaveRecord contact = (SaveRecord)e.nextElement();
         if (contact.email.equals(number)) {
            contains = true;
            break;
         }
      }

      return contains;
   }

   private String buildSyncRequest(int mood, String personalMsg, String phoneNumber, int contactsCount, int groupsCount, String contactsData, String groupsData) {
      StringBuffer sb = new StringBuffer();
      RecordStore store = null;
      AppSettings settings = AppSettings.getInstance();
      String velletiaID = settings.name;
      String velletiaIDEnc = StringEncrypter.encrypt(settings.password, velletiaID, 16);
      appendParam(sb, "Action", "sync");
      appendParam(sb, "Version", Velletia.Version);
      appendParam(sb, "VelletiaIDEn", velletiaIDEnc);
      appendParam(sb, "VelletiaIDEnLength", "" + velletiaID.length());
      appendParam(sb, "VelletiaID", velletiaID);
      appendParam(sb, "mood_id", "" + (2001 + mood));
      appendParam(sb, "velletia_number", "" + phoneNumber);
      appendParam(sb, "contacts_count", "" + contactsCount);
      appendParam(sb, "groups_count", "" + groupsCount);

      try {
         appendParam(sb, "personal_msg", Base64.encode(personalMsg.getBytes("UTF-8")));
         appendParam(sb, "contacts_data", Base64.encode(contactsData.getBytes("UTF-8")));
         appendParam(sb, "groups_data", Base64.encode(groupsData.getBytes("UTF-8")));
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return sb.toString();
   }

   public final void run() {
      int requestNeeded = 1045;
      if (this.pendingSync == this.syncTrigger) {
         this.loadContacts();
         ScrollList nestedList = (ScrollList)this.contactList.getChild(0);
         nestedList.clear();
         this.populateList(nestedList, false);
         nestedList.scrollOffset = 0;
         nestedList.setWidth(NavScreen.screenWidth);
         MainCanvas.getInstance().currentScreen = 2;
         MainCanvas.getInstance().repaint();
         this.pendingSync = 0;
      } else {
         RequestManager rm = RequestManager.getInstance();
         String url = Theme.serverUrl;
         AppSettings settings = AppSettings.getInstance();
         int contactsCount = 0;
         int groupCount = 0;
         String contactsData = "";
         String groupData = "";
         Vector ce = encodeContacts();
         Vector ge = encodeGroups();
         contactsCount = Integer.parseInt((String)ce.elementAt(0));
         groupCount = Integer.parseInt((String)ge.elementAt(0));
         contactsData = (String)ce.elementAt(1);
         groupData = (String)ge.elementAt(1);
         String body = this.buildSyncRequest(settings.moodIndex, settings.message, settings.ownNumber, contactsCount, groupCount, contactsData, groupData);
         rm.setTarget(this, requestNeeded);
         rm.requestType = requestNeeded;
         rm.startRequest(url, body, this, requestNeeded, HttpRequest.METHOD_POST);
      }

   }
}
