/*
 * Stand-in for the outside library net.gopro.gdr, written for this project from its callers.
 */
package net.gopro.gdr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * IO type "FileWriter": writes each document as a new file "name-doc-NNN.xml" (unique) into a folder.
 */
public class FileWriter extends Writer {
	private static final Hashtable known = new Hashtable();

	static {
		addParameter(known, "dir", "Folder the documents are written to; made when missing", true);
		addParameter(known, "external_parameters", "XML fragment listed to remote callers as the parameters this process takes", false);
	}

	public Hashtable getKnownParameters() {
		return known;
	}

	protected void write(Document doc) throws Exception {
		String dir = parameters.getString("dir");
		if (dir.equals(""))
			throw new IOException("parameter dir not set");
		File d = router.resolve(dir);
		if (!d.isDirectory() && !d.mkdirs())
			throw new IOException("cannot make folder " + d);
		File f = File.createTempFile(name + "-doc-", ".xml", d);
		OutputStream out = new FileOutputStream(f);
		try {
			new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
		} finally {
			out.close();
		}
		router.getLog().info("Writer " + name + ": wrote " + f);
	}
}
