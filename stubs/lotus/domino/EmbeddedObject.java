package lotus.domino;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Plain in-memory stand-in for the Domino server's Java API, written for this project from the
 * code that calls it; not the real classes. A file attachment: its file name and its bytes.
 */
public class EmbeddedObject {
	public static final int EMBED_ATTACHMENT = 1;

	private final String source;
	private final byte[] data;

	EmbeddedObject(String source, byte[] data) {
		this.source = source;
		this.data = data;
	}

	public final InputStream getInputStream() throws NotesException {
		return new ByteArrayInputStream(data);
	}

	public final String getSource() throws NotesException {
		return source;
	}
}
