/*
 * Shows a splash image for about two seconds and then starts the game through MainApp. The image
 * comes from an encrypted resource. readDecrypted reads it whole, and decryptPayload derives an
 * RC4 key from a SHA-1 digest of the header and a 16-byte key, decrypts, checks a SHA-1 signature
 * and returns the payload. The RC4 state (sbox, rc4I, rc4J) and the SHA-1 state (hashWord0 to
 * hashWord4, bitCount, block, schedule) are instance fields reused across calls, so each digest
 * must begin with resetDigest. Each splash frame also rewrites one entry of stringTable.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends FullCanvas implements Runnable {
	/** Delay between frames in milliseconds */
	private int frameDelay;

	/** Total duration for which the splash canvas will be show in milli seconds */
	private long totalDuration;

	/** Time elapsed for the splash screen */
	private long elapsed;

	public static MIDlet midlet;

	private Image image;
    
    /**
     * Twenty scrambled ints. decodeTableEntry rewrites one per splash frame.
     */
    public static int[] stringTable =new int[20];
    private int tableIndex=0;

	public SplashCanvas() {
		
	}

	public SplashCanvas(MIDlet midlet) {
		frameDelay = 50;
		totalDuration = 2000;
		elapsed = 0;
		SplashCanvas.midlet = midlet;
		loadSplashImage();
        
        stringTable[0]=-795921089;
        stringTable[1]=-1999245738;
        stringTable[2]=787336223;
        stringTable[3]=-1159401708;
        stringTable[4]=-163451855;
        stringTable[5]=1539623710;
        stringTable[6]=669491812;
        stringTable[7]=1934431884;
        stringTable[8]=-1570503293;
        stringTable[9]=-1999245738;
        stringTable[10]=1539623710;
        stringTable[11]=-53073945;
        stringTable[12]=1543240918;
        stringTable[13]=893351188;
        stringTable[14]=34056589;
        stringTable[15]=128552416;
        stringTable[16]=-875380153;
        stringTable[17]=787336223;
        stringTable[18]=-2035837235;
        stringTable[19]=-1999245738;
		// Becomes current only after the image load, so the first paint already has the image, or
		// the app has been destroyed.
		Display.getDisplay(SplashCanvas.midlet).setCurrent(this);
	}

	/**
	 * Returns the current displayable unless it is the splash canvas.
	 */
	public static Displayable currentNonSplashDisplayable() {
		// Gives null both when nothing is current and when the splash is current.
		return 
				Display.getDisplay(midlet).getCurrent() == null ?
						null : Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas ?
								null : Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Starts the thread
	 */
	public final void startThread() {
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// elapsed grows only while the canvas is shown, by one frame delay per drawn frame. The
		// loop ends once it passes 2000 ms, which is 41 frames at 50 ms.
		while (true) {
			if (elapsed > totalDuration) break;
			if (isShown()) {
				long stTime = System.currentTimeMillis();
				decodeTableEntry();
				repaint();
				serviceRepaints();
				int limit = (int) (System.currentTimeMillis() - stTime);
				// A frame that ran over budget counts as a full delay, with no sleep.
				if (limit >= frameDelay) {
					elapsed += frameDelay;
					continue;
				}
				else {
					try {
						Thread.sleep(frameDelay - limit);
					}
					catch (Exception ex) {
                        
					}
					elapsed += (frameDelay - limit);
				}
			}
		}

		onLoopEnd();
		// Exceptions thrown while starting the game are swallowed.
		try {
			launchApp();
		}
		catch (Exception ex) {
            
		}
	}

	/**
	 * Callback called when the thread has ended
	 */
	private void onLoopEnd() {
	}

    
	private void loadSplashImage() {
		try {
			InputStream is = unscrambleString("").getClass().getResourceAsStream
			(unscrambleString("0mlnnwj\u007fh({kh"));
			byte[] data = readDecrypted(is);
			is.close();
			image = Image.createImage(data, 0, data.length);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// Any failure to read, decrypt or decode the image ends the app.
			SplashCanvas.midlet.notifyDestroyed();
		}
	}

	public final byte[] readDecrypted(InputStream is) {
		byte[] b = new byte[1024 ];
		int bbRead = 0;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads in 1024-byte chunks until read returns 0 or -1.
			while ((bbRead = is.read(b)) > 0) {
				baos.write(b, 0, bbRead);
			}
			// The 16-byte key is the first 8 bytes of each of two unscrambled strings.
			byte[] key = new byte[16];
			System.arraycopy(unscrambleString("nimkxk\u0080i").getBytes(), 0, key, 0, 8);
			System.arraycopy(unscrambleString("iaqh7bpc").getBytes(), 0, key, 8, 8);
			return decryptPayload(key, baos.toByteArray());
		}
		catch (Exception ex) {
			// A null result makes data.length in loadSplashImage throw, which leads to
			// notifyDestroyed.
			return null;
		}
	}

	private final void decodeTableEntry() {
		// The (char) cast keeps the low 16 bits, and the unscrambled first char is stored back as
		// an int. tableIndex keeps counting past 20, but writes stop there.
		if (tableIndex < 20)
		stringTable[tableIndex] = unscrambleString(""+(char)stringTable[tableIndex]).charAt(0);
		
		tableIndex++;
	}

	public final void launchApp() throws Exception {
		MainApp mA=(MainApp)SplashCanvas.midlet;
	    mA.initGameScreen();
	    mA.showGameScreen();
	}

	/**
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	protected final void paint(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x00FFFFFF);
		if (image != null) g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/** Magic byte present at the beginning of file */
	private byte magic = (byte) 2;

	/**
	 * RC4 permutation, rebuilt by keySchedule and advanced by rc4Transform.
	 */
	private final byte[] sbox = new byte[256];

	private int rc4I;

	private int rc4J;

	private int hashWord0;

	private int hashWord1;

	private int hashWord2;

	private int hashWord3;

	private int hashWord4;

	private long bitCount;

	/**
	 * Count of bytes waiting in block for a full 64-byte chunk.
	 */
	private int bufferLength;

	private byte[] block;

	private int[] schedule;

	/**
	 * Decrypts a buffer with the given key and verifies its SHA-1 signature.
	 * 
	 * @param key
	 *            byte array defining the key which used to decrypt the file
	 * @param data
	 *            contents of the encrypted file.
	 * @return byte[] Decrypted data.
	 */
	private final byte[] decryptPayload(byte key[], byte[] data) {
		int dataRead = data.length;
		int mL = dataRead;
		int m = 0;
		// The data must start with the byte 2 and hold at least 36 bytes: an 8-byte header, 8
		// bytes of length and marker, and a 20-byte signature.
		if (mL < 36 || data[m] != magic) {
			throw new IllegalArgumentException();
		}
		resetDigest();
		shaUpdate(data, 1, 7);
		shaUpdate(key, 0, key.length);
		// The RC4 key is the 20-byte digest of header bytes 1 to 7 followed by the 16-byte key.
		keySchedule(digest());
		byte ciphered[] = new byte[mL - 8];
		rc4Transform(data, 8, ciphered, 0, mL - 8);
		resetDigest();
		// The signature covers the plain 8-byte header plus all decrypted bytes except the last
		// 20.
		shaUpdate(data, 0, 8);
		shaUpdate(ciphered, 0, mL - 20 - 8);
		byte sig1[] = digest();
		// For example, with mL = 100 the decrypted buffer has 92 bytes, the digest covers 72 of
		// them, and the stored signature sits at ciphered[72..92).
		for (int i = 0; i < 20; i++) {
			if (sig1[i] != ciphered[mL - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}
		int clearLen = readInt(ciphered, 0);
		int checksum = readInt(ciphered, 4);
		byte ret[] = new byte[clearLen];
		// The second decrypted int must be -1.
		if (checksum != -1) throw new IllegalArgumentException();
		// Copies mL - 36 bytes from offset 8, which is 64 bytes when mL = 100.
		System.arraycopy(ciphered, 8, ret, 0, mL - 28 - 8);
		return ret;
	}

	private final void keySchedule(byte[] key) {
		for (int i = 0; i < 256; ++i) {
			sbox[i] = (byte) i;
		}
		for (int x = 0, y = 0; x < 256; ++x) {
			// sbox holds signed bytes, but & 255 reduces each sum mod 256, so indexes stay in
			// 0..255.
			y = (y + sbox[x] + key[x % key.length]) & 255;
			byte tmp = sbox[x];
			sbox[x] = sbox[y];
			sbox[y] = tmp;
		}
		rc4I = rc4J = 0;
	}

	private final void rc4Process(byte[] data, int offset, int len) {
		rc4Transform(data, offset, data, offset, len);
	}

	/**
	 * src and dest may be the same array, as in rc4Process. i and j are saved back so that later
	 * calls continue the same keystream.
	 */
	private final void rc4Transform(byte[] src, int so, byte[] dest, int to, int len) {
		int i = rc4I;
		int j = rc4J;
		for (int k = 0; k < len; ++k) {
			i = (i + 1) & 255;
			j = (j + (sbox[i])) & 255;
			byte tmp = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = tmp;
			dest[to + k] = (byte) (src[so + k] ^ sbox[((sbox[i] + (sbox[j])) & 255)]);
		}
		rc4I = i;
		rc4J = j;
	}

	private final void resetDigest() {
		hashWord0 = 0x67452301;
		hashWord1 = 0xEFCDAB89;
		// Complementing the first two words gives the standard third and fourth SHA-1 start words.
		hashWord2 = ~hashWord0;
		hashWord3 = ~hashWord1;
		hashWord4 = 0;
		bitCount = 0;
		bufferLength = 0;
		hashWord4 = 0xC3D2E1F0;
		// Fresh buffers are needed because shaFinish nulls them.
		block = new byte[64];
		schedule = new int[80];
	}

	private final void shaUpdate(byte[] src, int sourceStart, int size) {
		int dataOffset = sourceStart;
		int dataSize = size;
		// For example, with 50 bytes buffered and 20 new ones, 14 complete the block, which is
		// hashed, and the remaining 6 start a new block.
		if (bufferLength > 0) {
			int feed = 64 - bufferLength;
			if (dataSize >= feed) {
				System.arraycopy(src, dataOffset, block, bufferLength, feed);
				shaProcessBlock(block, 0);
				bufferLength = 0;
				dataOffset += feed;
				dataSize -= feed;
			}
		}
		while (dataSize >= 64) {
			shaProcessBlock(src, dataOffset);
			dataOffset += 64;
			dataSize -= 64;
		}
		System.arraycopy(src, dataOffset, block, bufferLength, dataSize);
		bufferLength += dataSize;
	}

	private final byte[] digest() {
		byte retval[] = new byte[20];
		shaFinish(retval, 0);
		return retval;
	}

	private final void shaFinish(byte digest[], int digestOffset) {
		if (block != null) {
			long bitCount = buildBitCount();
			// Padding is a 0x80 byte, zeros up to byte 56, then the 64-bit bit count in big-endian
			// order.
			block[bufferLength++] = (byte) 0x80;
			// With more than 56 bytes used (say 60), the length no longer fits, so an extra
			// zero-filled block is hashed first.
			if (bufferLength > 56) {
				for (; bufferLength < 64; bufferLength++)
					block[bufferLength] = (byte) 0;
				shaProcessBlock(block, 0);
				bufferLength = 0;
			}
			for (; bufferLength < 56; bufferLength++)
				block[bufferLength] = (byte) 0;
			writeInt(block, 56, (int) (bitCount >> 32));
			writeInt(block, 60, (int) bitCount);
			shaProcessBlock(block, 0);
			// After this a new update needs resetDigest, since block and schedule are null.
			block = null;
			schedule = null;
		}
		writeInt(digest, digestOffset + 0, hashWord0);
		writeInt(digest, digestOffset + 4, hashWord1);
		writeInt(digest, digestOffset + 8, hashWord2);
		writeInt(digest, digestOffset + 12, hashWord3);
		writeInt(digest, digestOffset + 16, hashWord4);
	}

	/**
	 * Big-endian: the high byte goes first.
	 */
	private static void writeInt(byte[] array, int offset, int value) {
		array[offset] = (byte) (value >>> 24);
		array[offset + 1] = (byte) (value >>> 16);
		array[offset + 2] = (byte) (value >>> 8);
		array[offset + 3] = (byte) value;
	}

	private final void shaProcessBlock(byte[] src, int offset) {
		// expand 16 word block into 80 word blocks.
		final int[] schedule = this.schedule;
		for (int lcv = 0, offset2 = offset; lcv < 16; ++lcv, offset2 += 4) {
			// The first byte sign-extends, but the shift by 24 pushes out the extended bits.
			schedule[lcv] = (src[offset2] << 24) | ((src[offset2 + 1] & 0xff) << 16) | ((src[offset2 + 2] & 0xff) << 8)
					| (src[offset2 + 3] & 0xff);
		}
		for (int lcv = 16; lcv < 80; ++lcv) {
			int x = schedule[lcv - 3] ^ schedule[lcv - 8] ^ schedule[lcv - 14] ^ schedule[lcv - 16];
			// Rotates left by one bit.
			schedule[lcv] = (x << 1) | (x >>> 31);
		}
		int wA = hashWord0;
		int wB = hashWord1;
		int wC = hashWord2;
		int wD = hashWord3;
		int wE = hashWord4;
		int lcv = 0;
		while (lcv < 20) {
			// The four 20-round stages differ only in their mixing function and constant.
			int temp = ((wA << 5) | (wA >>> 27)) + (((wB & (wC)) | (~wB & (wD))) + 0x5A827999 + (wE) + (schedule[lcv]));
			wE = wD;
			wD = wC;
			wC = (wB << 30) | (wB >>> 2);
			wB = wA;
			wA = temp;
			lcv++;
		}
		while (lcv < 40) {
			int temp = ((wA << 5) | (wA >>> 27)) + (((wB) ^ (wC) ^ (wD)) + 0x6ED9EBA1 + (wE) + (schedule[lcv]));
			wE = wD;
			wD = wC;
			wC = (wB << 30) | (wB >>> 2);
			wB = wA;
			wA = temp;
			lcv++;
		}
		while (lcv < 60) {
			int temp = ((wA << 5) | (wA >>> 27))
					+ (((wB & (wC)) | (wB & (wD)) | (wC & (wD))) + 0x8F1BBCDC + (wE) + (schedule[lcv]));
			wE = wD;
			wD = wC;
			wC = (wB << 30) | (wB >>> 2);
			wB = wA;
			wA = temp;
			lcv++;
		}
		while (lcv < 80) {
			int temp = ((wA << 5) | (wA >>> 27)) + (((wB) ^ (wC) ^ (wD)) + 0xCA62C1D6 + wE + schedule[lcv]);
			wE = wD;
			wD = wC;
			wC = (wB << 30) | (wB >>> 2);
			wB = wA;
			wA = temp;
			lcv++;
		}
		this.hashWord0 += wA;
		this.hashWord1 += wB;
		this.hashWord2 += wC;
		this.hashWord3 += wD;
		this.hashWord4 += wE;
		// Each processed block adds 512 bits to the running length.
		bitCount += 512;
	}

	private final long buildBitCount() {
		// Adds the buffered bytes times 8 to the bits already hashed.
		return bitCount + (bufferLength << 3);
	}

	private static int readInt(byte[] src, int offset) {
		return ((src[offset] & 0xff) << 24) | ((src[offset + 1] & 0xff) << 16) | ((src[offset + 2] & 0xff) << 8)
				| (src[offset + 3] & 0xff);
	}

	/**
	 * Decodes a scrambled string: each char is decremented by one and XORed with its index.
	 */
	public static String unscrambleString(String src) {
		int index = 0;
		char[] chars = new char[src.length()];
		src.getChars(0, src.length(), chars, 0);
		for (int i = 0; i < chars.length; i++) {
			// Subtraction binds tighter than XOR. For example, 'b' at index 1 becomes ('b' - 1) ^
			// 1, which is '`'.
			chars[i] = (char) (chars[i] -1 ^ index);
			index++;
		}
		return new String(chars);	
	}
}
