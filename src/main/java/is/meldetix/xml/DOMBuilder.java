package is.meldetix.xml;

import java.io.BufferedReader;
import java.io.IOException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DocumentBuilder that hands its input to MarkupParser. It reports itself as neither namespace
 * aware nor validating.
 */
final class DOMBuilder extends javax.xml.parsers.DocumentBuilder {

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.parsers.DocumentBuilder#isNamespaceAware()
	 */
	@Override
	public boolean isNamespaceAware() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.parsers.DocumentBuilder#isValidating()
	 */
	@Override
	public boolean isValidating() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.parsers.DocumentBuilder#newDocument()
	 */
	@Override
	public Document newDocument() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.parsers.DocumentBuilder#parse(java.io.File)
	 */
	@Override
	public Document parse(java.io.File file) throws SAXException,
			IOException {
		// FileReader decodes with the platform default charset, not with any encoding declared in
		// the file.
		return MarkupParser.parse(new BufferedReader(new java.io.FileReader(
				file)));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.parsers.DocumentBuilder#parse(org.xml.sax.InputSource)
	 */
	@Override
	public Document parse(InputSource is) throws SAXException, IOException {
		// The character stream is read first, else the byte stream, else the system ID's URL. Bytes
		// are decoded with the source's encoding, or like parse(File) with the platform default.
		java.io.Reader in = is.getCharacterStream();
		if (in == null) {
			java.io.InputStream bytes = is.getByteStream();
			if (bytes == null)
				bytes = new java.net.URL(is.getSystemId()).openStream();
			in = (is.getEncoding() == null) ? new java.io.InputStreamReader(bytes) : new java.io.InputStreamReader(bytes, is.getEncoding());
		}
		return MarkupParser.parse(in);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.parsers.DocumentBuilder#setEntityResolver(org.xml.sax.EntityResolver)
	 */
	@Override
	public void setEntityResolver(EntityResolver er) {
		// not supported
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.parsers.DocumentBuilder#setErrorHandler(org.xml.sax.ErrorHandler)
	 */
	@Override
	public void setErrorHandler(ErrorHandler eh) {
		// not supported
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.parsers.DocumentBuilder#getDOMImplementation()
	 */
	@Override
	public DOMImplementation getDOMImplementation() {
		return null;
	}
}
