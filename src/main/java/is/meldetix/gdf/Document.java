package is.meldetix.gdf;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Named values for one document. Null values are never stored, so get() returning null means the
 * name is absent.
 */
public final class Document {
	private final Hashtable h = new Hashtable();

	/**
	 * These SimpleDateFormat instances are static and shared, and SimpleDateFormat is not
	 * thread-safe, so every parse and format holds the lock of df_iso.
	 */
	private static final DateFormat df_iso = new SimpleDateFormat("yyyyMMdd");
	private static final DateFormat dtf_iso = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
	private static final DateFormat tf_iso = new SimpleDateFormat("'T'HHmmss");

	public final void put(String name, Object obj) {
		if (obj != null) h.put(name, obj);
	}

	public final void clear() {
		h.clear();
	}

	public final void put(Hashtable t) {
		Enumeration e = t.keys();
		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();
			Object value = t.get(name);
			if (value != null) h.put(name, value);
		}
	}

	public final Object get(String name) {
		return h.get(name);
	}

	public final String getString(String name) {
		return (String)h.get(name);
	}

	public final Hashtable getHashtable() {
		return h;
	}

	/**
	 * Only the first child of each item is read. "number" becomes an Integer, or a Double when it
	 * has a fraction, and "datetime" is read in the form addObject wrote it: yyyyMMdd'T'HHmmss as
	 * a Timestamp, 'T'HHmmss as a Time, else a yyyyMMdd date. Any other child keeps its text, and
	 * an item with no child is ignored.
	 */
	public final void put(Element doc) {
		Iterator i = doc.selectNodes("item").iterator();
		while (i.hasNext()) {
			Element item = (Element)i.next();
			String name = item.attributeValue("name");
			List items = item.elements();
			if (items.size() > 0) {
				Element e = (Element)items.get(0);
				String ename = e.getName();
				Object value = e.getText();
				if (ename.equals("number"))
					value = (value.toString().indexOf('.') == -1) ? (Object)new Integer(value.toString()) : (Object)new Double(value.toString());
				else if (ename.equals("datetime")) {
					String s = value.toString();
					try {
						synchronized (df_iso) {
							if (s.startsWith("T"))
								value = new Time(tf_iso.parse(s).getTime());
							else if (s.indexOf('T') != -1)
								value = new Timestamp(dtf_iso.parse(s).getTime());
							else
								value = df_iso.parse(s);
						}
					} catch (ParseException ex) {
						// items with an unreadable date are skipped
						continue;
					}
				}
				h.put(name, value);
			}
		}
	}

	private static final String getType(Object obj) {
		if (obj instanceof Date) return "datetime";
		if (obj instanceof Integer) return "number";
		if (obj instanceof Double) return "number";
		return "text";
	}

	private static final void addItem(Element item, String type, Object obj) {
		item.addElement(type).addText(obj.toString());
	}

	/**
	 * Timestamp and Time are checked before Date because both are Date subclasses. For example, a
	 * Timestamp becomes "20240131T093000", while a plain Date becomes "20240131".
	 */
	private final void addObject(Element item, Object obj) {
		if (obj instanceof Timestamp) {
			synchronized (df_iso) {
				obj = dtf_iso.format((Date)obj);
			}
			addItem(item, "datetime", obj);
		} else if (obj instanceof Time) {
			synchronized (df_iso) {
				obj = tf_iso.format((Date)obj);
			}
			addItem(item, "datetime", obj);
		} else if (obj instanceof Date) {
			synchronized (df_iso) {
				obj = df_iso.format((Date)obj);
			}
			addItem(item, "datetime", obj);
		} else if ((obj instanceof Integer) || (obj instanceof Double))
			addItem(item, "number", obj);
		else
			addItem(item, "text", obj);
	}

	@SuppressWarnings("unchecked")
	final Element addElement(Element root) {
		Element doc = root.addElement("document");
		Enumeration it = h.keys();
		while (it.hasMoreElements()) {
			String name = (String)it.nextElement();
			Object obj = h.get(name);
			if (obj != null) {
				Element item = doc.addElement("item");
				item.addAttribute("name", name);
				// The body value is wrapped in <html> and parsed as XML. If it is not
				// well-formed, the stack trace is printed and the body is written as the text of
				// the html element.
				if (name.equals("body")) {
					String body = "<html>"+obj+"</html>";
					try {
						org.dom4j.Document html = DocumentHelper.parseText(body);
						item.add(html.getRootElement());
					} catch (DocumentException e) {
						e.printStackTrace();
						item.addElement("html").addText(obj.toString());
					}
				} else if (obj instanceof Vector) {
					Vector v = (Vector)obj;
					if (!v.isEmpty()) {
						// The list element is named after the type of the first element only, for
						// example "numberlist", even if later elements have other types.
						String type = getType(v.firstElement());
						Element list = item.addElement(type+"list");
						Enumeration e = v.elements();
						while (e.hasMoreElements()) addObject(list, e.nextElement());
					}
				} else
					addObject(item, obj);
			}
		}
		return(doc);
	}
}
