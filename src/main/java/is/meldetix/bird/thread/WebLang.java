package is.meldetix.bird.thread;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;

import java.util.Enumeration;

import org.dom4j.Element;

/**
 * The <code>WebLang</code> is part of Schedule Manager component for Bird. It adds the language strings to the page.
 */
public final class WebLang extends WebElementBase {

  /**
   * Generate data for the given element
   * @param context is the WebContext object
   * @throws BirdException exception value
   */
  public final void doGet(WebContext context) throws BirdException {
    Element l = context.getRootElement().addElement("lang");

    // Each bundle key becomes an element name, so keys must be valid XML names.
    for (Enumeration e = Install.lang.getKeys(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();

      l.addElement(key).addText(Install.lang.getString(key));
    }
  }
}
