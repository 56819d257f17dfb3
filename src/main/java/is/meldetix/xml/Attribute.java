package is.meldetix.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * Attribute of a NodeTag. The value is stored already escaped and mapped, and is written back as
 * is between the quote character it was read with.
 */
final class Attribute extends NodeEx implements Attr {

	private String name;
	private String value;
	private char stringchar;
	private NodeTag parent;

	public Attribute(NodeTag parent, String name, char stringchar, String value, java.util.Vector map) {
		this.parent = parent;
		this.name = name;
		this.stringchar = stringchar;
		// Heuristic. If input has ampersand '&', then we replace them by '&amp;'
		// if they don't look like entity references.
		int p = value.indexOf('&');
		if (p > -1) {
			// A single ';' anywhere leaves every '&' alone: "a&b" becomes "a&amp;b", but "a&b;c"
			// is kept unchanged.
			if (value.indexOf(';') == -1)
				value = replace(value, "&", "&amp;"); // no entities found
		}

		if (map != null) {
			// Mapping runs after the ampersand step, so map prefixes are matched against the
			// escaped text.
			this.value = doMapping(map, parent.getTagName(), name, value);
		} else {
			this.value = value;
		}
	}

	/**
	 * The first entry whose tag and attribute match (ignoring case) and whose prefix starts the
	 * value wins. The prefix is searched in the lowercased value, so it only matches when given in
	 * lower case: {"a","href","/old/","/new/"} turns "/OLD/page" into "/new/page".
	 */
	private static final String doMapping(java.util.Vector map, String tag, String attribute, String value) {
		String result = value;
		for (int i = 0; i < map.size(); i++) {
			String[] entry = (String[])map.elementAt(i);
			if (tag.equalsIgnoreCase(entry[0]) && attribute.equalsIgnoreCase(entry[1])) {
				int pos = value.toLowerCase().indexOf(entry[2]);
				// Only a match at position 0 counts; otherwise the next entry is tried.
				if (pos == 0) {
					result = entry[3] + value.substring(entry[2].length());
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Emits name="value" with no escaping, so the value must not contain the stored quote
	 * character.
	 */
	public final void write(java.io.Writer out) throws java.io.IOException {
		out.write(name);
		out.write("=");
		out.write(stringchar);
		out.write(value);
		out.write(stringchar);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Node#getNodeType()
	 */
	@Override
	public short getNodeType() {
		return Node.ATTRIBUTE_NODE;
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Node#setUserData(java.lang.String, java.lang.Object, org.w3c.dom.UserDataHandler)
	 */
	@Override
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		// User data lives on the owning element, so an attribute and its element share keys.
		return parent.setUserData(key, data, handler);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Attr#getName()
	 */
	@Override
	public final String getName() {
		return name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Attr#getValue()
	 */
	@Override
	public final String getValue() {
		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Attr#getSpecified()
	 */
	@Override
	public final boolean getSpecified() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Attr#getOwnerElement()
	 */
	@Override
	public Element getOwnerElement() {
		return parent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Attr#setValue(java.lang.String)
	 */
	@Override
	public void setValue(String value) throws DOMException {
		// Stored as given; the ampersand step and mapping from the constructor are not applied
		// here.
		this.value = value;
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Attr#isId()
	 */
	@Override
	public final boolean isId() {
		return false;
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Attr#getSchemaTypeInfo()
	 */
	@Override
	public TypeInfo getSchemaTypeInfo() {
		return parent.getSchemaTypeInfo();
	}	
}
