/*
 * Keeps an optional inner exception and prints it after its own stack trace. Both printStackTrace
 * overrides go through one helper, where a null writer means standard error; for an SQLException
 * it also prints each exception chained by getNextException.
 */
package is.meldetix.util;

import java.sql.SQLException;

/**
 * Exception that wraps another exception and prints its stack trace too.
 */
public class WrappedException extends Exception {
	/**
	 * Stays null when built with only a message, so nothing extra is printed.
	 */
	private Exception exception;

	public WrappedException(String message, Exception exception) {
		super(message);
		this.exception = exception;
	}
	public WrappedException(String message) {
		super(message);
	}
	public WrappedException(Exception exception) {
		super(exception.getMessage());
		this.exception = exception;
	}
	private final static void printStackTraceEx(Exception e, java.io.PrintWriter out) {
		if (out == null)
			e.printStackTrace();
		else
			e.printStackTrace(out);
	}
	private final void printStackTraceEx(java.io.PrintWriter out) {
		if (out == null)
			super.printStackTrace();
		else
			super.printStackTrace(out);
		if (exception != null) {
			printStackTraceEx(exception, out);
			if (exception instanceof SQLException) {
				SQLException s = (SQLException)exception;
				// Starts at the next exception because the first was printed just above.
				s = s.getNextException();
				while (s != null) {
					printStackTraceEx(s, out);
					s = s.getNextException();
				}
			}
		}
	}
	@Override
	public final void printStackTrace() {
		printStackTraceEx(null);
	}
	@Override
	public final void printStackTrace(java.io.PrintWriter out) {
		printStackTraceEx(out);
	}
}
