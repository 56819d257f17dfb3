package lotus.domino;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Plain in-memory stand-in for the Domino server's Java API, written for this project from the
 * code that calls it; not the real classes. A rich text item: text values plus file attachments,
 * whose names are also listed in the document's $FILE item.
 */
public class RichTextItem extends Item {
	final Vector objects;

	RichTextItem(Document doc, String name, Vector values, Vector objects) {
		super(doc, name, values);
		this.objects = objects;
	}

	Item copy(Document to, String name) {
		return new RichTextItem(to, name, new Vector(values), new Vector(objects));
	}

	public int getType() throws NotesException {
		return RICHTEXT;
	}

	/** The text values, one a line; the arguments do not change the result here. */
	public final String getFormattedText(boolean tabstrip, int lineLength, int maxLength) throws NotesException {
		StringBuffer s = new StringBuffer();
		Enumeration e = values.elements();
		while (e.hasMoreElements()) {
			s.append(e.nextElement());
			if (e.hasMoreElements())
				s.append('\n');
		}
		return s.toString();
	}

	public final Vector getEmbeddedObjects() throws NotesException {
		return new Vector(objects);
	}

	/** Attaches a copy of the file at source, named by name or else by the file's own name. */
	public final EmbeddedObject embedObject(int type, String className, String source, String name) throws NotesException {
		// The real class also embeds objects and links; this one refuses them.
		if (type != EmbeddedObject.EMBED_ATTACHMENT)
			throw new NotesException(1, "Only file attachments are supported");
		File file = new File(source);
		byte[] data;
		try {
			data = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new NotesException(4, "Cannot read " + source + ": " + e);
		}
		EmbeddedObject eo = new EmbeddedObject(name != null ? name : file.getName(), data);
		objects.addElement(eo);
		doc.attached(eo.getSource(), true);
		return eo;
	}
}
