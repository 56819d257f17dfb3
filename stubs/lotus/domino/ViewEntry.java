package lotus.domino;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Plain in-memory stand-in for the Domino server's Java API, written for this project from the
 * code that calls it; not the real classes. One document as a view row: one value per column,
 * "" for an empty item and a Vector for several values.
 */
public class ViewEntry {
	private final Database db;
	private final Document doc;
	private final Vector columns;

	ViewEntry(Database db, Document doc, Vector columns) {
		this.db = db;
		this.doc = doc;
		this.columns = columns;
	}

	/** False once the document is no longer in the database. */
	public final boolean isValid() throws NotesException {
		return db.contains(doc.unid);
	}

	public final String getUniversalID() throws NotesException {
		return doc.unid;
	}

	public final Vector getColumnValues() throws NotesException {
		Vector v = new Vector();
		Enumeration e = columns.elements();
		while (e.hasMoreElements()) {
			Vector values = doc.values(((ViewColumn) e.nextElement()).getItemName());
			v.addElement(values.isEmpty() ? "" : values.size() == 1 ? values.firstElement() : new Vector(values));
		}
		return v;
	}

	public final void recycle() throws NotesException {
	}
}
