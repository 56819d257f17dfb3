/*
 * Form handler for the readers and writers of routers. The page parameter "type" chooses the side:
 * "reader" means readers, and any other value means writers. An existing reader or writer is found
 * from the request parameters "rname" and "name". When creating, the page lists known IO types
 * whose names end in the proper-cased type, along with all router names. Saving a new one adds it
 * to the router and persists it with router.save. The save and delete actions then redirect to the
 * edit or list page.
 */
package is.meldetix.bird.gdr;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebForm;
import is.meldetix.net.QueryString;
import is.meldetix.net.URLEncoder;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import net.gopro.gdr.IO;
import net.gopro.gdr.IOInfo;
import net.gopro.gdr.Reader;
import net.gopro.gdr.Router;

import org.dom4j.Element;

public final class WebIO extends WebForm {

	/**
	 * The document description is placed after fixed HTML text that serves as its heading.
	 */
	private static final void doIO(IOInfo i, Element root) {
		Element e_io = root.addElement("gdr_io_type");
		e_io.addElement("name").addText(i.getName());
		e_io.addElement("name_encoded").addText(URLEncoder.encode(i.getName()));
		e_io.addElement("description").addText(i.getDescription());

		StringBuffer s = new StringBuffer(512);
		s.append("<br/><br/><b>Document description:</b><br/>");
		s.append(i.getDocumentDesc());
		e_io.addElement("documentdesc").addText(s.toString());
	}
	
	private static final IO getIO(WebContext context) {
		HttpServletRequest req = context.getRequest();
		String rname = req.getParameter("rname");
		String name = req.getParameter("name");
		String type = context.getParameter("type");
		
		// rname must name a loaded router, or the lookup returns null and the next call throws.
		Router router = Install.getRouterByName(rname);
		if (type.equals("reader"))
			return router.getReaders().getReaderByName(name);
		else
			return router.getWriters().getWriterByName(name);
	}
	
	/**
	 * Upper-cases the first character, so "reader" becomes "Reader"; an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	private static final String properCase(String s) {
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}
	
	public final boolean queryOpen(WebContext context, Form data) throws BirdException {
		Element root = context.getRootElement();
		String type = context.getParameter("type");
		if (data.isCreate()) {
			Element e_io_root = root.addElement("gdr_io_types");
			
			Hashtable h = IO.getKnownIOs();
			for (Enumeration e = h.elements(); e.hasMoreElements();) {
				IOInfo i = (IOInfo) e.nextElement();
				String name = i.getName();
				// An IO type named "FileReader" would match type "reader".
				if (name.endsWith(properCase(type)))
					doIO(i, e_io_root);
			}
			
			Element e_routers = root.addElement("gdr_routers");
			for (Iterator i = Install.getRouters().iterator(); i.hasNext();) {
				Router r = (Router) i.next();
				e_routers.addElement("name").addText(r.getName());
			}
		} else {
			IO io = getIO(context);
			// Only the name is loaded into the form; the parameters are shown by WebIOEdit.
			data.put("name", io.getName());
		}
		return true;
	}
	
	public final void doAction(WebContext context, Form data) throws BirdException {
		if (data.getAction().equals("kick")) {
			String type = context.getParameter("type");
			// The cast assumes type is "reader"; only readers can be kicked.
			Reader r = (Reader) getIO(context);
			r.kick();
			// The redirect target is built from the type, e.g. "reader" gives "gdr:readers".
			context.setRedirectPage("gdr:" + type + "s");
		}
	}
	
	public final void doDelete(WebContext context, Form data) throws BirdException {
		try {
			String type = context.getParameter("type");
			String rname = context.getRequest().getParameter("rname");
			Router router = Install.getRouterByName(rname);
			String name = context.getRequest().getParameter("name");
			if (type.equals("reader"))
				router.getReaders().removeReader(name);
			else
				router.getWriters().removeWriter(name);
			// The removal only reaches the router's file through this save.
			router.save();
			
			context.setRedirectPage("gdr:" + type + "s");
		} catch (Exception e) {
			throw new BirdException(e);
		}
	}
	
	public final void doSave(WebContext context, Form data) throws BirdException {
		try {
			String type = context.getParameter("type");
			// The form field "router" holds the router name, while the form field "type" (read
			// below) holds the IO implementation, which differs from the page parameter of the
			// same name.
			String name = data.getString("name");
			String rname = data.getString("router");
			
			if (data.isCreate()) {
				Router router = Install.getRouterByName(rname);
				String io_type = data.getString("type");
				// Choosing "custom" takes the implementation name from the free-text customtype
				// field.
				if (io_type.equals("custom"))
					io_type = data.getString("customtype");
				
				if (type.equals("reader"))
					router.getReaders().addReader(name, io_type);
				else
					router.getWriters().addWriter(name, io_type);
				// Only creation changes the router; saving an existing IO just redirects to its
				// edit page.
				router.save();
			}
			QueryString qs = new QueryString();
			qs.put("name", name);
			qs.put("rname", rname);
			// For a reader this goes to "gdr:readeredit" with name and rname in the query string.
			context.setRedirectPage("gdr:" + type + "edit", qs.toString());
		} catch (Exception e) {
			throw new BirdException(e);
		}
	}
}
