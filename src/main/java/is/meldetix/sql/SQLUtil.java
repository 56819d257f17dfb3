/*
 * Converts between JDBC values and strings or maps. It looks up type names through
 * NativeTypes.stypes, parses and formats dates and times as ISO-style strings, reads whole rows
 * into a Hashtable with Null standing for SQL NULL, and binds a Vector of mixed values to a
 * PreparedStatement. It also opens connections from prefixed Properties keys and runs one-column
 * queries, closing the result set and statement in finally blocks.
 */
package is.meldetix.sql;

import is.meldetix.io.ByteArrayInputStreamEx;
import is.meldetix.io.ByteArrayOutputStreamEx;
import is.meldetix.util.ArrayListEx;
import is.meldetix.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**

Helper methods for working with JDBC.

**/

public final class SQLUtil {
	private SQLUtil() {
	}

	/**
	 * Reverse lookup in stypes that returns null for a code not listed. For LONGVARCHAR, either
	 * "longvarchar" or "long varchar" can come back, depending on HashMap iteration order.
	 */
	public static final String getTypeString(int type) {
		Iterator e = NativeTypes.stypes.keySet().iterator();
		while (e.hasNext()) {
			String key = (String) e.next();
			Integer i = (Integer) NativeTypes.stypes.get(key);
	    	if (i.intValue() == type)
	    		return key;
	    }
	    return null;
	}
	
	/**
	 * Any size suffix is cut first, so "varchar(255)" becomes "varchar" and then Types.VARCHAR.
	 * The bare name must be a key of stypes, or unboxing the missing value throws
	 * NullPointerException.
	 */
	public static final int getTypeInt(String type) {
		int p = type.indexOf("(");
		if (p > -1)
			type = type.substring(0, p);
	    return ((Integer) NativeTypes.stypes.get(type)).intValue();
	}

	public static final Object getObject(String value, int type) throws ParseException {
		// Text that is not a number throws NumberFormatException.
		if (type == Types.INTEGER)
			return new Integer(value);
		// The parsed result is wrapped, by its millisecond value, in the matching java.sql type.
		if (type == Types.TIME)
			return new Time(Util.isoToTime(value).getTime());
		if (type == Types.TIMESTAMP)
			return new Timestamp(Util.isoToDateTime(value).getTime());
		if (type == Types.DATE)
			return new Date(Util.isoToDate(value).getTime());
		// Values of any other type are returned as the unchanged string.
		return value;
	}

	public static final String getString(ResultSet rs, int i, int type) throws SQLException {
		Object value = null;
		// Dates and times are returned in ISO 8601 form
		if (type == Types.TIME) {
			Time v = rs.getTime(i);
			if (v != null)
				value = Util.timeToISO(v);
		}
		else if (type == Types.TIMESTAMP) {
			Timestamp v = rs.getTimestamp(i);
			if (v != null)
				value = Util.dateTimeToISO(v);
		}
		else if (type == Types.DATE) {
			Date v = rs.getDate(i);
			if (v != null)
	        	value = Util.dateToISO(v);
		}
		else if (type == Types.CLOB || type == Types.LONGVARCHAR) {
			value = rs.getString(i);
		}
		else if (type == Types.BLOB || type == Types.LONGVARBINARY) {
			try {
				InputStream in = rs.getBinaryStream(i);
				if (in != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
					Util.writeStream(in, out);
					in.close();
					out.close();
					// ISO-8859-1 maps each byte to the char with the same value, so all 256 byte
					// values come through the string intact.
					value = out.toString("ISO-8859-1");
				}
			}
			catch (IOException e) {
				// Only the message of the IOException is kept.
				throw new SQLException(e.getMessage());
			}
		}
		else if (type == Types.VARCHAR || type == Types.CHAR) {
			value = rs.getString(i);
		}
		else {
			value = rs.getObject(i);
		}
		// SQL NULL gives null whichever branch ran.
		if (value == null)
			return null;
		return value.toString();
	}

	public static final Hashtable getHashtable(ResultSet rs) throws SQLException {
		ResultSetMetaData rsm = rs.getMetaData();
		int count = rsm.getColumnCount();
		Hashtable h = new Hashtable();
		for (int i = 1; i <= count; i++) {
			// Keys are lower-cased column names; when two columns share a name, the later one
			// wins.
			String name = rsm.getColumnName(i).toLowerCase();
			int type = rsm.getColumnType(i);
			Object obj;
			if (type == Types.CHAR || type == Types.CLOB ||
				type == Types.LONGVARCHAR || type == Types.VARCHAR)
				obj = rs.getString(i);
			else
				obj = rs.getObject(i);
			// Hashtable does not accept null values, so SQL NULL is stored as a Null that carries
			// the column's type.
			if (obj == null)
				obj = new Null(type);
			h.put(name, obj);
		}
		return h;
	}

