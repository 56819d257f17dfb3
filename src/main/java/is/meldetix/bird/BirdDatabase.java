/*
 * Creates and upgrades a fixed set of bird_* tables, loads single page, page type and file objects
 * from them, and moves their content in and out as zip archives of XML. Every public operation
 * takes its own connection from the engine through connect() and closes it in a finally block, so
 * no connection is held between calls. createTables is the startup path: it makes missing tables,
 * adds later columns, and FixDatabase then runs one-time data migrations gated by flags stored in
 * bird_info. exportData writes one XML entry per readable, non-empty table plus the
 * WEB-INF/classes tree and router.xml. importData reads entries in archive order and routes each,
 * by its path, to table creation, row upsert or file writing.
 */
package is.meldetix.bird;

import is.meldetix.bird.core.BirdUtil;
import is.meldetix.io.ByteArrayInputStreamEx;
import is.meldetix.io.ByteArrayOutputStreamEx;
import is.meldetix.io.FileEx;
import is.meldetix.io.OpenInputStream;
import is.meldetix.log.Log;
import is.meldetix.sql.NativeTypes;
import is.meldetix.sql.Null;
import is.meldetix.sql.SQLUtil;
import is.meldetix.util.Base64;
import is.meldetix.util.HashMapEx;
import is.meldetix.util.HashtableEx;
import is.meldetix.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * BIRD Database. Use this class to create and fetch objects, as well as managing multiple connections to the
 * database.
 */
public final class BirdDatabase
{
    /**
     * Shared dom4j factory used by the static export code to build the XML document for each
     * table.
     */
    private static final DocumentFactory df;
    /**
     * Column name to type map for bird_page; createTable lowercases each type and passes anything
     * not starting with char or varchar through NativeTypes, so mixed case such as "char(1)" and
     * "CHAR(1)" yields the same column.
     */
    static final Hashtable page_fields;

    /**
     * Runs once when the class loads, so page_fields is complete before any createTables call
     * reads it.
     */
    static
    {
        df = new DocumentFactory();
        page_fields = new Hashtable();
        Hashtable h = page_fields;
        h.put("id", "VARCHAR(64)");
        h.put("name", "VARCHAR(255)");
        h.put("author", "VARCHAR(255)");
        h.put("alias", "VARCHAR(255)");
        h.put("role", "VARCHAR(255)");
        h.put("status", "VARCHAR(50)");
        h.put("dynamic", "char(1)");
        h.put("startdate", "DATE");
        h.put("enddate", "DATE");
        h.put("pagedate", "DATE");
        h.put("modified", "TIMESTAMP");
        h.put("modified_by", "VARCHAR(100)");
        h.put("lists", "LONG VARCHAR");
        h.put("title", "VARCHAR(255)");
        h.put("pagetype", "VARCHAR(255)");
        h.put("templates", "LONG VARCHAR");
        h.put("elements", "LONG VARCHAR");
        h.put("listcategory", "VARCHAR(50)");
        h.put("listcount", "INTEGER");
        h.put("showlist", "VARCHAR(255)");
        h.put("host", "VARCHAR(255)");
        h.put("folder", "VARCHAR(255)");
        h.put("body", "CLOB");
        h.put("description", "LONG VARCHAR");
        h.put("textbody", "CLOB");
        h.put("data", "CLOB");
        h.put("visible", "CHAR(1)");
        h.put("listimage", "VARCHAR(100)");
        h.put("sort", "INTEGER");
        h.put("type", "VARCHAR(30)");
        h.put("alttitle", "VARCHAR(255)");
        h.put("defstatus", "VARCHAR(50)");
        h.put("extid", "VARCHAR(255)");
        h.put("webrole", "VARCHAR(255)");
        h.put("isprivate", "CHAR(1)");
        h.put("lang", "VARCHAR(10)");
    }

    /**
     * Source of connections, the log, the cache and the servlet context used by the import and
     * export file steps.
     */
    BirdEngine engine;
    Log log;
    WebContextImpl context;

    /**
     * The log is copied from the engine once here; later changes to engine.log are not seen.
     */
    BirdDatabase(BirdEngine engine, WebContextImpl context)
    {
        this.engine = engine;
        this.log = engine.log;
        this.context = context;
    }

