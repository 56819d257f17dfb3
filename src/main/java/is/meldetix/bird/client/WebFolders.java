/*
 * Adds a folders element to the response XML and fills it through WebEditPage.doFolders, starting
 * at the top level with an empty parent id and name.
 */
package is.meldetix.bird.client;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;

import java.sql.Connection;

import org.dom4j.Element;

public class WebFolders extends WebElementBase
{
  public final void doGet( WebContext context) throws BirdException
  {
		Element root = context.getRootElement();
    Connection dc = (Connection) context.getAttribute("bird.connection");
    Element folders = root.addElement("folders");
    WebEditPage.doFolders(context, dc, folders, "", "");
  }
}
