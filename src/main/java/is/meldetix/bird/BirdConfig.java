/*
 * Holds the engine's settings in one map seeded with defaults, with a typed getter for each
 * setting. load reads each key currently in the map from bird_info under a "bird:" prefix and
 * converts the stored text to the type of the value already held. save writes every key back,
 * choosing insert or update row by row. Getters cast and unbox directly, so the type each key
 * holds after load or putConfig decides whether its getter works.
 */
package is.meldetix.bird;

import is.meldetix.util.HashMapEx;
import is.meldetix.util.HashtableEx;
import is.meldetix.util.PropertiesEx;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.pool.impl.GenericObjectPool;

final class BirdConfig {
	/**
	 * Its key set decides which rows load and save touch. Getters have no null checks, so each key
	 * they read must keep a value of the type they cast to.
	 */
	private final HashMapEx h;

	BirdConfig() {
		h = new HashMapEx();
		h.put("name", "");
		h.put("mainpage", "index.html");
		h.put("errorpage", "");
		h.put("unauthorizedpage", "");
		h.put("xsl_parser", "saxon");
		h.put("gzip", new Boolean(true));
		h.put("doctype", "html5");
		h.put("indent", new Boolean(false));
		h.put("debug", new Boolean(true));
		h.put("cp1252", new Boolean(false));
		h.put("ignore_error", new Boolean(false));
		h.put("templates", new Integer(50));
		h.put("files", new Integer(500));
		h.put("encoding", "UTF-8");
		h.put("max_idle", new Integer(5));
		h.put("max_active", new Integer(20));
		h.put("exhausted_action","block");
		h.put("max_wait", new Integer(10));
		h.put("abandoned_timeout", new Integer(300));
		h.put("log_level", new Integer(1));
		h.put("parameters", new PropertiesEx());
		h.put("namespaces", new PropertiesEx());
		h.put("unauthorizedpage", "");
		h.put("webservice", new Boolean(false));
		h.put("server_id", "");
	}

	/**
	 * Reuses the caller's prepared select, prefixing the name with "bird:". Returns null when no
	 * row matches, which load treats as "keep the default" and save treats as "insert".
	 */
	private static final String getValue(PreparedStatement stmt, String name) throws SQLException {
		String result = null;
		stmt.setString(1, "bird:" + name);
		ResultSet rs = stmt.executeQuery();
		try {
			if (rs.next()) {
				result = rs.getString(1);
			}
		} finally {
			rs.close();
		}
		return result;
	}

	final String getMainPage() {
		return (String) h.get("mainpage");
	}

	final String getErrorPage() {
		return (String) h.get("errorpage");
	}

	final String getUnAuthorizedPage() {
		return (String) h.get("unauthorizedpage");
	}

	final boolean getIgnoreError() {
		return ((Boolean) h.get("ignore_error")).booleanValue();
	}

	final Properties getParameters() {
		return (Properties) h.get("parameters");
	}

	final Properties getNamespaces() {
		return (Properties) h.get("namespaces");
	}

	final String getEncoding() {
		return (String) h.get("encoding");
	}

	final String getDocType() {
		return (String) h.get("doctype");
	}

	final String getName() {
		return (String) h.get("name");
	}

	final boolean getDebug() {
		return ((Boolean) h.get("debug")).booleanValue();
	}

	final boolean getCP1252() {
		return ((Boolean) h.get("cp1252")).booleanValue();
	}

	final boolean getWebService() {
		return ((Boolean) h.get("webservice")).booleanValue();
	}

	/**
	 * Maps the short parser name to a TransformerFactory class name, e.g. "saxon" gives
	 * net.sf.saxon.TransformerFactoryImpl. A null or unrecognised name yields an empty string.
	 */
	final String getXSLParserClassname() {
		String type = (String) h.get("xsl_parser");
		String name = "";
		if (type == null) {
			return name;

		}
		if (type.equals("xalan")) {
			name = "org.apache.xalan.processor.TransformerFactoryImpl";

		}
		else if (type.equals("xsltc")) {
			name = "org.apache.xalan.xsltc.trax.TransformerFactoryImpl";

		}
		else if (type.equals("xt")) {
			name = "is.meldetix.xml.jclark.XT_TransformerFactory";

		}
		else if (type.equals("saxon")) {
			name = "net.sf.saxon.TransformerFactoryImpl";

		}
		return name;
	}

