package is.meldetix.bird.client;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.net.QueryString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;

/**
 * Page. Web element that moves a webpage up or down in a folder.
 */
public final class WebMove
	extends WebElementBase
{
	// -------------------------------------------------------------------------
	// private
	// -------------------------------------------------------------------------
	// call min or max function and return its value
	private static final int callFunc(Connection c, String func, String folder)
		throws SQLException
	{
		// Stays 0 when no row comes back; with SQL min or max the one row holds null on an empty
		// folder, which getInt also reads as 0.
		int i = 0;

		// create query
		PreparedStatement pstmt = c.prepareStatement("select " + func +
			"(sort) from bird_page where folder=?");
		pstmt.setString(1, folder);

		// read and store result
		ResultSet rs = pstmt.executeQuery();
		if (rs.next())
		{
			// The caller compares this to the page's own sort, so top and bottom moves return
			// early when the page already holds the extreme value.
			i = rs.getInt(1);
		}
		rs.close();
		pstmt.close();
		// return result
		return i;
	}

	private static final void updatePage(WebContext context, String id,
		int sort)
		throws SQLException, BirdException
	{
		// The same connection doMove read with, taken from the context attribute, so the update
		// runs on that connection.
		Connection c = (Connection)context.getAttribute("bird.connection");
		HttpServletRequest req = context.getRequest();

		// update database
		PreparedStatement pstmt = c.prepareStatement("update bird_page set " +
			"sort=?,modified=?,modified_by=? where id=?");
		pstmt.setInt(1, sort);
		// Every sort change also stamps the modified time and the remote user as modifier.
		pstmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		pstmt.setString(3, req.getRemoteUser());
		pstmt.setString(4, id);
		pstmt.executeUpdate();
		pstmt.close();
	}

	// -------------------------------------------------------------------------
	// public
	// -------------------------------------------------------------------------
	/**
	 * Moves a webpage within its folder.
	 *
	 * @param context The context.
	 *
	 * @throws is.meldetix.bird.BirdException On bird error.
	 */
	public void doGet(WebContext context)
		throws BirdException
	{
		try
		{
			Connection c = (Connection)context.getAttribute("bird.connection");
			HttpServletRequest req = context.getRequest();
			QueryString qs = new QueryString(req.getQueryString());

			// get query string data
			String dir = qs.get("dir");
			String id = qs.get("id");

			// read from table
			PreparedStatement pstmt = c.prepareStatement("select folder,sort" +
				" from bird_page where id=?");
			pstmt.setString(1, id);
			ResultSet rs = pstmt.executeQuery();
			// An unknown id redirects to the root page list and changes nothing.
			if (!rs.next())
			{
				// page not found, redirect to list
				context.setRedirectPage("bird:pages");
				rs.close();
				pstmt.close();
				return;
			}
			String folder = rs.getString(1);
			int sort = rs.getInt(2);
			rs.close();
			pstmt.close();

			// we now know the pages folder, so set redirect
			context.setRedirectPage("bird:pages", "id=" + folder);

			// process
			if (dir.equals("top"))
			{
				// get min value
				int x = callFunc(c, "min", folder);
				if (x == sort)
				{
					// already top page
					return;
				}

				// set new sort
				sort = x - 1;
			}
			else if (dir.equals("bottom"))
			{
				// get max value
				int x = callFunc(c, "max", folder);
				if (x == sort)
				{
					// already bottom page
					return;
				}

				// set new sort
				sort = x + 1;
			}
			else
			{
				String order = "asc";
				// Any dir other than top, bottom or down counts as up; the query order decides
				// which neighbour comes before the page.
				if (dir.equals("down"))
				{
					// sort in descending order
					order = "desc";
				}

				// read all pages and stop at "id"
				pstmt = c.prepareStatement("select role,id,sort from " +
					"bird_page where folder=? and (isprivate is null or " +
					"isprivate='0') order by sort " + order);
				pstmt.setString(1, folder);

				// we read the page we previously found and keep
				// in prev_id, prev_sort
				String prev_id = "";
				int prev_sort = 0;
				String role;
				String curr_id;
				int curr_sort;
				rs = pstmt.executeQuery();
				while (rs.next())
				{
					// check if page visible
					role = rs.getString(1);
					if (role != null && !role.equals("") &&
						!context.isUserInRole(role))
					{
						continue;
					}

					// populate vars
					curr_id = rs.getString(2);
					curr_sort = rs.getInt(3);

					// did we find page?
					if (!curr_id.equals(id))
					{
						// no, store data and iterate
						prev_id = curr_id;
						prev_sort = curr_sort;
						continue;
					}
					else
					{
						// did we find page on top?
						if (prev_id.equals(""))
						{
							// yes, return
							rs.close();
							pstmt.close();
							return;
						}

						// update page above with the current sort and
						// use previous page's sort
						updatePage(context, prev_id, curr_sort);
						sort = prev_sort;
					}
					// Stops at the page; if it is never found, sort keeps its read value and the
					// final update rewrites it unchanged.
					break;
				}
				rs.close();
				pstmt.close();
			}

			// update chosen page
			updatePage(context, id, sort);
		}
		catch (SQLException e)
		{
			// translate exception
			throw new BirdException(e);
		}
	}
}
