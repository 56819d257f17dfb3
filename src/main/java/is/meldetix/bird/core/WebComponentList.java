/*
 * Lists component rows by passing the column list, the bird_comp table, null and name to
 * BirdUtil.view_generateXML.
 */
package is.meldetix.bird.core;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;

public final class WebComponentList extends WebElementBase {
    public final void doGet(WebContext context) throws BirdException {
	BirdUtil.view_generateXML(context, "classname,id,name,version", "bird_comp", null, "name");
    }

}
