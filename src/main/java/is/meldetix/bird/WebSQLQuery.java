/*
 * Runs the SQL in the sql parameter and appends the rows under a root element (default resultset)
 * in the page XML. Placeholders written {name} become ? and are bound from the request parameter
 * of that name, falling back to the session attribute of that name. A {%name} placeholder binds a
 * date and {#name} binds an int. The connection comes from a named DBCP pool, or from a driver
 * class and connection string, or else from the shared bird.connection; only a connection opened
 * here is closed. Parameters starting with format. are passed to XMLUtil.toXML with that prefix
 * removed.
 */
package is.meldetix.bird;

import is.meldetix.util.Util;
import is.meldetix.xml.XMLUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.Element;

public final class WebSQLQuery extends WebElementBase
{
	public WebSQLQuery()
	{
		desc="Runs a general sql query and returns the result in the following xml format:<resultset><row><field1>fieldvalue1</field1><field2>fieldvalue2</field2></row></resultset>";
	}

	/**
	 * Returns null when neither pool nor driver is given, which tells doGet to use the shared
	 * connection.
	 */
	private static final Connection getConnection(WebContext context) throws Exception
	{
		String pool=context.getParameter("pool");
		if (pool!=null)
		{
			// The DBCP pooling driver's URL with the pool name appended.
			return DriverManager.getConnection("jdbc:apache:commons:dbcp:"+pool);
		}
		
		String driver=context.getParameter("driver");
		if (driver==null) return null;
		Driver d=(Driver)Class.forName(driver).newInstance();
		String connstring=context.getParameter("connection");
		Properties p=new Properties();
		String user=context.getParameter("user");
		if (user!=null) p.put("user",user);
		String password=context.getParameter("password");
		if (password!=null) p.put("password",password);
		return d.connect(connstring,p);
	}
	
	/**
	 * Replaces each {name} with ? and records the names in order, so the name at index i binds
	 * parameter i+1. Example: a={x} and d<{%from} becomes a=? and d<?, with v holding x and %from.
	 * Each { needs a closing }.
	 */
	private static final String extractParameters(String sql,ArrayList v)
	{
		StringBuffer s=new StringBuffer(sql.length());
		
		int p1=sql.indexOf('{');
		int p2=0;
		while (p1>-1)
		{
			s.append(sql.substring(p2,p1));
			s.append('?');
			
			p2=sql.indexOf('}',p1+1);
			String name=sql.substring(p1+1,p2);
			v.add(name);
			p2++;
			
			p1=sql.indexOf('{',p2);
		}
		s.append(sql.substring(p2));
		return s.toString();
	}
	
	/**
	 * Returns false as soon as a name is found in neither the request nor the session; doGet then
	 * skips the query.
	 */
	private static final boolean setStatementValues(ArrayList v,HttpServletRequest req,PreparedStatement stmt) throws SQLException, ParseException
	{
		HttpSession session=req.getSession();
		for (int i=0; i<v.size(); i++)
		{
			String s=(String)v.get(i);
			if (s.charAt(0)=='%')
			{
				Date date=new Date();
				String t=req.getParameter(s.substring(1));
				// Without a request parameter, the session attribute must hold a Date.
				if (t==null)
				{
					Date d2=(Date)session.getAttribute(s.substring(1));
					if (d2==null) return false;
					date=d2;
				}
				else
				if (!t.equals(""))
					date=Util.isoToDate(t);
				
				// An empty request value keeps today's date; any other value is parsed as ISO
				// text.
				stmt.setDate(i+1,new java.sql.Date(date.getTime()));
			}
			else
			if (s.charAt(0)=='#')
			{
				// Int placeholders default to 0 for an empty request value; the session fallback
				// must hold an Integer.
				int n=0;
				String t=req.getParameter(s.substring(1));
				if (t==null)
				{
					Integer j=(Integer)session.getAttribute(s.substring(1));
					if (j==null) return false;
					n=j.intValue();
				}
				else
				if (!t.equals(""))
					n=Integer.parseInt(t);
				
				stmt.setInt(i+1,n);
			}
			else
			{
				// Plain names bind strings; an empty request value is bound as an empty string.
				String value=req.getParameter(s);
				if (value==null)
				{
					value=(String)session.getAttribute(s);
					if (value==null) return false;
				}
				
				stmt.setString(i+1,value);
			}
		}
		
		return true;
	}
	
	@Override
	public final void doGet(WebContext context) throws BirdException
	{
		try
		{
			boolean newconn=true;
			Connection c=getConnection(context);
			try
			{
				if (c==null)
				{
					c=(Connection)context.getAttribute("bird.connection");
					// Marking the connection as not new keeps the finally block from closing the
					// shared connection.
					newconn=false;
				}
				String root=context.getParameter("root");
				if (root==null) root="resultset";
				// The result element is added before the sql check, so an empty element appears
				// even when nothing is queried.
				Element result=context.getRootElement().addElement(root);
				
				// A max of 0 means no row limit under JDBC.
				int max=context.getParameterInt("max",0);
				
				String name=context.getParameter("name");
				if (name!=null) result.addAttribute("name",name);
				
				HttpServletRequest req=context.getRequest();
				
				String sql=context.getParameter("sql");
				if (sql==null) return;
				
				ArrayList v=new ArrayList();
				sql=extractParameters(sql,v);
				
				PreparedStatement stmt=c.prepareStatement(sql);
				try
				{
					stmt.setMaxRows(max);
					
					// A missing parameter leaves the result element empty; the finally blocks
					// still close the statement and any new connection.
					if (!setStatementValues(v,req,stmt)) return;
					
					ResultSet rs=stmt.executeQuery();
					try
					{
						Properties p=new Properties();
						Map param=context.getParameters();
						Iterator it=param.keySet().iterator();
				        while (it.hasNext())
				        {
				        	String key=(String)it.next();
				        	// For example, format.x=v becomes property x=v for the row formatting.
				        	if (key.startsWith("format."))
				        	{
				        		String value=(String)param.get(key);
				        		p.put(key.substring(7),value);
				        	}
				        }

						String row=context.getParameter("row","row");
						XMLUtil.toXML(result,rs,p,row);
					}
					finally
					{
						rs.close();
					}
				}
				finally
				{
					stmt.close();
				}
			}
			finally
			{
				if (newconn) c.close();
			}
		}
		catch (BirdException e)
		{
			// A BirdException is rethrown as it is so it is not wrapped a second time.
			throw e;
		}
		catch (Exception e)
		{
			throw new BirdException(e);
		}
	}
}
