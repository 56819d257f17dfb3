package is.meldetix.datapump;

import java.io.PrintWriter;
import java.sql.SQLException;

/**
 <p>This Exception class is mainly meant for keeping a reference for the position of the Error.
This position is depending on the DataPump class and is used in case of Errors for data-processing
to give an error reference in the logfile like: [pos 122].</p>
<p>The error position is only for reference and can be anywhere in the data processed by DataPump,
for example in the Database or an InputStream or any other data source.</p>
 */
public class DataException extends Exception 
{
  private Exception wrappedException;
  private int position;


  public DataException(String msg) { super(msg); }
  /**
   * Keeps the cause so that printStackTrace can also print the wrapped trace.
   */
  public DataException(Exception e) { super(e.getMessage()); wrappedException = e; }
  public DataException(String msg, Exception e) { super(msg); wrappedException = e; }
  /**
   * Sets the position in one step instead of calling setPosition afterwards.
   */
  public DataException(Exception e, int pos) { super(e.getMessage()); this.wrappedException = e; this.position = pos; }


  /**
   * Set the position where this exception took place during data processing
   */
  public final void setPosition(int pos) 
  { 
    this.position = pos; 
  }
  
  
  /**
   * Always adds the position, so an exception with no position set reads like "msg [pos=0]".
   */
  public final String getMessage()
  {
    return super.getMessage() + " [pos="+position+"]";
  }
  
  
  private static final void printStackTraceEx(Exception e, PrintWriter out)
  {
    if (out == null)
      e.printStackTrace();
    else
      e.printStackTrace(out);
  }


  
  /**
   * Prints this trace, then the wrapped one, so both show up in a single log entry.
   */
  private final void printStackTraceEx(PrintWriter out)
  {
    if (out == null)
      super.printStackTrace();
    else
      super.printStackTrace(out);
    if (wrappedException != null) {
      printStackTraceEx(wrappedException, out); 
      
      // Let's make sure to write out the entire SQLException
      if (wrappedException instanceof SQLException) {
        SQLException s = (SQLException) wrappedException;
        // An SQLException can chain further exceptions that its own trace does not show, so each
        // one is printed in turn.
        s = s.getNextException();
        while (s != null) {
          printStackTraceEx(s, out); 
          s = s.getNextException();
        }
      }
    }
  }
  

  public void printStackTrace() { printStackTraceEx((PrintWriter) null); }
  public void printStackTrace(PrintWriter out) { printStackTraceEx(out); }
}
