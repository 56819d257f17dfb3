/*
 * A text node that reports itself as a CDATA section and whose tree dump shows only the label
 * "CDATA", not its value.
 */
package is.meldetix.xml;

import java.io.IOException;
import java.io.Writer;

final class NodeCDATA extends NodeText {
	
	public NodeCDATA(String value) {
		super(value);
	}
	
	public final void writeTree(Writer out, int space) throws IOException {
		out.write(getSpace(space) + "CDATA\r\n");
	}
	
	public short getNodeType() {
		return CDATA_SECTION_NODE;
	}	
}
