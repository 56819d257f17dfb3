/*
 * Holds one run of raw markup text as a leaf node. In text-only mode write prints it as trimmed
 * words followed by a space; otherwise it prints the text verbatim.
 */
package is.meldetix.xml;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

class NodeText extends NodeEx
{
	protected String value;

	public NodeText(String value)
	{
		this.value=value;
	}

	public void write(Writer out,ParserConfig config) throws IOException
	{
		if(config.getTextOnly())
		{
			// Dropping &nbsp; before trimming means a node holding only spaces and &nbsp; writes
			// nothing, and the trailing space keeps neighbouring text nodes apart.
			String s=replace(value,"&nbsp;","").trim();
			//Only write the text if it actually has some value: Whitespace does not count:
			if(!s.equals("")) out.write(s+" ");
		}
		else
		{
			out.write(value);
		}
	}

	public String getNodeValue()
	{
		// &nbsp; becomes U+00A0 before unescapeMarkup runs, whereas write keeps the raw entity.
		String s=replace(value,"&nbsp;","\u00A0");
		return unescapeMarkup(s);
	}

	public void writeTree(Writer out,int space) throws IOException
	{
		out.write(getSpace(space)+value+"\r\n");
	}

	public void recycle()
	{
		value=null;
	}

	@Override
	public short getNodeType()
	{
		return Node.TEXT_NODE;
	}

	@Override
	public Object setUserData(String key,Object data,UserDataHandler handler)
	{
		return parent.setUserData(key,data,handler);
	}

	public String toString()
	{
		return value;
	}
}
