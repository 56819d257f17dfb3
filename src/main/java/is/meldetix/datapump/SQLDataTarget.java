package is.meldetix.datapump;

import is.meldetix.sql.Null;
import is.meldetix.sql.SQLUtil;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SQLDataTarget represents a table in a relational database.
 *
 *
 * Methods (the number is the value of method):
 *
 *  1 Update existing records, create records that don't exist.
 *  2 Synchronize table: the synch column is reset to 0 on open, updated and
 *    created records get 1 and records still having 0 are deleted on stop.
 *  3 Delete all records on open, then create records.
 *  4 Delete all records on open, then create records.
 *  5 Only update existing records.
 *  6 Only create records that don't exist.
 *
 *
 * Properties:
 *
 *  table name of table.
 *
 */
public class SQLDataTarget extends SQLDataSource {

    /**
     * This prepared statement is used when looking up a
     * record to be either updated or created .
     */
    private PreparedStatement stmt_lookup;

    /**
     * This prepared statement is used to create
     * new record in the target table.
     */
    private PreparedStatement stmt_insert;

    /**
     * This prepared statement is used to update
     * a record in the target table.
     */
    private PreparedStatement stmt_update;

    /**
     * This method performs method specific functions like
     * deleting or reseting synchronisation columns and prepares
     * the statements.
     *
     * <p>Classes that override this method must call super.open().
     *
     * @throws DataException Any SQL Exception.
     */
    public void open() throws DataException {
        // The base open runs first so that conn, param, keys and fields are ready before any
        // statement below uses them.
        super.open();
        try {
            // Methods 3 and 4 empty the table here, so every later putRecord only inserts and
            // cannot hit an existing key.
            if (method==CLEAR_CREATE || method==CLEAR) {
                int count = getCount();
                // The delete or reset is skipped when the table is already empty, which saves a
                // full-table statement.
                if (count>0) {
                    String s = "delete from "+param.getProperty("table");
                    log.debug("sql="+s);
                    Statement stmt = conn.createStatement();
                    stmt.executeUpdate(s);
                    stmt.close();
                }
            }
            else if (method==SYNCH) {
                int count = getCount();
                if (count>0) {
                    // Every row is marked 0 here, and rows that putRecord never touches keep this
                    // 0 and are removed in stop().
                    String s = "update "+param.getProperty("table")+" set "+synch+"=0";
                    log.debug("Resetting synch in table "+param.getProperty("table"));
                    log.debug("sql="+s);
                    Statement stmt = conn.createStatement();
                    stmt.executeUpdate(s);
                    stmt.close();
                }
            }

            String s;
            // The lookup is only prepared when key columns exist, so with no keys stmt_lookup
            // stays null and methods 1, 2, 5 and 6 would fail in recordExists.
            if (keys.size()>0) {
                s = getLookupSQL();
                log.debug("sql:lookup="+s);
                stmt_lookup = conn.prepareStatement(s);
            }

            s = getInsertSQL();
            log.debug("sql:insert="+s);
            stmt_insert = conn.prepareStatement(s);

            // The update is only prepared with keys for its where clause; methods 0, 3 and 4 never use it.
            s = getUpdateSQL();
            log.debug("sql:update="+s);
            if (keys.size()>0) stmt_update = conn.prepareStatement(s);
        }
        catch(Exception e) {
            throw new DataException(e);
        }
    }

    private final String getLookupSQL() {
        StringBuffer s = new StringBuffer(128);
        // Only the first key column is selected, because the lookup just tests whether a row
        // exists and never reads the value.
        s.append("select "+keys.firstElement()+" from "+param.getProperty("table")+" where ");
        for (int i=0;i<keys.size();i++) {
            String key = (String)keys.elementAt(i);
            if (i!=0) s.append(" and ");
            s.append(key+"=?");
        }
        return s.toString();
    }
    private final String getInsertSQL() {
        StringBuffer s = new StringBuffer(128);
        s.append("insert into ");
        s.append(param.getProperty("table"));
        s.append(" (");
        Enumeration e = fields.elements();
        int i = 0;
        while (e.hasMoreElements()) {
            Field f = (Field)e.nextElement();
            if (i!=0) s.append(",");
            s.append(f.getName());
            i++;
        }
        // For method 2 the synch column is written as the literal 1, so the insert has one column
        // more than it has placeholders.
        if (method==SYNCH)
            s.append(","+synch);
        s.append(") values (");
        // One placeholder is added per field in the same enumeration order as the names, which
        // getValues(h,true) must follow too.
        for (i=0;i<fields.size();i++) {
            if (i!=0) s.append(",");
            s.append("?");
        }
        if (method==SYNCH)
            s.append(",1");
        s.append(")");
        return s.toString();
    }
    private final String getUpdateSQL() {
        StringBuffer s = new StringBuffer(128);
        s.append("update "+param.getProperty("table")+" set ");
        int i = 0;
        Enumeration e = fields.elements();
        while (e.hasMoreElements()) {
            Field f = (Field)e.nextElement();
            String name = f.getName();
            // Key columns are left out of the set list because they go into the where clause, so
            // getValues(h,false) must skip them in the same order.
            if (!keys.contains(name)) {
                if (i!=0) s.append(",");
                s.append(name+"=?");
                i++;
            }
        }
        if (method==SYNCH)
            s.append(","+synch+"=1");
        s.append(" where ");
        // The key placeholders follow the set placeholders, so their values are bound from
        // v.size()+1 on.
        for (i=0;i<keys.size();i++) {
            String key = (String)keys.elementAt(i);
            if (i!=0) s.append(" and ");
            s.append(key+"=?");
        }
        return s.toString();
    }

