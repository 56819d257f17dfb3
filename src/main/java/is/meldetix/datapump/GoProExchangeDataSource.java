/*
 * getRecord sends a fixed WebDAV SEARCH query over a raw socket to the host and port named by the
 * socket and port parameters. It logs the first lines of the reply and returns true without
 * filling the record.
 */
package is.meldetix.datapump;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends a WebDAV SEARCH request for GoPro data and logs the response.
 */
public class GoProExchangeDataSource extends DataTargetImpl
{
  public GoProExchangeDataSource() {}
  
  
  public boolean getRecord(java.util.Hashtable h) throws DataException 
  {
    String xml = "<?xml version='1.0' ?><searchrequest xmlns='DAV:'>";
    xml += "<sql>SELECT \"DAV:href\", \"http://schemas.microsoft.com/mapi/subject\"";
    xml += ", \"GoPro:MainName\", \"GoPro:SubName\", \"GoPro:IDNumber\"";
    xml += ", \"GoPro:Address1\", \"GoPro:Email1\", \"GoPro:BusinessPhone\", \"GoPro:City\"";
     xml += " FROM \"http://exchange.example/public/gopro/default/\" WHERE \"GoPro:MainName\" = 'Sample Corp.' AND \"GoPro:FormType\" = 'Company'</sql>";
    
    xml += "</searchrequest>";
    
    try {
      String sUrl = getParameter("url");
      String port = getParameter("port");
      String socket = getParameter("socket");
      // A missing or non-numeric port fails here with NumberFormatException, which the catch below
      // wraps into DataException; the url parameter is only logged.
      int p = new Integer(port);

      log.debug("Sending XML to "+sUrl);
      log.debug (xml);
      Socket sock = new Socket(socket,p);
      OutputStream outp = sock.getOutputStream();

      DataOutputStream dataout = new DataOutputStream(outp);
      dataout.writeBytes("SEARCH / HTTP/1.1\r\n");
      dataout.writeBytes("Accept: */*\r\n");
      dataout.writeBytes("Accept-Language: is\r\n");
      dataout.writeBytes("Content-Language: en-us\r\n");
      dataout.writeBytes("Content-Type: text/xml\r\n");
      dataout.writeBytes("depth: 1,noroot\r\n");
      dataout.writeBytes("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; Q312461; .NET CLR 1.0.3705)\r\n");
      dataout.writeBytes("Host: gopro-host.example:8080\r\n");
      // writeBytes keeps only the low byte of each char, so for this ASCII body the character
      // count equals the bytes sent.
      dataout.writeBytes("Content-Length: " + xml.length() +"\r\n");
      dataout.writeBytes("Connection: Keep-Alive\r\n");
      dataout.writeBytes("Cache-Control: no-cache\r\n");
      dataout.writeBytes("\r\n");
      dataout.writeBytes(xml);

      InputStream inp = sock.getInputStream();
      BufferedReader datain = new BufferedReader(new InputStreamReader(inp));
      
      // Log at most the first 10 lines of the response
      String s1 = "";
      String result = "";
      int i=0;
      s1 = datain.readLine();
      while (s1 != null && (++i<= 10)){
        log.debug("s1"+s1);
        result = result + s1;
        s1 = datain.readLine();
      }
      log.debug ("RESULT " + result);

      datain.close();
      dataout.close();
      sock.close();
      
    } catch (Exception e) { 
      // Any failure, including connect, write and read errors, is printed, logged and rethrown as
      // DataException.
      e.printStackTrace();
      log.debug("ERROR in sending XML to ASP web site ");
      throw new DataException(e); 
    } 
    // Every successful call returns true and leaves h unchanged.
    return true;
  }
}
