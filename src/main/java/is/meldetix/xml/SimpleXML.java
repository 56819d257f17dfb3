package is.meldetix.xml;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Simple wrapper of certain DOM classes to ease manipulation of DOM Documents.
 */
public class SimpleXML
{
	private Document doc;
	private String encoding="ISO-8859-1";

    /**
     * Create a SimpleXML instance with a single DOM Document.
     * @param doc DOM Document
     */
	public SimpleXML(Document doc)
	{
	    this.doc=doc;
	}
    
    /**
     * Create a SimpleXML instance with a single DOM Document.
     * @param doc DOM Document
     * @param encoding Document encoding
     */
	public SimpleXML(Document doc,String encoding)
	{
		this.doc=doc;
		this.encoding=encoding;
	}

    /**
     * Returns DOM Document.
     * @return DOM Document
     */
	public Document getDocument()
	{
		return doc;
	}

	/**
     * Returns node text given an XPath-like expression.
     * @param The XPath expression (from document root).
     * @return Node text or empty string.
     */
	public String getString(String path)
	{
		return getString(getElement(doc,path,false));
	}

	/**
	 * Change DOM encoding.
	 * @param The encoding to be set.
	 */
	public void setEncoding(String encoding)
	{
		this.encoding=encoding;
	}

	/**
	 * Get DOM encoding.
	 * @return DOM encoding.
	 */
	public String getEncoding()
	{
		return encoding;
	}

	/**
     * Returns integer given an XPath-like expression. If the integer does not exist 0 is 
     * returned
     * @param The XPath expression (from document root).
     * @return Node text converted to int.
     * @throws NumberFormatException if the node text is not an integer
     */
	public final int getInt(String path)
	{
		String value=getString(getElement(doc,path,false));
		if(value.equals("")) return 0;
		else return Integer.parseInt(value);
	}

	/**
     * Returns boolean given an XPath-like expression. If the value does not exist false is 
     * returned
     * @param The XPath expression (from document root).
     * @return <code>true</code> if the node text equals '1' or 'true', 
     * otherwise <code>false</code>
     */
	public final boolean getBoolean(String path)
	{
		String value=getString(getElement(doc,path,false));
		return value.equals("1") || value.equals("true");
	}

	/**
     * Returns NodeList given an XPath-like expression from document root.
     * @param The XPath expression (from document root).
     * @return NodeList or empty NodeList.
     */
	public final NodeList getElements(String path)
	{
		return getElements(doc,path);
	}

	/**
     * Returns NodeList given a starting node and an XPath-like expression.
     * @param node The node to start from.
     * @param The XPath expression (from node).
     * @return NodeList or empty NodeList.
     */
	public final NodeList getElements(Node node,String name)
	{
		int p=name.lastIndexOf('/');
		if(p>-1)
		{
			node=getElement(node,name.substring(0,p),false);
			name=name.substring(p+1);
		}
		if(node!=null)
		{
			return ((Element) node).getElementsByTagName(name);
		}
		else return doc.getElementsByTagName("");
	}

	/**
     * Returns a Vector given a starting node and tag name.
     * @param node The node to start from.
     * @param name The XPath expression (from node).
     * @return Vector with nodes matching name (which may be empty Vector).
     */
	public final Vector getStringVector(Node node,String name)
	{
		Vector v=new Vector();
		NodeList l=getElements(node,name);
		for(int i=0;i<l.getLength();i++)
		{
			Node n=l.item(i);
			v.addElement(getString(n));
		}
		return v;
	}

	/**
     * Returns text of a node named path relative to a given node.
     * @param node The node to start from.
     * @param The XPath expression (from node).
     * @return Node text or empty string.
     */
	public final String getString(Node n,String path)
	{
		return getString(getElement(n,path,false));
	}

	/**
     * Returns boolean value of a node named path relative to a given node.
     * @param node The node to start from.
     * @param The XPath expression (from node).
     * @return <code>true</code> if node text equals '1' or 'true', 
     * otherwise <code>false</code>
     */
	public final boolean getBoolean(Node n,String path)
	{
		String s=getString(getElement(n,path,false));
		return s.equals("1") || s.equals("true");
	}

	/**
     * Returns integer value of a node named path relative to a given node.
     * @param node The node to start from.
     * @param The XPath expression (from node).
     * @return The integer value of the node, 
     * 0 if the node does not exist.
     * @throws NumberFormatException if the node text is not an integer
     */
	public final int getInt(Node n,String path)
	{
		String value=getString(getElement(n,path,false));
		if(value.equals("")) return 0;
		else return Integer.parseInt(value);
	}

