/*
 * Writes incoming records into the documents of a Domino view, reusing the session, database and
 * view that the parent class opens. open() prepares the view according to the method: it clears
 * it, resets each document's synch item to 0, or caches the key strings of the existing documents.
 * putRecord() then either always creates a document or looks one up by its key values, creating or
 * updating it as the method allows, and writes the field values with putValues(). In SYNCH mode
 * each written document gets synch set to 1, so stop() deletes those still at 0.
 */
package is.meldetix.datapump;

import is.meldetix.io.FileInputStreamEx;
import is.meldetix.log.Log;
import is.meldetix.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.View;

public class NotesDataTarget extends NotesDataSource 
{
	
	/**
	 * When true, saves and removes are skipped, but values are still set and computeWithForm still
	 * runs.
	 */
	protected boolean test;             
	protected boolean compute = true;   // default is to compute docs
	protected boolean cache = true;     // default is to cache docs
	
	/**
	 * Used as a set: lowercase key strings mapped to an empty string, filled by cacheKeyView() and
	 * createRecord().
	 */
	protected Hashtable keyview = new Hashtable();

	/**
	 * Maps each field's value from h onto an item of doc, choosing the Notes form of the value by
	 * its Java type.
	 */
	private final void putValues( Document doc, Hashtable h ) throws NotesException, IOException, DataException
	{
		if( log.getLevel() <= Log.DEBUG )
			log.debug( "values=" + h );

		Enumeration e = fields.elements();						
		while( e.hasMoreElements() )
		{
			Field f = (Field)e.nextElement();
			Object obj = getValue( h, f );
			
			// A missing value clears any existing item, so updates can empty a field.
			if( obj == null )
			{
				doc.removeItem( f.getName() );
				continue;
			}
		
			if( obj instanceof Date )
			{
				DateTime dt = session.createDateTime((Date)obj);
				doc.replaceItemValue(f.getName(),dt);			
			}
			else
			if( obj instanceof Item )
			{
				doc.removeItem( f.getName() );
				doc.copyItem((Item)obj,f.getName());			
			}
			else
			if( obj instanceof InputStream )
			{				
				// Binary values become a fresh rich text item holding one file attachment,
				// replacing whatever the item held before.
				InputStream in  = (InputStream)obj;
				doc.removeItem( f.getName() );
				
				// Remove both attachement and item
				doc.removeItem( f.getName() );
				
				RichTextItem rt = doc.createRichTextItem( f.getName() );
				
				// Keep the original file name for the attachment when known
				String filename = "file";
				if( in instanceof FileInputStreamEx )
				{
					FileInputStreamEx fin = (FileInputStreamEx)in;
					filename = fin.getFile().getName();
				}
										
				// The attachment is embedded from a temporary file on disk, which is deleted once
				// embedded.
				File file = Util.createTempFile( filename );
				FileOutputStream out = new FileOutputStream(file);
				Util.writeStream( in, out );
				in.close();
				out.close();
				
				rt.embedObject( EmbeddedObject.EMBED_ATTACHMENT,"" , 
						        file.getAbsolutePath(), null );				
				file.delete();
			}
			else
			{
				Item item = doc.replaceItemValue(f.getName(),obj);
				if( f.getType() == Field.READERS )
					item.setReaders(true);
				else
				if( f.getType() == Field.AUTHORS )
					item.setAuthors(true);
			}						
		} 			
		
		// Marks the document as seen in this run; stop() removes documents whose synch item is
		// still 0.
		if( method == SYNCH )
		{
			if( synch != null  )				
				doc.replaceItemValue(synch,new Integer(1));						
		}	
	}

	
	/**
	 * Builds a new document with the configured form, then saves it unless testing; k is the key
	 * vector, which is also added to the cache.
	 */
	private final void createRecord( Hashtable h, Vector k ) throws NotesException, IOException, DataException
	{
		if( doc != null ) 
			doc.recycle();

		doc = db.createDocument();		
		
		doc.replaceItemValue("Form",param.getProperty("form"));				
		putValues( doc, h );
		if( compute )
		{
			try
			{
				doc.computeWithForm(true,false);
			}
			catch( NotesException nex )
			{
				log.error("Could not compute doc: " + param.getProperty("form") + ".  " + nex.getMessage() );
				throw nex;
			}
		}
		if( !test )
		{
			if( k != null ) log.debug("Creating doc " + k );
			doc.save(true);				
		}
		
		// Keeps the cache in step so a later record with the same key finds this document instead
		// of creating a duplicate.
		if( cache )
			keyview.put(k.toString().toLowerCase(),"");
		
		// Refresh the view so it includes the new document
		view.refresh();  
	}
	
	
	/**
	 * Normalises the key vector, then updates the matching document or creates one, as the method
	 * permits. For example, keys "ABC" and Integer 5 become [ABC, 5.0], looked up as "[abc, 5.0]",
	 * matching how cacheKeyView() stores numbers.
	 */
	private final void updateRecord( Hashtable h, int method ) throws NotesException, IOException, DataException
	{
		Vector k = getKeyValues( h );
		// Notes keeps numbers as doubles, and so does the key cache
		for( int i = 0; i < k.size(); i++ )
			if( k.elementAt(i) instanceof Number )
				k.setElementAt( new Double(((Number)k.elementAt(i)).doubleValue()), i );
		
		if( doc != null )
		{
			doc.recycle();
			doc = null;
		}
					
		doc = getDocumentByKey(k);
		if( doc == null )
		{
			// UPDATE_ONLY never creates; CREATE_ONLY never touches an existing document.
			if( method != UPDATE_ONLY )
				createRecord(h,k);
		}
		else
		{
			if( method != CREATE_ONLY )
			{
				putValues( doc, h );
				if( compute )
					doc.computeWithForm(true,false);
				
				if( !test )
				{
					log.debug("Updating doc " + k );
					doc.save(true);
				}	
			}
		}	
	}
	
