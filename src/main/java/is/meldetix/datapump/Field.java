package is.meldetix.datapump;

/**
 * <p>Field class used to define fields for the DataSources. Contains the name and alias fields, etc.
The name and alias can then be used in the Transformation processing.</p>
 */
public class Field
{
  /**
   * Type codes; getType and getSQLType map them to Java classes and to java.sql.Types.
   */
  public final static int 
    STRING=0,
    INTEGER=1,
    DOUBLE=2,
    DATE=3,
    VECTOR=4,
    READERS=5,
    AUTHORS=6,
    INPUTSTREAM=7,
    ITEM=8,
    TIME=9,
    TIMESTAMP=10;

  private String name;
  /**
   * Constructors without a type leave STRING.
   */
  private int type=STRING;
  private String alias;
  private java.util.Properties p;


  public Field(String name, String alias, int type)
  {
    this.name = name;
    this.alias = alias;
    this.type = type;
  }
  
  
  public Field(String name, String alias)
  {
    this.name = name;
    this.alias = alias;
  }
  
  
  public Field(String name, String alias, java.util.Properties p)
  {
    this.name = name;
    this.alias = alias;
    this.p = p;
  }
  
  
  public Field(String name, String alias, int type, java.util.Properties p)
  {
    this.name = name;
    this.alias = alias;
    this.type = type;
    this.p = p;
  }
  
  
  public Field(String name, int type, java.util.Properties p)
  {
    this.name = name;
    this.type = type;
    this.p = p;
  }
  
  
  public Field(String name, java.util.Properties p)
  {
    this.name = name;
    this.p = p;
  }
  
  
  public Field(String name, int type)
  {
    this.name = name;
    this.type = type;
  }
  
  
  public Field(String name)
  {
    this.name = name;
  }


  /**
   * Return name of the Field.
   */
  public String getName()
  {
    return name;
  }
  
  
  /**
   * Return alias of the Field.
   */
  public String getAlias()
  {
    return alias;
  }


  /**
   * Set alias of the Field.
   */
  public void setAlias(String alias)
  {
    this.alias = alias;
  }


  /**
   * Return alias of the Field if defined otherwise return name.
   */
  public String getAliasOrName()
  {
    return alias == null ? name : alias;
  }
  
  
  /**
   * Return type of the Field.
   */
  public int getType()
  {
    return type;
  }
  
  
  public java.util.Properties getProperties()
  {
    return p;
  }
  
  
  /**
   * Return a property for this field.
   */
  public String getProperty(String name)
  {
    // Throws NullPointerException if the field was built without properties.
    return p.getProperty(name);
  }
  
  
  /**
   * Return an int for this key
   */
  public int getPropertyInt(String name)
  {
    String s = p.getProperty(name);
    // A missing property gives 0; a value that is not a number throws NumberFormatException.
    return s == null ? 0 : Integer.parseInt(s);
  }
  
  
  /**
   * Return the field type matching the class of the value.
   */
  public static int getType(Object value)
  {
    if (value instanceof java.lang.Integer)
      return INTEGER;
    // Time and Timestamp are tested before Date because both extend java.util.Date.
    if (value instanceof java.sql.Time)
      return TIME;
    if (value instanceof java.sql.Timestamp)
      return TIMESTAMP;
    if (value instanceof java.util.Date)
      return DATE;
    if (value instanceof java.util.Vector)
      return VECTOR;
    if (value instanceof java.lang.Double)
      return DOUBLE;
    if (value instanceof java.io.InputStream)
      return INPUTSTREAM;
    // Any other class, null included, counts as STRING.
    return STRING;
  }
  
  
  /**
   * Return the java.sql.Types value for the field type.
   */
  public int getSQLType()
  {
    if (type == INTEGER)
      return java.sql.Types.INTEGER;
    if (type == DATE)
      return java.sql.Types.DATE;
    if (type == TIME)
      return java.sql.Types.TIME;
    if (type == TIMESTAMP)
      return java.sql.Types.TIMESTAMP;
    if (type == DOUBLE)
      return java.sql.Types.DOUBLE;
    if (type == INPUTSTREAM)
      return  java.sql.Types.LONGVARBINARY;
    // Any type not listed, such as VECTOR or ITEM, maps to VARCHAR.
    return java.sql.Types.VARCHAR;
  }
}
