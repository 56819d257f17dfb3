/*
 * Keeps a form in a database table named by the element's parameters, using the shared
 * bird.connection. queryOpen loads an existing row into the form, doSave inserts or updates it,
 * and doDelete removes it. In each case the row is picked by the key column (default id) matched
 * against the form ID. doSave builds its column list by walking the form's hashtable, and
 * setStatementValues binds values by walking the same table, so the placeholders and values line
 * up by position.
 */
package is.meldetix.bird;

import is.meldetix.io.ByteArrayInputStreamEx;
import is.meldetix.io.ByteArrayOutputStreamEx;
import is.meldetix.sql.Null;
import is.meldetix.util.UID;
import is.meldetix.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class WebSQLForm extends WebForm
{
	/**
	 * Binds every hashtable value to consecutive parameters from start onward, choosing the setter
	 * by runtime type. Null becomes a typed SQL NULL, Boolean becomes '1' or '0', and Vector
	 * becomes a semicolon-joined string. Streams are bound as binary and any other object is bound
	 * as its toString.
	 */
	private static final void setStatementValues(PreparedStatement stmt,Hashtable h,int start) throws SQLException,IOException
	{
		if (h==null) return;
		
		// Both doSave's SQL builder and this loop enumerate the same unmodified Hashtable, so they
		// see its keys in the same order.
		Enumeration e=h.keys();
		int i=start;
		while (e.hasMoreElements())
		{
			String name=(String)e.nextElement();
			Object o=h.get(name);
			
			if (o==null) stmt.setObject(i,null);
			else
			if (o instanceof Null)
			{
				int type=((Null)o).getType();
				stmt.setNull(i,type);
			}
			else
			if (o instanceof Integer)
			{
				stmt.setInt(i,((Integer)o).intValue());
			}
			else
			if (o instanceof ByteArrayInputStreamEx)
			{
				ByteArrayInputStreamEx inx=(ByteArrayInputStreamEx)o;
				// This stream type reports its own size, so it is bound as it is, without copying.
				stmt.setBinaryStream(i,inx,inx.size());
			}
			else
			if (o instanceof InputStream)
			{
				// Other streams have no known length, so they are read fully into a buffer (4096
				// bytes initially) and bound with the buffered size.
				InputStream in=(InputStream)o;
				ByteArrayOutputStreamEx out=new ByteArrayOutputStreamEx(4096);
				Util.writeStream(in,out);
				ByteArrayInputStreamEx inx=new ByteArrayInputStreamEx(out);
				stmt.setBinaryStream(i,inx,inx.size());
			}
			else
			if (o instanceof Time)
			{
				stmt.setTime(i,(Time)o);
			}
			else
			if (o instanceof Timestamp)
			{
				stmt.setTimestamp(i,(Timestamp)o);
			}
			else
			if (o instanceof Date)
			{
				// Time and Timestamp also extend java.util.Date, which is why they are tested
				// first; any remaining Date is bound as an SQL DATE.
				Date d=(Date)o;
				stmt.setDate(i,new java.sql.Date(d.getTime()));
			}
			else
			if (o instanceof Boolean)
			{
				Boolean b=(Boolean)o;
				String v=b.booleanValue() ? "1" : "0";
				stmt.setString(i,v);
			}
			else
			if (o instanceof Vector)
			{
				String s=Util.expand((Vector)o,";");
				stmt.setString(i,s);
			}
			else
			{
				stmt.setString(i,o.toString());
			}
			
			// One parameter per entry, so n entries fill positions start to start+n-1.
			i++;
		}
	}
	
	@Override
	public void doDelete(WebContext context,Form data) throws BirdException
	{
		Connection c=(Connection)context.getAttribute("bird.connection");
		try
		{
			StringBuffer s=new StringBuffer(64);
			s.append("delete from ");
			// The table and key column come from element parameters; the form ID is the only bound
			// value.
			s.append(context.getParameter("table"));
			s.append(" where ");
			s.append(context.getParameter("key","id"));
			s.append("=?");
			PreparedStatement stmt=c.prepareStatement(s.toString());
			try
			{
				stmt.setString(1,data.getID());
				stmt.executeUpdate();
			}
			finally
			{
				stmt.close();
			}
			
			context.setRedirectPage(context.getParameter("return"));
		}
		catch (Exception e)
		{
			throw new BirdException(e);
		}
	}
	
	@Override
	public boolean queryOpen(WebContext context,Form data) throws BirdException
	{
		// Only an edit loads data; a new form opens empty.
		if (data.isEdit())
		{
			Connection c=(Connection)context.getAttribute("bird.connection");
			try
			{
				StringBuffer s=new StringBuffer(64);
				s.append("select ");
				s.append(context.getParameter("fields"));
				s.append(" from ");
				s.append(context.getParameter("table"));
				s.append(" where ");
				s.append(context.getParameter("key","id"));
				s.append("=?");
				PreparedStatement stmt=c.prepareStatement(s.toString());
				try
				{
					stmt.setString(1,data.getID());
					
					ResultSet rs=stmt.executeQuery();
					try
					{
						if (rs.next())
						{
							ResultSetMetaData rsm=rs.getMetaData();
							int count=rsm.getColumnCount();
							for (int i=1; i<=count; i++)
							{
								// Column names are lowercased so they match the form's field
								// names. When no row matches, the form keeps its current values.
								String name=rsm.getColumnName(i).toLowerCase();
								data.put(name,rs.getObject(i));
							}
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
			}
			catch (SQLException e)
			{
				throw new BirdException(e);
			}
		}
		
		// Opening is never refused here.
		return true;
	}
	
	/**
	 * Joins count copies of token with delim, so expand(3,"?",",") gives ?,?,? and a count of 0
	 * gives an empty string.
	 */
	private static final String expand(int count,String token,String delim)
	{
		StringBuffer s=new StringBuffer(count*(delim.length()+token.length()));
		for (int i=0; i<count; i++)
		{
			if (i!=0) s.append(delim);
			s.append(token);
		}
		return s.toString();
	}
	
	@Override
	public void doSave(WebContext context,Form data) throws BirdException
	{
		// With debug=1 the built SQL and the values are printed to standard output.
		boolean debug=context.getParameterInt("debug")==1;
		
		Connection c=(Connection)context.getAttribute("bird.connection");
		try
		{
			Hashtable h=data.getHashtable();
			
			StringTokenizer st=new StringTokenizer(context.getParameter("fields"),",");
			while (st.hasMoreTokens())
			{
				String name=st.nextToken();
				// Listed fields missing from the submission are written as CHAR NULLs. With fields
				// a,b and only a submitted, b is stored as NULL.
				if (!h.containsKey(name)) h.put(name,new Null(Types.CHAR));
			}
			
			StringBuffer s=new StringBuffer(64);
			if (data.isCreate())
			{
				s.append("insert into ");
				s.append(context.getParameter("table"));
				s.append(" (");
				
				String generate_key=context.getParameter("generate_key");
				// The generated UID is put into the table before the column list is built, so it
				// gets its own column and placeholder.
				if (generate_key!=null) h.put(generate_key,UID.getUID());
				
				s.append(Util.expandKeys(h,","));
				s.append(") values (");
				// One placeholder per hashtable entry; the column list and the bindings line up
				// only if Util.expandKeys yields keys in h.keys() order.
				s.append(expand(h.size(),"?",","));
				s.append(")");
			}
			else
			{
				s.append("update ");
				s.append(context.getParameter("table"));
				s.append(" set ");
				// The set clause walks h.keys() just as setStatementValues does, so each name=?
				// pairs with its value.
				Enumeration e=h.keys();
				int i=0;
				while (e.hasMoreElements())
				{
					if (i!=0) s.append(",");
					String name=(String)e.nextElement();
					s.append(name+"=?");
					i++;
				}
				s.append(" where ");
				s.append(context.getParameter("key","id"));
				s.append("=?");
			}
			
			if (debug)
			{
				System.out.println("sql="+s);
				System.out.println("values="+h);
			}
			
			PreparedStatement stmt=c.prepareStatement(s.toString());
			try
			{
				setStatementValues(stmt,h,1);
				// The where placeholder follows all column values; three columns put the ID at
				// parameter 4.
				if (data.isEdit()) stmt.setString(h.size()+1,data.getID());
				
				stmt.executeUpdate();
			}
			finally
			{
				stmt.close();
			}
			
			// After a successful save the request is redirected to the return parameter.
			context.setRedirectPage(context.getParameter("return"));
		}
		catch (Exception e)
		{
			throw new BirdException(e);
		}
		
	}
}
