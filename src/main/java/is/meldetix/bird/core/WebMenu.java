/*
 * Adds a bird_menu element to the root and, when the request carries an id parameter, records it
 * as the expand attribute; no menu rows are read here.
 */
package is.meldetix.bird.core;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public final class WebMenu extends WebElementBase {
    public final void doGet(WebContext context) throws BirdException {
        HttpServletRequest req = context.getRequest();
	Element root = context.getRootElement();
	Element menu = root.addElement("bird_menu");
	String id = req.getParameter("id");
	if (id != null) {
	    menu.addAttribute("expand", id);
	}

    }

}
