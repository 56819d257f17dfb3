package is.meldetix.bird.client;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.bird.core.BirdUtil;

/**
 * Returns a list of all pagetypes.
 */
public final class WebPageTypes
	extends WebElementBase
{
	/**
	 * Construct a new WebElement.
	 */
	public WebPageTypes()
	{ }

	/****************************************************************
	 * Methods and properties
	 ****************************************************************/
	/**
	 * Gets pagetypes.
	 *
	 * @param context The context.
	 *
	 * @throws is.meldetix.bird.BirdException On bird error.
	 */
	public final void doGet(WebContext context)
		throws BirdException
	{
		// Lists every page type sorted by name; the isprivate and role columns go into the XML
		// along with the data.
		BirdUtil.view_generateXML(context,
			"isprivate,role,id,name", "bird_pagetype", null, "name");
	}
}
