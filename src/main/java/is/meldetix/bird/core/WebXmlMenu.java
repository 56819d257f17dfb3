/*
 * Builds the navigation tree as an XML document and writes it as the entire response. doMenu turns
 * the bird_menu rows the user may see into nested item elements, splitting names on backslashes
 * into folders through addBranch. getItem then finds the pages entry by its localized label, and
 * doFolders recursively hangs the visible FOLDER rows of bird_page beneath it. The folder named by
 * the id parameter is marked open. Item ids come from a static counter that is reset for each
 * tree, and the output format and resource bundle are static as well.
 */
package is.meldetix.bird.core;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.util.Util;

import java.io.BufferedOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public final class WebXmlMenu extends WebElementBase {
    /**
     * Compact output with UTF-8 declared in the XML header; it is shared by all requests and
     * configured once in the static block.
     */
    private static final OutputFormat format = OutputFormat.createCompactFormat();
    /**
     * Loaded on the first request using that session's locale, then reused for every later
     * request.
     */
    private static ResourceBundle lang = null;
    /**
     * Holds the last id handed out by addItem. Reset to 0 for each tree, it gives ids 1, 2, 3 and
     * so on in creation order, while the root keeps the literal 0.
     */
    private static int idCounter = 0;

    static {
        format.setEncoding("UTF-8");
        format.setSuppressDeclaration(false);
        format.setOmitEncoding(false);
    }

    public void doGet(WebContext context) throws BirdException {
        // The item ids come from the shared counter, so one tree is built at a time.
        synchronized (WebXmlMenu.class) {
            try {
                idCounter = 0;
                HttpServletRequest req = context.getRequest();
                DocumentFactory dfact = new DocumentFactory();
                Document doc = dfact.createDocument();
                Element root = doc.addElement("tree");
                root.addAttribute("id", "0");
                doMenu(context, root);
                if (lang == null) {
                    lang = ResourceBundle.getBundle("is.meldetix.bird.client.bird_client", context.getSession().getLocale());
                }
                // The menu.pages text must equal a bird_menu name exactly, including any backslash
                // path, or the page folders are not attached and only a warning is printed.
                String top_name = lang.getString("menu.pages");
                Element page_menu = getItem(root, top_name);
                if (page_menu != null) {
                    Connection dc = (Connection)context.getAttribute("bird.connection");
                    String id = req.getParameter("id");
                    // A missing id parameter becomes the empty string before doFolders compares it
                    // with folder ids.
                    if (id == null) {
                        id = "";
                    }
                    page_menu.addElement("id").addText("");
                    // Top-level folders are the bird_page rows whose folder column equals the
                    // empty string.
                    doFolders(dc, page_menu, "", id, context);
                } else {
                    System.out.println("Warning: No page menu root found. ("+top_name+")");
                }
                // The response is taken only after the tree is complete, so a SQL failure above
                // becomes a BirdException before any output is written.
                HttpServletResponse res = context.getResponseExclusive();
                res.setContentType("application/xml; charset=UTF-8");
                BufferedOutputStream out = new BufferedOutputStream(res.getOutputStream());
                XMLWriter writer = new XMLWriter(out, format);
                writer.write(doc);
                writer.close();
                out.close();
            } catch (Exception ex) {
                throw new BirdException(ex);
            }
        }
    }

    /**
     * Appends an item with a text attribute and, when url is non-null, both a url attribute and a
     * userdata child named url. The id attribute takes the next counter value, so it relies on
     * running inside doGet's synchronized block.
     */
    private static final Element addItem(Element folder, String name, String url, String id) {
        Element item = folder.addElement("item");
        item.addAttribute("text", name);
        if (url != null) {
            item.addAttribute("url", url);
            Element elurl = item.addElement("userdata");
            elurl.addAttribute("name","url");
            elurl.setText(url);
        }
        item.addAttribute("id", ++idCounter+"");
        return item;
    }

    // Returns the first child item whose text attribute equals the given name.
    private static final Element findItem(Element folder, String name) {
        for (Object o : folder.elements("item")) {
            Element item = (Element)o;
            if (name.equals(item.attributeValue("text"))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Walks or creates one item per backslash-separated segment and returns the deepest. For A\B
     * with A already under the root, A is reused, B is created under it and B is returned.
     * StringTokenizer skips empty segments, so a doubled backslash acts like a single one.
     */
    private static final Element addBranch(Element root, String name, String url, String id) {
        Element folder = root;
        Enumeration e = new StringTokenizer(name, "\\");
        while (e.hasMoreElements()) {
            String n = (String)e.nextElement();
            Element f = findItem(folder, n);
            if (f == null) {
                folder = addItem(folder, n, url, id);
            } else {
                folder = f;
            }
        }
        return folder;
    }

    /**
     * For X\Y this finds X under the root, then Y under X. It returns null when the folder reached
     * is null or holds no item whose text is the last segment.
     */
    private static final Element getItem(Element root, String name) {
        Element folder = root;
        int i = name.lastIndexOf("\\");
        if (i > -1) {
            String path = name.substring(0,i);
            name = name.substring(i+1);
            Enumeration e = new StringTokenizer(path, "\\");
            while (e.hasMoreElements()) {
                String n = (String)e.nextElement();
                folder = findItem(folder, n);
            }
        }
        if (folder == null) return null;
        return findItem(folder, name);
    }

    private static final void doMenu(WebContext context, Element menu) throws BirdException {
        try {
            Connection dc = (Connection)context.getAttribute("bird.connection");
            // Rows come ordered by name, so entries that share a folder prefix are appended in
            // sorted order.
            PreparedStatement stmt = dc.prepareStatement("select name,url,role,icon from bird_menu order by name");
            try {
                ResultSet rd = stmt.executeQuery();
                try {
                    while (rd.next()) {
                        String name = rd.getString(1);
                        String url = rd.getString(2);
                        // The role column holds semicolon-separated names, and the row is added
                        // only when isUserInAllRoles accepts the split list.
                        String role[] = Util.splitArray(rd.getString(3),";");
                        String icon = rd.getString(4);
                        if (context.isUserInAllRoles(role)) {
                            Element folder = menu;
                            // For Admin\Users\List, addBranch creates or reuses Admin and Users
                            // with no url, and List is added under Users with the row's url.
                            int i = name.lastIndexOf("\\");
                            if (i > -1) {
                                folder = addBranch(menu, name.substring(0,i), null, null);
                                name = name.substring(i+1);
                            }
                            Element item = addItem(folder, name, url, null);
                            if (icon != null && !icon.equals("")) {
                                item.addAttribute("im0",icon);
                            }
                        }
                    }
                }
                finally {
                    rd.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new BirdException(e);
        }
    }

    /**
     * Works depth-first. Each visible folder is added, and then its own children are queried with
     * its id as parent before the next sibling is read. The statements and result sets of all
     * ancestor levels therefore stay open while a subfolder is processed.
     */
    private static final void doFolders(Connection dc, Element folder, String parent, String fid, WebContext context) throws BirdException {
        try {
            PreparedStatement stmt = dc.prepareStatement("select role,id,title from bird_page where type='FOLDER' and folder=? order by sort");
            stmt.setString(1, parent);
            ResultSet rd = stmt.executeQuery();
            try {
                while (rd.next()) {
                    String role[] = Util.splitArray(rd.getString(1),";");
                    String id = rd.getString(2);
                    String name = rd.getString(3);
                    // A folder that fails the role check is skipped together with its whole
                    // subtree, because recursion happens only for added items.
                    if (!context.isUserInAllRoles(role)) continue;
                    Element item = addItem(folder, name, "bird_pages.html?id="+id, id);

                    // Two userdata children tag the item with type folder and carry its folder_id.
                    Element typeData = item.addElement("userdata");
                    typeData.setText("folder");
                    typeData.addAttribute("name", "type");
                    Element folderData = item.addElement("userdata");
                    folderData.setText(id);
                    folderData.addAttribute("name", "folder_id");
                    // Only the folder whose id equals the id parameter gets open=1; its ancestors
                    // are not marked here.
                    if (id.equals(fid)) {
                        item.addAttribute("open","1");
                    }
                    // An icon child element on the parent, if present, supplies im0; otherwise
                    // im0, im1 and im2 get the closed, open and closed folder images.
                    Element icon = folder.element("icon");
                    if (icon != null) {
                        item.addAttribute("im0", icon.getText());
                    } else {
                        item.addAttribute("im0","folderClosed.gif");
                        item.addAttribute("im1","folderOpen.gif");
                        item.addAttribute("im2","folderClosed.gif");
                    }
                    doFolders(dc, item, id, fid, context);
                }
            }
            finally {
                rd.close();
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new BirdException(e);
        }
    }
}
