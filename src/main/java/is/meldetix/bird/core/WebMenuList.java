/*
 * Writes the menu entries as XML. It reads the bird_menu rows whose alias is null or does not
 * start with bird:, sorted by name, and emits each row as a bird_menu element inside a new
 * bird_view element. It uses the JDBC connection stored in the bird.connection context attribute
 * and leaves that connection open.
 */
package is.meldetix.bird.core;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;

public final class WebMenuList extends WebElementBase {
    public final void doGet(WebContext context) throws BirdException {
	try {
	    Connection dc = (Connection)context.getAttribute("bird.connection");
	    Element root = context.getRootElement().addElement("bird_view");
	    // In SQL, like with % matches any suffix, so aliases such as bird:x are dropped; a null
	    // alias makes the not(...) test unknown, hence the separate null check.
	    PreparedStatement stmt = dc.prepareStatement("select id,name,url,role,icon from bird_menu where alias is null or not(alias like 'bird:%') order by name");
	    ResultSet rs = stmt.executeQuery();
	    while (rs.next()) {
		Element item = root.addElement("bird_menu");
		item.addElement("id").addText(rs.getString(1));
		item.addElement("name").addText(rs.getString(2));
		item.addElement("url").addText(rs.getString(3));
                // Role and icon elements are added only when the column is non-null, while id,
                // name and url are always written.
                String role = rs.getString(4);
                if (role != null) {
                    item.addElement("role").addText(role);
                }
                String icon = rs.getString(5);
                if (icon != null) {
                    item.addElement("icon").addText(icon);
                }
	    }
	    rs.close();
	    stmt.close();
	}
	catch (SQLException e) {
	    throw new BirdException(e);
	}
    }
}
