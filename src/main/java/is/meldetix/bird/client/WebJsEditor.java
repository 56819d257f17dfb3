/*
 * Produces the link and image lists that the TinyMCE editor loads. Each list is sent either as a
 * JSON array of title/value objects or as a JavaScript array assigned to tinyMCELinkList or
 * tinyMCEImageList. doGet sends js=images to writeImageScript and js=links to writeLinksScript;
 * any other value writes nothing. Links come from walking bird_page through doItems and the
 * recursive doFolders into a temporary XML tree. Images come from getImageData, narrowed by
 * filterImages. Both writers take the response exclusively and set the content length from the
 * encoded bytes.
 */
package is.meldetix.bird.client;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.bird.core.BirdUtil;
import is.meldetix.sql.SQLUtil;
import is.meldetix.util.HashMapEx;
import is.meldetix.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Generates JS used by TinyMCE to retreive title/name pairs for links
 * and images.
 *
 */
public class WebJsEditor extends WebElementBase
{
	/**
	 * Selects non-private entries of one folder and one type, ordered by sort. Columns are read by
	 * position, so title, name, role and id must stay in this order.
	 */
	private static final String SQL_PAGES = "select title,name,role,id from bird_page "
      + "where folder=? and type=? and (isprivate is null or isprivate='0') order by sort";
  
  /**
   * Static, so it is shared by every instance; doGet sets it from the session config before either
   * writer reads it.
   */
  private static String encoding = "UTF-8";
  
  /**
   * Compared with the lower-cased result of Util.getFileExt, so upper-case extensions also match.
   */
  private static final ArrayList<String> imageTypes = new ArrayList<String>();
  static {
  	imageTypes.add(".png");
  	imageTypes.add(".jpg");
  	imageTypes.add(".gif");
  }
	
	public void doGet(WebContext context) throws BirdException
	{
		encoding = (String) context.getSession().getConfig().get("encoding");
		
		String param = context.getRequest().getParameter("js");
		String filter = context.getRequest().getParameter("filter");
		String format = context.getRequest().getParameter("format");
    if ("images".equals(param))
			writeImageScript(context, filter, format);
		else if ("links".equals(param))
			writeLinksScript(context, format);
	}
	
	private void writeLinksScript(WebContext context, String format)
			throws BirdException
	{
		Connection c = (Connection) context.getAttribute("bird.connection");

		Document doc = DocumentHelper.createDocument();
		Element el = doc.addElement("pages");
		
		try {
			// Top-level pages go directly under pages; each folder the user may see becomes a
			// group holding its own pages.
			doItems(c, el, "", "");
			doFolders(context, c, el, "", "");
			
			// Maps title to name. When a title appears twice, the name from the later node wins,
			// so the output holds one entry per distinct title.
			Hashtable<String,String> h = new Hashtable<String,String>();
			List nodes = el.selectNodes("/pages/page");

			// Copy the /pages/page nodes
			Iterator it = nodes.iterator();
			while (it.hasNext()) {
				Node node = (Node) it.next();
				h.put(node.selectSingleNode("title").getText(),
						node.selectSingleNode("name").getText());
			}

			// Copy all the /pages/group/page nodes
			nodes = el.selectNodes("/pages/group");

			it = nodes.iterator();
			while (it.hasNext()) {
				Node node = (Node) it.next();
				List subNodes = node.selectNodes("page");

				Iterator sit = subNodes.iterator();
				while (sit.hasNext()) {
					Node n = (Node) sit.next();
					h.put(n.selectSingleNode("title").getText(), n.selectSingleNode("name").getText());
				}
			}
			
			// Sort the links
			Vector<String> v = new Vector<String>(h.keySet());
			LinkComparator lc = new LinkComparator();
			Collections.sort(v, lc);
		
			HttpServletResponse res = context.getResponseExclusive();

      StringBuffer sb = new StringBuffer();
      if ("json".equals(format))
      {
        res.setContentType("application/json; charset=" + encoding);

        sb.append("[\n");

        int i = 0;
        Enumeration<String> e = v.elements();
        while (e.hasMoreElements())
        {
          String linkKey = e.nextElement();
          String linkValue = h.get(linkKey);
          String entry = "{\"title\": \"" + escapeJs(linkKey) + "\", \"value\": \"" + escapeJs(linkValue) + "\"}";
          // A comma follows every entry but the last. v was built from h's keys, so h.size() is
          // the entry count: with three links, entries 0 and 1 get a comma.
          if (i < h.size()-1) entry += ",";
          sb.append(entry);
          ++i;
        }

        sb.append("\n]");
      }
      else
      {
        res.setContentType("text/javascript; charset=" + encoding);

        sb.append("var tinyMCELinkList = new Array(");

        int i = 0;
        Enumeration<String> e = v.elements();
        while (e.hasMoreElements())
        {
          String hKey = e.nextElement();
          String hVal = h.get(hKey);
          String entry = "[\"" + escapeJs(hKey) + "\", \"" + escapeJs(hVal) + "\"]";
          if (i < h.size()-1) entry += ",";
          sb.append(entry);
          ++i;
        }

        sb.append(");");
        
			}
      // The length comes from the encoded bytes rather than the character count, so multi-byte
      // characters are counted correctly.
      byte[] b = sb.toString().getBytes(encoding);
			res.setContentLength(b.length);
			res.getOutputStream().write(b);
			res.getOutputStream().flush();
			res.getOutputStream().close();
      
		}catch (Exception e){throw new BirdException(e);}
	}
	
