/*
 * Mutable tokenizer state: current token, line (from 1), position and pending text.
 */
package is.meldetix.xml;

class TokInfo
{
	int tok;
	int lineNo=1;
	int linePos;
	StringBuffer nextString=new StringBuffer(128);
}
