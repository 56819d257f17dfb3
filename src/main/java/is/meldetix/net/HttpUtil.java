package is.meldetix.net;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Static helpers for building URLs and handling cookies */
public final class HttpUtil {
  private HttpUtil() { };

  private static final StringBuffer appendServerURL(HttpServletRequest req) {
    StringBuffer s = new StringBuffer(64);
    s.append(req.getScheme()); s.append("://");
    s.append(req.getServerName());
    int port = req.getServerPort();
    // Ports 80 and 443 are dropped for either scheme; any other port is written, for example
    // ":8080".
    if (port != 80 && port != 443) s.append(":"+port);
    return s;
  }

  private static final void appendSlash(StringBuffer s) {
    int i = s.length();
    if (i == 0 || s.charAt(i-1) != '/') s.append('/');
  }

  private static final StringBuffer appendServletURL(HttpServletRequest req, StringBuffer s) {
    if (s == null) s = new StringBuffer(64);
    String path = req.getPathInfo();
    String uri = req.getRequestURI();
    if (path != null && !path.equals("/")) {
      // Cuts at the last occurrence of the path info: URI "/app/serv/a/b" with path info "/a/b"
      // gives "/app/serv". If the path info is not found in the URI, the whole URI is kept.
      int p = uri.lastIndexOf(path);
      if (p > -1) uri = uri.substring(0,p);
    }
    // Strip away trailing /
    if (uri.length() > 0 && uri.charAt(uri.length()-1) == '/') uri = uri.substring(0, uri.length()-1);
    s.append(uri);
    return s;
  }

  /** Returns a servers root URL, such as http://localhost:8080 */
  public static final String getServerURL(HttpServletRequest req) {
    return appendServerURL(req).toString();
  }

  public static final String getServletURL(HttpServletRequest req) {
    StringBuffer s = appendServerURL(req);
    appendServletURL(req, s);
    return s.toString();
  }

  /** Returns a servers main web application URL, such as
   * http://localhost:8080/frontpage */
  public static final String getWebAppURL(HttpServletRequest req) {
    StringBuffer s = appendServerURL(req);
    String t = appendServletURL(req, null).toString();
    // Keeps only the first path segment, so "/frontpage/serv" gives "/frontpage". The search
    // starts at index 1 to skip the leading slash, and a single segment is kept whole.
    int p = t.indexOf('/', 1);
    if (p > -1) t = t.substring(0,p);
    s.append(t);
    return s.toString();
  }

  /** Builds the current URL from a HttpServletRequest */
  public static final String getURL(HttpServletRequest req) {
    StringBuffer s = appendServerURL(req);
    s.append(req.getRequestURI());
    String qs = req.getQueryString();
    // A null or empty query string adds no '?'.
    if (qs != null && !qs.equals("")) s.append('?').append(qs);
    return s.toString();
  }

  /** Returns the path to current directory of a request
   * Call this from a JSP page for /bogus/silly/test.jsp, you'd get
   * http://servername/bogus/silly/
   */
  public static final String getPathURL(HttpServletRequest req) {
    StringBuffer s = appendServerURL(req);
    String uri = req.getRequestURI();
    if (uri.equals("")) {
      s.append('/');
    }
    else {
      // Keeps everything through the last slash; a URI with no slash becomes "/".
      int p = uri.lastIndexOf('/');
      if (p == -1) s.append('/');
      else {
        s.append(uri.substring(0,p+1));
      }
    }
    return s.toString();
  }

  public static final String getPathInfo(HttpServletRequest req) {
    String pathinfo = req.getPathInfo();
    if (pathinfo == null || pathinfo.equals("")) return "/";
    else {
      // Always returns a path that starts with '/', and returns "/" when there is no path info.
      if (pathinfo.charAt(0) != '/') pathinfo = '/'+pathinfo;
      return pathinfo;
    }
  }

  public static final Cookie getCookie(HttpServletRequest req, String name) {
    Cookie[] cookie_jar = req.getCookies();
    if (cookie_jar != null) {
      // Iterate in reverse, so the last matching cookie wins
      for (int i = cookie_jar.length-1; i >= 0; i--) {
        Cookie c = cookie_jar[i];
        if (c != null && c.getName().equalsIgnoreCase(name)) return c;
      }
    }
    return null;
  }

  public final static String getCookieValue(HttpServletRequest req, String name) {
    Cookie c = getCookie(req, name);
    // A missing cookie and an empty value both give "", so callers cannot tell them apart.
    return c == null ? "" : c.getValue();
  }

  public final static Cookie addCookie(HttpServletResponse res, String name, String value) {
    Cookie cookie = new Cookie(name, value);
    // Path "/" sends the cookie with every request to this host, and deleteCookie uses the same
    // path so it can remove it. The max age is Integer.MAX_VALUE seconds.
    cookie.setPath("/");
    cookie.setMaxAge(0x7fffffff);
    res.addCookie(cookie);
    return cookie;
  }

  public final static void deleteCookie(HttpServletResponse res, String name) {
    Cookie cookie = new Cookie(name, null);
    cookie.setPath("/");
    // A max age of 0 tells the browser to drop the cookie at once.
    cookie.setMaxAge(0);
    res.addCookie(cookie);
  }
}