    /**
     * Create "SYSTEM" tables and add missing columns to existing ones.
     *
     * @throws SQLException
     * @throws BirdException
     */
    final void createTables(Log log) throws BirdException, SQLException
    {
        // bird_info table
        try
        {
            // Each table gets its own try block, so a failure creating one is only logged and the
            // remaining tables are still checked. The index is made right after the table, on a
            // separate connection, and the info message is logged only after both succeed.
            if (!tableExists("bird_info"))
            {
                Hashtable h = new Hashtable();
                h.put("name", "VARCHAR(255)");
                h.put("nvalue", "VARCHAR(255)");
                createTable("bird_info", h);
                createIndex("BIRD_IINFO", "BIRD_INFO", "NAME");
                log.info("Creating table BIRD_INFO");
            }
        }
        catch (Exception e)
        {
            log.log(Log.DEBUG, "bird_info", e);
        }

        // bird_file table
        try
        {
            if (!tableExists("bird_file"))
            {
                Hashtable h = new Hashtable();
                h.put("id", "VARCHAR(64)");
                h.put("name", "VARCHAR(255)");
                h.put("filename", "VARCHAR(255)");
                h.put("description", "LONG VARCHAR");
                h.put("category", "VARCHAR(255)");
                h.put("type", "VARCHAR(50)");
                h.put("role", "VARCHAR(255)");
                h.put("width", "INTEGER");
                h.put("height", "INTEGER");
                h.put("pwidth", "INTEGER");
                h.put("pheight", "INTEGER");
                h.put("size", "INTEGER");
                h.put("psize", "INTEGER");
                h.put("modified", "TIMESTAMP");
                h.put("modified_by", "VARCHAR(100)");
                h.put("alt", "VARCHAR(255)");
                h.put("pfilename", "VARCHAR(255)");
                h.put("pbody", "BLOB");
                h.put("body", "BLOB");
                h.put("extid", "varchar(255)");
                h.put("encoding", "varchar(100)");
                h.put("folder", "varchar(255)");
                h.put("isprivate", "char(1)");
                createTable("bird_file", h);
                createIndex("BIRD_IFILE1", "bird_file", "name,filename");
                log.info("Creating table BIRD_FILE");
            }
        }
        catch (Exception e)
        {
            log.log(Log.DEBUG, "bird_file", e);
        }

        // Adds columns that tables created by an older schema lack. alterTableAdd swallows the
        // SQLException of each ALTER itself, so an existing column does not stop the next one;
        // anything else, such as a failed connect, falls into the empty catch.
        try
        {
            alterTableAdd("BIRD_FILE", "isprivate", "char(1)");
            alterTableAdd("BIRD_FILE", "extid", "varchar(255)");
            alterTableAdd("BIRD_FILE", "encoding", "varchar(100)");
            alterTableAdd("BIRD_FILE", "folder", "varchar(255)");
        }
        catch (Exception ignore)
        {
        }

        // bird_menu table
        try
        {
            if (!tableExists("bird_menu"))
            {
                Hashtable h = new Hashtable();
                h.put("id", "VARCHAR(64)");
                h.put("name", "VARCHAR(255)");
                h.put("alias", "VARCHAR(50)");
                h.put("url", "VARCHAR(255)");
                h.put("role", "VARCHAR(255)");
                h.put("icon", "VARCHAR(100)");
                h.put("modified", "TIMESTAMP");
                h.put("modified_by", "VARCHAR(100)");
                h.put("isprivate", "char(1)");
                createTable("bird_menu", h);
                createIndex("BIRD_IMENU", "bird_menu", "NAME");
                log.info("Creating table BIRD_MENU");
            }
        }
        catch (Exception e)
        {
            log.log(Log.DEBUG, "bird_menu", e);
        }

        try
        {
            alterTableAdd("BIRD_MENU", "isprivate", "char(1)");
        }
        catch (Exception ignore)
        {
        }

        // bird_page table
        try
        {
            if (!tableExists("bird_page"))
            {
                // The page table uses the shared page_fields map and gets five indexes, including
                // the composite type,name index for lookups by type and name.
                createTable("bird_page", page_fields);
                createIndex("BIRD_IPAGE1", "bird_page", "name");
                createIndex("BIRD_IPAGE2", "bird_page", "alias");
                createIndex("BIRD_IPAGE3", "bird_page", "folder");
                createIndex("BIRD_IPAGE4", "bird_page", "type,name");
                createIndex("BIRD_IPAGE5", "bird_page", "type");
                log.info("Creating table BIRD_PAGE");
            }
        }
        catch (Exception e)
        {
            // Unlike the other tables, a failure here is logged at WARN rather than DEBUG.
            log.log(Log.WARN, "bird_page", e);
        }

        try
        {
            alterTableAdd("BIRD_PAGE", "isprivate", "char(1)");
            alterTableAdd("BIRD_PAGE", "webrole", "varchar(255)");
            alterTableAdd("BIRD_PAGE", "alttitle", "varchar(255)");
            alterTableAdd("BIRD_PAGE", "defstatus", "varchar(50)");
            alterTableAdd("BIRD_PAGE", "extid", "varchar(255)");
        }
        catch (Exception ignore)
        {
        }

        // bird_list table
        try
        {
            if (!tableExists("bird_list"))
            {
                Hashtable h = new Hashtable();
                h.put("id", "VARCHAR(64)");
                h.put("name", "VARCHAR(255)");
                h.put("type", "VARCHAR(255)");
                h.put("template", "VARCHAR(255)");
                h.put("element", "VARCHAR(255)");
                h.put("sort", "VARCHAR(50)");
                h.put("direction", "VARCHAR(50)");
                h.put("showdesc", "CHAR(1)");
                h.put("showdate", "CHAR(1)");
                h.put("showbody", "CHAR(1)");
                h.put("modified", "TIMESTAMP");
                h.put("modified_by", "VARCHAR(100)");
                h.put("dateformat", "VARCHAR(50)");
                h.put("datetype", "VARCHAR(50)");
                createTable("bird_list", h);
                createIndex("BIRD_ILIST", "bird_list", "NAME");
                log.info("Creating table BIRD_LIST");
            }
        }
        catch (Exception e)
        {
            log.log(Log.DEBUG, "bird_list", e);
        }

        try
        {
            alterTableAdd("BIRD_LIST", "showbody", "char(1)");
        }
        catch (Exception ignore)
        {
        }

        // bird_pagetype table
        try
        {
            if (!tableExists("bird_pagetype"))
            {
                Hashtable h = new Hashtable();
                h.put("id", "VARCHAR(64)");
                h.put("name", "VARCHAR(255)");
                h.put("head", "CLOB");
                h.put("role", "VARCHAR(255)");
                h.put("modified", "TIMESTAMP");
                h.put("modified_by", "VARCHAR(100)");
                h.put("templates", "LONG VARCHAR");
                h.put("doctype", "VARCHAR(100)");
                h.put("type", "VARCHAR(50)");
                h.put("elements", "LONG VARCHAR");
                h.put("seqname", "VARCHAR(50)");
                h.put("lifetime", "INTEGER");
                h.put("lists", "LONG VARCHAR");
                h.put("body", "CLOB");
                h.put("folder", "VARCHAR(100)");
                h.put("isprivate", "char(1)");
                createTable("bird_pagetype", h);
                createIndex("BIRD_IPAGETYPE", "bird_pagetype", "NAME");
                log.info("Creating table BIRD_PAGETYPE");
            }
        }
        catch (Exception e)
        {
            log.log(Log.DEBUG, "bird_pagetype", e);
        }

        try
        {
            alterTableAdd("BIRD_PAGETYPE", "isprivate", "char(1)");
        }
        catch (Exception ignore)
        {
        }

        // bird_template table
        try
        {
            if (!tableExists("bird_template"))
            {
                Hashtable h = new Hashtable();
                h.put("id", "VARCHAR(64)");
                h.put("name", "VARCHAR(255)");
                h.put("type", "VARCHAR(50)");
                h.put("role", "VARCHAR(255)");
                h.put("modified", "TIMESTAMP");
                h.put("modified_by", "VARCHAR(100)");
                h.put("body", "CLOB");
                h.put("isprivate", "char(1)");
                createTable("bird_template", h);
                createIndex("BIRD_ITEMPLATE", "bird_template", "NAME");
                log.info("Creating table BIRD_TEMPLATE");
            }
        }
        catch (Exception e)
        {
            log.log(Log.DEBUG, "bird_template", e);
        }

        try
        {
            alterTableAdd("BIRD_TEMPLATE", "isprivate", "char(1)");
        }
        catch (Exception ignore)
        {
        }

        // bird_element table
        try
        {
            if (!tableExists("bird_element"))
            {
                Hashtable h = new Hashtable();
                h.put("id", "VARCHAR(64)");
                h.put("name", "VARCHAR(255)");
                h.put("role", "VARCHAR(255)");
                h.put("modified", "TIMESTAMP");
                h.put("modified_by", "VARCHAR(100)");
                h.put("classname", "VARCHAR(255)");
                h.put("parameters", "LONG VARCHAR");
                h.put("isprivate", "char(1)");
                createTable("bird_element", h);
                createIndex("BIRD_IELEMENT", "bird_element", "NAME");
                log.info("Creating table BIRD_ELEMENT");
            }
        }
        catch (Exception e)
        {
            log.log(Log.DEBUG, "bird_element", e);
        }

        try
        {
            alterTableAdd("bird_element", "isprivate", "char(1)");
        }
        catch (Exception ignore)
        {
        }

        // bird_comp table
        try
        {
            // bird_comp is created but, unlike the other tables, has no follow-up column
            // additions.
            if (!tableExists("bird_comp"))
            {
                Hashtable h = new Hashtable();
                h.put("id", "VARCHAR(64)");
                h.put("name", "VARCHAR(255)");
                h.put("classname", "VARCHAR(255)");
                h.put("version", "VARCHAR(50)");
                h.put("modified", "TIMESTAMP");
                h.put("modified_by", "VARCHAR(100)");
                createTable("bird_comp", h);
                createIndex("BIRD_ICOMP", "bird_comp", "CLASSNAME");
                log.info("Creating table BIRD_COMP");
            }
        }
        catch (Exception e)
        {
            log.log(Log.DEBUG, "bird_comp", e);
        }
    }

