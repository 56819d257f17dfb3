package is.meldetix.bird.thread;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.bird.core.BirdUtil;
import is.meldetix.net.QueryString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.dom4j.Element;

/**
 * The <code>WebLog</code> is part of the Schedule Manager component for Bird. It shows and clears the log of a thread.
 */
public class WebLog extends WebElementBase {
  /**
   * Shows the log, or clears it when the query string contains "clear"
   * @param context WebContext
   * @throws BirdException exception value
   */
  public final void doGet(WebContext context) throws BirdException {
    Connection dc = (Connection) context.getAttribute("bird.connection");
    QueryString qs = new QueryString(context.getRequest().getQueryString());
    String id = qs.get("id");

    // Any "clear" parameter empties the log and returns to the list instead of showing it.
    if (qs.contains("clear")) {
      doClear(dc, id);
      context.setRedirectPage("bird:threadlist");
    } else
      doShow(context, dc, id);
  }

  /**
   * Adds the name and log of the thread to the page
   * @param context WebContext
   * @param dc Connection
   * @param id String
   * @throws BirdException exception value
   */
  public final void doShow(WebContext context, Connection dc, String id) throws BirdException {
    try {
      Element root = context.getRootElement();
      Element e = root.addElement("bird_log");

      e.addElement("id").addText(id);

      PreparedStatement stmt = dc.prepareStatement("select name,log from bird_thread where id=?");

      stmt.setString(1, id);

      ResultSet rd = stmt.executeQuery();

      try {
        if (rd.next()) {
          e.addElement("name").addText(rd.getString(1));

          String log = rd.getString(2);

          if (log != null) {
            // Control characters \002 and \000 are replaced by spaces because XML text cannot hold
            // them.
            log = log.replace('\002', ' ');
            log = log.replace('\000', ' ');

            e.addElement("log").addText(log);
          }
        }
      } finally {
        rd.close();
        stmt.close();
      }
    } catch (SQLException e) {
      throw new BirdException(e);
    }
  }

  /**
   * Empties the log of the thread
   * @param dc Connection
   * @param id String
   * @throws BirdException exception value
   */
  public final void doClear(Connection dc, String id) throws BirdException {
    Hashtable h = new Hashtable();

    h.put("log", "");

    Hashtable key = new Hashtable();

    key.put("id", id);
    BirdUtil.update(dc, "bird_thread", h, key);
  }
}
