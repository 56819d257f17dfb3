/*
 * Holds one database row as a name-to-value table and writes it through a connection obtained from
 * the shared database object. Subclasses fill the table with put, then call save or delete with
 * their own table name. save stamps the modification fields, then either inserts the row under a
 * freshly generated id or updates the row keyed by the current id, depending on is_new.
 */
package is.meldetix.bird;

import is.meldetix.bird.core.BirdUtil;
import is.meldetix.util.HashtableEx;
import is.meldetix.util.UID;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

class BirdBaseObject {
	BirdDatabase db;
	HashtableEx h;
	/**
	 * Chooses between insert and update in save; subclasses may set it false in their constructor
	 * to update an existing row.
	 */
	boolean is_new = true;

	BirdBaseObject(BirdDatabase db) {
		this.db = db;
		h = new HashtableEx();
	}

	public final void put(String name, Object value) {
		h.put(name, value);
	}

	public final Object get(String name) {
		return h.get(name);
	}


	protected final void delete(String table) throws BirdException {
		try {
			Connection c = db.connect();
			try {
				BirdUtil.delete(c, table, (String) h.get("id"));
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new BirdException(e);
		}
	}

	public final void put(Hashtable values) {
		Enumeration e = values.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			h.put(key, values.get(key));
		}
	}

	public final String getID() {
		return (String) h.get("id");
	}

	public final Hashtable getHashtable() {
		// Returns the live table rather than a copy, so changes made through it are written by the
		// next save.
		return h;
	}

	protected final void save(String table) throws BirdException {
		try {
			Connection c = db.connect();
			try {
				h.put("modified", new Timestamp(System.currentTimeMillis()));
				if (db.context != null) h.put("modified_by", db.context.getRequest().getRemoteUser());
				if (is_new) {
					h.put("id", UID.getUID());
					BirdUtil.insert(c, table, h);
				} else {
					Hashtable key = new Hashtable();
					key.put("id", h.get("id"));
					BirdUtil.update(c, table, h, key);
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new BirdException(e);
		}
	}
}
