/*
 * A raw HashMap with helpers to build it from text, arrays, lists, Hashtables and Vectors, and to
 * print it back as delimited text. Several helpers store keys with null values, using the map as a
 * set. The text forms print such keys without "=value".
 */
package is.meldetix.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Bætum aðgerðum við HashMap
 */
@SuppressWarnings("serial")
public class HashMapEx extends HashMap {

  public HashMapEx() {
    super();
  }
  
  public HashMapEx(Map t) {
    super(t);
  }
  
  public HashMapEx(String s) {
    super();
    if (s!=null) {
      // Each CR/LF-separated line is one entry. The key before the first '=' is trimmed but the
      // value is not, so " a = 1" gives key "a" and value " 1". A line without '=' maps the whole
      // line to "". Later duplicates overwrite earlier ones.
      StringTokenizer st=new StringTokenizer(s, "\r\n");
      while (st.hasMoreElements()) {
        String name=st.nextToken();
        String value="";
        int i=name.indexOf('=');
        if (i>-1) {
          value=name.substring(i+1);
          name=name.substring(0, i).trim();
        }
        put(name, value);
      }
    }
  }
  
  public HashMapEx(String s, String delimeter) {
    super();
    putStrings(s, delimeter);
  }
  
  public HashMapEx(int size) {
    super(size);
  }

  public final void putAll(String[] s) {
    for (int i=0; i<s.length; i++) {
      // Keys are stored with null values.
      put(s[i], null);
    }
  }
  
  public final void putAll(List l) {
    Iterator i=l.iterator();
    while (i.hasNext()) {
      put(i.next(), null);
    }
  }
  
  public final void putStrings(String s, String delimeter) {
    if ((s!=null) && (!s.equals(""))) {
      StringTokenizer st = new StringTokenizer(s, delimeter);
      while (st.hasMoreElements()) {
        String k=st.nextToken();
        put(k, null);
      }
    }
  }

  public final void putStrings(String s) {
    putStrings(s, ";");
  }
	
	public HashMapEx(Hashtable h) {
		super(h.size());
        Enumeration e=h.keys();
        while (e.hasMoreElements()) {            
          Object key=e.nextElement();
          put(key, h.get(key));
        }
	}
	
	public HashMapEx(Vector v) {
		super(v.size());
        Enumeration e=v.elements();
        while (e.hasMoreElements()) {
          Object o=e.nextElement();
          put(o, null);
        }
	}
			
	public final String getProperty(Object key) {
		// The value must be a String or null, or the cast throws ClassCastException.
		return (String)get(key);
	}
	
	public final Enumeration keys() {
		return new IteratorEnumeration(keySet().iterator());
	}

	public final Enumeration elements() {
		return new IteratorEnumeration(values().iterator());
	}
  
  public final String toString(char delimeter) {
    StringBuffer s=new StringBuffer(size()*16);
    Iterator i=keySet().iterator();
    int pos=0;
    while (i.hasNext()) {
      Object key=i.next();
      Object value=get(key);
      // Example: {a=1, b=null} with ';' gives "a=1;b". Entry order follows HashMap iteration, not
      // insertion.
      if (pos>0) s.append(delimeter);
      s.append(key.toString());
      if (value!=null) {
        s.append('=');
        s.append(value.toString());
      }
      pos++;
    }
    return s.toString();
  }
  
  public final String[] toStrings() {
    String[] s=new String[size()];
    Iterator i=keySet().iterator();
    int pos=0;
    while (i.hasNext()) {
      Object key=i.next();
      Object value=get(key);
      String v=key.toString();
      if (value!=null) v+='='+value.toString();
      s[pos++]=v;
    }
    return s;
  }
  
}
