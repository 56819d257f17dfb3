/*
 * Writes the data target class names of is.meldetix.datapump as XML under a given element;
 * addTypes is shared with WebDataSources, which passes its own list and element name, so both
 * lists take the same shape.
 */
package is.meldetix.bird.datapump;

import org.dom4j.Element;

/**
 * The data target types of is.meldetix.datapump, offered beside the router writers.
 */
public final class WebDataTargets {
	private static final String[] types = {
		"SQLDataTarget", "StoredProcedureTarget", "TextDataTarget", "EmailDataTarget",
		"WebServiceDataTarget", "NullDataTarget", "GoProExchangeDataTarget", "NotesDataTarget"
	};

	/**
	 * Adds &lt;datatarget_types&gt;&lt;type&gt;&lt;classname/&gt;&lt;/type&gt;*.
	 */
	public static final void doTypes(Element root) {
		addTypes(root.addElement("datatarget_types"), types);
	}

	static final void addTypes(Element list, String[] types) {
		for (int i = 0; i < types.length; i++) {
			// Each short name gets the package prefix, so "NullDataTarget" becomes
			// is.meldetix.datapump.NullDataTarget.
			list.addElement("type").addElement("classname").addText("is.meldetix.datapump." + types[i]);
		}
	}
}
