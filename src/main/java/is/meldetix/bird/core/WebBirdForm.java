/*
 * Loads, saves and deletes one row of the table set by setTable, keyed by its id column, then
 * redirects to the page set by setRedirect. Each handler takes its JDBC connection from the
 * context attribute bird.connection. queryOpen reads the columns named in the inherited fields
 * table into the form. doSave writes the form's values back through BirdUtil, adding audit
 * columns.
 */
package is.meldetix.bird.core;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.Field;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebForm;
import is.meldetix.util.UID;
import is.meldetix.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Generic web form to edit database rows.
 */
public class WebBirdForm extends WebForm
{
	/**
	 * table is concatenated into the SQL text, so it must be set through setTable before any
	 * handler runs; with the empty default, the statements have no table name.
	 */
	protected String table="";
	protected String redirect="";

	public final void setTable(String table)
	{
		this.table=table;
	}

	public final void setRedirect(String redirect)
	{
		this.redirect=redirect;
	}

	public void doDelete(WebContext context,Form data) throws BirdException
	{
		String id=data.getID();
		// An empty id means no row exists yet, so the delete is skipped but the redirect below
		// still happens.
		if(!id.equals(""))
		{
			try
			{
				Connection dc=(Connection)context.getAttribute("bird.connection");
				PreparedStatement stmt=dc.prepareStatement("delete from "+table+" where id=?");
				stmt.setString(1,data.getID());
				stmt.executeUpdate();
				stmt.close();
			}
			catch(SQLException sqe){throw new BirdException(sqe);}
		}
		context.setRedirectPage(redirect);
	}

	public boolean queryOpen(WebContext context,Form data) throws BirdException
	{
		try
		{
			// A new record has no row to read, so the form opens with the values it already has.
			if(data.isCreate())
				return true;
			Connection dc=(Connection)context.getAttribute("bird.connection");
			Vector fieldNames=new Vector();
			// Columns are listed in Hashtable enumeration order, and the read loop below
			// enumerates the same Hashtable again, so column index i matches each field as long as
			// fields is not changed in between.
			Enumeration keys=fields.keys();
			while(keys.hasMoreElements())
				fieldNames.addElement(keys.nextElement());
			String fieldList=Util.expand(fieldNames,",");
			PreparedStatement stmt=dc.prepareStatement("select "+fieldList+" from "+table+" where id=?");
			stmt.setString(1,data.getID());
			ResultSet rd=stmt.executeQuery();
			try
			{
				// If no row has this id, the form keeps its values and true is still returned.
				if(rd.next())
				{
					int i=1;
					keys=fields.keys();
					while(keys.hasMoreElements())
					{
						String name=(String)keys.nextElement();
						Field field=(Field)fields.get(name);
						// A VECTOR column holds a ';'-separated list
						if(field.getType()==Field.VECTOR)
							data.put(name,Util.split(rd.getString(i),";"));
						else
							if(field.getType()==Field.STRING)
								data.put(name,rd.getString(i));
							else
								data.put(name,rd.getObject(i));
						i++;
					}
				}
			}
			finally
			{
				// Closed in finally, so a failure while reading columns still releases the result
				// set and statement.
				rd.close();
				stmt.close();
			}
			return true;
		}
		catch(SQLException sqe){throw new BirdException(sqe);}
	}

	public void doSave(WebContext context,Form data) throws BirdException
	{
		Connection c=(Connection)context.getAttribute("bird.connection");
		Hashtable values=data.getHashtable();
		// modified and modified_by are added to the values written, so the table needs those
		// columns; getRemoteUser returns null when the request is not authenticated.
		values.put("modified",new Timestamp(System.currentTimeMillis()));
		values.put("modified_by",context.getRequest().getRemoteUser());
		if(data.isCreate())
		{
			// A new row gets a fresh id from UID.getUID, while an update matches the existing id.
			values.put("id",UID.getUID());
			BirdUtil.insert(c,table,values);
		}
		else
		{
			Hashtable key=new Hashtable();
			key.put("id",data.getID());
			BirdUtil.update(c,table,values,key);
		}
		context.setRedirectPage(redirect);
	}
}
