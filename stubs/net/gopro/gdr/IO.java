/*
 * Stand-in for the outside library net.gopro.gdr, written for this project from its callers.
 */
package net.gopro.gdr;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A named, typed reader or writer of a router, with its own parameters. The type is the name of
 * a known IO (see getKnownIOs) or the name of a class extending Reader or Writer.
 */
public abstract class IO {
	private static final Hashtable known = new Hashtable();

	String name;
	String type;
	Router router;
	Parameters parameters;

	static {
		known.put("XMLReader", new IOInfo("XMLReader",
				"Reads an XML document from the URL or file path in the parameter url; {p1} to {p9} in it are replaced by the parameters p1 to p9. A relative path is taken from the web root.",
				"The document as read.", XMLReader.class.getName()));
		known.put("FileWriter", new IOInfo("FileWriter",
				"Writes each routed document as a new XML file into the folder in the parameter dir. A relative folder is taken from the web root.",
				"Any XML document.", FileWriter.class.getName()));
	}

	/** Type name to IOInfo of the built-in types. */
	public static Hashtable getKnownIOs() {
		return known;
	}

	public static String getDescription() {
		return "Reader or writer of a document router";
	}

	/**
	 * Makes an IO of the given type, with every mandatory known parameter present (empty).
	 */
	static final IO create(Router router, String name, String type, Class base) throws Exception {
		IOInfo info = (IOInfo) known.get(type);
		Class c = Class.forName(info != null ? info.classname : type);
		if (!base.isAssignableFrom(c))
			throw new IllegalArgumentException(type + " is not a " + base.getName());
		IO io = (IO) c.newInstance();
		io.name = name;
		io.type = type;
		io.router = router;
		Hashtable h = io.getKnownParameters();
		io.parameters = new Parameters(h);
		for (Enumeration e = h.elements(); e.hasMoreElements();) {
			Parameter p = (Parameter) e.nextElement();
			if (p.isMandatory())
				io.parameters.put(p.getName(), "");
		}
		return io;
	}

	static final void addParameter(Hashtable h, String name, String description, boolean mandatory) {
		h.put(name, new Parameter(name, description, mandatory));
	}

	public final String getName() {
		return name;
	}

	public final String getType() {
		return type;
	}

	public final Parameters getParameters() {
		return parameters;
	}

	/** Name to Parameter of the parameters this type reads. */
	public abstract Hashtable getKnownParameters();

	/** Logs a failure and shows it under the parameter "error " + what until the next success. */
	final void failed(String what, Exception e) {
		router.getLog().error(type + " " + name + ": " + what + " failed", e);
		parameters.put("error " + what, new Date() + ": " + e);
	}

	final void succeeded(String what) {
		parameters.remove("error " + what);
	}
}
