/*
 * Lists the element definitions from bird_element, with isprivate, id, name and classname, ordered
 * by name.
 */
package is.meldetix.bird.client;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.bird.core.BirdUtil;

public final class WebElements extends WebElementBase {
    public final void doGet(WebContext context) throws BirdException {
        BirdUtil.view_generateXML(context, "isprivate,id,name,classname", "bird_element", null, "name");
    }
}
