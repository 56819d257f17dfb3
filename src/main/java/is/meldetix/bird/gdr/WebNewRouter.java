package is.meldetix.bird.gdr;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebForm;
import is.meldetix.net.URLEncoder;

/**
 * GDR router configuration new page. Asks for the name of the new router.
 */
public final class WebNewRouter extends WebForm {
	/**
	 * Create the new router.
	 *
	 * @param context The current Web context instance.
	 * @param data Form data.
	 * @exception BirdException Is thrown automatically.
	 */
	public final void doSave(WebContext context, Form data) throws BirdException {
		try {
			String name = data.getString("name");
			// Any exception during creation is wrapped in BirdException, and then no redirect is
			// set.
			Install.createRouter(name);
			// The name is URL-encoded because it travels in the query string of the router page.
			context.setRedirectPage("gdr:router", "name=" + URLEncoder.encode(name));
		} catch(Exception e) {
			throw new BirdException(e);
		}
	}
}
