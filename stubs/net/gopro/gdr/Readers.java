/*
 * Stand-in for the outside library net.gopro.gdr, written for this project from its callers.
 */
package net.gopro.gdr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The readers of a router, in the order they were added.
 */
public final class Readers {
	private final Router router;
	private final List list = new ArrayList();

	Readers(Router router) {
		this.router = router;
	}

	public final synchronized Reader getReaderByName(String name) {
		for (Iterator i = list.iterator(); i.hasNext();) {
			Reader r = (Reader) i.next();
			if (r.getName().equals(name))
				return r;
		}
		return null;
	}

	/** A copy, safe to iterate while readers are added or removed. */
	public final synchronized List getReaderList() {
		return new ArrayList(list);
	}

	/** Adds a reader of a known type or of a class extending Reader. */
	public final synchronized Reader addReader(String name, String type) throws Exception {
		if (getReaderByName(name) != null)
			throw new IllegalArgumentException("Reader " + name + " exists");
		Reader r = (Reader) IO.create(router, name, type, Reader.class);
		list.add(r);
		return r;
	}

	public final synchronized void removeReader(String name) {
		list.remove(getReaderByName(name));
	}

	public final synchronized void setReaderName(String oldname, String newname) {
		Reader r = getReaderByName(oldname);
		if (r == null || getReaderByName(newname) != null)
			throw new IllegalArgumentException("Cannot rename reader " + oldname + " to " + newname);
		r.name = newname;
	}
}
