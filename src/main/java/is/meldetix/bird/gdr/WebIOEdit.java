/*
 * Renders one reader or writer of a router for its edit page. It shows the router name and the
 * IO's name, implementation type and side, with URL-encoded copies of the names. Each parameter is
 * listed with read-only and mandatory flags. Parameters whose key starts with "error " go instead
 * into a separate errors list.
 */
package is.meldetix.bird.gdr;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.net.URLEncoder;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import net.gopro.gdr.IO;
import net.gopro.gdr.Parameters;
import net.gopro.gdr.Router;

import org.dom4j.Element;

public final class WebIOEdit extends WebElementBase {
	
	private static final String properCase(String s) {
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}
	
	public final void doGet(WebContext context) throws BirdException {
		HttpServletRequest req = context.getRequest();
		String rname = req.getParameter("rname");
		String name = req.getParameter("name");
		String type = context.getParameter("type");
		
		IO io;
		// As in WebIO, "reader" picks the readers and any other type picks the writers; an unknown
		// router or IO name makes the later calls throw.
		Router router = Install.getRouterByName(rname);
		if (type.equals("reader"))
			io = router.getReaders().getReaderByName(name);
		else
			io = router.getWriters().getWriterByName(name);
		
		Element root = context.getRootElement();
		
		// Router
		Element g = root.addElement("gdr");
		g.addElement("name").addText(rname);
		g.addElement("name_encoded").addText(URLEncoder.encode(rname));
		
		// IO
		Element r = g.addElement("gdr_io");
		r.addElement("name").addText(name);
		r.addElement("name_encoded").addText(URLEncoder.encode(name));
		r.addElement("type").addText(io.getType());
		r.addElement("iotype").addText(type);
		
		// Parameters
		Element pr = r.addElement("parameters");
		
		Element err = root.addElement("errors");
		
		Parameters params = io.getParameters();
		for (Enumeration e = params.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String value = params.getString(key);
			// A key "error connect" with value "timeout" becomes the error text "error connect:
			// timeout".
			if (key.startsWith("error ")) {
				err.addElement("error").addText(key + ": " + value);
			} else {
				Element p = pr.addElement("parameter");
				p.addElement("name").addText(key);
				p.addElement("name_encoded").addText(URLEncoder.encode(key));
				p.addElement("value").addText(value);
				// Each flag is written as "1" or "0" for the page template.
				p.addElement("readonly").addText(params.isRO(key) ? "1" : "0");
				p.addElement("mandatory").addText(params.isMandatory(key) ? "1" : "0");
			}
		}
	}
	
}
