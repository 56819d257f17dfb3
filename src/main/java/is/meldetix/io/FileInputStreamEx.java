/*
 * Wraps a file stream and keeps its File, so reset can reopen the file and restart reading at the
 * first byte.
 */
package is.meldetix.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FileInputStream sem er með file property og getur endurræst lesturinn ákveðins (opnar stream við skrána í byrjun).
 */

public final class FileInputStreamEx extends FilterInputStream {
	private File file;

	public FileInputStreamEx(File file) throws FileNotFoundException {
		super(new FileInputStream(file));
		this.file = file;
	}

	public FileInputStreamEx(String filename) throws FileNotFoundException {
		super(new FileInputStream(filename));
		this.file = new File(filename);
	}

	/**
	 * The given stream is read first, but reset then opens the named file in its place.
	 */
	public FileInputStreamEx(InputStream in, String filename) {
		super(in);
		this.file = new File(filename);
	}

	/**
	 * Closes the current stream and opens the file again; no mark is kept, so reading always
	 * restarts at the beginning.
	 */
	public final void reset() throws IOException {
		in.close();
		in = new FileInputStream(file);
	}

	public final File getFile() {
		return file;
	}
}
