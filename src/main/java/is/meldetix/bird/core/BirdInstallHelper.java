/*
 * Installs and removes a web application's database objects as described by a dom4j XML
 * descriptor: tables, setup SQL, pages, elements, stored files and menus. Install and Uninstall
 * are the public entry points, and each first calls checkProcedure to read a properties file that
 * can switch the helper into partial mode. In full mode, Install builds tables from a
 * vendor-specific DDL script, or from the descriptor's table definitions if no script applies. It
 * then runs the setup queries and the same page, element, file and menu steps that partial mode
 * runs alone. The descriptor, resource bundle and caller object are fixed at construction and
 * shared by every step.
 */
package is.meldetix.bird.core;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdElement;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdMenu;
import is.meldetix.bird.BirdPage;
import is.meldetix.bird.BirdSession;
import is.meldetix.sql.NativeTypes;
import is.meldetix.util.UID;
import is.meldetix.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class BirdInstallHelper {

    /**
     * Full runs every install step, while Partial limits both install and uninstall to pages,
     * elements, files and menus and leaves tables and setup queries untouched.
     */
    public enum Procedure {Full, Partial};                                                               
    /**
     * Parsed install descriptor; every step reads its own section of it through XPath, such as
     * //menus/menu or //tables/table.
     */
    private Document idoc =null;
    /**
     * Bundle that supplies translated menu names and can override the descriptor's menu prefix
     * through the key menu.prefix.
     */
    private ResourceBundle lang;
    /**
     * Object handed on to the resource loading helpers when page bodies and files are read.
     */
    private Object caller=null;
    /**
     * Starts as Full and is switched to Partial only by checkProcedure; nothing sets it back, so
     * once Partial it stays Partial for this instance.
     */
    private Procedure procedure = Procedure.Full;
    
    public BirdInstallHelper(Document doc, ResourceBundle bundle, Object caller) {
        idoc = doc;
        this.lang = bundle;
        this.caller=caller;
    }
    
    /**
     * Reflects the mode chosen by the most recent Install or Uninstall call; before either runs it
     * returns Full.
     */
    public Procedure getProcedure() {
        return procedure;
    }
    
    /**
     * Every step takes its database from context.getDatabase(); pages are created before elements,
     * files and menus in both modes.
     */
    public void Install(BirdSession context,BirdDatabase db) throws BirdException {
        // Must run first, because the branch below depends on the procedure this call sets.
        checkProcedure(context);
        if (Procedure.Partial.equals(procedure)) {
            context.getLog().info("Partial Install, only upgrading Bird Pages, Element, Menus and Files");
            createPages(context);
            createElements(context);
            createFiles(context);
            createMenus(context);
        } else {
            // Returns true only when a matching DDL script ran without an SQLException, so
            // createTables runs when no schema matches or the script failed.
            boolean isDDL=createTablesFromSchema(context);
            if (!isDDL) {
                createTables(context);
            }
            // Runs after the tables exist, so setup queries can insert into the tables just
            // created.
            executeStatements(context);
            createPages(context);
            createElements(context);
            createFiles(context);
            createMenus(context);
        }
    }
    
    /**
     * Deletes menus, elements, pages and files named in the descriptor in that order; droptables
     * only matters in full mode.
     */
    public void Uninstall(BirdSession context, BirdDatabase db, boolean droptables) throws BirdException {
        checkProcedure(context);
        if (Procedure.Partial.equals(procedure)) {
            context.getLog().info("Partial uninstall, only uninstalling Bird Pages, Element, Menus and Files");    
            // Menus are looked up by their alias attribute here, matching the alias createMenus
            // stores for each one.
            List list=idoc.selectNodes("//menus/menu");
            Iterator it = list.iterator();
            while(it.hasNext()){
                Node node=(Node)it.next();
                BirdUtil.deleteMenu(db,node.valueOf("@alias"));
            }
            list=idoc.selectNodes("//elements/element");
            it = list.iterator();
            while(it.hasNext()){
                Node node=(Node)it.next();
                // Elements are looked up by the text of their name child, and pages below by their
                // alias child, as written by createElements and createPages.
                BirdUtil.deleteElement(db,node.selectSingleNode("name").getText());
            }
            list=idoc.selectNodes("//pages/page");
            it = list.iterator();
            while(it.hasNext()){
                Node node=(Node)it.next();
                BirdUtil.deletePage(db,node.selectSingleNode("alias").getText());
            }
            list = idoc.selectNodes("//files/file",".");
            it=list.iterator();
            while(it.hasNext()){
                Node node=(Node)it.next();
                String filename = node.valueOf("@name");
                // Builds the stored name by passing the descriptor's file name through
                // Util.changeFileExt with an empty extension and prefixing bird/.
                String birdFileName = "bird/"+Util.changeFileExt(filename, "");
                BirdUtil.deleteFile(db, birdFileName);
            }
        } else {
            List list=idoc.selectNodes("//menus/menu");
            Iterator it = list.iterator();
            while(it.hasNext()){
                Node node=(Node)it.next();
                BirdUtil.deleteMenu(db,node.valueOf("@alias"));
            }
            list=idoc.selectNodes("//elements/element");
            it = list.iterator();
            while(it.hasNext()){
                Node node=(Node)it.next();
                BirdUtil.deleteElement(db,node.selectSingleNode("name").getText());
            }
            list=idoc.selectNodes("//pages/page");
            it = list.iterator();
            while(it.hasNext()){
                Node node=(Node)it.next();
                BirdUtil.deletePage(db,node.selectSingleNode("alias").getText());
            }
            list = idoc.selectNodes("//files/file",".");
            it=list.iterator();
            while(it.hasNext()){
                Node node=(Node)it.next();
                String filename = node.valueOf("@name");
                String birdFileName = "bird/"+Util.changeFileExt(filename, "");
                BirdUtil.deleteFile(db, birdFileName);
            }
            try {
                // Tables are dropped only in full mode and only on request, all through one
                // statement on one connection.
                if (droptables) {
                    list=idoc.selectNodes("//tables/table");
                    it = list.iterator();
                    Connection conn=db.connect();
                    try {
                        Statement stmt=conn.createStatement();
                        while(it.hasNext()){
                            Node node=(Node)it.next();
                            // Lowercased the same way createTables lowercases names, so a table
                            // declared as Users is dropped as users.
                            String tablename=node.valueOf("@name").toLowerCase();
                            // The first failing DROP leaves the next tables in place, because the
                            // SQLException leaves the loop and is rethrown as a BirdException.
                            stmt.executeUpdate("DROP TABLE "+tablename);
                        }
                        stmt.close();
                    } finally {
                        conn.close();
                    }
                }
            } catch (SQLException ex) {
                throw new BirdException(ex);
            }
        }
    }
    
    private final void createMenus(BirdSession context) throws BirdException {
            BirdDatabase db = context.getDatabase();
            // Menus are sorted by their order child, and menuIndex numbers them in that sorted
            // order; an empty list returns before the //menus node is read.
            List menus = idoc.selectNodes("//menus/menu","order");
            if (menus.size() == 0) {
                return;
            }
            Iterator it = menus.iterator();
            // The prefix attribute is the default, and a non-empty menu.prefix entry in the bundle
            // replaces it.
            String menuPrefix = idoc.selectSingleNode("//menus").valueOf("@prefix");
            if (lang.containsKey("menu.prefix")) {
                String mpf = lang.getString("menu.prefix");
                if ( mpf!=null && !"".equals(mpf) ) {
                    menuPrefix = mpf;
                }
            }
            
            boolean autoIndex = true;
            try {
                // valueOf returns an empty string for a missing attribute, so only an explicit
                // autoindex="false" (any case) turns numbering off.
                String autoIdx = idoc.selectSingleNode("//menus").valueOf("@autoindex");
                if ( autoIdx!=null && autoIdx.equalsIgnoreCase("false") ) {
                    autoIndex=false;
                }
            } catch ( Exception e ) {
                //auto indexing stays enabled
            }
            int menuIndex=1;
            while (it.hasNext()) {
                Node node = (Node) it.next();
                BirdMenu menu = db.createMenu();
                menu.put("url", node.valueOf("@url"));
                menu.put("alias", node.valueOf("@alias"));
                menu.put("role", node.valueOf("@role"));
                Node keyNode = node.selectSingleNode("translatekey");
                // The translatekey child holds a bundle key, not display text; a key the bundle
                // lacks makes ResourceBundle.getString throw MissingResourceException, which ends
                // the loop.
                String translated=lang.getString(keyNode.getText());
                String name="";
                if ( autoIndex ) {
                    // The Java literal is a single backslash, so prefix Tools, index 2 and
                    // translation Reports give the name Tools\2. Reports.
                    name = menuPrefix+"\\"+menuIndex+". "+translated;
                } else {
                    name = menuPrefix+"\\"+translated;
                }
                menu.put("name", name);
                menu.save();
                // Incremented even with autoindex off, though the value is then not used.
                menuIndex++;
            }
    }
    
    private final void createElements(BirdSession context) throws BirdException {
            BirdDatabase db = context.getDatabase();
            // Each element node becomes one BirdElement, saved at once, so a failure leaves the
            // earlier elements stored.
            List elements = idoc.selectNodes("//elements/element",".");
            Iterator it=elements.iterator();
            while (it.hasNext()) {
                Element el = (Element)it.next();
                List nodes = el.elements();
                Iterator itNodes = nodes.iterator();
                BirdElement element = db.createElement();
                while (itNodes.hasNext()) {
                    Node node = (Node)itNodes.next();
                    // Each child element's tag becomes a property key and its text the value, so a
                    // name child sets the name property that Uninstall later uses to delete it.
                    String key = node.getName();
                    String val = node.getText();
                    element.put(key,val);
                }
                element.save();
            }
    }
    
    private final void createPages(BirdSession context) throws BirdException {
        try {
            BirdDatabase db = context.getDatabase();
            List pages = idoc.selectNodes("//pages/page",".");
            Iterator it=pages.iterator();
            while (it.hasNext()) {
                Element el = (Element)it.next();
                List nodes = el.elements();
                Iterator itNodes = nodes.iterator();
                BirdPage page = db.createPage();
                while (itNodes.hasNext()) {
                    Node node = (Node)itNodes.next();
                    String key = node.getName();
                    Object val = node.getText();
                    // An elements child holds a comma-separated list, stored as the result of
                    // Util.split instead of the raw text.
                    if ("elements".equals(key)) {
                        val = Util.split((String) val, ",");
                    }
                    if ("body".equals(key)) {
                        // The body text is not stored itself; it is passed with caller to
                        // Util.getResourceString and the result is stored, and an IOException from
                        // that call aborts the step as a BirdException.
                        val = Util.getResourceString(caller,(String)val);
                    }
                    page.put(key,val);
                }
                page.save();
            }
        } catch (IOException ex) {
            throw new BirdException(ex);
        }
    }
    
    private final void createFiles(BirdSession context) throws BirdException {
        try {
            BirdDatabase db = context.getDatabase();
            List files = idoc.selectNodes("//files/file",".");
            Iterator it=files.iterator();
            while (it.hasNext()) {
                Node node = (Node)it.next();
                String type = node.valueOf("@type");
                String filename = node.valueOf("@name");
                // Only type="image" gets the image path; every other value, including a missing
                // type, is inserted as a plain file.
                if ( type.equals("image") ) {
                    //the image name is the file name without its extension
                    String name=filename.substring(0,filename.lastIndexOf('.'));
                    BirdUtil.insertImage(this.caller,db, name, filename);
                } else {
                    BirdUtil.insertFile(this.caller,db, filename);
                }
            }
        } catch (IOException ex) {
            throw new BirdException(ex);
        }
    }
    
    private final void executeStatements(BirdSession context) throws BirdException {
        // Runs the querys section sorted by each query's order attribute, then the updatequeries
        // section sorted the same way.
        List<Node> queries = idoc.selectNodes("//querys/query","@order");
        Iterator<Node> it=queries.iterator();
        while (it.hasNext()) {
            Node node = it.next();
            // One UID is generated per query, so every @GEN in the same query gets the same quoted
            // value, while the next query gets a new one.
            String query=node.getText().replace("@GEN","\'"+UID.getUID()+"\'");
            // Only commit="true" (any case) runs the query in an explicit transaction; otherwise
            // the connection's default commit mode applies.
            boolean commit = "true".equalsIgnoreCase(node.valueOf("@commit"));
            // Example: a query with two @NOW markers becomes one with two ? parameters, and both
            // are bound to the current time.
            int stamps = StringUtils.countMatches(query, "@NOW");
            if (stamps > 0) {
                query=query.replace("@NOW", "?");
                executeTimestampStatement(context,query,stamps,commit);
            } else {
                executeStatement(context,query,commit);
            }
        }
        // These queries follow the same @GEN and @NOW rules as the querys section above.
        queries = idoc.selectNodes("//updatequeries/query","@order");
        it=queries.iterator();
        while (it.hasNext()) {
            Node node = it.next();
            String query=node.getText().replace("@GEN","\'"+UID.getUID()+"\'");
            boolean commit = "true".equalsIgnoreCase(node.valueOf("@commit"));
            int stamps = StringUtils.countMatches(query, "@NOW");
            if (stamps > 0) {
                query=query.replace("@NOW", "?");
                executeTimestampStatement(context,query,stamps,commit);
            } else {
                executeStatement(context,query,commit);
            }
        }
        
    }
    
	/**
	 * Opens its own connection per statement; count must equal the number of ? placeholders in
	 * sql, since parameters 1 to count are each bound.
	 */
	private final void executeTimestampStatement(BirdSession context, String sql, int count, boolean commit) 
        throws BirdException {
            BirdDatabase db = context.getDatabase();
            Connection conn=db.connect();
            try {
                if ( commit ) {
                    conn.setAutoCommit(false);
                }
                PreparedStatement ps = conn.prepareStatement(sql);
                for (int i = 1; i <= count; i++) {
                  // A new Date is taken for each parameter, so several markers in one statement
                  // can differ by a few milliseconds.
                  ps.setTimestamp(i,new Timestamp(new java.util.Date().getTime()));
                }
                ps.executeUpdate();
                if ( commit ) {
                    conn.commit();
                    // Auto-commit is restored before the connection is closed, so the connection
                    // is left in its usual mode after a committed statement.
                    conn.setAutoCommit(true);
                }
                ps.close();

            } catch ( SQLException ex ) {
                // An SQL failure is only logged with the statement text, so the installation goes
                // on with the next query.
                context.getLog().error("Execute statement Error: "+ex.getMessage()+" ("+sql+")");
            } finally {
                try {
                    conn.close();
                } catch ( SQLException ex ) {
                    // Only a failure to close the connection stops the installation.
                    throw new BirdException(ex);
                }
            }
    }

    /**
     * Same flow as executeTimestampStatement but without parameters, so sql must already contain
     * every value.
     */
    private final void executeStatement(BirdSession context, String sql, boolean commit) 
        throws BirdException {
            BirdDatabase db = context.getDatabase();
            Connection conn=db.connect();
            try {
                if ( commit ) {
                    conn.setAutoCommit(false);
                }
                Statement stmt = conn.createStatement();
                stmt.executeUpdate(sql);
                if ( commit ) {
                    conn.commit();
                    conn.setAutoCommit(true);
                }
                stmt.close();
            } catch ( SQLException ex ) {
                //XXX: In case of error in some update query Bird probably 
                //should rollback the transaction and abort the installation.
                context.getLog().error("Execute statement Error: "+ex.getMessage()+" ("+sql+")");
            } finally {
                try {
                    conn.close();
                } catch ( SQLException ex ) {
                    throw new BirdException(ex);
                }
            }
    }
    
    /**
     * Returns true only after a schema script ran to the end; false tells Install to build tables
     * from the descriptor instead.
     */
    private final boolean createTablesFromSchema(BirdSession context) throws BirdException {
        Connection dc=null;
        try {
            BirdDatabase db = context.getDatabase();
            dc=db.connect();
			// The product name and major version come from the live connection and are matched
			// against each schema's identifier and minversion.
			String sqlServerType= dc.getMetaData().getDatabaseProductName();
			int sqlServerVersion= dc.getMetaData().getDatabaseMajorVersion();
            
            List schemas = idoc.selectNodes("//schemas/schema");
            Node schemaNode=null;
            Iterator it=schemas.iterator();
            while ( it.hasNext() ) {
                Node schema = (Node)it.next();
                String identity=schema.valueOf("@identifier").toLowerCase();
                // A schema without a numeric minversion makes Integer.valueOf throw, which is
                // rethrown below as a BirdException.
                int minVersion=Integer.valueOf(schema.valueOf("@minversion"));
                
                // The first schema in document order that matches wins. Example: product
                // PostgreSQL, major version 9, identifier postgres and minversion 8 select that
                // schema, while minversion 10 would skip it.
                if ( identity!=null && sqlServerType.toLowerCase().contains(identity) ) {
                    if ( sqlServerVersion >= minVersion ) {
                        schemaNode=schema;
                        break;
                    }
                }
            }
            if ( schemaNode!=null ) {
                context.getLog().info("Creating tables using DDL for "+sqlServerType);
                String sqlFile = schemaNode.valueOf("@file");
                
                // The file attribute is resolved against the web application's real root
                // directory.
                File file = new File(context.getServletContext().getRealPath("/"),sqlFile);
                if ( file!=null ) {
                    try {
                        createSchema(dc,file);
                        return true;
                    } catch ( SQLException ex ) {
                        // A failing script statement is logged and false is returned, so Install
                        // falls back to createTables; statements that ran before the failure stay
                        // applied.
                        context.getLog().error("Error running SQL script: "+ex.getMessage());
                        return false;
                    }
                }
            } else {
                return false;
            }
        } catch ( Exception ex ) {
            // Any other failure, such as a missing version attribute or an unreadable script file,
            // aborts the install.
            throw new BirdException(ex);
        } finally {
            try {
                dc.close();
            } catch ( SQLException ex ) {
                throw new BirdException(ex);
            }
        }
        return false;
    }
    
    /**
     * Reads the whole script into memory, then runs it statement by statement on the caller's
     * connection, which the caller closes.
     */
    private final void createSchema(Connection c, File schemaFile) throws SQLException, BirdException {
        BufferedReader br;
        String line=new String();
        StringBuffer sb = new StringBuffer();
        Statement st=null;
        try  {
            FileReader fr = new FileReader(schemaFile);
            br = new BufferedReader(fr);
            while ( ( line = br.readLine()) != null ) {
                // Blank lines and lines starting with '-', such as -- comments, are skipped; a
                // line with leading spaces before the dashes is kept.
                if ( ( line.length() > 0 && line.charAt(0) == '-' ) || line.length()==0 ) {
                    continue;
                }
                // Lines are appended with no separator, so a line break between two words does not
                // count as whitespace; words at a line end need a trailing space.
                sb.append(line);
            }
            br.close();

            //statements are separated by ';'
            String[] statements=sb.toString().split(";");
            st=c.createStatement();
            for ( int i=0; i<statements.length; i++) {
                if ( statements[i].trim().equals("") ) {
                    continue;
                }
                // The first failing statement throws SQLException and the remaining statements are
                // not run.
                st.executeUpdate(statements[i]);
            }
        } catch ( IOException ex ) {
            throw new BirdException(ex);
        } finally {
            if (st!=null) {
                st.close();
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private final void createTables(BirdSession context) throws BirdException {
        Connection dc=null;
        try {
            BirdDatabase db = context.getDatabase();
            dc=db.connect();
            NativeTypes nativeTypes = new NativeTypes(dc);
            Vector<String[]> primaryKeys = new Vector<String[]>();
            Vector<String[]> uniqueKeys = new Vector<String[]>();
            Vector<List> foreignKeys = new Vector<List>();
            
            // Tables are taken in order of their order attribute; table and column names are
            // lowercased.
            List tables = idoc.selectNodes("//tables/table","@order");
            Iterator it=tables.iterator();
            while (it.hasNext()) {
                // Rebuilt for each table: columns keeps the descriptor types, nativeColumns the
                // types mapped by NativeTypes, and uniqueColumns gathers the unique keys.
                Hashtable<String,String> columns = new Hashtable<String,String>();
                Hashtable<String,String> nativeColumns = new Hashtable<String,String>();
                Hashtable uniqueColumns = new Hashtable();

                Node table = (Node)it.next();

                String tableName = table.valueOf("@name").toLowerCase();
                List cols=table.selectNodes("col");
                Iterator icols=cols.iterator();
                while (icols.hasNext()) {
                    Node col = (Node)icols.next();
                    String colName = col.valueOf("@name").toLowerCase();
                    String colType = col.valueOf("@type");
                    String colTypeNative=colType;
                    // Only null="true" allows nulls; any other or missing value makes the column
                    // NOT NULL.
                    boolean isNull = col.valueOf("@null").equals("true");
                    // Any non-empty primary, foreign or unique attribute turns the flag on, and
                    // its value also names the key.
                    boolean isPrimary = col.valueOf("@primary").length() > 0;
                    boolean isForeign = col.valueOf("@foreign").length() > 0;
                    boolean isUnique = col.valueOf("@unique").length() > 0;

                    if (isPrimary) {
                        String[] pk = new String[3];
                        pk[0] = tableName;
                        pk[1] = colName;
                        // The primary attribute's value is the key name passed to
                        // alterTableSetPrimary and shown in its warning.
                        pk[2] = col.valueOf("@primary");
                        primaryKeys.add(pk);
                    }
                    if (isForeign) {
                        List<String> fk=new ArrayList<String>();
                        fk.add(tableName);
                        fk.add(colName);
                        // The foreign attribute is split on dots and appended after table and
                        // column. Example: fk_user.users.id gives [orders, user_id, fk_user,
                        // users, id]; fewer than three parts makes the later get calls fail, which
                        // is caught like any other key failure.
                        fk.addAll(Util.split(col.valueOf("@foreign"),"."));
                        foreignKeys.add(fk);
                    }
                    if (isUnique) {
                        //collect the columns of each named unique key
                        String uKey = col.valueOf("@unique");
                        // A column may belong to several unique keys. Example: column a with
                        // unique="uk1" and column b with unique="uk1,uk2" give uk1 = "a, b" and
                        // uk2 = "b".
                        Vector uKeys = Util.split(uKey,",");
                        Enumeration eKeys = uKeys.elements();
                        while (eKeys.hasMoreElements()) {
                            String currKey = (String)eKeys.nextElement();
                            if ( !uniqueColumns.containsKey(currKey)) {
                                uniqueColumns.put(currKey, colName);
                            } else {
                                String oldKey = (String)uniqueColumns.get(currKey);
                                String newKey = oldKey + ", " + colName;
                                uniqueColumns.remove(currKey);
                                uniqueColumns.put(currKey,newKey);
                            }
                        }
                    }

                    // char and varchar types keep their declared text in both maps; every other
                    // type is looked up in NativeTypes, with any type starting with blob looked up
                    // under the key BLOB.
                    if (!(colType.toLowerCase().startsWith("char")||colType.toLowerCase().startsWith("varchar")) ) {
                        if ( colType.toLowerCase().startsWith("blob") ) {
                            colTypeNative=nativeTypes.getString("BLOB");
                        } else {
                            colTypeNative=nativeTypes.getString(colType);
                        }
                    }
                    // NOT NULL goes onto both maps, so the retry with native types keeps the same
                    // nullability.
                    if (!isNull) {
                        colType = colType + " NOT NULL";
                        colTypeNative=colTypeNative+ " NOT NULL";
                    }
                    columns.put(colName,colType);
                    nativeColumns.put(colName, colTypeNative);
                }

                // Each named unique key becomes one [table, column list, key name] entry;
                // Hashtable enumeration order is not defined, so keys within a table are added in
                // no fixed order.
                Enumeration e = uniqueColumns.keys();
                while (e.hasMoreElements()) {
                    String n = (String)e.nextElement();
                    String c = (String)uniqueColumns.get(n);
                    String[] uk = new String[3];
                    uk[0] = tableName;
                    uk[1] = c;
                    uk[2] = n;
                    uniqueKeys.add(uk);
                }

                // An existing table is left as it is, even if its columns differ from the
                // descriptor, but its keys are still attempted below.
                if (!db.tableExists(tableName)) {
                    try {
                        db.createTable(tableName,columns);
                    } catch ( BirdException ex ) {
                        context.getLog().warn("Error creating table: "+ex.getMessage());
                        context.getLog().warn("Re-trying with native data type ..");
                        // A second failure is not caught here and aborts the whole step as a
                        // BirdException.
                        db.createTable(tableName, nativeColumns);
                        context.getLog().info("Successfully created table in second attempt.");
                    }
                }
            }

            // Each key is applied on its own; a failure is logged with the key name and skipped,
            // so one bad key does not stop the rest.
            Iterator pit = primaryKeys.iterator();
            while (pit.hasNext()) {
                String[] pk = (String[])pit.next();
                try {
                    db.alterTableSetPrimary(pk[0], pk[1], pk[2]);
                } catch (Exception ex) {
                    context.getLog().warn("Could not create Primary key: "+pk[2]);
                }
            }

            Iterator uit = uniqueKeys.iterator();
            while (uit.hasNext()) {
                String[] uk = (String[])uit.next();
                try {
                    db.alterTableSetUnique(uk[0], uk[1], uk[2]);
                } catch (Exception ex) {
                    context.getLog().warn("Could not create Unique key: "+uk[2]);
                }
            }

            it = foreignKeys.iterator();
            while (it.hasNext()) {
                ArrayList<String> fk = (ArrayList<String>)it.next();
                try {
                    // Passes the table, column and the three dot-separated parts of the foreign
                    // attribute in the order they were written.
                    db.alterTableSetForeignKey(fk.get(0), fk.get(1), fk.get(2), fk.get(3), fk.get(4));
                } catch (Exception ex) {
                    context.getLog().warn("Could not create Foreign key: "+fk.get(2));
                }
            }
        } catch (Exception ex) {
            throw new BirdException(ex);
        } finally {
            try {
                dc.close();
            } catch ( SQLException ex ) {
                throw new BirdException(ex);
            }
        }
    }
    
    
    
    /**
     * Sets Partial only when the properties file has procedure=upgrade (any case); any other value
     * or a missing key leaves the current procedure unchanged.
     */
    private void checkProcedure(BirdSession context) {
        InputStream stream = null;
        Properties props=new Properties();
        try {
            // A missing file gives a null stream, so props.load throws; the error is only logged
            // and the install proceeds in the current mode.
            stream = context.getServletContext().getResourceAsStream("/WEB-INF/bird_config.properties");
            props.load(stream);
            if ( props.containsKey("procedure")) {
                String proc = props.getProperty("procedure");
                if ( proc.equalsIgnoreCase("upgrade")) {
                    procedure = Procedure.Partial;
                }
            }
        } catch ( Exception ex ) {
            context.getLog().error(ex);
        } finally {
            if ( stream!=null ) {
                try {
                    stream.close();
                } catch ( IOException ex ) {
                    // A close failure is only logged, because the procedure has already been read
                    // by then.
                    context.getLog().warn("Error closing stream",ex);
                }
            }
        }
    }
    
    
    
}
