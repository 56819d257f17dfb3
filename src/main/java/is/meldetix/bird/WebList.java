/*
 * Builds an XML list of approved, visible pages that belong to a named list and fall within their
 * start and end dates, one "page" element per row under a configurable root element. doGet
 * assembles the select from request parameters and runs it, using a second prepared statement to
 * look up each page's list image. Each page gets its title, name, optional text body, description,
 * image details and formatted date. When bodies are requested, each raw body is collected into one
 * wrapper document, parsed after the rows are read, and moved into the matching page element in
 * row order.
 */
package is.meldetix.bird;

import is.meldetix.util.Util;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class WebList extends WebElementBase {
  /**
   * Only the first matching row is read, and doGet caps this statement at one row.
   */
  private final static String SQL_IMAGE = "select filename,alt,width,height "+
                                          "from bird_file "+
                                          "where name=?";
  /**
   * doGet reads these by position: title 1, name 2, pagedate 3, description 4, listimage 5, and
   * textbody 6 when it is selected.
   */
  static final String SQL_FIELDS = "title,name,pagedate,description,listimage";
  /**
   * Parameter 1 is a like pattern on the lists column; parameters 2 and 3 both receive today's
   * date, so a page shows only inside its optional start and end window.
   */
  static final String SQL_WHERE = "where type='PAGE' and visible='1' and status='APPROVED' and lists like ? and "+
                                  "(startdate is null or startdate<=?) and (enddate is null or enddate>=?)";

  /**
   * Allows only comma-separated column names, optionally dotted and followed by asc or desc in any
   * case: "title, pagedate DESC" passes, while "title;x" or "rand()" fails. The sort text is
   * appended to the SQL directly, so anything else is rejected.
   */
  private static boolean isColumnList(String s) {
    String[] cols = s.split(",");
    for (int i = 0; i < cols.length; i++) {
      if (!cols[i].trim().matches("[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?")) {
        return false;
      }
    }
    return true;
  }

  /**
   * Adds image details only when the name matches a bird_file row; the caller owns the statement,
   * so only the result set is closed here.
   */
  private static final void addImageInfo(PreparedStatement stmt2,String listimage,Element item) throws SQLException {
    stmt2.setString(1,listimage);
    ResultSet rs2 = stmt2.executeQuery();
    try {
      if (rs2.next()) {
        String filename = rs2.getString(1);
        String alt = rs2.getString(2);
        int width = rs2.getInt(3);
        int height = rs2.getInt(4);
        
        item.addElement("image_name").addText(listimage);
        item.addElement("filename").addText(filename);
        if (alt != null) {
          item.addElement("alt").addText(alt);
        }
        item.addElement("width").addText(width+"");
        item.addElement("height").addText(height+"");
      }
    } finally {
      rs2.close();
    }
    
  }
  
  public void doGet(WebContext context) throws BirdException {
    try {
      String listname = context.getParameter("name");
      String location = context.getParameter("location");

      // root element name
      String element_name = context.getParameter("root","bird_list");

      // sort settings
      String order = context.getParameter("sort","");
      String direction = context.getParameter("direction","").toLowerCase();
      String dateformat = context.getParameter("dateformat","");
      String datetype = context.getParameter("datetype","");

      StringBuffer body = null;
      boolean showbody = context.getParameter("showbody","").equals("1");
      boolean showdesc = context.getParameter("showdesc","").equals("1");
      boolean showdate = context.getParameter("showdate","").equals("1");
      boolean random = context.getParameter("random","").equals("1");
      boolean showtextbody = context.getParameter("showtextbody","").equals("1");
      
      // setMaxRows treats zero as no limit, so without a count every matching page is returned.
      int count = context.getParameterInt("count",0);

      Element list = context.getRootElement().addElement(element_name);

      if (listname != null) {
        list.addAttribute("name",listname);  
      }
      if (location != null) {
        list.addAttribute("location",location);
      }

      Connection dc = (Connection)context.getAttribute("bird.connection");

      StringBuffer sql = new StringBuffer(128);

      sql.append("select ");
      sql.append(SQL_FIELDS);
      if (showtextbody) {
        sql.append(",textbody");
      }
      if (showbody) {
        sql.append(",body");
        // Bodies are collected into one wrapper string so they can be parsed together after the
        // query.
        body = new StringBuffer(4096);
        PageXSL.addEntities(body);
        body.append("<root>");
      }
      sql.append(" from bird_page ");
      sql.append(SQL_WHERE);

      // Random order overrides any sort parameter.
      if (random) {
        sql.append(" order by rand()");
      } else if (!order.equals("")) {
        if (!isColumnList(order)) {
          throw new BirdException("Invalid sort column list: "+order);
        }
        sql.append(" order by ");
        sql.append(order);
        if (direction.equals("desc")) {
          sql.append(" desc");
        }
      }

      PreparedStatement stmt = dc.prepareStatement(sql.toString());
      try {
        PreparedStatement stmt2 = dc.prepareStatement(SQL_IMAGE);
        try {
          stmt.setMaxRows(count);
          stmt2.setMaxRows(1);
          Date now = new Date(System.currentTimeMillis());
          // For list "news" the pattern is "%news;%", which matches any lists value containing
          // "news;".
          stmt.setString(1,'%'+listname+";%");
          stmt.setDate(2,now);
          stmt.setDate(3,now);
          ResultSet rs = stmt.executeQuery();
          try {
            while (rs.next()) {
              Element item = list.addElement("page");
              String title = rs.getString(1);
              String name = rs.getString(2);
              java.util.Date date = rs.getDate(3);
              String desc = rs.getString(4);
              String listimage = rs.getString(5);
              String textbody = null;
              if (showtextbody) {
                textbody = rs.getString(6);
              }
              
              if (showbody) {
                body.append("<body>");
                // Fetched by name because its position depends on whether textbody was also
                // selected.
                body.append(rs.getString("body"));
                body.append("</body>");
              }

              item.addElement("title").addText(title);
              item.addElement("name").addText(name);
              if (textbody != null) {
                item.addElement("textbody").addText(textbody);
              }
              if (showdesc && desc != null && !desc.equals("")) {
                item.addElement("description").addText(desc);
              }
              if (listimage != null && !listimage.equals("")) {
                addImageInfo(stmt2,listimage,item);
              }
              if (showdate && date != null) {
                String df;
                if (datetype.equals("")) {
                  df = Util.dateToShort(date);
                } else {
                  // Any datetype other than CUSTOM is used as the format pattern itself; CUSTOM
                  // keeps the dateformat parameter.
                  if (!datetype.equals("CUSTOM")) {
                    dateformat = datetype;
                  }
                  df = Util.formatDate(dateformat,date);
                }
                item.addElement("date").addText(df);
              }
            }
          } finally {
            rs.close();
          }
        } finally {
          stmt2.close();
        }
      } finally {
        stmt.close();
      }

      // append body nodes
      if (showbody) {
        body.append("</root>");

        SAXReader reader = new SAXReader();
        Document doc = reader.read(new StringReader(body.toString()));

        Element root = doc.getRootElement();

        // Detaching a body shifts the next one to index 0, so the n-th body moves into the n-th
        // page element.
        Iterator itemIterator = list.elementIterator();
        while (itemIterator.hasNext()) {
          Element epage = (Element)itemIterator.next();
          epage.add(root.node(0).detach());
        }
      }
    } catch (DocumentException e) {
      throw new BirdException(e);
    } catch (SQLException e) {
      throw new BirdException(e);
    }
  }
}