	/**
	 * Binds the elements of v to parameters start, start+1 and so on, in order, choosing the
	 * setter by each element's runtime class.
	 */
	public static final void setStatement(PreparedStatement stmt, Vector v, int start) throws SQLException, IOException {
		int i = start;
		Enumeration e = v.elements();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o == null) {
				stmt.setObject(i, null);
			}
			else if (o instanceof Null) {
				int type = ((Null) o).getType();
				stmt.setNull(i, type);
			}
			else if (o instanceof Integer) {
				stmt.setInt(i, ((Integer) o).intValue());
			}
			else if (o instanceof ByteArrayInputStreamEx) {
				ByteArrayInputStreamEx inx = (ByteArrayInputStreamEx) o;
				stmt.setBinaryStream(i, inx, inx.size());
			}
			else if (o instanceof InputStream) {
				InputStream in = (InputStream) o;
				ByteArrayOutputStreamEx out = new ByteArrayOutputStreamEx(4096);
				Util.writeStream(in, out);
				ByteArrayInputStreamEx inx = new ByteArrayInputStreamEx(out);
				stmt.setBinaryStream(i, inx, inx.size());
			}
			else if (o instanceof Time) {
				stmt.setTime(i, (Time) o);
			}
			else if (o instanceof Timestamp) {
				stmt.setTimestamp(i, (Timestamp) o);
			}
			else if (o instanceof java.util.Date) {
				java.util.Date d = (java.util.Date) o;
				stmt.setDate(i, new Date(d.getTime()));
			}
			else if (o instanceof Boolean) {
				Boolean b = (Boolean) o;
				// Booleans are stored as the strings "1" and "0".
				String bv = b.booleanValue() ? "1" : "0";
				stmt.setString(i, bv);
			}
			else if (o instanceof Vector) {
				String s = Util.expand((Vector) o, ";");
				stmt.setString(i, s);
			}
			else {
				stmt.setString(i, o.toString());
			}
			i++;
		}
	}

	/**
	 * With prefix "db.", the driver class name is read from "db.driver", and the other keys are
	 * read by the overload below. Any failure, including one from connect, becomes an SQLException
	 * that keeps only the original message.
	 */
	public static final Connection connect(String prefix, Properties p) throws SQLException {
		try {
			Driver driver = (Driver) Class.forName(p.getProperty(prefix + "driver")).newInstance();
			return connect(driver, prefix, p);
		}
		catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Reads the URL from prefix+"connection" and the user from prefix+"user". The password is
	 * passed only when a user is set. Under JDBC, driver.connect returns null when the driver does
	 * not accept the URL.
	 */
	public static final Connection connect(Driver driver, String prefix, Properties p) throws SQLException {
		Properties q = new Properties();
		String user = p.getProperty(prefix + "user");
		if (user != null) {
			q.put("user", user);
			String password = p.getProperty(prefix + "password");
			if (password != null) {
				q.put("password", password);
			}
		}
		return driver.connect(p.getProperty(prefix + "connection"), q);
	}

	/**
	 * Binds value to parameter 1 when it is non-null, and returns column 1 of the first row, or
	 * null when there are no rows. The finally blocks close the result set and statement even on
	 * the early return.
	 */
	public static final String getString(Connection c, String sql, String value) throws SQLException {
		PreparedStatement stmt = c.prepareStatement(sql);
		if (value != null)
			stmt.setString(1, value);
		try {
			ResultSet rs = stmt.executeQuery();
			try {
				if (rs.next())
					return rs.getString(1);
			}
			finally {
				rs.close();
			}
		}
		finally {
			stmt.close();
		}
		return null;
	}

	/**
	 * Like getString, but collects column 1 of every row; with no rows the list stays empty.
	 */
	public static final String[] getStrings(Connection c, String sql, String value) throws SQLException {
		ArrayListEx list = new ArrayListEx();
		PreparedStatement stmt = c.prepareStatement(sql);
		if (value != null)
			stmt.setString(1, value);
		try {
			ResultSet rs = stmt.executeQuery();
			try {
				while (rs.next())
					list.add(rs.getString(1));
			}
			finally {
				rs.close();
			}
		}
		finally {
			stmt.close();
		}
		return list.toStrings();
	}

	/**
	 * Variant for SQL that has no parameter.
	 */
	public static final String[] getStrings(Connection c, String sql) throws SQLException {
		return getStrings(c, sql, null);
	}
}
