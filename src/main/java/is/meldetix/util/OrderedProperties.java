package is.meldetix.util;

import java.util.Enumeration;
import java.util.Properties;

// A Properties object which remembers the order in which the keys were added
public class OrderedProperties extends Properties {

  /**
   * k and v are parallel lists where index i of each belongs to the same entry, so every change
   * must touch both.
   */
  private ArrayListEx k=new ArrayListEx();
  private ArrayListEx v=new ArrayListEx();
  
  public OrderedProperties() {
  }
  
  public void clear() {
    super.clear();
    k.removeAllElements();
    v.removeAllElements();
  }
  
  /**
   * Enumerates in insertion order, unlike the hashed superclass.
   */
  public Enumeration elements() {
    return v.elements();
  }
  
  public Enumeration keys() {
    return k.elements();
  }
  
  public Object remove(Object key) {
    int i=k.indexOf(key);
    if (i>-1) {
      k.removeElementAt(i);
      v.removeElementAt(i);
    }
    return super.remove(key);
  }


  public Object put(Object key, Object value) {
    int i=k.indexOf(key);
    if (i>-1) {
      // An existing key keeps its position
      v.set(i, value);
    } else {
      k.addElement(key);
      v.addElement(value);
    }
    return super.put(key, value);
  }
  
}
