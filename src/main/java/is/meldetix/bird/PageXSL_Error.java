/*
 * Builds the fixed error stylesheet: bird_body prints the message and stacktrace of each
 * /data/bird_error node, no-cache meta tags are added, and the text is parsed at once. The
 * registered WebError element keeps transform from caching its output.
 */
package is.meldetix.bird;

final class PageXSL_Error extends PageXSL
{
PageXSL_Error(BirdEngine engine) throws Exception
{
  title = "Error";

  StringBuffer s = new StringBuffer(2048);

  addXSLHeader(engine,s,false);
  s.append("<xsl:template name=\"bird_list\"/>");
  s.append("<xsl:template name=\"bird_body\">");
  s.append("<xsl:for-each select=\"/data/bird_error\">");
  s.append("<h1>");
  s.append(title);
  s.append("</h1>");
  s.append("<pre><xsl:value-of select=\"message\"/></pre><br/>");
  s.append("<b>Stacktrace:</b><br/>");
  s.append("<pre><xsl:value-of select=\"stacktrace\"/></pre>");
  s.append("</xsl:for-each>");
  s.append("</xsl:template>");
  addMainTemplate(engine,s,null,null,true);
  s.append("</xsl:stylesheet>");

  xsl = s.toString();
  parse(engine);
  webelementsdata.addElement(new WebElementData("bird:error",new WebError(),null));
}

}
