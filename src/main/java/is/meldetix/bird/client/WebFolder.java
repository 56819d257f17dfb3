/*
 * Edit form for folder rows in bird_page, with title, parent folder, role lists and a visible
 * flag. For a new folder, queryOpen prepares the form under the parent given in the query string;
 * for an existing one, it looks up the parent's title. doXML adds the role lists the form offers.
 * doSave writes the page and pushes the folder's web roles down to its pages and files. doDelete
 * removes a folder only when nothing points to it. All database work uses the connection stored
 * under bird.connection, and SQLExceptions are rethrown as BirdException.
 */
package is.meldetix.bird.client;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdPage;
import is.meldetix.bird.BirdSession;
import is.meldetix.bird.Field;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.core.BirdUtil;
import is.meldetix.bird.core.WebBirdForm;
import is.meldetix.bird.core.WebMenuEdit;
import is.meldetix.net.QueryString;
import is.meldetix.util.HashMapEx;
import is.meldetix.util.UID;
import is.meldetix.xml.XMLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;

public final class WebFolder extends WebBirdForm
{ 
  public WebFolder()
  { 
    setTable("bird_page");
    setRedirect("bird:pages");
  	add(new Field("title", true));
  	add(new Field("folder"));
   	add(new Field("role", Field.VECTOR));
   	add(new Field("visible", Field.BOOLEAN));
   	add(new Field("webrole", Field.VECTOR));
  }
    
  /**
   * Counts rows of the given table whose folder column equals folder, and returns 0 when the query
   * yields no row. The table name is joined into the SQL text, and here it only ever receives the
   * fixed names passed by canDeleteFolder.
   */
  private static final int getFolderCount(Connection dc, String table, String folder) throws SQLException
  {
  	int count = 0;
		PreparedStatement stmt = dc.prepareStatement("select count(*) from " + table + " where folder=?");
		stmt.setString(1, folder);
		ResultSet rd = stmt.executeQuery();
		try
		{
		  if (rd.next()) count = rd.getInt(1);
		}
		finally 
		{ 
			rd.close(); 
			stmt.close(); 
		}  
		return count;
  }
  
  /**
   * A folder may be deleted only when no page and no file points to it. For example, one child
   * page and zero files gives a count of 1 and blocks the delete.
   */
  private static final boolean canDeleteFolder(String id, Connection dc) throws SQLException
  {
  	int count = getFolderCount(dc, "bird_page", id) + getFolderCount(dc, "bird_file", id);
  	return count==0;
  }
  
  @Override
  public void doDelete(WebContext context, Form data) throws BirdException
  {    
    try
    {
    	String id = data.getID();
    	// Without an id there is nothing to delete, so the user goes straight back to the page
    	// list.
    	if (id.equals("")) 
    	{
    		context.setRedirectPage("bird:pages");
    	}
    	else
    	{
	  		if (canDeleteFolder(id, (Connection) context.getAttribute("bird.connection")))
	  		{
		      super.doDelete(context, data);
		  		context.setRedirectPage("bird:pages", "id=&reload=true");
	  		}
	  		else
	  		{
	  			// A folder that still holds pages or files is kept, and a message is added to the
	  			// XML for the view to show.
	  			Element root = context.getRootElement();
	        Element mroot = root.addElement("message");
	        mroot.addText(Install.lang.getString("folder_delete_fail"));	
	  		}		    	
    	}
    }
    catch (SQLException e)
		{
    	throw new BirdException(e);
		}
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
					// Folder and parent title are set only when the parent id matches a row; an
					// unknown or missing parent leaves them unset.
					data.put("folder", pid);
					data.put("parent_title", rs.getString(1));
				}
				rs.close();
				stmt.close();
				// New folders start visible whether or not the parent was found.
				data.put("visible", "1");
				return true;
			}	
			else
			{
				// Editing needs an id; without one the form is not opened and the user is sent to
				// the page list.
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
  protected final void doXML(WebContext context, Form data) throws BirdException
  {
    super.doXML(context, data);
    Element root = context.getRootElement(); 
    WebMenuEdit.doRoles(context);
  	BirdSession session = context.getSession();
    XMLUtil.toXML(root, "web_roles", session.getRealm().getRoles());
  }
  
  @Override
	public final void doSave(WebContext context, Form data) throws BirdException
	{
  	try
  	{
	  	// parent_title is only shown on the form, so it is dropped before the form values are
	  	// copied into the page.
	  	data.remove("parent_title");
	  	
	  	BirdDatabase db = context.getSession().getDatabase();
	  	String id = data.getID();
			BirdPage page;
			if (data.isCreate())
			{
				page = db.createPage();
				// A new folder gets a fresh UID here, so the same id serves the role updates and
				// the redirect below.
				id = UID.getUID();
				page.put("id", id);
			}
			else
			{
				page = db.getPageByID(data.getID());
			}
			page.put(data.getHashtable());
			page.save();
			
			Connection c = (Connection) context.getAttribute("bird.connection");
			// Only after the page is saved are the web roles collected for this folder id written
			// to the pages and files under it.
			HashMapEx roles = BirdUtil.getAllWebRolesForFolder(c, id);
			BirdUtil.updatePageRoles(c, id, roles);
			BirdUtil.updateFileRoles(c, id, roles);
			
			context.setRedirectPage("bird:pages", "id=" + id + "&reload=true");
  	}
  	catch (SQLException e)
  	{
  		throw new BirdException(e);
  	}
	}
 
}
