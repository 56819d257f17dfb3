package is.meldetix.bird;

import is.meldetix.net.QueryString;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Controller for a web form.
 * 
 */
public class WebForm extends WebElementBase {

	private String name = "";
	protected Hashtable fields = new Hashtable();

	public void add(Field field) {
		fields.put(field.getName(), field);
	}
	
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Called to save changes.
	 * @param context Context
	 * @param data Data (new values)
	 * @throws BirdException
	 */
	public void doSave(WebContext context, Form data) throws BirdException {
	}

	/**
	 * Called to delete data.
	 * @param context Context
	 * @param data Data
	 * @throws BirdException
	 */
	public void doDelete(WebContext context, Form data) throws BirdException {
	}

	/**
	 * Called to fill data when opening.
	 * @param context Context
	 * @param data Data
	 * @return True if the form data should be written to the document.
	 * @throws BirdException 
	 */
	public boolean queryOpen(WebContext context, Form data) 
	throws BirdException {
		return true;
	}

	/**
	 * Called to query need for save.
	 * @param context Context
	 * @param data Data
	 * @return True if the data is valid and should be saved.
	 * @throws BirdException 
	 */
	public boolean querySave(WebContext context, Form data) 
	throws BirdException {
		return data.validateAndConvert(fields, context);
	}

	/**
	 * With "action" in the query, doAction handles it; otherwise the mode is open when an id is
	 * present and create when not, switched to delete or edit by flags.
	 */
	public void doGet(WebContext context) throws BirdException {
		Form data = new Form(name);
		try {
			HttpServletRequest req = context.getRequest();
			QueryString qs = new QueryString(req.getQueryString());
			data.setID(qs.get("id"));
			String action = qs.get("action");
			// Relies on QueryString returning "" for a missing key.
			if (!action.equals("")) {
				data.setAction(action);
				doAction(context, data);
				// A redirect set by the handler ends the request before any XML is written.
				if (context.getRedirectURL() != null)
					return;
			} else {
				data.setAction("create");
				if (!data.getID().equals(""))
					data.setAction("open");
				// Delete runs before edit, so a query carrying both flags deletes first and,
				// without a redirect, then shows edit.
				if (qs.contains("delete")) {
					data.setAction("delete");
					doDelete(context, data);
					if (context.getRedirectURL() != null)
						return;
				}
				if (qs.contains("edit"))
					data.setAction("edit");
			}
			if (queryOpen(context, data)) {
				doXML(context, data);
			}
		} finally {
			// The form is recycled on every path, including early returns and exceptions.
			data.recycle();
		}
	}

	public void doAction(WebContext context, Form data) throws BirdException {
	}

	protected void doXML(WebContext context, Form data) throws BirdException {
		data.toXML(context.getRootElement(), fields);
	}

	/**
	 * Parses the posted form; a present id means edit, and the explicit create or edit flags win
	 * over that.
	 */
	public void doPost(WebContext context) throws BirdException {
		try {
			HttpServletRequest req = context.getRequest();
			QueryString qs = new QueryString(req.getQueryString());
			Form data = new Form(name, req);
			try {
				data.setAction("create");
				data.setID(qs.get("id"));
				if (!data.getID().equals(""))
					data.setAction("edit");
				if (qs.contains("create"))
					data.setAction("create");
				else if (qs.contains("edit"))
					data.setAction("edit");
				// When validation fails the form is written back, presumably with errors; a save
				// without a redirect also writes it back.
				if (querySave(context, data)) {
					// No errors occurred
					doSave(context, data);
					if (context.getRedirectURL() != null)
						return;
				}
				doXML(context, data);
			} finally {
				data.recycle();
			}
		} catch (IOException e) {
			throw new BirdException(e);
		}
	}

}
