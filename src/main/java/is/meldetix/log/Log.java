/*
 * Declares the logging contract: four severity levels numbered 0 to 3 with matching display names,
 * a general log call, a shorthand method per level, and a threshold level and a name for the
 * logger.
 */
package is.meldetix.log;

public interface Log {
  /** Debug logging */
  public static final int DEBUG = 0;
  /** Info logging */
  public static final int INFO  = 1;
  /** Warnings logging */
  public static final int WARN  = 2;
  /** Error logging */
  public static final int ERROR = 3;

  /**
   * Indexed by the level constants, so names[WARN] is "WARN"; the order here must match the
   * numbers.
   */
  public static final String[] names = {"DEBUG", "INFO", "WARN", "ERROR"};

  public abstract
  void log(int level, String msg, Exception e);

  public abstract
  void error(String msg);

  public abstract
  void error(String msg, Exception e);

  public abstract
  void error(Exception e);

  public abstract
  void info(String msg);

  public abstract
  void warn(String msg);

  public abstract
  void warn(String msg, Exception e);

  public abstract
  void debug(String msg);

  public abstract
  void setLevel(int level);

  public abstract
  int getLevel();

  public abstract
  void setName(String name);

  public abstract
  String getName();
}
