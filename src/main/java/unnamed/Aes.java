package unnamed;

/**
 * AES (Rijndael) tables, key expansion and block transformation.
 */
public final class Aes {

	public static final int[] expTable = new int[256];
	public static final int[] logTable = new int[256];
	public static final byte[] sBox = new byte[256];
	public static final byte[] invSBox = new byte[256];
	public static final int[] encTable0 = new int[256];
	public static final int[] encTable1 = new int[256];
	public static final int[] encTable2 = new int[256];
	public static final int[] encTable3 = new int[256];
	public static final int[] decTable0 = new int[256];
	public static final int[] decTable1 = new int[256];
	public static final int[] decTable2 = new int[256];
	public static final int[] decTable3 = new int[256];
	public static final int[] invMixTable0 = new int[256];
	public static final int[] invMixTable1 = new int[256];
	public static final int[] invMixTable2 = new int[256];
	public static final int[] invMixTable3 = new int[256];
	public static final byte[] rcon = new byte[30];
		
	static {
		
		long j = System.currentTimeMillis();
		
		// 1) Calculations for SBox
		
		// Powers of the generator 3
		expTable[0] = 1;
		for(int i = 1; i < 256; i++) {
			// Multiplies the previous power by 3 as (x*2) xor x. Example: 1, 3, 5, 15.
			int j2 = expTable[i - 1] << 1 ^ expTable[i - 1];
			if((j2 & 0x100) != 0) {
				// Reduces into GF(2^8) whenever bit 8 is set.
				j2 ^= 0x11b;                  // = x8 + x4 + x3 + x + 1
			}
			expTable[i] = j2;
		}
		
		// Logarithm table
		for(int i = 1; i < 255; i++) {
			// Stops at 254 because expTable[255] is 1 again, so logTable[1] stays 0. logTable[0]
			// is meaningless, and callers test for zero first.
			logTable[expTable[i]] = i;
		}
				
		// S = M * z^-1, where M is the affine matrix 
			
		// Affine Transformation matrix
		byte[][] affm = new byte[][] {
			{1,1,1,1,1,0,0,0},
			{0,1,1,1,1,1,0,0},
			{0,0,1,1,1,1,1,0},
			{0,0,0,1,1,1,1,1},
			{1,0,0,0,1,1,1,1},
			{1,1,0,0,0,1,1,1},
			{1,1,1,0,0,0,1,1},
			{1,1,1,1,0,0,0,1}};
		
		// 0x63
		byte[] b = new byte[] {0,1,1,0,0,0,1,1};
	
		// Bits of the multiplicative inverses z^-1
		byte[][] ozm = new byte[256][8];
		// 0^-1 = 0
		ozm[1][7] = 1; // 1^-1 = 1	
								
		// z^-1 = g^(255 - log z)
		for(int i = 2; i < 256; i++) {
			// Uses z^-1 = g^(255 - log z). For example log 3 is 1, so 3^-1 is expTable[254].
			int j2 = expTable[255 - logTable[i]];
			for(int k = 0; k < 8; k++) {
				// Index 0 holds the most significant bit, matching b, which is 0x63 written MSB
				// first.
				ozm[i][k] = (byte) ((j2 >>> 7 - k) & 0x01);
			}
		}
		
		// ========================
		// S = M * z^-1
		// ========================

		int q;
		byte[][] ztm = new byte[256][8];
			
		for(int i = 0; i < 256; i++) {
			for(int k = 0; k < 8; k++) {
				ztm[i][k] = b[k];
				for(int l = 0; l < 8; l++) {
					// A GF(2) product, where multiplication is AND and addition is xor.
					ztm[i][k] ^= affm[k][l] * ozm[i][l];
				}
			}
		}
			
		for(int i = 0; i < 256; i++) {
			sBox[i] = (byte) (ztm[i][0] << 7);
			for(int k = 1; k < 8; k++) {
				sBox[i] ^= ztm[i][k] << 7 - k;
			}
			// This fills every entry only because sBox is a permutation of 0..255.
			invSBox[sBox[i] & 0xFF] = (byte) i;
		}
		// ====================================
		
		// 2)Matrix pre-calculation for MixColumn and decryption set
		
		byte[][] mcm = new byte[][] {
				
			{2,1,1,3},{3,2,1,1},{1,3,2,1},{1,1,3,2}};
			
		byte[][] isk = new byte[4][8];
			
		// Augment the MixColumn matrix with the identity
		for (int i = 0; i < 4; i++) {
			for (int k = 0; k < 4; k++) {			
			  isk[i][k] = mcm[i][k];
			}
			isk[i][i + 4] = 1;
		}
					
		byte[][] iym = new byte[4][4];
		
		// Matrix Invertion
		for (int k = 0; k < 4; k++) {
		byte b1 = isk[k][k];
			if (b1 == 0) {
				// Find a row with a nonzero pivot and swap it in
				int i = k + 1;
				// Searches below row k for a nonzero entry in column k.
				while(isk[i][k] == 0 && i < 4) {
					i++;
				}
				if (i == 4) {
					throw new RuntimeException("G matrix is not invertible");
				} else {
					for (int l = 0; l < 8; l++) {
						b1 = isk[k][l];
						isk[k][l] = isk[i][l];
						isk[i][l] = b1;
					}
					b1 = isk[k][k];
				}
			}
		
			// Divide the pivot row by the pivot
			for (int l = 0; l < 8; l++) {
				if (isk[k][l] != 0) {
					// Divides by the pivot as exp(log a - log pivot). Adding 255 keeps the index
					// non-negative.
					isk[k][l] = (byte) expTable[(255 + logTable[isk[k][l] & 0xFF] - logTable[b1 & 0xFF]) % 255];
				}
			}
				
			// Eliminate the pivot column from the other rows
			for (int i = 0; i < 4; i++) {
				if (k != i) {
					// Columns before k are already zero in the pivot row, and column k is cleared
					// just below.
					for (int l = k + 1; l < 8; l++) {
						isk[i][l] ^= gfMul(isk[k][l], isk[i][k]);
					}
					isk[i][k] = 0;
				}
			}
		}
		
		// The inverse is the right half of the augmented matrix
		for (int i = 0; i < 4; i++) {
			for (int k = 0; k < 4; k++) {
				iym[i][k] = isk[i][k + 4];
			}
		}
		
		// Round tables for encryption
		for(int i = 0; i < 256; i++) {
			int kt, lt, mt, nt;		
			byte value = sBox[i];
		    // Each entry packs S(i) times one coefficient row. Example: mixColumn(1, {2,1,1,3}) =
		    // 0x02010103.
		    kt = mixColumn(value, mcm[0]);
			encTable0[i] = kt;	
			lt = mixColumn(value, mcm[1]);
			encTable1[i] = lt;	
			mt = mixColumn(value, mcm[2]);
			encTable2[i] = mt;	
			nt = mixColumn(value, mcm[3]);
			encTable3[i] = nt;
		    
		    // Round tables for decryption
		    value = invSBox[i];
		    // Same layout built from invSBox and the inverted matrix.
		    kt = mixColumn(value, iym[0]);
			decTable0[i] = kt;	
			lt = mixColumn(value, iym[1]);
			decTable1[i] = lt;	
			mt = mixColumn(value, iym[2]);
			decTable2[i] = mt;	
			nt = mixColumn(value, iym[3]);
			decTable3[i] = nt;
			
			// Inverse MixColumn tables for the key schedule
		    value = (byte) i;
		    // These tables have no S-box step. expandKey uses them to move Kd into the equivalent
		    // inverse-cipher form.
		    kt = mixColumn(value, iym[0]);
			invMixTable0[i] = kt;	
			lt = mixColumn(value, iym[1]);
			invMixTable1[i] = lt;	
			mt = mixColumn(value, iym[2]);
			invMixTable2[i] = mt;	
			nt = mixColumn(value, iym[3]);
			invMixTable3[i] = nt;
		}
		
		// 3)Calculation for rCon values in init AES 
		
		rcon[0] = 1;
		int j3 = 1; //00000001
		q = 1;
		while(q < 30) {
			// Each entry is twice the previous one in GF(2^8): 1, 2, 4 ... 0x80, 0x1b, 0x36.
			j3 = gfMul(2, j3);
			rcon[q++] = (byte) j3;
		}
					
		j = System.currentTimeMillis();
		
	}//End AES static init
	
