/*
 * Holds a page's fields in the inherited map h and writes them to the bird_page table. A new page
 * can be seeded from its bird_pagetype row. Saving does several steps in order: it resolves a
 * backslash-separated location into folder pages, stamps modification data and derives a text-only
 * body. It then fills in defaults, assigns a sort position and, for an unnamed PAGE, a sequential
 * name, and finally inserts or updates the row. Folders are bird_page rows of type FOLDER whose
 * folder column points to their parent, with the empty string marking the root; getAllRoles and
 * createFolderStructure walk this chain.
 */
package is.meldetix.bird;

import is.meldetix.bird.core.BirdUtil;
import is.meldetix.util.ArrayListEx;
import is.meldetix.util.HashMapEx;
import is.meldetix.util.UID;
import is.meldetix.util.Util;
import is.meldetix.xml.HtmlConverter;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/// An object representing a Bird page.
public final class BirdPage extends BirdBaseObject {

	/// The role required to access a private page (used internally).
	String role;

	/// Constructor used internally.
	BirdPage(BirdDatabase db, boolean is_new) throws BirdException {
		super(db);
		this.is_new = is_new;
	}

	/// Creates a new page with specified page type.
	BirdPage(BirdDatabase db, String pagetype) throws BirdException {
		super(db);
		is_new = true;
		h.put("pagetype", pagetype);
		try {
			Connection dc = db.connect();
			try {
				// A page type with no row leaves only pagetype set; otherwise its lists, lifetime
				// and folder become the page's starting values.
				PreparedStatement stmt = dc.prepareStatement("select lists,lifetime,folder from bird_pagetype where name=?");
				stmt.setString(1, pagetype);
				ResultSet rd = stmt.executeQuery();
				if (rd.next()) {
					// The lists column holds names separated by ';'.
					h.put("lists", Util.split(rd.getString(1), ";"));
					int lifetime = rd.getInt(2);
					// Lifetime counts days from now and zero means no end date; e.g. 30 gives an
					// enddate thirty days after construction.
					if (lifetime != 0) {
						Calendar c = Calendar.getInstance();
						c.add(Calendar.DATE, lifetime);
						h.put("enddate", c.getTime());
					}
					String folder = rd.getString(3);
					// A null folder becomes the root, the empty string.
					if (folder == null) folder = "";
					h.put("folder", folder);
				}
				rd.close();
				stmt.close();
			} finally {
				dc.close();
			}
		} catch (SQLException e) {
			throw new BirdException(e);
		}
	}

	/**
	 * A null context or an empty role list skips the check; otherwise the user must hold every
	 * listed role, so "editor;admin" needs both.
	 */
	private final static void checkAccess(WebContextImpl context, String roles) throws BirdException {
		if (context == null || roles == null || roles.equals("")) {
			return;
		}
		String s[] = Util.splitArray(roles, ";");
		for (int i = 0; i < s.length; i++) {
			String r = s[i];
			if (!context.isUserInRole(r)) {
				throw new BirdException("No Access");
			}
		}
	}

	/// Sets the title of the page.
	public final void setTitle(String value) {
		h.put("title", value);
	}

	/// Gets the title of the page.
	public final String getTitle() {
		return (String)h.get("title");
	}

	/// Sets the language identifier of the page, e.g. it, en, fr, etc.
	public final void setLanguage(String value) {
		h.put("lang", value);
	}

	/// Gets the language identifier of the page, e.g. it, en, fr, etc.
	public final String getLanguage() {
		return (String)h.get("lang");
	}

	/// Gets the ID of the folder of this page.
	public final String getFolder() {
		return (String)h.get("folder");
	}

	/// Gets the HTML body of the page.
	public final String getBody() {
		return (String)h.get("body");
	}

	/// Sets the HTML body of the page.
	public final void setBody(String s) {
		h.put("body", s);
	}

	/// Sets the folder of the page.
	public final void setFolder(String s) {
		h.put("folder", s);
	}

	/// Sets the description of the page.
	public final void setDescription(String s) {
		h.put("description", s);
	}

	/// Sets the pagetype of the page.
	public final void setPageType(String value) {
		h.put("pagetype", value);
	}

	/// Gets the pagetype of the page.
	public final String getPageType() {
		return (String)h.get("pagetype");
	}

	/// Gets the name of the page.
	public final String getName() {
		return (String)h.get("name");
	}

	/// Gets the Web role of the page.
	public final Vector getWebRole() {
		// A single stored value is wrapped in a new Vector and a missing one gives an empty
		// Vector; a stored Vector is returned itself, so changing it changes the page.
		Object obj = h.get("webrole");
		Vector v;
		if (obj == null) {
			v = new Vector();
		} else if (obj instanceof Vector) {
			v = (Vector)obj;
		} else {
			v = new Vector();
			v.addElement(obj);
		}
		return v;
	}

