package is.meldetix.bird;

import is.meldetix.io.FileInputStreamEx;
import is.meldetix.net.MultipartRequest;
import is.meldetix.net.QueryString;
import is.meldetix.net.ServletMultipartRequest;
import is.meldetix.sql.Null;
import is.meldetix.util.HashtableEx;
import is.meldetix.util.PropertiesEx;
import is.meldetix.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * A Form object stores all request parameters from an HttpServletRequest
 * and can be used to validate these parameters using Field objects.
 * The Form object is useful when inserting data into a database but
 * it can also be used to reedit data when it needs to be changed.
 * The Form can also be written to an XML tree.
 *
 * <b>Examples:</b>
 * <blockquote><pre>
 * java.sql.Timestamp t = form.getTimestamp("timestamp");
 * </pre></blockquote>
 *
 * @see Field
 */
public final class Form {

    private HashtableEx h;
    private String name="";
    private String action = "";
    private String id = "";
    private String error = "";
    private String message = "";
    /**
     * Time fields must match HH:mm, e.g. "09:30"; the same pattern formats them back in toXML.
     */
    private DateFormat timeformat = new SimpleDateFormat("HH:mm");
    /**
     * The two date formats try the server default locale first and then the JVM default, so both
     * depend on the JVM.
     */
    private DateFormat dateformatloc = DateFormat.getDateInstance(
        DateFormat.SHORT,  java.util.Locale.getDefault());
    private DateFormat dateformat = DateFormat.getDateInstance(DateFormat.SHORT);
    private DateFormat datetimeformat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT, DateFormat.SHORT);
    // When true, empty integer, time, timestamp and date fields become SQL NULL
    private boolean usenull = true;

    /**
     * Maximum upload size
     */
    private final static int MAX_SIZE = 52428800; // 50MB


    private MultipartRequest mp;

    Form() {
        h = new HashtableEx();
    }

    Form(boolean usenull) {
        h = new HashtableEx();
        this.usenull = usenull;
    }

    Form(String name) {
        h = new HashtableEx();
        this.name = name;
    }

    Form(String name, HttpServletRequest req) throws IOException {
        h = new HashtableEx();
        this.name = name;

        // Multipart bodies go to the upload parser; any other body is read as a query string.
        if( req.getContentType()!=null && req.getContentType().startsWith("multipart/form-data") ) {
            File dir = Util.getTempDirectory();
            // Uploads are written to the temp directory only if it exists; otherwise the parser's
            // default location is used.
            if( dir.exists() )
                mp = new ServletMultipartRequest(req, dir.getAbsolutePath(), MAX_SIZE);
            else
                mp = new ServletMultipartRequest(req, MAX_SIZE);
            Enumeration e = mp.getParameterNames();
            while( e.hasMoreElements() ) {
                String n = (String)e.nextElement();
                // Multipart values are stored as the parser returns them, without the
                // single-or-Vector split of addParam.
                h.put(n, mp.getParameterObject(n));
            }
        } else {
            // The whole request body is read and the stream closed, so later reads of this request
            // body get nothing.
            InputStream in = req.getInputStream();
            QueryString qs = new QueryString(in);
            in.close();

            Enumeration e = qs.getParameterNames();
            while( e.hasMoreElements() ) {
                String n = (String)e.nextElement();
                addParam( n, qs.getParameterValues(n) );
            }
        }
    }

    /**
     * Validates the Form object according to the specified Field objects
     * and converts the values to the field types.
     */
    final boolean validateAndConvert(Hashtable fields, WebContext context) {
        // Stops at the first failing field, records its name with setError and returns false;
        // fields after it stay unconverted.
        for( Enumeration e = fields.elements(); e.hasMoreElements(); ) {
            Field field = (Field)e.nextElement();
            String name = field.getName();
            int type    = field.getType();

            // A missing parameter reads as "", so it counts as empty for the required check.
            String value = getString(name);

            if( field.getRequired() && value.equals("")  ) {
                // Required but no value provided?
                setError(name);
                return false;
            }

            if( type==Field.BOOLEAN ) {
                // Only "1" is true; "true", "on" or a missing value become false.
                boolean b = value.equals("1");
                h.put(name, new Boolean(b));
            } else if( type==Field.VECTOR ) {
                Object obj = h.get(name);
                // A missing field gets an empty Vector; a single String becomes a one-element
                // Vector, and an existing Vector is kept.
                if( obj==null )
                    h.put(name,new Vector());
                if( obj instanceof String ) {
                    Vector v = new Vector();
                    if( !value.equals("") )
                        v.addElement(obj);
                    h.put(name,v);
                }

            } else if( type==Field.INTEGER ) {
                if( value.equals("") ) {
                    // With usenull false an empty value is left as the empty string.
                    if( usenull ) {
                        h.put(name, new Null(Types.INTEGER));
                    }
                } else {
                    try {
                        // Leading or trailing spaces make parseInt fail, so " 5" counts as an
                        // error.
                        h.put(name, new Integer(Integer.parseInt(value)));
                    } catch( NumberFormatException ex ) {
                        setError(name);
                        return false;
                    }
                }
            } else if( type==Field.TIME ) {
                if( value.equals("") ) {
                    if( usenull ) {
                        h.put(name, new Null(Types.TIME));
                    }
                } else {
                    try {
                        java.util.Date date = timeformat.parse( value );
                        h.put(name, new java.sql.Time(date.getTime()));
                    } catch( ParseException ex ) {
                        setError(name);
                        return false;
                    }
                }
            } else if( type==Field.TIMESTAMP ) {
                if( value.equals("") ) {
                    if( usenull ) {
                        h.put(name, new Null(Types.TIMESTAMP));
                    }
                } else {
                    try {
                        java.util.Date date = datetimeformat.parse( value );
                        h.put(name, new java.sql.Timestamp(date.getTime()));
                    } catch( ParseException ex ) {
                        setError(name);
                        return false;
                    }
                }
            } else if( type==Field.DATE ) {
                if( value.equals("") ) {
                    if( usenull ) {
                        h.put(name, new Null(Types.DATE));
                    }
                } else {
                    try {
                        // First try to use the default underlying server locale
                        java.util.Date date = dateformatloc.parse( value );
                        h.put(name, new java.util.Date(date.getTime()));
                    } catch( ParseException ex ) {
                        try {
                            // Next, try to use a generic independent format
                            java.util.Date date = dateformat.parse( value );
                            h.put(name, new java.util.Date(date.getTime()));
                        } catch( ParseException pex ) {
                            // Next, try to use the session locale
                            java.util.Date date = parseDate(value, context);
                            if( date!=null ) {
                               h.put(name, new java.util.Date(date.getTime()));
                               // Skip the error handling below and go on with the next field.
                               continue;
                            }
                            // Give up
                            System.out.println(pex.getMessage());
                            setError(name);
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private final void addParam(String n, String[] s) {
        // One value is stored as a String and several as a Vector, e.g. a=1&a=2 gives Vector [1,
        // 2].
        if( s.length==1 )
            h.put(n, s[0]);
        else {
            Vector v = new Vector();
            for( int i=0; i<s.length; ++i )
                v.addElement(s[i]);
            h.put(n, v);
        }
    }

    /**
     * Get parameter as a String object
     */
    public final String getString(String name) {
        return getString(name, "");
    }

    /**
     * Get the file input stream of an uploaded file.
     * @param strName the file's input name (the name of the
     *        parameter containing the file)
     * @return an input stream to read the contents of the file from
     */
    public final InputStream getInputStream(String strName) throws IOException {
        InputStream in = null;

        // Without a multipart request this returns null.
        if (mp != null) {
            File file = mp.getFile(strName);
            if (file != null) {
                in = new FileInputStreamEx(file);
            } else {
                // Not stored as a file, read it from the request
                in = mp.getInputStream(strName);
            }
        }

        return in;
    }

    /**
     * Get the filesystem name of uploaded file.
     * @param strName the file's name (the name of the
     *        parameter containing the file)
     * @return the file's filesystem name
     */
    public final String getFilename(String strName) {
        String name = null;

        if (mp != null) {
            name = mp.getFileSystemName(strName);
        }

        return name;
    }

    /**
     * Get uploaded files as a Hashtable object. If the request was not
     * multipart/form-data null is returned.
     * @return uploaded files represented as a Hashtable object
     */
    public final Hashtable getHtFiles() {
        Hashtable htFiles = null;
        if (mp != null) {
            htFiles = mp.getHtFiles();
        }
        return htFiles;
    }

    /**
     * Get parameter as a String object
     */
    public final String getString(String name, String def) {
        Object obj = h.get(name);
        if( obj==null )
            return def;
        if( obj instanceof Vector ) {
            Vector v = (Vector)obj;
            // Only the first value of a multi-valued parameter is returned; an empty Vector gives
            // the default.
            return v.isEmpty() ? def : ((String)v.firstElement());
        }
        return obj.toString();
    }

    /**
     * Get parameter as a boolean value.
     * For request parameters this represents if the checkbox
     * was checked or not.
     */
    public final boolean getBoolean(String name) {
        Object obj = h.get(name);
        if( obj instanceof Boolean )
            return ((Boolean)obj).booleanValue();

        // A Vector, such as from checkboxes, is read by its first value.
        String s = getString(name);
        return ( s.equals("1") || s.equals("true") );
    }

    /**
     * Get parameter as an int value.
     * Note: this method will throw a NumberFormatException
     * if the parameter cannot be converted into an int.
     */
    public final int getInt(String name) {
        Object obj = h.get(name);
        // A missing parameter reads as 0, which cannot be told apart from an explicit 0.
        if( obj==null )
            return 0;
        if( obj instanceof Integer ) {
            Integer i = (Integer)obj;
            return i.intValue();
        }
        return Integer.parseInt(obj.toString());
    }

    /**
     * Returns the Date object stored in the Form,
     * or null if not possible.
     */
    public final Date getDate(String name) {
        Object obj = h.get(name);
        if( obj instanceof Date ) {
            return (Date)obj;
        }
        return null;
    }

    /**
     * Returns the Time object stored in the Form,
     * or null if not possible.
     */
    public final Time getTime(String name) {
        Object obj = h.get(name);
        if( obj instanceof Time ) {
            return (Time)obj;
        }
        return null;
    }

    /**
     * Returns the Timestamp object stored in the Form,
     * or null if not possible.
     */
    public final Timestamp getTimestamp(String name) {
        Object obj = h.get(name);
        if( obj instanceof Timestamp ) {
            return (Timestamp)obj;
        }
        return null;
    }

    /**
     * Returns the Object stored in the Form,
     * or null if not possible.
     */
    public final Object get(String name) {
        return h.get(name);
    }

    /**
     * Puts a String value in the Form.
     */
    public final void put(String name, String s) {
        if( s==null ) s = "";
        h.put(name, s);
    }

    /**
     * Puts an int value in the Form.
     */
    public final void put(String name, int x) {
        h.put(name, new Integer(x) );
    }

    /**
     * Puts a null value in the Form.
     */
    public final void putNull(String name) {
        // Whether a null value is accepted depends on HashtableEx; java.util.Hashtable would
        // throw.
        h.put(name, null);
    }

    /**
     * Puts an Object value in the Form.
     */
    public final void put(String name, Object obj) {
        h.put(name, obj);
    }

    /**
     * Puts the contents of a Hashtable in the Form.
     */
    public final void put(Hashtable t) {
        Enumeration e = t.keys();
        while( e.hasMoreElements() ) {
            String key = (String)e.nextElement();
            h.put(key, t.get(key));
        }
    }

    /**
     * Puts a Vector value in the Form.
     */
    public final void put(String name, Vector v) {
        h.put(name, v);
    }

    /**
     * Gets a Vector value from the Form.
     */
    public final Vector getVector(String name) {
        Object obj = h.get(name);
        if( obj instanceof String ) {
            Vector v = new Vector();
            v.addElement(obj);
            return v;
        }
        // Any type other than String, Vector or null throws ClassCastException.
        return (Vector)obj;
    }

    /**
     * Get contents as a Hashtable.
     */
    public final Hashtable getHashtable() {
        // Returns the live table, so changes made by a caller change the form.
        return h;
    }

    /**
     * Particular Form actions are predefined and this is
     * useful in Script observers to check for example
     * isEdit() and splitting edittable and uneditable
     * fields. These are just suggested actions, they're not
     * special pre-defined actions.
     */
    public final boolean isCreate() {
        return action.equals("create");
    }
    /**
     * Particular Form actions are predefined and this is
     * useful in Script observers to check for example
     * isEdit() and splitting edittable and uneditable
     * fields. These are just suggested actions, they're not
     * special pre-defined actions.
     */
    public final boolean isEdit() {
        return action.equals("edit");
    }
    /**
     * Particular Form actions are predefined and this is
     * useful in Script observers to check for example
     * isEdit() and splitting edittable and uneditable
     * fields. These are just suggested actions, they're not
     * special pre-defined actions.
     */
    public final boolean isOpen() {
        return action.equals("open");
    }

    /**
     * Get the form action description.
     */
    public final String getAction() {
        return action;
    }

    /**
     * Set the form action description.
     */
    public final void setAction(String action) {
        this.action = action;
    }

    /**
     * Get the form name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Set the form name.
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Set the form ID.
     */
    public final void setID(String id) {
        this.id = id;
    }

    /**
     * Set a form message.
     */
    public final void setMessage(String s) {
        message = s;
    }

    /**
     * Get the form ID.
     */
    public final String getID() {
        return id;
    }

    /**
     * Returns true if the Form contains the specified parameter name.
     */
    public final boolean contains(String name) {
        return h.containsKey(name);
    }

    /**
     * Sets an error on the named field.
     */
    public final void setError(String error) {
        this.error = error;
    }

    /**
     * Removes the named field from the Form.
     */
    public final void remove(String name) {
        h.remove(name);
    }

    /**
     * Removes all fields from the Form.
     */
    public final void clear() {
        h.clear();
    }

    /**
     * Returns an enumeration of the keys in this Form.
     */
    public final Enumeration keys() {
        return h.keys();
    }

    /**
     * Deletes the uploaded files of a multipart request.
     */
    public final void recycle() {
        // Only files stored on disk are deleted; the delete result is ignored.
        if (mp != null) {
            for (Enumeration e = mp.getFileParameterNames();
                         e.hasMoreElements();) {
                String name = (String)e.nextElement();
                File file = mp.getFile(name);
                if (file != null) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Converts the Form to a string storing the contents of
     * the Form Hashtable.
     */
    public final String toString() {
        return h.toString();
    }

    /**
     * Adds the Form to an XML tree.
     */
    final void toXML(Element root, Hashtable fields) {
        Element form = root.addElement( "form" );
        if( !name.equals("") ) form.addAttribute( "name", name );
        if( !action.equals("") ) form.addAttribute( "action", action );
        if( !error.equals("") ) form.addAttribute( "error", error );
        if( !message.equals("") ) {
            form.addAttribute( "message", message );
            // Double quotes become single quotes and CRLF becomes a literal \n so the message fits
            // in a JavaScript string; a bare LF is left unchanged.
            String m = message.replace('"', '\'');
            m = Util.replace(m, "\r\n", "\\n");
            form.addAttribute( "message_javascript", m );
        }
        if( !id.equals("") ) form.addAttribute( "id", id );
        for( Enumeration e=h.keys(); e.hasMoreElements(); ) {
            String name = (String)e.nextElement();
            Object o = h.get(name);
            if( o instanceof Vector ) {
                for( Enumeration e2=((Vector)o).elements(); e2.hasMoreElements(); ) {
                    // Each element of a Vector becomes its own repeated element; non-String
                    // elements throw ClassCastException.
                    form.addElement(name).addText( (String)e2.nextElement() );
                }
            } else if( o instanceof Boolean ) {
                Boolean b = (Boolean)o;
                // Booleans are written as "1" or "0", the same form validateAndConvert reads back.
                String value = b.booleanValue() ? "1" : "0";
                form.addElement(name).addText( value );
            } else if( o instanceof java.util.Date ) {
                Field field = (Field)fields.get(name);
                // Dates use the short date format unless the field is declared TIME or TIMESTAMP;
                // Time and Timestamp are subclasses of Date, so they land here too.
                String value = dateformat.format( (java.util.Date)o );
                if( field!=null ) {
                    if( field.getType()==Field.TIME ) {
                        value = timeformat.format( (java.util.Date)o );
                    } else if( field.getType()==Field.TIMESTAMP ) {
                        value = datetimeformat.format( (java.util.Date)o );
                    }
                }
                form.addElement(name).addText( value );
            } else if (o instanceof java.util.Properties) {
                Properties p = (Properties)o;
                form.addElement(name).addText(is.meldetix.util.PropertiesEx.toString(p));
            } else if( o!=null ) {
                form.addElement(name).addText( o.toString() );
            }
        }
    }

    /**
     * Tries to parse a date with the generic short format and then
     * with the locale of the session. Returns null if both fail.
     */
    final java.util.Date parseDate(String value, WebContext context) {
        java.util.Date date = null;
        try {
            date = dateformat.parse( value );
        } catch( ParseException e ) {
            // Only reached when the generic format fails; a missing session throws
            // NullPointerException.
            DateFormat dt = DateFormat.getDateInstance(DateFormat.SHORT, context.getSession().getLocale());
            try {
                date = dt.parse( value );
            } catch( ParseException ex ) {
                // unparseable, null is returned
            }
        }
        return date;
    }

}
