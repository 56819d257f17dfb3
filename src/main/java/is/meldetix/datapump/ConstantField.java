package is.meldetix.datapump;

/**
 * Field holding a constant value instead of reading it from the record.
 */
public class ConstantField extends Field 
{
  /**
   * Returned as-is for every record, whatever the record holds.
   */
  private Object value;
  
  /**
   * The field type comes from the value's class, for example an Integer value gives INTEGER.
   */
  public ConstantField(String name, Object value)
  {
    super(name, getType(value));
    this.value = value;
  }


  /**
   * Use this form when the declared type must differ from the one the value's class would give.
   */
  public ConstantField(String name, Object value, int type)
  {
    super(name, type);
    this.value = value;
  }
  

  public Object getValue() { return value; }
}
