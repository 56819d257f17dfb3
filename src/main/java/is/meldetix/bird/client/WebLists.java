/*
 * Writes an XML view of bird_list with the id and name columns, ordered by name.
 */
package is.meldetix.bird.client;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.bird.core.BirdUtil;

public final class WebLists extends WebElementBase
{
  public final void doGet( WebContext context) throws BirdException
  { 
  	BirdUtil.view_generateXML(context, "id,name", "bird_list", null, "name");	
  }
}
