package is.meldetix.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Map DataSource to InputStream.
 */

public final class InputStreamDataSource implements DataSource {
	private InputStream is;
	private String name;
	private String mime;

	/**
	 * @param stream
	 *            InputStream auðkennisins.
	 * @param mime
	 *            MIME-tag skv. skilgr. í javax.activation.FileTypeMap.
	 * @param name
	 *            Heiti auðkennisins.
	 */
	public InputStreamDataSource(InputStream stream, String mime, String name) {
		this.is = stream;
		this.name = name;
		this.mime = mime;
	}

	/**
	 * @param stream
	 *            InputStream auðkennisins.
	 * @param mime
	 *            MIME-tag skv. skilgr. í javax.activation.FileTypeMap.
	 */
	public InputStreamDataSource(InputStream stream, String mime) {
		this.is = stream;
		this.mime = mime;
	}

	/**
	 * @param stream
	 *            InputStream auðkennisins.
	 */
	public InputStreamDataSource(InputStream stream) {
		this.is = stream;
	}

	public final String getContentType() {
		return (mime != null) ? mime : "application/octet-stream";
	}

	/**
	 * Rewinds the stream on every call so each caller reads from the start. A stream that cannot
	 * reset is returned at its current position.
	 */
	public final InputStream getInputStream() throws IOException {
		try {
			is.reset();
		} catch (IOException e) {
		}
		return is;
	}

	/**
	 * Null unless the three-argument constructor was used.
	 */
	public final String getName() {
		return name;
	}

	public final OutputStream getOutputStream() throws IOException {
		throw new IOException("Not implemented");
	}
}
