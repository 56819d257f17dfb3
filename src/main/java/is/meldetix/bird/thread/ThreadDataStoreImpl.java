package is.meldetix.bird.thread;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.thread.ThreadData;
import is.meldetix.thread.ThreadDataStore;
import is.meldetix.util.PropertiesEx;
import is.meldetix.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * ThreadDataStoreImpl is implementation of ThreadDataStore.
 */
final class ThreadDataStoreImpl implements ThreadDataStore {
  private BirdDatabase ds;

  /**
   * The <code>MAX_LOG_SIZE</code> constant. It defines the max size of the log.
   */
  private static final int MAX_LOG_SIZE = 32768;

  /**
   * Constructor
   * @param ds BirdDatabase
   */
  ThreadDataStoreImpl(BirdDatabase ds) {
    this.ds = ds;
  }

  /**
   * Get thread information
   * @throws Exception the exception value
   * @return Vector array of <code>ThreadData</code> values
   */
  public final Vector getThreads() throws Exception {
    Vector v = new Vector();
    Connection dc = ds.connect();

    try {
      PreparedStatement stmt = dc.prepareStatement("select name,classname,enabled,run,start," +
          "seconds,minutes,hours,loglevel,logconsole," +
          "sms,email,parameters,type,datapump," +
          "mailserver,mailresult,day " +
          "from bird_thread");

      ResultSet rd = stmt.executeQuery();

      try {
        while (rd.next()) {
          ThreadData item = new ThreadData();

          item.setName(rd.getString(1));
          item.setClassName(rd.getString(2));
          item.setEnabled("1".equals(rd.getString(3)));
          item.setRun(rd.getString(4));
          item.setStartTime(rd.getTime(5));

          // Period in milliseconds: seconds, minutes and hours add up, e.g. 30 s, 10 min, 1 h
          // gives 30000 + 600000 + 3600000 = 4230000. Each product is computed in long, so 720
          // hours do not overflow.
          long ms = rd.getInt(6) * 1000L;

          ms += rd.getInt(7) * 60 * 1000L;
          ms += rd.getInt(8) * 60 * 60 * 1000L;

          item.setTime(ms);

          item.setLogLevel(rd.getInt(9));
          item.setLogConsole("1".equals(rd.getString(10)));
          item.setSMS(rd.getString(11));
          // The email column holds one address per line, separated by CRLF.
          item.setEmail(Util.split(rd.getString(12), "\r\n"));

          Properties props = new PropertiesEx(rd.getString(13));

          item.setProperties(props);

          String type = rd.getString(14);
          String datapump = rd.getString(15);

          if (datapump == null)
            datapump = "";

          // DATAPUMP and READER rows ignore the stored classname; the fixed runner class gets the
          // datapump column as its "name" property. Any other type keeps the stored classname.
          if ("DATAPUMP".equals(type)) {
            item.setClassName("is.meldetix.bird.datapump.DataPump");
            props.put("name", datapump);
            item.setProperties(props);
          } else if ("READER".equals(type)) {
            item.setClassName("is.meldetix.bird.gdr.ReaderThread");
            props.put("name", datapump);
            item.setProperties(props);
          }

          item.setMailServer(rd.getString(16));

          String mr = rd.getString(17);

          if (mr == null)
            mr = "";
          item.setMailResult(mr.equals("1"));
          item.setDay(rd.getInt(18));

          v.addElement(item);
        }
      } finally {
        rd.close();
        stmt.close();
      }
    } finally {
      dc.close();
    }
    return v;
  }

  /**
   * Set last time executed
   * @param name String
   * @param date Date
   * @throws Exception exception value
   */
  public final void setLastRun(String name, Date date) throws Exception {
    Connection dc = ds.connect();

    try {
      PreparedStatement stmt = dc.prepareStatement("update bird_thread set lastrun=? where name=?");

      stmt.setTimestamp(1, new Timestamp(date.getTime()));
      stmt.setString(2, name);
      stmt.executeUpdate();
      stmt.close();
    } finally {
      dc.close();
    }
  }

  /**
   * Append log
   * @param name String
   * @param log String
   * @throws Exception exception value
   */
  public final void appendLog(String name, String log) throws Exception {
    Connection dc = ds.connect();

    try {
      String s = "";
      PreparedStatement stmt = dc.prepareStatement("select log from bird_thread where name=?");

      stmt.setString(1, name);

      ResultSet rs = stmt.executeQuery();

      if (rs.next())
        s = rs.getString(1);
      if (s == null)
        s = "";

      // New text is appended at the end, so trimming from the front drops the oldest output first.
      s += log;
      if (s.length() > MAX_LOG_SIZE) {
        // drop the oldest lines until the log fits
        while (s.length() > MAX_LOG_SIZE) {
          int pos = s.indexOf('\n');

          // With no newline left, the last MAX_LOG_SIZE characters are kept, e.g. a
          // 40000-character single line keeps characters 7232 onward.
          if (pos < 0) {
            s = s.substring(s.length() - MAX_LOG_SIZE);
            break;
          }
          s = s.substring(pos + 1);
        }
      }
      rs.close();
      stmt.close();
      stmt = dc.prepareStatement("update bird_thread set log=? where name=?");
      stmt.setString(1, s);
      stmt.setString(2, name);
      stmt.executeUpdate();
      stmt.close();
    } finally {
      dc.close();
    }
  }
}
