package lotus.domino;

import java.util.Vector;

/**
 * Plain in-memory stand-in for the Domino server's Java API, written for this project from the
 * code that calls it; not the real classes. The entries of a view when it was asked; deleteEntry
 * takes an entry out of this collection only. Positions start at 1.
 */
public class ViewEntryCollection {
	private final Vector entries;
	private int pos = -1;

	ViewEntryCollection(Vector entries) {
		this.entries = entries;
	}

	private final ViewEntry entry() {
		return pos >= 0 && pos < entries.size() ? (ViewEntry) entries.elementAt(pos) : null;
	}

	public final int getCount() throws NotesException {
		return entries.size();
	}

	public final ViewEntry getNthEntry(int n) throws NotesException {
		pos = n - 1;
		return entry();
	}

	public final ViewEntry getFirstEntry() throws NotesException {
		pos = 0;
		return entry();
	}

	public final ViewEntry getNextEntry() throws NotesException {
		pos++;
		return entry();
	}

	public final void deleteEntry(ViewEntry entry) throws NotesException {
		int i = entries.indexOf(entry);
		if (i >= 0) {
			entries.removeElementAt(i);
			if (i <= pos)
				pos--;
		}
	}
}
