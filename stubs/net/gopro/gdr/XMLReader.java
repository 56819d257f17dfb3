/*
 * Stand-in for the outside library net.gopro.gdr, written for this project from its callers.
 */
package net.gopro.gdr;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * IO type "XMLReader": reads an XML document from a URL or a file.
 */
public class XMLReader extends Reader {
	private static final Hashtable known = new Hashtable();

	static {
		addParameter(known, "url", "URL or file path of the XML document; {p1} to {p9} are replaced by the parameters p1 to p9", true);
		addParameter(known, "xsl", "Stylesheet file applied when the document is read into a page with xslt=yes", false);
	}

	public Hashtable getKnownParameters() {
		return known;
	}

	protected Document read() throws Exception {
		String s = parameters.getString("url");
		if (s.equals(""))
			throw new IOException("parameter url not set");
		for (int i = 1; i < 10; ++i)
			s = s.replace("{p" + i + "}", parameters.getString("p" + i));
		SAXBuilder builder = new SAXBuilder();
		URL url;
		try {
			url = new URL(s);
		} catch (MalformedURLException e) {
			return builder.build(router.resolve(s));
		}
		return builder.build(url);
	}
}