    /**
     * Returns "" both when no row has this name and when the stored value is null, so callers can
     * call equals on the result without a null check; for example an absent "bird:fixdatabase" row
     * yields "" and the migration runs.
     */
    private static final String getInfoString(Connection c, String name) throws SQLException
    {
        String result = "";
        PreparedStatement stmt = c.prepareStatement("select nvalue from bird_info where name=?");
        try
        {
            stmt.setString(1, name);
            ResultSet rs = stmt.executeQuery();
            try
            {
                // Only the first matching row is read if the name occurs more than once.
                if (rs.next())
                {
                    String s = rs.getString(1);
                    if (s != null)
                        result = s;
                }
            } finally
            {
                rs.close();
            }
        } finally
        {
            stmt.close();
        }
        return result;
    }

    /**
     * Upserts by first selecting the name and then either updating or inserting. All three
     * statements are prepared up front so one finally block can close them on every path; if
     * several rows share the name the update changes all of them.
     */
    private static final void setInfoString(Connection c, String name, String value) throws SQLException
    {
        PreparedStatement select_stmt = c.prepareStatement("select nvalue from bird_info where name=?");
        PreparedStatement insert_stmt = c.prepareStatement("insert into bird_info (name,nvalue) values (?,?)");
        PreparedStatement update_stmt = c.prepareStatement("update bird_info set nvalue=? where name=?");
        try
        {
            select_stmt.setString(1, name);
            ResultSet rs = select_stmt.executeQuery();
            boolean found = rs.next();
            // The result is closed before the write so the select's cursor is not left open while
            // update or insert runs on the same connection.
            rs.close();
            if (found)
            {
                update_stmt.setString(1, value);
                update_stmt.setString(2, name);
                update_stmt.executeUpdate();
            }
            else
            {
                insert_stmt.setString(1, name);
                insert_stmt.setString(2, value);
                insert_stmt.executeUpdate();
            }
        } finally
        {
            select_stmt.close();
            insert_stmt.close();
            update_stmt.close();
        }
    }

    /**
     * Rewrites "bird:" to "bird_" in the body of every row of the given table whose body contains
     * "bird:", stamping each changed row with the current time and an empty modified_by. Returns
     * true when at least one row matched, which FixDatabase uses to set its done flag. The table
     * name is concatenated into the SQL, so callers pass fixed names.
     */
    private static final boolean FixTable(Connection c, String table, Log log) throws SQLException
    {
        boolean result = false;
        PreparedStatement stmt1 = c.prepareStatement("select id,name,body from " + table + " where body like '%bird:%'");
        PreparedStatement stmt2 = c.prepareStatement("update " + table + " set body=?,modified=?,modified_by=? where id=?");
        try
        {
            // Timestamp and modified_by are bound once before the loop because they are the same
            // for every row; only body and id are rebound per row.
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            stmt2.setTimestamp(2, ts);
            stmt2.setString(3, "");
            ResultSet rs = stmt1.executeQuery();
            try
            {
                while (rs.next())
                {
                    result = true;
                    String id = rs.getString(1);
                    String name = rs.getString(2);
                    String body = rs.getString(3);
                    log.info("Fixing " + name + " in " + table);
                    body = Util.replace(body, "bird:", "bird_");
                    stmt2.setString(1, body);
                    stmt2.setString(4, id);
                    stmt2.executeUpdate();
                }
            } finally
            {
                rs.close();
            }
        } finally
        {
            stmt1.close();
            stmt2.close();
        }
        return result;
    }

    /**
     * Moves files that have a category but no folder into folder pages. A hidden root folder page
     * titled "files" is created lazily for the first such row; each non-empty category gets one
     * folder page under that root, remembered in cat so repeated categories reuse it, and an empty
     * category goes straight to the root. For rows with categories "", "logos", "logos" the root
     * is created once, the first file lands in the root and the other two share one new "logos"
     * folder. The category column is cleared on every row moved.
     */
    private final boolean FixFiles(Connection c, Log log) throws Exception
    {
        boolean result = false;
        HashMapEx cat = new HashMapEx();
        String rootid = null;
        // The query excludes null categories, so category.equals below never sees null.
        PreparedStatement stmt1 = c.prepareStatement("select id,filename,category from bird_file where folder is null and not (category is null)");
        PreparedStatement stmt2 = c.prepareStatement("update bird_file set modified=?,modified_by=?,category=?,folder=? where id=?");
        try
        {
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            stmt2.setTimestamp(1, ts);
            stmt2.setString(2, "");
            // Binding the category to SQL NULL once before the loop clears it on every row
            // updated.
            stmt2.setNull(3, Types.VARCHAR);
            ResultSet rs = stmt1.executeQuery();
            try
            {
                while (rs.next())
                {
                    result = true;
                    if (rootid == null)
                    {
                        BirdPage p = createPage();
                        p.setTitle("files");
                        // Only the root folder is made invisible; category folders keep the page
                        // default.
                        p.setVisible(false);
                        p.setTypeFolder();
                        p.save();
                        rootid = p.getID();
                    }
                    String id = rs.getString(1);
                    String filename = rs.getString(2);
                    String category = rs.getString(3);

                    String folder = rootid;
                    if (category.equals("") == false)
                    {
                        folder = (String) cat.get(category);
                        if (folder == null)
                        {
                            BirdPage p = createPage();
                            p.setTitle(category);
                            p.setTypeFolder();
                            p.setFolder(rootid);
                            p.save();
                            folder = p.getID();
                            cat.put(category, folder);
                        }
                    }
                    log.info("Fixing file " + filename);
                    stmt2.setString(4, folder);
                    stmt2.setString(5, id);
                    stmt2.executeUpdate();
                }
            } finally
            {
                rs.close();
            }
        } finally
        {
            stmt1.close();
            stmt2.close();
        }
        return result;
    }

    /**
     * Convert old data: replaces "bird:" with "bird_" in template, pagetype and page bodies and moves file
     * categories into folders. Each step is marked as done in bird_info so it only runs once.
     */
    final void FixDatabase(Connection c, Log log) throws Exception
    {
        // Each migration step is skipped once its flag in bird_info is "1", and the flag is
        // written only when the step actually changed rows, so a database with nothing to fix
        // re-runs the cheap queries on every start. The three FixTable results are stored in
        // separate variables before the ||, so all three tables are fixed even when the first one
        // already returned true.
        boolean fix_database = getInfoString(c, "bird:fixdatabase").equals("1");
        if (!fix_database)
        {
            boolean templates_fixed = FixTable(c, "bird_template", log);
            boolean pagetypes_fixed = FixTable(c, "bird_pagetype", log);
            boolean pages_fixed = FixTable(c, "bird_page", log);
            if (templates_fixed || pagetypes_fixed || pages_fixed)
                setInfoString(c, "bird:fixdatabase", "1");
        }

        boolean fix_files = getInfoString(c, "bird:fixfiles").equals("1");
        if (!fix_files)
        {
            if (FixFiles(c, log))
                setInfoString(c, "bird:fixfiles", "1");
        }
    }

