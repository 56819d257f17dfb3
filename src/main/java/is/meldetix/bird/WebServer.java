/*
 * Adds a bird_server element describing the server and the session settings to the page XML. It
 * holds the servlet base URL, the configured encoding, a short date pattern from Util, the
 * session's language code, and the session locale's short date pattern converted for dhtmlx
 * widgets.
 */
package is.meldetix.bird;

import is.meldetix.net.HttpUtil;
import is.meldetix.util.Util;

import java.text.DateFormat;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public final class WebServer extends WebElementBase
{
	@Override
	public final void doGet(WebContext context) throws BirdException 
	{
		BirdSession session=context.getSession();
		HttpServletRequest req=context.getRequest();
		
		Element root=context.getRootElement();
		String baseurl=HttpUtil.getServletURL(req);
		Element item=root.addElement("bird_server");
		item.addElement("baseurl").addText(baseurl);
		String encoding=(String)session.getConfig().get("encoding");
		item.addElement("encoding").addText(encoding);
		item.addElement("dateformat").addText(Util.getShortDatePattern());
		
		String locale=context.getSession().getLocale().getLanguage();
		// Locale.getLanguage returns an empty string when no language is set, and then the locale
		// element is left out.
		if (locale!=null && !"".equals(locale))
		{
			item.addElement("locale").addText(locale);
		}
		
		String format=Util.getDatePattern(DateFormat.SHORT,context.getSession().getLocale());
		// The Java date pattern for the session locale is converted into the format string used by
		// dhtmlx date widgets.
		String dhtmlx=Util.convertToDhtmlxDateFormat(format);
		item.addElement("dateformatdhtmlx").addText(dhtmlx);
	}
}
