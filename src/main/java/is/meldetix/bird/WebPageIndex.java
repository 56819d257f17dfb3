/*
 * Produces an alphabetical index of visible pages, leaving out names under admin/. It writes a
 * "bird_index" element with each distinct upper-case first letter of the titles. When the request
 * carries a letter, it also writes a "bird_pages" element listing the pages whose titles start
 * with that letter. The letter is read from a request parameter whose name is itself configurable.
 */
package is.meldetix.bird;

import is.meldetix.net.URLEncoder;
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

public final class WebPageIndex extends WebElementBase {
  private final static String INDEX =  "select distinct(upper(substr((title),1,1))) "+
                                       "from bird_page where type='PAGE' and visible='1' "+
                                       "and not (name like 'admin/%') "+
                                       "order by upper(substr((title),1,1))";

  /**
   * Uses the same filter as INDEX and compares the upper-cased first title character with the
   * bound letter.
   */
  private final static String PAGES = "select title,name,pagedate,description "+
                                      "from bird_page where type='PAGE' and visible='1' "+
                                      "and not (name like 'admin/%') "+
                                      "and upper(substr(title,1,1))=? "+
                                      "order by title";

  private final static void doIndex(Element root,Connection c) throws SQLException {
    PreparedStatement stmt = c.prepareStatement(INDEX);
    try {
      Element r = root.addElement("bird_index"),t;
      ResultSet rs = stmt.executeQuery();
      try {
        String s;
        while (rs.next()) {
          s = rs.getString(1);
          t = r.addElement("char");
          t.addText(s);
          // The encoded form lets the letter be placed in a link's query string.
          t.addAttribute("encoded",URLEncoder.encode(s));
        }
      } finally {
        rs.close();
      }
    } finally {
      stmt.close();
    }
  }

  private final static void doPages(WebContext context,Element root,Connection c,String chr) throws SQLException {
    // Uses the locale's short date style unless a dateformat pattern is given; the ISO form is
    // written either way.
    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

    String dateformat = context.getParameter("dateformat");
    if (dateformat != null) {
      df = new SimpleDateFormat(dateformat);
    }

    PreparedStatement stmt = c.prepareStatement(PAGES);
    stmt.setString(1,chr);
    try {
      Element r = root.addElement("bird_pages"),
              item,date;
      ResultSet rs = stmt.executeQuery();
      try {
        while (rs.next()) {
          item = r.addElement("page");
          item.addElement("title").addText(rs.getString(1));
          item.addElement("name").addText(rs.getString(2));
          Date d = rs.getDate(3);
          // A page without a date is listed without a date element.
          if (d != null) {
            date = item.addElement("date");
            date.addText(Util.dateToISO(d));
            date.addAttribute("text",df.format(d));
          }
          String desc = rs.getString(4);
          if (desc != null) item.addElement("description").addText(desc);
        }
      } finally {
        rs.close();
      }
    } finally {
      stmt.close();
    }
  }

  public final void doGet(WebContext context) throws BirdException {
    try {
      Element root = context.getRootElement();
      Connection c = (Connection)context.getAttribute("bird.connection");

      // index of the first letters of page titles
      doIndex(root,c);

      HttpServletRequest req = context.getRequest();
      // With the default name, a request such as ?c=b lists pages whose titles begin with "B",
      // since the letter is upper-cased to match the query.
      String param = context.getParameter("param","c");
      String chr = req.getParameter(param);
      if ((chr != null) && !chr.equals(""))	{
        doPages(context,root,c,chr.toUpperCase());
      }
    } catch (SQLException e) {
      throw new BirdException(e);
    }
  }
}
