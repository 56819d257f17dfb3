/*
 * Holds the per-request state that page elements share: parameters, attributes, the XML document
 * they fill, the redirect target, the database connection and the authenticated principal. The
 * constructor derives the page name and the admin, POST and debug flags from the request. When the
 * container reports no user, it logs in from a Basic Authorization header. cont_flag is cleared by
 * getResponseExclusive and setStatusUnAuthorized. Attributes live on the servlet request or in a
 * private map, chosen by engine.use_request.
 */
package is.meldetix.bird;

import is.meldetix.net.HttpUtil;
import is.meldetix.util.Base64;
import is.meldetix.util.HashMapEx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Context for passing information between elements in bird.
 * 
 * 
 */
final class WebContextImpl implements WebContext {

	/**
	 * Used only when engine.use_request is false.
	 */
	private HashMap attributes;

	static final DocumentFactory df = new DocumentFactory();
	
	HttpServletRequest req;
	HttpServletResponse res;
	String redirect;
	boolean cont_flag = true; // Set to false to terminate current request
	BirdEngine engine;

	Document doc; // Document to fill in xml data
	boolean element_taken;
	/**
	 * Replaced wholesale by assign with an element's own parameter map.
	 */
	HashMapEx param; // Parameters or variables
	/**
	 * Opened by createConnection and closed by destroy.
	 */
	Connection conn;
	boolean is_admin;
	boolean is_admin_page;
	boolean is_post;
	boolean is_debug_xsl;
	boolean is_debug_xml;
	
	String pathinfo;
	String pagename;	

	/**
	 * Set only from a Basic Authorization header when the container has no remote user; it takes
	 * precedence in getRemoteUser and isUserInRole.
	 */
	GenericPrincipal principal;
	
	WebContextImpl(BirdEngine engine, HttpServletRequest req, 
	    HttpServletResponse res, boolean isfile) {
		this.engine = engine;
		this.req = req;
		this.res = res;
		if (!isfile) {
			attributes = new HashMap();
			param = new HashMapEx();
			clear();
			// Lowercased so "/Admin/" also marks an admin path.
			pathinfo = HttpUtil.getPathInfo(req).toLowerCase();
			is_admin = pathinfo.startsWith("/admin/");
			is_admin_page = pathinfo.startsWith("/admin/$pages/");
			is_post = req.getMethod().equalsIgnoreCase("post");
			String qs = req.getQueryString();
			if (qs != null) {
				// Debug output is chosen only in debug mode, by a query ending in output=xsl or
				// output=xml, such as "id=3&output=xml".
				if (engine.bird_config.getDebug()) {
					is_debug_xsl = qs.endsWith("output=xsl");
					is_debug_xml = qs.endsWith("output=xml");
				}
			}
			pagename = BirdEngine.getPageName(pathinfo);
		}
		
		String username = req.getRemoteUser();
		String auth = req.getHeader("Authorization");
		if (username == null && auth != null)
			principal = getPrincipal(auth);
	}

	/**
	 * Splits at the first colon, so "bob:a:b" gives user bob and password "a:b". A principal
	 * cached in the session is reused only if both name and password match. Otherwise the realm is
	 * asked, and its answer, even null, is cached. A non-Basic header or a missing colon returns
	 * null.
	 */
	private final GenericPrincipal getPrincipal(String auth) {
		GenericPrincipal p = null;
		HttpSession session = req.getSession();
		if (auth.toLowerCase().startsWith("basic ")) {
			String userpass = 
				Base64.decodeToString(auth.substring(6));
			int pos = userpass.indexOf(':');
			if (pos > -1) {
				String username = userpass.substring(0, pos);
				String password = userpass.substring(pos + 1);
				p = (GenericPrincipal)session.getAttribute("bird.principal");
				if (p != null) {
					// Make sure we have the same username and password
					if (!username.equals(p.getName()) || 
							!password.equals(p.getPassword())) {
						session.removeAttribute("bird.principal");
						p = null;
					}
				}
				if (p == null) {
					p = (GenericPrincipal)engine.getRealm().authenticate(
							username, password);
					session.setAttribute("bird.principal", p);
				}
			}
		}
		return p;
	}
	
	final void createConnection() throws SQLException {
		conn = engine.connect();
		// Also published as the bird.connection attribute so elements can reach it.
		setAttribute("bird.connection", conn);
	}
	
	/**
	 * Resets output state: a fresh empty <data> document, no redirect, no element taken, and
	 * processing enabled.
	 */
	final void clear() {
		Element root = df.createElement("data");
		doc = df.createDocument(root);
		redirect = null;
		element_taken = false;
		cont_flag = true;
	}
	
