package is.meldetix.datapump;

import is.meldetix.io.WildcardFilenameFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Datasource reading records from text files, one record
 * per line.
 *
 * Field types that are converted:
 * 1 - Integer
 * 2 - Double
 * 3 - Date
 * 9 - Time
 *
 * Properties:
 * <ul>
 *      <li>filename name of file or files if wildcards are used.</li>
 *      <li>dateformat java.text.SimpleDateFormat pattern for dates</li>
 *      <li>delete=true delete file after it has been read</li>
 *      <li>delimeter separator between values (; is default)</li>
 *      <li>type type="csv" delimeted, otherwise fixed width</li>
 * </ul>
 */
public class TextDataSource extends DataSourceImpl {

    /**
     * A buffered reader used when reading the file.
     */
    protected BufferedReader in;

    /**
     * Vector containing fields in order set.
     */
    protected Vector ord_fields = new Vector();

    /**
     * A file object used to get all file names.
     */
    protected File dir;

    /**
     * Array containing all file names in file object dir
     * that match the filename property.
     */
    protected String[] files;

    /**
     * Index on the above list.
     */
    protected int index;

    /**
     * Character used for delimeter for type=csv.
     */
    protected char delimeter = ';';

    /**
     * If type is delimeted text file (csv).
     */
    protected boolean is_csv = false;

    /**
     * The formatter for all dates.
     */
    protected DateFormat dateformat = DateFormat.getDateInstance(DateFormat.SHORT);

    /**
     * The formatter for all times.
     */
    protected DateFormat timeformat;

    /**
     * Constructing date formatters with default values.
     */
    public TextDataSource() {
        // The constructor sets lenient parsing and the time formatter; a dateformat property in
        // open() replaces only the date formatter.
        dateformat.setLenient(true);
        timeformat = DateFormat.getTimeInstance(DateFormat.SHORT);
        timeformat.setLenient(true);
    }

    /**
     * Open dircetory and file to be read.
     * @throws DataException Any I0 Exception.
     */
    public void open() throws DataException {
        super.open();
        try {
            String filename = param.getProperty("filename");
            if (filename==null)
                throw new DataException("filename parameter not specified");

            String s = param.getProperty("delimeter");
            // Only the first character of the delimeter property is used, so ";;" acts as ';'.
            if (s!=null) delimeter = s.charAt(0);

            String df = param.getProperty("dateformat");
            if (df!=null) {
                dateformat = new SimpleDateFormat(df);
                dateformat.setLenient(true);
            }

            String type = param.getProperty("type");
            is_csv = type!=null && type.equals("csv");

            // The absolute form, so a bare file name has the working folder as its parent.
            File file = new File(filename).getAbsoluteFile();
            dir = new File(file.getParent());
            files = dir.list(new WildcardFilenameFilter(file.getName()));
            // With no matching file, in stays null and getRecord then returns false at once.
            if (files.length>0)
                in = new BufferedReader(new FileReader(new File(dir,files[index])));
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
            if (in!=null) in.close();
        }
        catch (IOException e) {
            throw new DataException(e);
        }
    }

    /**
     * Add field, keeping the order in which fields are added.
     * @param f Field object.
     */
    public void addField(Field f) {
        ord_fields.addElement(f);
        super.addField(f);
    }

    /**
     * Get value of a field from a fixed width line using the
     * field properties start, width and end.
     * @param f Field object.
     * @param line Line to retrieve value from.
     * @return Trimmed string, empty if start is beyond the line.
     */
    private final static Object getFixed(Field f,String line) {
        int start,width,end;
        Object value = "";
        start = f.getPropertyInt("start")-1;
        // A start of 0 or an unset start gives -1 after the shift and is taken as column 1, so
        // start counts from 1.
        if (start==-1)
            start = 0;
        width = f.getPropertyInt("width");
        end = f.getPropertyInt("end");
        if (start<line.length()) {
            if (width==0 && end==0) {
                value = line.substring(start).trim();
            }
            else {
                // A width takes precedence over end; for example start 5 and width 3 gives start
                // index 4 and end 7, which are chars 5 to 7.
                if (width!=0) end=start+width;
                // The end is clamped to the line length, so a short last field is cut rather than
                // failing.
                if (end>line.length()) end=line.length();
                value = line.substring(start,end).trim();
            }
        }
        return value;
    }
    /**
     * Get the first value from a delimeted line. Note that
     * the string with the rest of the line is returned
     * as the second value.
     *
     * @param line Line to retrieve value from.
     * @return Array with the value and the rest of the line.
     */
    private final String[] getDelimeted(String line) {
        char c,v;
        int p, pos, len;
        StringBuffer t;
        String[] s = new String[2];
        s[0] = s[1] = "";
        if (!line.equals("")) {
            c = line.charAt(0);
            if (c=='"') {
                t = new StringBuffer(line.length());
                len = line.length();
                pos = 1;
                while (pos<len) {
                    c = line.charAt(pos++);
                    if (c!='"')
                        t.append(c);
                    else {
                        // A quote at the very end of the line closes the value, and the loop then
                        // exits because pos equals len.
                        if (pos>=len) continue;
                        v = line.charAt(pos);
                        if (v!='"') {
                            // A single quote closes the value, and pos skips the delimiter
                            // that directly follows the closing quote.
                            pos++;
                            break;
                        }
                        else {
                            // Two quotes in a row stand for one literal quote.
                            t.append('"');
                            pos++;
                        }
                    }
                }
                s[0] = t.toString();
                s[1] = line.substring(pos);
            }
            else {
                p = line.indexOf(delimeter);
                if (p!=-1) {
                    s[0] = line.substring(0,p);
                    s[1] = line.substring(p+1);
                }
                else
                    s[0] = line.substring(0);
            }
        }
        return s;
    }

