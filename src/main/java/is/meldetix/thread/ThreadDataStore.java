package is.meldetix.thread;

import java.util.Date;
import java.util.Vector;

/**
 * ThreadDataStore
 */
public interface ThreadDataStore
{
	/**
	 * Get datastore
	 */
	public Vector getThreads() throws Exception;
	
	/**
	 * Append to log
	 */
	public void appendLog(String name, String log) throws Exception;

	/**
	 * Set lastrun
	 */
	public void setLastRun(String name, Date date) throws Exception;
}
