package is.meldetix.util;

import java.io.UnsupportedEncodingException;

/**
 * Base64 in the MIME form: lines of 76 characters; decoding skips line breaks and white space.
 */
public final class Base64 {
	private Base64() {
	}

	public static final String encodeBytes(byte[] src, int off, int len) {
		// The JDK encoder takes a whole array, so the range is copied first; off and len must lie
		// within src.
		byte[] b = new byte[len];
		System.arraycopy(src, off, b, 0, len);
		return java.util.Base64.getMimeEncoder().encodeToString(b);
	}

	public static final byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	/** Decodes to UTF-8 text, such as the user:password of a Basic authorization header. */
	public static final String decodeToString(String s) {
		try {
			return new String(decode(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not reached.
			return null;
		}
	}
}
