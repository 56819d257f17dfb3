package is.meldetix.bird.client;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.Field;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.core.WebBirdForm;
import is.meldetix.bird.core.WebMenuEdit;
import is.meldetix.util.Util;
import is.meldetix.xml.HtmlConverter;
import is.meldetix.xml.ParseException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;

/**
 * WebElement. Web element that edits pagetypes.
 */
public final class WebPageType
	extends WebBirdForm
{
	/****************************************************************
	 * Constructors
	 ****************************************************************/
	/**
	 * Construct a new WebElement.
	 */
	public WebPageType()
	{
		// init
		setTable("bird_pagetype");
		setRedirect("bird:pagetypes");

		// add fields
		add(new Field("name", true));
		add(new Field("head"));
		add(new Field("body"));
		// The VECTOR fields are multi-valued lists filled from the elements, templates and roles
		// added in doXML.
		add(new Field("templates", Field.VECTOR));
		add(new Field("elements", Field.VECTOR));
		add(new Field("lists", Field.VECTOR));
		add(new Field("lifetime", Field.INTEGER));
		add(new Field("seqname"));
		add(new Field("folder"));
		add(new Field("role"));
	}

	/****************************************************************
	 * Methods and properties
	 ****************************************************************/
	// add content of internal table to xml
	static final void addElementsXML(WebContext context)
		throws BirdException
	{
		try
		{
			// get connection and root element
			Connection dc = (Connection)context.getAttribute(
				"bird.connection");
			Element root = context.getRootElement();

			// retrieve data and populate xml
			Element elements = root.addElement("bird_elements");
			PreparedStatement stmt = dc.prepareStatement("select name,role " +
				"from bird_element where (isprivate is null or isprivate='0') " +
				"order by name");
			ResultSet rd = stmt.executeQuery();
			try
			{
				while (rd.next())
				{
					String name = rd.getString(1);
					String role = rd.getString(2);
					if (role == null)
					{
						role = "";
					}
					if (role.equals("") || context.isUserInRole(role))
					{
						// add element
						elements.addElement("name").addText(name);
					}
				}
			}
			finally
			{
				rd.close();
				stmt.close();
			}
		}
		catch (SQLException e)
		{
			// translate exception
			throw new BirdException(e);
		}
	}

	// add content of internal table to xml
	static final void addTemplatesXML(WebContext context)
		throws BirdException
	{
		try
		{
			// get connection and root element
			Connection dc = (Connection)context.getAttribute(
				"bird.connection");
			Element root = context.getRootElement();

			// retrieve data and populate xml
			Element templates = root.addElement("bird_templates");
			PreparedStatement stmt = dc.prepareStatement("select name,role " +
				"from bird_template where (isprivate is null or " +
				"isprivate='0') order by name");
			ResultSet rd = stmt.executeQuery();
			try
			{
				while (rd.next())
				{
					String name = rd.getString(1);
					String role = rd.getString(2);
					if (role == null)
					{
						role = "";
					}
					if (role.equals("") || context.isUserInRole(role))
					{
						// add element
						templates.addElement("name").addText(name);
					}
				}
			}
			finally
			{
				rd.close();
				stmt.close();
			}
		}
		catch (SQLException e)
		{
			// translate exception
			throw new BirdException(e);
		}
	}

	/**
	 * Modifies the xml document.
	 *
	 * @param context The context.
	 * @param data The form data.
	 *
	 * @throws is.meldetix.bird.BirdException On application error.
	 */
	protected final void doXML(WebContext context, Form data)
		throws BirdException
	{
		super.doXML(context, data);

		// get xml setup
		Element root = context.getRootElement();

		// add elements and templates
		addElementsXML(context);
		// Both lists are added after the form XML so the page type editor can offer them as
		// choices.
		addTemplatesXML(context);

		// add roles
		WebMenuEdit.doRoles(context);

		// add folders list
		Connection dc = (Connection)context.getAttribute(
			"bird.connection");
		// Folders are listed from the root, with nothing preselected.
		WebEditPage.doFolders(context, dc,
			root.addElement("bird_folders"), "", "");
	}

	/**
	 * Initializes the data for the opened webpage.
	 *
	 * @param context The context.
	 * @param data The form data.
	 *
	 * @return True if data ok and visitors are allowed.
	 *
	 * @throws is.meldetix.bird.BirdException On application error.
	 */
	public final boolean queryOpen(WebContext context, Form data)
		throws BirdException
	{
		// call superclass
		super.queryOpen(context, data);
		try
		{
			// init new pagetype
			if (data.isCreate())
			{
				// A new page type starts with the body text bundled with this class.
				data.put("body", Util.getResourceString(this, "files/body.html"));
			}
			return true;
		}
		catch (IOException e)
		{
			throw new BirdException(e);
		}
	}

	/**
	 * Validates and converts the data for the saved webpage.
	 *
	 * @param context The context.
	 * @param data The form data.
	 *
	 * @return True if data ok.
	 *
	 * @throws is.meldetix.bird.BirdException On application error.
	 */
	public final boolean querySave(WebContext context, Form data)
		throws BirdException
	{
		// call superclass
		if (!super.querySave(context, data))
		{
			return false;
		}
		try
		{
			// process head
			String head = data.getString("head");
			// Head and body are both run through the HTML converter and saved in its output form;
			// a parse error leaves the form unsaved with the parser's message.
			HtmlConverter h = new HtmlConverter();
			StringReader in = new StringReader(head);
			StringWriter out = new StringWriter(head.length());
			h.parse(in, out);
			data.put("head", out.toString());

			// process body
			String body = data.getString("body");
			in = new StringReader(body);
			out = new StringWriter(body.length());
			h.parse(in, out);
			data.put("body", out.toString());

			return true;
		}
		catch (ParseException e)
		{
			data.setMessage(e.getDetailedMessage());
			return false;
		}
		catch (IOException e)
		{
			throw new BirdException(e);
		}
	}

	/**
	 * Deletes the opened webpage.
	 *
	 * @param context The context.
	 * @param data The form data.
	 *
	 * @throws is.meldetix.bird.BirdException On database error.
	 */
	public final void doDelete(WebContext context, Form data)
		throws BirdException
	{
		// delete from database
		super.doDelete(context, data);
		// The cache is cleared after both delete and save so page rendering picks up the changed
		// type.
		BirdDatabase db = context.getSession().getDatabase();
		db.clearCache();
	}

	/**
	 * Saves the opened webpage to database.
	 *
	 * @param context The context.
	 * @param data The form data.
	 *
	 * @throws is.meldetix.bird.BirdException On database error.
	 */
	public final void doSave(WebContext context, Form data)
		throws BirdException
	{
		// save to database
		super.doSave(context, data);
		BirdDatabase db = context.getSession().getDatabase();
		db.clearCache();
	}
}
