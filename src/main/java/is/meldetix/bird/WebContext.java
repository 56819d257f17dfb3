/*
 * Defines what a page element may use while handling one request: its parameters, database
 * connections, the user and roles, request and response, shared attributes, the root of the XML
 * output, the redirect target and an unauthorized reply. WebContextImpl is the implementation in
 * this package.
 */
package is.meldetix.bird;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

/**
 * Context for passing information between elements in bird.
 * 
 * 
 */
public interface WebContext {
	
	// Parameters
	
	public abstract String getParameter(String name);
	
	/**
	 * Returns def when the parameter is absent.
	 */
	public abstract String getParameter(String name, String def);
	
	public abstract int getParameterInt(String name);
	
	/**
	 * In WebContextImpl a missing or non-numeric value returns def; the one-argument form uses 0.
	 */
	public abstract int getParameterInt(String name, int def);
	
	public abstract Map getParameters();
	
	public abstract void setParameter(String name, String value);

	// Connection

	public abstract Connection connect() throws BirdException;

	// Information

	public abstract String getPageName();

	// Attributes

	public abstract String getRemoteUser();
	public abstract boolean isUserInRole(String role);
	/**
	 * True only when isUserInRole holds for every entry; an empty array gives true.
	 */
	public abstract boolean isUserInAllRoles(String[] roles);

	public abstract HttpServletRequest getRequest();
	public abstract Object getAttribute(String name);
	public abstract void setAttribute(String name, Object value);

	public abstract HttpServletResponse getResponse();
	/**
	 * Unlike getResponse, this also stops the remaining elements from being processed for the
	 * request.
	 */
	public abstract HttpServletResponse getResponseExclusive();

	public abstract BirdSession getSession();

	// Document
	
	public abstract Element getRootElement();
	
	// URL
		
	public abstract void setRedirectURL(String url);

	public abstract void setRedirectPage(String page);
	/**
	 * Non-empty parameters are appended after a "?".
	 */
	public abstract void setRedirectPage(String page, String parameters);

	public abstract String getRedirectURL();
	
	// Response return code
	
	/**
	 * Will result in a user prompt for a username and password.
	 * (usually a popup)
	 */
	public abstract void setStatusUnAuthorized()
	throws BirdException;

}
