/*
 * Lets a job reach its properties, name and log, and control whether it runs.
 */
package is.meldetix.thread;

import is.meldetix.log.Log;

import java.util.Properties;

public interface ThreadContext
{
	public Properties getProperties();
	public String getName();
	public Log getLog();
	public void start();
	public void stop();
	public boolean isRunning();
}
