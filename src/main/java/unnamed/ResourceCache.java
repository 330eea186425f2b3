/*
 * Keeps one shared instance that lazily loads and caches icon images, plus static helpers that
 * wrap text into lines for a given font and pixel width. All images sit packed in one resource.
 * loadTable must first fill imageOffsets and imageLengths from an index of name,offset,length
 * lines. loadImage then copies a slice of the packed resource and decodes it, and getEmoticonIcon
 * and getUiIcon cache each result per index. loadCountryCodes fills a separate static table read
 * by getCountryCode, and cachedImages holds photos by slot number.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ResourceCache {

  private static ResourceCache instance = null;

  /**
   * Indices into uiIcons accepted by getUiIcon.
   */
  public static int ICON_PROFILE = 0;
   
  public static int ICON_CELL = 1;
   
  public static int ICON_MESSAGE = 2;
   
  /**
   * Slot numbers into cachedImages; contact photos start at nextContactPhotoSlot, 2, and
   * PHOTO_SLOT_COUNT, 5, sizes that array when the instance is built.
   */
  public static int OWN_PHOTO_SLOT = 0;
   
  public static int ACCOUNT_PHOTO_SLOT = 1;
   
  public static int nextContactPhotoSlot = 2;
   
  public static int PHOTO_SLOT_COUNT = 5;
   
  /**
   * Filled lazily by getEmoticonIcon, one entry per case 0 to 5.
   */
  public ImageItem emoticonIcons[] = new ImageItem[6];
   
  public ImageItem uiIcons[] = new ImageItem[3];
   
  private ResourceCache() {

    String[] mapNames = new String[]{
      "/res/11",
      "/res/22",
      "/res/33",
      "/res/44",};

  }

   
  /**
   * Creates the instance on the first call and returns that same one afterward.
   */
  public static ResourceCache getInstance() {
    if(instance == null)
      instance = new ResourceCache();
    return instance;
  }

   
  /**
   * Splits text into lines no wider than width minus a 10 pixel margin, breaking at newlines, FS
   * and GS separator characters or spaces, and returns null for a null or empty string. The
   * characters per line are estimated from the pixel width of a sample of up to 50 characters,
   * then trimmed to fit.
   */
  public static Vector wrapText(String text, int width, Font font) {
    if((text == "") || (text == null))
      return null;

    Vector lines = new Vector();
    width -= 10;

    int lineStartIndex = 0;
    int lineEndIndex = 0;
    int currentIndex = lineStartIndex;
    int textLength = text.length();

    // The sample is at most the first 50 characters, and its length is reused as the measuring
    // window on every pass.
    int termSize = text.substring(0, Math.min(50, text.length())).length();
    int termPixelSize = font.stringWidth(text.substring(0, Math.min(50, text.length())));

    int lastIndex = text.length() - 1;
    int nIterations = 0;
    while(lineStartIndex <= lastIndex) {
      int termLength = Math.min(termSize, text.length() - lineStartIndex);

      // Estimated characters fitting the width: with a 50-character window 300 pixels wide and
      // width 150, 50*150/300+1 gives 26 characters.
      currentIndex = termLength * width / font.stringWidth(text.substring(lineStartIndex, lineStartIndex + termLength)) + 1;
      // A break is searched only when more text remains beyond the estimate; otherwise the else
      // branch flushes the rest.
      if(text.length() > lineStartIndex + currentIndex) {
        String str = text.substring(lineStartIndex, lineStartIndex + currentIndex);

        // 300 marks "no break character found"
        int endOfLine = str.indexOf('\n');

        if(endOfLine == -1) {
          endOfLine = 300;
        }

        int specialEndOfLine = str.indexOf(SEPARATOR_FS);

        if(specialEndOfLine == -1) {
          specialEndOfLine = 300;
        }

        int specialEndOfLine2 = str.indexOf(SEPARATOR_GS);

        if(specialEndOfLine2 == -1) {
          specialEndOfLine2 = 300;
        }

        // A separator at index 0 is the one that began this line after the previous break, so the
        // search moves to its next occurrence; otherwise the line would be empty and the loop
        // would make no progress.
        if(specialEndOfLine == 0) {
          specialEndOfLine = str.indexOf(SEPARATOR_FS, specialEndOfLine + 1);
          if(specialEndOfLine == -1) {
            specialEndOfLine = 300;
          }
        }

        if(specialEndOfLine2 == 0) {
          specialEndOfLine2 = str.indexOf(SEPARATOR_GS, specialEndOfLine2 + 1);
          if(specialEndOfLine2 == -1) {
            specialEndOfLine2 = 300;
          }
        }

        int nearestSpecialEndOfLine = Math.min(specialEndOfLine, specialEndOfLine2);
        nearestSpecialEndOfLine = Math.min(nearestSpecialEndOfLine, endOfLine);

        // An explicit break wins over word wrapping; the newline is consumed, but FS and GS stay
        // at the start of the next line.
        if(nearestSpecialEndOfLine != 300) {
          lines.addElement(text.substring(lineStartIndex, lineStartIndex + nearestSpecialEndOfLine));

          lineStartIndex += nearestSpecialEndOfLine;

          if(text.charAt(lineStartIndex) == '\n')
            ++lineStartIndex;

          continue;
        }

        // Back up to just after the last space, then, while the line is still too wide, step back
        // to an earlier space, newline or non-letter character; if that scan reaches index 1 with
        // no break point, cut character by character instead.
        if(str.indexOf(' ') != -1) {
          while(str.charAt(currentIndex - 1) != ' ')
            currentIndex--;

          str = text.substring(lineStartIndex, lineStartIndex + currentIndex);

          while(font.stringWidth(str) > width) {
            int tmp = currentIndex;
            currentIndex--;
            while((str.charAt(currentIndex) != ' ') && (str.charAt(currentIndex) != '\n') && (currentIndex > 1)
                && (str.charAt(currentIndex) > 64) && (str.charAt(currentIndex) < 127))
              currentIndex--;
            if(currentIndex == 1) {
              while((font.stringWidth(text.substring(lineStartIndex, lineStartIndex + tmp)) > width)
                  && (str.charAt(currentIndex) > 64) && (str.charAt(currentIndex) < 127))
                tmp--;
              currentIndex = tmp;
            }
            str = text.substring(lineStartIndex, lineStartIndex + currentIndex);
          }
          lines.addElement(str);
        } else {
          // With no space in it, the estimated chunk is added unbroken.
          lines.addElement(str);
        }

        lineStartIndex += currentIndex;
      } else {
        // Tail of the text: each newline ends a line, empty lines from consecutive newlines are
        // dropped, and whatever follows the last newline becomes the final line.
        String str = text.substring(lineStartIndex, textLength);
        int eof_index = 0;
        while((eof_index = str.indexOf('\n')) != -1) {
          if(eof_index > 0)
            lines.addElement(text.substring(lineStartIndex, (lineStartIndex + eof_index)));
          lineStartIndex += eof_index + 1;
          str = text.substring(lineStartIndex, textLength);
        }

        lines.addElement(str);
        break;
      }
    }
    return lines;
  }

   
  /**
   * Breaks a string into StringBuffer lines by summing character widths, keeping room for a hyphen
   * plus 5 pixels. Returns null for null input or on any exception, and an empty Vector for an
   * empty string.
   */
  public static Vector wrapTextChars(String string, Font f, int lineWidth, boolean hyph) {

    try {
      if(string == null)
        return null;
      Vector lines = new Vector();

      char[] buffer = new char[string.length()];
      string.getChars(0, buffer.length, buffer, 0);

      int currentWidth = 0;
      StringBuffer sb = new StringBuffer();

      for(int i = 0; i < buffer.length; i++) {
        // A newline closes the line and stays as its last character.
        if(buffer[i] == '\n') {
          sb.append(buffer[i]);
          currentWidth = 0;
          lines.addElement(new StringBuffer(sb.toString()));
          sb.delete(0, sb.length());
        } else
          if((currentWidth += f.charWidth(buffer[i])) < lineWidth - f.stringWidth("-") - 5) {
            sb.append(buffer[i]);
            // Flushes the final line when the last character fits; the other branches flush on
            // their own, so no text is left behind in sb.
            if(i == buffer.length - 1) {
              currentWidth = 0;
              lines.addElement(new StringBuffer(sb.toString()));
              sb.delete(0, sb.length());
            }
          } else {
            sb.append(buffer[i]);
            // hyphenate when a lowercase word is split across lines
            if(hyph && buffer[i] > 96 && buffer[i] < 123) {
              // Only ASCII a to z (codes 97 to 122) qualify, and no hyphen is added when the next
              // character is a space or the string ends.
              if(i + 1 < buffer.length)
                if(buffer[i + 1] != ' ')
                  sb.append('-');
            }
            currentWidth = 0;
            lines.addElement(new StringBuffer(sb.toString()));
            sb.delete(0, sb.length());
          }

      }

      return lines;

    } catch(Exception e) {
      e.printStackTrace();
      return null;
    }

  }

   
  /**
   * ASCII FS and GS control codes, which wrapText treats as forced line breaks.
   */
  private static int SEPARATOR_FS = 28;
   
  private static int SEPARATOR_GS = 29;

   
  /**
   * Keyed by trimmed image name; the values are decimal strings parsed by loadImage.
   */
  public static Hashtable imageOffsets = new Hashtable();

   
  public static Hashtable imageLengths = new Hashtable();

   
  /**
   * Filled by loadCountryCodes and read by getCountryCode.
   */
  public static Hashtable countryCodes = new Hashtable();

   
  /**
   * Reads the image index: a 4-byte int header gives how many bytes to skip, and the rest is read
   * byte by byte as characters, one per byte. Only lines ending in a newline are parsed, so a
   * final line without one is ignored, and a duplicate name keeps its last entry. Errors are
   * printed and can leave the tables partly filled.
   */
  public final void loadTable(String fileName) {

    DataInputStream input = null;
    String text = null;

    try {
      input = new DataInputStream(getClass().getResourceAsStream(fileName));
      int size = input.readInt();
      StringBuffer strBuf = new StringBuffer();
      input.skipBytes(size);
      for(int i = input.read(); i != -1; i = input.read())
        strBuf.append((char) i);
      text = strBuf.toString();

      // each line: name, offset, length
      int fileStartIndex = 0;
      int fileEndIndex = 0;
      while((fileEndIndex = text.indexOf('\n', fileStartIndex)) != -1) {
        String str = text.substring(fileStartIndex, fileEndIndex);
        fileStartIndex = fileEndIndex + 1;
        int commaIndex = str.indexOf(',');
        int commaIndex2 = str.indexOf(',', commaIndex + 1);
        // a line without two commas is skipped
        if(commaIndex2 == -1)
          continue;
        String key = str.substring(0, commaIndex);
        String offset = str.substring(commaIndex + 1, commaIndex2);
        String length = str.substring(commaIndex2 + 1);

        imageOffsets.put(key.trim(), offset.trim());
        imageLengths.put(key.trim(), length.trim());
      }
      input.close();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

   
  /**
   * Returns the decoded image for a name in the index. Returns null when the name is absent
   * (parsing null throws) or decoding fails, so loadTable has to run first.
   */
  public final Image loadImage(String resourceName) {
    Image temp = null;
    try {
      DataInputStream input = null;
      byte buffer[] = null;

      int offset = Integer.parseInt((String) imageOffsets.get(resourceName));
      int length = Integer.parseInt((String) imageLengths.get(resourceName));
      buffer = new byte[length];

      // all images are packed into one resource and located by offset and length; it is opened
      // once the name is found in the table
      input = new DataInputStream(getClass().getResourceAsStream("/res/icons/a.png"));

      // Read errors are ignored, so a short read leaves the rest of buffer zero and the decode
      // below decides the outcome.
      try {
        input.skipBytes(offset);
        input.readFully(buffer, 0, length);
      } catch(Exception e) {
      }
      input.close();
      temp = Image.createImage(buffer, 0, buffer.length);
    } catch(Exception e) {
      e.printStackTrace();
    }
    return temp;
  }

   
  /**
   * Reads a text resource of key,value lines into countryCodes, trimming both sides. Lines without
   * a comma are skipped, as is a final line without a newline. If reading fails, text stays null
   * and indexOf throws, which the outer handler catches.
   */
  public final void loadCountryCodes() {
    DataInputStream input = null;
    String text = null;

    try {
      input = new DataInputStream(getClass().getResourceAsStream("/res/icons/CountryCode.png"));
      try {
        StringBuffer strBuf = new StringBuffer();
        for(int i = input.read(); i != -1; i = input.read()) {
          strBuf.append((char) i);
        }
        text = strBuf.toString();
        input.close();
      } catch(Exception e) {
        e.printStackTrace();
      }

      int fileStartIndex = 0;
      int fileEndIndex = 0;
      while((fileEndIndex = text.indexOf('\n', fileStartIndex)) != -1) {
        String str = text.substring(fileStartIndex, fileEndIndex);
        fileStartIndex = fileEndIndex + 1;
        int commaIndex = str.indexOf(',');
        if(commaIndex == -1)
          continue;
        String key = str.substring(0, commaIndex);
        String value = str.substring(commaIndex + 1);

        countryCodes.put(key.trim(), value.trim());
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

   
  /**
   * Exact lookup that returns null when no stored key matches.
   */
  public final static String getCountryCode(String phoneNumber) {

    return (String) countryCodes.get(phoneNumber);
  }

   
  /**
   * Loads each icon on its first request and returns the cached one afterward; the names are
   * looked up as keys of imageOffsets, and an index outside 0 to 5 throws.
   */
  public final ImageItem getEmoticonIcon(int icon) {
    if(emoticonIcons[icon] != null)
      return emoticonIcons[icon];

    switch(icon) {
      case 0:
        emoticonIcons[0] = new ImageItem(loadImage("/Res/icons/normal.png"));
        break;

      case 1:
        emoticonIcons[1] = new ImageItem(loadImage("/Res/icons/smiling.png"));
        break;

      case 2:
        emoticonIcons[2] = new ImageItem(loadImage("/Res/icons/surprise.png"));
        break;

      case 3:
        emoticonIcons[3] = new ImageItem(loadImage("/Res/icons/sadness.png"));
        break;

      case 4:
        emoticonIcons[4] = new ImageItem(loadImage("/Res/icons/crying.png"));
        break;

      case 5:
        emoticonIcons[5] = new ImageItem(loadImage("/Res/icons/update.png"));
        break;
    }
    return emoticonIcons[icon];
  }

   
  /**
   * Same lazy caching as getEmoticonIcon, for the ICON_ indices 0 to 2.
   */
  public final ImageItem getUiIcon(int icon) {
    if(uiIcons[icon] != null)
      return uiIcons[icon];

    switch(icon) {
      case 0:
        uiIcons[0] = new ImageItem(loadImage("/Res/icons/defaultprofile.png"));
        break;

      case 1:
        uiIcons[1] = new ImageItem(loadImage("/Res/icons/cell.png"));
        break;

      case 2:
        uiIcons[2] = new ImageItem(loadImage("/Res/icons/message.png"));
        break;
    }
    return uiIcons[icon];
  }

   
  public ImageItem[] cachedImages = new ImageItem[PHOTO_SLOT_COUNT];

   
  /**
   * Index -1 means no slot and is ignored; each call wraps the image in a new ImageItem.
   */
  public final void setCachedImage(int index, Image image) {
    if(index == -1)
      return;
    cachedImages[index] = new ImageItem(image);
  }

   
  /**
   * Returns null for -1 or for an empty slot.
   */
  public final ImageItem getCachedImage(int index) {
    if(index == -1)
      return null;
    return cachedImages[index];

  }

   
  /**
   * Empties every photo slot and leaves the icon caches untouched.
   */
  public final void clearCachedImages() {
    for(int i = 0; i < cachedImages.length; i++)
      cachedImages[i] = null;
  }

}