	/// Gets the role required to access the page.
	public final String getRole() {
		return role;
	}

	/// Sets the name of the page.
	public final void setName(String name) {
		h.put("name", name);
	}

	/// Sets the visibility status of the page.
	public final void setVisible(boolean visible) {
		// Stored as the string "1" or "0", the same form save uses for its default.
		h.put("visible", visible ? "1" : "0");
	}

	/// Sets the type of this page to "FOLDER", used internally.
	public final void setTypeFolder() {
		h.put("type", "FOLDER");
	}

	/// Gets a list of all roles which have access to this page.
	public final List getAllRoles() throws BirdException {
		try {
			HashMapEx map = new HashMapEx();
			Connection dc = db.connect();
			try {
				// The walk starts at the parent folder, so the page's own role column is not
				// collected.
				String folder = (String)h.get("folder");
				PreparedStatement stmt = dc.prepareStatement("select folder,role from bird_page where id=?");
				// Each step reads the current folder's parent and role; the walk ends at the root
				// or at an id that has no row.
				while (!folder.equals("")) {
					stmt.setString(1, folder);
					ResultSet rs = stmt.executeQuery();
					try {
						if (!rs.next()) break;
						folder = rs.getString(1);
						map.putStrings(rs.getString(2));
					}
					finally {
						rs.close();
					}
				}
				stmt.close();
			}
			finally {
				dc.close();
			}
			return new ArrayListEx(map);
		} catch (SQLException e) {
			throw new BirdException(e);
		}
	}

	/// Sets the external ID of the page (used by the Web Service).
	public final void setExternalID(String id) {
		h.put("extid", id);
	}

	/**
	 * Places the page after the last one in its folder: if the largest sort is 4, it gets 5. In an
	 * empty folder max returns NULL, which getInt reads as 0, so the first page gets 1.
	 */
	static final void setSort(Connection c, Hashtable h) throws SQLException {
		int count = 0;
		String folder = (String)h.get("folder");
		PreparedStatement stmt = c.prepareStatement("select max(sort) from bird_page where folder=?");
		try {
			stmt.setString(1, folder);
			ResultSet rs = stmt.executeQuery();
			try {
				if (rs.next()) {
					count = rs.getInt(1) + 1;
				}
			}
			finally {
				rs.close();
			}
		}
		finally {
			stmt.close();
		}
		h.put("sort", new Integer(count));
	}

	/**
	 * An existing page keeps its position unless its folder changed, in which case it moves to the
	 * end of the new folder; an id with no row counts as old folder "".
	 */
	private final static void checkFolderSort(Connection c, Hashtable h) throws SQLException {
		String id = (String)h.get("id");
		String folder = (String)h.get("folder");
		String oldfolder = "";
		PreparedStatement stmt = c.prepareStatement("select folder from bird_page where id=?");
		try {
			stmt.setString(1, id);
			ResultSet rs = stmt.executeQuery();
			try {
				if (rs.next()) {
					oldfolder = rs.getString(1);
				}
			}
			finally {
				rs.close();
			}
		}
		finally {
			stmt.close();
		}
		if (!oldfolder.equals(folder)) {
			setSort(c, h);
		}
	}

