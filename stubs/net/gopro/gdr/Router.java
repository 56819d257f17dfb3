/*
 * Stand-in for the outside library net.gopro.gdr, written for this project from its callers.
 */
package net.gopro.gdr;

import is.meldetix.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A document router: parameters, readers and writers, kept in an XML file
 * <pre>
 * &lt;router&gt;
 *   &lt;parameter name="visible"&gt;true&lt;/parameter&gt;
 *   &lt;reader name="in" type="XMLReader"&gt;&lt;parameter name="url"&gt;data/in.xml&lt;/parameter&gt;&lt;/reader&gt;
 *   &lt;writer name="out" type="FileWriter"&gt;&lt;parameter name="dir"&gt;data/out&lt;/parameter&gt;&lt;/writer&gt;
 * &lt;/router&gt;
 * </pre>
 * Every document a reader reads or put() is given goes to every writer.
 */
public final class Router {
	private static final Hashtable known = new Hashtable();

	private File file;
	private final Log log;
	private String name;
	private String webroot;
	private final Parameters parameters = new Parameters(known);
	private final Readers readers = new Readers(this);
	private final Writers writers = new Writers(this);
	private boolean started;

	static {
		IO.addParameter(known, "visible", "true lists the router to remote callers (getProcesses)", false);
	}

	/**
	 * Loads the router from file when it exists, else starts empty; with start set it is started
	 * at once.
	 */
	public Router(File file, Log log, boolean start) throws IOException {
		this.file = file;
		this.log = log;
		name = file.getName();
		if (file.exists())
			load();
		if (start)
			start();
	}

	private final void load() throws IOException {
		Element root;
		try {
			root = new SAXBuilder().build(file).getRootElement();
		} catch (JDOMException e) {
			throw new IOException("Router file " + file + ": " + e.getMessage(), e);
		}
		loadParameters(root, parameters);
		try {
			for (Iterator i = root.getChildren("reader").iterator(); i.hasNext();) {
				Element e = (Element) i.next();
				loadParameters(e, readers.addReader(e.getAttributeValue("name"), e.getAttributeValue("type")).getParameters());
			}
			for (Iterator i = root.getChildren("writer").iterator(); i.hasNext();) {
				Element e = (Element) i.next();
				loadParameters(e, writers.addWriter(e.getAttributeValue("name"), e.getAttributeValue("type")).getParameters());
			}
		} catch (Exception e) {
			throw new IOException("Router file " + file + ": " + e, e);
		}
	}

	private static final void loadParameters(Element e, Parameters p) {
		for (Iterator i = e.getChildren("parameter").iterator(); i.hasNext();) {
			Element c = (Element) i.next();
			p.put(c.getAttributeValue("name"), c.getText());
		}
	}

	/** Writes the router to its file; the "error " parameters are left out. */
	public final synchronized void save() throws IOException {
		Element root = new Element("router");
		saveParameters(root, parameters);
		saveIOs(root, "reader", readers.getReaderList());
		saveIOs(root, "writer", writers.getWriterList());
		OutputStream out = new FileOutputStream(file);
		try {
			new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
		} finally {
			out.close();
		}
	}

	private static final void saveIOs(Element root, String tag, List list) {
		for (Iterator i = list.iterator(); i.hasNext();) {
			IO io = (IO) i.next();
			Element e = new Element(tag);
			e.setAttribute("name", io.getName());
			e.setAttribute("type", io.getType());
			saveParameters(e, io.getParameters());
			root.addContent(e);
		}
	}

	private static final void saveParameters(Element e, Parameters p) {
		for (Enumeration k = p.keys(); k.hasMoreElements();) {
			String key = (String) k.nextElement();
			if (!p.isRO(key))
				e.addContent(new Element("parameter").setAttribute("name", key).setText(p.getString(key)));
		}
	}

	/** Name to Parameter of the router parameters. */
	public static Hashtable getKnownParameters() {
		return known;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	/** Folder that relative paths in IO parameters are taken from. */
	public final void setWebRoot(String webroot) {
		this.webroot = webroot;
	}

	/** The file save() writes to. */
	public final void setFile(File file) {
		this.file = file;
	}

	/** The Log given to the constructor. */
	public final Log getLog() {
		return log;
	}

	public final Parameters getParameters() {
		return parameters;
	}

	public final void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public final void removeParameter(String name) {
		parameters.remove(name);
	}

	public final Readers getReaders() {
		return readers;
	}

	public final Writers getWriters() {
		return writers;
	}

	/** Lets readers be kicked and documents be put. */
	public final synchronized void start() {
		started = true;
		log.info("Router " + name + " started");
	}

	/** Refuses further kicks and puts; a read already running ends on its own. */
	public final synchronized void stop() {
		started = false;
		log.info("Router " + name + " stopped");
	}

	final synchronized boolean isStarted() {
		return started;
	}

	/** Routes a document given from outside to every writer; throws when the router is stopped or a writer failed. */
	public final void put(Document doc) throws IOException {
		if (!isStarted())
			throw new IOException("Router " + name + " is stopped");
		log.info("Router " + name + ": document put");
		if (!route(doc))
			throw new IOException("Router " + name + ": a writer failed, see the log");
	}

	/** Gives the document to every writer, each failure logged; false when one failed. */
	final boolean route(Document doc) {
		boolean ok = true;
		for (Iterator i = writers.getWriterList().iterator(); i.hasNext();) {
			Writer w = (Writer) i.next();
			try {
				w.write(doc);
				w.succeeded("write");
			} catch (Exception e) {
				w.failed("write", e);
				ok = false;
			}
		}
		return ok;
	}

	final File resolve(String path) {
		File f = new File(path);
		if (!f.isAbsolute() && webroot != null)
			f = new File(webroot, path);
		return f;
	}
}
