/*
 * Wraps a stream so that close does nothing, which lets it be passed to code that closes its
 * input; reallyClose closes the wrapped stream.
 */
package is.meldetix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hindrar close á InputStream.
 */
public final class OpenInputStream extends FilterInputStream {
	public OpenInputStream(InputStream in) {
		super(in);
	}

	public final void close() throws IOException {
		// Ekki gera neitt!
	}

	public final void reallyClose() throws IOException {
		in.close();
	}
}
