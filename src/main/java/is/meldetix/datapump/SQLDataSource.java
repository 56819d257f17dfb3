package is.meldetix.datapump;

import is.meldetix.util.Util;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class SQLDataSource extends DataTargetImpl
{
	private Driver 	driver;	
	protected Connection 	conn;
	private PreparedStatement stmt;
	private ResultSet set;
	
	public void open() throws DataException
	{			

			super.open();			
		try
		{
			String drivername = param.getProperty("driver");
			driver = (Driver)Class.forName(drivername).newInstance();
			conn = createConnection();			
		}
		catch( Exception e )
		{
			throw new DataException(e);
		}
	}
	
	public void close() throws DataException
	{
		try
		{
			if( stmt != null )		
				stmt.close();

			if( conn != null )
			{
				conn.close();
				conn = null;
			}
		}
		catch( SQLException e )
		{
			throw new DataException(e);
		}
	}

	private final String getSelectSQL()
	{		
		String table = param.getProperty("table");
		String where = param.getProperty("where");
		String   sql_rest = param.getProperty("sql"); 

		StringBuffer s = new StringBuffer(128);
		s.append("select ");
		/* extract names of fields */
		Enumeration e = fields.elements();
		int i = 0;
		while( e.hasMoreElements() )
		{
			Field f = (Field)e.nextElement();
			if( !(f instanceof ConstantField) )			
			{
				if( i != 0 ) s.append(",");			
				s.append(f.getName());
				i++;
			}
		}
		s.append(" from ");
		s.append(table);
		if( where != null )
		{
			s.append(" where ");
			s.append(where);
		}

		if( sql_rest != null )
		s.append(" "+sql_rest);  
        		
		return s.toString();
	}

	public boolean getRecord( Hashtable h ) throws DataException
	{
		try
		{
			if( set == null )
			{
				String sql = getSelectSQL();
				log.debug("sql="+sql);
				stmt = conn.prepareStatement(sql);
				set = stmt.executeQuery();
			}	

			if( set.next() )
			{
				Enumeration e = fields.elements();
				int i = 1;
				while( e.hasMoreElements() )
				{
					Field f = (Field)e.nextElement();
					Object obj;

					if( f instanceof ConstantField )
					{
						obj =((ConstantField)f).getValue();
					}
					else
					{
						if( f.getType() == Field.STRING )
							obj = set.getString(i);
						else
						if( f.getType() == Field.INTEGER )
							obj = new Integer(set.getInt(i));
						else
						if( f.getType() == Field.DOUBLE )
							obj = new Double(set.getDouble(i));
						else
						if( f.getType() == Field.DATE )
							obj = set.getDate(i);
						else
						if( f.getType() == Field.TIME )
							obj = set.getTime(i);	
						else
						if( f.getType() == Field.TIMESTAMP )
							obj = set.getTimestamp(i);
						else
						if( f.getType() == Field.INPUTSTREAM )
							obj = set.getBinaryStream(i);	
						else
							obj = set.getObject(i);
						// getInt and getDouble give 0 for NULL
						if( set.wasNull() )
							obj = null;

						i++;
					}

					if( obj != null )			
					{
						String alias = f.getAlias();
						if( alias == null ) alias = f.getName();

						// A string holding only the 0x02 character
						// is passed on as NULL
						if( obj instanceof String )
						{
							obj = Util.replace((String)obj, "\u017e", "\u00fe");
							String s = (String)obj; 
							if( s.equals("\u0002"))																										
								obj = null;							
						}

						if (obj != null)							
							h.put(alias,obj);				
					}
				} 			
				return true;
			}
			else
			{
				set.close();
				return false;
			}	
		}
		catch( SQLException e )
		{
			throw new DataException(e);
		}
	}
	
	final public Connection getConnection()
	{
		return conn;
	}

	final public Connection createConnection() throws SQLException
	{
		String connstring = param.getProperty("connection");
		String user       = param.getProperty("user");				

		Properties up = new Properties();
		if( user != null )
		{
			up.put( "user", user );		

			String password = param.getProperty("password");
			if( password == null ) password = "";	

			up.put( "password", password );
		}

		return driver.connect( connstring, up );
	}
	
	final public String getTable()
	{
		return param.getProperty("table");
	}
}
