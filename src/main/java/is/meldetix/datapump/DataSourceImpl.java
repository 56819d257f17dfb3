package is.meldetix.datapump;

import is.meldetix.util.OrderedProperties;

/**
 * <p>Base class for all DataSource implementations. Default initialization.</p>
 */
class DataSourceImpl implements DataSource
{
  /**
   * Holds only non-null parameter values, because setParameter drops nulls.
   */
  protected java.util.Properties param = new java.util.Properties();
  /**
   * An ordered table, so fields are visited in the order they were added.
   */
  protected java.util.Hashtable fields = new OrderedProperties();
  protected java.util.Vector keys = new java.util.Vector();
  protected java.util.Vector backtag = new java.util.Vector();
  /**
   * Starts with a log that does nothing, so subclasses can log before setLog is called.
   */
  protected is.meldetix.log.Log log = new is.meldetix.log.NullLog();
  protected String name = "";


  public final void setParameter(String name, String value) 
  { 
    if (value != null)
      param.put(name, value);
  }


  /**
   * A missing parameter comes back as "" and never as null, so callers test with equals("").
   */
  public final String getParameter(String name) 
  { 
    String s = (String) param.get(name);
    if (s == null)
      s = "";
    return s;
  }


  /**
   * Falls back to def when the value is missing or empty; any other value that is not a number
   * throws NumberFormatException.
   */
  public final int getParameterInt(String name, int def) 
  { 
    int n = def;
    String s = (String) param.get(name);
    if (s != null && s.equals("") == false)
      n = Integer.parseInt(s);
    return n; 
  }


  /**
   * Default implementation setting the log object.
   */
  public void setLog(is.meldetix.log.Log log)
  {
    this.log = log;
  }

  
  /**
   * Default implementation gets the log object.
   */
  public is.meldetix.log.Log getLog()
  {
    return log;
  }

  
  /**
   * Default lifecycle methods do nothing.
   */
  public void open() throws DataException {}
  public void close() throws DataException {}
  public void start() throws DataException {}
  public void stop() throws DataException {}
  
  
  /**
   * The base source has no records.
   */
  public boolean getRecord(java.util.Hashtable h) throws DataException { return false; }


  /**
   * Add the name of a backtag field.
   */
  public void addBackTag(String name)
  {
    backtag.addElement(name);
  }
  

  /**
   * Add any placement information to the current record being posted.
   */
  public void backTagRecord(java.util.Hashtable h) throws DataException {}


  public void setName(String name)
  {
    this.name = name;
  }
  
  
  public String getName() { return this.name; }


  /**
   * <p>Add a new field to the DataSource.
   */
  public void addField(Field f)
  {
    // Adding a second field with the same name replaces the first one.
    this.fields.put(f.getName(), f);
  }
  
  
  /**
   * <p>Add a field name into the list of keys.
   */
  public void addKey(String name)
  {
    // The name must also be added with addField, because getKeyValues looks up its Field.
    this.keys.addElement(name);
  }
}
