package is.meldetix.datapump;

import is.meldetix.util.Util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * TextDataTarget is used for creation of text files.
 *
 * TextDataTarget supports the following properties:
 * <ul>
 *      <li>filename name of file to write</li>
 *      <li>delimeter the delimeter default is ";"</li>
 *      <li>header true false</li>
 *      <li>quoted true false</li>
 * </ul>
 */
public class TextDataTarget extends DataTargetImpl{
    /**
     * Vector containing fields in order set.
     */
    protected Vector ord_fields = new Vector();

    /**
     * Writer for the output file.
     */
    protected BufferedWriter out;

    /**
     * String used as delimeter between values.
     */
    protected String delimeter = ";";

    /**
     * If header row should be printed.
     */
    protected boolean header;

    /**
     * If this is the first record.
     */
    protected boolean first = true;

    /**
     * If values containing the delimeter or control
     * characters should be quoted.
     */
    protected boolean quoted = true;

    /**
     * Add Field to datastore.
     * @param field Field.
     */
    public void addField(Field field) {
        ord_fields.addElement(field);
        super.addField(field);
    }
    /**
     * Read properties and open the file for writing.
     * @throws DataException Any IO Exception.
     */
    public void open() throws DataException {
        super.open();
        try {
            String filename = param.getProperty("filename");
            if (filename==null)
                throw new DataException("filename parameter not specified");
            String d = param.getProperty("delimeter");
            // The delimeter may be more than one character here, unlike TextDataSource, which
            // reads only the first character.
            if (d!=null) delimeter = d;
            d = param.getProperty("header");
            header = d!=null && d.equals("true");
            d = param.getProperty("quoted"); //Remember default = true
            if (d!=null) quoted = d.equals("true");
            // FileWriter truncates any existing file with this name.
            out = new BufferedWriter(new FileWriter(filename));
        }
        catch(IOException e) {
            throw new DataException(e);
        }
    }

    /**
     * Close file.
     * @throws DataException Any I0 Exception.
     */
    public void close() throws DataException {
        try {
            if (out!=null) out.close();
        }
        catch (IOException e) {
            throw new DataException(e);
        }
    }

    /**
     * Write record to file.
     * @param h Hash table with data.
     * @throws DataException Any IOExceptions.
     */
    public void putRecord(Hashtable h) throws DataException {
        try {
            StringBuffer s = new StringBuffer(256),t = new StringBuffer(256);
            Enumeration e = ord_fields.elements();
            int i = 0;
            while (e.hasMoreElements()) {
                Field f = (Field)e.nextElement();
                String alias = f.getAliasOrName();

                // The header line t is built along with every record but is only written once,
                // before the first record.
                if (i!=0) {
                    t.append(delimeter);
                    s.append(delimeter);
                }
                t.append(alias);
                Object value = getValue(h,f);
                // A null value writes nothing, leaving an empty slot between delimiters.
                if (value!=null) {
                    String v = value.toString();
                    boolean quote = false;
                    if (quoted) {
                        // When quoted is true a value is quoted only if it holds the delimiter or
                        // a control character; a quote alone does not trigger it.
                        if (v.indexOf(delimeter)>-1)
                            quote = true;
                        else if (Util.hasControlChar(v))
                            quote = true;
                    }
                    if (quote) {
                        // Inner quotes are doubled, so a"b becomes "a""b", which is the form
                        // TextDataSource reads back.
                        v = Util.replace(v,"\"","\"\"");
                        v = "\""+v+"\"";
                    }
                    s.append(v);
                }
                i++;
            }
            if (header && first) {
                out.write(t.toString());
                out.newLine();
                first = false;
            }
            out.write(s.toString());
            out.newLine();
        }
        catch (Exception e) {
            throw new DataException(e);
        }
    }

}
