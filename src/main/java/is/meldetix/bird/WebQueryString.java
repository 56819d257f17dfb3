/*
 * Copies the request's query string into the page XML. Under a bird_querystring element, each
 * parameter whose name is a valid XML NCName becomes a child element. That element holds the
 * decoded value as text and the URL-encoded value in an encoded attribute.
 */
package is.meldetix.bird;

import is.meldetix.net.QueryString;
import is.meldetix.net.URLEncoder;

import java.util.Enumeration;

import net.sf.saxon.om.NameChecker;

import org.dom4j.Element;

public final class WebQueryString extends WebElementBase
{
	@Override
	public final void doGet(WebContext context) throws BirdException
	{
		String qstring=context.getRequest().getQueryString();
		// Without a query string not even an empty bird_querystring element is added.
		if (qstring!=null)
		{
			Element r=context.getRootElement().addElement("bird_querystring");
			QueryString qs=new QueryString(qstring);
			Enumeration e=qs.keys();
			while (e.hasMoreElements())
			{
				String key=(String)e.nextElement();
				// A name that is no XML name cannot be an element, so it is left out
				if (!NameChecker.isValidNCName(key)) continue;
				String value=qs.get(key);
				Element s=r.addElement(key);
				s.addAttribute("encoded",URLEncoder.encode(value));
				s.addText(value);
			}
		}
	}
}