	/* Splits s at every occurrence of t */
	private static final Vector split(String s,String t)
	{
		Vector v=new Vector();
		int i=0;
		int j=s.indexOf(t);
		while(j!=-1)
		{
			v.addElement(s.substring(i,j));
			i=j+t.length();
			j=s.indexOf(t,i);
		}
		v.addElement(s.substring(i));
		return v;
	}

	/**
     * Returns a single element relative from document root.
     * @param path The XPath expression (from document root).
     * @param create If true, create the element if it does not exist and return
     * the element. If false null is returned when the element does not exist.
     * @return The node or null.
     */
	public final Node getElement(String path,boolean create)
	{
		return getElement(doc,path,create);
	}

	/**
     * Returns a single element relative from the node provided.
     * @param path Element XPath
     * @param create If true, create the element if it does not exist and return
     * the element. If false null is returned when the element does not exist.
     * @return The element or null.
     */
	public final Node getElement(Node n,String path,boolean create)
	{
		Vector v=split(path,"/");
		NodeList l=null;
		String name=(String) v.firstElement();
		//This works for documents as well as elements:
		if(n.getNodeType()==Node.DOCUMENT_NODE) l=((Document) n).getElementsByTagName(name);
		else l=((Element) n).getElementsByTagName(name);
		Node e;
		if(l.getLength()==0)
		{
			if(!create) return null;
			else e=addElement(n,name);
		}
		else e=l.item(0);

		for(int i=1;i<v.size();i++)
		{
			name=(String) v.elementAt(i);
			l=((Element) e).getElementsByTagName(name);
			if(l.getLength()==0)
			{
				if(!create) return null;
				else e=addElement(e,name);
			}
			else e=l.item(0);
		}
		return e;
	}

	/**
     * Removes all elements matching the XPath expression that contain an
     * element with the given tagname whose text equals the value (ignoring case).
     * @param path The XPath expression (e.g. TABLEDATA/RESULTS)
     * @param name The element (tag) name within a node returned by the XPath expression.
     * @param value The text of the tag; if this is null no nodes are removed.
     */
	public void removeElements(String path,String name,String value)
	{
		Vector v=new Vector();
		NodeList l=getElements(doc,path);
		for(int i=0;i<l.getLength();i++)
		{
			Element n=(Element) l.item(i);
			NodeList k=n.getElementsByTagName(name);
			for(int j=0;j<k.getLength();j++)
			{
				Element m=(Element) k.item(j);
				if(getString(m).equalsIgnoreCase(value))
				{
					v.addElement(n);
					break;
				}
			}
		}
		Enumeration e=v.elements();
		while(e.hasMoreElements())
		{
			Element n=(Element) e.nextElement();
			Node p=n.getParentNode();
			p.removeChild(n);
		}
	}

	/**
     * Create an empty element and append to node.
     * @param node Parent for the new element.
     * @param name Name of element.
     */
	public final Node addElement(Node n,String name)
	{
		// A document takes one element and no text: a new element goes into its root element
		if(n.getNodeType()==Node.DOCUMENT_NODE && doc.getDocumentElement()!=null) n=doc.getDocumentElement();
		Node m=doc.createElement(name);
		m.appendChild(doc.createTextNode("\n"));
		n.appendChild(m);
		if(n.getNodeType()!=Node.DOCUMENT_NODE) n.appendChild(doc.createTextNode("\n"));
		return m;
	}

	/**
     * Relative to path, create an empty element and append to that path.
     * @param path Parent for the new element.
     * @param name Name of element.
     */
	public final Node addElement(String path,String name)
	{
		return addElement(getElement(path,true),name);
	}

	/**
     * Create an element and a text node in the element with the given text
     * and append to node.
     * @param node Parent for the new element.
     * @param name Name of element.
     * @param value Text of element.
     */
	public final void addString(Node n,String name,String value)
	{
		Node m=doc.createElement(name);
		n.appendChild(m);
		m.appendChild(doc.createTextNode(value));
		n.appendChild(doc.createTextNode("\n"));
	}

	/**
     * If node with given name exists in parent it is replaced by a node with new text.
     * @param n Parent
     * @param name Name of child node
     * @param value New value
     */
	public final void replaceString(Node n,String name,String value)
	{
		Node m=doc.createElement(name);
		m.appendChild(doc.createTextNode(value));
		n.appendChild(doc.createTextNode("\n"));
		Node o=getElement(n,name,true);
		if(o==null) n.appendChild(m);
		else n.replaceChild(m,o);
	}

	/**
     * Add a boolean with given name and value as a child of the
     * given node.
     * @param node Parent for the boolean.
     * @param name Name of node.
     * @param value Boolean.
     */
	public final void addBoolean(Node n,String name,boolean value)
	{
		addInt(n,name,(value?1:0));
	}

