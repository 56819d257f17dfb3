package is.meldetix.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * InputStream sem hefur filename property. toString skilar nafni skrár.
 */
public final class FilenameInputStream extends FilterInputStream {
	private String filename;

	public FilenameInputStream(String filename, InputStream in) {
		super(in);
		this.filename = filename;
	}

	/**
	 * Returns the filename given to the constructor, which can be null.
	 */
	public final String toString() {
		return filename;
	}
}
