/*
 * Presents a Vector of child nodes as a DOM NodeList; item passes the index straight to
 * Vector.elementAt, so an out-of-range index throws.
 */
package is.meldetix.xml;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

class NodeVector extends NodeEx implements NodeList
{
	protected NodeVector()
	{
	}

	protected NodeVector(Vector nodes)
	{
		this.nodes=nodes;
	}

	@Override
	final public int getLength()
	{
		return nodes.size();
	}

	@Override
	final public Node item(int index)
	{
		return (Node) nodes.elementAt(index);
	}

	@Override
	public Object setUserData(String key,Object data,UserDataHandler handler)
	{
		return null;
	}
}
