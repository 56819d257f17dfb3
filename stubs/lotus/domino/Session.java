package lotus.domino;

import java.util.Date;
import java.util.Vector;

/**
 * Plain in-memory stand-in for the Domino server's Java API, written for this project from the
 * code that calls it; not the real classes. Formulas are not evaluated.
 */
public class Session {
	Session() {
	}

	public final void recycle() throws NotesException {
	}

	/** The in-memory database of that server and path, made on first use; null without a path. */
	public final Database getDatabase(String server, String path) throws NotesException {
		return path == null ? null : Database.get(server == null ? "" : server, path);
	}

	public final Vector evaluate(String formula, Document doc) throws NotesException {
		// Always throws, where the real Session evaluates the formula.
		throw new NotesException(1, "Formulas are not supported: " + formula);
	}

	public final DateTime createDateTime(Date date) throws NotesException {
		return new DateTime(date);
	}
}
