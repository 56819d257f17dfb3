/*
 * Copies every key of the Install.lang resource into the response XML as a child element of lang,
 * named after the key and holding its translated text.
 */
package is.meldetix.bird.client;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;

import java.util.Enumeration;

import org.dom4j.Element;

public final class WebLang extends WebElementBase
{
  public final void doGet( WebContext context) throws BirdException
  { 
    Element l = context.getRootElement().addElement("lang");
    Enumeration e = Install.lang.getKeys();
    while (e.hasMoreElements())
    {
    	String key = (String) e.nextElement();
    	l.addElement(key).addText(Install.lang.getString(key));
    }
  }
  
}
