package is.meldetix.thread;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * ThreadEngine
 */
final class ThreadEngine implements Runnable
{
	private Thread thread;
	private Vector threads;
	private boolean running;

	ThreadDataStore ds;
	final Properties param;

	/**
	 * Constructor
	 */
	public ThreadEngine()
	{
		threads = new Vector();
		param = new Properties();
	}
	
	/**
	 * Get ThreadData by name
	 */
	private final ThreadData getThreadDataByName(Vector v, String name)
	{
		Enumeration e = v.elements();
		while (e.hasMoreElements())
		{
			ThreadData item = (ThreadData) e.nextElement();
			if (name.equals(item.getName()))
				return item;
		}
		return null;
	}

	/**
	 * Refresh
	 */
	final void refresh()
	{
		try
		{
			// Items are matched by name, so an item keeps its lastrun and runner across a refresh;
			// a missing name stops the item and drops it.
			Vector v1 = threads;
			Vector v2 = ds.getThreads();
			Vector v3 = new Vector();

			// Match threads to database
			Enumeration e = v1.elements();
			while(e.hasMoreElements())
			{
				ThreadItem item1 = (ThreadItem) e.nextElement();

				// Check if still existing
				ThreadData item2 = getThreadDataByName(v2, item1.getName());
				if (item2 == null)
				{
					// Thread is gone, stop
					item1.stop();
				}
				else
				{
					// Thread is in database, update
					item1.update(item2);
					// Remove from incoming list
					v2.removeElement(item2);
					// Move to new vector
					v3.addElement(item1);
				}
			}

			// Add new items to thread list
			e = v2.elements();
			while(e.hasMoreElements())
			{
				ThreadItem item = new ThreadItem(ds);
				item.update((ThreadData) e.nextElement());
				v3.addElement(item);
			}

			// Replace old thread vector with new one
			threads = v3;

			// Wake up thread
			if (thread != null)
				thread.interrupt();

		}
		catch (Exception e)
		{
			// A failing datastore leaves the current item list unchanged.
			e.printStackTrace();
		}
	}

	/**
	 * Start Threads
	 */
	void start()
	{
		// Stop engine
		stop();

		// refresh threads
		refresh();

		// Create thread and start
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Stop engine
	 */
	void stop()
	{
		running = false;

		if (thread != null)
		{
			thread.interrupt();
			thread = null;
		}
	}

	/**
	 * Run
	 */
	public void run()
	{
		// The loop and stop() share this flag without synchronization.
		running = true;
		while(running)
		{
			// Run threads if sleeptime is equal to 0
			runThreads();

			// Sleep
			long min = getMinTime(); 
			try
			{
				// An empty list gives a 24 hour sleep; refresh or stop interrupts it early.
				if (min >= 0L)
					Thread.sleep(min);
			}
			catch (InterruptedException e) { }
		}
		stopThreads();
	}

	/**
	 * Get min Sleeptime
	 */
	private final long getMinTime()
	{
		// Default 24 hours
		long min = 86400000L;

		// Check from threads
		Enumeration e = threads.elements();
		while(e.hasMoreElements())
		{
			ThreadItem item = (ThreadItem) e.nextElement();
			long time = item.getSleepTime();
			
			// -1 marks items that will never run, so they never shorten the sleep.
			if (time != -1 && time < min)
				min = time;
		}
	
		return min;
	}

	/**
	 * Run Threads
	 */
	private final void runThreads()
	{
		Enumeration e = threads.elements();
		while(e.hasMoreElements())
		{
			ThreadItem item = (ThreadItem) e.nextElement();
			if (item.isReady())
				item.start();
		}
	}
	
	/**
	 * Stop Threads
	 */
	private final void stopThreads()
	{
		Enumeration e = threads.elements();
		while(e.hasMoreElements())
		{
			ThreadItem item = (ThreadItem) e.nextElement();
			item.stop();
		}
	}

	/**
	 * Find ThreadItem
	 */
	final ThreadItem findItem(Object o)
	{
		Enumeration e = threads.elements();
		while(e.hasMoreElements())
		{
			ThreadItem item = (ThreadItem) e.nextElement();
			// Matches either the item itself or its runner instance, so running code can pass this
			// to find its context.
			if (item == o)
				return item;
			if (item.runner == o)
				return item;
		}
		return null;
	}

	/**
	 * Find ThreadItem
	 */
	final ThreadItem findItemByName(String name)
	{
		Enumeration e = threads.elements();
		while(e.hasMoreElements())
		{
			ThreadItem item = (ThreadItem) e.nextElement();
			// Throws if an item has a null name.
			if (item.getName().equalsIgnoreCase(name))
				return item;
		}
		return null;
	}
}
