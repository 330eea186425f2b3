/*
 * Encrypts a string with the block cipher in Aes and returns the result as Base64. The key is
 * fitted to 16 bytes, and the UTF-8 content is encrypted block by block into a zero-padded buffer.
 * The output is then cut at the first run of four zero bytes.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class StringEncrypter {

  private static byte[] padKey(String key) {
    return toFixedBytes(key, 16);
  }

  /**
   * Copies the text's default-encoding bytes into a zeroed array of size bytes, truncating longer
   * text, so the key is always 16 bytes.
   */
  private static byte[] toFixedBytes(String text, int size) {
    byte[] fixedBuffer = new byte[size];
    byte[] tmp = text.getBytes();
    int len = tmp.length > size ? size : tmp.length;
    System.arraycopy(tmp, 0, fixedBuffer, 0, len);

    return fixedBuffer;
  }

   
  public static String encrypt(String keyString, String content, int nBits) {

    byte[] key = padKey(keyString);

    byte[] data = null;
    try {
      data = content.getBytes("UTF-8");
    } catch(UnsupportedEncodingException ex) {
      ex.printStackTrace();
    }

    byte[] encrypted = encryptBytes(key, data, nBits);

    // cut the result at the first run of four zero bytes
    int contentLen = encrypted.length;
    for(int i = 0; i < encrypted.length; ++i) {
      // Because i must exceed 4, a run is only found starting at index 2 or later; with no run,
      // the whole buffer is kept.
      if(i > 4 && encrypted[i - 3] == 0 && encrypted[i - 2] == 0 && encrypted[i - 1] == 0 && encrypted[i] == 0) {
        contentLen = i - 3;
        break;
      }
    }
    byte[] result = new byte[contentLen];
    System.arraycopy(encrypted, 0, result, 0, contentLen);

    return Base64.encode(result);
  }

  private static byte[] encryptBytes(byte[] key, byte[] data, int nBits) {
    Object keySchedule = null;
    keySchedule = Aes.expandKey(key, nBits);

    int blockSize = nBits;

    int size = data.length;

    // The buffer rounds up to whole blocks, at least one: 20 bytes with a block of 16 gives 32.
    byte[] buffer = new byte[(size <= blockSize) ? blockSize : (size % blockSize == 0) ? data.length : ((size / blockSize) + 1) * blockSize];

    for(int i = 0; i < size; i += blockSize) {

      // nBits serves both as the block size in bytes and as the argument passed to Aes.
      if(size - i >= blockSize) {
        byte[] tmp = Aes.encrypt(data, i, keySchedule, nBits);
        if(i == buffer.length)
          break;
        System.arraycopy(tmp, 0, buffer, i, blockSize);

      } else {
        // a trailing partial block is zero-padded to a full block
        if((nBits == 16) || (nBits == 24) || (nBits == 32)) {
          byte[] tmp = new byte[blockSize];
          System.arraycopy(data, i, tmp, 0, size - i);
          tmp = Aes.encrypt(tmp, 0, keySchedule, nBits);
          if(i == buffer.length)
            break;
          System.arraycopy(tmp, 0, buffer, i, blockSize);
        }
      }

    }

    return buffer;
  }

}