	/**
     * Add an integer with given name and value as a child of the
     * given node.
     * @param node Parent for the integer.
     * @param name Name of node.
     * @param value Integer.
     */
	public final void addInt(Node n,String name,int value)
	{
		addString(n,name,value+"");
	}

	private final void writeChildNodes(Writer out,NodeList list,boolean textonly) throws IOException
	{
		for(int i=0;i<list.getLength();i++)
		{
			Node n=list.item(i);
			if(n.getNodeType()==Node.ELEMENT_NODE)
			{
				if(!textonly)
				{
					out.write("<"+n.getNodeName());
					NamedNodeMap amap=n.getAttributes();
					for(int j=0;j<amap.getLength();j++)
					{
						Attr a=(Attr) amap.item(j);
						out.write(" "+a.getName()+
							"=\""+replace(escapeMarkup(a.getValue()),"\"","&quot;") +"\"");
					}
				}
				if(n.hasChildNodes())
				{
					if(!textonly) out.write(">");
					writeChildNodes(out,n.getChildNodes(),textonly);
					if(!textonly) out.write("</"+n.getNodeName()+">");
				}
				else
				{
					if(!textonly) out.write("/>");
				}
			}
			else if(n.getNodeType()==Node.TEXT_NODE)
			{
				if(textonly)
				{
					String s=n.getNodeValue();
					s=replace(s,"\u00A0"," ").trim();
					if(!s.equals("")) out.write(s+" ");
				}
				else
				{
					String s=escapeMarkup(n.getNodeValue());
					s=replace(s,"\u00A0","&nbsp;");
					out.write(s);
				}
			}
			else if(n.getNodeType()==Node.ENTITY_REFERENCE_NODE)
			{
				NodeList m=n.getChildNodes();
				for(int j=0;j<m.getLength();j++)
				{
					if(textonly) out.write(m.item(j).getNodeValue());
					else out.write(escapeMarkup(m.item(j).getNodeValue()));
				}
			}
		}
	}

	/**
     * Write the SimpleXML document to the specified writer.
     * @throws IOException
     */
	public final void write(Writer out) throws IOException
	{
		out.write("<?xml version=\"1.0\" " + "encoding=\"" + encoding + "\"?>\n");
		writeChildNodes(out,doc.getChildNodes(),false);
	}

	/**
     * Write the SimpleXML document's text to the specified writer.
     * @throws IOException
     */
	public final void writeAsText(Writer out) throws IOException
	{
		writeChildNodes(out,doc.getChildNodes(),true);
	}

	/**
     * Returns the XML document as a string, the default encoding is ISO-8859-1.
     * @return XML document as a string
     */
	public String toString()
	{
		StringWriter s=new StringWriter();
		try
		{
		    write(s);
		}
		catch(IOException e)
		{
		}
		return s.toString();
	}

	/* A faster implementation of String.replace
	 */
	private static final String replace(String src,String a,String b)
	{
		int j=src.indexOf(a);//First occurrence is a special case
		if(j==-1) return src;
		StringBuffer s=new StringBuffer(src.length());
		int i=0;
		while(j>-1)
		{
			s.append(src.substring(i,j));
			s.append(b);
			i=j+a.length();
			j=src.indexOf(a,i);
		}
		s.append(src.substring(i));
		return s.toString();
	}

	/**
     * Escape XML markup in the provided String.
     * <li><b>&</b> Replaced by &amp;amp;</li>
     * <li><b>&lt;</b> Replaced by &amp;lt;</li>
     * <li><b>&gt;</b> Replaced by &amp;gt;</li>
     * @param s The input String.
     * @return The input String, but with its XML markup escaped, or an empty string for null.
     */
	private static final String escapeMarkup(String s)
	{
		if(s==null) return "";
		s=replace(s,"&","&amp;");
		s=replace(s,"<","&lt;");
		s=replace(s,">","&gt;");
		return s;
	}

	/**
     * Given a node returns the text of the node. The node may
     * contain text nodes and entity references.
     * @param node
     * @return The text of the node or an empty string if the node
     * contains no text.
     */
	public static final String getString(Node e)
	{
		StringBuffer s=new StringBuffer(50);
		if(e!=null)
		{
			NodeList l=e.getChildNodes();
			for(int i=0;i<l.getLength();i++)
			{
				Node n=l.item(i);
				if(n.getNodeType()==Node.TEXT_NODE) s.append(n.getNodeValue());
				else if(n.getNodeType()==Node.ENTITY_REFERENCE_NODE)
				{
					NodeList t=n.getChildNodes();
					for(int j=0;j<t.getLength();j++)
						s.append(t.item(j).getNodeValue());
				}
			}
		}
		return s.toString();
	}
}
