package is.meldetix.datapump;

import is.meldetix.sql.Null;
import is.meldetix.sql.SQLUtil;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * StoredProcedureTarget is using java.sql.CallableStatement to perform
 * a stored procedure for each record. All values for each
 * record will therefore be set as parameters in the procedure and no
 * sql-statement using the data needs to be written by the user.
 *
 * The property 'sql' contains the call with the procedure name and
 * the parameters. (example:"{call script.name(?,?,?,?,?)}")
 */
public class StoredProcedureTarget extends SQLDataSource {

    /**
     * A callable statement used to excecute the
     * stored procedure for every record.
     */
    private CallableStatement cs;

    /**
     * Connect to database and prepare the call.
     * @throws DataException Any SQL Exception.
     */
    public void open() throws DataException {
        try {
            // super.open() is inside the try block, so only SQLExceptions from prepareCall are
            // wrapped here.
            super.open();
            String sql = param.getProperty("sql");
            log.debug("sql="+sql);
            // The call text comes straight from the sql property, and its placeholder count must
            // equal the number of fields.
            cs = conn.prepareCall(sql);
        }
        catch(SQLException e) {
            throw new DataException(e);
        }
    }

    /**
     * Close database connection.
     * @throws DataException Any SQL Exception.
     */
    public void close() throws DataException {
        try {
            if (cs!=null) cs.close();
            super.close();
        }
        catch (SQLException e) {
            throw new DataException(e);
        }
    }
    /**
     * Get values from fields in hash table for each
     * field.
     * @param h Hash table with values.
     * @return Vector containing the values.
     * @throws DataException Thrown by getValue.
     */
    private final Vector getValues(Hashtable h) throws DataException {
        Vector v = new Vector();
        Enumeration e = fields.elements();
        while (e.hasMoreElements()) {
            Field f = (Field)e.nextElement();
            Object obj = getValue(h,f);
            // A missing value is sent as a typed Null so each field still fills its own parameter
            // position.
            if (obj==null)
                obj = new Null(f.getSQLType());
            v.addElement(obj);
        }
        return v;
    }
    /**
     * Execute the stored procedure with the values of the record.
     * @param h Hash table with data.
     * @throws DataException Any SQL Exception or
     * other exception setting values in prepared statement.
     */
    public void putRecord(Hashtable h) throws DataException {
        try {
            Vector k = getValues(h);
            log.debug("values="+k);

            // Values are bound from parameter 1 in field order, so the order of fields must match
            // the procedure's parameter order.
            SQLUtil.setStatement(cs,k,1);
            cs.executeUpdate();
        }
        catch (SQLException e) {
            throw new DataException(e);
        }
        catch (IOException e) {
            throw new DataException(e);
        }
    }

}
