package is.meldetix.io;

import java.net.URL;

/**
 * Opnar auðlind á slóð sem myndast úr grunnslóð og fyrsta lykli.
 */

public class URLResourceLocator implements ResourceLocator {
	private String url;

	public URLResourceLocator(String url) {
		this.url = url;
	}

	/**
	 * Only keys[0] is used, and it is appended to the base URL as plain text, so the base URL must
	 * end with the separator it needs.
	 */
	public Object get(String keys[]) throws Exception {
		URL u = new URL(url+keys[0]);
		return u.openStream();
	}
}
