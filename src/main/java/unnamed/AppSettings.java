/*
 * Holds one shared profile record: text fields, up to three item strings, a mood index, a message,
 * a photo id and a timestamp. read packs these into bytes and write restores them in exactly the
 * same order, so the two must always change together. parse fills the same fields from a
 * '^'-separated text line and raises the changed flag when the photo id differs or the timestamp
 * is newer. refresh asks the storage manager to load the profile.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class AppSettings extends BaseRecord
{
private static AppSettings instance=null;
public int moodIndex;
public String ownNumber=null;
public long photoId;
public long timestamp;
public boolean changed=true;
public int level=0;
/**
 * items is static, so all instances share one vector, and each write or parse replaces it.
 */
public static Vector items=new Vector();
public boolean enabled=false;
public String detail=null;
public String name=null;
public String title;
public String caption;
public String category;
public String credits;
public String author;
public String password=null;
public String message=null;

	
	
	
	/**
	 * Every string starts empty rather than null, because writeUTF in read throws on a null
	 * string; photoId starts at 1.
	 */
	private AppSettings()
	{
		storeType=0;
		enabled=false;
		password="";
		title="";
		caption="";
		detail="";
		name="";
		category="";
		credits="";
		author="";
		category="";
		// credits ends up as "0" here.
		credits="0";
		author="";
		ownNumber="";
		items=new Vector();
		moodIndex=0;
		message="";
		photoId=1L;
		timestamp=0L;
		changed=true;
		level=0;
	}//AppSettings()

public static AppSettings getInstance()
{
	if (instance==null)
	   instance=new AppSettings();
	return instance;
}//getInstance()

/**
 * Produces the bytes despite its name, in this order: position, enabled, nine strings, item count
 * and items, moodIndex, message, photoId, timestamp, changed, level. On any exception the stack
 * trace is printed and null is returned.
 */
public final byte[] read() throws DataException
 {
    try{
	  ByteArrayOutputStream baos=new ByteArrayOutputStream();
	  DataOutputStream ss=new DataOutputStream(baos);
	  ss.writeInt(position);
	  ss.writeBoolean(enabled);
	  ss.writeUTF(password);
	  ss.writeUTF(title);
	  ss.writeUTF(caption);
	  ss.writeUTF(detail);
	  ss.writeUTF(name);
	  ss.writeUTF(category);
	  ss.writeUTF(credits);
	  ss.writeUTF(author);
	  ss.writeUTF(ownNumber);
	  // The count goes first so that write knows how many item strings follow.
	  ss.writeInt(items.size());
	  for (int i=0;i<items.size();i++)
		ss.writeUTF((String)items.elementAt(i));
	  ss.writeInt(moodIndex);
	  ss.writeUTF(message);
	  ss.writeLong(photoId);
	  ss.writeLong(timestamp);
	  ss.writeBoolean(changed);
	  ss.writeInt(level);
      ss.flush();
	  return baos.toByteArray();
	}catch (Exception e) {e.printStackTrace(); }
    return null;
 }//read()

 /**
  * Reads the fields back in the order read writes them; any failure, such as truncated data, is
  * rethrown as a DataException carrying the exception's text.
  */
 public final void write(byte [] data) throws DataException
 {
   try{
       ByteArrayInputStream bais=new ByteArrayInputStream(data);
       DataInputStream ss=new DataInputStream(bais);
       position = ss.readInt();
       enabled = ss.readBoolean();
	   password=ss.readUTF();
	   title=ss.readUTF();
	   caption=ss.readUTF();
	   detail=ss.readUTF();
       name=ss.readUTF();
	   category=ss.readUTF();
	   credits=ss.readUTF();
	   author=ss.readUTF();
	   ownNumber=ss.readUTF();
	   // A fresh vector drops items left from earlier loads before the stored ones are added.
	   items=new Vector();
	   int currentSize=ss.readInt();
	   for (int i=0;i<currentSize;i++)
			items.addElement(ss.readUTF());
	   moodIndex = ss.readInt();
	   message=ss.readUTF();
	   photoId=ss.readLong();
	   timestamp=ss.readLong();
	   changed = ss.readBoolean();
	   level=ss.readInt();
	   ss.close();
	   bais.close();
    }//try
	catch (Exception e)
	{
		throw new DataException(e.toString()); 
	}//catch
}//write(byte[])