	private final static void setPageName(Connection c, Hashtable h) throws SQLException {
		// '%' is both the LIKE wildcard in the query below and the slot where the number goes in
		// the new name.
		String pattern = "page%.html";
		String pagetype = (String)h.get("pagetype");
		if (pagetype != null && !pagetype.equals("")) {
			PreparedStatement stmt = c.prepareStatement("select seqname from bird_pagetype where name=?");
			stmt.setString(1, pagetype);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				String seqname = rs.getString(1);
				if (seqname != null && !seqname.equals("")) {
					// A sequence name marks its number slot with '?', e.g. "News?.html" becomes
					// "news%.html".
					pattern = seqname.replace('?', '%').toLowerCase();
				}
			}
			rs.close();
			stmt.close();
		}
		// A sequence name without a slot gets "%.html" appended, so "news" becomes "news%.html".
		if (pattern.indexOf('%') == -1) {
			pattern += "%.html";
		}
		PreparedStatement stmt = c.prepareStatement("select name from bird_page where type='PAGE' and name like ?");
		stmt.setString(1, pattern);
		ResultSet rs = stmt.executeQuery();
		int max = 0;
		// Scans every PAGE name matching the pattern and keeps the largest number Util.getInt
		// returns; the new name uses one more than that.
		while (rs.next()) {
			int j = Util.getInt(rs.getString(1));
			if (j > max) max = j;
		}
		rs.close();
		stmt.close();
		max++;
		String name = Util.replace(pattern, "%", max + "");
		h.put("name", name);
	}

	/// Deletes the page.
	public void delete() throws BirdException {
		// Removes the row through the inherited delete, then clears the engine cache.
		delete("bird_page");
		db.engine.cache.invalidate();
	}

	/**
	 * Resolves a path such as "News\Sport" one title at a time, starting at the root. Each title
	 * is looked up among FOLDER rows under the current id and created as a new folder page if
	 * absent. Returns the last folder's id, or "" for an empty path.
	 */
	private final static String createFolderStructure(Connection c, BirdDatabase db, String folder) throws BirdException, SQLException {
		String id = "";
		StringTokenizer st = new StringTokenizer(folder, "\\");
		PreparedStatement stmt = c.prepareStatement("select id from bird_page where type='FOLDER' and folder=? and title=?");
		try {
			while (st.hasMoreTokens()) {
				String title = st.nextToken();
				stmt.setString(1, id);
				stmt.setString(2, title);
				ResultSet rs = stmt.executeQuery();
				try {
					if (rs.next()) {
						id = rs.getString(1);
					} else {
						BirdPage p = db.createPage();
						p.put("type", "FOLDER");
						p.put("folder", id);
						p.setTitle(title);
						// Each created folder goes through its own save, which opens a separate
						// connection.
						p.save();
						id = p.getID();
					}
				}
				finally {
					rs.close();
				}
			}
		}
		finally {
			stmt.close();
		}
		return id;
	}

	/// Saves the page.
	public synchronized final void save() throws BirdException {
		try {
			Connection c = db.connect();
			try {
				String location = (String)h.get("location");
				// A location overrides any folder already set and is removed so it is not stored.
				if (location != null) {
					h.remove("location");
					String id = createFolderStructure(c, db, location);
					h.put("folder", id);
				}
				h.put("modified", new Timestamp(System.currentTimeMillis()));
				if (db.context != null) {
					// Outside a web request modified_by keeps its previous value; an anonymous
					// request records "".
					String user = db.context.getRequest().getRemoteUser();
					if (user == null) user = "";
					h.put("modified_by", user);
				}
				if (h.containsKey("body")) {
					// textbody holds the body with markup stripped; if conversion fails, any
					// earlier textbody stays.
					try {
						HtmlConverter hc = new HtmlConverter();
						hc.setTextOnly(true);
						String body = (String)h.get("body");
						StringReader in = new StringReader(body);
						StringWriter out = new StringWriter(body.length());
						hc.parse(in, out);
						h.put("textbody", out.toString());
					} catch (Exception e) {
						// ignore
					}
				}
				if (is_new) {
					// Defaults fill only missing keys, so values set before the first save
					// survive.
					if (!h.containsKey("id")) h.put("id", UID.getUID());
					if (!h.containsKey("role")) h.put("role", "");
					if (!h.containsKey("type")) h.put("type", "PAGE");
					if (!h.containsKey("status")) h.put("status", "APPROVED");
					if (!h.containsKey("folder")) h.put("folder", "");
					if (!h.containsKey("pagedate")) h.put("pagedate", new Date());
					if (!h.containsKey("visible")) h.put("visible", "1");
					if (!h.containsKey("lang")) h.put("lang", db.engine.getLocale().getLanguage());
					// A new page is always appended at the end of its folder.
					setSort(c, h);
				} else {
					checkFolderSort(c, h);
				}

				String name = (String)h.get("name");
				if (name == null) {
					name = "";
					h.put("name", "");
				}
				String type = (String)h.get("type");
				if (type == null) {
					type = "";
				}
				name = name.toLowerCase();
				// Only PAGE rows get a generated name; a folder keeps an empty one.
				if (name.equals("") && type.equals("PAGE")) {
					setPageName(c, h);
				}

				// lists may hold one string, a Vector or nothing. It is normalized to a Vector,
				// and an empty entry is appended on each save.
				Object obj = h.get("lists");
				Vector v;
				if (obj instanceof String) {
					v = new Vector();
					v.addElement(obj);
				} else {
					v = (Vector)obj;
				}
				if (v == null) {
					v = new Vector();
				}
				v.addElement("");

				h.put("lists", v);

				if (type.equals("PAGE")) {
					BirdUtil.updateRole(c, "webrole", h);
				}

				// Only keys listed in BirdDatabase.page_fields are kept, so the insert or update
				// names only those columns.
				h.retainAll(BirdDatabase.page_fields);
				if (is_new) {
					BirdUtil.insert(c, "bird_page", h);
					// Later saves of this object update the same row.
					is_new = false;
				} else {
					Hashtable key = new Hashtable();
					key.put("id", h.get("id"));
					BirdUtil.update(c, "bird_page", h, key);
					// The cache is cleared after an update; an insert leaves it as it is.
					db.engine.cache.invalidate();
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new BirdException(e);
		}
	}
}
