package lotus.domino;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Plain in-memory stand-in for the Domino server's Java API, written for this project from the
 * code that calls it; not the real classes. Every view shows all documents of its database, in
 * the order first saved. A view starts without columns: code that sets one up adds ViewColumn
 * objects to getColumns(). getDocumentByKey matches key n against the items of column n.
 */
public class View {
	private final Database db;
	private final String name;
	private final Vector columns = new Vector();

	View(Database db, String name) {
		this.db = db;
		this.name = name;
	}

	public final String getName() throws NotesException {
		return name;
	}

	/**
	 * Always empty, whatever aliases the real view would have.
	 */
	public final Vector getAliases() throws NotesException {
		return new Vector();
	}

	public final Vector getColumns() throws NotesException {
		return columns;
	}

	/**
	 * Does nothing; each call here already reads the stored documents.
	 */
	public final void refresh() throws NotesException {
	}

	public final void recycle() throws NotesException {
	}

	public final Document getFirstDocument() throws NotesException {
		return db.first();
	}

	public final Document getNextDocument(Document doc) throws NotesException {
		return db.after(doc.unid);
	}

	public final ViewEntryCollection getAllEntries() throws NotesException {
		Vector entries = new Vector();
		Enumeration e = db.stored().elements();
		while (e.hasMoreElements())
			entries.addElement(new ViewEntry(db, (Document) e.nextElement(), columns));
		return new ViewEntryCollection(entries);
	}

	/** Strings match ignoring case, in full when exact and as a prefix otherwise. */
	private static final boolean same(Object value, Object key, boolean exact) {
		if (value instanceof Number && key instanceof Number)
			return ((Number) value).doubleValue() == ((Number) key).doubleValue();
		if (key instanceof Date)
			key = new DateTime((Date) key);
		if (value instanceof DateTime && key instanceof DateTime)
			return ((DateTime) value).date.getTime() == ((DateTime) key).date.getTime();
		String v = String.valueOf(value).toLowerCase(), k = String.valueOf(key).toLowerCase();
		return exact ? v.equals(k) : v.startsWith(k);
	}

	public final Document getDocumentByKey(Vector keys, boolean exact) throws NotesException {
		if (keys.size() > columns.size())
			throw new NotesException(2, "View " + name + " has " + columns.size() + " columns for " + keys.size() + " keys");
		Enumeration e = db.stored().elements();
		while (e.hasMoreElements()) {
			Document doc = (Document) e.nextElement();
			boolean match = true;
			for (int i = 0; match && i < keys.size(); i++) {
				match = false;
				Enumeration values = doc.values(((ViewColumn) columns.elementAt(i)).getItemName()).elements();
				while (!match && values.hasMoreElements())
					match = same(values.nextElement(), keys.elementAt(i), exact);
			}
			if (match)
				return doc.copy();
		}
		return null;
	}
}
