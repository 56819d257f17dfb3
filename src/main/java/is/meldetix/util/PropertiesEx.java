/*
 * A Properties subclass that loads "name=value" entries from one string and writes them back as
 * CRLF-terminated lines.
 */
package is.meldetix.util;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

@SuppressWarnings("serial")
public final class PropertiesEx extends Properties {
	
	public PropertiesEx() {
		super();
	}
	
	public PropertiesEx(String s) {
		super();
		load(s);
	}
 
	public final void load(String s) {
		load(s, "\r\n");
	}

	public final void load(Properties p) {
		// Because propertyNames includes keys from p's defaults, those default values are copied
		// as ordinary entries.
		Enumeration e=p.propertyNames();
		while (e.hasMoreElements()) {
			String key=(String)e.nextElement();
			put(key, p.getProperty(key));
		}
	}
	
	public final void load(String s, String delimeter) {
		if (s!=null) {
			StringTokenizer st=new StringTokenizer(s, delimeter);
			while (st.hasMoreElements()) {
				String name=st.nextToken();
				String value="";
				int i=name.indexOf('=');
				if (i>-1) {
					// Only the first '=' splits, so "url=a=b" stores key "url" and value "a=b".
					// The key is trimmed but the value is not, and a line without '=' maps to "".
					value=name.substring(i+1);
					name=name.substring(0, i).trim();
				}
				put(name, value);
			}
		}
	}
	
	public static final String toString(Properties p) {
		StringBuffer s=new StringBuffer(p.size()*32);
		Enumeration e=p.propertyNames();
		while (e.hasMoreElements()) {
			String key=(String)e.nextElement();
			s.append(key);
			s.append('=');
			// The output uses one "key=value" CRLF line per property, which load(String) can read
			// back.
			s.append(p.getProperty(key));
			s.append('\r');
			s.append('\n');
		}
		return s.toString();
	}
 
	public final String toString() {
		return toString(this);
	}
}
