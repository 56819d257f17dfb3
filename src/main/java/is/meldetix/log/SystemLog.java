/*
 * Formats each log entry and writes it to the console through the println, printStackTrace and
 * flush hooks, which FileLog overrides.
 */
package is.meldetix.log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemLog
extends NullLog {
  private static final DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

  protected void println(String msg) {
    System.out.println(msg);
  }

  protected void printStackTrace(Exception e) {
    e.printStackTrace();
  }

  protected void flush() { }

  public void log(int level, String msg, Exception e) {
    // Drops entries below the threshold: with level WARN (2), INFO (1) is skipped. A level above 3
    // has no name and would throw.
    if (log_level > level) return;
    StringBuffer s = new StringBuffer(128);
    s.append(df.format(new Date())); s.append(' ');
    s.append(names[level]); s.append(' ');
    // The output looks like "<timestamp> INFO [name] msg", and the bracketed part is left out for
    // a null or empty name.
    if (name != null && !name.equals("")) {
      s.append('['); s.append(name); s.append("] ");
    }
    s.append(msg);
    println(s.toString());
    if (e != null) printStackTrace(e);
    flush();
  }
}
