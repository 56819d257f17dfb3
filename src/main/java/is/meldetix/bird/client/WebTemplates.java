package is.meldetix.bird.client;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.bird.core.BirdUtil;

/**
 * Returns a list of all templates.
 */
public final class WebTemplates
	extends WebElementBase
{
	// -------------------------------------------------------------------------
	// constructors
	// -------------------------------------------------------------------------
	/**
	 * Construct a new WebElement.
	 */
	public WebTemplates()
	{ }

	// -------------------------------------------------------------------------
	// methods and properties
	// -------------------------------------------------------------------------
	/**
	 * Gets templates.
	 *
	 * @param context The context.
	 *
	 * @throws is.meldetix.bird.BirdException On bird error.
	 */
	public final void doGet(WebContext context)
		throws BirdException
	{
		// Lists every template sorted by name; isprivate is selected with the rest, and no role
		// column is read.
		BirdUtil.view_generateXML(context,
			"isprivate,id,name,modified", "bird_template", null, "name");
	}
}