	final boolean useGZIP() {
		return ((Boolean) h.get("gzip")).booleanValue();
	}

	final int getLogLevel() {
		return ((Integer) h.get("log_level")).intValue();
	}

	final boolean useIndent() {
		return ((Boolean) h.get("indent")).booleanValue();
	}

	/**
	 * Only the exact text "grow" selects growing the pool; any other value, including a
	 * misspelling, falls back to blocking.
	 */
	final byte getExhaustedAction() {
		String action = (String) h.get("exhausted_action");
		if (action.equals("grow"))
			return GenericObjectPool.WHEN_EXHAUSTED_GROW;
		else
			return GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
	}

	final int getTemplates() {
		return ((Integer) h.get("templates")).intValue();
	}

	final int getFiles() {
		return ((Integer) h.get("files")).intValue();
	}

	final int getMaxIdle() {
		return ((Integer) h.get("max_idle")).intValue();
	}

	final int getMaxActive() {
		return ((Integer) h.get("max_active")).intValue();
	}

	final int getMaxWait() {
		return ((Integer) h.get("max_wait")).intValue();
	}

	final int getAbandonedTimeout() {
		return ((Integer) h.get("abandoned_timeout")).intValue();
	}

	final Hashtable getConfig() {
		return new HashtableEx(h);
	}

	/**
	 * Adds or overwrites entries exactly as given, with no conversion, so a value must already
	 * have the type its getter casts to; otherwise that getter throws ClassCastException.
	 */
	final void putConfig(Hashtable t) {
		Enumeration e = t.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			h.put(key, t.get(key));
		}
	}

	/**
	 * Conversion follows the type of the value already in the map. A Boolean becomes true only for
	 * "1", so "true" reads as false. An Integer is parsed and throws NumberFormatException on bad
	 * text. parameters and namespaces become PropertiesEx, and anything else is kept as text. Keys
	 * with no row keep their current value.
	 */
	final void load(Connection c) throws SQLException {
		PreparedStatement stmt = c.prepareStatement("select nvalue from bird_info where name=?");
		Enumeration e = h.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = getValue(stmt, key);
			if (value != null) {
				Object obj = h.get(key);
				if (obj instanceof Boolean) {
					obj = new Boolean(value.equals("1"));
				} else if (obj instanceof Integer) {
					obj = new Integer(value);
				}
				else if (key.equals("parameters") || key.equals("namespaces")) {
					obj = new PropertiesEx(value);
				}
				else {
					obj = value;
				}
				h.put(key, obj);
			}
		}
		stmt.close();
	}

	/**
	 * Mirrors load: Booleans are written as "1" or "0" and PropertiesEx values as their toString
	 * form. Each key is probed with the select to choose insert or update, so every key costs two
	 * statements.
	 */
	final void save(Connection c) throws SQLException {

		PreparedStatement select_stmt = c.prepareStatement("select nvalue from bird_info where name=?");
		PreparedStatement insert_stmt = c.prepareStatement("insert into bird_info (name,nvalue) values (?,?)");
		PreparedStatement update_stmt = c.prepareStatement("update bird_info set nvalue=? where name=?");
		Enumeration e = h.keys();

		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			Object value = h.get(key);
			if (value instanceof Boolean)
				value = ((Boolean) value).booleanValue() ? "1" : "0";
			else if (value instanceof PropertiesEx) {
				PropertiesEx p = (PropertiesEx) value;
				value = p.toString();
			}

			if (getValue(select_stmt, key) == null) {
				// Insert mode
				insert_stmt.setString(1, "bird:" + key);
				insert_stmt.setString(2, value.toString());
				insert_stmt.executeUpdate();
			} else {
				// Update mode
				update_stmt.setString(1, value.toString());
				update_stmt.setString(2, "bird:" + key);
				update_stmt.executeUpdate();
			}
		}

		select_stmt.close();
		insert_stmt.close();
		update_stmt.close();
	}
}
