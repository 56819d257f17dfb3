package is.meldetix.datapump;

/**
<p>This class is used to post data to Microsoft Exchange GoPro application. It simply sends generated
XML to the ASP script that is actually adding or updating the GoPro data</p>
 */
public class GoProExchangeDataTarget extends GoProExchangeDataSource
{
  /**
   * <p>Creating XML to be transfer using HTTP POST to the ASP script</p>
   */
  private final String createXML(java.util.Hashtable h) throws DataException
  {
    System.out.println ("in createXML");
    java.io.StringWriter out = null;
    try {
      out = new java.io.StringWriter();
      String form = getParameter("form");

      org.dom4j.DocumentFactory df = new org.dom4j.DocumentFactory();
      org.dom4j.Element root = df.createElement("document");
      org.dom4j.Document doc = df.createDocument(root);
      root.addElement("form").addText(form);

      root.addAttribute("description", form +" N1");
      org.dom4j.Element items = root.addElement("items");

      // Fields are visited in the order they were added.
      java.util.Enumeration e = this.fields.elements();
      while (e.hasMoreElements()) {
        Field f = (Field) e.nextElement();
        Object obj = getValue(h, f);
        String s = "";
        // Only String values are written; any other value, or null, gives an empty item.
        if (obj instanceof String){
          s = (String) obj;
        } 
        org.dom4j.Element el = items.addElement("item").addText(s);
        el.addAttribute("name", f.getName());
        el.addAttribute("type", "TEXT");
      }
      
      // Serialised as indented ISO-8859-1 XML.
      org.dom4j.io.OutputFormat format = new org.dom4j.io.OutputFormat("", true, "ISO-8859-1");
      org.dom4j.io.XMLWriter xw = new org.dom4j.io.XMLWriter(out, format);
      xw.write(doc);
      
      log.debug("done generating xml");
    } catch (java.io.IOException e) { throw new DataException(e); }
    return out.toString();
  }


  /**
   * <p>Posting the generated XML to the ASP script.</p>
   */
  public void putRecord(java.util.Hashtable h) throws DataException
  {
    String xml = createXML(h);
    try {
      String sUrl = getParameter("url");
      
      log.debug("Sending XML to "+sUrl);
      log.debug (xml);
      
      java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(sUrl).openConnection();

      conn.setDoOutput(true);
      conn.setDoInput(true);
      conn.setRequestMethod("POST");
      // The body is the raw XML, sent under a form-encoded content type.
      conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

      // Write out data
      // Written in the ISO-8859-1 that the XML declares.
      java.io.Writer out = new java.io.BufferedWriter(new java.io.OutputStreamWriter(conn.getOutputStream(), "ISO-8859-1"));
      out.write(xml);
      
      xml = is.meldetix.net.URLEncoder.encode(xml);
      out.flush();
      out.close();

      // Open and close the returned data stream
      java.io.Reader in = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
      in.close();
      
      // Fetch returned value, can be useful in debugging mode
      int resp_code = conn.getResponseCode();
      String resp_msg = conn.getResponseMessage();
      String response = resp_code+" "+resp_msg;
      log.debug("Response "+response);
      conn.disconnect();

      } catch (Exception e) { 
        log.debug("ERROR in sending XML to ASP web site ");
        throw new DataException(e); 
      } 
    }
}
