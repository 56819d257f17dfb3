package lotus.domino;

/**
 * Plain in-memory stand-in for the Domino server's Java API, written for this project from the
 * code that calls it; not the real classes. The error every call may throw: text is the message,
 * id a code of this stand-in.
 */
public class NotesException extends Exception {
	public int id;
	public String text;

	public NotesException(int id, String text) {
		super(text);
		this.id = id;
		this.text = text;
	}
}
