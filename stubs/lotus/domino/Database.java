package lotus.domino;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Plain in-memory stand-in for the Domino server's Java API, written for this project from the
 * code that calls it; not the real classes. A database lives as long as the JVM, one per server
 * and path. It stores a copy of each saved document, in the order first saved; its views are
 * made on first use.
 */
public class Database {
	private static final Hashtable databases = new Hashtable();

	private final Hashtable views = new Hashtable();
	private final Vector docs = new Vector();

	static final synchronized Database get(String server, String path) {
		String key = server + "!!" + path;
		Database db = (Database) databases.get(key);
		if (db == null) {
			db = new Database();
			databases.put(key, db);
		}
		return db;
	}

	/**
	 * Any name gives a view, made on first use, where the real Database returns null for a view
	 * that does not exist.
	 */
	public final synchronized View getView(String name) throws NotesException {
		if (name == null)
			return null;
		View view = (View) views.get(name);
		if (view == null) {
			view = new View(this, name);
			views.put(name, view);
		}
		return view;
	}

	public final Document createDocument() throws NotesException {
		return new Document(this, null);
	}

	private final int indexOf(String unid) {
		for (int i = 0; i < docs.size(); i++)
			if (((Document) docs.elementAt(i)).unid.equals(unid))
				return i;
		return -1;
	}

	final synchronized void save(Document doc) {
		int i = indexOf(doc.unid);
		if (i < 0)
			docs.addElement(doc.copy());
		else
			docs.setElementAt(doc.copy(), i);
	}

	final synchronized boolean remove(String unid) {
		int i = indexOf(unid);
		if (i >= 0)
			docs.removeElementAt(i);
		return i >= 0;
	}

	final synchronized boolean contains(String unid) {
		return indexOf(unid) >= 0;
	}

	/** The stored documents; they are never changed, only replaced. */
	final synchronized Vector stored() {
		return new Vector(docs);
	}

	final synchronized Document first() {
		return docs.isEmpty() ? null : ((Document) docs.firstElement()).copy();
	}

	final synchronized Document after(String unid) throws NotesException {
		int i = indexOf(unid);
		if (i < 0)
			throw new NotesException(3, "Document " + unid + " is not in the database");
		return i + 1 < docs.size() ? ((Document) docs.elementAt(i + 1)).copy() : null;
	}
}
