/*
 * Exposes the protected array of ByteArrayOutputStream so callers can read written bytes without a
 * copy.
 */
package is.meldetix.io;

import java.io.ByteArrayOutputStream;

public final class ByteArrayOutputStreamEx extends ByteArrayOutputStream {
	public ByteArrayOutputStreamEx() {
		super();
	}

	public ByteArrayOutputStreamEx(int size) {
		super(size);
	}

	public ByteArrayOutputStreamEx(byte[] buf) {
		super();
		// The given array is taken as already written, so size() equals its length and later
		// writes append after it.
		this.buf = buf;
		count = buf.length;
	}

	public final byte[] getBuffer() {
		return buf;
	}
}
