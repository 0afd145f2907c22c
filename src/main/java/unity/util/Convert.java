package unity.util;

/**
 * Conversions between an int and its 4 bytes (most significant byte first).
 */
public class Convert {

    public static byte[] toByte(int v) {
	return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    public static int toInt(byte[] b) {
	// Masking with 0xff stops negative bytes from sign-extending, so toInt(toByte(v)) == v.
	return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }
}
