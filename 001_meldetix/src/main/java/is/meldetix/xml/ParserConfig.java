package is.meldetix.xml;

public interface ParserConfig
{
	/**
	 * Renames an attribute of a tag to another tag or attribute name when converting.
	 */
	public void mapAttribute(String tag_name,String attribute_name,String newTagName,String newAttributeName);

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
