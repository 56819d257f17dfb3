package is.meldetix.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * Class MarkupParser repairs bad HTML and creates a valid xhtml version in
 * memory. The document object model can then be retrieved as
 * org.w3c.dom.Document interface.
 */
public final class MarkupParser {

	/**
	 * Constructor Parser
	 */
	private MarkupParser() {
	}

	/**
	 * List of all Parser blockElements in HTML
	 */
	private static final Hashtable blockElements = new Hashtable();
	/**
	 * Despite the name, this list also holds inline elements such as a, b and span. Membership
	 * only decides whether handleBadMarkup pulls following nodes into an unclosed tag.
	 */
	private static final String[] array_blockElements = { "a", "abbr",
			"acronym", "address", "applet", "area", "b", "base", "basefont",
			"bdo", "big", "blockquote", "body", "button", "caption", "center",
			"cite", "code", "col", "colgroup", "dd", "del", "dir", "div", "dl",
			"dt", "em", "embed", "fieldset", "font", "form", "frame",
			"frameset", "h1", "h2", "h3", "h4", "h5", "h6", "head", "html", "i",
			"iframe", "ins", "isindex", "label", "legend", "li", "map", "menu",
			"noframes", "noscript", "object", "ol", "optgroup", "option", "p",
			"pre", "q", "select", "small", "span", "style", "strong",
			"script", "sub", "sup", "table", "textarea", "tbody", "tfoot",
			"thead", "th", "td", "title", "tr", "tt", "u", "ul", "var" };
	static {
		// Only the keys are used; the values are empty strings.
		for (int i = 0; i < array_blockElements.length; i++)
			blockElements.put(array_blockElements[i], "");
	}

	/**
	 * @param tok
	 *            MarkupTokenizer
	 * @throws ParseException
	 * @throws IOException
	 */
	private static final void eatSpace(MarkupTokenizer tok)
			throws ParseException, IOException {
		while (tok.peekTok() == MarkupTokenizer.SPACE_TOK)
			tok.getTok();
	}

	/**
	 * @param tok
	 *            MarkupTokenizer
	 * @throws ParseException
	 * @throws IOException
	 */
	private static final void eatCloseTag(MarkupTokenizer tok)
			throws ParseException, IOException {
		// The caller has already peeked "</ name", so those three tokens are consumed unchecked;
		// only the closing '>' is asserted.
		tok.getTok(); // < eat
		tok.getTok(); // / eat
		tok.getTok(); // string eat
		eatSpace(tok);
		tok.assertTok(MarkupTokenizer.GTSIGN_TOK);
		tok.getTok(); // > eat		
	}

	private static final Vector parseMarkup(MarkupTokenizer tok,
			ParserConfig config) throws ParseException, IOException {
		// markup:: node | node markup | e >
		Vector v = new Vector(); // of nodes
		boolean loop = true;
		while (loop) {
			switch (tok.peekTok()) {
			case MarkupTokenizer.LTSIGN_TOK:
				if (tok.peekTok(1) == MarkupTokenizer.SLASH_TOK) { // </
					if (tok.peekTok(2) != MarkupTokenizer.NAME_TOK)
						tok.expected(tok.getTokType(MarkupTokenizer.NAME_TOK));
					String name = tok.peekString(2).toLowerCase();
					// The name may match any open ancestor, not just the innermost. Stopping
					// leaves the close tag for that level. A close tag with no open match is
					// dropped, so "<b>x</i>y</b>" loses the "</i>".
					if (tok.tag_stack.search(name) > -1)
						loop = false;
					else
						eatCloseTag(tok);
				} else {
					// A repaired element can come back as several sibling nodes, so all of them
					// are spliced in order.
					Enumeration e = parseElement(tok, config).elements();
					while (e.hasMoreElements()) {
						v.addElement(e.nextElement());
					}
				}
				break;
			case MarkupTokenizer.CDATA_TOK:
				v.addElement(new NodeCDATA(tok.getString()));
				break;
			case MarkupTokenizer.COMMENT_TOK:
				v.addElement(new NodeComment(tok.getString()));
				break;
			case MarkupTokenizer.TEXT_TOK:
			case MarkupTokenizer.GTSIGN_TOK: // > outside a tag is kept as text
				v.addElement(new NodeText(tok.getString()));
				break;
			case MarkupTokenizer.EOF_TOK:
				loop = false;
				break;
			case MarkupTokenizer.INSTRUCTION_TOK:
				v.addElement(new NodeInstruction(tok.getString()));
				break;
			case MarkupTokenizer.DIRECTIVE_TOK:
				v.addElement(new NodeDirective(tok.getString()));
				break;
			default:
				tok.expected("< or text");
			}
		}
		return v;
	}

