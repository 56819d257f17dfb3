package is.meldetix.io;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Útvíkkuð útgáfa af File. Leyfir þann möguleika að setja attribute á skrá. listFilesRecursive skilar öllum skrám innan
 * möppu, þar með talið í undirmöppum.
 */
public class FileEx extends File {
	/**
	 * Attributes belong to this object only. They are not stored with the file.
	 */
	private final HashMap h = new HashMap();

	public FileEx(File file) {
		super(file.getAbsolutePath());
	}

	public FileEx(File parent, String child) {
		super(parent, child);
	}

	public FileEx(String pathname) {
		super(pathname);
	}

	public FileEx(String parent, String child) {
		super(parent, child);
	}

	public final void setAttribute(String name, Object value) {
		h.put(name, value);
	}

	public final Object getAttribute(String name) {
		return h.get(name);
	}

	public final String getAttributeString(String name) {
		return (String)h.get(name);
	}

	/**
	 * Collects plain files depth first. listFiles() returns null for unreadable paths or
	 * non-directories, and those are skipped.
	 */
	private static final void addFiles(Vector v, File file) {
		File files[] = file.listFiles();
		if (files == null) return;
		for (int i = 0; i < files.length;) {
			File f = files[i++];
			if (f.isFile())
				v.addElement(f);
			else
				addFiles(v, f);
		}
	}

	public Enumeration listFilesRecursive() {
		Vector v = new Vector();
		addFiles(v, this);
		return v.elements();
	}

}
