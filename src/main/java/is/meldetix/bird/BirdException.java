package is.meldetix.bird;

import is.meldetix.util.WrappedException;

/**
 * This is the base exception class for the Bird package.
 *
 */

public final class BirdException extends WrappedException
{
	/**
	 * Keeps the message together with the wrapped cause.
	 */
	public BirdException(String message, Exception exception) {
		super(message,exception);
	}
	public BirdException(String message) {
		super(message);
	}
	public BirdException(Exception exception) {
		super(exception);
	}
}
