/*
 * Builds a bird_pages XML tree that lists non-private pages by folder for the current user. doGet
 * first adds the top-level pages straight under the root. doFolders then walks the folders
 * depth-first, adding one flat group per folder the user may see, and doItems fills each group.
 * Titles carry the full folder path joined with backslashes, so nesting shows in the names rather
 * than in the element structure. Both walks share the SQL_PAGES query text and the connection
 * stored in the context.
 */
package is.meldetix.bird.client;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;

public final class WebAllPages extends WebElementBase {
    /**
     * The type parameter chooses pages or folders. Private rows are left out, and the sort column
     * sets the order.
     */
    private static final String SQL_PAGES = 
        "select title,name,role,id from bird_page "
        + "where folder=? and type=? and (isprivate is null or isprivate='0') order by sort";

    /**
     * Adds one page element for each PAGE row in the given folder. Pages get no role check here;
     * only folders do.
     */
    private static final void doItems(Connection c, Element folder, String parent_id, 
            String parent_name) throws SQLException {
        PreparedStatement pstmt = c.prepareStatement(SQL_PAGES);
        pstmt.setString(1, parent_id);
        pstmt.setString(2, "PAGE");
        ResultSet rs = pstmt.executeQuery();
        while (rs.next()) {
            String title = rs.getString(1);
            String name = rs.getString(2);
            // For example, parent "News\Sport" and title "Results" give "News\Sport\Results". At
            // the root level the title stays bare.
            if (!parent_name.equals("")) {
                title = parent_name + "\\" + title;
            }

            Element item = folder.addElement("page");
            item.addElement("title").addText(title);
            item.addElement("name").addText(name);
        }
        rs.close();
        pstmt.close();
    }

    private static final void doFolders(WebContext context, Connection c, Element root, 
            String parent_id, String parent_name) throws SQLException {
        PreparedStatement pstmt = c.prepareStatement(SQL_PAGES);
        pstmt.setString(1, parent_id);
        pstmt.setString(2, "FOLDER");
        ResultSet rs = pstmt.executeQuery();
        while (rs.next()) {
            String title = rs.getString(1);
            String[] role = Util.splitArray(rs.getString(3), ";");
            // A folder that fails the role check is skipped together with all its subfolders,
            // because the recursion happens only inside this branch.
            if (context.isUserInAllRoles(role)) {
                String id = rs.getString(4);
                if (!parent_name.equals("")) {
                    title = parent_name + "\\" + title;
                }
                // Groups are added to root, not nested, and a folder's group comes before the
                // groups of its subfolders.
                Element group = root.addElement("group");
                group.addAttribute("name", title);
                doItems(c, group, id, title);
                doFolders(context, c, root, id, title);
            }
        }
        rs.close();
        pstmt.close();
    }


    public final void doGet(WebContext context) throws BirdException {
        Connection c = (Connection)context.getAttribute("bird.connection");
        Element root = context.getRootElement().addElement("bird_pages");
        try {
            // An empty parent id and name select the root level.
            doItems(c, root, "", "");
            doFolders(context, c, root, "", "");
        }
        catch (SQLException e) {
            throw new BirdException(e);
        }
    }
}
