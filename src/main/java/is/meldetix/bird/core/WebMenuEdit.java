/*
 * Edits rows of the bird_menu table through the WebBirdForm base, with name and url declared with
 * the true flag and role and icon without it. After a save the form redirects to bird:menulist.
 * Its XML output is extended with the roles the current user holds.
 */
package is.meldetix.bird.core;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdSession;
import is.meldetix.bird.Field;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;

import org.dom4j.Element;

public final class WebMenuEdit extends WebBirdForm {
    public WebMenuEdit() {
        super();
        setTable("bird_menu");
        setRedirect("bird:menulist");
        add(new Field("name", true));
        add(new Field("url", true));
        add(new Field("role"));
        add(new Field("icon"));

    }

    /**
     * Adds a bird_roles element listing, as role/name children, only those realm roles for which
     * context.isUserInRole is true.
     */
    public final static void doRoles(WebContext context) throws BirdException {
        Element root = context.getRootElement();
        Element r = root.addElement("bird_roles");
	BirdSession session = context.getSession();
	String[] roles = session.getRealm().getRoles();
	for (int i=0; i<roles.length; i++) {
	    String name = roles[i];
	    if (context.isUserInRole(name)) {
		Element s = r.addElement("role");
		s.addElement("name").addText(name);
	    }
	}
    }

    /**
     * The base form's XML is written first, and the role list is appended after it.
     */
    protected void doXML(WebContext context, Form data) throws BirdException {
        super.doXML(context, data);
	doRoles(context);
    }

}
