/*
 * Base target that holds the write method, criteria and sync name for subclasses. It gives them
 * helpers that pull key values and typed field values out of a record hashtable by field alias or
 * name; its own putRecord does nothing.
 */
package is.meldetix.datapump;

/**
 * <p>DataTarget interface implementation</p>
 */
class DataTargetImpl extends DataSourceImpl implements DataTarget
{
  protected int method;
  protected String synch="SYNCH";
  protected boolean done;
  protected Criteria criteria;
  protected java.text.DateFormat dateformat;


  /**
   * Until open installs a pattern, getValue parses dates in the lenient short style of the default
   * locale.
   */
  protected DataTargetImpl()
  {
    dateformat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
    dateformat.setLenient(true);
  }


  /**
   * Use the "dateformat" parameter, if given, for parsing dates.
   */
  public void open() throws DataException
  {
    // Without the parameter the current format is kept; a pattern replaces it for all later
    // parses.
    String s = param.getProperty("dateformat");
    if (s != null) {
      dateformat = new java.text.SimpleDateFormat(s);
      dateformat.setLenient(true);
    }
  }
  

  public void setCriteria(Criteria c)
  {
    this.criteria = c;
  }


  public Criteria getCriteria()
  {
    return this.criteria;
  }


  /**
   * Get the keys values for this record
   */
  protected final java.util.Vector getKeyValues(java.util.Hashtable h)
  {
    // Holds one entry per key, in the order addKey received them. Each key needs a field
    // registered under the same name, and a value missing from the record adds null.
    java.util.Vector v = new java.util.Vector();
    java.util.Enumeration e = keys.elements();
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      Field f = (Field) this.fields.get(key);
      String alias = f.getAlias();      
      if (alias == null)
        alias = key;
      Object value = h.get(alias);
      v.addElement(value);
    }
    return v;
  }


  /**
   * Get the value for this field, convert value if needed
   */
  protected final Object getValue(java.util.Hashtable h, Field f) throws DataException
  { 
    try {
      if (f instanceof ConstantField)
        return ((ConstantField) f).getValue();

      String alias = f.getAlias();
      if (alias == null)
        alias = f.getName();
      Object v = h.get(alias);
      int type = f.getType();
      // Only values whose class differs from the field type and whose text is non-empty are
      // converted, and only to DOUBLE, INTEGER or DATE. For example, the String "3,5" for a DOUBLE
      // field becomes 3.5, while an Integer for a STRING field stays an Integer. A bad number
      // escapes as NumberFormatException, while a bad date is wrapped in DataException.
      if (v != null && Field.getType(v) != type) {
        String s = v.toString();
        if (!s.equals("")) {
          if (type == Field.DOUBLE) {
            s = s.replace(',', '.');
            v = new Double(s);
          }
          else if (type == Field.INTEGER)
            v = new Integer(s);
          else if (type == Field.DATE)
            v = dateformat.parse(s);
        }
      }
      return v;
    } catch (java.text.ParseException e) { throw new DataException(e); }
  }


  public void putRecord(java.util.Hashtable h) throws DataException {}


  public void setMethod(int method)
  {
    this.method = method;
  }
  

  public int getMethod()
  {
    return this.method;
  }
  
  
  public void setSynch(String name) { this.synch = name; }
}
