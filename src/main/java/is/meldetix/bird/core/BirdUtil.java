package is.meldetix.bird.core;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdFile;
import is.meldetix.bird.BirdMenu;
import is.meldetix.bird.BirdPage;
import is.meldetix.bird.WebContext;
import is.meldetix.io.ByteArrayInputStreamEx;
import is.meldetix.io.ByteArrayOutputStreamEx;
import is.meldetix.sql.Null;
import is.meldetix.util.HashMapEx;
import is.meldetix.util.HashtableEx;
import is.meldetix.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.dom4j.Element;

/**
    The BirdUtil class has a number of convenience methods for managing
    the Bird database, such as inserting and deleting records and resources,
    generating simple XML views and propagating folder roles.
*/
public final class BirdUtil {

    private static final String SQL_WEBROLE_FOLDER_ID = "select folder,webrole from bird_page where type='FOLDER' and id=?";
    private static final String SQL_ROLE_FOLDER_ID = "select folder,role from bird_page where type='FOLDER' and id=?";
    private static final String SQL_UPDATE_PAGE = "update bird_page set webrole=? where type='PAGE' and folder=?";
    private static final String SQL_UPDATE_FILE = "update bird_file set role=? where folder=?";
    private static final String SQL_SELECT_FOLDER = "select id,webrole from bird_page where type='FOLDER' and folder=?";



    private BirdUtil() {
    }

