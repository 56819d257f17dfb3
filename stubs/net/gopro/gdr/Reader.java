/*
 * Stand-in for the outside library net.gopro.gdr, written for this project from its callers.
 */
package net.gopro.gdr;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.JDOMSource;

/**
 * An IO that reads one document. A kick reads in the background and routes the document to
 * every writer of the router.
 */
public abstract class Reader extends IO {
	private boolean kick;

	/** Reads the document. */
	protected abstract Document read() throws Exception;

	/**
	 * Starts a background read unless one is running or the router is stopped.
	 */
	public final synchronized void kick() {
		if (kick)
			return;
		if (!router.isStarted()) {
			router.getLog().warn("Reader " + name + ": router " + router.getName() + " is stopped, kick ignored");
			return;
		}
		kick = true;
		Thread thread = new Thread("Reader " + router.getName() + ":" + name) {
			public void run() {
				execute();
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** True while a kicked read runs. */
	public final synchronized boolean getKick() {
		return kick;
	}

	private final void execute() {
		try {
			router.getLog().info("Reader " + name + ": reading");
			Document doc = read();
			succeeded("read");
			router.route(doc);
		} catch (Exception e) {
			failed("read", e);
		} finally {
			synchronized (this) {
				kick = false;
			}
		}
	}

	/** Hook for a reader type that holds resources per calling thread; the built-in ones hold none. */
	public void initThread() throws IOException {
	}

	public void termThread() throws IOException {
	}

	/**
	 * Reads now and writes the document to out, through the stylesheet in the parameter xsl when
	 * xslt is true. Nothing is routed.
	 */
	public final void readAndExecuteIntoStream(OutputStream out, boolean xslt) throws IOException {
		Document doc;
		try {
			doc = read();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		if (!xslt) {
			new XMLOutputter().output(doc, out);
			return;
		}
		String xsl = parameters.getString("xsl");
		if (xsl.equals(""))
			throw new IOException("Reader " + name + ": parameter xsl not set");
		File f = router.resolve(xsl);
		try {
			TransformerFactory.newInstance().newTransformer(new StreamSource(f)).transform(new JDOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
