/*
 * Moves records from one DataSource into a list of DataTargets. Each target is paired with an
 * optional compiled XSL template at the same index in a second list. run() opens the source and
 * then the targets and starts them. It then reads records one at a time into a single reused
 * Hashtable. For each target it applies the target's criteria, an optional XSL rewrite of the
 * record, putRecord and backTagRecord. stop() runs only on normal completion, but closeAll always
 * runs in the finally block, and an optional error listener decides whether a failing record
 * aborts the run or is skipped.
 */
package is.meldetix.datapump;

import is.meldetix.log.Log;
import is.meldetix.log.NullLog;
import is.meldetix.xml.XMLUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.HTMLWriter;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXContentHandler;
import org.xml.sax.InputSource;

/**
 * 
 * Flytur gogn milli {@link DataSource} og einu eða fleiri {@link DataTarget}
 * 
 */
public class Transformation {
	private DataSource source;
	/**
	 * Holds the DataTarget objects in the order they were added; index i lines up with index i of
	 * xsl_output.
	 */
	private Vector output = new Vector();
	/**
	 * Entry i is the compiled Templates for target i, or null when the target has no stylesheet;
	 * both addTarget overloads append to both vectors so the indexes stay aligned.
	 */
	private Vector xsl_output = new Vector();
	private Log log = new NullLog();
	private DataPumpListener listener;
	private DataPumpErrorListener error_listener;
	private String name = "";
	/**
	 * -1 means no limit; otherwise the loop ends once count, the number of records handed to
	 * targets, reaches max.
	 */
	private int max = -1;
	/**
	 * -1 means no fixed pause per record; run then sleeps 10 ms only when count is a multiple of
	 * 1000.
	 */
	private long delay = -1;
	/**
	 * Records with i < start are read and thrown away: with start = 3 the first two records are
	 * skipped and the third is processed; 0 skips none.
	 */
	private int start;
	/**
	 * Progress logging is off unless this is positive.
	 */
	private int interval = -1;
	/**
	 * These static helpers are shared by every instance and replaced by each constructor call;
	 * format (no indent, newlines, UTF-8) is what transform uses to serialise element content.
	 */
	private static TransformerFactory tf;
	private static OutputFormat format;
	private static DocumentFactory df;

	public Transformation() {
		tf = TransformerFactory.newInstance();
		format = new OutputFormat("", true, "UTF-8");
		format.setNewlines(true);
		df = new DocumentFactory();
	}

	public void setSource(DataSource source) {
		this.source = source;
	}

