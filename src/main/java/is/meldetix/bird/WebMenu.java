/*
 * Builds a "bird_menu" element from the folder tree in bird_page, keeping only entries whose roles
 * the user holds in full. It then marks the current page as selected and its enclosing folders as
 * open. doGet can first resolve a backslash-separated folder path to a start id, and doItems walks
 * the folders recursively. markSelected then searches the finished tree, falling back to the
 * page's folder from the database when the page itself is not in the menu.
 */
package is.meldetix.bird;

import is.meldetix.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.dom4j.Element;

/**
 * This generates the menu xml with all the requestors
 * access permissions.
 */
public final class WebMenu extends WebElementBase {
  private static final String SQL_ITEMS = "select webrole,id,type,title,name "+
                                          "from bird_page where folder=? and visible='1' "+
                                          "order by sort";

  private static final String SQL_FOLDER = "select id from bird_page where type='FOLDER' and folder=? and title=?";
  private static final String SQL_PARENT = "select folder from bird_page where type='PAGE' and name=?";


  /**
   * Returns the name of the first non-folder entry in a subfolder, which becomes that folder's
   * "name" attribute; at the top level (empty folder id) it always returns an empty string. Pages
   * are added only when show_pages is set, and links only at the top level or after the folder's
   * main entry was found. For example a subfolder holding page "a", link "b", page "c" returns "a"
   * and, without pages, lists only link "b".
   */
  private static final String doItems(WebContext context,Connection c,Element root,String folder_id,boolean show_pages) throws SQLException {
    PreparedStatement pstmt = c.prepareStatement(SQL_ITEMS);
    try {
      pstmt.setString(1,folder_id);
      ResultSet rs = pstmt.executeQuery();
      try {
        String main_name = "";
        // run through pages and folders
        while (rs.next()) {
          String[] webroles = Util.splitArray(rs.getString(1),";");
          // An entry is kept only if the user has every role listed, separated by semicolons.
          if (context.isUserInAllRoles(webroles)) {
            String id = rs.getString(2);
            String type = rs.getString(3);
            String title = rs.getString(4);
            String name = rs.getString(5);

            if (type.equals("FOLDER")) {
              Element item = root.addElement("bird_item");
              item.addAttribute("id",id);
              item.addAttribute("type",type);
              item.addAttribute("title",title);

              name = doItems(context,c,item,id,show_pages);

              // A folder whose subtree yields no main entry is removed, so only folders with
              // something to open appear in the menu.
              if (name.equals("")) {
                root.remove(item);
              } else {
                item.addAttribute("name",name);
              }
            } else {
              if (show_pages && type.equals("PAGE")) {
                Element item = root.addElement("bird_item");
                item.addAttribute("id",id);
                item.addAttribute("type",type);
                item.addAttribute("title",title);
                item.addAttribute("name",name);
              }
              if (folder_id.equals("") || !main_name.equals("")) {
                if (type.equals("LINK")) {
                  Element item = root.addElement("bird_item");
                  item.addAttribute("id",id);
                  item.addAttribute("type",type);
                  item.addAttribute("title",title);
                  item.addAttribute("name",name);
                }
              } else {
                main_name = name;
              }
            }
          }
        }
        return main_name;
      } finally {
        rs.close();
      }
    } finally {
      pstmt.close();
    }
  }
  
  /**
   * Depth-first search through items and nested folders for the first item whose name attribute
   * matches, ignoring case.
   */
  private static final Element findItem(Element folder,String pagename) {
    Element r;
    String name;
    Iterator i = folder.elementIterator("bird_item");
    while (i.hasNext()) {
      r = (Element)i.next();
      // find item
      name = r.attributeValue("name");
      if (name.equalsIgnoreCase(pagename)) {
        return r;
      }
      // find item in subfolder
      String type = r.attributeValue("type");
      if (type.equals("FOLDER")) {
        r = findItem(r,pagename);
        if (r != null) return r;
      }
    }
    return null;
  }

  /**
   * Same depth-first search as findItem, but matching the id attribute exactly; markSelected uses
   * it to find the folder holding a page that is not listed.
   */
  private static final Element findParent(Element folder,String id) {
    Element r;
    String sid;
    Iterator i = folder.elementIterator("bird_item");
    while (i.hasNext()) {
      r = (Element)i.next();
      // find item
      sid = r.attributeValue("id");
      if (sid.equals(id)) return r;
      
      // find item in subfolder
      String type = r.attributeValue("type");
      if (type.equals("FOLDER")) {
        r = findParent(r,id);
        if (r != null) return r;
      }
    }
    return null;
  }

  private static final String getParentID(Connection c,String pagename) throws SQLException {
    String result = null;
    PreparedStatement stmt = c.prepareStatement(SQL_PARENT);
    try {
      stmt.setString(1,pagename);
      ResultSet rs = stmt.executeQuery();
      try {
        if (rs.next()) {
          result = rs.getString(1);
        }
      } finally {
        rs.close();
      }
    } finally {
      stmt.close();
    }
    return result;
  }

  /**
   * Must run after doItems, since it only searches the element tree already built.
   */
  private static final void markSelected(Connection c,Element r,String pagename) throws SQLException {
    Element item = findItem(r,pagename);
    Element parent = null;
    // selected item exist
    if (item != null) {
      String type = item.attributeValue("type");
      if (type.equals("FOLDER")) {
        item.addAttribute("open","1");
      }
      item.addAttribute("selected","1");
      parent = item.getParent();
    } else {
      // find item parent
      String parent_id = getParentID(c,pagename);
      if (parent_id != null) {
        parent = findParent(r,parent_id);
      }
    }

    // mark open folders
    while ((parent != null) && parent.getName().equals("bird_item")) {
      // Applied to each ancestor up to, but not including, the bird_menu element, whose name is
      // not bird_item.
      parent.addAttribute("open","1");
      parent = parent.getParent();
    }
  }
  
  /**
   * Resolves a path such as "News\Sport" one title per level: "News" is looked up with an empty
   * parent id, then "Sport" under the id found. At the first missing level it returns the deepest
   * id found so far, or an empty string, which means the top level.
   */
  private static final String getFolderID(Connection c,String folder) throws SQLException {
    String id = "";
    StringTokenizer st = new StringTokenizer(folder,"\\");
    PreparedStatement stmt = c.prepareStatement(SQL_FOLDER);
    try {
      while (st.hasMoreTokens()) {
        stmt.setString(1,id);
        stmt.setString(2,st.nextToken());
        ResultSet rs = stmt.executeQuery();
        try {
          if (rs.next()) {
            id = rs.getString(1);
          } else {
            return id;
          }
        } finally {
          rs.close();
        }
      }
    } finally {
      stmt.close();
    }
    return id;
  }
  
  public final void doGet(WebContext context) throws BirdException {
    try {
      String name = context.getParameter("name","main");
      boolean show_pages = context.getParameter("pages","").equals("1");
      Connection c = (Connection)context.getAttribute("bird.connection");

      String folder = context.getParameter("folder","");

      // find folder
      String id = "";
      if (!folder.equals("")) {
        id = getFolderID(c,folder);
      }
      
      Element r = context.getRootElement().addElement("bird_menu");
      r.addAttribute("name",name);

      // search for page directory and get menu items
      // from directory down
      String pagename = BirdEngine.getPageName(context.getRequest().getPathInfo());
      doItems(context,c,r,id,show_pages);
      markSelected(c,r,pagename);        
    } catch (SQLException e) {
      throw new BirdException(e);
    }
  }
}