	// Multiplication in GF
	private static int gfMul(int t0, int t1) {
		// Zero has no logarithm, so it is handled first; logTable[0] would give 1.
		if(t0 == 0 || t1 == 0) {
			return 0;
		}
		return expTable[(logTable[t0 & 0xFF] + logTable[t1 & 0xFF]) % 255];
	}
	
	// Multiplies a byte by four coefficients and packs the products into an int
	private static int mixColumn(int b, byte[] col) {
		// A zero byte yields 0. A zero coefficient yields a zero byte in its position.
		if(b == 0) {
			return 0;
		}
		b = logTable[b & 0xFF];
		int row1, row2, row3, row4;
		
		row1 = (col[0] != 0) ? expTable[(b + logTable[col[0] & 0xFF])
		% 255] & 0xFF : 0;
		row2 = (col[1] != 0) ? expTable[(b + logTable[col[1] & 0xFF])
		% 255] & 0xFF : 0;
		row3 = (col[2] != 0) ? expTable[(b + logTable[col[2] & 0xFF])
		% 255] & 0xFF : 0;
		row4 = (col[3] != 0) ? expTable[(b + logTable[col[3] & 0xFF])
		% 255] & 0xFF : 0;
		
		return row1 << 24 | row2  << 16 | row3 << 8 | row4;
    } // End mixColumn

