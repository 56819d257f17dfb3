/*
 * Reads records from an XML document: open parses the document at the "url" parameter and selects
 * the nodes matching the XPath in "path", and each getRecord call turns the next selected element
 * into one record. For each inherited field, the value is taken from a constant or from the child
 * element named after the field, converted by field type, and stored under the field's alias. open
 * must run before getRecord, because the node iterator is only set there.
 */
package is.meldetix.datapump;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XMLDataSource extends DataSourceImpl {
	private Iterator iterator;
	
	/**
	 * The default is the locale's short date style; open swaps in a SimpleDateFormat when a
	 * "dateformat" pattern parameter is given, and both are lenient.
	 */
	protected DateFormat dateformat = DateFormat.getDateInstance(DateFormat.SHORT);
	protected DateFormat timeformat;

	public XMLDataSource() {
		super();
		dateformat.setLenient(true);
		timeformat = DateFormat.getTimeInstance(DateFormat.SHORT);
		timeformat.setLenient(true);
	}

	public void open() throws DataException {
		try {
			String url = param.getProperty("url");
			String path = param.getProperty("path");
			if (url == null) throw new DataException("url parameter not specified");
			if (path == null) throw new DataException("path parameter not specified");
			
			String df = param.getProperty("dateformat");
			if (df != null) {
				dateformat = new SimpleDateFormat(df);
				dateformat.setLenient(true);
			}

			SAXReader reader = new SAXReader();
			// With external entities off, the parser does not load entity content from outside the
			// document.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = reader.read(url);
			// The selected nodes are held here and consumed one per getRecord call, so a second
			// open starts over from the first node.
			iterator = doc.selectNodes(path).iterator();
		} catch (Exception e) {
			throw new DataException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public boolean getRecord(Hashtable h) throws DataException {
		try {
			// Returning false marks the end of the records; the Hashtable is left untouched.
			if (!iterator.hasNext()) return false;
			Element r = (Element)iterator.next();
			Enumeration e = fields.elements();
			while (e.hasMoreElements()) {
				Field f = (Field)e.nextElement();
				String alias = f.getAliasOrName();
				Object value = null;
				if (f instanceof ConstantField) {
					value = ((ConstantField)f).getValue();
				} else {
					// A field whose child element is missing is read as empty.
					Element n = r.element(f.getName());
					String s = n == null ? "" : n.getText();
					if (f.getType() == Field.INTEGER) {
						// Text that is not an integer throws NumberFormatException, which passes
						// through without being wrapped in DataException.
						if (!s.equals("")) value = new Integer(s);
					} else if (f.getType() == Field.DOUBLE) {
						if (!s.equals("")) {
							// A decimal comma is accepted, e.g. "3,5" becomes 3.5.
							s = s.replace(',', '.');
							value = new Double(s);
						} else
							value = null;
					} else if (f.getType() == Field.DATE) {
						if (!s.equals("")) value = dateformat.parse(s); else value = null;
					} else if (f.getType() == Field.TIME) {
						if (!s.equals("")) value = timeformat.parse(s); else value = null;
					} else
						value = s;
				}
				// Empty INTEGER, DOUBLE, DATE and TIME values stay null and leave the alias out of
				// the record; string fields still store "".
				if (value != null) h.put(alias, value);
			}
			return true;
		} catch (ParseException e) {
			throw new DataException(e);
		}
	}
}
