package is.meldetix.xml;

import org.xml.sax.SAXException;

/**
 * Parse error carrying the line, column and source line where it occurred.
 */
public final class ParseException extends SAXException
{
	/**
	 * Line and column stay 0, and line stays null, when only a message is given.
	 */
	private int lineNumber;
	private int columnNumber;
	private String line;

	/**
	 *
	 * @param message The parse error message.
	 */
	public ParseException(String message)
	{
		super(message);
	}

	/**
	 * @param message The parse error message.
	 * @param lineNumber The line # where the error occurred.
	 * @param columnNumber The column # where the error occurred.
	 * @param line The source line where the error occurred.
	 */
	public ParseException(String message,int lineNumber,int columnNumber,String line)
	{
		super(message);
		this.lineNumber=lineNumber;
		this.columnNumber=columnNumber;
		this.line=line;
	}

	/**
	 * Returns column number.
	 */
	public final int getColumnNumber()
	{
		return columnNumber;
	}

	/**
	 * Returns line number.
	 */
	public final int getLineNumber()
	{
		return lineNumber;
	}

	/**
	 * Returns source line where the error occurred.
	 * @return The source line where the error occurred.
	 */
	public final String getLine()
	{
		return line;
	}

	/**
	 * Returns the ParseException.getMessage() and the ParseException.getLine() as a printable string.
	 * @return The ParseException.getMessage() and the ParseException.getLine().
	 */
	public final String getDetailedMessage()
	{
		StringBuffer s=new StringBuffer(128);
		s.append(getMessage()+"\n");
		if(line!=null)
		{
			s.append("\n");
			s.append(line+"\n");
			// The column is 1-based, so column 1 places the caret under the first character. For
			// example, column 4 gives three spaces and then "^".
			for(int i=1;i<columnNumber;i++)
				s.append(" ");
			s.append("^\n");
		}
		return s.toString();
	}
}
