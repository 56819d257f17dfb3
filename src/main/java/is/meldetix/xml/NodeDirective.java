/*
 * A text node for "<!" directives; write always wraps the value in a CDATA block with CRLF line
 * ends, and the node reports itself as a notation node.
 */
package is.meldetix.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

final class NodeDirective extends NodeText {
	
	public NodeDirective(String value) {
		super(value);
	}
	
	public final void write(Writer out, Properties p) throws IOException {
		out.write("<![CDATA[\r\n");
		out.write(value);
		out.write("]]>\r\n");
	}

	public final void writeTree(Writer out, int space) throws IOException {
		out.write(getSpace(space) + "notation\r\n");
	}
	
	public short getNodeType() {
		return NOTATION_NODE;
	}
}
