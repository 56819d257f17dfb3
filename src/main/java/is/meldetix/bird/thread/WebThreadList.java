/*
 * Builds the thread list page. doGet reads name, server, enabled, id and lastrun from every
 * bird_thread row in name order over the request's shared connection, and writes each row as a
 * bird_thread element under bird_view. Columns are read by position in the same order as the
 * fields string. Dates are shortened, and null or empty values add no child element. For each row
 * whose name ThreadManager knows, an isrunning flag of 1 or 0 is added, joining the stored
 * schedule with the manager's live state.
 */
package is.meldetix.bird.thread;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.thread.ThreadContext;
import is.meldetix.thread.ThreadManager;
import is.meldetix.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.dom4j.Element;

/**
 * The <code>WebThreadList</code> is part of Schedule Manager component for Bird. It lists the threads.
 */
public final class WebThreadList extends WebElementBase {

  /**
   * Generate data for the given element
   * @param context is the WebContext object
   * @throws BirdException if the threads can not be read
   */
  public final void doGet(WebContext context) throws BirdException {
    try {
      Connection dc = (Connection) context.getAttribute("bird.connection");
      Element root = context.getRootElement().addElement("bird_view");
      String table = "bird_thread";
      String fields = "name,server,enabled,id,lastrun";
      PreparedStatement stmt = dc.prepareStatement("select " + fields + " from " + table + " order by name");
      ResultSet rd = stmt.executeQuery();

      try {
        while (rd.next()) {
          // i is the JDBC column index and advances with the tokenizer, so fields and the select
          // list must keep the same order; for example, lastrun is token 5 and column 5.
          int i = 1;
          Enumeration e = new StringTokenizer(fields, ",");
          String name = null;
          Element item = root.addElement(table);

          while (e.hasMoreElements()) {
            String column = (String) e.nextElement();
            Object value = rd.getObject(i++);
            String text = null;

            // lastrun arrives as a Timestamp, which is a Date, and is formatted short before it is
            // turned into text.
            if (value instanceof Date) {
              value = Util.dateTimeToShort((Date) value);
            }
            if (value != null) {
              text = value.toString();
              if (!text.equals(""))
                item.addElement(column).addText(text);
            }
            // name keeps the raw text, which may be null when the column is null, and is used for
            // the ThreadManager lookup below.
            if (column.equals("name"))
              name = text;
          }
          ThreadContext tc = ThreadManager.getContextByName(name);

          if (tc != null)
            item.addElement("isrunning").addText(tc.isRunning() ? "1" : "0");
        }
      } finally {
        // Only the result set and statement are closed here; the connection belongs to the
        // context.
        rd.close();
        stmt.close();
      }
    } catch (SQLException e) {
      throw new BirdException(e);
    }
  }
}