public static void refresh()
{
	StorageManager config=StorageManager.getInstance();	
	config.loadProfile();
}


//fields of profileText are separated by '^'
public final void parse(String profileText,String password)
{
	// Fields are taken by position: title, caption, detail (also copied to name), category,
	// author, credits, ownNumber, three items, three skipped fields, mood code, message, photo id
	// and timestamp, each ended by '^'. If a separator is missing, indexOf returns -1 and
	// substring throws, so the text must carry every terminator, the last one included.
	int prevPos=0;
	int pos=0;
	this.password=password;
	String line;
	pos=profileText.indexOf("^", 0);
	title=profileText.substring(0, pos);
	pos++;
	prevPos=pos;
	pos=profileText.indexOf("^",prevPos);
	caption=profileText.substring(prevPos,pos);
	prevPos=pos+1;
	pos=profileText.indexOf("^",prevPos);
	detail=profileText.substring(prevPos,pos);
	name=detail;
	prevPos=pos+1;
	pos=profileText.indexOf("^",prevPos);
	category=profileText.substring(prevPos,pos);
	prevPos=pos+1;
	pos=profileText.indexOf("^",prevPos);
	author=profileText.substring(prevPos,pos);
	prevPos=pos+1;
	pos=profileText.indexOf("^",prevPos);
	credits=profileText.substring(prevPos,pos);
	prevPos=pos+1;
	pos=profileText.indexOf("^",prevPos);
	line=profileText.substring(prevPos,pos);
	ownNumber=line;
	prevPos=pos+1;
	items=new Vector();
	String item=null;
	for (int i=0;i<3;i++)
	{
		pos=profileText.indexOf("^",prevPos);
		item=profileText.substring(prevPos,pos);
		// Empty items and items that are a single space are not stored, so items ends up with 0 to
		// 3 entries.
		if ((item!=null)&&(item.length()>0)&&(!item.equals(" ")))
		    items.addElement(item);
		prevPos=pos+1;
	}//for
	//skip the next three fields
	for (int i=0;i<3;i++)
	{
		pos=profileText.indexOf("^",prevPos);
		prevPos=pos+1;
	}//for
	pos=profileText.indexOf("^",prevPos);
	line=profileText.substring(prevPos,pos);
	if ((line!="")&&(line.length()!=0))
	{
		// The code is stored less 2001: for example "2003" gives index 2, and anything outside
		// 0..5, such as "2010", becomes 0. Non-numeric text throws NumberFormatException.
		moodIndex=Integer.parseInt(line)-2001;
		if ((moodIndex<0)||(moodIndex>5))
			moodIndex=0;
	}//if
	else
		moodIndex=0;
	prevPos=pos+1;
	pos=profileText.indexOf("^",prevPos);
	message=profileText.substring(prevPos,pos);
	prevPos=pos+1;
	message=message.trim();
	pos=profileText.indexOf("^",prevPos);
	line=profileText.substring(prevPos,pos);
	long newPhotoId=0L;
	if ((line!="")&&(line.length()!=0))
		newPhotoId=Integer.parseInt(line);
	else
		newPhotoId=1L;
	prevPos=pos+1;
	line=profileText.substring(prevPos,profileText.indexOf("^",prevPos));
	long newTimestamp=0L;
	if ((line!="")&&(line.length()!=0))
		newTimestamp=Long.parseLong(line);
	else
		newTimestamp=1192833745L;
	// A different photo id wins and leaves timestamp as it is. The timestamp is taken only when
	// the photo id matches and the new timestamp is newer.
	if (newPhotoId!=photoId)
	{
		photoId=newPhotoId;
		changed=true;
	}//if
	else if (newTimestamp>timestamp)
	{
		timestamp=newTimestamp;
		changed=true;
	}//else if
	
}//parse(String,String)
	
}//unnamed.AppSettings
