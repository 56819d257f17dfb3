package is.meldetix.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/** The schedule rules of an item. */
public class ThreadItemTest
{
	/**
	 * 86,400,000 ms.
	 */
	private static final long DAY = 24L * 60L * 60L * 1000L;

	/**
	 * A store with no items that drops logs and last-run times.
	 */
	private static final ThreadDataStore NONE = new ThreadDataStore()
	{
		public Vector getThreads()
		{
			return new Vector();
		}

		public void appendLog(String name,String log)
		{
		}

		public void setLastRun(String name,Date date)
		{
		}
	};

	/** The runner of the items that are run here. */
	public static final class Job implements Runnable
	{
		public void run()
		{
		}
	}

	/**
	 * timeOfDay is ms since midnight UTC held as a Date; day is a weekday from 0 to 6.
	 */
	private static ThreadItem item(String run,long ms,long timeOfDay,int day)
	{
		ThreadData d = new ThreadData();
		d.name = run;
		d.classname = Job.class.getName();
		d.email = new Vector();
		d.sms = "";
		d.run = run;
		d.enabled = true;
		d.ms = ms;
		d.starttime = new Date(timeOfDay);
		d.day = day;
		d.prop = new Properties();
		ThreadItem item = new ThreadItem(NONE);
		item.update(d);
		return item;
	}

	/** Starts the item and waits until its run is over. */
	private static void runOnce(ThreadItem item) throws Exception
	{
		item.start();
		while(item.isRunning())
			Thread.sleep(10);
	}

	/** Time of day in ms, in the engine's reckoning (from midnight UTC). */
	private static long timeOfDay(long offset)
	{
		// currentTimeMillis() is far larger than any offset used here, so the result is never
		// negative; e.g. offset 3600000 gives one hour from now.
		return (System.currentTimeMillis() + offset) % DAY;
	}

	@Test
	public void onceRunsOnlyUntilItsFirstRun() throws Exception
	{
		ThreadItem item = item("ONCE",0,0,0);
		assertTrue(item.isReady());
		runOnce(item);
		// -1 means the item is not due again.
		assertEquals(-1,item.getSleepTime());
	}

	@Test
	public void intervalWaitsItsTimeAfterARun() throws Exception
	{
		ThreadItem interval = item("INTERVAL",5000,0,0);
		// A new INTERVAL item is due at once.
		assertEquals(0,interval.getSleepTime());
		runOnce(interval);
		// After a run it waits its 5000 ms, less the time taken since.
		assertTrue(interval.getSleepTime() > 4000 && interval.getSleepTime() <= 5000);
	}

	@Test
	public void dayRunsAtItsTimeOncePerDay() throws Exception
	{
		long s = item("DAY",0,timeOfDay(3600000),0).getSleepTime();
		assertTrue(s > 3599000 && s <= 3600000);
		// a time passed before the item was made waits for tomorrow
		s = item("DAY",0,timeOfDay(-3600000),0).getSleepTime();
		assertTrue(s > DAY - 3601000 && s <= DAY - 3600000);
		// a time passed since the item was made (or last ran) is due now, and then waits a day
		ThreadItem item = item("DAY",0,0,0);
		// The 20 ms pause puts the time 5 ms ago after the item was made.
		Thread.sleep(20);
		item.starttime = new Date(timeOfDay(-5));
		assertEquals(0,item.getSleepTime());
		runOnce(item);
		assertTrue(item.getSleepTime() > DAY - 1000);
	}

	@Test
	public void weekRunsOnItsDayAtItsTime() throws Exception
	{
		Calendar c = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 for Sunday, so this gives 0 to 6 with Sunday as 0.
		int today = c.get(Calendar.DAY_OF_WEEK) - 1;
		// later today: within the next minute (the time is kept to the minute)
		long s = item("WEEK",0,timeOfDay(60000),today).getSleepTime();
		assertTrue(s > 0 && s <= 60000);
		// earlier today: a week on
		s = item("WEEK",0,timeOfDay(-60000),today).getSleepTime();
		// Seven days less the minute already past, with up to a minute more lost to rounding to
		// the minute.
		assertTrue(s > 7 * DAY - 120000 && s <= 7 * DAY - 60000);
		// tomorrow at this minute
		s = item("WEEK",0,timeOfDay(0),(today + 1) % 7).getSleepTime();
		assertTrue(s > DAY - 60000 && s <= DAY);
	}

	@Test
	public void disabledOrOutsideItsDatesNeverRuns() throws Exception
	{
		ThreadItem item = item("INTERVAL",1000,0,0);
		item.enabled = false;
		assertEquals(-1,item.getSleepTime());
		item.enabled = true;
		item.stopdate = new Date(System.currentTimeMillis() - DAY);
		assertEquals(-1,item.getSleepTime());
		item.stopdate = null;
		item.startdate = new Date(System.currentTimeMillis() + DAY);
		assertEquals(-1,item.getSleepTime());
	}

	@Test
	public void failedStartLeavesTheItemIdle() throws Exception
	{
		ThreadItem item = item("INTERVAL",1000,0,0);
		// A store whose setLastRun always throws; update(item) gives it the schedule of item, and
		// the failed start must not leave it running.
		ThreadItem failing = new ThreadItem(new ThreadDataStore()
		{
			public Vector getThreads()
			{
				return new Vector();
			}

			public void appendLog(String name,String log)
			{
			}

			public void setLastRun(String name,Date date) throws Exception
			{
				throw new Exception("datastore down");
			}
		});
		failing.update(item);
		failing.start();
		assertFalse(failing.isRunning());
	}
}
