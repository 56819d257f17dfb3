/*
 * A text node for comment text, written unchanged except in two cases: nothing is written when p
 * has a "text" key, and the value is wrapped in a CDATA block when the parent tag is named
 * "script".
 */
package is.meldetix.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

final class NodeComment extends NodeText {
	
	public NodeComment(String value) {
		super(value);
	}
	
	public void write(Writer out, Properties p) throws IOException {
		if (p.get("text") != null) {
			return;
		}

		boolean script = false;
		if (parent instanceof NodeTag) {
			NodeTag tag = (NodeTag) parent;
			script = tag.getTagName().equals("script");
		}

		if (script) {
			out.write("<![CDATA[\r\n");
		}
		out.write(value);
 		if (script) {
			out.write("]]>\r\n");
		}
	}
	
	public void writeTree(Writer out, int space) throws IOException {
		out.write(getSpace(space) + "comment\r\n");
	}
	
	public short getNodeType() {
		return COMMENT_NODE;
	}
}
