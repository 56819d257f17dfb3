/*
 * Marks an SQL NULL while keeping its Types code, so it can sit in a Hashtable and later be bound
 * with setNull; it prints as an empty string.
 */
package is.meldetix.sql;

public final class Null {
    private int type;

    public Null(int type) {
        this.type = type;
    }

    public final int getType() {
        return this.type;
    }

	public final String toString() {
		return "";
	}
}
