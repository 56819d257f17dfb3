package is.meldetix.datapump;

import is.meldetix.io.FileInputStreamEx;
import is.meldetix.util.Util;

import java.io.InputStream;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.RichTextItem;
import lotus.domino.Session;
import lotus.domino.View;

public class NotesDataSource extends DataTargetImpl 
{
	
	protected Session          session;
	protected Database         db;
	protected View             view;
	protected Document         doc;	
	private Document nextdoc;
	private boolean init=true;
		
	private static final Session createSession( boolean init, String host, String user, String password )
		throws NotesException
	{	
		if( init )
			NotesThread.sinitThread();
		
		try
		{
			return NotesFactory.createSession(host,user,password);
		}
		catch( NotesException e )
		{
			if( init ) NotesThread.stermThread();
			throw e;
		}	
	}
	
	private static final void recycle( Session session, boolean init )
	{
		if( session == null ) return;
		try
		{
			session.recycle();
		}
		catch( NotesException e )
		{
		}
		if( init ) NotesThread.stermThread();
	}
	
	public Session getSession()
	{
		return session;
	}
	
	public Database getDatabase()
	{
		return db;
	}
	
	public void open() throws DataException
	{
		super.open();
		
		try
		{
			String host     = param.getProperty( "host" );
			String user     = param.getProperty( "user" );
			String password = param.getProperty( "password" );
			
			init = (host==null);
			String i = param.getProperty( "init" );
			if( i != null )
				init = i.equals( "true" );
			
			session  = createSession( init, host, user, password );
			            
			String server = param.getProperty( "server" );
			if( server == null ) server = "";
		
			String dbname = param.getProperty("database");
			db = session.getDatabase(server,dbname);
			if( db == null )
				throw new DataException( "Database " + dbname + " not found" );
			
			String viewname = param.getProperty("view");
			view = db.getView(viewname);
			if( view == null )
				throw new DataException( "View " + viewname + " not found" );
				
			doc = null;
			
		}
		catch( NotesException e )
		{
			throw new DataException( e.text, e ); 
		}	
	}
	
	public void close() throws DataException
	{
		recycle( session, init );		
	}
		
	public Document getDocument()
	{
		return doc;
	}

	public void backTagRecord( Hashtable h ) throws DataException
	{
		try
		{
			if( !backtag.isEmpty() )
			{
				Enumeration e = backtag.elements();
				while( e.hasMoreElements() )
				{				
					String name = (String)e.nextElement();
					Object obj  = h.get(name);
					doc.replaceItemValue(name,obj);
				}
				doc.save();
			}
		}
		catch( NotesException e )
		{
			throw new DataException( e.text, e ); 
		}	
	}
	
	
	private static final InputStream getInputStream( Vector v ) throws NotesException
	{
		if( v != null && v.size() > 0 )
		{
			EmbeddedObject e = (EmbeddedObject)v.firstElement();
			return new FileInputStreamEx( e.getInputStream(), e.getSource() );
		}
		return null;
	}
	
	public boolean getRecord( Hashtable h ) throws DataException
	{
		try
		{
			while( true )
			{
				if( doc == null )
				{
					doc = view.getFirstDocument();
				}			
				else
				{
					doc.recycle();
					doc = nextdoc;
				} 						
				if( doc == null ) return false;				
				nextdoc = view.getNextDocument( doc );
				// Skip Replication Conflict documents 
				if( !doc.hasItem("$Conflict") )
					break;
				log.warn("Found Replication conflict document:"+doc.getUniversalID() );
			}

			Enumeration e = fields.elements();			
			while( e.hasMoreElements() )
			{
				Field f = (Field)e.nextElement();
				Object obj = null;				

				if( f instanceof ConstantField )
				{
					obj =((ConstantField)f).getValue();
				}
				else
				if( f.getType() == Field.STRING )
				{
					String name = f.getName();

					/* Names starting with @ are evaluated as formulas */
					String s = "";
					if (name.startsWith("@")) {
						Vector v = session.evaluate(name, doc);
						if( v.size() > 0 )
		                    s = v.firstElement().toString();
					}else{					
						Item item = doc.getFirstItem(name);
						if( item != null )
						{
						 if( item.getType() == Item.RICHTEXT )
						 {
							RichTextItem rt = (RichTextItem)item;
							s = rt.getFormattedText(false,Integer.MAX_VALUE, Integer.MAX_VALUE);
						 }  
						 else
						 {
							s = item.getValueString();							
							if( s != null )
								s = Util.replace(s,"\u0000","\n");
						 }
						}
					}
										
					if( s == null ) s ="";
					obj = s; 
				}
				else
				if( f.getType() == Field.INTEGER )
				{
					obj = new Integer(doc.getItemValueInteger(f.getName()));
				}
				else
				if( f.getType() == Field.DOUBLE )
				{
					obj = new Double(doc.getItemValueDouble(f.getName()));
				}
				else
				if( f.getType() == Field.DATE )
				{
					Vector v = doc.getItemValue(f.getName());
					if( v != null && v.size() > 0 )
					{
						Object o = v.firstElement(); 
						if( o instanceof DateTime )
						{
							DateTime dt = (DateTime)o;
							obj = dt.toJavaDate();
						}		
					}	
				}else if( f.getType() == Field.TIME ){
				
					Vector v = doc.getItemValue(f.getName());
					if( v != null && v.size() > 0 )
					{
						Object o = v.firstElement(); 
						if( o instanceof DateTime )
						{
							DateTime dt = (DateTime)o;
							obj = new Time(dt.toJavaDate().getTime());
						}		
					}	
				
				}else if( f.getType() == Field.TIMESTAMP ){

					Vector v = doc.getItemValue(f.getName());
					if( v != null && v.size() > 0 )
					{
						Object o = v.firstElement(); 
						if( o instanceof DateTime )
						{
							DateTime dt = (DateTime)o;
							obj = new Timestamp(dt.toJavaDate().getTime());
						}		
					}


				}else if( f.getType() == Field.INPUTSTREAM ){					

					if( f.getName().equals("$FILE") )
					{
						Item item = doc.getFirstItem(f.getName());
						if (item != null){
							String filename = item.getValueString();
							EmbeddedObject eo =doc.getAttachment( filename );
							obj = new FileInputStreamEx (eo.getInputStream(), eo.getSource());
						}						
					}else{				
						RichTextItem rt = (RichTextItem)doc.getFirstItem(f.getName());
						if( rt != null )
							obj = getInputStream(rt.getEmbeddedObjects());
					}
				}
				else
				if( f.getType() == Field.ITEM )
				{
					obj = doc.getFirstItem(f.getName());											
				}
				else
				{
					obj = doc.getItemValue(f.getName());
				}

				if( obj != null )
				{
					String alias = f.getAlias();
					if( alias == null ) alias = f.getName();
					h.put(alias,obj);
				}				
			} 			
			return true;
		}
		catch( NotesException e )
		{
			throw new DataException( e.text, e ); 
		}	
	}		
}
