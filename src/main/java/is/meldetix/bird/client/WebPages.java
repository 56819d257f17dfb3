package is.meldetix.bird.client;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.bird.core.BirdUtil;
import is.meldetix.net.QueryString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.dom4j.Element;

/**
 * Web element that lists the pages and files of a folder.
 */
public final class WebPages
	extends WebElementBase
{
	// -------------------------------------------------------------------------
	// public
	// -------------------------------------------------------------------------
	/**
	 * Gets webpages.
	 *
	 * @param context The context.
	 *
	 * @throws is.meldetix.bird.BirdException On bird error.
	 */
	public final void doGet(WebContext context)
		throws BirdException
	{
		try
		{
			// get xml setup
			Element root = context.getRootElement();
			QueryString qs = new QueryString(
				context.getRequest().getQueryString());

			// get query string data
			String id = qs.get("id");			// page id
			String reload = qs.get("reload");
			// A non-empty reload value is passed through into the XML unchanged.
			if (!reload.equals(""))
			{
				root.addElement("reload").addText(reload);
			}

			// get folder name
			String folder = "";	// default to root
			// No id or an empty id both mean the root folder, which has an empty title.
			if (id == null)
			{
				// same as root
				id = "";
			}
			if (!id.equals(""))
			{
				// get connection
				Connection dc = (Connection)context.getAttribute(
					"bird.connection");

				// we have a folder, get
				PreparedStatement stmt = dc.prepareStatement("select title from" +
					" bird_page where id=?");
				stmt.setString(1, id);
				ResultSet rs = stmt.executeQuery();
				if (rs.next())
				{
					// get folder title
					folder = rs.getString(1);
				}
				rs.close();
				stmt.close();
			}

			// populate
			Element f = root.addElement("bird_folder");
			f.addElement("id").addText(id);
			f.addElement("name").addText(folder);
			Hashtable key = new Hashtable();
			key.put("folder", id);
			// Pages are listed in sort order, the same order WebMove changes, and files by name.
			BirdUtil.view_generateXML(context,
				"isprivate,role,name,title,pagetype,id,modified_by,modified,type," +
				"sort,status,visible", "bird_page", key, "sort");
			BirdUtil.view_generateXML(context,
				"isprivate,role,id,name,filename,modified_by,modified,type," +
				"pfilename,pwidth,pheight", "bird_file", key, "name");
		}
		catch (SQLException e)
		{
			// translate exception
			throw new BirdException(e);
		}
	}
}