    /**
     * The engine itself is handed out as the session object.
     */
    public final BirdSession getSession()
    {
        return engine;
    }

    /**
     * Checks existence by running select count(*) on the name: any SQLException from that query,
     * not only a missing table, makes the answer false. Failures creating or closing the statement
     * or connection are wrapped as BirdException instead.
     */
    public final boolean tableExists(String name) throws SQLException, BirdException
    {
        try
        {
            Connection c = connect();
            try
            {
                Statement stmt = c.createStatement();
                try
                {
                    ResultSet rs = stmt.executeQuery("select count(*) from " + name);
                    rs.close();
                    return true;
                } catch (SQLException e)
                {
                    return false;
                } finally
                {
                    stmt.close();
                }
            } finally
            {
                c.close();
            }
        } catch (SQLException e)
        {
            throw new BirdException(e);
        }
    }

    /**
     * Create table.
     *
     * @param name   Table name.
     * @param fields Hashtable of column names to column types, both as String.
     * @throws BirdException Error while creating table
     */
    @SuppressWarnings("unchecked")
    public final void createTable(String name, Hashtable fields) throws BirdException
    {
        // Builds "create table name (col type, ...)" with columns in Hashtable enumeration order,
        // not insertion order. Each type is lowercased, a trailing " not null" is removed before
        // native mapping and appended again afterwards; char and varchar types are kept as given,
        // with their length, while others go through NativeTypes. For "VARCHAR(64) not null" on id
        // the result is "id varchar(64) not null".
        try
        {
            Connection c = connect();
            try
            {
                // Determine DBMS native types.
                NativeTypes nt = new NativeTypes(c);
                Statement stmt = c.createStatement();
                try
                {
                    StringBuffer s = new StringBuffer(128);
                    s.append("create table ");
                    s.append(name);
                    s.append(" (");
                    Vector v = new Vector();
                    Enumeration e = fields.keys();
                    while (e.hasMoreElements())
                    {
                        String n = (String) e.nextElement();
                        String t = ((String) fields.get(n)).toLowerCase();
                        boolean nullable = true;
                        if (t.endsWith(" not null"))
                        {
                            // 9 is the length of " not null", so only that suffix is cut off.
                            t = t.substring(0, t.length() - 9);
                            nullable = false;
                        }
                        if (t.startsWith("char") == false &&
                            t.startsWith("varchar") == false)
                        {
                            t = nt.getString(t);
                        }
                        if (nullable == false)
                            t = t + " not null";
                        v.addElement(n + " " + t);
                    }
                    // The column definitions are comma-joined inside the parentheses and the DDL
                    // is logged at debug before it is executed.
                    s.append(Util.expand(v, ","));
                    s.append(')');
                    log.debug(s.toString());
                    stmt.executeUpdate(s.toString());
                } finally
                {
                    stmt.close();
                }
            } finally
            {
                c.close();
            }
        } catch (SQLException e)
        {
            throw new BirdException(e);
        }
    }

    /**
     * Runs one statement and closes it even when it fails; the caller owns and closes the
     * connection.
     */
    private static final void executeUpdate(Connection c, String sql) throws SQLException, BirdException
    {
        Statement stmt = c.createStatement();
        try
        {
            stmt.executeUpdate(sql);
        } finally
        {
            stmt.close();
        }
    }

    /**
     * Create an index.
     *
     * @param name  Index name.
     * @param table The table name.
     * @param key   The comma separated list of columns.
     * @throws BirdException Error while creating index.
     */
    public final void createIndex(String name, String table, String key) throws SQLException, BirdException
    {
        // The key is inserted verbatim, so several columns can be given comma separated:
        // createIndex("BIRD_IPAGE4", "bird_page", "type,name") runs "create index BIRD_IPAGE4 on
        // bird_page(type,name)". Failures propagate to the caller, and the connection is closed in
        // finally.
        Connection c = connect();
        try
        {
            StringBuffer s = new StringBuffer(128);
            s.append("create index ");
            s.append(name);
            s.append(" on ");
            s.append(table);
            s.append('(');
            s.append(key);
            s.append(')');
            log.debug(s.toString());
            executeUpdate(c, s.toString());
        } finally
        {
            c.close();
        }
    }

    /**
     * Create primary key.
     *
     * @param table    The table name.
     * @param col_name The comma separated list of columns.
     * @param key_name The constraint name.
     * @throws BirdException Error while creating PK.
     */
    public final void alterTableSetPrimary(String table, String col_name, String key_name) throws SQLException, BirdException
    {
        // Produces "alter table T ADD CONSTRAINT K PRIMARY KEY ( cols ) " and logs it at info
        // before executing it on a fresh connection.
        Connection c = connect();
        try
        {
            StringBuffer s = new StringBuffer(128);
            s.append("alter table ");
            s.append(table);
            NativeTypes nt = new NativeTypes(c);
            s.append(" ADD CONSTRAINT ");
            s.append(key_name);
            s.append(" PRIMARY KEY ( ");
            s.append(col_name);
            s.append(" ) ");
            log.info(s.toString());
            executeUpdate(c, s.toString());
        } finally
        {
            c.close();
        }
    }


    /**
     * Create a unique constraint.
     *
     * @param table    The table name.
     * @param col_name The comma separated list of columns.
     * @param key_name The constraint name.
     * @throws BirdException Error while creating the constraint.
     */
    public final void alterTableSetUnique(String table, String col_name, String key_name) throws SQLException, BirdException
    {
        // Produces "alter table T ADD CONSTRAINT K UNIQUE ( cols ) "; as with the other constraint
        // methods the column list is passed through unchanged and errors propagate.
        Connection c = connect();
        try
        {
            StringBuffer s = new StringBuffer(128);
            s.append("alter table ");
            s.append(table);

            s.append(" ADD CONSTRAINT ");
            s.append(key_name);
            s.append(" UNIQUE ( ");
            s.append(col_name);
            s.append(" ) ");
            log.info(s.toString());
            executeUpdate(c, s.toString());
        } finally
        {
            c.close();
        }
    }

    /**
     * Create foreign key.
     *
     * @param table       The table name.
     * @param col_name    The comma separated list of columns.
     * @param key_name    The key name
     * @param refTable    Referenced table
     * @param refcol_name Referenced column name
     * @throws BirdException Error while creating FK.
     */
    public final void alterTableSetForeignKey(String table, String col_name, String key_name, String refTable, String refcol_name) throws SQLException, BirdException
    {
        // Produces "alter table T ADD CONSTRAINT K FOREIGN KEY ( cols )  REFERENCES R ( refcols )
        // "; the referenced table must already have the referenced columns for the DBMS to accept
        // it.
        Connection c = connect();
        try
        {
            StringBuffer s = new StringBuffer(128);
            s.append("alter table ");
            s.append(table);

            s.append(" ADD CONSTRAINT ");
            s.append(key_name);
            s.append(" FOREIGN KEY ( ");
            s.append(col_name);
            s.append(" ) ");
            s.append(" REFERENCES ");
            s.append(refTable + " ( ");
            s.append(refcol_name);
            s.append(" ) ");


            log.info(s.toString());
            executeUpdate(c, s.toString());
        } finally
        {
            c.close();
        }
    }

