package is.meldetix.bird.gdr;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.Field;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebForm;
import is.meldetix.net.URLEncoder;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import net.gopro.gdr.Parameter;
import net.gopro.gdr.Parameters;
import net.gopro.gdr.Router;

import org.dom4j.Element;

/**
 * GDR router configuration edit page.
 */
public final class WebRouterEdit extends WebForm {
	public WebRouterEdit() {
		// name is the only field registered with the form.
		add(new Field("name", true));
	}
	/**
	 * Provide an XML selector with known parameters.
	 *
	 * @param context Current Web context instance.
	 * @param data Form data.
	 * @exception BirdException Is thrown automatically.
	 */
	@Override
	protected void doXML(WebContext context, Form data) throws BirdException {
		// The base form output comes first; the known-parameter list is added after it under
		// gdr_parameters.
		super.doXML(context, data);

		Element eroot = context.getRootElement().addElement("gdr_parameters");
		Enumeration e = Router.getKnownParameters().elements();

		while(e.hasMoreElements()) {
			Parameter p = (Parameter)e.nextElement();
			Element ep = eroot.addElement("parameter");
			ep.addElement("name").addText(p.getName());
			ep.addElement("description").addText(p.getDescription());
		}
	}
	/**
	 * Fill in the form. The router name is obtained from the request parameter 'rname'.
	 *
	 * @param context Current Web context instance.
	 * @param data Form data.
	 * @exception BirdException Is thrown automatically.
	 */
	public final boolean queryOpen(WebContext context, Form data) throws BirdException {
		HttpServletRequest req = context.getRequest();
		String rname = req.getParameter("rname");
		Router router = Install.getRouterByName(rname);
		Parameters pm = router.getParameters();
		// The router name is kept in the form because doSave reads it from the field "router", not
		// from the request.
		data.put("router", rname);
		if (data.isEdit()) {
			String name = data.getID();
			Object value = pm.get(name);
			data.put("name", name);
			data.put("value", value.toString());
			// Default for a parameter absent from the known list; an exact name match below
			// replaces it.
			data.put("description", "custom value");
			Enumeration e = Router.getKnownParameters().elements();
			Parameter p;
			while(e.hasMoreElements()) {
				p = (Parameter)e.nextElement();
				if(name.equals(p.getName())) {
					data.put("description", p.getDescription());
					// Stops at the first known parameter with the same name.
					break;
				}
			}
		}
		return(true);
	}
	/**
	 * Perform removal of a parameter. Redirects to view page.
	 *
	 * @param context Current Web context instance.
	 * @param data Form data.
	 * @exception BirdException Is thrown automatically.
	 */
	public final void doDelete(WebContext context, Form data) throws BirdException {
		try {
			HttpServletRequest req = context.getRequest();
			String rname = req.getParameter("rname");
			Router router = Install.getRouterByName(rname);
			// The parameter id comes from the form, and the router is saved at once.
			router.removeParameter(data.getID());
			router.save();
			context.setRedirectPage("gdr:router", "name=" + URLEncoder.encode(rname));
		} catch(Exception e) {
			throw new BirdException(e);
		}
	}
	/**
	 * Perform an action. Currently, the only action is 'reload'.
	 * Reload redirects back to the router edit page.
	 *
	 * @param context Current Web context instance.
	 * @param data Form data.
	 * @exception BirdException Is thrown automatically.
	 */
	public final void doAction(WebContext context, Form data) throws BirdException {
		try {
			// Any action other than reload does nothing and sets no redirect.
			if(data.getAction().equals("reload")) {
				HttpServletRequest req = context.getRequest();
				String rname = req.getParameter("rname");
				context.setRedirectPage("gdr:editrouter", "rname=" + URLEncoder.encode(rname));
			}
		} catch(Exception e) {
			throw new BirdException(e);
		}
	}
	/**
	 * Perform the actual operation. When saved, redirects to the view page.
	 *
	 * @param context Current Web context instance.
	 * @param data Form data.
	 * @exception BirdException Is thrown automatically.
	 */
	public final void doSave(WebContext context, Form data) throws BirdException {
		try {
			String rname = data.getString("router");
			Router router = Install.getRouterByName(rname);
			String name = data.getString("name");
			String customname = data.getString("customname");
			String value = data.getString("value");
			// A non-empty customname overrides the name picked from the list; for example name
			// "timeout" with customname "retry" sets "retry".
			if(!customname.equals(""))
				name = customname;
			router.setParameter(name, value);
			router.save();
			// Redirects with the router name from the form, URL-encoded for the query string.
			context.setRedirectPage("gdr:router", "name=" + URLEncoder.encode(rname));
		} catch (Exception e) {
			throw new BirdException(e);
		}
	}
}
