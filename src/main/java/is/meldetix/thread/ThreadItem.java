/*
 * Each instance is one scheduled job, fed by ThreadEngine through update and polled through
 * getSleepTime and isReady. start creates the job's Runnable once from classname, records the
 * start time in the datastore and runs the job on a new thread. That thread logs start and stop,
 * mails the collected result and writes the log to the datastore. The item is also the job's
 * ThreadContext and Log, so messages from the job fill both buffers, and errors also trigger mail
 * and SMS notices.
 */
package is.meldetix.thread;

import is.meldetix.log.Log;
import is.meldetix.net.SMS;
import is.meldetix.net.SMTP;
import is.meldetix.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

/**
 * Thread
 */
final class ThreadItem extends ThreadData implements Runnable, ThreadContext, Log
{
	/**
	 * 86,400,000 ms; used to move a daily run that has already passed to the same time tomorrow.
	 */
	private static final long DAY = 24L * 60L * 60L * 1000L;

	private static boolean INITIAL_RUN = true;
	private static final String FROM_ADDRESS = "ScheduleManager@mail.example";
	private static final String FROM_NAME = "Schedule Manager";
	
	/**
	 * Start time of the last run in ms; 0 means never started.
	 */
	private long lastrun;
	/**
	 * Non-null only while the job runs; run clears it, and isReady and isRunning depend on that.
	 */
	private Thread thread;
	private final StringBuffer log = new StringBuffer(1024);
	/**
	 * Everything logged since the last start; cleared in start and mailed by sendResult.
	 */
	private final StringBuffer result = new StringBuffer(1024);
	/**
	 * Stands in for lastrun in DAY and WEEK scheduling, so a job created after today's run time
	 * waits for the next one.
	 */
	private Date createdate;

	private ThreadDataStore ds;
	private int log_counter;
	/**
	 * Job instance, created once and reused for later runs; ThreadEngine.findItem also matches on
	 * it.
	 */
	Runnable runner;

	/**
	 * Constructor
	 */
	public ThreadItem(ThreadDataStore ds)
	{
		// Set datastore buffer
		this.ds = ds;
		createdate = new Date();
	}

	/**
	 * Set parameter
	 */
	public final void setParameter(String name, String value)
	{
		// prop is the same object as in the last ThreadData passed to update, so the value stays
		// only until the next update replaces it.
		prop.put(name, value);
	}

	/**
	 * Update
	 */
	final void update(ThreadData item)
	{
		// Copies only the configured fields; lastrun, thread, runner and the buffers are kept, so
		// a refresh does not reset the schedule or a running job.
		server = item.server;
		name = item.name;
		classname = item.classname;
		log_level = item.log_level;
		log_console = item.log_console;
		mailresult = item.mailresult;
		email = item.email;
		sms = item.sms;
		enabled = item.enabled;
		run = item.run;
		ms = item.ms;
		starttime = item.starttime;
		startdate = item.startdate;
		stopdate = item.stopdate;
		prop = item.prop;
		mailserver = item.mailserver;
		day = item.day;
	}

	/**
	 * isReady
	 */
	final boolean isReady()
	{
		// A job that is still running from its last trigger is not started again.
		return (thread == null && getSleepTime() == 0);
	}

	/**
	 * isRunning
	 */
	public final boolean isRunning()
	{
		return (thread != null);
	}

