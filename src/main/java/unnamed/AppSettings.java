package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Singleton profile. read() serializes the fields to bytes and write() restores them, so both must
 * keep the same field order.
 */
public final class AppSettings extends BaseRecord
{
private static AppSettings instance=null;
public int yearIndex;
public String extraInfo=null;
public long revision;
public long timestamp;
public boolean changed=true;
public int level=0;
/**
 * Static, yet reset by the constructor, write and parse.
 */
public static Vector items=new Vector();
public boolean enabled=false;
public String detail=null;
public String name=null;
public String title;
public String caption;
public String category;
public String rating;
public String author;
public String subtitle=null;
public String note=null;

	
	
	
	private AppSettings()
	{
		mode=0;
		enabled=false;
		subtitle="";
		title="";
		caption="";
		detail="";
		name="";
		category="";
		rating="";
		author="";
		category="";
		// rating ends up as "0" here.
		rating="0";
		author="";
		extraInfo="";
		items=new Vector();
		yearIndex=0;
		note="";
		revision=1L;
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
 * Items must be Strings. A null string field makes writeUTF throw. Any exception is printed and
 * yields null rather than a DataException.
 */
public final byte[] read() throws DataException
 {
    try{
	  ByteArrayOutputStream baos=new ByteArrayOutputStream();
	  DataOutputStream ss=new DataOutputStream(baos);
	  ss.writeInt(position);
	  ss.writeBoolean(enabled);
	  ss.writeUTF(subtitle);
	  ss.writeUTF(title);
	  ss.writeUTF(caption);
	  ss.writeUTF(detail);
	  ss.writeUTF(name);
	  ss.writeUTF(category);
	  ss.writeUTF(rating);
	  ss.writeUTF(author);
	  ss.writeUTF(extraInfo);
	  ss.writeInt(items.size());
	  for (int i=0;i<items.size();i++)
		ss.writeUTF((String)items.elementAt(i));
	  ss.writeInt(yearIndex);
	  ss.writeUTF(note);
	  ss.writeLong(revision);
	  ss.writeLong(timestamp);
	  ss.writeBoolean(changed);
	  ss.writeInt(level);
      ss.flush();
	  return baos.toByteArray();
	}catch (Exception e) {e.printStackTrace(); }
    return null;
 }//read()

 /**
  * Any failure, including null or truncated data, becomes a DataException. Fields read before the
  * failure are already overwritten.
  */
 public final void write(byte [] xml) throws DataException
 {
   try{
       ByteArrayInputStream bais=new ByteArrayInputStream(xml);
       DataInputStream ss=new DataInputStream(bais);
       position = ss.readInt();
       enabled = ss.readBoolean();
	   subtitle=ss.readUTF();
	   title=ss.readUTF();
	   caption=ss.readUTF();
	   detail=ss.readUTF();
       name=ss.readUTF();
	   category=ss.readUTF();
	   rating=ss.readUTF();
	   author=ss.readUTF();
	   extraInfo=ss.readUTF();
	   items=new Vector();
	   int currentSize=ss.readInt();
	   for (int i=0;i<currentSize;i++)
			items.addElement(ss.readUTF());
	   yearIndex = ss.readInt();
	   note=ss.readUTF();
	   revision=ss.readLong();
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
public final void parse(String profileText,String userId)
{
	int prevPos=0;
	int pos=0;
	subtitle=userId;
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
	rating=profileText.substring(prevPos,pos);
	prevPos=pos+1;
	pos=profileText.indexOf("^",prevPos);
	line=profileText.substring(prevPos,pos);
	extraInfo=line;
	prevPos=pos+1;
	items=new Vector();
	String item=null;
	for (int i=0;i<3;i++)
	{
		pos=profileText.indexOf("^",prevPos);
		item=profileText.substring(prevPos,pos);
		// Empty items and a lone space are dropped, so items holds 0 to 3 entries.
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
		// Only years 2001 to 2006 are kept; for example, "2003" gives 2. Other years give 0. A
		// non-numeric year throws NumberFormatException.
		yearIndex=(int)(Integer.parseInt(line)-2001);
		if ((yearIndex<0)||(yearIndex>5))
			yearIndex=0;
	}//if
	else
		yearIndex=0;
	prevPos=pos+1;
	pos=profileText.indexOf("^",prevPos);
	note=profileText.substring(prevPos,pos);
	prevPos=pos+1;
	note=note.trim();
	pos=profileText.indexOf("^",prevPos);
	line=profileText.substring(prevPos,pos);
	long oldRevision=0L;
	if ((line!="")&&(line.length()!=0))
		oldRevision=(long)Integer.parseInt(line);
	else
		oldRevision=1L;
	prevPos=pos+1;
	line=profileText.substring(prevPos,profileText.indexOf("^",prevPos));
	long oldTimestamp=0L;
	if ((line!="")&&(line.length()!=0))
		oldTimestamp=(long)Long.parseLong(line);
	else
		oldTimestamp=1192833745L;
	// A different revision wins and leaves timestamp as it is. The timestamp is taken only when
	// the revision matches and the new timestamp is newer.
	if (oldRevision!=revision)
	{
		revision=oldRevision;
		changed=true;
	}//if
	else if (oldTimestamp>timestamp)
	{
		timestamp=oldTimestamp;
		changed=true;
	}//else if
	
}//parse(String,String)
	
}//unnamed.AppSettings
