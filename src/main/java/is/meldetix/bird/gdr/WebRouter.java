/*
 * Adds a gdr_router element to the response XML for the router named by the request parameter
 * 'name', holding its name and one parameter entry per key of its parameter set, each with value,
 * URL-encoded name and mandatory and read-only flags.
 */
package is.meldetix.bird.gdr;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.net.URLEncoder;

import java.util.Enumeration;

import net.gopro.gdr.Parameters;
import net.gopro.gdr.Router;

import org.dom4j.Element;

/**
 * GDR router configuration view page.
 */
public final class WebRouter extends WebElementBase {
	/**
	 * Add information about the router with the name 'name'.
	 *
	 * @param context Web context to fill in.
	 * @exception BirdException Is thrown automatically.
	 */
	public final void doGet(WebContext context) throws BirdException {
		String rname = context.getRequest().getParameter("name");
		Router router = Install.getRouterByName(rname);
		Element r = context.getRootElement().addElement("gdr_router");
		r.addElement("name").addText(rname);
		r.addElement("name_encoded").addText(URLEncoder.encode(rname));
		Parameters p = router.getParameters();
		// Keys are read here and each value is looked up again by name, so entries follow the
		// order of keys().
		Enumeration e = p.keys();
		while(e.hasMoreElements()) {
			String name = (String)e.nextElement();
			Object value = p.get(name);
			Element par = r.addElement("parameter");
			par.addElement("name").addText(name);
			par.addElement("name_encoded").addText(URLEncoder.encode(name));
			// toString needs a non-null value for every listed key.
			par.addElement("value").addText(value.toString());
			// Both flags are written as "1" or "0".
			par.addElement("mandatory").addText(p.isMandatory(name) ? "1" : "0");
			par.addElement("readonly").addText(p.isRO(name) ? "1" : "0");
		}
	}
}
