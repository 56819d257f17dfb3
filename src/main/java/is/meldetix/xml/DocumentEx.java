/*
 * Acts as the root of the parsed tree: MarkupParser.parse builds a DocumentEx from the vector of
 * top-level nodes it parsed, then sets each of those nodes' parent to this document. The node list
 * is kept in the nodes field inherited from NodeEx, and HtmlConverter writes the result through
 * doc.write. The factory, import, adopt and lookup members of org.w3c.dom.Document here return
 * null, and the setters leave the values reported by their getters unchanged. So the tree can be
 * read and written out, but not extended or reconfigured through this interface.
 */
package is.meldetix.xml;

import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

class DocumentEx extends NodeEx implements Document {

	/**
	 * Stores a reference to the caller's vector rather than a copy, so the document and
	 * MarkupParser.parse share one list when the parser then sets each top-level node's parent to
	 * this document.
	 */
	protected DocumentEx(final Vector nodes) {
		this.nodes = nodes;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Document#createAttribute(java.lang.String)
	 */
	@Override
	public Attr createAttribute(String name) throws DOMException {
		// Unlike the other factory methods this one is not final, so a subclass may supply
		// attributes; here every caller receives null and must check before use.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Document#createCDATASection(java.lang.String)
	 */
	@Override
	public final CDATASection createCDATASection(String data) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Document#createComment(java.lang.String)
	 */
	@Override
	public final Comment createComment(String data) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Document#createDocumentFragment()
	 */
	@Override
	public final DocumentFragment createDocumentFragment() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Document#createElement(java.lang.String)
	 */
	@Override
	public final Element createElement(String tagName) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Document#createEntityReference(java.lang.String)
	 */
	@Override
	public final EntityReference createEntityReference(String name)
			throws DOMException {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Document#createProcessingInstruction(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public final ProcessingInstruction createProcessingInstruction(
			String target, String data) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Document#createTextNode(java.lang.String)
	 */
	@Override
	public final Text createTextNode(String data) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Document#getDoctype()
	 */
	@Override
	public final DocumentType getDoctype() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Document#getDocumentElement()
	 */
	@Override
	public final Element getDocumentElement() {
		// The root element is not picked out of the top-level nodes; a caller that needs it has to
		// walk the inherited node list itself.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Document#getImplementation()
	 */
	@Override
	public final DOMImplementation getImplementation() {
		return null;
	}

	/**
	 * A one-argument overload that overrides no Document method; the two-argument createElementNS
	 * below is the interface member.
	 */
	public final Element createElementNS(String data) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.w3c.dom.Node#getNodeType()
	 */
	@Override
	public short getNodeType() {
		return Node.DOCUMENT_NODE;
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Node#setUserData(java.lang.String, java.lang.Object, org.w3c.dom.UserDataHandler)
	 */
	@Override
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		return parent.setUserData(key, data, handler);
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#createAttributeNS(java.lang.String, java.lang.String)
	 */
	@Override
	public final Attr createAttributeNS(String qualifiedName,
			String namespaceURI) throws DOMException {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#createElementNS(java.lang.String, java.lang.String)
	 */
	@Override
	public final Element createElementNS(String qualifiedName,
			String namespaceURI) throws DOMException {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#getElementById(java.lang.String)
	 */
	@Override
	public final Element getElementById(String elementId) {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#importNode(org.w3c.dom.Node, boolean)
	 */
	@Override
	public final Node importNode(Node importedNode, boolean deep)
			throws DOMException {
		return null;
	}

	/**
	 * Not declared by org.w3c.dom.Document, nor are getStandalone and getVersion below.
	 */
	public final String getEncoding() {
		return null;
	}

	/**
	 * The argument is discarded, so getEncoding keeps returning null after a call.
	 */
	public void setEncoding(String encoding) {
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#adoptNode(org.w3c.dom.Node)
	 */
	@Override
	public final Node adoptNode(Node source) throws DOMException {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#getDomConfig()
	 */
	@Override
	public DOMConfiguration getDomConfig() {
		return null;
	}

	public final boolean getStandalone() {
		return true;
	}

	/**
	 * Discards its argument, so getStandalone stays true; setXmlStandalone below treats
	 * getXmlStandalone the same way.
	 */
	public final void setStandalone(boolean standalone) {
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#getStrictErrorChecking()
	 */
	@Override
	public final boolean getStrictErrorChecking() {
		// Strict checking is always reported as off, and setStrictErrorChecking ignores its
		// argument.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#setStrictErrorChecking(boolean)
	 */
	@Override
	public final void setStrictErrorChecking(boolean strictErrorChecking) {
	}

	public final String getVersion() {
		return null;
	}

	public final void setVersion(String version) {
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#renameNode(org.w3c.dom.Node, java.lang.String, java.lang.String)
	 */
	@Override
	public final Node renameNode(Node n, String namespaceURI,
			String qualifiedName) throws DOMException {
		// NotSupported() runs first; the null result is reached only if that call returns
		// normally.
		NotSupported();
		return null;
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#normalizeDocument()
	 */
	@Override
	public final void normalizeDocument() {
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#getDocumentURI()
	 */
	@Override
	public final String getDocumentURI() {
		// No document URI is kept, and setDocumentURI discards its argument, so this stays null.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#setXmlVersion(java.lang.String)
	 */
	@Override
	public final void setXmlVersion(String xmlVersion) throws DOMException {
		// Nothing is stored here, so getXmlVersion keeps reporting the fixed value "1.0".
		NotSupported();
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#getXmlVersion()
	 */
	@Override
	public final String getXmlVersion() {
		return "1.0";
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#setXmlStandalone(boolean)
	 */
	@Override
	public final void setXmlStandalone(boolean xmlStandalone)
			throws DOMException {
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#getXmlStandalone()
	 */
	@Override
	public final boolean getXmlStandalone() {
		return true;
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#getXmlEncoding()
	 */
	@Override
	public final String getXmlEncoding() {
		// Both encoding getters report null, because the document keeps no record of the input's
		// encoding.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#getInputEncoding()
	 */
	@Override
	public final String getInputEncoding() {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Document#setDocumentURI(java.lang.String)
	 */
	@Override
	public final void setDocumentURI(String documentURI) {
	}

}