	/**
	 * Removes every document in the view, walking it from the first document.
	 */
	private final void deleteAllDocs( View view ) throws NotesException
	{
		log.debug("Deleting all docs in view: " + view.getName() );
		Document doc = view.getFirstDocument();

		while( doc != null )
		{
			Document temp = doc;
			// The next document is fetched before the current one is removed, since navigation
			// needs the current document.
			doc = view.getNextDocument(doc);
			if( !test ) 
				temp.remove(true);
			temp.recycle();
		}
		
	}

	/**
	 * Sets the synch item to 0 on every document in the view; does nothing when no synch item is
	 * configured.
	 */
	private final void synchAllDocs( View view ) throws NotesException
	{
		if( synch == null ) return;
		log.debug("Resetting synch in view: " + view.getName() );
		Integer value = new Integer(0);
		Document doc = view.getFirstDocument();
		int count = 0;
		while( doc != null )
		{
			count++;
			doc.replaceItemValue(synch,value);
			if( !test )
				doc.save(true);
			Document temp = doc;
			doc = view.getNextDocument(doc);
			temp.recycle();
		}
		
		log.debug("Resetted sync for " + count + " docs" );
	}

	/**
	 * Fills keyview with the lowercase string form of the key values read from each document in
	 * the view.
	 */
	private final void cacheKeyView() throws NotesException
	{
		if( !cache ) return;
		
		log.info("Caching key view...");
		
		Document doc = view.getFirstDocument();

		while( doc != null )
		{
			Vector v = new Vector();
			Enumeration e = keys.elements();
			while( e.hasMoreElements() )
			{
					String name = (String)e.nextElement();
					Item item   = doc.getFirstItem(name);
					if( item != null )
					{
						// Dates become java.util.Date and numbers become Double, so the strings
						// match the vectors built in updateRecord().
						if( item.getType() == Item.DATETIMES )
						{
							DateTime dt = item.getDateTimeValue();
							v.addElement(dt.toJavaDate());
						}	
						else
						if( item.getType() == Item.NUMBERS )
						{
							v.addElement(new Double(doc.getItemValueDouble(name)));
						}
						else
						{
							v.addElement(item.getValueString());
						}	
					}
				String s = v.toString().toLowerCase();
				log.debug("Caching " + s );				
				keyview.put(s,"");
			}
			Document temp = doc;
			doc = view.getNextDocument(doc);
			temp.recycle();
		}
		log.info("Caching Done" );
	}

