package is.meldetix.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * Element node built by the markup parser. Attributes are created lazily and kept in a Hashtable,
 * so their output order follows the table, not the source.
 */
final class NodeTag extends NodeEx implements Element
{
	private String tag;
	private Hashtable attributes;
	private Vector map;

	protected NodeTag(NodeEx parent,String tag,ParserConfig config)
	{
		this.parent=parent;
		this.tag=tag;
		// The config passed in must be an HtmlConverter, or this cast throws ClassCastException.
		// Its map is shared with every Attribute created by this tag.
		this.map=((HtmlConverter) config).map;
	}

	@Override
	public NamedNodeMap getAttributes()
	{
		// Attributes may still be null here when none were ever set.
		return new NamedNodeMapImpl(attributes);
	}

	@Override
	public Object setUserData(String key,Object data,UserDataHandler handler)
	{
		return null;
	}

	public final void setAttribute(String name,String value)
	{
		// Attributes set through the DOM API are quoted with a double quote.
		setAttribute(name,value,'\"');
	}

	protected final void setAttribute(String name,String value,char stringchar)
	{
		// The table is created on first use, so tags with no attributes carry none. A repeated
		// name replaces the earlier Attribute.
		if(attributes==null) attributes = new Hashtable();
		attributes.put(name, new Attribute(this,name,stringchar,value,map));
	}

	@Override
	public final String getTagName()
	{
		return tag;
	}

	@Override
	public String getNodeName()
	{
		return tag;
	}

	/**
	 * Write this tag and any nested tags to writer.
	 * @throws IOException
	 */
	final public void write(Writer out,ParserConfig config) throws IOException
	{
		//If this is an empty <p></p> tag, remove it.
		if(config.getDropEmptyParas() && tag.equals("p") && nodes.size()==0) return;

		//Write the "<" character with two exceptions: When creating a template for xsl processing, use "[" instead of "<"
		//for all xsl tags. All xsl tags are ns such that they start with "xsl:"
		char tag_start='<';
		char tag_end='>';
		// In alternate XSL mode, xsl: tags are bracketed with [ ] so the output is not read as
		// markup by a later processor.
		if(config.getWriteAlternateXSL() && tag.startsWith("xsl:"))
		{
			tag_start='[';
			tag_end=']';
		}

		// In text-only mode no markup is written, only the text of the nested nodes.
		if(!config.getTextOnly())
		{
			out.write(tag_start);
			out.write(tag);

			//Write attributes, if any:
			if (attributes!=null)
			{
				Enumeration e=attributes.elements();
				while(e.hasMoreElements())
				{
					Attribute a=(Attribute) e.nextElement();
					out.write(" ");
					a.write(out);
				}
			}
		}

		//When no nested tags:
		if(nodes.size()==0)
		{
			// An empty block element such as "p" comes out as "<p></p>", while other tags come out
			// self-closed, like "<br/>".
			if(!config.getTextOnly())
			{
				//Close tag immediately:
				//If this is a block element, we need to write a closing tag too, to avoid auto-insertion:
				if(MarkupParser.isBlockElement(tag)) out.write(tag_end+""+tag_start+"/"+tag+tag_end);
				else out.write("/" + tag_end);
			}
		}
		else //If there are nested tags:
		{
			//First we close the opening tag:
			if(!config.getTextOnly()) out.write(tag_end);

			//Then write any nested tags:
			//Do not write nested tags if parser is in textonly mode and this is a script block:
			if(!config.getTextOnly() || !tag.equals("script"))
			{
				// Children are written in document order, each with the same config.
				Enumeration e=nodes.elements();
				while(e.hasMoreElements())
				{
					NodeEx n=(NodeEx)e.nextElement();
					n.write(out,config);
				}
			}
			if(!config.getTextOnly())
			{
			    //Finally write the closing tag:
				out.write(tag_start + "/");
				out.write(tag);
				out.write(tag_end);
			}
		}
	}

	/**
	 * Write this tag and any nested tags to writer as an indented tree.
	 * @throws IOException
	 */
	final public void writeTree(Writer out,int space) throws IOException
	{
		// Debug dump: attributes are ignored, and children are indented two spaces deeper per
		// level.
		if(nodes.size()==0) out.write(getSpace(space)+"<"+tag+"/>\r\n");
		else
		{
			out.write(getSpace(space)+"<"+tag+">\r\n");
			Enumeration e=nodes.elements();
			while(e.hasMoreElements())
			{
				NodeEx n=(NodeEx)e.nextElement();
				n.writeTree(out,space+2);
			}
			out.write(getSpace(space)+"</"+tag+">\r\n");
		}
	}

	@Override
	final public String getAttribute(String name)
	{
		if(attributes!=null)
		{
			Attribute a=(Attribute) attributes.get(name);
			if(a!=null) return a.getValue();
		}
		// A missing attribute gives "", not null, as the DOM Element contract requires.
		return "";
	}

	@Override
	final public Attr getAttributeNode(String name)
	{
		// The Attr-node and namespace methods below are no-ops that return null or false.
		return null;
	}

	@Override
	final public void removeAttribute(String name)
	{
	}

	@Override
	final public Attr removeAttributeNode(Attr oldAttr)
	{
		return null;
	}

	@Override
	final public Attr setAttributeNode(Attr newAttr)
	{
		return null;
	}

	@Override
	final public short getNodeType()
	{
		return Node.ELEMENT_NODE;
	}

	@Override
	final public void removeAttributeNS(String namespaceURI,String localName)
	{
	}

	@Override
	final public void setAttributeNS(String namespaceURI,String qualifiedName,String value)
	{
	}

	@Override
	final public Attr getAttributeNodeNS(String namespaceURI,String localName)
	{
		return null;
	}

	@Override
	final public boolean hasAttributeNS(String namespaceURI,String localName)
	{
		return false;
	}

	@Override
	public TypeInfo getSchemaTypeInfo()
	{
		return null;
	}

	@Override
	final public String getAttributeNS(String namespaceURI,String localName)
	{
		return null;
	}

	@Override
	final public boolean hasAttribute(String attribute)
	{
		if(attributes!=null)
			return (attributes.get(attribute)!=null);
		else return false;
	}

	@Override
	final public Attr setAttributeNodeNS(Attr newAttr)
	{
		return null;
	}

	public String toString()
	{
		return "<"+tag+">";
	}

	@Override
	final public void setIdAttribute(String name,boolean isId) throws DOMException
	{
	}

	@Override
	final public void setIdAttributeNode(Attr idAttr,boolean isId) throws DOMException
	{
	}

	@Override
	final public void setIdAttributeNS(String namespaceURI,String localName,boolean isId) throws DOMException
	{
	}
}
