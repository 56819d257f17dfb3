/*
 * Holds an ordered list of Document objects and converts it to and from XML. parse reads the first
 * "document" element under the root into a new Document and appends it. toString writes every
 * Document in list order under a "gdf" root with version "1.0".
 */
package is.meldetix.gdf;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class GDF {
	private final List list = new ArrayList();

	public final void parse(String gdf) throws DocumentException {
		Reader r = new StringReader(gdf);
		SAXReader reader = new SAXReader();
		try {
			// External entities are turned off before reading, so the parser does not load entity
			// content from outside the string.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		InputSource source = new InputSource(r);

		org.dom4j.Document document = reader.read(source);
		Element root = document.getRootElement();
		// Only the first "document" child is read; if there is none, this is null and the put call
		// below fails with a NullPointerException.
		Element e_doc = root.element("document");
		Document d = new Document();
		d.put(e_doc);
		add(d);
	}

	public final Document addDocument() {
		Document doc = new Document();
		add(doc);
		return doc;
	}

	public final void add(Document doc) {
		list.add(doc);
	}

	public final Document getFirstDocument() {
		// Throws IndexOutOfBoundsException when no Document has been added.
		return (Document)list.get(0);
	}

	public final String toString() {
		org.dom4j.Document document = DocumentHelper.createDocument();
		Element root = document.addElement("gdf");
		root.addAttribute("version", "1.0");
		Iterator i = list.iterator();
		while (i.hasNext()) {
			Document doc = (Document)i.next();
			// Each Document appends its own "document" element to the root.
			doc.addElement(root);
		}
		return(document.asXML());
	}
}
