/*
 * Keeps a document's items in memory in a case-insensitive map, with save and remove going to its
 * Database and attachment names kept in a $FILE item.
 */
package lotus.domino;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;

/**
 * Plain in-memory stand-in for the Domino server's Java API, written for this project from the
 * code that calls it; not the real classes. A document is a map of item name (any case) to item.
 * A document got from a view is a copy: changes reach the database only through save().
 */
public class Document {
	private final Database db;
	final String unid;
	private final TreeMap items = new TreeMap(String.CASE_INSENSITIVE_ORDER);

	Document(Database db, String unid) {
		this.db = db;
		this.unid = unid != null ? unid : UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	final Document copy() {
		Document doc = new Document(db, unid);
		Iterator i = items.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			doc.items.put(e.getKey(), ((Item) e.getValue()).copy(doc, (String) e.getKey()));
		}
		return doc;
	}

	final Vector values(String name) {
		Item item = (Item) items.get(name);
		return item == null ? new Vector() : item.values;
	}

	/** Adds or removes an attachment's name in the $FILE item. */
	final void attached(String filename, boolean add) {
		Item files = (Item) items.get("$FILE");
		if (files == null) {
			if (!add)
				return;
			files = new Item(this, "$FILE", new Vector());
			items.put("$FILE", files);
		}
		if (add)
			files.values.addElement(filename);
		else
			files.values.removeElement(filename);
		if (files.values.isEmpty())
			items.remove("$FILE");
	}

	/** Numbers are kept as Double, DateTimes as they are, and anything else as its String. */
	private static final Object value(Object o) {
		if (o instanceof Number)
			return new Double(((Number) o).doubleValue());
		return o instanceof DateTime ? o : String.valueOf(o);
	}

	public final Item replaceItemValue(String name, Object value) throws NotesException {
		Vector v = new Vector();
		if (value instanceof Vector) {
			Enumeration e = ((Vector) value).elements();
			while (e.hasMoreElements())
				v.addElement(value(e.nextElement()));
		} else if (value != null)
			v.addElement(value(value));
		removeItem(name);
		Item item = new Item(this, name, v);
		items.put(name, item);
		return item;
	}

	public final boolean save() throws NotesException {
		return save(true);
	}

	/**
	 * force is ignored and true is always returned, whereas Domino's save can return false when
	 * the document is not saved.
	 */
	public final boolean save(boolean force) throws NotesException {
		db.save(this);
		return true;
	}

	public final boolean remove(boolean force) throws NotesException {
		return db.remove(unid);
	}

	/**
	 * Does nothing here. In Domino, recycle frees the back-end object behind the document.
	 */
	public final void recycle() throws NotesException {
	}

	public final boolean hasItem(String name) throws NotesException {
		return items.containsKey(name);
	}

	public final String getUniversalID() throws NotesException {
		return unid;
	}

	public final Item getFirstItem(String name) throws NotesException {
		return (Item) items.get(name);
	}

	public final Vector getItemValue(String name) throws NotesException {
		return new Vector(values(name));
	}

	public final int getItemValueInteger(String name) throws NotesException {
		Item item = (Item) items.get(name);
		return item == null ? 0 : (int) item.number();
	}

	public final double getItemValueDouble(String name) throws NotesException {
		Item item = (Item) items.get(name);
		return item == null ? 0 : item.number();
	}

	public final void removeItem(String name) throws NotesException {
		Item item = (Item) items.remove(name);
		if (item instanceof RichTextItem) {
			Enumeration e = ((RichTextItem) item).objects.elements();
			while (e.hasMoreElements())
				attached(((EmbeddedObject) e.nextElement()).getSource(), false);
		}
	}

	public final Item copyItem(Item item, String name) throws NotesException {
		removeItem(name);
		Item copy = item.copy(this, name);
		items.put(name, copy);
		if (copy instanceof RichTextItem) {
			Enumeration e = ((RichTextItem) copy).objects.elements();
			while (e.hasMoreElements())
				attached(((EmbeddedObject) e.nextElement()).getSource(), true);
		}
		return copy;
	}

	public final RichTextItem createRichTextItem(String name) throws NotesException {
		removeItem(name);
		RichTextItem item = new RichTextItem(this, name, new Vector(), new Vector());
		items.put(name, item);
		return item;
	}

	/** There are no forms here, so nothing is computed. */
	public final boolean computeWithForm(boolean dodatatypes, boolean raiseerror) throws NotesException {
		// Always true here, while Domino runs the form's formulas and can report a failed
		// validation.
		return true;
	}

	public final EmbeddedObject getAttachment(String filename) throws NotesException {
		Iterator i = items.values().iterator();
		while (i.hasNext()) {
			Object item = i.next();
			if (item instanceof RichTextItem) {
				Enumeration e = ((RichTextItem) item).objects.elements();
				while (e.hasMoreElements()) {
					EmbeddedObject eo = (EmbeddedObject) e.nextElement();
					if (eo.getSource().equals(filename))
						return eo;
				}
			}
		}
		return null;
	}
}