	public DataSource getSource() {
		return source;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setStatusInterval(int interval) {
		this.interval = interval;
	}

	public void setDelay(long ms) {
		delay = ms;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void addTarget(DataTarget target) {
		output.addElement(target);
		xsl_output.addElement(null);
	}

	/**
	 * The stylesheet text is compiled once here; if compilation fails the target is not added and
	 * the cause is wrapped in a DataException, and a null xsl behaves like addTarget(target).
	 */
	public void addTarget(DataTarget target, String xsl) throws DataException {
		try {
			Templates template = null;
			if (xsl != null) {
				StringReader r = new StringReader(xsl);
				template = tf.newTemplates(new StreamSource(r));
			}
			output.addElement(target);
			xsl_output.addElement(template);
		} catch (Exception e) {
			throw new DataException(e);
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Linear search returning the first target whose name matches, or null if none does.
	 */
	public DataTarget getTargetByName(String name) {
		Enumeration e = output.elements();
		while (e.hasMoreElements()) {
			DataTarget t = (DataTarget) e.nextElement();
			if (t.getName().equals(name))
				return t;
		}
		return null;
	}

	/**
	 * Returns the internal vector itself, so changes to it affect later runs.
	 */
	public Vector getAllTargets() {
		return output;
	}

	public String getName() {
		return name;
	}

	public void setLog(Log log) {
		this.log = log;
	}

	public Log getLog() {
		return log;
	}

	public void setListener(DataPumpListener listener) {
		this.listener = listener;
	}

	public void setErrorListener(DataPumpErrorListener listener) {
		this.error_listener = listener;
	}

	public DataPumpListener getListener() {
		return listener;
	}

	/**
	 * Opens in insertion order; an exception stops the remaining opens, but run's finally block
	 * still calls closeAll on every target.
	 */
	private final void openTargets() throws DataException {
		Enumeration e = output.elements();
		while (e.hasMoreElements()) {
			DataTarget s = (DataTarget) e.nextElement();
			s.open();
		}
	}

	/**
	 * Each close failure is only logged, so a failing source or target does not prevent the others
	 * from being closed.
	 */
	private final void closeAll() {
		try {
			source.close();
		} catch (DataException e) {
			log.error("Can't close datasource: " + source.getName(), e);
		}
		Enumeration en = output.elements();
		while (en.hasMoreElements()) {
			DataTarget s = (DataTarget) en.nextElement();
			try {
				s.close();
			} catch (DataException e) {
				log.error("Can't close datatarget: " + s.getName(), e);
			}
		}
	}

	private final void start() throws DataException {
		source.start();
		Enumeration en = output.elements();
		while (en.hasMoreElements()) {
			DataTarget s = (DataTarget) en.nextElement();
			s.start();
		}
	}

	private final void stop() throws DataException {
		source.stop();
		Enumeration en = output.elements();
		while (en.hasMoreElements()) {
			DataTarget s = (DataTarget) en.nextElement();
			s.stop();
		}
	}

	private final void transform(Hashtable h, Templates template)
			throws Exception {
		Element root = df.createElement("document");
		Document doc = df.createDocument(root);
		XMLUtil.toXML(root, h);
		Transformer t = template.newTransformer();
		DocumentSource ds = new DocumentSource(doc);
		InputSource is = ds.getInputSource();
		SAXContentHandler ch = new SAXContentHandler(df);
		DocumentResult dr = new DocumentResult(ch);
		t.transform(new SAXSource(is), dr);
		Document doc2 = dr.getDocument();
		root = doc2.getRootElement();
		Iterator children = root.elementIterator();
		while (children.hasNext()) {
			Element e = (Element) children.next();
			if (!e.isTextOnly()) {
				StringWriter out = new StringWriter(1024);
				HTMLWriter hw = new HTMLWriter(out, format);
				Iterator nodes = e.nodeIterator();
				while (nodes.hasNext()) {
					Node n = (Node) nodes.next();
					hw.write(n);
				}
				h.put(e.getName(), out.toString());
			} else
				h.put(e.getName(), e.getText());
		}
	}

	/**
	 * Vinnur gögn. Fyrst er tekin stjórn á {@link DataSource}-hlutum og
	 * {@link DataTarget}-hlutum, svo eru sjálf gögnin færð í gegnum kerfið.
	 * 
	 * @return Fjöldi vinnsluskráa
	 * @throws DataException
	 */
	public int run() throws DataException {
		// i counts every record read, including those skipped by start, and is the value returned
		// and stored as the error position; count counts only records passed to the targets.
		int i = 0;
		try {
			Hashtable h = new Hashtable();
			try {
				source.open();
				openTargets();
				if (listener != null)
					listener.doPreTransformation(this);
				start();
				int count = 0, skipped = 0;
				boolean cont;
				while (max == -1 || count < max) {
					h.clear();
					try {
						if (!source.getRecord(h))
							break;
					} catch (Exception e) {
						// If the error listener returns true the record is dropped and reading
						// continues without incrementing i; without a listener the exception ends
						// the run.
						cont = false;
						if (error_listener != null) {
							cont = error_listener
									.onSourceError(this, source, h, e);
						}
						if (!cont)
							throw e;
						else
							continue;
					}
					// i is tested before it is incremented, so the first yield happens before the
					// very first record.
					if (i % 500 == 0) // Losum soguthraedinum í skamma stund
						Thread.yield(); // til þess að önnur fái smá CPU ráðrúm
					i++;
					if (start > 0 && i < start) {
						h.clear();
						continue;
					}
					try {
						// An interrupt during the sleep ends the run early, returning i and
						// skipping stop(), though the finally block still closes everything.
						if (delay != -1)
							Thread.sleep(delay);
						else if (count % 1000 == 0) { // Sofum í stundarkorn
							Thread.sleep(10); // þar sem annars stela
						} // stirðlega vinnsluþráðurinn
					} catch (InterruptedException e) { // öllum CPU-tíma
						log.info(source.getName() + ":Stopped by user " + count
								+ " processed (Skipped " + skipped + ")");
						return i;
					}
					if (Thread.currentThread().isInterrupted()) {
						log.info(source.getName() + ":Stopped by user " + count
								+ " processed (Skipped " + skipped + ")");
						return i;
					}
					if (listener != null)
						listener.doPostOpen(source, h);
					// Incremented before the targets are tried, so records rejected by every
					// criteria or failing every target still count towards max.
					count++;
					Enumeration e = output.elements();
					Enumeration xslEnum = xsl_output.elements();
					while (e.hasMoreElements()) {
						DataTarget out = (DataTarget) e.nextElement();
						Templates template = (Templates) xslEnum.nextElement();
						Criteria c = out.getCriteria();
						if (c != null) {
							// A failed criteria skips only this target, including its
							// backTagRecord call; skipped is counted per target, so one record can
							// add more than one.
							if (!c.isCriteria(out, h)) {
								log.debug(name + ":Skipping: " + i);
								skipped++;
								continue;
							}
						}
						if (interval > 0) {
							// This is checked per target, so the same record number can be logged
							// once for each target.
							if (i % interval == 0) {
								log.info(name + ":Processing: " + i);
							}
						}
						if (listener != null)
							listener.doPreSave(source, out, h);
						// CLEAR targets get neither a transform nor putRecord, but backTagRecord
						// still runs for them.
						if (out.getMethod() != DataTarget.CLEAR) {
							if (template != null) {
								// transform rewrites h in place, so targets later in the list see
								// the transformed values.
								transform(h, template);
							}
							try {
								out.putRecord(h);
							} catch (Exception err) {
								cont = false;
								if (error_listener != null) {
									cont = error_listener.onTargetError(this,
											source, out, h, err);
								}
								// Continuing here skips doPostSave and backTagRecord for this
								// target only.
								if (!cont)
									throw err;
								else
									continue;
							}
							if (listener != null)
								listener.doPostSave(source, out, h);
						}
						// Runs once for each target that got this far, so a single record may be
						// back-tagged several times.
						source.backTagRecord(h);
					}
				}
				log.info(source.getName() + ":Processed total " + count
						+ " (Skipped " + skipped + ")");
				if (listener != null)
					listener.doPostTransformation(this);
				stop();
			} finally {
				closeAll();
			}
		} catch (DataException e) {
			// A DataException keeps its type and only gains the record position.
			e.setPosition(i);
			throw e;
		} catch (Exception e) {
			throw new DataException(e, i);
		}
		return i;
	}
}