	/**
	 * Get sleeptime, -1 means never
	 */
	final long getSleepTime()
	{
		// Check Enabled
		if (!enabled)
			return -1;

		Date now = new Date();
 
		// Check stop/start time
		if (stopdate != null && stopdate.before(now))
			return -1;
			
		if (startdate != null && startdate.after(now))
			return -1;

		// Once
		if (run.equals("ONCE") || run.equals("STARTUP"))
		{
			// Run only once, report not ready
			if (lastrun != 0)
				return -1;
		}
		// Every minute or interval, report time left until next run
		else if (run.equals("MINUTE") || run.equals("INTERVAL"))
		{
			// Example: ms 60000 and the last run 45000 ms ago give 15000 ms left; if overdue, or
			// never run (lastrun 0), the result is 0.
			long t = now.getTime() - lastrun;
			t = ms - t;
			if (t < 0)
				t = 0;
			return t;
		}
		// Daily
		else if (run.equals("DAY"))
		{
			// If no starttime, report immediate
			if (starttime == null)
				return 0;

			// Generate actual rundate
			Date rundate = new Date(Util.getDateOnly(now).getTime() + starttime.getTime());

			// Time of last run, or creation if never run
			Date checkdate = createdate;
			// starttime is added to today's date as an offset from midnight.
			if (lastrun != 0)
				checkdate = new Date(lastrun);

			// should we have been run already?
			if (checkdate.before(rundate) && (now.after(rundate) || now.equals(rundate)))
				return 0;

			// No, generate time left
			long s = rundate.getTime() - now.getTime();
			// Example: starttime 2h and a run already made today at 02:00; at 03:00 s is
			// -3,600,000, plus DAY gives 82,800,000 (23h).
			if (s < 0)
				s += DAY;
			if (s < 0)
				s = 0;
			return s;
		}
		else if (run.equals("WEEK"))
		{
			// Must have starttime
			if (starttime != null)
			{
				// WEEK needs starttime; without it control falls through to the default 0.
				Calendar c = Calendar.getInstance();
				c.setTime(now);

				long time = starttime.getTime();
				// Example: 8,100,000 ms is 135 minutes, so hour 2 and minute 15; seconds are
				// dropped.
				int minutes = (int) (time / (60L * 1000L));
				int hours = minutes / 60;
				minutes = minutes % 60;
				c.set(Calendar.HOUR_OF_DAY, hours);
				c.set(Calendar.MINUTE, minutes);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);

				// Calendar numbers Sunday 1, so day 0 means Sunday.
				c.set(Calendar.DAY_OF_WEEK, day+1);

				Date rundate = c.getTime();

				// Time of last run, or creation if never run
				Date checkdate = createdate;
				if (lastrun != 0)
					checkdate = new Date(lastrun);

				// If this week's time is not after the last run or creation, the next week's is
				// used, so one slot never fires twice.
				if (rundate.before(checkdate) || rundate.equals(checkdate))
				{
					c.add(Calendar.DAY_OF_MONTH, 7);
					rundate = c.getTime();
				}

				// Check if we are in correct time frame
				if (checkdate.before(rundate) && (now.after(rundate) || now.equals(rundate)))
					return 0;

				// Get remaining time
				long s = rundate.getTime() - now.getTime();
				return s;
			}
		}

