package lotus.domino;

import java.util.Date;

/**
 * Plain in-memory stand-in for the Domino server's Java API, written for this project from the
 * code that calls it; not the real classes. Wraps a java.util.Date.
 */
public class DateTime {
	final Date date;

	DateTime(Date date) {
		// Java's Date format, not the real class's Domino-formatted time.
		this.date = new Date(date.getTime());
	}

	public final Date toJavaDate() throws NotesException {
		return new Date(date.getTime());
	}

	public String toString() {
		return date.toString();
	}
}