    /**
     * Add column to table.
     */
    private final void alterTableAdd(String table, String name, String type) throws SQLException, BirdException
    {
        // Unlike createTable, every type, char and varchar included, is passed through NativeTypes
        // before being appended to "alter table T add column name ".
        Connection c = connect();
        try
        {
            StringBuffer s = new StringBuffer(128);
            s.append("alter table ");
            s.append(table);
            s.append(" add column ");
            s.append(name);
            s.append(' ');
            // Determine DBMS native types.
            NativeTypes nt = new NativeTypes(c);
            type = nt.getString(type);
            s.append(type);
            try
            {
                executeUpdate(c, s.toString());
            } catch (SQLException e)
            {
                // Most often the column exists already; the next columns are still added
            }
        } finally
        {
            c.close();
        }
    }

    /**
     * Passes true to the page constructor, whereas the lookups below that fill a page from a row
     * pass false.
     */
    public final BirdPage createPage() throws BirdException
    {
        return new BirdPage(this, true);
    }

    public final BirdPage createPage(String pagetype) throws BirdException
    {
        return new BirdPage(this, pagetype);
    }

    public final BirdFile createFile()
    {
        return new BirdFile(this, true);
    }

    public final BirdPageType createPageType()
    {
        return new BirdPageType(this);
    }

    /**
     * The new page type starts with the values of pt's field table h, put into a fresh object.
     */
    public final BirdPageType createPageType(BirdPageType pt)
    {
        BirdPageType ptnew = new BirdPageType(this);
        ptnew.put(pt.h);
        return ptnew;
    }

    public final BirdElement createElement()
    {
        return new BirdElement(this);
    }

    public final BirdMenu createMenu()
    {
        return new BirdMenu(this);
    }

    public final BirdTemplate createTemplate()
    {
        return new BirdTemplate(this);
    }

