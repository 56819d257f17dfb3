/*
 * Describes the logged-in user in the page XML: a bird_user element holds the remote user name and
 * an empty element for each of the four checked roles the user has. Separately, the root element
 * gets websphere="true" whenever the servlet container reports itself as WebSphere, logged in or
 * not.
 */
package is.meldetix.bird;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public final class WebUser extends WebElementBase
{
	@Override
	public final void doGet(WebContext context) throws BirdException
	{
		HttpServletRequest req=context.getRequest();
		String user=req.getRemoteUser();
		if (isWebSphere(context.getSession().getServletContext())) {
			context.getRootElement().addAttribute("websphere", "true");
		}
		// Anonymous requests get no bird_user element.
		if (user!=null)
		{
			Element root=context.getRootElement();
			Element u=root.addElement("bird_user");
			u.addElement("name").addText(user);
			Element r=u.addElement("roles");
			if (context.isUserInRole("super_administrator")) r.addElement("super_administrator");
			if (context.isUserInRole("designer")) r.addElement("designer");
			if (context.isUserInRole("administrator")) r.addElement("administrator");
			if (context.isUserInRole("editor")) r.addElement("editor");
		}
	}

	/**
	 * A case-insensitive substring test on the container's server info; null server info counts as
	 * not WebSphere.
	 */
	private final boolean isWebSphere(ServletContext context) {
		String serverInfo = context.getServerInfo();
		if (serverInfo != null) {
			return serverInfo.toLowerCase().contains("websphere");
		}
		return false;
	}
	
	
}
