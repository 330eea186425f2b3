package unnamed;

public final class Base64 {

	/*---------------------------------------------------------------------------
     * encode
     *--------------------------------------------------------------------------*/
    public static String encode( byte [] byteArray) {
        
    	StringBuffer base64 = new StringBuffer();
    	
        // Each 3 input bytes become 4 characters. For example, 5 bytes give 8 characters and an
        // empty array gives an empty string.
        for ( int i = 0; i < byteArray.length; i += 3) {
            
        	base64.append( encodeBlock( byteArray, i));
        }
        
        return base64.toString();
    }
     
    /*---------------------------------------------------------------------------
     * encodeBlock
     *--------------------------------------------------------------------------*/
    private static char[] encodeBlock( byte[] byteArray, int offset) {

        // This is the count of bytes remaining minus one: 2 for a full block, and 1 or 0 for a
        // final partial block.
        int bytesInBlock = byteArray.length - offset - 1;
        int end = (bytesInBlock >= 2 ? 2 : bytesInBlock);
        int buf = 0;

        // read up to three bytes
        for( int i=0; i<=end; i++) {
            
        	byte value = byteArray[offset+i];
        	
            // manually convert to unsigned 
            buf += (value<0 ? value+256 : value) << ((2-i)*8);
        }

        // the block we return
        char[] b = new char[4];

        // read out 4 blocks of 6 bits. 00111111 is &-ed out to keep
        //  only the low 6 bits.
        for( int i=0; i<b.length; i++) {
            
        	// The 24-bit buffer is split into four 6-bit values, highest first. For example, "Man"
        	// encodes to "TWFu".
        	b[i] = toBase64Char((buf >>> 6*(3-i)) & 0x3F);
        }

        // if there were one or two bytes in the block, we pad 
        // accordingly
        if( bytesInBlock < 1)
            b[2] = '=';
        // A final single byte ends in "==" and a final pair of bytes ends in "=".
        if( bytesInBlock < 2)
            b[3] = '=';

        return b;
    }

    /*---------------------------------------------------------------------------
     * toBase64Char
     *--------------------------------------------------------------------------*/
    private static char toBase64Char( int i) {

        if (i>=0 && i<=25)
            return (char)('A'+i);
        else if (i>=26 && i<=51)
            return (char)('a'+(i-26));
        else if (i>=52 && i<=61)
            return (char)('0'+(i-52));
        else if (i==62)
            return '+';
        else if (i==63)
            return '/';

        // Unreachable from encodeBlock, because its mask keeps values within 0 to 63.
        return '?'; // unrecognized value
    }
}
