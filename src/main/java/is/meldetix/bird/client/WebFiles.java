/*
 * Lists rows of bird_file as bird_file elements under a new bird_view element in the response XML.
 * The list can be limited to one folder and one type. doGet builds the SQL text and then binds its
 * parameters in the same order. It drops rows the user may not see: private rows unless the user
 * has super_administrator, and rows in a folder unless the user holds every role that folder
 * needs. File type data is added to the context first through WebFile.addFileTypes.
 */
package is.meldetix.bird.client;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.bird.core.BirdUtil;
import is.meldetix.sql.SQLUtil;
import is.meldetix.util.HashMapEx;
import is.meldetix.xml.XMLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public final class WebFiles extends WebElementBase
{
  public final void doGet( WebContext context) throws BirdException
  {
		try
		{
			HttpServletRequest req = context.getRequest(); 
		  Element m_root = context.getRootElement();
      Connection dc = (Connection) context.getAttribute("bird.connection");  
		
      WebFile.addFileTypes(context);
      
	    Element root = m_root.addElement("bird_view"); 
	    StringBuffer s = new StringBuffer(
	    "select isprivate,folder,id,name,filename,size,width,height,alt,pfilename,pwidth,pheight,type,description from bird_file");
	      
	    String folder_id = req.getParameter("folder");
	    String type = "";
	    // The type parameter is read only when a folder is given, so a type without a folder has
	    // no effect.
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
	      // Placeholder indexes follow the order the clauses were appended: folder is 1 and type,
	      // when present, is 2.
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
	  		  // Rows whose folder value is empty skip the role check and are kept.
	  		  if (!folder.equals(""))
	  		  {
	  		    HashMapEx hx = BirdUtil.getAllRolesForFolder(dc, folder);
	  		    String[] roles = hx.toStrings();
	  		    if (!context.isUserInAllRoles(roles)) continue;
	  		  }
	        Element item = root.addElement("bird_file");
	        XMLUtil.toXML(item, h);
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
  } 
}
