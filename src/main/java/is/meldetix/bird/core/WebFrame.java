/*
 * Adds a target element to the page's root XML naming the frame request parameter, or
 * bird_main.html when that parameter is missing or empty.
 */
package is.meldetix.bird.core;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;

import org.dom4j.Element;

public class WebFrame extends WebElementBase {

    public WebFrame() {
    }

    @Override
	public void doGet(WebContext context) throws BirdException {
		String frame = context.getRequest().getParameter("frame");
		Element root = context.getRootElement();
		if (frame != null && !"".equals(frame)) {
			root.addElement("target").setText(frame);
		} else {
			root.addElement("target").setText("bird_main.html");
		}
	}
}