		// Default report ready
		return 0;
	}

	/**
	 * Start
	 */
	public final void start()
	{
		try
		{
			// Clears the previous run's text so that the result mail covers only this run.
			result.setLength(0);
			if (thread == null)
			{
				Date date = new Date();
				// Set before the class is loaded, so a failed load still counts as a run for
				// scheduling.
				lastrun = date.getTime();

				// classname must name a class with a no-argument constructor that implements
				// Runnable; otherwise the exception goes to the catch below.
				if (runner == null)
					runner = (Runnable) Class.forName(classname).newInstance();

				// If this throws, no thread starts and the error is logged and sent out.
				ds.setLastRun(name, date);
				thread = new Thread(this);
				thread.start();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			error(e);
			flushLog();
		}
	}

	/**
	 * Stop
	 */
	public final void stop()
	{
		// Only interrupts; the job ends when runner.run returns.
		if (thread != null)
			thread.interrupt();
	}

	/**
	 * Run
	 */
	public void run()
	{
		info("ThreadManager:Start:" + name);
		try
		{
			runner.run();
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			error(e);
		}
		finally
		{
			// In finally, so the item becomes ready again even if the job throws.
			thread = null;
		}
		info("ThreadManager:Stop:" + name);
		sendResult();
		flushLog();
	}

	/**
	 * Flush Log
	 */
	private final void flushLog()
	{
		try
		{
			if (log.length() > 0)
			{
				// On failure the buffer is kept, so the text is written again with the next flush.
				ds.appendLog(name, log.toString());
				log.setLength(0);
				log_counter = 0;
			}
		}
		catch (Exception e)
		{
			System.out.println("ThreadManager:Unable to flush log");
			e.printStackTrace();
		}
	}

	/**
	 * Send result
	 */
	private final void sendResult()
	{
		if (mailresult)
		{
			try
			{
				SMTP mail = new SMTP(mailserver);
				mail.setFrom(FROM_ADDRESS);
				mail.setFromName(FROM_NAME);
				mail.setSubject(name);
				mail.setBody(result.toString());
				Enumeration e = email.elements();
				while(e.hasMoreElements())
				{
					String s = (String) e.nextElement();
					mail.send(s);
					// One SMTP session for all recipients, with a 100 ms pause between sends.
					Thread.sleep(100);
				}
				mail.close();
				log(DEBUG, "Sending results to " + email, null);
			}
			catch (Exception e2)
			{
				log(ERROR, "Unable to send mail", e2);
			}
		}
	}

	/**
	 * Log
	 */
	public final void log(int level, String message, Exception e)
	{
		// Messages below log_level are dropped before any buffering or output.
		if (log_level <= level)
		{
			String timeinfo = Util.dateTimeToShort(new Date());

			// Eftirherma log i Notes (nota string builder)
			StringBuffer s = new StringBuffer(128);
			// level is used as an index into Log.names, so it must be within that array.
			s.append(Log.names[level]);
			s.append(' ');
			s.append(message);

			// Save to log
			log.append(timeinfo + " " + s.toString());
			log.append('\n');
			result.append(timeinfo + " " + s.toString());
			result.append('\n');

			// Notes doesn't show STDOUT
			if (log_console)
			{
				// For the datastore class named here, the console line is printed without the
				// timestamp.
				if (ds.getClass().getName().equals("is.meldetix.thread.ThreadDataStoreNotes"))
					System.out.println(s.toString());
				else
					System.out.println(timeinfo + ' ' + s.toString());
			}

			// Append stack trace
			if (e != null)
			{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				log.append(sw.toString());
				log.append("\n");
				result.append(sw.toString());
				result.append("\n");
				if (log_console)
					e.printStackTrace();
			}

			// Flush all but debug messages, or when enough have piled up
			if (level >= INFO || log_counter > 10)
			{
				// Flush log
				flushLog();
			}

			// Counting after the flush starts it at 1, so DEBUG messages are flushed on about the
			// eleventh since the last flush.
			log_counter++;
		}
	}

	/**
	 * Error
	 */
	public final void error(Exception e)
	{
		// A null exception message shows as "null" in the log and the subject.
		log(ERROR, e.getMessage(), e);
		notifyError(e.getMessage(), e);
	}

	/**
	 * Error
	 */
	public final void error(String msg)
	{
		log(ERROR, msg, null);
		notifyError(msg, null);
	}

	/**
	 * Error
	 */
	public final void error(String msg, Exception e)
	{
		log(ERROR, msg, e);
		notifyError(msg, e);
	}

	/**
	 * Notify Error
	 */
	private final void notifyError(String msg, Exception e)
	{
		StringWriter s = new StringWriter();
		if (e != null)
			e.printStackTrace(new PrintWriter(s));

		// Subject and body
		String subject = "Error in: " + name + ": " + msg;
		String body = s.toString();

		// Email
		if (email.size() > 0)
		{
			try
			{
				// Mail is skipped when no mail server is set, and empty addresses are skipped.
				if (!mailserver.equals(""))
				{
					SMTP mail = new SMTP(mailserver);
					mail.setFrom(FROM_ADDRESS);
					mail.setFromName(FROM_NAME);
					mail.setSubject(subject);
					mail.setBody(body);
					Enumeration en = email.elements();
					while(en.hasMoreElements())
					{
						String em = (String) en.nextElement();
						if (!em.equals(""))
						{
							mail.send(em);
							Thread.sleep(100);
						}
					}
					mail.close();
					log(DEBUG, "Sending email to: " + email, null);
				}
			}
			catch (Exception e2)
			{
				log(ERROR, "Unable to send mail", e2);
			}
		}
		
		// SMS
		if (!sms.equals(""))
		{
			try
			{
				// The SMS carries the subject line only, without the stack trace.
				SMS.send(sms, subject);
				log(DEBUG, "Sending SMS to: " + sms, null);
			}
			catch (IOException e2)
			{
				log(ERROR, "Unable to send sms", e2);
			}
		}
	}

	/**
	 * Info
	 */
	public final void info(String msg)
	{
		log(INFO, msg, null);
	}

	/**
	 * Warn
	 */
	public final void warn(String msg)
	{
		log(WARN, msg, null);
	}

	/**
	 * Warn
	 */
	public final void warn(String msg, Exception e)
	{
		log(WARN, msg, e);
	}

	/**
	 * Debug
	 */
	public final void debug(String msg)
	{
		log(DEBUG, msg, null);
	}

	/**
	 * Get Log
	 */
	public final Log getLog()
	{
		// Returns this item, so logging through the context goes into its buffers.
		return this;
	}

	/**
	 * Set Log
	 */
	public final void setLog(Log log)
	{
	}

	/**
	 * Setlevel
	 */
	public final void setLevel(int level)
	{
		// Lasts only until the next update copies log_level from the datastore.
		log_level = level;
	}

	/**
	 * Get Level
	 */
	public final int getLevel()
	{
		return log_level;
	}
}
