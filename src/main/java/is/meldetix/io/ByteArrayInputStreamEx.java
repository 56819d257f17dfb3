/*
 * Exposes the protected array and count of ByteArrayInputStream. The output-stream constructor
 * reads the output stream's array in place, limited to its written size.
 */
package is.meldetix.io;

import java.io.ByteArrayInputStream;

public final class ByteArrayInputStreamEx extends ByteArrayInputStream {
	public ByteArrayInputStreamEx(byte[] buf) {
		super(buf);
	}

	public ByteArrayInputStreamEx(ByteArrayOutputStreamEx out) {
		super(out.getBuffer(), 0, out.size());
	}

	/**
	 * count is the end index, not the bytes still unread.
	 */
	public final int size() {
		return count;
	}

	public byte[] getBuffer() {
		return buf;
	}
}
