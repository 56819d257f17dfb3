/*
 * Holds one element parameter: name, type code, description and default value. The two-argument
 * constructor leaves type at zero, which is STRING; constructors without a default value keep it
 * an empty string.
 */
package is.meldetix.bird;

/**
* Bird element parameter. This field class represents
* parameter for element class.
*/

public final class Parameter
{

private String name;
private int type;
private String def = "";
private String desc = "";

public static final int STRING = 0;
public static final int INTEGER = 1;
public static final int BOOLEAN = 2;

public Parameter(String name,String description)
{
  this.name = name;
  this.desc = description;
}

public Parameter(String name,int type,String description)
{
  this.name = name;
  this.type = type;
  this.desc = description;
}

public Parameter(String name,int type,String description,String defaultvalue)
{
  this.name = name;
  this.type = type;
  this.desc = description;
  this.def = defaultvalue;
}

public final String getName()
{
  return name;
}

public final int getType()
{
  return type;
}

public final String getDescription()
{
  return desc;
}

public final String getDefaultValue()
{
  return def;
}

}
