/*
 * Edit form for bird_list rows, covering name, type, template, sort order and display options.
 * doXML offers a fixed set of date patterns, each shown with the current date formatted in it.
 * doSave clears the database cache after the normal save.
 */
package is.meldetix.bird.client;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.Field;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.core.WebBirdForm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.dom4j.Element;

public final class WebList extends WebBirdForm
{
  /**
   * SimpleDateFormat patterns the form offers; each pattern itself is sent as the value.
   */
  private static final Vector formats = new Vector();
  static
  {
    formats.addElement("d.M.yyyy");
    formats.addElement("d. MMMM yyyy");
    formats.addElement("EEEE d. MMMM");
  }
  
  public WebList()
  {
    setTable("bird_list");
    setRedirect("bird:lists");
    add(new Field("name", true));
    add(new Field("type"));
    add(new Field("template"));
    add(new Field("sort"));
    add(new Field("direction"));
    add(new Field("showdesc", Field.BOOLEAN));
    add(new Field("showdate", Field.BOOLEAN));
    add(new Field("showbody", Field.BOOLEAN));
    add(new Field("dateformat"));
    add(new Field("datetype"));
  }
  
  @Override
  protected final void doXML(WebContext context, Form data) throws BirdException
  {
    super.doXML(context, data);
    Element d = context.getRootElement().addElement("bird_dateformat");
    Date date = new Date();
    Enumeration e = formats.elements();
    while (e.hasMoreElements())
    {
      String format = (String) e.nextElement();
      Element r = d.addElement("format");
      r.addElement("value").addText(format);
      // Formatting the current date with each pattern gives the user a sample; month and day names
      // follow the default locale.
      SimpleDateFormat sf = new SimpleDateFormat(format);
      r.addElement("name").addText(sf.format(date));
    }
  }
  
  @Override
  public final void doSave(WebContext context, Form data) throws BirdException
  {
    super.doSave(context, data);
    BirdDatabase db = context.getSession().getDatabase();
    // Cleared only after super.doSave has written the row.
    db.clearCache();
  }

}
