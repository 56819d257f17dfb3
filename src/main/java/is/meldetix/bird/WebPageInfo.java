/*
 * Looks up the current page by name and adds a "bird_page_info" element with its title, author,
 * dates, modifier, page type and description; nothing is added when no page of that name exists.
 */
package is.meldetix.bird;

import is.meldetix.util.Util;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.dom4j.Element;

public final class WebPageInfo extends WebElementBase {  
  public final void doGet(WebContext context) throws BirdException {
    try {
      String pagename = context.getPageName();
      Connection c = (Connection)context.getAttribute("bird.connection");
      PreparedStatement stmt = c.prepareStatement("select title,author,pagedate,modified,modified_by,pagetype,description from bird_page where type='PAGE' and name=?");
      try {
        stmt.setString(1,pagename);
        ResultSet rs = stmt.executeQuery();
        try {
          if (rs.next()) {
            Element r = context.getRootElement().addElement("bird_page_info");
            r.addElement("name").addText(pagename);
            r.addElement("title").addText(rs.getString(1));
            // noNull turns missing columns into empty text, so these elements are always present;
            // the title is added as read.
            r.addElement("author").addText(noNull(rs.getString(2)));
            // The page date is a date only, while modified is a timestamp and is written with its
            // time; each appears only when set, with ISO text content and a short form in the text
            // attribute.
            Date date = rs.getDate(3);
            if (date != null) {
              Element e = r.addElement("pagedate");
              e.addText(Util.dateToISO(date));
              e.addAttribute("text",Util.dateToShort(date));
            }
            Timestamp modified = rs.getTimestamp(4);
            if (modified != null) {
              Element e = r.addElement("modified");
              e.addText(Util.dateTimeToISO(modified));
              e.addAttribute("text",Util.dateTimeToShort(modified));
            }
            r.addElement("modified_by").addText(noNull(rs.getString(5)));
            r.addElement("pagetype").addText(noNull(rs.getString(6)));
            r.addElement("description").addText(noNull(rs.getString(7)));
          }
        } finally {
          rs.close();
        }
      } finally {
        stmt.close();
      }      
    } catch (SQLException e) {
      throw new BirdException(e);
    }
  }

  private final static String noNull(String s) {
    return s == null ? "" : s;
  }
}
