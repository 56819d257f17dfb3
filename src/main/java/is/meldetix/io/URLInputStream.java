/*
 * Wraps the stream opened from a URL and keeps the URL, so reset can open a new connection and
 * restart reading at the first byte.
 */
package is.meldetix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * FileInputStream sem er með URL property og getur endurræst lesturinn ákveðins.
 */
public final class URLInputStream extends FilterInputStream {
	private URL url;

	public URLInputStream(String url) throws IOException {
		super(new URL(url).openStream());
		// The string is parsed again here because the super call needs its URL before a field can
		// be set.
		this.url = new URL(url);
	}

	public URLInputStream(URL url) throws IOException {
		super(url.openStream());
		this.url = url;
	}

	/**
	 * Closes the current connection and reopens the same address; no mark is used.
	 */
	public final void reset() throws IOException {
		in.close();
		url = new URL(url.toString());
		in = url.openStream();
	}

	public final URL getURL() {
		return url;
	}
}
