/*
 * Implements every Log method but discards messages: all the shorthand methods route to log, which
 * is empty here, so a subclass overrides log alone. Level and name are only stored.
 */
package is.meldetix.log;

public class NullLog
implements Log {
  /**
   * Defaults to 0, which is DEBUG, so nothing is filtered until setLevel is called.
   */
  protected int log_level;
  protected String name;

  public final static int getLogLevel(String s) {
    // Matches case-insensitively against Log.names: "warn" gives 2, and an unknown name falls back
    // to DEBUG.
    s = s.toUpperCase();
    for (int i=0;i<Log.names.length;i++) {
      if (Log.names[i].equals(s)) return i;
    }
    return Log.DEBUG;
  }

  public void log(int level, String msg, Exception e) { }

  public final void error(String msg) {
    log(ERROR, msg, null);
  }

  public final void error(String msg, Exception e) {
    log(ERROR, msg, e);
  }

  public final void error(Exception e) {
    log(ERROR, e.getMessage(), e);
  }

  public final void info(String msg) {
    log(INFO, msg, null);
  }

  public final void warn(String msg) {
    log(WARN, msg, null);
  }

  public final void warn(String msg, Exception e) {
    log(WARN, msg, e);
  }

  public final void debug(String msg) {
    log(DEBUG, msg, null);
  }

  public final void setLevel(int level) {
    log_level = level;
  }

  public final int getLevel() {
    return log_level;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final String getName() {
    return name;
  }
}
