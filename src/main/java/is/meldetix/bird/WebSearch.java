/*
 * Handles a POSTed search. The search parameter is matched as a substring of each visible page's
 * body text, title or description, leaving out pages whose names start with admin/. Hits are
 * appended as page elements under bird_search. An absent or empty search adds nothing. Each page
 * date is given as ISO text, and in a text attribute it is formatted with the dateformat pattern
 * or else the short default date format.
 */
package is.meldetix.bird;

import is.meldetix.util.Util;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
* XML interface to search the pages
*/

public final class WebSearch extends WebElementBase
{
	@Override
	public final void doPost(WebContext context) throws BirdException
	{
		Element root=context.getRootElement();
		HttpServletRequest req=context.getRequest();
		String search=req.getParameter("search");
		int max=context.getParameterInt("max");
		String order=context.getParameter("order");
		
		if (search==null || search.equals("")) return;
		
		Connection c=(Connection)context.getAttribute("bird.connection");
		StringBuffer s=new StringBuffer("select title,name,pagedate,description from bird_page where type='PAGE' and visible='1' and not (name like 'admin/%') and (textbody like ? or title like ? or description like ?)");
		// The order parameter is appended as the ORDER BY clause; without it the row order is left
		// to the database.
		if (order!=null) s.append(" order by "+order);
		try
		{
			PreparedStatement stmt=c.prepareStatement(s.toString());
			try
			{
				stmt.setMaxRows(max);
				// Searching bird binds %bird% to all three placeholders, matching it anywhere in
				// any of the three columns.
				String like="%"+search+"%";
				stmt.setString(1,like);
				stmt.setString(2,like);
				stmt.setString(3,like);
				
				Element r=root.addElement("bird_search");
				r.addAttribute("search",search);
				
				ResultSet rs=stmt.executeQuery();
				try
				{
					DateFormat df=DateFormat.getDateInstance(DateFormat.SHORT);
					String dateformat=context.getParameter("dateformat");
					if (dateformat!=null) df=new SimpleDateFormat(dateformat);
					
					while (rs.next())
					{
						Element item=r.addElement("page");
						item.addElement("title").addText(rs.getString(1));
						item.addElement("name").addText(rs.getString(2));
						Date d=rs.getDate(3);
						if (d!=null)
						{
							Element date=item.addElement("date");
							date.addText(Util.dateToISO(d));
							date.addAttribute("text",df.format(d));
						}
						String desc=rs.getString(4);
						if (desc!=null) item.addElement("description").addText(desc);
					}
				}
				finally
				{
					rs.close();
				}
			}
			finally
			{
				stmt.close();
			}
		}
		catch (SQLException e)
		{
			throw new BirdException(e);
		}
	}
}
