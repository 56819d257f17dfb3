package lotus.domino;

/**
 * Plain in-memory stand-in for the Domino server's Java API, written for this project from the
 * code that calls it; not the real classes. Every session, whatever host and user, sees the same
 * in-memory databases.
 */
public final class NotesFactory {
	private NotesFactory() {
	}

	public static final Session createSession(String host, String user, String password) throws NotesException {
		return new Session();
	}
}
