/*
 * Form handler behind the component list: saving installs the component class typed into the form,
 * and deleting uninstalls the component whose bird_comp row matches the form id.
 */
package is.meldetix.bird.core;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdSession;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebForm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Perform operations on component objects.
 * Supports create/update/delete.
 */
public final class WebComponent extends WebForm
{
	/** {@inheritDoc} */
	public final void doSave(WebContext context,Form data) throws BirdException
	{
		try
		{
			// The class name is trimmed before installing. Any exception becomes a form error, and
			// the method returns before a redirect is set.
			context.getSession().installComponent(data.getString("classname").trim());
		}
		catch(Exception e)
		{
			data.setError("Error installing component: "+e.getMessage());
			e.printStackTrace();
			return;
		}
		// "s=true" is passed only after a successful install.
		context.setRedirectPage("bird:componentlist","s=true");
	}

	/** {@inheritDoc} */
	public final void doDelete(WebContext context,Form data) throws BirdException
	{
		try
		{
			BirdSession session=context.getSession();
			Connection dc=(Connection)context.getAttribute("bird.connection");
			// Looks up the class name by the form id through the bird.connection attribute, before
			// anything is uninstalled.
			PreparedStatement stmt=dc.prepareStatement("select classname from bird_comp where id=?");
			stmt.setString(1,data.getID());
			ResultSet rd=stmt.executeQuery();
			try
			{
				if(rd.next())
				{
					String classname=rd.getString(1);
					session.uninstallComponent(classname);
					// Install.uninstall deletes the core admin pages, including the component
					// list, so uninstalling Install is followed at once by installing it again.
					if(classname.equals(Install.class.getName()))
						// Re-install bird components
						session.installComponent(classname);
				}
				// The redirect is set even when no row matched the id.
				context.setRedirectPage("bird:componentlist");
			}
			finally
			{
				rd.close();
				stmt.close();
			}
		}
		catch(Exception ex){throw new BirdException(ex);}

	}
}
