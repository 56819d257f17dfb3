package is.meldetix.bird.client;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.Field;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElement;
import is.meldetix.bird.core.WebBirdForm;
import is.meldetix.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * WebElement. Web element that creates new parts of the CMS (elements).
 */
public final class WebNewElement
	extends WebBirdForm
{
	/****************************************************************
	 * Variables and constants
	 ****************************************************************/
	private static final List elements = new ArrayList();

	static {
		// The short names offered for new elements; each is turned into a class name by putting
		// "is.meldetix.bird.Web" in front.
		elements.add("DateInfo");
		elements.add("Error");
		elements.add("List");
		elements.add("Menu");
		elements.add("NotesSession");
		elements.add("NotesView");
		elements.add("PageIndex");
		elements.add("PageInfo");
		elements.add("QueryString");
		elements.add("RSS");
		elements.add("Search");
		elements.add("Server");
		elements.add("SQLForm");
		elements.add("SQLQuery");
		elements.add("User");
	}

	/****************************************************************
	 * Constructors
	 ****************************************************************/
	/**
	 * Construct a new WebElement.
	 */
	public WebNewElement()
	{
		// init members
		setTable("bird_element");
		setRedirect("bird:elements");

		// add fields
		add(new Field("name", true));
		add(new Field("classname", true));
	}

	/****************************************************************
	 * Methods and properties
	 ****************************************************************/
	/**
	 * Modifies the xml document.
	 *
	 * @param context The context.
	 * @param data The form data.
	 *
	 * @throws is.meldetix.bird.BirdException On application error.
	 */
	protected void doXML(WebContext context, Form data)
		throws BirdException
	{
		super.doXML(context, data);

		// insert list of elements
		Element root = context.getRootElement();
		Element es = root.addElement("elements");
		Iterator i = elements.iterator();
		while (i.hasNext())
		{
			String name = (String)i.next();
			String value = "is.meldetix.bird.Web" + name;
			Element e = es.addElement("element");
			e.addElement("name").addText(name);
			e.addElement("value").addText(value);
			// check description for element
			try
			{
				// Instantiated only to read its description; a class that fails to load or has no
				// description just gets no description nodes.
				WebElement el = (WebElement)Class.forName(value).newInstance();
				String desc = el.getDescription();
				e.addElement("description").addText(desc);
				e.addElement("description_encoded").addText(
					Util.escapeMarkupAttribute(desc));
			}
			catch (Exception ex)
			{
				// ignore the exception
			}
		}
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
		// set default values
		data.put("classname", "is.meldetix.bird.Web" +
			elements.get(0));

		// call superclass
		return super.queryOpen(context, data);
	}

	/**
	 * Validates the data for the saved webpage.
	 *
	 * @param context The context.
	 * @param data The form data.
	 *
	 * @return True if data ok and visitors are allowed.
	 *
	 * @throws is.meldetix.bird.BirdException On bird error.
	 */
	public final boolean querySave(WebContext context, Form data)
		throws BirdException
	{
		// call superclass
		if (!super.querySave(context, data))
		{
			return false;
		}

		// check classname
		String classname = data.getString("classname");
		try
		{
			// A class name is accepted only if the class loads and a no-argument instance can be
			// made; any failure marks the field in error.
			Class.forName(classname).newInstance();
		}
		catch (Exception e)
		{
			data.setError("classname");
			return false;
		}

		return true;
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
		BirdDatabase db = context.getSession().getDatabase();
		// Cleared after the delete so cached element data does not outlive the row.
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
		// clear the type attribute
		data.remove("type");

		// save to database
		super.doSave(context, data);
		BirdDatabase db = context.getSession().getDatabase();
		db.clearCache();
	}
}
