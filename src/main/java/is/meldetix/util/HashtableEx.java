package is.meldetix.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

// A Hashtable which remembers the order in which the keys were added
// using a simple list
// Nulls are not allowed, null means item gets removed!
public final class HashtableEx extends Hashtable {
  
  /**
   * Keys in insertion order. size, keys and containsKey answer from this list, so a key put with a
   * null value still counts as present.
   */
  private ArrayListEx v;
  
  public HashtableEx() {
    super();
    v=new ArrayListEx();
  }
    
  public HashtableEx(int size) {
    super(size);
    v=new ArrayListEx(size);
  }
  
  public HashtableEx(Hashtable h) {
    super(h.size());
    v=new ArrayListEx(h.size());
    Enumeration e=h.keys();
    while (e.hasMoreElements()) {
      Object key=e.nextElement();
      Object value=h.get(key);
      if (value!=null) {
        super.put(key, value);
      }
      // The key is kept even when it has no value
			v.addElement(key);
    }
  }
  
  public HashtableEx(HashMap h) {
    super(h.size());
    v=new ArrayListEx(h.size());
    Iterator i=h.keySet().iterator();
    while (i.hasNext()) {
      Object key=i.next();
      Object value=h.get(key);
      if (value!=null) {
        super.put(key, value);
      }
      // The key is kept even when it has no value
			v.addElement(key);
    }
  }

  public final Object put(Object key, Object o) {
    if (!v.contains(key)) v.addElement(key);
    // A null value removes the entry from the table, but its key stays in the order list.
    if (o==null) return super.remove(key);
    else return super.put(key, o);
  }
  
  public final void clear() {
    v.removeAllElements();
    super.clear();
  }
  
  public final boolean containsKey(Object key) {
    // Answers from the order list, so it is true for a key whose value was put as null.
    return v.contains(key);
  }
  
  public final Object remove(Object key) {
    v.removeElement(key);
    return super.remove(key);
  }
  
  // Keeps the keys that are also in h, removes others
  // Returns true if any removed
	public final boolean retainAll(Hashtable h) {
		boolean changed=false;
		Iterator i=v.iterator();
		while (i.hasNext()) {
			Object o=i.next();
			if (!h.containsKey(o)) {
				// Removing through the iterator keeps the list and the table in step while
				// looping.
				i.remove();
				super.remove(o);
				changed=true;
			}
		}
		return changed;
	}

  public final int size() {
    return v.size();
  }
  
  public final Enumeration keys() {
    return v.elements();
  }
  
  public final String toString() {
    StringBuffer s=new StringBuffer(v.size()*8);
    s.append('{');
    Enumeration e=v.elements();
    int i=0;
    while (e.hasMoreElements()) {
      if (i>0) s.append(',');
      // Keys are cast to String, so any other key type throws ClassCastException.
      String key=(String)e.nextElement();        
      s.append(key);
      s.append('=');
      Object o=get(key);
      if (o==null) s.append("null");
      else s.append(o.toString());
      i++;
    }
    s.append('}');
    return s.toString();
  }
  
  public final String toString(char delimeter) {
    StringBuffer s=new StringBuffer(size()*16);
    Enumeration i=v.elements();
    int pos=0;
    while (i.hasMoreElements()) {
      Object key=i.nextElement();
      Object value=get(key);
      if (pos>0) s.append(delimeter);
      s.append(key.toString());
      // A key with no value is written alone: a=1;b with ';' as delimiter.
      if (value!=null) {
        s.append('=');
        s.append(value.toString());
      }
      pos++;
    }
    return s.toString();
  }

  
}
