package is.meldetix.bird.gdr;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.net.QueryString;
import is.meldetix.net.URLEncoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import net.gopro.gdr.Router;

import org.dom4j.Element;

/**
 * List of all GDR routers (and DATAPUMP routers).
 */
public final class WebRouters extends WebElementBase {
	/**
	 * Add all routers to XML document. A delete can be processed this way if the request 'delete' is present.
	 *
	 * @param context Current Web context instance.
	 * @exception BirdException Is thrown when SQL operations fail.
	 */
	public final void doGet(WebContext context) throws BirdException {
		try {
			HttpServletRequest req = context.getRequest();
			QueryString qs = new QueryString(req.getQueryString());
			// A query string containing 'delete' removes the router named by 'name' and redirects
			// back to this list instead of rendering it.
			if(qs.contains("delete")) {
				String name = qs.get("name");
				Install.deleteRouter(name);
				context.setRedirectPage("gdr:routers");
			} else {
				// Routers from Install are listed first with type 'router'. Datapump rows follow
				// with type 'datapump' and their id.
				Element r = context.getRootElement().addElement("gdr_routers");
				Iterator i = Install.getRouters().iterator();
				while(i.hasNext()) {
					Router router = (Router)i.next();
					Element e = r.addElement("router");
					e.addElement("name").addText(router.getName());
					e.addElement("name_encoded").addText(URLEncoder.encode(router.getName()));
					e.addElement("type").addText("router");
				}
				Connection c = context.connect();
				try {
					PreparedStatement stmt;
					ResultSet rs;
					// Only rows whose type is 'DATAPUMP' are listed. The query takes no
					// parameters.
					stmt = c.prepareStatement("select name,id from bird_datapump where type='DATAPUMP'");
					rs = stmt.executeQuery();
					while(rs.next()) {
						String name = rs.getString(1);
						String id = rs.getString(2);
						Element e = r.addElement("router");
						e.addElement("name").addText(name);
						e.addElement("name_encoded").addText(URLEncoder.encode(name));
						e.addElement("type").addText("datapump");
						e.addElement("id").addText(id);
					}
					rs.close();
					stmt.close();
				} finally {
					c.close();
				}
			}
		} catch (SQLException e) {
			// Only SQLException is wrapped here. Other exceptions pass through unchanged.
			throw new BirdException(e);
		}
	}
}
