/*
 * Stand-in for the outside library net.gopro.gdr, written for this project from its callers.
 */
package net.gopro.gdr;

import java.util.Hashtable;

/**
 * Name to value table of a router or IO. Keys starting with "error " are written by the router
 * when a read or write fails; they are read-only and never saved.
 */
public final class Parameters extends Hashtable {
	private final Hashtable known;

	Parameters(Hashtable known) {
		this.known = known;
	}

	/** The value, or "" when the key is missing. */
	public final String getString(String key) {
		return getString(key, "");
	}

	public final String getString(String key, String def) {
		Object o = get(key);
		return o == null ? def : o.toString();
	}

	/** True for "true", "yes" and "1", in any case. */
	public final boolean getBoolean(String key, boolean def) {
		Object o = get(key);
		if (o == null)
			return def;
		String s = o.toString().trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
	}

	public final boolean isRO(String key) {
		return key.startsWith("error ");
	}

	public final boolean isMandatory(String key) {
		Parameter p = (Parameter) known.get(key);
		return p != null && p.isMandatory();
	}
}
