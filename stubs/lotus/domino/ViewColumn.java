package lotus.domino;

/**
 * Plain in-memory stand-in for the Domino server's Java API, written for this project from the
 * code that calls it; not the real classes. A view column showing one item, titled by the item
 * name, left aligned, width 10, general number format, date only.
 */
public class ViewColumn {
	private final String itemName;

	public ViewColumn(String itemName) {
		this.itemName = itemName;
	}

	public final String getItemName() throws NotesException {
		return itemName;
	}

	public final String getTitle() throws NotesException {
		return itemName;
	}

	public final int getAlignment() throws NotesException {
		return 0;
	}

	public final int getWidth() throws NotesException {
		return 10;
	}

	public final int getNumberFormat() throws NotesException {
		return 0;
	}

	public final int getNumberDigits() throws NotesException {
		return 0;
	}

	public final int getTimeDateFmt() throws NotesException {
		return 0;
	}

	public final int getTimeFmt() throws NotesException {
		return 0;
	}
}
