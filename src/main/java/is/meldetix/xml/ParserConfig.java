package is.meldetix.xml;

public interface ParserConfig
{
	/**
	 * When converting, an attribute value of the tag that starts with value gets newvalue in place
	 * of that start.
	 */
	public void mapAttribute(String tag_name,String attribute_name,String value,String newvalue);

	public boolean getMicrosoftWord();
	public boolean getTextOnly();
	public boolean getReadAlternateXSL();
	public boolean getWriteAlternateXSL();
	public void setMicrosoftWord(boolean b);
	public void setTextOnly(boolean b);
	/**
	 * When set, "p" tags with no children are left out of the output.
	 */
	public boolean getDropEmptyParas();
	public void setDropEmptyParas(boolean b);
	public void setReadAlternateXSL(boolean t);
	public void setWriteAlternateXSL(boolean t);
}
