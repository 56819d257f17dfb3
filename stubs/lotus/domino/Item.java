package lotus.domino;

import java.util.Vector;

/**
 * Plain in-memory stand-in for the Domino server's Java API, written for this project from the
 * code that calls it; not the real classes. A named item of a document holding a Vector of
 * values: Strings, Doubles or DateTimes; its type follows the first value.
 */
public class Item {
	/**
	 * These codes differ from the real Item constants apart from RICHTEXT, so compare only against
	 * the constants.
	 */
	public static final int RICHTEXT = 1, NUMBERS = 2, DATETIMES = 3;
	private static final int TEXT = 0;

	final Document doc;
	final String name;
	final Vector values;
	private boolean readers, authors;

	Item(Document doc, String name, Vector values) {
		this.doc = doc;
		this.name = name;
		this.values = values;
	}

	Item copy(Document to, String name) {
		Item item = new Item(to, name, new Vector(values));
		item.readers = readers;
		item.authors = authors;
		return item;
	}

	final double number() {
		return !values.isEmpty() && values.firstElement() instanceof Number ? ((Number) values.firstElement()).doubleValue() : 0;
	}

	public int getType() throws NotesException {
		Object o = values.isEmpty() ? null : values.firstElement();
		return o instanceof Number ? NUMBERS : o instanceof DateTime ? DATETIMES : TEXT;
	}

	public final String getValueString() throws NotesException {
		return values.isEmpty() ? "" : values.firstElement().toString();
	}

	public final DateTime getDateTimeValue() throws NotesException {
		return !values.isEmpty() && values.firstElement() instanceof DateTime ? (DateTime) values.firstElement() : null;
	}

	public final void setReaders(boolean readers) throws NotesException {
		this.readers = readers;
	}

	public final void setAuthors(boolean authors) throws NotesException {
		this.authors = authors;
	}
}