	/**
	 * iv is the input offset, and 16 bytes are read from it. Only the first set of round keys,
	 * with the encTable tables and sBox, is used.
	 */
	private static byte[] encryptBlock(byte[] data, int iv, Object rks) {
		// Number of rounds from expanded key
		final int[][] dw = (int[][])((Object[])rks)[0];
		// One round key per row: 11 rows give 10 rounds.
		final int nr = dw.length - 1;

		// First key addition
		final int[] dw00 = dw[0];
		int s0 = ((data[iv++] & 0xFF) << 24 |
			(data[iv++] & 0xFF) << 16 |
			(data[iv++] & 0xFF) << 8 |
			data[iv++] & 0xFF) ^ dw00[0];
		int s1 = ((data[iv++] & 0xFF) << 24 |
			(data[iv++] & 0xFF) << 16 |
			(data[iv++] & 0xFF) << 8 |
			data[iv++] & 0xFF) ^ dw00[1];
		int s2 = ((data[iv++] & 0xFF) << 24 |
			(data[iv++] & 0xFF) << 16 |
			(data[iv++] & 0xFF) << 8 |
			data[iv++] & 0xFF) ^ dw00[2];
		int s3 = ((data[iv++] & 0xFF) << 24 |
			(data[iv++] & 0xFF) << 16 |
			(data[iv++] & 0xFF) << 8 |
            data[iv] & 0xFF) ^ dw00[3];

		// Round transformations
		for(int round = 1; round < nr; round++) {
			final int[] dwr = dw[round];
			// Each output word takes one byte from each state word on a diagonal, which is
			// ShiftRows for 4 columns.
			final int t0 = encTable0[s0 >>> 24 & 0xFF]
					^ encTable1[s1 >>> 16 & 0xFF]
					^ encTable2[s2 >>> 8 & 0xFF]
					^ encTable3[s3 & 0xFF] ^ dwr[0];
			final int t1 = encTable0[s1 >>> 24 & 0xFF]
					^ encTable1[s2 >>> 16 & 0xFF]
					^ encTable2[s3 >>> 8 & 0xFF]
					^ encTable3[s0 & 0xFF] ^ dwr[1];
			final int t2 = encTable0[s2 >>> 24 & 0xFF]
					^ encTable1[s3 >>> 16 & 0xFF]
					^ encTable2[s0 >>> 8 & 0xFF]
					^ encTable3[s1 & 0xFF] ^ dwr[2];
			final int t3 = encTable0[s3 >>> 24 & 0xFF]
					^ encTable1[s0 >>> 16 & 0xFF]
					^ encTable2[s1 >>> 8 & 0xFF]
					^ encTable3[s2 & 0xFF] ^ dwr[3];
			s0 = t0;
			s1 = t1;
			s2 = t2;
			s3 = t3;
		}

		// Final round and key addition
		final byte[] buf = new byte[16];
		final int[] dwN = dw[nr];
		final int t0 = dwN[0];
		// The last round has no MixColumns, so only sBox and the final key apply.
		buf[0] = (byte)(sBox[s0 >>> 24 & 0xFF] ^ t0 >>> 24);
		buf[1] = (byte)(sBox[s1 >>> 16 & 0xFF] ^ t0 >>> 16);
		buf[2] = (byte)(sBox[s2 >>> 8 & 0xFF] ^ t0 >>> 8);
		buf[3] = (byte)(sBox[s3 & 0xFF] ^ t0);
		final int t1 = dwN[1];
		buf[4] = (byte)(sBox[s1 >>> 24 & 0xFF] ^ t1 >>> 24);
		buf[5] = (byte)(sBox[s2 >>> 16 & 0xFF] ^ t1 >>> 16);
		buf[6] = (byte)(sBox[s3 >>> 8 & 0xFF] ^ t1 >>> 8);
		buf[7] = (byte)(sBox[s0 & 0xFF] ^ t1);
		final int t2 = dwN[2];
		buf[8] = (byte)(sBox[s2 >>> 24 & 0xFF] ^ t2 >>> 24);
		buf[9] = (byte)(sBox[s3 >>> 16 & 0xFF] ^ t2 >>> 16);
		buf[10] = (byte)(sBox[s0 >>> 8 & 0xFF] ^ t2 >>> 8);
		buf[11] = (byte)(sBox[s1 & 0xFF] ^ t2);
		final int t3 = dwN[3];
		buf[12] = (byte)(sBox[s3 >>> 24 & 0xFF] ^ t3 >>> 24);
		buf[13] = (byte)(sBox[s0 >>> 16 & 0xFF] ^ t3 >>> 16);
		buf[14] = (byte)(sBox[s1 >>> 8 & 0xFF] ^ t3 >>> 8);
		buf[15] = (byte)(sBox[s2 & 0xFF] ^ t3);
		
		return buf;
	}

