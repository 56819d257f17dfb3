package is.meldetix.bird.thread;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.Field;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.core.BirdUtil;
import is.meldetix.bird.core.WebBirdForm;
import is.meldetix.thread.ThreadContext;
import is.meldetix.thread.ThreadManager;
import is.meldetix.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;

import net.gopro.gdr.Reader;
import net.gopro.gdr.Router;

import org.dom4j.Element;

/**
 * The <code>WebThread</code> is part of the Schedule Manager component for Bird. It is the form for editing a thread.
 */
public final class WebThread extends WebBirdForm {

  /**
   * Constructs WebThread()
   */
  public WebThread() {
    setTable("bird_thread");
    setRedirect("bird:threadlist");
    add(new Field("name", true));
    add(new Field("classname"));
    add(new Field("type"));
    add(new Field("datapump"));
    add(new Field("run"));
    add(new Field("loglevel"));
    add(new Field("email"));
    add(new Field("sms"));
    add(new Field("parameters"));
    add(new Field("enabled", Field.BOOLEAN));
    add(new Field("mailserver"));
    add(new Field("logconsole", Field.BOOLEAN));
    add(new Field("mailresult", Field.BOOLEAN));
    add(new Field("start", Field.TIME));
    add(new Field("startdate", Field.DATE));
    add(new Field("enddate", Field.DATE));
    add(new Field("hours", Field.INTEGER));
    add(new Field("minutes", Field.INTEGER));
    add(new Field("seconds", Field.INTEGER));
    add(new Field("day", Field.INTEGER));
  }

  /**
   * Delete action
   * @param context WebContext
   * @param data Form
   * @throws BirdException exception value
   */
  public final void doDelete(WebContext context, Form data) throws BirdException {
    super.doDelete(context, data);

    ThreadManager.refresh();
  }

  /**
   * Actions
   * @param context WebContext
   * @param data Form
   * @throws BirdException exception value
   */
  public final void doAction(WebContext context, Form data) throws BirdException {
    try {
      String action = data.getAction();

      if (action.equals("run") || action.equals("stop")) {
        Connection dc = (Connection) context.getAttribute("bird.connection");
        PreparedStatement stmt = dc.prepareStatement("select name from bird_thread where id=?");

        stmt.setString(1, data.getID());

        ResultSet rs = stmt.executeQuery();
        String name = "";
        if (rs.next())
          name = rs.getString(1);

        // The running context is looked up by the name stored in the row, so the name is the link
        // between the table and ThreadManager.
        ThreadContext tc = ThreadManager.getContextByName(name);

        if (tc == null) {
          // No row with this id, or one the manager has not read: nothing to run or stop
        } else if (action.equals("run"))
          tc.start();
        else {
          tc.stop();
          try {
            // A short pause after stop gives the thread time to end before the redirected list
            // shows its running state.
            Thread.sleep(100L);
          } catch (InterruptedException ignore) {
          }
        }

        context.setRedirectPage(redirect);
      }
    } catch (SQLException e) {
      throw new BirdException(e);
    }
  }

  /**
   * XML data for the View action
   * @param context WebContext
   * @param data Form
   * @throws BirdException exception value
   */
  protected void doXML(WebContext context, Form data) throws BirdException {
    Element root = context.getRootElement();

    super.doXML(context, data);

    try {
      Hashtable h = new Hashtable();

      h.put("type", "DATAPUMP");
      // The data pump list is optional; a failure here still leaves the rest of the form data.
      BirdUtil.view_generateXML(context, "name", "bird_datapump", h);
    } catch (BirdException ignore) {
    }

    Element r = root.addElement("days");
    String[] days = Util.getWeekdays();

    for (int i = 0; i < days.length; i++)
      r.addElement("name").addText(days[i]);

    r = root.addElement("bird_reader");

    boolean found = false;
    try
    {
      // The reader component is optional; the reader list is filled only when its Install class is
      // on the classpath.
      Class.forName ("is.meldetix.bird.gdr.Install");
      found = true;
    }
    catch (ClassNotFoundException ignore)
    {
    }

    if (found)
    {
      Iterator routers = is.meldetix.bird.gdr.Install.getRouters().iterator();
      while (routers.hasNext())
      {
        Router router = (Router)routers.next();
        Iterator readers = router.getReaders().getReaderList().iterator();
        while (readers.hasNext())
        {
          Reader reader = (Reader)readers.next();
          Element item = r.addElement("bird_reader");
          // Entries are "router:reader", the value a READER thread stores in the datapump column.
          item.addElement("name").addText(router.getName() + ':' + reader.getName());
        }
      }
    }
  }

  /**
   * querySave
   * @param context WebContext
   * @param data Form
   * @throws BirdException exception value
   * @return boolean value
   */
  public final boolean querySave(WebContext context, Form data) throws BirdException {
    if (!super.querySave(context, data))
      return false;

    String type = data.getString("type");
    String classname = data.getString("classname");

    try {
      if (type.equals("CUSTOM"))
        Class.forName(classname).newInstance();
    } catch (Exception e) {
      data.setError("classname");
      return false;
    }

    return true;
  }

  /**
   * Save action
   * @param context WebContext
   * @param data Form
   * @throws BirdException exception value
   */
  public final void doSave(WebContext context, Form data) throws BirdException {
    String type = data.getString("type");

    // For READER threads the chosen reader goes into the datapump column; "reader" is removed
    // since bird_thread has no such column.
    if (type.equals("READER"))
      data.put("datapump", data.getString("reader"));
    data.remove("reader");
    super.doSave(context, data);
    // Refresh after save and delete so the manager picks up the changed schedule.
    ThreadManager.refresh();
  }

  /**
   * Create new thread. Set default values.
   * @param context WebContext
   * @param data Form
   * @throws BirdException exception value
   * @return boolean value
   */
  public final boolean queryOpen(WebContext context, Form data) throws BirdException {
    super.queryOpen(context, data);

    if (data.isCreate()) {
      data.put("enabled", "1");
      data.put("logconsole", "1");
      data.put("minutes", 10);
      // New threads start with a 10 minute period and the start time from Util.getTime(2, 0).
      data.put("start", Util.getTime(2, 0));
      data.put("loglevel", "1");
      data.put("type", "DATAPUMP");
    }
    return true;
  }
}
