/*
 * Static front to one shared ThreadEngine. setDataStore must come first, because start and refresh
 * read the datastore. start stops and restarts the engine, refresh matches jobs against the
 * datastore, and getContext finds a job by its item or its runner object.
 */
package is.meldetix.thread;

import java.util.Properties;

/**
 * Threadmanager
 */
public final class ThreadManager
{
	/**
	 * Supress constructor
	 */
	private ThreadManager()
	{
	}

	/**
	 * Engine
	 */
	private static ThreadEngine engine = new ThreadEngine();

	/**
	 * Set DataStore
	 */
	public static final void setDataStore(ThreadDataStore ds)
	{
		engine.ds = ds;
	}

	/**
	 * Start engine
	 */
	public static final void start()
	{
		engine.start();
	}

	/**
	 * Stop engine
	 */
	public static final void stop()
	{
		engine.stop();
	}

	/**
	 * Refresh
	 */
	public static final void refresh()
	{
		engine.refresh();
	}

	/**
	 * Get Properties
	 */
	public static final Properties getProperties()
	{
		return engine.param;
	}

	/**
	 * Get Thread
	 */
	public static final ThreadContext getContext(Object obj)
	{
		return engine.findItem(obj);
	}

	/**
	 * Get Thread
	 */
	public static final ThreadContext getContextByName(String name)
	{
		return engine.findItemByName(name);
	}
}
