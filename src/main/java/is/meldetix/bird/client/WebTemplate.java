/*
 * Edits rows of the bird_template table through the inherited form workflow, where name is
 * required and type and body are plain fields. Before a save, querySave wraps the body in one root
 * element and parses it, so a body that is not well-formed XML is refused and the parser's message
 * is shown on the form. Both save and delete clear the session database's cache after the
 * superclass call, and a save with the _open flag set then redirects into editing the saved
 * template.
 */
package is.meldetix.bird.client;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.Field;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.core.WebBirdForm;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * WebElement. Web element that edits templates.
 */
public final class WebTemplate
	extends WebBirdForm
{
	// -------------------------------------------------------------------------
	// constructors
	// -------------------------------------------------------------------------
	/**
	 * Construct a new WebElement.
	 */
	public WebTemplate()
	{
		// init
		setTable("bird_template");
		setRedirect("bird:templates");

		// add fields
		add(new Field("name", true));
		add(new Field("type"));
		add(new Field("body"));
	}

	// -------------------------------------------------------------------------
	// methods and properties
	// -------------------------------------------------------------------------
	// check the record
	public final boolean querySave(WebContext context, Form data)
		throws BirdException
	{
		if (!super.querySave(context, data))
		{
			// check failed in superclass
			return false;
		}

		try
		{
			// parse xml
			String body = data.getString("body");
			StringBuffer s = new StringBuffer(body.length() + 256);
			// The DOCTYPE declares the nbsp entity so that bodies using &nbsp; can parse.
			s.append("<!DOCTYPE stylesheet [");
			s.append("<!ENTITY nbsp \"&#160;\">");
			s.append("]>");
			// The wrapper root lets a body with several top-level elements parse as one document,
			// and it declares the xsl and bird prefixes the body may use.
			s.append("<bird_root");
			s.append(" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"");
			s.append(" xmlns:bird=\"http://www.vendor.example/bird\"");
			s.append('>');
			s.append(body);
			s.append("</bird_root>");
			DocumentHelper.parseText(s.toString());
			return true;
		}
		catch (DocumentException e)
		{
			// get detailed message
			String msg = e.getMessage();
			// When a nested exception is present, its message replaces the outer one.
			Throwable t = e.getNestedException();
			if (t != null)
			{
				msg = t.getMessage();
			}
			data.setMessage(msg);
			return false;
		}
	}

	// delete record from database
	public final void doDelete(WebContext context, Form data)
		throws BirdException
	{
		super.doDelete(context, data);
		BirdDatabase db = context.getSession().getDatabase();
		db.clearCache();
	}

	// save record to database
	public final void doSave(WebContext context, Form data)
		throws BirdException
	{
		boolean open = data.getBoolean("_open");
		super.doSave(context, data);
		BirdDatabase db = context.getSession().getDatabase();
		db.clearCache();
		// Only a save with _open set gets this redirect, which opens the saved record by its ID.
		if (open)
		{
			// go to template editing
			context.setRedirectPage("bird:template", "edit&id=" +
				data.getID());
		}
	}
}
