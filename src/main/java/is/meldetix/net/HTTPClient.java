package is.meldetix.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public final class HTTPClient {
  /**
   * Maps cookie names to values; readCookies fills it from responses and writeCookies sends it
   * back.
   */
  private Properties cookies = new Properties();
  private String host;
  private int port = 80;
  private String referer;

  public HTTPClient(String host) {
    this.host = host;
  }

  public HTTPClient(String host, int port) {
    this.host = host;
    this.port = port;
  }

  private final static void writeRequest(URLConnection conn, Properties p) {
    if (p != null) {
      for (Enumeration e=p.keys();e.hasMoreElements();) {
        String key = (String)e.nextElement();
        String value = p.getProperty(key);
        conn.setRequestProperty(key, value);
      }
    }
  }

  private final static void readInput(URLConnection conn, Writer out)
  throws IOException {
    // Decodes with the platform default charset and reads one char at a time; the body is drained
    // even when out is null.
    Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    int c = in.read();
    while (c != -1) {
      if (out != null) out.write(c);
      c = in.read();
    }
    in.close();
  }

  private final static void writePost(URLConnection conn, Properties p)
  throws IOException {
    Writer out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
    for (Enumeration e=p.keys();e.hasMoreElements();) {
      String key = (String)e.nextElement();
      String value = p.getProperty(key);
      // Keys go in as given and only values are URL-encoded, using the platform default charset;
      // for example {q="a b"} gives "q=a+b". Closing the writer ends the request body.
      out.write(key+"="+URLEncoder.encode(value));
      if (e.hasMoreElements()) out.write("&");
    }
    out.close();
  }

  private final void readCookies(URLConnection conn) {
    // getHeaderField returns one value for a repeated header, so at most one cookie is taken from
    // each response.
    String cookie = conn.getHeaderField("SET-COOKIE");
    if (cookie != null) {
      StringTokenizer st = new StringTokenizer(cookie, ";");
      if (st.hasMoreTokens()) {
        // Only the leading name=value pair is kept and its attributes are dropped: "sid=abc;
        // Path=/" stores sid=abc, replacing any earlier sid.
        String s = st.nextToken();
        int i = s.indexOf('=');
        if (i > -1) {
          String name = s.substring(0,i).trim();
          String value = s.substring(i+1).trim();
          cookies.put(name, value);
        }
      }
    }
  }

  private final void writeCookies(URLConnection conn) {
    if (!cookies.isEmpty()) {
      // The capacity guesses 16 chars per cookie; the header comes out as "a=1;b=2" in hash-table
      // order.
      StringBuffer s = new StringBuffer(cookies.size()<<4);
      for (Enumeration e=cookies.keys();e.hasMoreElements();) {
        String name = (String)e.nextElement();
        String value = cookies.getProperty(name);
        s.append(name+"="+value);
        if (e.hasMoreElements()) s.append(';');
      }
      conn.setRequestProperty("COOKIE", s.toString());
    }
  }

  private final String getHostName() {
    StringBuffer s = new StringBuffer("http://");
    s.append(host);
    if (port != 80) s.append(":"+port);
    return s.toString();
  }

  private final void writeReferer(URLConnection conn) {
    if (referer != null) {
      conn.setRequestProperty("REFERER", referer);
    }
  }

  public final void doGet(String path)
  throws IOException {
    doGet(path, null, null);
  }

  public final void doGet(String path, Properties h)
  throws IOException {
    doGet(path, h, null);
  }

  public final void doGet(String path, Writer out)
  throws IOException {
    doGet(path, null, out);
  }

  public final void doPost(String path, Properties h, Properties p)
  throws IOException {
    doPost(path, h, p, null);
  }

  public final void doPost(String path, Properties p, Writer out)
  throws IOException {
    doPost(path, null, p, out);
  }

  public final void doPost(String path, Properties p)
  throws IOException {
    doPost(path, null, p, null);
  }

  public final void setReferer(String referer) {
    this.referer = referer;
  }

  public final void doGet(String path, Properties req, Writer out)
  throws IOException {
    String url = getHostName()+path;
    URLConnection conn = (new URL(url)).openConnection();
    // All request headers must be set before readCookies runs, because getHeaderField opens the
    // connection and setRequestProperty is rejected after that.
    writeReferer(conn);
    writeRequest(conn, req);
    writeCookies(conn);
    readCookies(conn);
    readInput(conn, out);
    // Reached only when the request succeeded; an IOException leaves the referer unchanged.
    referer = url;
  }

  public final void doPost(String path, Properties req, Properties data, Writer out)
  throws IOException {
    String url = getHostName()+path;
    HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
    conn.setDoOutput(true);
    conn.setDoInput(true);
    conn.setRequestMethod("POST");
    writeReferer(conn);
    writeRequest(conn, req);
    writeCookies(conn);
    // The body has to be written before readCookies, since reading a response header sends the
    // request.
    writePost(conn, data);
    readCookies(conn);
    readInput(conn, out);
    referer = url;
  }
}
