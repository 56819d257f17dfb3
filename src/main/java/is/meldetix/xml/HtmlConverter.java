package is.meldetix.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

/**
 * ParserConfig holding the conversion flags and attribute mapping rules. The same object is passed
 * to the parser and to the writer.
 */
public final class HtmlConverter implements ParserConfig {

	private boolean msword = false;
	private boolean text = false;
	private boolean xsl_read = false;
	private boolean xsl_write = false;
	private boolean dropemptyparas = false;
	/**
	 * Entries are String[4] {tag, attribute, prefix, replacement}. They are read in insertion
	 * order and the first match wins, so add the more specific prefixes first.
	 */
	Vector map = new Vector();

	/*
	 * (non-Javadoc)
	 * 
	 * @see is.meldetix.xml.ParserConfig#mapAttribute(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String)
	 */
	public final void mapAttribute(String tag, String attribute,
			String value, String newvalue) {
		// The prefix in a[2] is compared against the lowercased attribute value, so it only
		// matches when given in lower case.
		String[] a = new String[4];
		a[0] = tag;
		a[1] = attribute;
		a[2] = value;
		a[3] = newvalue;
		map.addElement (a);
	}

	/* (non-Javadoc)
	 * @see is.meldetix.xml.ParserConfig#getDropEmptyParas()
	 */
	public final boolean getDropEmptyParas() {
		return dropemptyparas;
	}
	
	/* (non-Javadoc)
	 * @see is.meldetix.xml.ParserConfig#setDropEmptyParas(boolean)
	 */
	public void setDropEmptyParas(boolean dropemptyparas) {
		this.dropemptyparas = dropemptyparas;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see is.meldetix.xml.ParserConfig#getMicrosoftWord()
	 */
	public final boolean getMicrosoftWord() {
		return msword;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see is.meldetix.xml.ParserConfig#getTextOnly()
	 */
	public final boolean getTextOnly() {
		return text;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see is.meldetix.xml.ParserConfig#getReadAlternateXSL()
	 */
	public final boolean getReadAlternateXSL() {
		return xsl_read;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see is.meldetix.xml.ParserConfig#getWriteAlternateXSL()
	 */
	public final boolean getWriteAlternateXSL() {
		return xsl_write;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see is.meldetix.xml.ParserConfig#setMicrosoftWord(boolean)
	 */
	public final void setMicrosoftWord(boolean value) {
		msword = value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see is.meldetix.xml.ParserConfig#setTextOnly(boolean)
	 */
	public final void setTextOnly(boolean value) {
		text = value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see is.meldetix.xml.ParserConfig#setReadAlternateXSL(boolean)
	 */
	public final void setReadAlternateXSL(boolean value) {
		xsl_read = value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see is.meldetix.xml.ParserConfig#setWriteAlternateXSL(boolean)
	 */
	public final void setWriteAlternateXSL(boolean value) {
		xsl_write = value;
	}

	/**
	 * Converts any readable HTML to valid XHTML. If the <code>out</code>
	 * parameter is <code>null</code> then only XML document object model is
	 * created in memory but nothing is written to the <code>out</code> writer.
	 * 
	 * @param in
	 *            Reader
	 * @param out
	 *            Writer
	 * @throws ParseException
	 * @throws IOException
	 */
	public final void parse(Reader in, Writer out) throws ParseException,
			IOException {
		DocumentEx doc = MarkupParser.parse(in, this);
		// With a null writer the document is still fully parsed, so ParseException and IOException
		// can still be thrown, but the tree is then dropped.
		if (out != null) {
			doc.write(out, this);
		}
	}
}