    /**
        Delete records in a table where a field matches a value.
        @param c Connection.
        @param table Table.
        @param field Field.
        @param value Value.
        @throws BirdException
    */
    private static final void delete(Connection c, String table, String field, String value) throws BirdException {
        try {
            StringBuffer s = new StringBuffer(64);
            // Table and field are concatenated into the SQL text, so only fixed names may be
            // passed; the value is a parameter.
            s.append("delete from " + table + " where " + field + "=?" );
            PreparedStatement stmt = c.prepareStatement(s.toString());
            try {
                stmt.setString(1, value);
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new BirdException(e);
        }
    }

    /**
        Delete bird page.
        @param db Bird database.
        @param alias Page alias.
        @throws BirdException Exception.
    */
    public static final void deletePage(BirdDatabase db, String alias) throws BirdException {
        try {
            Connection c = db.connect();
            try {
                delete(c, "bird_page", "alias", alias);
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw new BirdException(e);
        }
    }

    /**
        Delete bird page type.
        @param db Bird database.
        @param name Page type name.
        @throws BirdException Exception.
    */
    public static final void deletePageType(BirdDatabase db, String name) throws BirdException {
        try {
            Connection c = db.connect();
            try {
                delete(c, "bird_pagetype", "name", name);
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw new BirdException(e);
        }
    }

    /**
        Delete bird menu.
        @param db Bird database.
        @param alias Menu alias.
        @throws BirdException Exception.
    */
    public static final void deleteMenu(BirdDatabase db, String alias) throws BirdException {
        try {
            Connection c = db.connect();
            try {
                delete(c, "bird_menu", "alias", alias);
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw new BirdException(e);
        }
    }

    /**
        Delete bird element.
        @param db Bird database.
        @param name Element name.
        @throws BirdException Exception.
    */
    public static final void deleteElement(BirdDatabase db, String name) throws BirdException {
        try {
            Connection c = db.connect();
            try {
                delete(c, "bird_element", "name", name);
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw new BirdException(e);
        }
    }

    /**
        Delete bird template.
        @param db Bird database.
        @param name Template name.
        @throws BirdException Exception.
    */
    public static final void deleteTemplate(BirdDatabase db, String name) throws BirdException {
        try {
            Connection c = db.connect();
            try {
                delete(c, "bird_template", "name", name);
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw new BirdException(e);
        }
    }

    /**
        Delete bird file.
        @param db Bird database.
        @param name File name.
        @throws BirdException Exception.
    */
    public static final void deleteFile(BirdDatabase db, String name) throws BirdException {
        try {
            Connection c = db.connect();
            try {
                delete(c, "bird_file", "name", name);
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw new BirdException(e);
        }
    }

    /**
        Delete all Bird images listed in <code>images/images.txt</code>.
        @param obj Object that can provide us with a proper resource.
        This is usually a servlet context
        or a servlet page, <em>NEVER</em> use <code>null</code>.
        @param db Bird database.
        @throws BirdException Exception.
    */
    public static final void deleteImages(Object obj, BirdDatabase db) throws BirdException {
        try {
            // A missing list file is silently ignored here, while insertImages reads the same
            // resource without that check.
            InputStream in = obj.getClass().getResourceAsStream("images/images.txt");
            if (in != null) {
                // Load file names, one per line
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                String name = r.readLine();
                while ( name != null ) {
                    // The record name is "bird/" plus the line without its extension, so
                    // "logo.gif" removes "bird/logo".
                    deleteFile(db, "bird/" + Util.changeFileExt(name, ""));
                    name = r.readLine();
                }
                r.close();
            }
        } catch (IOException e) {
            throw new BirdException(e);
        }
    }

    /**
        Insert all Bird images into the Bird database.
        Uses the file <code>images/images.txt</code>, with the file names
        of the images to install.
        @param obj Object that can provide us with a proper resource.
        This is usually a servlet context
        or a servlet page, <em>NEVER</em> use <code>null</code>.
        @param db Bird database.
        @throws BirdException Exception.
        @throws IOException IO Exception.
    */
    public static final void insertImages(Object obj, BirdDatabase db) throws BirdException, IOException {
        InputStream in = obj.getClass().getResourceAsStream("images/images.txt");
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        String name = r.readLine();
        while ( name != null ) {
            // Each listed image is stored as "bird/" plus its name up to the first '.', read from
            // the images directory next to obj's class.
            insertResource(obj, db, "images/", name, null);
            name = r.readLine();
        }
        r.close();
    }

    /**
        Insert one Bird image.
        @param obj Object that can provide us with a proper resource.
        This is usually a servlet context
        or a servlet page, <em>NEVER</em> use <code>null</code>.
        @param db Bird database.
        @param name Name not including the "bird/" prefix.
        @param filename File name including extension.
        @throws BirdException Exception.
        @throws IOException IO Exception.
    */
    public static final void insertImage(Object obj, BirdDatabase db, String name, String filename) throws BirdException, IOException {
        BirdFile h = db.createFile();
        h.put("isprivate", "1");
        h.put("name", "bird/" + name);
        h.put("filename", filename);
        h.put("type", "IMAGE");
        InputStream in = obj.getClass().getResourceAsStream("images/" + filename);
        h.put("body", in);
        h.save();
        in.close();
    }

    /**
        Insert one Bird image Extended version.
        @param obj Object to locate system resource. If pathname is not null then from the
        images directory of obj else from the images/gas directory.
        This is usually a servlet context
        or a servlet page, <em>NEVER</em> use <code>null</code>.
        @param db Bird database.
        @param filename File name including extension.
        @param pathname An optional path name if this image is located in some
        other directory than the /bird/gas directory.
        @throws BirdException Exception.
        @throws IOException IO Exception.
    */
    public static final void insertImageX(Object obj, BirdDatabase db, String filename, String pathname) throws BirdException, IOException {
        InputStream in;
        BirdFile h = db.createFile();
        h.put("isprivate", "1");
        h.put("filename", filename);
        h.put("type", "IMAGE");
        if (pathname == null || pathname.length() == 0) {
            // Set default to the /bird/gas directory
            h.put("name", "bird/gas");
            in = obj.getClass().getResourceAsStream("images/gas/" + filename);
        } else {
            // With a pathname the image is read from the images directory itself, not images/gas.
            h.put("name", pathname);
            in = obj.getClass().getResourceAsStream("images/" + filename);
        }
        h.put("body", in);
        h.save();
        in.close();
    }

    /**
        Insert one Bird file.
        <p>
        The MIME type of the resource will resolved and the name assigned
        to the database record in Bird will have the same name
        as the file WITHOUT extension, e.g. <code>resource.js</code> will be
        stored with the name <code>bird/resource</code> in the db, the file name will
        <code>resource.js</code>, with an extension.
        <p>
        Resource files are located under the <code>files</code> directory.
        @param obj Object that can provide us with a proper resource.
        This is usually a servlet context
        or a servlet page, <em>NEVER</em> use <code>null</code>.
        @param db Bird database.
        @param filename File name including extension directly under the <code>files</code>
        subdirectory.
        @throws BirdException Exception.
        @throws IOException IO Exception.
    */
    public static final void insertFile(Object obj, BirdDatabase db, String filename) throws BirdException, IOException {
        insertResource(obj, db, "files/", filename, null);
    }

    /**
        Insert one Bird file Extended version.
        @param obj Object to locate system resource.
        This is usually a servlet context
        or a servlet page, <em>NEVER</em> use <code>null</code>.
        @param db Bird database.
        @param filename File name including extension.
        @param pathname An optional name for the database record instead of
        the default <code>bird/</code> name.
        @throws BirdException Exception.
        @throws IOException IO Exception.
    */
    public static final void insertFile(Object obj, BirdDatabase db, String filename, String pathname) throws BirdException, IOException {
        insertResource(obj, db, "files/", filename, pathname);
    }

    /**
        Insert one Bird file Extended version.
        @param obj Object to locate system resource.
        This is usually a servlet context
        or a servlet page, <em>NEVER</em> use <code>null</code>.
        @param db Bird database.
        @param filename File name including extension.
        @param pathname An optional name for the database record instead of
        the default <code>bird/</code> name.
        @param localpath A local path if this file is located in some other
        subdirectory under the <code>files</code> directory.
        @throws BirdException Exception.
        @throws IOException IO Exception.
    */
    public static final void insertFile(Object obj, BirdDatabase db, String filename, String pathname, String localpath) throws BirdException, IOException {
        if (localpath == null) {
            insertResource(obj, db, "files/", filename, pathname);
        } else {
            // localpath is joined directly onto "files/", so it needs its own trailing "/" for the
            // file name to resolve.
            insertResource(obj, db, "files/" + localpath, filename, pathname);
        }
    }

    /**
        Insert one Bird file of any type.
        The MIME type of the resource will resolved and the name assigned
        to the database record in Bird will have the same name
        as the file WITHOUT extension, e.g. <code>resource.js</code> will be
        stored with the name <code>bird/resource</code> in the db, the file name will
        <code>resource.js</code>, with an extension.
        @param obj Object to read resource from.
        This is usually a servlet context
        or a servlet page, <em>NEVER</em> use <code>null</code>.
        @param db Bird database.
        @param path Path to file.
        @param filename File name including extension.
        @param pathname An optional name for the database record instead of
        the default <code>bird/</code> name.
        @throws BirdException Exception.
        @throws IOException IO Exception.
    */
    private static final void insertResource(Object obj, BirdDatabase db, String path, String filename, String pathname) throws BirdException, IOException {
        try {
            BirdFile h = db.createFile();
            h.put("isprivate", "1");
            // The record name is the file name up to the first '.', so "jquery.min.js" becomes
            // "bird/jquery". A file name with no '.' makes indexOf return -1 and substring throws.
            int i = filename.indexOf('.');
            String name = filename.substring(0, i);
            if (pathname == null || pathname.length() == 0) {
                h.put("name", "bird/" + name);
            } else {
                h.put("name", pathname);
            }
            h.put("filename", filename);
            // getResourceAsStream resolves relative to the package of obj's class, not the servlet
            // context root. A missing resource gives null here.
            InputStream in = obj.getClass().getResourceAsStream(path + filename);
            // Try to resolve the mime-type
            String mime = null;
            ServletContext context = db.getSession().getServletContext();
            if (context != null) {
                // Get the mime-type according to the file extension
                mime = context.getMimeType(filename.toLowerCase());
            }
            // When no MIME type is found, no type is set at all and the record keeps the default
            // of BirdFile.
            if (mime != null) {
                if (mime.startsWith("image/")) {
                    h.put("type", "IMAGE");
                } else {
                    h.put("type", "CODE");       // Let's assume it's code
                    h.put("encoding", "ISO-8859-1");
                }
            }
            h.put("body", in);
            h.save();
            in.close();
        } catch (NullPointerException ex) {
            throw new BirdException("Error inserting file: " + filename, ex);
        }
    }

    /**
        Set values for statement.
        @param stmt Prepared statement.
        @param h Table.
        @param start Inclusive index to start at.
        @throws SQLException
        @throws IOException
    */
    private static final void setStatementValues(PreparedStatement stmt, Hashtable h, int start) throws SQLException, IOException {
        if (h == null) {
            return;               // Safety to avoid null pointer here
        }
        Enumeration e = h.keys();
        int i = start;
        while (e.hasMoreElements()) {
            String name = (String)e.nextElement();
            Object o = h.get(name);
            if (o == null) {
                // A plain null has no SQL type, so some drivers reject setObject with null;
                // wrapping it in Null supplies the type explicitly.
                stmt.setObject(i, null);
            } else if (o instanceof Null) {
                int type = ((Null)o).getType();
                stmt.setNull(i, type);
            } else if (o instanceof Integer) {
                stmt.setInt(i, ((Integer)o).intValue());
            } else if (o instanceof ByteArrayInputStreamEx) {
                ByteArrayInputStreamEx inx = (ByteArrayInputStreamEx)o;
                stmt.setBinaryStream(i, inx, inx.size());
            } else if (o instanceof InputStream) {
                InputStream in = (InputStream)o;
                ByteArrayOutputStreamEx out = new ByteArrayOutputStreamEx(4096);
                Util.writeStream(in, out);
                ByteArrayInputStreamEx inx = new ByteArrayInputStreamEx(out);
                stmt.setBinaryStream(i, inx, inx.size());
            } else if (o instanceof Time) {
                stmt.setTime(i, (Time)o);
            } else if (o instanceof Timestamp) {
                stmt.setTimestamp(i, (Timestamp)o);
            } else if (o instanceof Date) {
                Date d = (Date)o;
                stmt.setDate(i, new java.sql.Date(d.getTime()));
            } else if (o instanceof Boolean) {
                // Store booleans as strings in the database
                Boolean b = (Boolean)o;
                String v = b.booleanValue() ? "1" : "0";
                stmt.setString(i, v);
            } else if (o instanceof Vector) {
                // Vectors are stored as one string joined with ";", the same separator the role
                // fields are split on.
                String s = Util.expand((Vector)o, ";");
                stmt.setString(i, s);
            } else {
                stmt.setString(i, o.toString());
            }
            i++;
        }
    }

    /**
        Append where clause to StringBuffer.
        @param s String buffer to append to.
        @param fields Table.
        @throws SQLException
    */
    public static final void appendWhere(StringBuffer s, Hashtable fields) throws SQLException {
        if (fields == null) {
            return;           // Safety to avoid null pointer here
        }
        if (fields.size() > 0) {
            s.append(" where ");
            Enumeration e = fields.keys();
            int i=0;
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                if ( i > 0 ) {
                    s.append(" AND ");
                }
                s.append( name + "=?" );
                i++;
            }
        }
    }

    /**
        Cleans the fields, removes all system internal variables and parameters.
        @param h Table.
    */
    private static final void cleanFields(Hashtable h) {
        // Entries meant for internal use are removed so they never become column names.
        h.remove("pageclasses");
        Vector v = new Vector();
        Enumeration e = h.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            if ( name.startsWith("_") ) {
                v.addElement(name);
            }
        }
        // Now remove the records outside the iterator
        e = v.elements();
        while (e.hasMoreElements()) {
            h.remove(e.nextElement());
        }
    }

    /**
        Insert a record in the database using a hashtable of fields.
        Fields starting with "_" will be <em>ignored</em>.
        @param c Connection.
        @param name Table name.
        @param h Table.
        @throws BirdException
    */
    public static final void insert(Connection c, String name,
                                     Hashtable h) throws BirdException {
        try {
            StringBuffer s = new StringBuffer(128);
            StringBuffer t = new StringBuffer(64);
            s.append("insert into " + name + " (");
            // Removing "pageclasses" and all keys beginning with "_" changes the caller's table
            // itself, not a copy; those entries are gone after the call.
            cleanFields(h);
            Enumeration e = h.keys();
            int i=0;
            while (e.hasMoreElements()) {
                String n = (String) e.nextElement();
                if (i > 0) {
                    s.append(",");
                    t.append(",");
                }
                s.append(n);
                t.append("?");
                i++;
            }
            s.append(") VALUES (");
            s.append(t.toString());
            s.append(")");
            PreparedStatement stmt = c.prepareStatement(s.toString());
            try {
                // Values are bound in the enumeration order of h, the same order used for the
                // column list above; h must not be changed between building the SQL and binding,
                // or values land in the wrong columns.
                setStatementValues(stmt, h, 1);
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new BirdException(e);
        } catch (IOException e) {
            throw new BirdException(e);
        }
    }

    /**
        Delete a record from the database using a table name and the ID.
        @param c Database connection.
        @param name Table name.
        @param id ID.
        @throws BirdException
    */
    public static final void delete(Connection c, String name,
                                     String id) throws BirdException {
        try {
            StringBuffer s = new StringBuffer(128);
            s.append("delete from " + name + " where id=?");
            PreparedStatement stmt = c.prepareStatement(s.toString());
            Hashtable key = new Hashtable();
            key.put("id", id);
            // The id is bound through setStatementValues as a String, since the table holds that
            // single entry.
            setStatementValues(stmt, key, 1);
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception e) {
            throw new BirdException(e);
        }
    }

    /**
        Update records in the database using hashtables. The first hashtable
        holds the fields to set, the second the key fields of the where clause.
        @param c Connection.
        @param name Table name.
        @param h Table.
        @param key Table.
        @throws BirdException
    */
    public static final void update(Connection c, String name,
                                         Hashtable h, Hashtable key) throws BirdException {
        try {
            StringBuffer s = new StringBuffer(64);
            s.append("update " + name + " set ");
            // Cleaning changes the caller's table; it must run before the SET clause is built so
            // the placeholders and the bound values cover the same keys.
            cleanFields(h);
            Enumeration e = h.keys();
            int i=0;
            while (e.hasMoreElements()) {
                String n = (String) e.nextElement();
                if (i > 0) {
                    s.append(",");
                }
                s.append(n);
                s.append("=?");
                i++;
            }
            // Key names are appended in the enumeration order of key; setStatementValues walks key
            // the same way, so each placeholder gets its matching value. An empty or null key
            // table adds no where clause and updates every row of the table.
            appendWhere(s, key);
            PreparedStatement stmt = c.prepareStatement(s.toString());
            try {
                setStatementValues(stmt, h, 1);
                // Key values are bound after the SET values, so their indexes start at h.size()+1;
                // with two SET fields and one key field the key binds to index 3. This relies on
                // enumerating h in the same order here as when the SET clause was built, so h must
                // not change in between.
                setStatementValues(stmt, key, h.size()+1);
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new BirdException(e);
        } catch (IOException e) {
            throw new BirdException(e);
        }
    }

    /**
        Insert menu.
        @param db Bird database.
        @param role Role.
        @param name Name.
        @param alias Alias.
        @param url URL.
        @param icon Icon.
        @throws BirdException Exception.
    */
    public static final void insertMenu(BirdDatabase db, String role, String name, String alias, String url, String icon) throws BirdException {
        BirdMenu h = db.createMenu();
        h.put("name", name);
        h.put("alias", alias);
        h.put("url", url);
        h.put("role", role);
        h.put("icon", icon);
        h.save();
    }

    /* --------------------------------------------------------------------------------
        Custom views
       --------------------------------------------------------------------------------

        These functions are used to display simple views of database tables to the user.

    */

    /**
        Generate XML from database.
        @param context Web context.
        @param fields Field list.
        @param table Table.
        @param key Table.
        @throws BirdException Exception.
    */
    public static final void view_generateXML(WebContext context, String fields, String table, Hashtable key) throws BirdException {
        view_generateXML(context, fields, table, key, null);
    }

    /**
        Generate XML from database.
        @param context Web context.
        @param fields field list.
        @param table table.
        @throws BirdException
    */
    public static final void view_generateXML(WebContext context, String fields, String table) throws BirdException {
        view_generateXML(context, fields, table, null, null);
    }



    /**
        Generate XML from database.
        @param context Web context.
        @param fields Field list.
        @param table Table.
        @param key Table.
        @param order Field.
        @throws BirdException Exception.
    */
    public static final void view_generateXML(WebContext context, String fields, String table, Hashtable key, String order) throws BirdException {
        try {
            Connection dc = (Connection)context.getAttribute( "bird.connection");
            Element root = context.getRootElement().addElement("bird_view");
            String t = table.toLowerCase();
            // Field and table names are concatenated into the SQL text; only the key values are
            // passed as parameters.
            StringBuffer s = new StringBuffer("select "+fields+" from "+table);
            BirdUtil.appendWhere(s, key);
            if (order != null) {
                s.append(" order by " + order);
            }
            PreparedStatement stmt = dc.prepareStatement(s.toString());
            // Key values bind from index 1 because the select list and order clause hold no
            // placeholders; a null key binds nothing.
            BirdUtil.setStatementValues(stmt, key, 1);
            ResultSet rd = stmt.executeQuery();
            table = table.toLowerCase();
            try {
                while (rd.next()) {
                    int i = 0;
                    Element item = null;
                    // Now copy all fields
                    Enumeration e = new StringTokenizer(fields, ",");
                    while (e.hasMoreElements()) {
                        i++;
                        String n = (String)e.nextElement();
                        // A private row is dropped unless the user is a super_administrator. The
                        // break leaves the field loop, and any element already created for this row
                        // with the fields that came before this column is removed.
                        if (n.equals("isprivate")) {
                            // Privacy
                            String isprivate = rd.getString(i);
                            if (isprivate != null && isprivate.equals("1")) {
                                if (!context.isUserInRole("super_administrator")) {
                                    if (item != null) root.remove(item);
                                    break;                              // Exit
                                }
                            }
                        } else if (n.equals("role")) {
                            // Role
                            String[] roles = Util.splitArray(rd.getString(i), ";");        // READ FROM DB ASSUMES ";" SEPARATOR
                            // The row is kept only if the user holds every role in the stored
                            // list; otherwise the row is dropped, as with isprivate.
                            if (!context.isUserInAllRoles(roles)) {
                                if (item != null) root.remove(item);
                                break;                              // Exit
                            }
                        } else {
                            if (item == null) {
                                // The row element is created lazily, so a row that ends up with
                                // only privacy or role columns never adds an empty element.
                                item = root.addElement(t);          // Create only when needed
                            }
                            Object obj = rd.getObject(i);           // This handles also date/time
                            if (obj instanceof java.util.Date) {
                                // Handle Bird's internal dateformat
                                java.util.Date d = (java.util.Date)obj;
                                // Date and time values are converted to the short text format
                                // before output; other types use toString.
                                obj = Util.dateTimeToShort(d);
                            }
                            if (obj != null) {
                                String v = obj.toString();
                                // Null and empty values produce no child element, so a consumer
                                // cannot tell an empty column from a null one.
                                if (!v.equals("")) {        // Leave out empty ones
                                    item.addElement(n).addText(v);
                                }
                            }
                        }
                    }
                }
            } finally {
                rd.close();
                stmt.close();
            }
        } catch (SQLException e) {
            throw new BirdException(e);
        } catch (IOException e) {
            throw new BirdException(e);
        }
    }

    /* --------------------------------------------------------------------------------
        Folder -> role management
       -------------------------------------------------------------------------------- */

    /**
        Get all web roles names associated with a bird folder and its parents.
        @param c Connection to the db.
        @param id ID.
        @return List.
        @throws SQLException
    */
    public static final HashMapEx getAllWebRolesForFolder(Connection c, String id) throws SQLException {
        HashMapEx roles = new HashMapEx();
        PreparedStatement stmt = c.prepareStatement(SQL_WEBROLE_FOLDER_ID);
        try {
            // Walks up the folder chain one parent per query, reusing a single statement. The walk
            // stops when the id is not found as a folder or when the parent column is null or
            // empty. A folder chain that loops back on itself never ends here.
            while (true) {
                // Get roles for this folder
                stmt.setString(1, id);
                ResultSet rs = stmt.executeQuery();
                try {
                    if (!rs.next()) {
                        break;
                    }
                    // The first column is the parent folder id; it overwrites id, so the next pass
                    // reads the parent.
                    id = rs.getString(1);           // Get parent id
                    String r = rs.getString(2);
                    if (r != null && !r.equals("")) {
                        // Copy parents roles as well
                        StringTokenizer st = new StringTokenizer(r, ";");
                        while (st.hasMoreTokens()) {
                            // Roles are collected as keys of the map, so a role that appears on
                            // several levels is stored only once.
                            roles.put(st.nextToken(), null);
                        }
                    }
                    if (id == null || id.equals("")) {
                        break;                                              // Root reached
                    }
                } finally {
                    rs.close();
                }
            }
        } finally {
            stmt.close();
        }
        return roles;
    }

    /**
        Get all role names associated with a folder and its parents.
        @param c Connection to the db.
        @param id ID.
        @return List.
        @throws SQLException
    */
    public static final HashMapEx getAllRolesForFolder(Connection c, String id) throws SQLException {
        HashMapEx roles = new HashMapEx();
        PreparedStatement stmt = c.prepareStatement(SQL_ROLE_FOLDER_ID);
        try {
            // Same walk as getAllWebRolesForFolder, but it reads the role column instead of
            // webrole.
            while (true) {
                // Get roles for this folder
                stmt.setString(1, id);
                ResultSet rs = stmt.executeQuery();
                try {
                    if (!rs.next()) {
                        break;
                    }
                    id = rs.getString(1);           // Get parent id
                    String r = rs.getString(2);
                    if (r != null && !r.equals("")) {
                        // Copy parents roles as well
                        StringTokenizer st = new StringTokenizer(r, ";");
                        while (st.hasMoreTokens()) {
                            roles.put(st.nextToken(), null);
                        }
                    }
                    if (id == null || id.equals("")) {
                        break;                                              // Root reached
                    }
                } finally {
                    rs.close();
                }
            }
        } finally {
            stmt.close();
        }
        return roles;
    }

    /**
        Update the web roles of all pages in a folder, then recursively the pages
        of its sub-folders, each sub-folder adding its own roles to the given ones.
        @param c Connection to the DB.
        @param id Folder id.
        @param roles List of roles.
        @throws SQLException
    */
    public static final void updatePageRoles(Connection c, String id, HashMapEx roles) throws SQLException {
        PreparedStatement stmt = c.prepareStatement(SQL_UPDATE_PAGE);
        try {
            // Pages directly in this folder get the accumulated roles joined with ";"; a page's
            // own earlier value is replaced, not merged.
            stmt.setString(1, roles.toString(';'));
            stmt.setString(2, id);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
        // Now check if we have sub-folders
        HashMapEx folders = new HashMapEx();
        stmt = c.prepareStatement(SQL_SELECT_FOLDER);
        try {
            stmt.setString(1, id);
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    String id2 = rs.getString(1);                   // ID
                    String roles2 = rs.getString(2);                // Roles
                    // Merge roles with folders that need them (clone first)
                    HashMapEx h = new HashMapEx(roles);
                    if (roles2 != null && !roles2.equals("")) {
                        // Copy parents roles as well
                        StringTokenizer st = new StringTokenizer(roles2, ";");
                        while (st.hasMoreTokens()) {
                            h.put(st.nextToken(), null);
                        }
                    }
                    folders.put(id2, h);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        // Update all folders below (if any)
        Iterator i = folders.keySet().iterator();
        while (i.hasNext()) {
            String id2 = (String)i.next();                  // Folder id
            HashMapEx roles2 = (HashMapEx)folders.get(id2); // Roles
            updatePageRoles(c, id2, roles2);                // Note: Recursive
        }
    }

    /**
        Set the given field of a record to the web roles of its parent folder
        and that folder's parents, or to an empty string if the record has no folder.
        @param c Connection to the DB.
        @param name Field name to set.
        @param h Record.
        @throws SQLException
    */
    public static final void updateRole(Connection c, String name, HashtableEx h) throws SQLException {
        String folder = (String)h.get("folder");
        if (folder != null && !folder.equals("")) {
            HashMapEx m = BirdUtil.getAllWebRolesForFolder(c, folder);
            // Roles from the folder and all its parents, joined with ";"; an empty map gives
            // whatever toString produces for no entries.
            h.put(name, m.toString(';'));
        } else {
            // Default; no role if no folder (!)
            h.put(name, "");
        }
    }

    /**
        Same as updatePageRoles, only updates files instead.
        @param c SQL connection.
        @param id Folder ID.
        @param roles List of roles as HashMapEx.
        @throws SQLException
    */
    public static final void updateFileRoles(Connection c, String id, HashMapEx roles) throws SQLException {
        PreparedStatement stmt = c.prepareStatement(SQL_UPDATE_FILE);
        try {
            // The file table is updated by folder without a type filter; sub-folders are still
            // found in bird_page, as in updatePageRoles.
            stmt.setString(1, roles.toString(';'));
            stmt.setString(2, id);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
        // Now check if we have sub-folders
        HashMapEx folders = new HashMapEx();
        stmt = c.prepareStatement(SQL_SELECT_FOLDER);
        try {
            stmt.setString(1, id);
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    String id2 = rs.getString(1);                   // ID
                    String roles2 = rs.getString(2);                // Roles
                    // Merge roles with folders that need them (clone first)
                    HashMapEx h = new HashMapEx(roles);
                    if (roles2 != null && !roles2.equals("")) {
                        // Copy parents roles as well
                        StringTokenizer st = new StringTokenizer(roles2, ";");
                        while (st.hasMoreTokens()) {
                            h.put(st.nextToken(), null);
                        }
                    }
                    folders.put(id2, h);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        // Update all folders below (if any)
        Iterator i = folders.keySet().iterator();
        while (i.hasNext()) {
            String id2 = (String)i.next();                  // Folder id
            HashMapEx roles2 = (HashMapEx)folders.get(id2); // Roles
            updateFileRoles(c, id2, roles2);                // Note: Recursive
        }
    }

    /** Check user role of a page
     @param context Bird context
     @param id Page identifier
     @return True if ok
     @throws BirdException Exception*/
    public static final boolean checkPageRole(WebContext context, String id) throws BirdException {
        // Check if this page is accessible. Set status to unauthorized if not.
        if (!id.equals("")) {
            BirdDatabase db = context.getSession().getDatabase();
            BirdPage page = db.getPageByID(id);
            List role = page.getAllRoles();
            Iterator i = role.iterator();
            while (i.hasNext()) {
                String r = (String) i.next();
                if (!context.isUserInRole(r)) {
                    context.setStatusUnAuthorized();
                    return false;           // Not authorized
                }
                // User does have current role
            }
        }
        return true;
    }
}
