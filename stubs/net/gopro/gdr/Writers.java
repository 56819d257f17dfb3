/*
 * Stand-in for the outside library net.gopro.gdr, written for this project from its callers.
 */
package net.gopro.gdr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The writers of a router, in the order they were added.
 */
public final class Writers {
	private final Router router;
	private final List list = new ArrayList();

	Writers(Router router) {
		this.router = router;
	}

	public final synchronized Writer getWriterByName(String name) {
		for (Iterator i = list.iterator(); i.hasNext();) {
			Writer w = (Writer) i.next();
			if (w.getName().equals(name))
				return w;
		}
		return null;
	}

	/** A copy, safe to iterate while writers are added or removed. */
	public final synchronized List getWriterList() {
		return new ArrayList(list);
	}

	/** Adds a writer of a known type or of a class extending Writer. */
	public final synchronized Writer addWriter(String name, String type) throws Exception {
		if (getWriterByName(name) != null)
			throw new IllegalArgumentException("Writer " + name + " exists");
		Writer w = (Writer) IO.create(router, name, type, Writer.class);
		list.add(w);
		return w;
	}

	public final synchronized void removeWriter(String name) {
		list.remove(getWriterByName(name));
	}

	public final synchronized void setWriterName(String oldname, String newname) {
		Writer w = getWriterByName(oldname);
		if (w == null || getWriterByName(newname) != null)
			throw new IllegalArgumentException("Cannot rename writer " + oldname + " to " + newname);
		w.name = newname;
	}
}