	/**
	 * A close failure is logged, not thrown.
	 */
	final void destroy() {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				engine.log.error(e);
			}
		}
	}

	public final boolean isUserInAllRoles(String[] roles) {
		for (int i = roles.length - 1; i >= 0; --i) {
			if (!isUserInRole(roles[i]))
				return false;
		}
		return true;
	}

	public final String getParameter(String name) {
		return param.getProperty(name);
	}
	
	public final void setParameter(String name, String value) {
		param.put(name, value);
	}
	
	final void assign(WebElementData wed) {
		// The context's previous map is dropped, so later getParameter calls read this element's
		// settings.
		param = wed.param;
	}
	
	public final String getParameter(String name, String def) {
		String s = param.getProperty(name);
		if (s != null)
			return s;
		return def;
	}

	public final Map getParameters() {
		return param;
	}

	public final int getParameterInt(String name) {
		return getParameterInt(name, 0);
	}

	private final Object getRequestAttribute(String name) {
		return req.getAttribute(name);
	}

	private final void setRequestAttribute(String name, Object value) {
		req.setAttribute(name, value);
	}
	
	private final boolean isUserInRoleRequest(String role) {
		return req.isUserInRole(role);
	}
	
	/**
	 * Storage is the servlet request when engine.use_request is set, otherwise the private map;
	 * setAttribute follows the same rule.
	 */
	public final Object getAttribute(String name) {
		if (engine.use_request)
			return getRequestAttribute(name);
		return attributes.get(name);
	}
	
	public final void setAttribute(String name, Object value) {
		if (engine.use_request)
			setRequestAttribute(name, value);
		else
			attributes.put(name, value);
	}

	public final String getRemoteUser() {
		if (principal != null)
			return principal.getName();
		return req.getRemoteUser();
	}

	/**
	 * The Basic principal decides if present. Otherwise the container is asked only when
	 * engine.use_request is set, and false is returned.
	 */
	public final boolean isUserInRole(String role) {
		if (principal != null) {
			return principal.hasRole(role);
		}
		if (engine.use_request)
			return isUserInRoleRequest(role);
		return false;
	}

	public final int getParameterInt(String name, int def) {
		String s = getParameter(name);
		if (s != null) {
			try {
				// "12" returns 12; "12a" or "" falls back to def.
				return Integer.parseInt(s);
			} catch (NumberFormatException e) {
			}
		}
		return def;
	}

	public final HttpServletRequest getRequest() {
		return req;
	}

	public final HttpServletResponse getResponse() {
		return res;
	}

	public final HttpServletResponse getResponseExclusive() {
		cont_flag = false; // Stop processing elements
		return res;
	}

	public final Element getRootElement() {
		element_taken = true;
		return doc.getRootElement();
	}

	public final Document getDocument() {
		return doc;
	}

	public final BirdSession getSession() {
		return new BirdSessionImpl(engine, this);
	}

	public final void setRedirectURL(String url) {
		// Values containing "://" are kept as absolute URLs; others, like "page?x=1", are appended
		// to the request's path URL.
		if (url.indexOf("://") > -1)
			redirect = url;
		else {
			StringBuffer s = new StringBuffer(HttpUtil.getPathURL(req));
			s.append(url);
			redirect = s.toString();
		}
	}
	
	public final void setRedirectPage(String page) {
		redirect = engine.getURL(this, page);
	}

	public final void setRedirectPage(String page, String parameters) {
		String url = engine.getURL(this, page);
		if (parameters != null && !parameters.equals(""))
			url = url + "?" + parameters;
		redirect = url;
	}
	
	public final String getRedirectURL() {
		return redirect;
	}
	
	/**
	 * Returns the connection from createConnection, possibly null. connect instead opens a new one
	 * on each call, which destroy does not close.
	 */
	final Connection getConnection() throws SQLException {
		return conn;
	}

	public final Connection connect() throws BirdException {
		try {
			return engine.connect();
		} catch (SQLException e) {
			throw new BirdException(e);
		}
	}
	
	public final String getPageName() {
		// Reads the raw path info rather than the lowercased pathinfo field.
		return BirdEngine.getPageName(req.getPathInfo());
	}
	
	final void setStatusUnAuthorizedEx() throws ServletException {
		engine.log.debug("Setting status SC_UNAUTHORIZED");
		engine.log.debug("AuthType=" + engine.auth_method);
		// An empty configured realm name falls back to bird_config's name, giving a header such as
		// Basic realm="X".
		String realm = engine.realm_name;
		if (realm.equals(""))
			realm = engine.bird_config.getName();
		res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		// The engine's own login is Basic; a browser answers no challenge named after FORM login.
		String method = engine.auth_method.equalsIgnoreCase("FORM") ? "Basic" : engine.auth_method;
		res.setHeader("WWW-Authenticate", 
				method + " realm=\"" + realm + "\"");
	}
	
	public final void setStatusUnAuthorized() throws BirdException {
		try {
			setStatusUnAuthorizedEx();
			// Set only after the status and header are written; a ServletException leaves
			// processing enabled.
			cont_flag = false;
		} catch (ServletException e) {
			throw new BirdException(e);
		}
	}

}
