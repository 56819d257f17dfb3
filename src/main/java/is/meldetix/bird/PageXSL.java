/*
 * Builds, for one page row, the text of an XSLT stylesheet that renders the page as HTML, and runs
 * it over dom4j documents. createPage reads the row and calls doXSL, which writes the header, an
 * optional list, the page's and its page type's named templates, the page body and the root
 * template, and collects web element data into webelementsdata along the way. parse must then
 * compile that text before transform can run it. transform keeps its output as the last output
 * only for pages without web elements. isVisible and isInRole decide whether the page may be
 * shown.
 */
package is.meldetix.bird;

import is.meldetix.io.ByteArrayOutputStreamEx;
import is.meldetix.io.StringReaderEx;
import is.meldetix.log.Log;
import is.meldetix.util.ArrayListEx;
import is.meldetix.util.HashMapEx;
import is.meldetix.util.Util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.io.DocumentSource;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

class PageXSL
{

/**
 * The name is compared lower-cased, so createPage lowercases its argument; columns are read by
 * position in createPage, so their order must stay in step with the getString/getInt indexes
 * there.
 */
private static final String SQL_PAGE =
"select title,pagetype,templates,elements,body,alias,showlist,listcount,status,"+
"startdate,enddate,alttitle,description,author,webrole,role,lang from bird_page where type='PAGE' and LOWER(name)=?";

/**
 * Read by position in doXSL: template list, element list, head markup, body markup.
 */
private static final String SQL_PAGETYPE =
"select templates,elements,head,body from bird_pagetype where name=?";

private static final String SQL_TEMPLATE =
"select type,body from bird_template where name=?";

/**
 * Read by position in addList; only the first matching row is used.
 */
private static final String SQL_LIST =
"select sort,direction,showdesc,showdate,template,type,dateformat,datetype,showbody from bird_list where name=?";

private static final String SQL_ELEMENT =
"select classname,parameters from bird_element where name=?";

private static final String UTF8 = "UTF-8";

/**
 * alttitle starts empty so addMainTemplate can call equals on it; title has no initial value.
 */
protected String title,alttitle = "";
private String pagename;
private String alias;
private String pagetype;
private String description = "";
private String author = "";
/**
 * Names listed on the page row; addList may append one more name to templates before addTemplates
 * reads it.
 */
private ArrayListEx templates, elements;
/**
 * Role names split on ';', checked by isInRole.
 */
private String [] webrole, role;
private String body;
private String showlist;
private String language;
private Date startdate;
private Date enddate;
private int listcount;
private String status;
protected String xsl;
protected Templates xsl_template;
/**
 * Filled by addList and then addElements, and sorted by createPage; a non-empty list turns off
 * output caching in transform.
 */
protected ArrayListEx webelementsdata = new ArrayListEx();

/**
 * Last transform output and its time in milliseconds; modified stays -1 until a page without web
 * elements has been transformed.
 */
private ByteArrayOutputStreamEx out;
private long modified = -1;
/**
 * Configured doctype name mapped to the public and system identifiers written on xsl:output; html5
 * has an entry in both.
 */
private final static java.util.HashMap doctype_public = new java.util.HashMap();
private final static java.util.HashMap doctype_system = new java.util.HashMap();
/**
 * Entity name mapped to a decimal character code, declared by addEntities so page markup can use
 * the name.
 */
private final static java.util.HashMap entity = new java.util.HashMap();
static
{
  doctype_public.put("html_transitional","-//W3C//DTD HTML 4.01 Transitional//EN");
  doctype_public.put("html_strict","-//W3C//DTD HTML 4.01//EN");
  doctype_public.put("xhtml_transitional","-//W3C//DTD XHTML 1.0 Transitional//EN");
  doctype_public.put("xhtml_strict","-//W3C//DTD XHTML 1.0 Strict//EN");
  doctype_public.put("xhtml11","-//W3C//DTD XHTML 1.1//EN");
  doctype_public.put("xhtml_frameset","-//W3C//DTD XHTML 1.0 Frameset//EN");
  doctype_public.put("html_frameset","-//W3C//DTD HTML 4.01 Frameset//EN");
  doctype_public.put("html5","");

  doctype_system.put("html_transitional","http://www.w3.org/TR/html4/loose.dtd");
  doctype_system.put("html_strict","http://www.w3.org/TR/html4/strict.dtd");
  doctype_system.put("xhtml_transitional","http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
  doctype_system.put("xhtml_strict","http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd");
  doctype_system.put("xhtml11","http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd");
  doctype_system.put("xhtml_frameset","http://www.w3.org/TR/xhtml1/DTD/xhtml1-frameset.dtd");
  doctype_system.put("html_frameset","http://www.w3.org/TR/html4/frameset.dtd");
  doctype_system.put("html5","about:legacy-compat");

  entity.put("nbsp","160");
  entity.put("shy","173");
  entity.put("copy","169");
  entity.put("times","215");
}

protected PageXSL()
{
}

/**
 * Returns null for a null or empty name or when no row matches. The statement and result set are
 * closed before doXSL opens more statements on the same connection. Null alias, showlist,
 * alttitle, description and author become empty strings because later code calls equals on them.
 * Only the stylesheet text is built here; parse must follow before transform.
 */
static final PageXSL createPage (BirdEngine engine,WebContextImpl wc,String pagename) throws Exception
{
  if(pagename==null || pagename.equals("")) return null;
  Connection c = wc.getConnection();

  PageXSL p = null;
  PreparedStatement stmt = c.prepareStatement(SQL_PAGE);
  try
  {
    stmt.setString(1,pagename.toLowerCase());
    ResultSet rd = stmt.executeQuery();

    try
    {
      if(rd.next())
      {
        p = new PageXSL();
        p.pagename = pagename;
        p.title = rd.getString(1);
        p.pagetype = rd.getString(2);
        p.templates = new ArrayListEx(rd.getString(3));
        p.elements = new ArrayListEx(rd.getString(4));
        p.body = rd.getString(5);

        String s = rd.getString(6);
        p.alias = (s==null)?"":s;
        s = rd.getString(7);
        p.showlist = (s==null)?"":s;
        p.listcount = rd.getInt(8);
        p.status = rd.getString(9);
        p.startdate = rd.getDate(10);
        p.enddate = rd.getDate(11);
        s = rd.getString(12);
        p.alttitle = (s==null)?"":s;
        s = rd.getString(13);
        p.description = (s==null)?"":s;
        s = rd.getString(14);
        p.author = (s==null)?"":s;
        p.webrole = Util.splitArray(rd.getString(15),";");
        p.role = Util.splitArray(rd.getString(16),";");
        p.language = rd.getString(17);
      }
    }
    finally
    {
      rd.close();
    }
  }
  finally
  {
    stmt.close();
  }
  if(p != null)
  {
    p.doXSL(engine,c);
    // Runs after doXSL because addList and addElements fill the list; order comes from the element
    // data's natural ordering.
    Collections.sort(p.webelementsdata);
  }
  return p;
}

/**
 * Writes nothing when content is empty; content must not be null. Example: name Author, content X,
 * http false gives <meta name="Author" content="X"/>; http true writes http-equiv instead of name.
 */
private final static void appendMeta(StringBuffer s,String name,String content,boolean http)
{
  if(!content.equals(""))
  {
    s.append("<meta ");
    if(http)
      s.append("http-equiv");
    else
      s.append("name");
    s.append("=\"");
    s.append(name);
    s.append("\" content=\"");
    s.append(content);
    s.append("\"/>");
  }
}

/**
 * An admin context is checked against role, any other against webrole.
 */
final boolean isInRole(WebContextImpl wcontext)
{
  if(wcontext.is_admin)
  {
    return wcontext.isUserInAllRoles(role);
  }
  else
  {
    return wcontext.isUserInAllRoles(webrole);
  }
}

/**
 * A pagetype name with no row is only logged; the page is then built without pagetype head, body,
 * templates or elements.
 */
private final void doXSL(BirdEngine engine, Connection conn) throws Exception
{
  // pagetype

  boolean has_pagetype = false;
  String ptbody = null;
  String pthead = null;
  ArrayListEx pagetypeTemplates = null;
  ArrayListEx pagetypeElements = null;

  if(pagetype != null && !pagetype.equals(""))
  {
    PreparedStatement stmt = conn.prepareStatement(SQL_PAGETYPE);
    try
    {
      stmt.setString(1,pagetype);
      ResultSet rd = stmt.executeQuery();
      try
      {
        if(rd.next())
        {
          has_pagetype = true;

          pagetypeTemplates = new ArrayListEx(rd.getString(1),";");
          pagetypeElements = new ArrayListEx(rd.getString(2),";");
          pthead = rd.getString(3);
          ptbody = rd.getString(4);
        }
        else
          engine.log.warn("Pagetype "+pagetype+" not found");
      }
      finally
      {
        rd.close();
      }
    }
    finally
    {
      stmt.close();
    }
  }

  StringBuffer s = new StringBuffer(8192);

  // A pagetype body beginning with <frameset makes appendDocType use the frameset doctype.
  boolean frames = (ptbody!=null && ptbody.startsWith("<frameset"));

  addXSLHeader(engine,s,frames);

  // Must run before addTemplates: a found list appends its template name to templates, which
  // addTemplates then emits.
  addList(conn,s,showlist);

  addTemplates(engine,conn,s,templates);
  addElements(engine,conn,elements);

  if(has_pagetype)
  {
    addTemplates(engine,conn,s,pagetypeTemplates);
    addElements(engine,conn,pagetypeElements);
  }
  // The raw page body becomes the bird_body template, so it must be well-formed stylesheet
  // content.
  s.append("<xsl:template name=\"bird_body\">");
  s.append(body);
  s.append("</xsl:template>");
  addMainTemplate(engine,s,pthead,ptbody,false);
  s.append("</xsl:stylesheet>");

  xsl = s.toString();
}

final void addMainTemplate(BirdEngine engine,StringBuffer s,String pthead,String ptbody,boolean nocache)
  throws IOException
{
  String doctype = engine.bird_config.getDocType();
  String t = (alttitle.equals(""))?title:alttitle;
  boolean xhtml = doctype.startsWith("xhtml");

  if(language != null)
  {
    s.append("<xsl:template match=\"/\"><html lang=\""+language+"\"><head>");
  }
  else
  {
    s.append("<xsl:template match=\"/\"><html><head>");
  }
  // Only html5 gets a meta charset tag, with the configured encoding.
  if(doctype.equals("html5"))
  {
    s.append("<meta charset=\""+engine.bird_config.getEncoding()+"\"/>");
  }

  appendMeta(s,"Generator",engine.getMetaGenerator(),false);
  appendMeta(s,"Author",Util.escapeMarkupAttribute(author),false);
  appendMeta(s,"Description",Util.escapeMarkupAttribute(Util.trimWords(description)),false);

  if(nocache)
  {
    appendMeta(s,"Pragma","no-cache",true);
    appendMeta(s,"Expires","Tue, 01 Jan 1980 00:00:00 GMT",true);
  }

  s.append("<title>");
  s.append(Util.escapeMarkup(t));
  s.append("</title>");
  if(pthead != null) s.append(pthead);
  s.append("</head>");
  if(ptbody == null || ptbody.equals(""))
  {
    ptbody = Util.getResourceString(this,"core/files/body.html");
  }
  s.append(ptbody);
  s.append("</html></xsl:template>");
}

/**
 * xsl_template is set only here, so transform fails until this has run.
 */
final void parse(BirdEngine engine) throws Exception
{
  java.io.StringReader r = new StringReaderEx(xsl);
  xsl_template = engine.transfactory.newTemplates(new StreamSource(r));
}

/**
 * With frames the configured doctype becomes html_frameset, or xhtml_frameset for xhtml; example:
 * xhtml_strict with frames looks up xhtml_frameset. An unknown name writes no attributes, and
 * doctype-system is written only after doctype-public.
 */
private final static void appendDocType(StringBuffer s,String doctype,boolean frames,boolean xhtml)
{
  if(frames) doctype = (xhtml?"x":"")+"html_frameset";
  String pub = (String)doctype_public.get(doctype);
  if(pub != null)
  {
    s.append(" doctype-public=\"");
    s.append(pub);
    s.append('"');
    String sys = (String)doctype_system.get(doctype);
    if(sys != null)
    {
      s.append(" doctype-system=\"");
      s.append(sys);
      s.append('"');
    }
  }
}

/**
 * Gives the yes/no values that xsl:output attributes take.
 */
private final static String getString(boolean b)
{
  return(b) ? "yes" : "no";
}

/**
 * One top-level xsl:param per entry, in enumeration order; the value is appended unescaped, so it
 * is read as stylesheet markup.
 */
private final static void addParam(StringBuffer s,java.util.Hashtable h)
{
  java.util.Enumeration e = h.keys();
  while (e.hasMoreElements())
  {
    String key = (String)e.nextElement();
    s.append("<xsl:param name=\"");
    s.append(key);
    s.append("\">");
    s.append((String)h.get(key));
    s.append("</xsl:param>");
  }
}

/**
 * Example: nbsp with value 160 becomes <!ENTITY nbsp "&#160;"> in the internal subset; it must sit
 * between the XML declaration and the root element.
 */
final static void addEntities(StringBuffer s)
{
  s.append("<!DOCTYPE stylesheet [");
  java.util.Iterator i = entity.keySet().iterator();
  while (i.hasNext())
  {
    String name = (String)i.next();
    String value = (String)entity.get(name);
    s.append("<!ENTITY ");
    s.append(name);
    s.append(" \"&#");
    s.append(value);
    s.append(";\">");
  }
  s.append("]>");
}

/**
 * Declares each prefix and adds it to ns for exclude-result-prefixes. Example: foo=urn:x writes
 * xmlns:foo="urn:x" and ns becomes "bird foo".
 */
private final static void addNamespace(java.util.Properties p,StringBuffer s,StringBuffer ns)
{
  java.util.Enumeration e = p.propertyNames();
  while (e.hasMoreElements())
  {
    String key = (String)e.nextElement();
    s.append(" xmlns:");
    s.append(key);
    s.append("=\"");
    s.append(p.getProperty(key));
    s.append('"');
    ns.append(' ');
    ns.append(key);
  }
}

/**
 * Writes everything up to the top-level params; the caller adds templates and closes with
 * </xsl:stylesheet>. The bird prefix is always excluded from output, along with each configured
 * prefix. xhtml doctypes get the xhtml method and default namespace; html5 omits the XML
 * declaration and content-type; other xhtml doctypes omit the declaration only when the encoding
 * is exactly UTF-8.
 */
protected final static void addXSLHeader(BirdEngine engine,StringBuffer s,boolean frames)
{
  String encoding = engine.bird_config.getEncoding();
  String doctype = engine.bird_config.getDocType();
  boolean xhtml = doctype.startsWith("xhtml");
  boolean html5 = doctype.equals("html5");
  java.util.Properties p = engine.getParameters();
  s.append("<?xml version=\"1.0\" encoding =\"");
  s.append(encoding);
  s.append("\"?>");

  // entities

  addEntities(s);

  s.append("<xsl:stylesheet version=\"1.0\"");
  if(xhtml) s.append(" xmlns=\"http://www.w3.org/1999/xhtml\"");
  s.append(" xmlns:bird=\"http://www.meldetix.is/bird\"");
  s.append(" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"");

  StringBuffer ns = new StringBuffer(64);
  ns.append("bird");
  addNamespace(engine.bird_config.getNamespaces(),s,ns);
  s.append(" exclude-result-prefixes=\"");
  s.append(ns.toString());
  s.append("\">");
  s.append("<xsl:output method=\"");
  if(xhtml)
    s.append("xhtml");
  else
    s.append("html");
  s.append("\" indent=\"");
  s.append(getString(engine.bird_config.useIndent()));
  s.append("\" encoding=\"");
  s.append(encoding);
  s.append('"');
  if(html5)
  {
    s.append(" omit-xml-declaration=\"yes\"");
    s.append(" version=\"5.0\"");
    s.append(" include-content-type=\"no\"");
  }
  else if(xhtml)
  {
    s.append(" omit-xml-declaration=\"");
    s.append(getString(encoding.equals(UTF8)));
    s.append('"');
  }
  // An empty doctype setting writes no doctype attributes, even for framesets.
  if(!doctype.equals("")) appendDocType(s,doctype,frames,xhtml);
  s.append("/>");
  // Engine parameters come first, then the configuration's.
  if(p != null) addParam(s,p);
  addParam(s,engine.bird_config.getParameters());
}

/**
 * One statement is reused for every name. A CUSTOM body is appended as is and must hold its own
 * complete templates; any other type is wrapped in a template named after the row. Names without a
 * row are logged and skipped.
 */
private final static void addTemplates(BirdEngine engine,Connection dsc,StringBuffer s,ArrayListEx v) throws SQLException
{
  PreparedStatement stmt = dsc.prepareStatement(SQL_TEMPLATE);
  try
  {
    java.util.Enumeration e = v.elements();
    while (e.hasMoreElements())
    {
      String n = (String)e.nextElement();
      stmt.setString(1,n);
      ResultSet rd = stmt.executeQuery();
      try
      {
        if(rd.next())
        {
          String type = rd.getString(1);
          String body = rd.getString(2);

          if(type.equals("CUSTOM"))
          {
            s.append(body);
          }
          else
          {
            s.append("<xsl:template name=\"");
            s.append(n);
            s.append("\">");
            s.append(body);
            s.append("</xsl:template>");
          }
        }
        else
          engine.log.warn("Template "+n+" not found");
      }
      finally
      {
        rd.close();
      }
    }
  }
  finally
  {
    stmt.close();
  }
}

/**
 * Names with no element row are logged and skipped.
 */
private final void addElements(BirdEngine engine,Connection c,ArrayListEx v) throws Exception
{
  java.util.Enumeration e = v.elements();
  while (e.hasMoreElements())
  {
    String name = (String)e.nextElement();
    WebElementData we = getWebElementData(engine,c,name);
    if(we != null)
      webelementsdata.addElement(we);
    else
      engine.log.warn("Element "+name+" not found");
  }
}

/**
 * name is not null here because createPage turns a null showlist into an empty string. A found
 * list adds its template (bird:list_flat for FLAT) to templates, registers a WebList under
 * bird:list with the list settings and returns without writing bird_list; an empty name or missing
 * row writes an empty bird_list template so the stylesheet still defines that name.
 */
private final void addList(Connection dc,StringBuffer s,String name) throws Exception
{
  if(!name.equals(""))
  {
    PreparedStatement stmt = dc.prepareStatement(SQL_LIST);
    try
    {
      stmt.setMaxRows(1);
      stmt.setString(1,name);
      ResultSet rd = stmt.executeQuery();
      try
      {
        if(rd.next())
        {
          String sort = rd.getString(1);
          String direction = rd.getString(2);
          String showdesc = rd.getString(3);
          showdesc = (showdesc == null)?"":showdesc;
          String showdate = rd.getString(4);
          showdate = (showdate == null)?"":showdate;
          String xtemplate = rd.getString(5);
          String type = rd.getString(6);
          String dateformat = rd.getString(7);
          String datetype = rd.getString(8);
          String showbody = rd.getString(9);
          showbody = (showbody == null)?"":showbody;

          if(type.equals("FLAT")) xtemplate = "bird:list_flat";

          templates.addElement(xtemplate);

          HashMapEx p = new HashMapEx(16);
          p.put("name",name);
          p.put("sort",sort);
          p.put("direction",direction);
          // listcount comes from the page row, not the list row.
          p.put("count",listcount+"");
          p.put("dateformat",dateformat);
          p.put("datetype",datetype);
          p.put("location","body");
          p.put("showdesc",showdesc);
          p.put("showdate",showdate);
          p.put("showbody",showbody);

          WebElement we = new WebList();

          webelementsdata.addElement(new WebElementData("bird:list",we,p));

          return;
        }
      }
      finally
      {
        rd.close();
      }
    }
    finally
    {
      stmt.close();
    }
  }
  s.append("<xsl:template name=\"bird_list\"/>");
}

/**
 * Static synchronized, so lookups from every page run one at a time on the class lock. A cache hit
 * skips the database; on a miss the class is made through its no-argument constructor, the
 * parameter text parsed into a map, and the result cached. No row returns null and caches nothing,
 * so later calls query again.
 */
private final static synchronized WebElementData getWebElementData(BirdEngine engine,Connection dc,String name) throws Exception
{
  WebElementData wd = engine.cache.getElement(name);
  if(wd == null)
  {
    PreparedStatement stmt = dc.prepareStatement(SQL_ELEMENT);
    try
    {
      stmt.setString(1,name);
      ResultSet rd = stmt.executeQuery();
      try
      {
        if(rd.next())
        {
          String classname = rd.getString(1);
          String body = rd.getString(2);
          HashMapEx param = new HashMapEx(body);
          WebElement we = (WebElement)(Class.forName(classname).newInstance());
          wd = new WebElementData(name,we,param);
          engine.cache.putElement(wd);
        }
      }
      finally
      {
        rd.close();
      }
    }
    finally
    {
      stmt.close();
    }
  }
  return wd;
}

/**
 * If no default XMLReader can be created, the SAXSource is built without one.
 */
private final static Source getSourceFromDocument(Document doc) throws Exception
{
  DocumentSource ds = new DocumentSource(doc);
  InputSource inputSource = ds.getInputSource();
  SAXSource ss;

  try
  {
    XMLReader xr = XMLReaderFactory.createXMLReader();
    ss = new SAXSource(xr, inputSource);
  }
  catch (SAXException e)
  {
    ss = new SAXSource(inputSource);
  }
  return ss;
}

/**
 * A new Transformer is made per call from the compiled Templates. Only a page without web elements
 * stores the result and current time as its last output; timing is logged only at DEBUG level.
 */
final ByteArrayOutputStreamEx transform(BirdEngine engine,Document doc) throws Exception
{
  long begin = System.currentTimeMillis();
  boolean is_debug = (engine.log.getLevel() == Log.DEBUG);

  ByteArrayOutputStreamEx temp = new ByteArrayOutputStreamEx(4096);
  Transformer t = xsl_template.newTransformer();
  Source ss = getSourceFromDocument(doc);
  StreamResult result = new StreamResult(temp);
  t.transform(ss,result);

  if(webelementsdata.size() == 0)
  {
    if(is_debug) engine.log.debug("Caching HTML: "+pagename);
    modified = System.currentTimeMillis();
    out = temp;
  }
  if(is_debug)
  {
    long end = System.currentTimeMillis();
    engine.log.debug("Time:Transform="+(end-begin));
  }
  return temp;
}

final String getXSL()
{
  return xsl;
}

final ArrayListEx getWebElements()
{
  return webelementsdata;
}

/**
 * Visible only with status empty, APPROVED or APPROVEDEDIT and a start date not after now.
 */
final boolean isVisible()
{
  boolean b = status.equals("") || status.equals("APPROVED") || status.equals("APPROVEDEDIT");
  if(b)
  {
    Date now = new Date();
    if((startdate != null) && startdate.after(now)) return false;
    // shown through its end date, as the lists (enddate>=today) show it
    if((enddate != null) && enddate.before(java.sql.Date.valueOf(new java.sql.Date(now.getTime()).toString()))) return false;
  }
  return b;
}

final String getPageName()
{
  return pagename;
}

final String getAlias()
{
  return alias;
}

final long getLastModified()
{
  return modified;
}

/**
 * Null until a page without web elements has been transformed.
 */
final ByteArrayOutputStreamEx getLastOutput()
{
  return out;
}

}
