/*
 * Presents a Reader as a byte stream. fillBuffer reads up to one chunk of characters, encodes it
 * with enc, or the platform default when enc is null, and keeps the bytes in bbuf with pos as the
 * read position. count holds the chunk's byte length, or -1 once the reader is exhausted.
 */
package is.meldetix.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Makes it possible to read a reader as an InputStream
 */

public final class ReaderInputStream extends InputStream {
	/**
	 * Characters read from the reader per chunk, not bytes.
	 */
	private final static int DEFAULT_SIZE = 2048;

	private Reader in;
	private String enc;
	private char[] cbuf;
	private byte[] bbuf;
	private int pos;
	private int count;

	public ReaderInputStream(Reader in) {
		this(in, null, DEFAULT_SIZE);
	}

	public ReaderInputStream(Reader in, String enc) {
		this(in, enc, DEFAULT_SIZE);
	}

	public ReaderInputStream(InputStream in, String inputEncoding, String encoding) throws UnsupportedEncodingException {
		this(new InputStreamReader(in, inputEncoding), encoding, DEFAULT_SIZE);
	}

	public ReaderInputStream(Reader in, String enc, int size) {
		this.in = in;
		this.enc = enc;
		cbuf = new char[size];
	}

	public final int read() throws IOException {
		fillBuffer();
		return (count > 0) ? (bbuf[pos++] & 0xFF) : -1;
	}

	public final int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	private final void fillBuffer() throws IOException {
		// A refill happens only when every buffered byte is used; at end count is -1 and pos 0, so
		// size stays -1 and the reader is not read again.
		int size = count - pos;
		if (size == 0) {
			pos = 0;
			count = in.read(cbuf);
			if (count != -1) {
				String s = new String(cbuf, 0, count);
				if (enc == null)
					bbuf = s.getBytes();
				else
					bbuf = s.getBytes(enc);
				count = bbuf.length;
			}
		}
	}

	public final int read(byte[] b, int off, int len) throws IOException {
		// result starts at -1 and gains each copied amount, then 1 is added, e.g. 5 bytes copied
		// gives -1+5+1 = 5, while nothing copied leaves -1.
		int result = -1;
		fillBuffer();
		int size = count - pos;
		int x = (size < len) ? size : len;

		// One call can cross several chunks, refilling until len bytes are copied or the reader
		// ends.
		while ((count != -1) && (x > 0)) {
			System.arraycopy(bbuf, pos, b, off, x);
			off += x;
			len -= x;
			pos += x;
			result += x;
			fillBuffer();
			size = count - pos;
			x = (size < len) ? size : len;
		}
		if (result > -1) result++;
		return result;
	}

	/**
	 * Buffered bytes are dropped so the next read re-encodes from the reader's reset point.
	 */
	public final void reset() throws IOException {
		in.reset();
		pos = 0;
		count = 0;
	}

	public final long skip(long n) throws IOException {
		int size = count - pos;
		int m = 0;
		// Whole buffered chunks are discarded while n exceeds them, e.g. 10 bytes buffered and n
		// 25 gives m 10 and n 15; after a refill of 2048 bytes, pos advances 15 and 25 is
		// returned.
		while (size != -1 && (n > size)) {
			m += size;
			count = 0;
			pos = 0;
			n -= size;
			fillBuffer();
			size = count;
		}

		if (count != -1 && n > 0) {
			pos += n;
			m += n;
		}
		return m;
	}

	public final int available() throws IOException {
		fillBuffer();
		// Only the bytes of the current chunk are counted, and a refill may happen first.
		return (count == -1) ? 0 : count - pos;
	}

	public final void close() throws IOException {
		in.close();
	}
}