    /**
     * Only rows of type 'PAGE' match; the first one found is returned and null when there is none.
     * Only id, title, folder and name are loaded into the page, and role is assigned to the field
     * directly rather than through put.
     */
    public final BirdPage getPageByName(String name) throws BirdException
    {
        try
        {
            BirdPage page = null;
            Connection c = connect();
            try
            {
                PreparedStatement stmt = c.prepareStatement("select id,title,folder,role from bird_page where type='PAGE' and name=?");
                stmt.setString(1, name);
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    page = new BirdPage(this, false);
                    page.put("name", name);
                    page.put("id", rs.getString(1));
                    page.put("title", rs.getString(2));
                    page.put("folder", rs.getString(3));
                    page.role = rs.getString(4);
                }
                rs.close();
                stmt.close();
                return page;
            } finally
            {
                c.close();
            }
        } catch (SQLException e)
        {
            throw new BirdException(e);
        }
    }

    /**
     * The column name in where is concatenated into the SQL while the value is bound; it is called
     * here only with "name" or "id". All columns of the first matching row are copied into the
     * page type through SQLUtil.getHashtable, and null is returned when nothing matches.
     */
    private final BirdPageType getPageTypeBy(String where, String s) throws BirdException
    {
        try
        {
            BirdPageType pt = null;
            Connection c = connect();
            try
            {
                PreparedStatement stmt = c.prepareStatement("select * from bird_pagetype where " + where + "=?");
                stmt.setString(1, s);
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    Hashtable h = SQLUtil.getHashtable(rs);
                    pt = new BirdPageType(this, false);
                    pt.put(h);
                }
                rs.close();
                stmt.close();
                return pt;
            } finally
            {
                c.close();
            }
        } catch (SQLException e)
        {
            throw new BirdException(e);
        }
    }


    /**
     * Retrieve a pagetype from database by name.
     *
     * @param name the pagetypes name
     * @return the named BirdPageType
     * @throws BirdException Error while retrieving pagetype.
     */
    public final BirdPageType getPageTypeByName(String name) throws BirdException
    {
        // Returns null when no page type has this name.
        return getPageTypeBy("name", name);
    }

    /**
     * Retrieve a pagetype from database by id.
     *
     * @param id the id of the pagetype
     * @return the named BirdPageType
     * @throws BirdException Error while retrieving pagetype.
     */
    public final BirdPageType getPageTypeByID(String id) throws BirdException
    {
        // Returns null when no page type has this id.
        return getPageTypeBy("id", id);
    }

    /**
     * Looks up by id with no type filter, loading title, folder, name and role; returns null when
     * the id is absent.
     */
    public final BirdPage getPageByID(String id) throws BirdException
    {
        try
        {
            BirdPage page = null;
            Connection c = connect();
            try
            {
                PreparedStatement stmt = c.prepareStatement("select title,folder,name,role from bird_page where id=?");
                stmt.setString(1, id);
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    page = new BirdPage(this, false);
                    page.put("id", id);
                    page.put("title", rs.getString(1));
                    page.put("folder", rs.getString(2));
                    page.put("name", rs.getString(3));
                    page.role = rs.getString(4);
                }
                rs.close();
                stmt.close();
                return page;
            } finally
            {
                c.close();
            }
        } catch (SQLException e)
        {
            throw new BirdException(e);
        }
    }

    /**
     * Loads only the basic columns, the same as passing false.
     */
    public final BirdPage getPageByExternalID(String id) throws BirdException
    {
        return getPageByExternalID(id, false);
    }

    public final BirdPage getPageByExternalID(String id, boolean includeallitems) throws BirdException
    {
        try
        {
            BirdPage page = null;
            Connection c = connect();
            try
            {
                // With includeallitems the ten extra columns are appended in a fixed order, and
                // the reads below use positions 5 to 14, so the two lists must be changed
                // together.
                StringBuffer s = new StringBuffer(128);
                s.append("select id,title,folder,name");
                if (includeallitems)
                    s.append(",author,status,pagedate,startdate,enddate,modified,modified_by,pagetype,description,body");
                s.append(" from bird_page where extid=?");
                PreparedStatement stmt = c.prepareStatement(s.toString());
                try
                {
                    stmt.setString(1, id);
                    ResultSet rs = stmt.executeQuery();
                    try
                    {
                        if (rs.next())
                        {
                            page = new BirdPage(this, false);
                            page.put("extid", id);
                            page.put("id", rs.getString(1));
                            page.put("title", rs.getString(2));
                            page.put("folder", rs.getString(3));
                            page.put("name", rs.getString(4));
                            if (includeallitems)
                            {
                                page.put("author", rs.getString(5));
                                page.put("status", rs.getString(6));
                                // Null dates are left out instead of stored, so the page has no
                                // key for them; modified is read with getDate here, not
                                // getTimestamp.
                                Date date = rs.getDate(7);
                                if (date != null)
                                    page.put("pagedate", date);
                                date = rs.getDate(8);
                                if (date != null)
                                    page.put("startdate", date);
                                date = rs.getDate(9);
                                if (date != null)
                                    page.put("enddate", date);
                                date = rs.getDate(10);
                                if (date != null)
                                    page.put("modified", date);
                                page.put("modified_by", rs.getString(11));
                                page.put("pagetype", rs.getString(12));
                                page.put("description", rs.getString(13));
                                page.put("body", rs.getString(14));
                            }
                        }
                    } finally
                    {
                        rs.close();
                    }
                } finally
                {
                    stmt.close();
                }
                return page;
            } finally
            {
                c.close();
            }
        } catch (SQLException e)
        {
            throw new BirdException(e);
        }
    }

    /**
     * Loads only name and folder; returns null for an unknown id.
     */
    public final BirdFile getFileByID(String id) throws BirdException
    {
        try
        {
            Connection c = connect();
            try
            {
                BirdFile file = null;
                PreparedStatement stmt = c.prepareStatement("select name,folder from bird_file where id=?");
                stmt.setString(1, id);
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    file = new BirdFile(this, false);
                    file.put("id", id);
                    file.put("name", rs.getString(1));
                    file.put("folder", rs.getString(2));
                }
                rs.close();
                stmt.close();
                return file;
            } finally
            {
                c.close();
            }
        } catch (SQLException e)
        {
            throw new BirdException(e);
        }
    }

    /**
     * Reads the whole body into memory: the size column only sets the initial buffer capacity, and
     * the stream is copied to its end regardless, then offered as a re-readable in-memory stream
     * under "body".
     */
    public final BirdFile getFileByName(String name) throws BirdException
    {
        try
        {
            Connection c = connect();
            try
            {
                BirdFile file = null;
                PreparedStatement stmt = c.prepareStatement("select id,category,filename,size,body from bird_file where name=?");
                stmt.setString(1, name);
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    file = new BirdFile(this, false);
                    file.put("name", name);
                    file.put("id", rs.getString(1));
                    file.put("category", rs.getString(2));
                    file.put("filename", rs.getString(3));
                    int size = rs.getInt(4);
                    file.put("size", new Integer(size));
                    ByteArrayOutputStreamEx out = new ByteArrayOutputStreamEx(size);
                    InputStream in = rs.getBinaryStream(5);
                    Util.writeStream(in, out);
                    in.close();
                    file.put("body", new ByteArrayInputStreamEx(out));
                }
                rs.close();
                stmt.close();
                return file;
            } finally
            {
                c.close();
            }
        } catch (SQLException e)
        {
            throw new BirdException(e);
        } catch (IOException e)
        {
            throw new BirdException(e);
        }
    }

    /**
     * Return the default connection for this session.
     *
     * @return the default connection.
     * @throws BirdException SQL error.
     */
    public final Connection connect() throws BirdException
    {
        // Callers own the returned connection and must close it; every method here does so in a
        // finally block.
        try
        {
            return engine.connect();
        } catch (SQLException e)
        {
            throw new BirdException(e);
        }
    }

    /**
     * Opens a connection from a named pool registered with the Apache Commons DBCP pooling driver,
     * whose URL prefix is "jdbc:apache:commons:dbcp:".
     */
    public final Connection connect(String name) throws BirdException
    {
        try
        {
            return DriverManager.getConnection("jdbc:apache:commons:dbcp:" + name);
        } catch (SQLException e)
        {
            throw new BirdException(e);
        }
    }

    /**
     * Drops the engine's cached data so later reads go to the database.
     */
    public final void clearCache() throws BirdException
    {
        engine.cache.invalidate();
    }

    /**
     * One statement is shared by all eleven table exports; each doTableData closes its result set
     * before the next query runs. finish writes the zip directory without closing out, so the
     * caller keeps ownership of the stream.
     */
    public final void exportData(OutputStream out) throws BirdException
    {
        try
        {
            ZipOutputStream zout = new ZipOutputStream(out);
            Connection c = connect();
            try
            {
                Statement stmt = c.createStatement();
                doTableData(stmt, zout, "bird_page");
                doTableData(stmt, zout, "bird_pagetype");
                doTableData(stmt, zout, "bird_file");
                doTableData(stmt, zout, "bird_list");
                doTableData(stmt, zout, "bird_template");
                doTableData(stmt, zout, "bird_element");
                doTableData(stmt, zout, "bird_datapump");
                doTableData(stmt, zout, "bird_thread");
                doTableData(stmt, zout, "bird_pool");
                doTableData(stmt, zout, "bird_soap");
                doTableData(stmt, zout, "bird_menu");
                doClassesExport(zout);
                doGDRExport(zout);
                stmt.close();
            } finally
            {
                c.close();
            }
            zout.finish();
        } catch (Exception e)
        {
            throw new BirdException(e);
        }
    }

    /**
     * Tables whose rows carry an isprivate flag; their private rows are left out of exports.
     * bird_menu is not listed and is filtered by alias instead.
     */
    private static final boolean isRoleTable(String name)
    {
        if (name.equals("bird_page"))
            return true;
        if (name.equals("bird_pagetype"))
            return true;
        if (name.equals("bird_pagetype"))
            return true;
        if (name.equals("bird_element"))
            return true;
        if (name.equals("bird_file"))
            return true;
        if (name.equals("bird_template"))
            return true;
        return false;
    }

    /**
     * Walks WEB-INF/classes under the servlet context's real path and stores each file under
     * "classes/" plus its path relative to that directory, with backslashes turned into slashes;
     * the +1 skips the separator. For example .../WEB-INF/classes/com/x/A.class becomes
     * "classes/com/x/A.class", which doEntry routes back on import.
     */
    private final void doClassesExport(ZipOutputStream out) throws IOException
    {
        File file = new File(engine.servletcontext.getRealPath("/"), "WEB-INF/classes");
        if (file.exists())
        {
            FileEx fx = new FileEx(file);
            Enumeration e = fx.listFilesRecursive();
            while (e.hasMoreElements())
            {
                File f = (File) e.nextElement();
                String path = f.getAbsolutePath();
                String filename = path.substring(file.getAbsolutePath().length() + 1).replace('\\', '/');
                out.putNextEntry(new ZipEntry("classes/" + filename));
                InputStream in = new BufferedInputStream(new FileInputStream(f));
                Util.writeStream(in, out);
                in.close();
                out.closeEntry();
            }
        }
    }

    /**
     * Stores WEB-INF/router.xml under the fixed entry name "gdr/router.xml", the exact name
     * doEntry checks for on import.
     */
    private final void doGDRExport(ZipOutputStream out) throws IOException
    {
        File file = new File(engine.servletcontext.getRealPath("/"), "WEB-INF/router.xml");
        if (file.exists())
        {
            out.putNextEntry(new ZipEntry("gdr/router.xml"));
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            Util.writeStream(in, out);
            in.close();
            out.closeEntry();
        }
    }

    /**
     * Writes the table as "data/<table>.xml" with root <data> and one child per row named after
     * the lowercased table. Role tables export only rows whose isprivate is null or '0', and
     * bird_menu skips rows whose alias starts with "bird:". The whole document is built in memory
     * first, so an SQLException while reading, for example from a table that does not exist,
     * returns without writing an entry, and a table with no exported rows produces none either.
     */
    private static final void doTableData(Statement stmt, ZipOutputStream out, String table) throws IOException
    {
        String row = table.toLowerCase();
        Element root = df.createElement("data");
        Document doc = df.createDocument(root);
        int count = 0;
        try
        {
            StringBuffer s = new StringBuffer(128);
            s.append("select * from " + table);
            if (isRoleTable(table))
                s.append(" where isprivate is null or isprivate='0'");
            else if (table.equals("bird_menu"))
                s.append(" where alias is null or not(alias like 'bird:%')");
            ResultSet rs = stmt.executeQuery(s.toString());
            try
            {
                while (rs.next())
                {
                    Element e = root.addElement(row);
                    resultSetToXML(rs, e);
                    count++;
                }
            } finally
            {
                rs.close();
            }
        } catch (SQLException e)
        {
            // Tables that can't be read are skipped
            return;
        }
        if (count > 0)
        {
            out.putNextEntry(new ZipEntry("data/" + row + ".xml"));
            // UTF-8 output with indenting; the writer writes into the open zip entry, and
            // closeEntry ends it.
            OutputFormat format = new OutputFormat("", true, "UTF-8");
            format.setIndent(true);
            XMLWriter xw = new XMLWriter(out, format);
            xw.write(doc);
            out.closeEntry();
        }
    }

    /**
     * Dump full ResultSet to XML.
     */
    private static final void resultSetToXML(ResultSet rs, Element root) throws SQLException, IOException
    {

        // Adds one child per column, named by the lowercased column name, with a type attribute
        // taken from SQLUtil.getTypeString; doElement reads that attribute back to convert the
        // text.
        ResultSetMetaData rsm = rs.getMetaData();
        int count = rsm.getColumnCount();
        for (int i = 1; i <= count; i++)
        {
            String col_name = rsm.getColumnName(i).toLowerCase();
            int type = rsm.getColumnType(i);
            String col_type = SQLUtil.getTypeString(type);
            // Timestamp columns with "date" in the name are exported as dates
            if (type == Types.TIMESTAMP && col_name.indexOf("date") > -1)
            {
                // A TIMESTAMP column named like startdate is exported as "date" and read through
                // the DATE type, while modified keeps its timestamp type, which doElement compares
                // on import.
                col_type = "date";
                type = Types.DATE;
            }
            // Binary columns are exported base64 encoded
            if ((type == Types.BLOB) || (type == Types.LONGVARBINARY))
            {
                // A null binary column gets no element at all, unlike other null columns, which
                // get an empty element typed "null.<type>".
                InputStream in = rs.getBinaryStream(i);
                if (in == null)
                    continue;
                Element e = root.addElement(col_name);
                e.addAttribute("type", "blob");
                ByteArrayOutputStreamEx out = new ByteArrayOutputStreamEx(2048);
                Util.writeStream(in, out);
                in.close();
                // The bytes are read fully into memory and base64 encoded, marked with type blob
                // and encoding base64 so doElement decodes them.
                String value = Base64.encodeBytes(out.getBuffer(), 0, out.size());
                e.addAttribute("encoding", "base64");
                e.addText(value);
            }
            else
            {
                Element e = root.addElement(col_name);
                String value = SQLUtil.getString(rs, i, type);
                if (value == null)
                {
                    e.addAttribute("type", "null." + col_type);
                }
                else
                {
                    // Characters 0 and 2 are not allowed in XML 1.0 documents, so they are
                    // replaced with spaces to keep the output parseable.
                    value = value.replace((char) 2, ' ');
                    value = value.replace((char) 0, ' ');
                    e.addAttribute("type", col_type);
                    // Long text containing '<' is written as CDATA so markup such as page bodies
                    // stays readable in the file; other text is escaped by the writer.
                    if ((type == Types.CLOB || type == Types.LONGVARCHAR) && (value.indexOf('<') > -1))
                        e.addCDATA(value);
                    else
                        e.addText(value);
                }
            }
        }
    }

    /**
     * The entry name already starts with "classes/", so it is resolved against WEB-INF:
     * "classes/com/x/A.class" becomes WEB-INF/classes/com/x/A.class. The canonical path must lie
     * inside WEB-INF/classes; a name such as "classes/../web.xml" resolves to WEB-INF/web.xml and
     * raises an IOException that aborts the import. When WEB-INF is absent the entry is skipped.
     */
    private final void doClassesImport(ZipInputStream in, String filename) throws IOException
    {
        File dir = new File(engine.servletcontext.getRealPath("/"), "WEB-INF");
        if (!dir.exists())
            return;
        File base = new File(dir, "classes").getCanonicalFile();
        File f = new File(dir, filename).getCanonicalFile();
        if (!f.getPath().startsWith(base.getPath() + File.separator))
            throw new IOException("Invalid entry name: " + filename);
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        // Reading from the zip stream stops at the end of the current entry, so only this entry's
        // bytes are written.
        Util.writeStream(in, out);
        out.close();
    }

    /**
     * Overwrites WEB-INF/router.xml with the entry's bytes; nothing is written when WEB-INF does
     * not exist.
     */
    private final void doGDRImport(ZipInputStream in) throws IOException
    {
        File dir = new File(engine.servletcontext.getRealPath("/"), "WEB-INF");
        if (!dir.exists())
            return;
        File f = new File(dir, "router.xml");
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        Util.writeStream(in, out);
        out.close();
    }

    private final void doEntry(Connection c, ZipEntry ze, ZipInputStream zin) throws Exception
    {
        // Directories are ignored. Checks run in this order: a "classes/" prefix, the exact
        // "gdr/router.xml", then .xml files, where "tables/" entries create tables and "data/" or
        // top-level entries load rows with hide false. For example "data/bird_page.xml" and
        // "bird_page.xml" both load rows, while "misc/x.xml" and non-XML entries are skipped.
        if (!ze.isDirectory())
        {
            String filename = ze.getName();
            if (filename.startsWith("classes/"))
            {
                doClassesImport(zin, filename);
                return;
            }
            if (filename.equals("gdr/router.xml"))
            {
                doGDRImport(zin);
                return;
            }

            String ext = Util.getFileExt(filename).toLowerCase();
            if (ext.equals(".xml"))
            {
                if (filename.startsWith("tables/"))
                    doTables(zin);
                else if (filename.startsWith("data/") || filename.indexOf('/') == -1)
                    doXMLData(zin, c, false);
            }
        }
    }

    /**
     * All entries share one connection and are handled in archive order, so a "tables/" entry must
     * precede the data that needs its table. Components are refreshed only after every entry
     * succeeded; a BirdException passes through unchanged and any other exception is wrapped. The
     * input stream is not closed here.
     */
    public final void importData(InputStream in) throws BirdException
    {
        try
        {
            Connection dc = connect();
            try
            {
                ZipInputStream zin = new ZipInputStream(in);
                ZipEntry ze = zin.getNextEntry();
                while (ze != null)
                {
                    doEntry(dc, ze, zin);
                    ze = zin.getNextEntry();
                }
            } finally
            {
                dc.close();
            }
            engine.refreshComponents();
        } catch (BirdException e)
        {
            throw e;
        } catch (Exception e)
        {
            throw new BirdException(e);
        }
    }

    /**
     * Loads one XML document of rows without a zip wrapper; with hide set, rows that end up
     * inserted are marked private.
     */
    public final void importXMLData(InputStream in, boolean hide) throws BirdException
    {
        try
        {
            Connection dc = connect();
            try
            {
                doXMLData(in, dc, hide);
            } finally
            {
                dc.close();
            }
        } catch (BirdException e)
        {
            throw e;
        } catch (Exception e)
        {
            throw new BirdException(e);
        }
    }

    /**
     * Keep the reader from loading external DTDs and entities.
     */
    private static final void disableExternalEntities(SAXReader reader) throws Exception
    {
        // The third feature is specific to Xerces-based parsers; if the parser rejects any of them
        // the exception propagates and the import fails before anything is read.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    /**
     * Each child of the root is named after a table and deletes the row whose id equals the
     * child's <id> text; children without an <id> are skipped. For
     * <x><bird_page><id>abc</id></bird_page></x> it runs "delete from bird_page where id=?" with
     * "abc". Deletes are committed or not according to the connection's own settings, with no
     * rollback here.
     */
    public final void removeData(InputStream in) throws BirdException
    {
        try
        {
            Connection dc = connect();
            try
            {
                // The false argument makes this reader non-validating.
                SAXReader reader = new SAXReader(false);
                disableExternalEntities(reader);
                Document document = reader.read(new OpenInputStream(in));
                Element root = document.getRootElement();
                Iterator it = root.elementIterator();
                while (it.hasNext())
                {
                    Element e = (Element) it.next();
                    String table = e.getName();
                    PreparedStatement stmt = dc.prepareStatement("delete from " + table + " where id=?");
                    try
                    {
                        String id = e.elementText("id");
                        if (id != null)
                        {
                            stmt.setString(1, id);
                            stmt.executeUpdate();
                        }
                    } finally
                    {
                        stmt.close();
                    }
                }
            } finally
            {
                dc.close();
            }
        } catch (BirdException e)
        {
            throw e;
        } catch (Exception e)
        {
            throw new BirdException(e);
        }
    }

    /**
     * Only <table> children are used; any other root child is ignored.
     */
    private final void doTables(InputStream in) throws Exception
    {
        SAXReader reader = new SAXReader();
        disableExternalEntities(reader);
        Document document = reader.read(new OpenInputStream(in));
        Element root = document.getRootElement();
        Iterator it = root.elementIterator("table");
        while (it.hasNext())
        {
            Element e = (Element) it.next();
            doCreateTable(e);
        }
    }

    /**
     * The native type mapping is looked up once per document and shared by every row element.
     */
    private static final void doXMLData(InputStream in, Connection dc, boolean hide) throws Exception
    {
        SAXReader reader = new SAXReader();
        disableExternalEntities(reader);
        Document document = reader.read(new OpenInputStream(in));
        Element root = document.getRootElement();
        Iterator it = root.elementIterator();
        // Determine DBMS native types.
        NativeTypes nativetypes = new NativeTypes(dc);
        while (it.hasNext())
        {
            Element e = (Element) it.next();
            doElement(e, dc, hide, nativetypes);
        }
    }

    /**
     * The element name is the table and each child is a column whose type attribute drives
     * conversion, so every child must carry that attribute or reading it throws. If the row has
     * both id and modified and a row with that id exists, it is updated or left alone and never
     * inserted; otherwise it is inserted. For a stored modified of 10:00, an incoming 11:00
     * updates the row, while 09:00 or exactly 10:00 leaves it unchanged.
     */
    private static final void doElement(Element e, Connection dc, boolean hide, NativeTypes nativetypes) throws Exception
    {
        String table = e.getName();
        Iterator it = e.elementIterator();
        Hashtable h = new HashtableEx();
        while (it.hasNext())
        {
            Element f = (Element) it.next();
            String name = f.getName();
            String type = f.attributeValue("type");
            Object value = null;
            if (type.startsWith("null."))
            {
                // "null.varchar" becomes a Null carrying the VARCHAR type code, so the insert can
                // bind a typed SQL NULL.
                type = type.substring(5);
                int t = SQLUtil.getTypeInt(type);
                if (t == Types.LONGVARBINARY)
                    t = nativetypes.getInt(Types.BLOB);
                value = new Null(t);
            }
            else
            {
                int t = SQLUtil.getTypeInt(type);
                String s = f.getText();
                if (t == Types.BLOB || t == Types.LONGVARBINARY)
                {
                    String encoding = f.attributeValue("encoding");
                    if (encoding != null && encoding.equals("base64"))
                        value = new ByteArrayInputStreamEx(Base64.decode(s));
                    else
                        value = new ByteArrayInputStreamEx(s.getBytes("ISO-8859-1"));
                }
                else
                {
                    value = SQLUtil.getObject(s, t);
                }
            }
            h.put(name, value);
        }
        if ((h.containsKey("id")) && (h.containsKey("modified")))
        {
            PreparedStatement stmt = dc.prepareStatement("select modified from " + table + " where id=?");
            // The id value must have converted to a String for this cast, so an id column typed as
            // anything else throws here.
            stmt.setString(1, (String) h.get("id"));
            ResultSet rd = stmt.executeQuery();
            try
            {
                if (rd.next())
                {
                    boolean update = true;
                    // A stored null modified leaves update true, so the incoming row always
                    // replaces it.
                    Timestamp ts1 = rd.getTimestamp(1);
                    if (ts1 != null)
                    {
                        Date d1 = Util.timestampToDate(ts1);
                        // A row exported without a modified date is not taken as newer
                        Object modified = h.get("modified");
                        update = modified instanceof Timestamp && Util.timestampToDate((Timestamp) modified).after(d1);
                    }
                    if (update)
                    {
                        Hashtable key = new Hashtable();
                        key.put("id", h.get("id"));
                        BirdUtil.update(dc, table, h, key);
                    }
                    return;
                }
            } finally
            {
                rd.close();
                stmt.close();
            }
        }
        // The private flag is applied only on insert; an updated row keeps whatever isprivate
        // value the incoming data carries.
        if (hide)
            h.put("isprivate", "1");
        BirdUtil.insert(dc, table, h);
    }

    /**
     * Turns
     * <table><name/><field><name/><type/><required/></field>...<index><name/><field/></index></table>
     * into createTable and createIndex calls. A required value of "1" appends " not null", which
     * createTable strips before native type mapping and adds back afterwards. If createTable
     * throws, for example because the table already exists, the loop below is skipped and none of
     * its indexes are made.
     */
    private final void doCreateTable(Element e)
    {
        String table = e.elementText("name");
        Iterator it = e.elementIterator("field");
        Hashtable h = new HashtableEx();
        while (it.hasNext())
        {
            Element f = (Element) it.next();
            String name = f.elementText("name");
            String type = f.elementText("type");
            String required = f.elementText("required");
            if (required != null && required.equals("1"))
                type += " not null";
            h.put(name, type);
        }
        try
        {
            createTable(table, h);
            Iterator it2 = e.elementIterator("index");
            while (it2.hasNext())
            {
                Element f = (Element) it2.next();
                createIndex(f.elementText("name"), table, f.elementText("field"));
            }
        } catch (Exception e1)
        {
            // We do not care about exceptions
        }
    }
}
