/*
 * A raw ArrayList with Vector-style method names, plus helpers that fill it from delimited
 * strings, maps or string arrays and turn it back into a String array. The string helpers split
 * with StringTokenizer, so runs of delimiters yield no empty elements.
 */
package is.meldetix.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

@SuppressWarnings("serial")
public final class ArrayListEx extends ArrayList {

	public ArrayListEx() {
		super();
	}

	public ArrayListEx(int i) {
		super(i);
	}
	
	/**
	 * Búum til ArrayList úr strengjum skipt með delimeter
	 */
	public ArrayListEx(String s, String delimeter) {
		super();
		addStrings(s, delimeter);
	}

    public ArrayListEx(String s) {
        super();
        addStrings(s, ";");
    }

	public ArrayListEx(Map map) {
		// Each map entry becomes one element: "key=value", or just the key object itself when the
		// value is null.
		super(map.size());
		Iterator i = map.keySet().iterator();
		while (i.hasNext()) {
			Object o = i.next();
			Object v = map.get(o);
			if (v == null) add(o);
				else add(o.toString()+'='+v.toString());
		}
	}

	public ArrayListEx(String[] strings) {
		super(strings.length);
		for (int i = 0; i< strings.length;i++) {
			add(strings[i]);
		}
	}

	public final void addElement(Object o) {
		add(o);
	}

	public final void addStrings(String s) {
		addStrings(s, ";");
	}

	public final void addStrings(String s, String delimeter) {
		// A null or empty string adds nothing; "a;;b" adds "a" and "b".
		if ((s!=null) && (!s.equals(""))) {
			StringTokenizer st = new StringTokenizer(s, delimeter);
			while (st.hasMoreElements()) {
				add(st.nextElement());
			}
		}			
	}

	public final Enumeration elements() {
		return new IteratorEnumeration(iterator());
	}

	public final void removeAllElements() {
		clear();
	}
	
	public final boolean removeElement(Object o) {
		return remove(o);
	}
	
	public final void removeElementAt(int i) {
		remove(i);
	}	
	
	public final String[] toStrings() {
		String[] s = new String[size()];
		Iterator i = iterator();
		int j=0;
		while (i.hasNext()) {
			// Every element must be a String, or the cast throws ClassCastException.
			s[j++]=(String)i.next();
		}
		return s;
	}		
	
}
