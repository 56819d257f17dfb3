/*
 * Decodes '+' to a space and each %XX escape to one character, with no multi-byte sequences, so
 * escapes outside 0x80-0x9F map to the same code point.
 */
package is.meldetix.net;

/**

Decodes URL-encoded strings; escaped bytes 0x80-0x9F are read as Cp-1252.

**/

public final class URLDecoder {
	private static final int[] CP1252 = {
		0x20ac, 0x001a, 0x201a, 0x0192, 0x201e, 0x2026, 0x2020, 0x2021,
		0x02c6, 0x2030, 0x0160, 0x2039, 0x0152, 0x001a, 0x017d, 0x001a,
		0x001a, 0x2018, 0x2019, 0x201c, 0x201d, 0x2022, 0x2013, 0x2014,
		0x02dc, 0x2122, 0x0161, 0x203a, 0x0153, 0x001a, 0x017e, 0x0178
	};

	private URLDecoder() {
	}

	public static final String decode(String url) {
		boolean needToChange = false;
		StringBuffer s = new StringBuffer(url.length());
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '+') {
				needToChange = true;
				c = ' ';
			}
			else if (c == '%') {
				needToChange = true;
				i++;
				c = url.charAt(i);
				// Gets a hex digit's value from its character: 'a'-'f' minus 0x57, 'A'-'F' minus
				// 0x37, digits minus 0x30. For example, "%4A" gives 4<<4 plus 10, which is 0x4A.
				int digit = (c >= 'a' ? c - 0x57 : c >= 'A' ? c - 0x37 : c - 0x30) << 4;
				i++;
				c = url.charAt(i);
				digit += c >= 'a' ? c - 0x57 : c >= 'A' ? c - 0x37 : c - 0x30;
				// Example: "%85" gives 0x85, which reads entry 5 of the table.
				if (digit >= 0x80 && digit <= 0x9f) {
					// Cp-1252 to Unicode
					digit = CP1252[digit - 0x80];
				}
				c = (char) digit;
			}
			s.append(c);
		}
		// When nothing was escaped, the same string instance is returned.
		return needToChange ? s.toString() : url;
	}
}
