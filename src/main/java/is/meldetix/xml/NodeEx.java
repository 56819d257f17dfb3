/*
 * Base for tree nodes that implement the DOM Node interface, keeping an ordered child Vector and a
 * parent link. write and writeTree recurse depth-first over the children, and writeTree indents
 * each level two more spaces. appendChild and removeChild keep the parent link and the child list
 * in step, while add only appends. recycle tears a subtree down, after which the node cannot be
 * used.
 */
package is.meldetix.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract class NodeEx implements Node {

	protected Vector nodes;
	protected NodeEx parent;

	protected NodeEx() {
		this.nodes = new Vector();
	}

	public final void NotSupported() throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not supported");
	}

	/**
	 * Writes each child in list order, depth-first.
	 */
	public void write(Writer out, ParserConfig config) throws IOException {
		for (Enumeration e = nodes.elements(); e.hasMoreElements();) {
			NodeEx n = (NodeEx) e.nextElement();
			n.write(out, config);
		}
	}

	public void writeTree(Writer out, int space) throws IOException {
		for (Enumeration e = nodes.elements(); e.hasMoreElements();) {
			NodeEx n = (NodeEx) e.nextElement();
			n.writeTree(out, space + 2);
		}
	}

	protected static final String getSpace(int n) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < n; i++) {
			s.append(" ");
		}
		return s.toString();
	}

	/**
	 * Replaces each occurrence of a, scanning on from just past the previous match. Example:
	 * replace("a.b.c", ".", "--") gives "a--b--c"; with no match, src itself is returned.
	 */
	protected static final String replace(String src, String a, String b) {
		int j = src.indexOf(a);
		if (j == -1) {
			return src;
		}
		StringBuffer s = new StringBuffer(src.length());
		int i = 0;
		while (j > -1) {
			s.append(src.substring(i, j));
			s.append(b);
			i = j + a.length();
			j = src.indexOf(a, i);
		}
		s.append(src.substring(i));
		return s.toString();
	}

	/**
	 * Null becomes "". Example: "a &lt;b&gt;" gives "a <b>".
	 */
	protected static final String unescapeMarkup(String s) {
		if (s == null) {
			return "";
		}
		// &amp; is replaced last, so "&amp;lt;" becomes the literal "&lt;" and not "<".
		s = replace(s, "&lt;", "<");
		s = replace(s, "&gt;", ">");
		s = replace(s, "&amp;", "&");
		return s;
	}

	protected void setParent(NodeEx parent) {
		this.parent = parent;
	}	
	
	/**
	 * Matches direct children only, not deeper descendants, and keeps child order.
	 */
	public NodeList getElementsByTagName(String tagname) {
		NodeVector v = new NodeVector();
		for (Enumeration e = nodes.elements(); e.hasMoreElements();) {
			NodeEx n = (NodeEx) e.nextElement();
			if (n instanceof NodeTag) {
				NodeTag tag = (NodeTag) n;
				if (tag.getTagName().equals(tagname)) {
					v.add(tag);
				}
			}
		}
		return v;
	}

	/**
	 * Recycles the children depth-first and then drops the child list; after this, any method that
	 * touches nodes throws NullPointerException.
	 */
	public void recycle() {
		if (nodes != null) {
			for (int i = 0; i < nodes.size(); i++) {
	    		NodeEx n = (NodeEx) nodes.elementAt(i);
		    	n.recycle();
		    	nodes.setElementAt(null, i);
			}
			nodes = null;
		}
	}
	
	public Node getParentNode() {
		return parent;
	}		
	
	/**
	 * Detaches newChild from its old parent first, so a node sits in one child list at a time; a
	 * Node that is not a NodeEx throws ClassCastException.
	 */
	public Node appendChild(Node newChild) throws DOMException {
		NodeEx n = (NodeEx) newChild;
		if (n.parent != null) {
			n.parent.nodes.removeElement(n);
		}
		nodes.addElement(newChild);
		n.setParent(this);		
		return newChild;
	}	

	/**
	 * Unlike appendChild, this neither detaches n from another parent nor sets its parent.
	 */
	protected void add(NodeEx n) {
		nodes.addElement(n);
	}		
	
	public Node cloneNode(boolean deep) {
		return null;
	}

	public NamedNodeMap getAttributes() {
		return null;
	}	

	public NodeList getChildNodes() {
		return new NodeVector(nodes);
	}

	/**
	 * On an empty list Vector.firstElement throws NoSuchElementException instead of returning
	 * null, and getLastChild behaves the same way.
	 */
	public Node getFirstChild() {
		return (Node) nodes.firstElement();
	}

	public Node getLastChild() {
		return (Node) nodes.lastElement();
	}	
	
	public Node getNextSibling() {
		return null;
	}
	
	public String getNodeName() {
		return null;
	}	
	
	public short getNodeType() {
		return 0;
	}
	
	public String getNodeValue() {
		return null;
	}
	
	public Document getOwnerDocument() {
		return null;
	}
	
	public Node getPreviousSibling() {
		return null;
	}
	
	public boolean hasChildNodes() {
		return !nodes.isEmpty();
	}
	
	public Node insertBefore(Node newChild, Node refChild) {
		return null;
	}
	
	/**
	 * The parent is cleared even if child was not in this list.
	 */
	public Node removeChild(Node child) throws DOMException {
		((NodeEx) child).setParent(null);
		nodes.removeElement(child);
		return child;
	}	
	
	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		return null;
	}
	
	public void setNodeValue(String nodeValue) {
	}

	public final void normalize()
	{
		// unsupported
	}

	public final String getNamespaceURI()
	{
		return null;
	}
	

	public final boolean isSupported(String feature, String version)
	{
		return false;
	}

	public String getPrefix()
	{
		return null;
	}

	public final void setPrefix(String prefix)
	{
	}

	public final String getLocalName()
	{
		return null;
	}

	public final boolean hasAttributes()
	{
		return false;
	}

	public final NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException
	{
		return null;
	}

	public final boolean supports(String feature, String version)
	{
		return false;
	}

	public final Object getUserData(String key)
	{
		return null;
	}

	public final Object getFeature(String feature, String version)
	{
		return null;
	}

	public final boolean isEqualNode(Node arg)
	{
		return false;
	}

	public final String lookupNamespaceURI(String prefix)
	{
		return null;
	}

	public final boolean isDefaultNamespace(String namespaceURI)
	{
		return false;
	}

	public final String lookupPrefix(String namespaceURI)
	{
		return null;
	}

	public final boolean isSameNode(Node other)
	{
		return other.equals(this);
	}

	public final void setTextContent(String textContent) throws DOMException
	{
	}

	public final String getTextContent() throws DOMException
	{
		return null;
	}

	public final short compareDocumentPosition(Node other) throws DOMException
	{
		NotSupported();        // always throws
		return 0;
	}

	public final String getBaseURI()
	{
		return null;
	}
}
