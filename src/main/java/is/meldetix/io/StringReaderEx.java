/*
 * A StringReader that keeps its whole source string, whatever has been read.
 */
package is.meldetix.io;

import java.io.StringReader;

public final class StringReaderEx extends StringReader {
	private String s;

	public StringReaderEx(String s) {
		super(s);
		this.s = s;
	}

	public String getString() {
		return s;
	}
}
