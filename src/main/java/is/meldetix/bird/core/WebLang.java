/*
 * Copies every key of the Install.lang bundle into a lang element under the root, one child per
 * key named after the key, with the bundle text as content. A POST produces the same output only
 * for the login error page.
 */
package is.meldetix.bird.core;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;

import java.util.Enumeration;

import org.dom4j.Element;

public final class WebLang extends WebElementBase {
    public final void doGet(WebContext context) throws BirdException {
	Element l = context.getRootElement().addElement("lang");
	Enumeration e = Install.lang.getKeys();
	while (e.hasMoreElements()) {
	    String key = (String)e.nextElement();
	    l.addElement(key).addText(Install.lang.getString(key));
	}
    }

    public void doPost(WebContext context) throws BirdException {
	if ("admin/bird_login_error.html".equals(context.getPageName())) {
	    doGet(context);
	}
    }

}
