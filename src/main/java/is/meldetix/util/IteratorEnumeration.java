/*
 * Adapts an Iterator to the older Enumeration interface by delegating each call. Removal is not
 * exposed through it.
 */
package is.meldetix.util;

import java.util.Enumeration;
import java.util.Iterator;

public final class IteratorEnumeration implements Enumeration {

  private Iterator it;
  
  public IteratorEnumeration(Iterator i) {
    it=i;
  }
  
  public final boolean hasMoreElements() {
    return it.hasNext();
  }

  public final Object nextElement() {
    return it.next();
  }

}