	private static String escapeJs(Object value)
	{
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (ch < 0x20 || ch == '<' || ch == '>' || ch == '&' || ch == '\'' || ch == 0x2028 || ch == 0x2029)
						out.append(String.format("\\u%04x", (int) ch));
					else
						out.append(ch);
			}
		}
		return out.toString();
	}
	
	private final boolean isValidImage(String filename)
  {
  	String ext = Util.getFileExt(filename);
  	return imageTypes.contains(ext.toLowerCase());
  }
  
  /**
   * Keeps only png, jpg and gif files. When filter is guidance, it also drops images whose height
   * or width is 22 or more: 16 by 16 stays, 16 by 40 is skipped. Rows without Integer dimensions
   * are judged by extension alone.
   */
  private List<Hashtable> filterImages(List<Hashtable> list, String filter)
  {
  	List<Hashtable> imageList = new ArrayList<Hashtable>();
  	int filterMin = 22;
  	for (int i=0; i<list.size(); i++) 
    { 
    	Hashtable h = list.get(i);
    	String filename = (String) h.get("filename");
    	if (filter!=null && "guidance".equals(filter))
      {
    		Object ho = h.get("height");
    		Object wo = h.get("width");
    		if(wo instanceof Integer && ho instanceof Integer)
        {
          Integer height = (Integer)ho;
          Integer width = (Integer)wo;
          if(height != null && width != null){
          // Skip images whose width or height reaches the limit
          	if (height.intValue() >= filterMin || width.intValue() >= filterMin)
          		continue;
          }
      	}
    	}
    	if (isValidImage(filename))
    		imageList.add(h);
    } // For
  	return imageList;
  }
  
	private void writeImageScript(WebContext context, String filter, String format)
			throws BirdException
	{
		try
		{
			StringBuffer sb = new StringBuffer();
			List<Hashtable> list = getImageData(context);
			list = filterImages(list, filter);
			
			HttpServletResponse res = context.getResponseExclusive();
      
			// Generate the JSON Object
      if ("json".equals(format))
      {
        res.setContentType("application/json; charset=" + encoding);
        
        sb.append("[\n");
        for (int i=0; i<list.size(); i++) 
        {
          Hashtable h = list.get(i);
          String name = (String) h.get("name");
          // The URL joins the row's name and filename under files/, for example files/abc/logo.png
          // when name is abc.
          String url = "files/" + name + "/" + h.get("filename");
          String jsonFilename = (String) h.get("filename");
          String entry = "{\"title\": \"" + escapeJs(jsonFilename) + "\", \"value\": \"" + escapeJs(url) + "\"}";
          if (i < list.size()-1) entry += ",";
          sb.append(entry);
        }
        sb.append("\n]");
      }
      // Generate the standard JS Object  
      else
      {
        res.setContentType("text/javascript; charset=" + encoding);
        // With no images, the JavaScript form sends an empty body, while the JSON form always
        // sends the brackets.
        if (list.size() > 0)
        {
          sb.append("var tinyMCEImageList = new Array(");
          for (int i=0; i<list.size(); i++) 
          { 
            Hashtable h = list.get(i);
            String name = (String) h.get("name");
            String url = "files/" + name + "/" + h.get("filename");
            String entry = "[\"" + escapeJs(h.get("filename")) + "\",\"" + escapeJs(url) + "\"]";
            if (i < list.size()-1) entry += ",";
            sb.append(entry);
          }
    			sb.append(");");
        }
      }
      
			byte[] b = sb.toString().getBytes(encoding);
			res.setContentLength(b.length);
			res.getOutputStream().write(b);
			res.getOutputStream().flush();
			res.getOutputStream().close();
		}catch (Exception ex){throw new BirdException(ex);}
	}
  
  /**
   * Same file lookup as WebFiles.doGet, collecting the rows into a list.
   */
  private List<Hashtable> getImageData(WebContext context) throws BirdException
  {
    // The folder and type filters apply only when a folder parameter is present, and the type then
    // comes from the request.
    List<Hashtable> list = new ArrayList<Hashtable>();
    try
    {
      HttpServletRequest req = context.getRequest();
      Connection dc = (Connection) context.getAttribute("bird.connection");
      
      WebFile.addFileTypes(context);
      
      StringBuffer s = new StringBuffer(
      "select isprivate,folder,id,name,filename,size,width,height,alt,pfilename,pwidth,pheight,type,description from bird_file");

      String folder_id = req.getParameter("folder");
      String type = "IMAGE";
      if (folder_id!=null) 
      {
        s.append(" where folder=?");
        type = context.getParameter("type", "");
        if (!type.equals("")) s.append(" and type=?");
      } 
      s.append(" order by name");

      PreparedStatement stmt = dc.prepareStatement(s.toString());
      if (folder_id!=null) 
      { 
        stmt.setString(1, folder_id);
        if (!type.equals("")) stmt.setString(2, type);
      }

      ResultSet rd = stmt.executeQuery();
      try
      {
        while (rd.next())
        {
          Hashtable h = SQLUtil.getHashtable(rd);
          if (h.get("isprivate").equals("1") && !context.isUserInRole("super_administrator")) continue;
          String folder = h.get("folder").toString();
          if (!folder.equals(""))
          {
            HashMapEx hx = BirdUtil.getAllRolesForFolder(dc, folder);
            String[] roles = hx.toStrings();
            if (!context.isUserInAllRoles(roles)) continue;
          }
          list.add(h);
        } 
      } 
      finally
      { 
        rd.close(); 
        stmt.close();
      }
    }
    catch (SQLException e)
    {
      throw new BirdException(e);
    }
    
    return list;
  }
  
	/**
	 * Adds a page element with title and name for each non-private PAGE row under parent_id.
	 * Inside a folder, the title is prefixed with the folder path and a backslash, so page Contact
	 * in folder About becomes About\Contact.
	 */
	private static final void doItems(Connection c, Element folder, String parent_id, String parent_name)
			throws SQLException
	{
		PreparedStatement pstmt = c.prepareStatement(SQL_PAGES);
		pstmt.setString(1, parent_id);
		pstmt.setString(2, "PAGE");
		ResultSet rs = pstmt.executeQuery();
		while (rs.next()) {
			String title = rs.getString(1);
			String name = rs.getString(2);

			if (!parent_name.equals(""))
				title = parent_name + "\\" + title;

			Element item = folder.addElement("page");
			item.addElement("title").addText(title);
			item.addElement("name").addText(name);

		}
		rs.close();
		pstmt.close();
	}

	/**
	 * Walks FOLDER rows depth first, keeping a folder only when the user holds every role in its
	 * semicolon-separated role column. Each kept folder becomes a group named by its full path,
	 * gets its pages through doItems, and is then searched for subfolders. Groups are siblings
	 * under the same root, so folder B inside A yields groups A and A\B. A skipped folder hides
	 * everything beneath it.
	 */
	private static final void doFolders(WebContext context, Connection c, 
			Element root, String parent_id, String parent_name) throws SQLException
	{
		PreparedStatement pstmt = c.prepareStatement(SQL_PAGES);
		pstmt.setString(1, parent_id);
		pstmt.setString(2, "FOLDER");
		ResultSet rs = pstmt.executeQuery();
		while (rs.next())
		{
			String title = rs.getString(1);
			String[] role = Util.splitArray(rs.getString(3), ";");
			if (context.isUserInAllRoles(role))
			{
				String id = rs.getString(4);
	
				if (!parent_name.equals(""))
				{
					title = parent_name + "\\" + title;
				}
	  
				Element group = root.addElement("group");
				group.addAttribute("name", title);
			
				doItems(c, group, id, title);
				doFolders(context, c, root, id, title);
			}
		}
		rs.close();
		pstmt.close();	
	}
}
