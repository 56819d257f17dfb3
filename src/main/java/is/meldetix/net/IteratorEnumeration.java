/*
 * Adapts an Iterator to the older Enumeration interface by forwarding hasMoreElements to hasNext
 * and nextElement to next.
 */
package is.meldetix.net;

import java.util.Enumeration;
import java.util.Iterator;

final class IteratorEnumeration
implements Enumeration {
  private Iterator it;

  IteratorEnumeration(Iterator it) {
    this.it = it;
  }

  public final boolean hasMoreElements() {
    return it.hasNext();
  }

  public final Object nextElement() {
    return it.next();
  }
}
