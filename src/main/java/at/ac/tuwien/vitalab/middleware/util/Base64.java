package at.ac.tuwien.vitalab.middleware.util;

/**
 * Base64 encoding and decoding, handed on to java.util.Base64.
 */
public class Base64 {

	/**
	 * Encodes the bytes on one line.
	 *
	 * @param options 8 (no line breaks), the only option callers give; the output never has any
	 */
	public static String encodeBytes(byte[] source, int options) {
		// options is not used. The basic encoder never adds line breaks.
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) {
		// The basic decoder throws IllegalArgumentException on line breaks or any other character
		// outside the alphabet.
		return java.util.Base64.getDecoder().decode(s);
	}
}
