package is.meldetix.bird.gdr;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebForm;
import is.meldetix.net.QueryString;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import net.gopro.gdr.IO;
import net.gopro.gdr.Parameter;
import net.gopro.gdr.Parameters;
import net.gopro.gdr.Router;

import org.dom4j.Element;

/**
 * Editing GDR reader and writer parameters. Contains the form for adding or editing parameters.
 */
public final class WebParam extends WebForm {
	/**
	 * Get an IO object instance from a router.
	 *
	 * @param router Router containing the IO.
	 * @param name Name of the IO object.
	 * @param type Type of the IO (reader or writer).
	 * @return IO object instance.
	 */
	private static final IO getIO(Router router, String name, String type) {
		// Any type other than 'reader' is treated as a writer.
		if(type.equals("reader")) {
			return(router.getReaders().getReaderByName(name));
		} else {
			return(router.getWriters().getWriterByName(name));
		}
	}
	/**
	 * Creates the XML for the parameter selector. The XML contains a selection of known parameters.
	 * The request should contain 'parent', 'type' and 'rname'.
	 *
	 * @param context Current Web context instance.
	 * @param data Form data.
	 * @exception BirdException Is thrown automatically.
	 */
	@Override
	protected void doXML(WebContext context, Form data) throws BirdException {
		// The base form writes its XML first, and the list of known parameters is appended after
		// it.
		super.doXML(context, data);

		HttpServletRequest req = context.getRequest();
		String rname = req.getParameter("rname");
		Router router = Install.getRouterByName(rname);
		String parent = req.getParameter("parent");
		String type = req.getParameter("type");
		Element eroot = context.getRootElement().addElement("gdr_parameters");
		Enumeration e;
		// The known parameters of the parent reader or writer are offered as choices, each with
		// its name and description.
		if(type.equals("reader"))
			e = router.getReaders().getReaderByName(parent).getKnownParameters().elements();
		else
			e = router.getWriters().getWriterByName(parent).getKnownParameters().elements();

		while(e.hasMoreElements()) {
			Parameter p = (Parameter)e.nextElement();
			Element ep = eroot.addElement("parameter");
			ep.addElement("name").addText(p.getName());
			ep.addElement("description").addText(p.getDescription());
		}
	}
	/**
	 * Initialise the form. The request should contain 'parent', 'type' and 'rname'.
	 *
	 * @param context Current Web context instance.
	 * @param data Form data.
	 * @return    Opened form returns True.
	 * @exception BirdException Is thrown automatically.
	 */
	public final boolean queryOpen(WebContext context, Form data) throws BirdException {
		HttpServletRequest req = context.getRequest();
		String rname = req.getParameter("rname");
		Router router = Install.getRouterByName(rname);
		String parent = req.getParameter("parent");
		String type = req.getParameter("type");
		data.put("parent", parent);
		data.put("type", type);
		data.put("rname", rname);
		// Only an edit loads the current value and description. A new parameter starts with just
		// parent, type and router name.
		if (data.isEdit()) {
			String name = req.getParameter("name");
			data.put("name", name);
			IO io = getIO(router, parent, type);
			// The current value is read from the IO's parameters under the requested name.
			data.put("value", io.getParameters().getString(name));
			Hashtable h;
			if(type.equals("reader"))
				h = router.getReaders().getReaderByName(parent).getKnownParameters();
			else
				h = router.getWriters().getWriterByName(parent).getKnownParameters();
			// A description is filled in only when the name is one of the known parameters. Custom
			// names get none.
			Parameter p = (Parameter)h.get(name);
			if (p != null) {
				data.put("description", p.getDescription());
			}
		}
		return(true);
	}
	/**
	 * Perform removal of a parameter. Redirects to the view.
	 *
	 * @param context Current Web context instance.
	 * @param data Form data.
	 * @exception BirdException Is thrown automatically.
	 */
	public final void doDelete(WebContext context, Form data) throws BirdException {
		try {
			// Delete takes its values from the request parameters, not from the form data.
			HttpServletRequest req = context.getRequest();
			String rname = req.getParameter("rname");
			Router router = Install.getRouterByName(rname);
			String parent = req.getParameter("parent");
			String type = req.getParameter("type");
			String name = req.getParameter("name");
			Parameters p = null;
			if(type.equals("reader"))
				p = router.getReaders().getReaderByName(parent).getParameters();
			else
				p = router.getWriters().getWriterByName(parent).getParameters();
			// The parameter is removed and the router saved before the redirect, so the change is
			// stored before the edit page is shown again.
			p.remove(name);
			router.save();
			QueryString qs = new QueryString();
			qs.put("name", parent);
			qs.put("rname", rname);
			context.setRedirectPage("gdr:" + type + "edit", qs.toString());
		} catch (Exception e) {
			throw new BirdException(e);
		}
	}
	/**
	 * Perform the actual save. Redirects to the view.
	 *
	 * @param context Current Web context instance.
	 * @param data Form data.
	 * @exception BirdException Is thrown automatically.
	 */
	public final void doSave(WebContext context, Form data) throws BirdException {
		try {
			String rname = data.getString("rname");
			Router router = Install.getRouterByName(rname);
			String parent = data.getString("parent");
			String name = data.getString("name");
			String customname = data.getString("customname");
			Parameters p = null;
			// A non-empty custom name overrides the selected name, which allows parameters outside
			// the known set.
			if (!customname.equals(""))
				name = customname;
			String value = data.getString("value");
			String type = data.getString("type");
			if(type.equals("reader"))
				p = router.getReaders().getReaderByName(parent).getParameters();
			else
				p = router.getWriters().getWriterByName(parent).getParameters();
			// The value is stored under the chosen name, and the router is then saved.
			p.put(name, value);
			router.save();
			QueryString qs = new QueryString();
			qs.put("name", parent);
			qs.put("rname", rname);
			// The redirect returns to the parent's edit page, e.g. 'gdr:writeredit' with
			// name=<parent> and the router name.
			context.setRedirectPage("gdr:" + type + "edit", qs.toString());
		} catch (Exception e) {
			throw new BirdException(e);
		}
	}
}
