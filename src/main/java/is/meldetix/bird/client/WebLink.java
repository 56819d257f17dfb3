/*
 * Edit form for link entries in bird_page, holding title, parent folder and the link target in
 * name. For a new link, queryOpen prefills the form under the parent named in the query string;
 * when editing, it looks up the parent's title. doSave writes the page and returns to the parent
 * folder.
 */
package is.meldetix.bird.client;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdPage;
import is.meldetix.bird.Field;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.core.WebBirdForm;
import is.meldetix.net.QueryString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class WebLink extends WebBirdForm
{ 
  public WebLink()
  { 
    setTable("bird_page");
    setRedirect("bird:pages");
  	add(new Field("title", true));
  	add(new Field("folder"));
   	add(new Field("name", true));
  }
    
  @Override
  public final boolean queryOpen(WebContext context, Form data) throws BirdException
  {
  	try
  	{
  		Connection dc = (Connection) context.getAttribute("bird.connection");
			super.queryOpen(context, data);
			if (data.isCreate())
			{
				QueryString qs = new QueryString(context.getRequest().getQueryString());
				String pid = qs.get("parent");
				PreparedStatement stmt = dc.prepareStatement("select title from bird_page where id=?");
				stmt.setString(1, pid);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) 
				{
					data.put("folder", pid);
					data.put("parent_title", rs.getString(1));
					data.put("name", "http://");
				}
				rs.close();
				stmt.close();
				return true;
			}	
			else
			{
				// Editing needs an id; without one the form is not opened and the user is sent
				// back to the page list.
				if (!data.getID().equals(""))
				{
					PreparedStatement stmt = dc.prepareStatement("select title from bird_page where id=?");
					stmt.setString(1, data.getString("folder"));
					ResultSet rs = stmt.executeQuery();
					if (rs.next()) data.put("parent_title", rs.getString(1));
					rs.close();
					stmt.close();
					return true;
				}
				else
				{
					context.setRedirectPage("bird:pages");
					return false;
				}	
			} 
  	}
  	catch (SQLException e)
  	{
  		throw new BirdException(e);
  	}
  }
  @Override
	public final void doSave(WebContext context, Form data) 
    throws BirdException
	{
  	// parent_title is a display value only, so it is removed before the form values go into the
  	// page.
  	data.remove("parent_title");
  	
  	BirdDatabase db = context.getSession().getDatabase();
		BirdPage page;
		if (data.isCreate())
		{
			page = db.createPage();
		}
		else
		{
			page = db.getPageByID(data.getID());
		}
		page.put(data.getHashtable());
		page.save();
    // The redirect opens the folder the saved link belongs to, read back from the page after
    // saving.
    String folder = (String) page.get("folder");
		context.setRedirectPage("bird:pages", "id=" + folder);
	}
}
