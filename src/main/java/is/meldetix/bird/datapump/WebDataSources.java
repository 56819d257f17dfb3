package is.meldetix.bird.datapump;

import org.dom4j.Element;

/**
 * The data source types of is.meldetix.datapump, offered beside the router readers.
 */
public final class WebDataSources {
	private static final String[] types = {
		"SQLDataSource", "TextDataSource", "XMLDataSource", "NullDataSource",
		"GoProExchangeDataSource", "NotesDataSource"
	};

	/**
	 * Adds &lt;datasource_types&gt;&lt;type&gt;&lt;classname/&gt;&lt;/type&gt;*.
	 */
	public static final void doTypes(Element root) {
		// Shares WebDataTargets.addTypes, so each name here also gets the is.meldetix.datapump
		// package prefix.
		WebDataTargets.addTypes(root.addElement("datasource_types"), types);
	}
}