	/**
	 * @param tok
	 *            MarkupTokenizer
	 * @throws ParseException
	 * @throws IOException
	 */
	private static final void parseAttributes(MarkupTokenizer tok, NodeTag n)
			throws ParseException, IOException {
		for (;;) {
			eatSpace(tok);
			if (tok.peekTok() != MarkupTokenizer.NAME_TOK)
				break;
			String name = tok.getString().toLowerCase();
			String value = parseValue(tok, name); // value may contain '='
			// string character extracted from 'value'
			char c = value.charAt(0);
			// remove quote characters from 'value'
			value = value.substring(1, value.length() - 1);
			n.setAttribute(name, value, c);
		}
	}

	/**
	 * @param tok
	 *            MarkupTokenizer
	 * @throws ParseException
	 * @throws IOException
	 */
	private static final String parseAttribute(MarkupTokenizer tok)
			throws ParseException, IOException {
		// attribute:: string | e
		eatSpace(tok);
		if (tok.peekTok() == MarkupTokenizer.STRING_TOK)
			return tok.getString();
		// attribute :: ident ...
		StringBuffer s = new StringBuffer("\"");
		// An unquoted value is glued from identifier, '/' and '=' tokens and ends at a space or
		// '>'. For example, the tokens a / b give "\"a/b\"".
		while (tok.peekTok() == MarkupTokenizer.NAME_TOK
				|| tok.peekTok() == MarkupTokenizer.SLASH_TOK
				|| tok.peekTok() == MarkupTokenizer.EQUAL_TOK) {
			s.append(tok.getString());
		}
		s.append("\"");
		return s.toString();
	}

	/**
	 * @param tok
	 *            MarkupTokenizer
	 * @throws ParseException
	 * @throws IOException
	 */
	private static final String parseValue(MarkupTokenizer tok, String name)
			throws ParseException, IOException {
		// value :: = attribute | e
		eatSpace(tok);
		if (tok.peekTok() == MarkupTokenizer.EQUAL_TOK) {
			tok.getTok();
			return parseAttribute(tok);
		} else {
			// bound name with return value
			return "\"" + name + "\"";
		}
	}

	/**
	 * Called to check if this element is a Parser blocks level element
	 * 
	 * @param name
	 *            String
	 * @return boolean
	 */
	static final boolean isBlockElement(String name) {
		return blockElements.containsKey(name);
	}

	/**
	 * Handle bad markup
	 * 
	 * @param n
	 *            NodeEx
	 * @param v
	 *            Vector
	 */
	private static final Vector handleBadMarkup(NodeTag n, Vector v) {
		// Only listed elements absorb following nodes. Any other unclosed element stays empty, and
		// what followed it stays as its sibling.
		if (!v.isEmpty() && isBlockElement(n.getTagName())) {
			// move leading nodes into the block element until a tag of the same name is met
			loop: while (!v.isEmpty()) {
				NodeEx m = (NodeEx) v.firstElement();
				if (m instanceof NodeTag) {
					NodeTag t = (NodeTag) m;
					if (t.getTagName().equals(n.getTagName()))
						break loop;
				}
				n.add(m);
				m.setParent(n);
				v.removeElementAt(0);
			}
		}
		// start new context
		v.insertElementAt(n, 0);
		return v;
	}