    /**
     * This method will delete out of synch records.
     *
     * <p>Classes that override this method must call super.stop(). Otherwise
     * global method specific functions may not be executed properly.
     *
     * @throws DataException Any SQL Exception.
     */
    public void stop() throws DataException {
        try {
            if (conn!=null) {
                // Rows still holding synch=0 were not sent during the run and are deleted here;
                // this must run before close() drops the connection.
                if (method==SYNCH) {
                    StringBuffer s = new StringBuffer(128);
                    s.append("delete from "+param.getProperty("table")+" where ");
                    s.append(synch);
                    s.append("=0");
                    log.debug("Deleting out of synch records");
                    log.debug("sql="+s.toString());
                    Statement stmt = conn.createStatement();
                    stmt.executeUpdate(s.toString());
                    stmt.close();
                }
            }
        } catch (SQLException e) {
            throw new DataException(e);
        }
    }

    /**
     * Close database connection and prepared statements.
     *
     * @throws DataException Any SQL Exception.
     */
    public void close() throws DataException {
        try {
            // Each statement may be null if open() failed before preparing it, and they are closed
            // before the connection in super.close().
            if (stmt_lookup!=null) stmt_lookup.close();
            if (stmt_insert!=null) stmt_insert.close();
            if (stmt_update!=null) stmt_update.close();
            super.close();
        }
        catch (SQLException e) {
            throw new DataException(e);
        }
    }

    /**
     * Get row count of table.
     * @return Number of rows in table.
     * @throws SQLException Any sql exception.
     */
    private final int getCount() throws SQLException {
        int count = 0;
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("select count(*) from "+param.getProperty("table"));
        // An empty result leaves count at 0, and open() then treats the table as empty.
        if (rs.next()) count = rs.getInt(1);
        rs.close();
        stmt.close();
        return count;
    }

    /**
     * Check if a record with certain keys exists already in
     * the table.
     * @param k List of record keys.
     * @return True if record already exists else false.
     * @throws SQLException Any sql exception.
     * @throws IOException Any stream exception (when large values Clobs, Blobs are used).
     */
    private final boolean recordExists(Vector k) throws SQLException,IOException {
        log.debug("lookup:values="+k);
        // The key values are bound from parameter 1 in the same order as keys, matching the lookup
        // where clause.
        SQLUtil.setStatement(stmt_lookup,k,1);
        ResultSet rs = stmt_lookup.executeQuery();
        boolean result = rs.next();
        rs.close();
        return result;
    }
    /**
     * Get values from fields in hash table for each
     * field in record/table. Non existing will get a NULL
     * with field type.
     * @param h Hash table with values.
     * @param includekeys True if values for keyfields should be included
     * in result.
     * @return Vector containing the values.
     * @throws DataException Thrown by getValue.
     */
    private final Vector getValues(Hashtable h, boolean includekeys) throws DataException {
        Vector v = new Vector();
        Enumeration e = fields.elements();
        while (e.hasMoreElements()) {
            Field f = (Field)e.nextElement();
            String name = f.getName();

            if (!includekeys && keys.contains(name))
                continue;

            Object obj = getValue(h,f);

            // A missing value becomes a typed Null so that the placeholder count and positions
            // still match the prepared statement.
            if (obj==null)
                obj = new Null(f.getSQLType());

            v.addElement(obj);
        }
        return v;
    }

    /**
     * This method will create a record in the
     * table.
     *
     * @param h Hash table with values.
     * @throws DataException Any SQL Exception.
     */
    private final void createRecord(Hashtable h) throws DataException {
        try {
            Vector k = getValues(h,true);

            log.debug("insert:values="+k);

            SQLUtil.setStatement(stmt_insert,k,1);
            stmt_insert.executeUpdate();
        }
        catch (SQLException e) {
            throw new DataException(e);
        } catch (IOException e) {
            throw new DataException(e);
        }
    }
    /**
     * This method will update a record in the
     * table or create it if it doesn't exist
     * while different rules apply. See the class
     * documentation for more information on these rules.
     *
     * @param h Hash table with values.
     * @param method Method number.
     * @throws DataException Any SQL Exception.
     */
    private final void updateRecord(Hashtable h,int method) throws DataException {
        try {
            Vector k = getKeyValues(h);

            // Method 2 also goes through this path, so an update or insert both set synch=1 and
            // the row survives stop().
            if (recordExists(k)) {
                // method 6 only creates missing records
                if (method!=CREATE_ONLY) {
                    Vector v = getValues(h,false);

                    log.debug("update:values="+v);
                    log.debug("update:keys="+k);

                    SQLUtil.setStatement(stmt_update,v,1);
                    // Keys are bound after the v.size() set values, so with 3 non-key values the
                    // first key lands at parameter 4.
                    SQLUtil.setStatement(stmt_update,k,v.size()+1);
                    stmt_update.executeUpdate();
                }

            }
            // method 5 only updates existing records
            else if (method!=UPDATE_ONLY)
                createRecord(h);

        }
        catch (SQLException e) {
            throw new DataException(e);
        } catch (IOException e) {
            throw new DataException(e);
        }
    }
    /**
     * Put record in table, updating or creating it
     * depending on the method.
     *
     * @param h Hash table with data.
     * @throws DataException Any SQL Exception or
     * other exception setting values in prepared statement.
     */
    public void putRecord(Hashtable h) throws DataException {
        // Methods 3 and 4 and any other value insert without a lookup, which relies on open()
        // having emptied the table.
        if (method==UPDATE ||
            method==SYNCH ||
            method==UPDATE_ONLY ||
            method==CREATE_ONLY)
            updateRecord(h,method);
        else {
            createRecord(h);
        }
    }

}
