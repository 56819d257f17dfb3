/*
 * Adds a lang element to the response and gives it one child per key in Install.lang, holding that
 * key's localized text. This needs install or start to have set the bundle first.
 */
package is.meldetix.bird.licence;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;

import java.util.Enumeration;

import org.dom4j.Element;

public class WebLang
    extends WebElementBase
{

    public WebLang()
    {
    }

    public final void doGet(WebContext context)
            throws BirdException
    {
        Element langElement = context.getRootElement().addElement("lang");
        for(Enumeration keys = Install.lang.getKeys(); keys.hasMoreElements();)
        {
            String key = (String)keys.nextElement();
            // Each key is used as an element name, so bundle keys must be valid XML names.
            langElement.addElement(key).addText(Install.lang.getString(key));
        }

    }
}