	/**
	 * @param tok
	 *            MarkupTokenizer
	 * @throws ParseException
	 * @throws IOException
	 */
	private static final Vector parseElement(MarkupTokenizer tok,
			ParserConfig config) throws ParseException, IOException {
		// element:: < ident attributes > markup </ ident >
		tok.getTok(); // < eat
		tok.assertTok(MarkupTokenizer.NAME_TOK);
		String name = tok.getString().toLowerCase();
		NodeTag n = new NodeTag(null, name, config);
		parseAttributes(tok, n);
		eatSpace(tok);
		// detect if this element terminates itself
		if (tok.peekTok() == MarkupTokenizer.SLASH_TOK) {
			tok.getTok(); // / eat
			eatSpace(tok);
			tok.assertTok(MarkupTokenizer.GTSIGN_TOK);
			tok.getTok(); // > eat
			Vector v = new Vector();
			v.addElement(n);
			return v;
		}
		tok.assertTok(MarkupTokenizer.GTSIGN_TOK);
		tok.getTok(); // > eat
		tok.tag_stack.push(name); // mark context
		Vector v = parseMarkup(tok, config);
		// At end of input the context name stays on tag_stack; only the close-tag path below pops
		// it.
		if (tok.peekTok() == MarkupTokenizer.EOF_TOK) {
			// we should never reach end of file without closing all tags.
			return handleBadMarkup(n, v);
		}
		// close tag follows
		if (tok.peekTok() != MarkupTokenizer.LTSIGN_TOK
				|| tok.peekTok(1) != MarkupTokenizer.SLASH_TOK
				|| tok.peekTok(2) != MarkupTokenizer.NAME_TOK) {
			tok.expected("</");
		}
		tok.tag_stack.pop(); // mark end of context
		String endname = tok.peekString(2).toLowerCase();
		// On a mismatch the close tag is not consumed, so the outer level whose name matches can
		// close with it. For example, "<div><b>x</div>" yields div(b(x)).
		if (!n.getTagName().equals(endname)) {
			return handleBadMarkup(n, v);
		}
		eatCloseTag(tok);
		// Children are reparented in order, then v is reused to return just [n].
		Enumeration e = v.elements();
		while (e.hasMoreElements()) {
			NodeEx m = (NodeEx) e.nextElement();
			m.setParent(n);
			n.add(m);
		}
		v.removeAllElements();
		v.addElement(n);
		return v;
	}

	/**
	 * Parse HTML document and return a new fixed document.
	 * 
	 * @param in
	 *            Reader
	 * @return Document
	 * @throws ParseException
	 * @throws IOException
	 */
	public static final Document parse(Reader in) throws ParseException,
			IOException {
		// The default config is a fresh HtmlConverter with every flag false and no mapping rules.
		return parse(in, new HtmlConverter());
	}

	/**
	 * Parse HTML document and return a new fixed document. In addition to the
	 * parsing the <code>config</code> may be used to further process the data
	 * such as replace attributes or reformat the content of data.
	 * 
	 * @param in
	 *            Reader
	 * @param config
	 *            ParserConfig
	 * @return Document
	 * @throws ParseException
	 * @throws IOException
	 */
	static final DocumentEx parse(Reader in, ParserConfig config)
			throws ParseException, IOException {
		MarkupTokenizer tok = new MarkupTokenizer(3, config);
		tok.setVerbose(true);
		tok.setInput(in);

		Vector v = parseMarkup(tok, config);
		DocumentEx doc = new DocumentEx(v);
		Enumeration e = v.elements();
		while (e.hasMoreElements()) {
			NodeEx n = (NodeEx) e.nextElement();
			// Top-level nodes get the document as parent; nested nodes got theirs in parseElement.
			n.setParent(doc);
		}
		// The top-level markup must have consumed all input; any token left over is an error.
		tok.assertTok(MarkupTokenizer.EOF_TOK);
		return doc;
	}

}
