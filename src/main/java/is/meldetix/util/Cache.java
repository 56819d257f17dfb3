/*
 * A synchronized, size-bounded cache that evicts the least recently used entry when full and can
 * hide entries older than a set age. The map holds CacheEntry objects with data and timestamp,
 * while the mru list keeps the ids ordered from most to least recently used. Both structures must
 * change together in get, put and remove.
 */
package is.meldetix.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public final class Cache {

  private HashMap cache;
  private final LinkedList mru=new LinkedList();
  /**
   * Entry lifetime in milliseconds; 0 or less means entries never expire.
   */
  private long expire_time;
  private int max;

  public Cache(int size) {
    max=size;
    cache=new HashMap(size);    
  }
  
  public Cache(int size, int expire_minutes) {
    max=size;
    cache=new HashMap(size);
    setExpireTime(expire_minutes);
  }

  public final void setExpireTime(int expire_minutes) {
    expire_time=expire_minutes*60*1000;      
  }
      
  private final boolean isExpired(long time) {
      return (expire_time>0 && System.currentTimeMillis()-time>expire_time);
  }

  public final synchronized Object get(Object id) {
    CacheEntry c=(CacheEntry)cache.get(id);
    // An expired entry returns null but is not removed; getExpired can still return it until put
    // or eviction replaces it.
    if ((c!=null) && (!isExpired(c.timestamp))) {
      // Færum hið nýlega notaða objekt fremst í MRU listanum
      mru.remove(id);
      mru.addFirst(id);
      return c.data;
    } else {
      return null;
    }
  }
  
  public final synchronized Object getExpired(Object id) {
    CacheEntry c=(CacheEntry)cache.get(id);
    // Returns stored data regardless of age and does not touch the recency order.
    if (c!=null) return c.data;
    else return null;
  }
  
  public final synchronized void put(Object id, Object o) {
    // Hreinsum fyrst burt fyrirliggjandi date
    cache.remove(id);
    mru.remove(id);
    CacheEntry c=new CacheEntry();
    c.data=o;
    c.timestamp=System.currentTimeMillis();
    // Ef full, eyðum síðasta atriðinu í MRU listanum 
    if (cache.size()>=max) cache.remove(mru.removeLast());
    cache.put(id, c);
    // Setjum nýtt date fremst í MRU listanum
    mru.addFirst(id);
  }

  public final synchronized void clear() {
    mru.clear();
    cache.clear();
  }
  
  public final synchronized void setSize(int size) {
    if (max!=size) {
      // Changing the size discards all entries instead of trimming them.
      mru.clear();
      cache.clear();
      max=size;
      cache=new HashMap(size);
    }
  }
    
  public final Iterator keys() {
    return cache.keySet().iterator();
  }
  
  public final Iterator iterator() {
    // Hands out the stored data rather than the CacheEntry wrappers.
    return new CacheIterator(cache.values().iterator());
  }
  
  public final synchronized void remove(Object id) {
    mru.remove(id);
    cache.remove(id);    
  }

  public final synchronized String toString() {
    StringBuffer s=new StringBuffer(cache.size()+2);
    s.append('{');
    int i=0;
    for (Iterator e=cache.values().iterator(); e.hasNext(); ) {
      CacheEntry c=(CacheEntry)e.next();
      if (i>0) s.append(',');
      s.append(c.data.toString());
      i++;
    }
    s.append('}');
    return mru.toString()+' '+s.toString();
  }

}
