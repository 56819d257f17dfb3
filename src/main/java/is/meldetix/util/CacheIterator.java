/*
 * Wraps an iterator over CacheEntry values so callers see only each entry's data. Removal through
 * it is refused, so the map and the recency list cannot be changed from here.
 */
package is.meldetix.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class CacheIterator implements Iterator {
  
  protected Iterator e;
  
  CacheIterator(Iterator values) {
    e=values;
  }
  
  public final boolean hasNext() {
    return e.hasNext();
  }

  public final Object next() throws NoSuchElementException {
    CacheEntry c=(CacheEntry)e.next();
    return c.data;
  }

  public final void remove() throws UnsupportedOperationException, IllegalStateException {
    throw new UnsupportedOperationException("Not supported");
  }

}