    /**
     * Fill in all values in a hashtable given one line.
     * Uses getFixed or getDelimeted to parse the data.
     * @param line Line to retrieve values from.
     * @param h Hashtable to fill.
     * @throws Exception Any parse exceptions.
     */
    private final void fillRecord(String line,Hashtable h) throws Exception {
        Enumeration e = ord_fields.elements();
        while (e.hasMoreElements()) {
            Field f = (Field)e.nextElement();
            String alias = f.getAliasOrName();
            Object value = "";
            // Constant fields do not use up any text from the line, so they may sit anywhere in
            // the field order.
            if (f instanceof ConstantField) {
                ConstantField cf = (ConstantField)f;
                value = cf.getValue();
            }
            else if (is_csv) {
                // In CSV mode each field takes the next value off the front of the line, so the
                // order of ord_fields must match the column order.
                String s[] = getDelimeted(line);
                value = s[0];
                line = s[1];
            }
            else
                value = getFixed(f,line);

            if (value!=null) {
                if (f.getType()==Field.INTEGER) {
                    if (!(value instanceof Integer))
                        value = value.toString().equals("") ? null : new Integer(value.toString());
                }
                else if (f.getType()==Field.DATE) {
                    String s = (String)value;
                    // An empty integer, date, time or double becomes null, and the field is then
                    // left out of the hashtable.
                    if (!s.equals(""))
                        value = dateformat.parse(s);
                    else
                        value = null;
                }
                else if (f.getType()==Field.TIME) {
                    String s = (String)value;
                    if (!s.equals(""))
                        value = timeformat.parse(s);
                    else
                        value = null;
                }
                else if (f.getType()==Field.DOUBLE) {
                    String s = (String)value;
                    if (!s.equals("")) {
                        // A comma is turned into a point so that a value like "3,5" parses as 3.5.
                        s = s.replace(',','.');
                        value = new Double(s);
                    }
                    else
                        value = null;
                }
            }
            if (value!=null)
                h.put(alias,value);
        }
    }
    /**
     * Read next non-empty line. Empty lines are skipped. At the
     * end of a file, the file is closed (and deleted if requested)
     * and reading goes on with the next file.
     */
    private final String getNextLine() throws IOException {
        String line;
        while (true) {
            line = in.readLine();
            // An empty line is skipped, and the lines after it are still read.
            if (line!=null && !line.equals("")) return line;
            if (line!=null) continue;
            in.close();
            String delete = param.getProperty("delete");
            if (delete!=null && delete.equals("true")) {
                File file = new File(dir,files[index]);
                log.debug("Deleting file "+file.getAbsolutePath());
                file.delete();
            }
            index++;
            // The reader is left closed at the end; close() closes it again, which BufferedReader
            // allows.
            if (index>=files.length) return null;
            in = new BufferedReader(new FileReader(new File(dir,files[index])));
        }
    }

    /**
     * Read record.
     * @param h Hash table to fill.
     * @return True if record is read else false.
     * @throws DataException Any IO or parse exception.
     */
    public boolean getRecord(Hashtable h) throws DataException {
        String line;

        try {
            // in is null when no file matched the filename property.
            if (in==null) return false;

            line = getNextLine();
            if (line==null) return false;

            fillRecord(line,h);
        }
        catch (DataException e) {
            throw e;
        }
        catch (Exception e) {
            throw new DataException(e);
        }
        return true;
    }

}
