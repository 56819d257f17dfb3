/*
 * Maps JDBC type codes to the column type names a given database accepts. The constructor reads
 * the database's own type names from its metadata. For each of ten java.sql.Types codes it picks a
 * name with getBestMatch from a fixed preference list. getString and getInt then translate through
 * that table and through the shared generic-name table stypes, which SQLUtil also reads. DB2,
 * detected by product name, gets size suffixes on clob and blob.
 */
package is.meldetix.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class NativeTypes {
	/**
	 * Maps a Types code (as Integer) to the chosen native name, and holds only the ten codes set
	 * in the constructor.
	 */
	private final HashMap typeNames = new HashMap(16);

	/**
	 * Candidate names in order of preference; the first entry is also the fallback when the
	 * database reports none of them.
	 */
	private static final ArrayList clobtypes = new ArrayList();
	private static final ArrayList lvtypes = new ArrayList();
	private static final ArrayList blobtypes = new ArrayList();
	private static final ArrayList datetypes = new ArrayList();
	private static final ArrayList timetypes = new ArrayList();
	private static final ArrayList tstypes = new ArrayList();

	private boolean is_db2;
	
	/**
	 * Maps a lower-case generic type name to its Types code; "longvarchar" and "long varchar" both
	 * map to LONGVARCHAR.
	 */
	static final HashMap stypes = new HashMap(16);

	static {
		stypes.put("integer", new Integer(Types.INTEGER));
		stypes.put("char", new Integer(Types.CHAR));
		stypes.put("date", new Integer(Types.DATE));
		stypes.put("time", new Integer(Types.TIME));
		stypes.put("timestamp", new Integer(Types.TIMESTAMP));
		stypes.put("blob", new Integer(Types.BLOB));
		stypes.put("clob", new Integer(Types.CLOB));
		stypes.put("longvarbinary", new Integer(Types.LONGVARBINARY));
		stypes.put("longvarchar", new Integer(Types.LONGVARCHAR));
		stypes.put("varchar", new Integer(Types.VARCHAR));
		stypes.put("long varchar", new Integer(Types.LONGVARCHAR));
		clobtypes.add("clob");
		clobtypes.add("longtext");
		clobtypes.add("text");
		clobtypes.add("longchar");
		clobtypes.add("long varchar");
		clobtypes.add("longvarchar");
		lvtypes.add("longvarchar");
		lvtypes.add("text");
		lvtypes.add("longchar");
		lvtypes.add("long varchar");
		lvtypes.add("clob");
		lvtypes.add("varchar");
		blobtypes.add("longblob");
		blobtypes.add("blob");
		blobtypes.add("long raw");
		blobtypes.add("image");
		blobtypes.add("longbinary");
		blobtypes.add("longvarbinary");
		blobtypes.add("varbinary");
		datetypes.add("date");
		datetypes.add("datetime");
		timetypes.add("time");
		timetypes.add("datetime");
		timetypes.add("date");
		tstypes.add("datetime");
		tstypes.add("timestamp");
		tstypes.add("date");
	}

	public NativeTypes(Connection c) throws SQLException {
		DatabaseMetaData meta = c.getMetaData();
		// Used as a set of the database's lower-cased type names; the values are unused.
		HashMap n = new HashMap(64);

		String product_name = meta.getDatabaseProductName();
		this.is_db2 = product_name.startsWith("DB2");

		ResultSet rs = meta.getTypeInfo();
		try {
			while (rs.next()) {
				// Column 1 of getTypeInfo is TYPE_NAME.
				String s = rs.getString(1).toLowerCase();
				n.put(s, null);
			}
		}
		finally {
			rs.close();
		}
		// On DB2, "long varchar" counts as available, so LONGVARCHAR maps to it unless
		// longvarchar, text or longchar is reported, since those come first in the list.
		if (this.is_db2)
			n.put("long varchar", null);
		typeNames.put(new Integer(Types.INTEGER), "integer");
		typeNames.put(new Integer(Types.CHAR), "char");
		typeNames.put(new Integer(Types.VARCHAR), "varchar");
		typeNames.put(new Integer(Types.DATE), getBestMatch(n, datetypes));
		typeNames.put(new Integer(Types.TIME), getBestMatch(n, timetypes));
		typeNames.put(new Integer(Types.TIMESTAMP), getBestMatch(n, tstypes));
		typeNames.put(new Integer(Types.LONGVARCHAR), getBestMatch(n, lvtypes));
		// This name is fixed for every database and is not chosen from the reported types.
		typeNames.put(new Integer(Types.LONGVARBINARY), "long vargraphic");
		typeNames.put(new Integer(Types.CLOB), getBestMatch(n, clobtypes));
		typeNames.put(new Integer(Types.BLOB), getBestMatch(n, blobtypes));
	}

	/**
	 * Returns the first list entry the database reports. With datetypes, a database reporting only
	 * "datetime" gets "datetime", and one reporting neither gets "date".
	 */
	private final static String getBestMatch(HashMap n, ArrayList list) {
		Iterator i = list.iterator();
		while (i.hasNext()) {
			String s = (String) i.next();
			if (n.containsKey(s))
				return s;
		}
		return (String) list.get(0);
	}

	/**
	 * type must be one of the codes in typeNames. varchar always gets a length of 255, so VARCHAR
	 * becomes "varchar(255)".
	 */
	private final String getNativeString(Object type) {
		StringBuffer s = new StringBuffer(16);
		String stype = (String) this.typeNames.get(type);
		s.append(stype);

		if (this.is_db2) {
			if (stype.equals("clob"))
				s.append("(1048576)"); // 1Mb lengd
			else if (stype.equals("blob"))
				s.append("(134217728)"); // 128Mb lengd
		}

		if (stype.equals("varchar"))
			s.append("(255)");

		return s.toString();
	}

	public final String getString(int type) {
		return getNativeString(new Integer(type));
	}

	/**
	 * Known generic names are translated; for example, "clob" on DB2 with clob reported becomes
	 * "clob(1048576)". Unknown names, including names that already carry a size, come back
	 * unchanged.
	 */
	public final String getString(String type) {
		Integer i = (Integer) stypes.get(type);
		if (i != null)
			type = getNativeString(i);
		return type;
	}

	/**
	 * Sends a code through its native name and back. If LONGVARCHAR's best match is "clob", stypes
	 * gives Types.CLOB. If the native name is not in stypes (for example "text"), the code is
	 * returned unchanged.
	 */
	public final int getInt(int type) {
		String stype = (String) this.typeNames.get(new Integer(type));
		Integer i = (Integer) stypes.get(stype);
		if (i != null)
			type = i.intValue();
		return type;
	}

	public final boolean isDb2() throws SQLException {
		return this.is_db2;
	}
}
