/*
 * Wraps one configured element with its parameters, sort weight and optional output cache.
 * bird.order sets the weight compared by compareTo. bird.cache sets the minutes for which doGet
 * reuses the XML the element produced instead of calling it again. Non-numeric values make the
 * constructor throw NumberFormatException.
 */
package is.meldetix.bird;

import is.meldetix.log.Log;
import is.meldetix.util.HashMapEx;

import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

final class WebElementData implements Comparable {

	/**
	 * Elements without bird.order sort last.
	 */
	private int order = Integer.MAX_VALUE; // Weight controls order
	/**
	 * bird.cache "5" gives 5 * 60 * 1000 = 300000; zero or absent disables caching.
	 */
	private long cache_time; // Milliseconds
	private long creation_time = System.currentTimeMillis();
	/**
	 * Cached output, null until the first cached run succeeds.
	 */
	private Document doc;

	String name;
	WebElement we;
	HashMapEx param;
	
	WebElementData(String name, WebElement we, HashMapEx param) {
		this.name = name;
		this.we = we;
		this.param = param;
		if (param != null) {
			String s = param.getProperty("bird.order");
			if (s != null)
				order = Integer.parseInt(s);
			s = param.getProperty("bird.cache");
			if (s != null)
				cache_time = Integer.parseInt(s) * 60 * 1000;
		}
	}
	
	private final void cloneElements(Element root) {
		Iterator it = doc.getRootElement().elementIterator();
		while (it.hasNext()) {
			Element source = (Element)it.next();
			Element copy = (Element)source.clone();
			root.add(copy);
		}
	}

	final void doGet(WebContextImpl wcontext, Log log) throws BirdException {
		long begin = System.currentTimeMillis();
		if (cache_time > 0) {
			// Stale when nothing is cached yet or the cache has passed its age. With 300000 ms and
			// creation at time t, a call after t + 300000 reruns the element.
			boolean in_valid = doc == null || (cache_time + creation_time < begin);
			if (in_valid) {
				Document newdoc = 
					WebContextImpl.df.createDocument(WebContextImpl.df.createElement("data"));
				Document temp = wcontext.doc;
				// The element writes into a private document so its output can be kept. The
				// caller's document is restored in finally even when the element throws, and in
				// that case nothing is cached.
				wcontext.doc = newdoc;
				try {
					we.doGet(wcontext);
					doc = newdoc;
					creation_time = begin;
					if (log.getLevel() >= Log.DEBUG) {
						long end = System.currentTimeMillis();
						log.debug("Time:" + name + '=' + (end - begin));
					}
				} finally {
					wcontext.doc = temp;
				}
				log.debug("Caching: " + name);
			}
			// Each request gets copies of the cached children, leaving the cached document
			// untouched.
			cloneElements(wcontext.getRootElement());
		} else {
			we.doGet(wcontext);
			if (log.getLevel() >= Log.DEBUG) {
				long end = System.currentTimeMillis();
				log.debug("Time:" + name + '=' + (end - begin));
			}
		}
	}

	public final int compareTo(Object o) {
		WebElementData wed2 = (WebElementData)o;
		// Ascending weight, so lower bird.order values sort first.
		return Integer.compare(this.order, wed2.order);
	}
	
	public final String toString() {
		return we.toString();
	}

}
