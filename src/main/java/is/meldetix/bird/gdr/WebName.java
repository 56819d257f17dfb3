package is.meldetix.bird.gdr;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebForm;
import is.meldetix.net.QueryString;

import javax.servlet.http.HttpServletRequest;

import net.gopro.gdr.Router;

/**
 * Changing the name of a GDR object (reader or writer) or the name of the router itself.
 */
public final class WebName extends WebForm {
	/**
	 * Initialise the edit form. The request should contain an 'rname', 'type' and 'name' parameter.
	 *
	 * @param context Current Web context instance.
	 * @param data Form to fill in.
	 * @return		Opened forms return True.
	 * @exception BirdException Is thrown automatically.
	 */
	public final boolean queryOpen(WebContext context, Form data) throws BirdException {
		HttpServletRequest req = context.getRequest();
		String rname = req.getParameter("rname");
		String type = req.getParameter("type");
		String name = req.getParameter("name");
		// Without a 'name', the form edits the router's own name, so the router name fills both
		// name fields.
		if ((name == null) || name.equals(""))
			name = rname;
		data.put("name", name);
		// 'old_name' keeps the name as opened, so doSave can still find the object after the user
		// edits 'name'.
		data.put("old_name", name);
		data.put("type", type);
		data.put("router", rname);
		return(true);
	}
	/**
	 * Perform the actual renaming operation. Redirect to view page.
	 * Form data should contain an 'old_name', 'name', 'router' and 'type' parameter.
	 *
	 * @param context Current Web context instance.
	 * @param data Form data.
	 * @exception BirdException Is thrown automatically.
	 */
	public final void doSave(WebContext context, Form data) throws BirdException {
		try {
			String type = data.getString("type");
			String old_name = data.getString("old_name");
			String name = data.getString("name");
			String rname = data.getString("router");
			Router router = Install.getRouterByName(rname);
			// An empty type renames the router through Install. 'reader' renames a reader, and any
			// other type is treated as a writer.
			if(type.equals(""))
				Install.changeName(old_name, name);
			else {
				if(type.equals("reader"))
					router.getReaders().setReaderName(old_name, name);
				else
					router.getWriters().setWriterName(old_name, name);
			}
			router.save();
			QueryString qs = new QueryString();
			qs.put("name", name);
			// For example, type 'reader' gives 'gdr:readeredit'. Router renames go to 'gdr:router'
			// instead, with only the new name and no 'rname'.
			String page = "gdr:" + type + "edit";
			if(type.equals(""))
				page = "gdr:router";
			else
				qs.put("rname", rname);
			context.setRedirectPage(page, qs.toString());
		} catch(Exception e) {
			throw new BirdException(e);
		}
	}
}