	/**
	 * With caching on, a key absent from keyview returns null without asking the view; otherwise
	 * the view is searched for an exact key match.
	 */
	private final Document getDocumentByKey( Vector k ) throws NotesException
	{
	  String s = k.toString().toLowerCase();
	  if( cache && keyview.get(s) == null )
	  {
		log.debug("getDocumentByKey:Not found " + s );
		return null;
	  }

	  return view.getDocumentByKey(k,true);

	}
	
	/**
	 * Reads the compute, cache and test switches, then prepares the view for the chosen method.
	 */
	public void open() throws DataException
	{	
		super.open();
	
		String s = param.getProperty("compute");
		if( s != null && s.equals("false") )
				compute = false;
		s = param.getProperty("cache");			
		if( s != null && s.equals("false") )
				cache = false;
			
		s = getParameter("test");
		if( s == null ) s = "";
		
		test = s.equals("true");
		if( test )
			log.debug("Test enabled");
		
		try
		{
			if( method == CLEAR_CREATE || 
				method == CLEAR )
				deleteAllDocs(view);
			else
			if( method == SYNCH )
				synchAllDocs(view);

			if( method == UPDATE ||
				method == SYNCH ||
				method == UPDATE_ONLY || method == CREATE_ONLY )
			{							
				cacheKeyView();
			}			
		}
		catch( NotesException e )
		{
			throw new DataException( e.text, e ); 
		}			
	}
	
	/**
	 * In SYNCH mode, re-fetches the view by name and deletes each document whose synch item is 0,
	 * counting deleted and total documents for the log.
	 */
	public void stop() throws DataException
	{					
		try
		{
		if( method == SYNCH )
		{			
			if( view != null )
			{
				String viewname = view.getName();
				view.recycle();
				view = db.getView(viewname);
				
				Document doc = view.getFirstDocument();				
				int count = 0;
				int tcount = 0;				
				while( doc != null )
				{						
					tcount++;
					boolean remove = false;
					if( doc.hasItem(synch) )
					{
						int i = doc.getItemValueInteger(synch);				
						// Documents lacking the synch item are kept.
						if( i == 0 ) remove = true;
					}
					if( remove )
					{
						Document temp = doc;
						doc = view.getNextDocument(doc);
						if( !test )
							temp.remove(true);												
						count++;
					}
					else
					{
						Document temp = doc;
						doc = view.getNextDocument(doc);
						temp.recycle();
					}
				}			
				log.debug("Deleted " + count + " out of " + tcount + " docs in view: " + view.getName() );			
			}
		}
		}
		catch( NotesException e )
		{
			throw new DataException( e.text, e ); 
		}			
	}

	
	/**
	 * Methods that match on keys go through updateRecord(); every other method creates a new
	 * document with an empty key vector.
	 */
	public void putRecord( Hashtable h ) throws DataException
	{		
		try
		{
			if( method == UPDATE ||
				method == SYNCH ||
				method == UPDATE_ONLY ||
				method == CREATE_ONLY )
				updateRecord(h,method);
			else
				createRecord(h,new Vector());	
		}
		catch( NotesException e )
		{
			throw new DataException( e.text, e ); 
		}
		catch( DataException e ) 
		{			
			throw e;
		}
		catch( Exception e ) 
		{
			throw new DataException( e ); 
		}
	}	
}
