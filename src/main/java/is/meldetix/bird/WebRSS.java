/*
 * Builds an RSS 1.0 (RDF) feed of approved, visible pages that belong to the requested list and
 * whose optional start and end dates enclose today, newest first. The feed is written directly to
 * the response as UTF-8 XML rather than added to the page tree. The channel's rdf:Seq lists each
 * item URL, while the rss:item elements themselves sit beside the channel under rdf:RDF. SQL and
 * I/O errors are both wrapped in BirdException.
 */
package is.meldetix.bird;

import is.meldetix.net.HttpUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public final class WebRSS extends WebElementBase
{
	private static final String RSS="http://purl.org/rss/1.0/";
	private static final String RDF="http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final String DC="http://purl.org/dc/elements/1.1/";
	/**
	 * Compact output with the declaration and encoding kept, so the feed starts with an XML
	 * declaration naming UTF-8, matching the content type set on the response.
	 */
	private static final OutputFormat format=OutputFormat.createCompactFormat();
	
	static
	{
		format.setEncoding("UTF-8");
		format.setSuppressDeclaration(false);
		format.setOmitEncoding(false);
	}
	
	@Override
	public final void doGet(WebContext context) throws BirdException 
	{
		try 
		{
			HttpServletRequest req=context.getRequest();
			String server=HttpUtil.getServletURL(req);
			String listname=context.getParameter("list","");
			// With no count parameter this stays 0, and setMaxRows(0) means no row limit under
			// JDBC.
			int count=context.getParameterInt("count",0);
			// A new SimpleDateFormat per request, since the class is not thread-safe; the pattern
			// carries no time zone suffix.
			DateFormat df=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			
			// The shared request connection is used and not closed here; only the statement and
			// result set are.
			Connection dc=(Connection)context.getAttribute("bird.connection");
			
			DocumentFactory dfact=new DocumentFactory();
			Element root=dfact.createElement("rdf:RDF");
			root.addNamespace("rss",RSS);
			root.addNamespace("rdf",RDF);
			root.addNamespace("dc",DC);
			Document doc=dfact.createDocument(root);
			
			Element channel=root.addElement("rss:channel");
			channel.addAttribute("rdf:about",server);
			channel.addElement("rss:title").addText(listname);
			channel.addElement("rss:link").addText(server);
			
			Element seq=channel.addElement("rss:items").addElement("rdf:Seq");
			
			StringBuffer s=new StringBuffer(128);
			s.append("select ");
			s.append("title,name,pagedate,description,listimage");
			s.append(",author");
			s.append(" from bird_page ");
			s.append("where type='PAGE' and visible='1' and status='APPROVED' and lists like ? and (startdate is null or startdate<=?) and (enddate is null or enddate>=?)");
			s.append(" order by pagedate desc");
			PreparedStatement stmt=dc.prepareStatement(s.toString());
			try
			{
				// The count limits the rows read, and therefore the number of items in the feed.
				stmt.setMaxRows(count);
				java.util.Date d=new java.util.Date();
				// Today's date is bound twice, once for the start-date test and once for the
				// end-date test.
				java.sql.Date now=new java.sql.Date(d.getTime());
				// The lists column is matched as text containing the list name followed by a
				// semicolon; list news gives the pattern %news;%.
				stmt.setString(1,"%"+listname+";%");
				stmt.setDate(2,now);
				stmt.setDate(3,now);
				
				ResultSet rs=stmt.executeQuery();
				try
				{
					while (rs.next())
					{
						String title=rs.getString(1);
						String name=rs.getString(2);
						java.util.Date date=rs.getDate(3);
						String desc=rs.getString(4);
						String author=rs.getString(6);
						
						// Each item URL is the servlet URL plus the page name, and the same URL
						// serves as both rdf:about and rss:link.
						String url=server+"/"+name;
						
						seq.addElement("rdf:li").addAttribute("rdf:resource",url);
						
						// Items are added to root, not to channel, and the Seq entry above refers
						// to each one by its URL.
						Element item=root.addElement("rss:item");
						item.addAttribute("rdf:about",url);
						item.addElement("rss:title").addText(title);
						item.addElement("rss:link").addText(url);
						// Description, creator and date are optional and are omitted when the
						// column is NULL.
						if (desc!=null) item.addElement("rss:description").addText(desc);
						if (author!=null) item.addElement("dc:creator").addText(author);
						if (date!=null) item.addElement("dc:date").addText(df.format(date));
					}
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
			
			HttpServletResponse res=context.getResponseExclusive();
			res.setContentType("application/xml; charset=UTF-8");
			BufferedOutputStream out=new BufferedOutputStream(res.getOutputStream());
			XMLWriter writer=new XMLWriter(out,format);
			writer.write(doc);
			// Closing the writer flushes the serialized document before the buffered stream is
			// closed.
			writer.close();
			out.close();
		}
		catch (IOException e)
		{
			throw new BirdException(e);
		}
		catch (SQLException e)
		{
			throw new BirdException(e);
		}
	}
}
