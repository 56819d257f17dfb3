/*
 * A read-only list of attributes built from a Hashtable's values, copied in the table's
 * enumeration order; a null table gives an empty list. Only index access and length do anything,
 * and every named get, set and remove returns null.
 */
package is.meldetix.xml;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class NamedNodeMapImpl implements NamedNodeMap {
	
	private Vector v = new Vector();
	
	NamedNodeMapImpl(Hashtable h) {
		if (h != null) {
			for (Enumeration e = h.elements(); e.hasMoreElements(); ) {
				v.addElement(e.nextElement());
			}
		}
	}	
	
	public final Node getNamedItem(String name) {
		return null;
	}	

	public final Node setNamedItem(Node arg) throws DOMException {
		return null;
	}	

	public final Node removeNamedItem(String name) throws DOMException {
		return null;
	}

	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to getLength()
	 * - 1.
	 */
	public Node item(int index) {
		return (Node) v.elementAt(index);
	}

	public int getLength() {
		return v.size();
	}

	public Node getNamedItemNS(String namespaceURI, String localName) {
		return null;
	}

	public Node setNamedItemNS(Node arg) throws DOMException {
		return null;
	}

	public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
		return null;
	}
}