	/**
	 * Precomputes the expanded 
	 * key schedule K0,..,K(Nr)
	 * @param key AES key
	 * @param klen Block length in bytes
	 * @return Array of 2 int arrays with direct and reverse round keys
	 */
	public static synchronized Object expandKey(byte[] key, int klen) {
		// klen is the block length in bytes. The key length must be 16, 24 or 32 bytes.
		int N = rounds(key.length, klen);
		int nb = klen / 4;
		int[][] Ke = new int[N + 1][nb];
		int[][] Kd = new int[N + 1][nb];
		int round_key_count = (N + 1) * nb, KC = key.length / 4;

		// Key bytes to big-endian ints
		int[] tk = new int[KC];
		
		for (int i = 0, j = 0; j < KC;)
			tk[j++] = (key[i++] & 0xFF) << 24 |
					(key[i++] & 0xFF) << 16 |
					(key[i++] & 0xFF) << 8 |
					key[i++] & 0xFF;		

		int t = 0;
		for(int i = 0; i < KC && t < round_key_count; i++, t++) {
			Ke[t / nb][t % nb] = tk[i];
			// Kd holds the same words with round order reversed, so Kd[0] is the last round key.
			Kd[N - t / nb][t % nb] = tk[i];
		}
		int rconpointer = 0;
		while (t < round_key_count) {
			int temp = tk[KC - 1];
			// RotWord, SubWord and rcon in one step: the bytes are taken rotated left by one.
			tk[0] ^= (sBox[temp >>> 16 & 0xFF] & 0xFF) << 24 ^
				(sBox[temp >>> 8 & 0xFF] & 0xFF) << 16 ^
				(sBox[temp & 0xFF] & 0xFF) << 8 ^
				sBox[temp >>> 24 & 0xFF] & 0xFF ^
				(rcon[rconpointer++] & 0xFF) << 24;
			// 256-bit keys get an extra SubWord on the middle word. Other key sizes chain straight
			// through.
			if(KC != 8) {
				for (int i = 1, j = 0; i < KC;) {
					tk[i++] ^= tk[j++];
				}
			} else {
				for(int i = 1, j = 0; i < KC / 2;) {
					tk[i++] ^= tk[j++];
				}
				temp = tk[KC / 2 - 1];
				tk[KC / 2] ^= sBox[temp & 0xFF] & 0xFF ^
					(sBox[temp >>> 8 & 0xFF] & 0xFF) << 8 ^
					(sBox[temp >>> 16 & 0xFF] & 0xFF) << 16 ^
					(sBox[temp >>> 24 & 0xFF] & 0xFF) << 24;
					for (int i = KC / 2 + 1, j = KC / 2; i < KC;) {
						tk[i++] ^= tk[j++];
					}
			}

			for (int i = 0; i < KC && t < round_key_count; i++, t++) {
				Ke[t / nb][t % nb] = tk[i];
				Kd[N - t / nb][t % nb] = tk[i];
			}
		}
		// The first and last decryption round keys are left as they are.
		for (int i = 1; i < N; i++) {
			for(int j = 0; j < nb; j++) {
				int temp = Kd[i][j];
				Kd[i][j] = invMixTable0[temp >>> 24 & 0xFF]
					^ invMixTable1[temp >>> 16 & 0xFF]
					^ invMixTable2[temp >>> 8 & 0xFF]
					^ invMixTable3[temp & 0xFF];
			}
		}
		Object[] w;
		// Index 0 is the forward schedule and index 1 the reverse one. encrypt reads only index 0.
		return w = new Object[] {Ke, Kd};
	}
	
