package is.meldetix.bird.gdr;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;

import java.util.Enumeration;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Filling in the dictionary for a GDR site.
 */
public final class WebLang extends WebElementBase {
	/**
	 * Fill in the dictionary for the language.
	 *
	 * @param context Web context to fill in.
	 * @exception BirdException Is thrown automatically.
	 */
	public final void doGet(WebContext context) throws BirdException {
		// An existing /data/lang element is reused, so the entries are added to it rather than to
		// a second 'lang' element.
		Node node = context.getRootElement().selectSingleNode("/data/lang");
        Element l;
        if(node != null)
            l = (Element)node;
        else
		    l = context.getRootElement().addElement("lang");
		// Each key becomes a child element named after the key and holding its text, so every key
		// must be a valid XML element name.
		Enumeration e = Install.lang.getKeys();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			l.addElement(key).addText(Install.lang.getString(key));
		}
	}
}
