/*
 * Builds the list page for readers or writers. It walks the IOs of every loaded router, then adds
 * the data pumps of the matching kind from the database. Both go into one gdr_io_list element.
 * Router entries carry rname, while data pump entries carry an id, and the type element tells them
 * apart.
 */
package is.meldetix.bird.gdr;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.bird.datapump.WebDataSources;
import is.meldetix.bird.datapump.WebDataTargets;
import is.meldetix.net.URLEncoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import net.gopro.gdr.IO;
import net.gopro.gdr.Router;

import org.dom4j.Element;

public final class WebIOList extends WebElementBase {
	
	public final void doGet(WebContext context) throws BirdException {
		String type = context.getParameter("type");
		
		List rlist = Install.getRouters();
		
		Element root = context.getRootElement();
		// "reader" pulls in the data source types and any other value the data target types.
		if (type.equals("reader"))
			WebDataSources.doTypes(root);
		else
			WebDataTargets.doTypes(root);
		
		// IO list
		Element e_list = root.addElement("gdr_io_list");
		e_list.addElement("type").addText(type);
		for (Iterator i = rlist.iterator(); i.hasNext();) {
			Router router = (Router) i.next();
			List list;
			if (type.equals("reader"))
				list = router.getReaders().getReaderList();
			else
				list = router.getWriters().getWriterList();
			for (Iterator j = list.iterator(); j.hasNext();) {
				Element e = e_list.addElement("gdr_io");
				IO r = (IO) j.next();
				e.addElement("name").addText(r.getName());
				e.addElement("name_encoded").addText(URLEncoder.encode(r.getName()));
				e.addElement("rname").addText(router.getName());
				e.addElement("rname_encoded").addText(URLEncoder.encode(router.getName()));
				// The description comes from the static IO.getDescription(), so each router entry
				// gets the same text.
				e.addElement("description").addText(IO.getDescription());
				e.addElement("type").addText(r.getType());
			}
		}
		
		// Get a list of defined datapumps
		try {
			Connection c;
			c = context.connect();
			try {
				// A reader page queries type "DATASOURCE" but writes the lower-case "datasource"
				// into each entry.
				String dtype = type.equals("reader") ? "datasource" : "datatarget";
				PreparedStatement stmt = c.prepareStatement("select name,id from bird_datapump where type=?");
				stmt.setString(1, dtype.toUpperCase());
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					String name = rs.getString(1);
					String id = rs.getString(2);
					Element e = e_list.addElement("gdr_io");

					e.addElement("name").addText(name);
					e.addElement("name_encoded").addText(URLEncoder.encode(name));
					e.addElement("type").addText(dtype);
					e.addElement("id").addText(id);
				}
				rs.close(); stmt.close();
			} finally {
				// The connection is closed in finally even when the query throws; any SQLException
				// is then wrapped in a BirdException.
				c.close();
			}
		} catch (SQLException e) {
			throw new BirdException(e);
		}
	}
	
}
