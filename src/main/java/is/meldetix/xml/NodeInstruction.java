/*
 * A text node for processing instructions, written verbatim unless the config asks for text only,
 * or, in Word mode, when it starts with "<?xml:namespace " in any letter case.
 */
package is.meldetix.xml;

import java.io.IOException;
import java.io.Writer;

final class NodeInstruction extends NodeText {
	
	public NodeInstruction(String value) {
		super(value);
	}
	
	public void write(Writer out, ParserConfig config) throws IOException {
		if (!config.getTextOnly()) {
			if (config.getMicrosoftWord()) {
				String s = value.toLowerCase();
				if (s.startsWith("<?xml:namespace ")) {
					return;
				}
			}
			out.write(value);
		}
	}
	
	public final void writeTree(Writer out, int space) throws IOException {
		out.write(getSpace(space) + "instruction\r\n");
	}
	
	public short getNodeType() {
		return PROCESSING_INSTRUCTION_NODE;
	}
}
