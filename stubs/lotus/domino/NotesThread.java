package lotus.domino;

/**
 * Plain in-memory stand-in for the Domino server's Java API, written for this project from the
 * code that calls it; not the real classes. A local session needs no thread setup here, so both
 * calls do nothing.
 */
public final class NotesThread {
	private NotesThread() {
	}

	public static final void sinitThread() {
	}

	public static final void stermThread() {
	}
}