	/**
	 * Transforms one block of data with the first set of round keys.
	 * @param data Input bytes
	 * @param inputOffset Offset of the block in data
	 * @param rks Round keys produced by key expansion
	 * @param klen Block length in bytes
	 * @return The transformed block
	 */
	public static byte[] encrypt(byte[] data, int inputOffset, Object rks, int klen) {
		// 16-byte blocks take the unrolled path. Any other length uses the general column loop
		// below.
		if(klen == 16) {
			return encryptBlock(data, inputOffset, rks);
		}
		
		final int[][] Ke = (int[][])((Object[])rks)[0];
		final int nb = klen / 4;
		final int N = Ke.length - 1;
		final int roff;

		// A column count other than 4 or 6 uses the 8-column offsets.
		switch (nb) {
			case 4:  roff = 0; break;
			case 6:  roff = 1; break;
			default: roff = 2;
		}
		// Transformation to row offsets after ShiftRows
		final int ro1 = shiftOffsets[roff][1][0];
		final int ro2 = shiftOffsets[roff][2][0];
		final int ro3 = shiftOffsets[roff][3][0];
		int[] tmpT = new int[nb];
		int temp;
		int[] stateRef = new int[nb];
		byte[] pt = new byte[klen];
		int pos = 0;

		// Load the input block and add the first round key
		for(int i = 0; i < nb; i++) {
			stateRef[i] = (
				(data[inputOffset++] & 0xFF) << 24 |
				(data[inputOffset++] & 0xFF) << 16 |
				(data[inputOffset++] & 0xFF) << 8 |
				data[inputOffset++] & 0xFF) ^ Ke[0][i];
		}
		// Middle rounds
		for (int i = 1; i < N; i++) {
			for (int j = 0; j < nb; j++) {
				// Column indices wrap around. For example, with 6 columns, j = 5 and ro1 = 1 read
				// column 0.
				tmpT[j] = encTable0[stateRef[j] >>> 24 & 0xFF]
					^ encTable1[stateRef[(j + ro1) % nb] >>> 16 & 0xFF]
					^ encTable2[stateRef[(j + ro2) % nb] >>> 8 & 0xFF]
					^ encTable3[stateRef[(j + ro3) % nb] & 0xFF] ^ 
					Ke[i][j];
			}
			System.arraycopy(tmpT, 0, stateRef, 0, nb);
		}

		// Final round
		for(int i = 0; i < nb; i++) {
			temp = Ke[N][i];
			// The output uses the forward sBox and round keys, the same as the 16-byte path.
			pt[pos++] = (byte)(sBox[stateRef[i] >>> 24 & 0xFF] ^
				temp >>> 24);
			pt[pos++] = (byte)(sBox[stateRef[(i + ro1) % nb] >>> 16
				& 0xFF] ^ temp >>> 16);
			pt[pos++] = (byte)(sBox[stateRef[(i + ro2) % nb] >>> 8
				& 0xFF] ^ temp >>> 8);
			pt[pos++] = (byte)(sBox[stateRef[(i + ro3) % nb] & 0xFF]
				^ temp);
		}
		return pt;
	} // End encrypt 
	
	
	// ShiftRows offsets for blocks of 4, 6 and 8 columns
public static final int[][][] shiftOffsets = new int[][][] {
	{ { 0, 0 }, { 1, 3 }, { 2, 2 }, { 3, 1 } },
	{ { 0, 0 }, { 1, 5 }, { 2, 4 }, { 3, 3 } },
	{ { 0, 0 }, { 1, 7 }, { 3, 5 }, { 4, 4 } }
};

	/**
	 * Number of rounds for block and key sizes.
	 */	
	private static int rounds(int keylen, int blocklen) {
		switch (keylen) {
			// Examples: a 16-byte key with a 16-byte block gives 10 rounds. Any unlisted key
			// length gives 14.
			case 16: return (blocklen == 16) ? 10 : (blocklen==24) ? 12 : 14;
			case 24: return (blocklen != 32) ? 12 : 14;
			default: return 14;
		}
	}
	
} // End Aes
