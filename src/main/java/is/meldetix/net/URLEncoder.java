package is.meldetix.net;

/**

Encodes strings for URLs; the counterpart of URLDecoder: one escaped byte a character, the
Cp-1252 characters written as their bytes 0x80-0x9F, a space as '+'.

**/

public final class URLEncoder {
	private static final String CP1252 =
		"\u20ac\u001a\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u001a\u017d\u001a"
		+ "\u001a\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u001a\u017e\u0178";
	private static final String HEX = "0123456789ABCDEF";

	private URLEncoder() {
	}

	/**
	 * Other characters up to 0xFF become their own byte: 'é' (0xE9) gives "%E9", and "a b" gives
	 * "a+b".
	 */
	public static final String encode(String s) {
		StringBuffer out = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '*') {
				out.append(c);
			}
			else if (c == ' ') {
				out.append('+');
			}
			else {
				int b = c;
				// The byte is 0x80 plus the character's position in the table.
				if (c > 0xff || (c >= 0x80 && c <= 0x9f)) {
					// Unicode to Cp-1252; a character without a byte becomes '?'
					int pos = CP1252.indexOf(c);
					// '?' is 0x3F, so it is written as "%3F".
					b = pos == -1 ? '?' : 0x80 + pos;
				}
				// b is at most 0xFF here, so two hex digits are enough.
				out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xf));
			}
		}
		return out.toString();
	}
}
