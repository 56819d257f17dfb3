package is.meldetix.thread;

import is.meldetix.log.Log;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * ThreadData
 */
public class ThreadData
{
	protected String server;
	protected String name;
	protected String classname;
	/**
	 * Holds String addresses; must not be null, since error notification calls size() on it.
	 */
	protected Vector email;
	/**
	 * Must not be null; an empty string turns SMS alerts off.
	 */
	protected String sms;
	/**
	 * Schedule kind: ONCE, STARTUP, MINUTE, INTERVAL, DAY or WEEK; anything else runs whenever
	 * idle. Must not be null.
	 */
	protected String run;
	protected boolean enabled;
	protected boolean log_console;
	protected boolean mailresult;
	/**
	 * Messages below this level are dropped; the default ERROR keeps only errors.
	 */
	protected int log_level = Log.ERROR;
	/**
	 * Interval in milliseconds between runs for MINUTE and INTERVAL schedules.
	 */
	protected long ms;
	/**
	 * Only the time-of-day part is used: its millisecond value is added to midnight, so it must be
	 * stored as an offset from the epoch, e.g. 3600000 for 01:00.
	 */
	protected Date starttime;
	protected Date startdate;
	protected Date stopdate;
	protected Properties prop;
	/**
	 * Empty means error mails are skipped; result mails still try to use it.
	 */
	protected String mailserver = "";
	/**
	 * Day of week for WEEK schedules, zero-based, so 0 maps to Calendar.SUNDAY.
	 */
	protected int day;

	/**
	 * Get Server
	 */
	public final String getServer()
	{
		return server;
	}

	/**
	 * Set Server
	 */
	public final void setServer(String s)
	{
		server = s;
	}

	/**
	 * Get StartTime
	 */
	public final Date getStartTime()
	{
		return starttime;
	}

	/**
	 * Set StartTime
	 */
	public final void setStartTime(Date s)
	{
		starttime = s;
	}

	/**
	 * Get Name
	 */
	public final String getName()
	{
		return name;
	}

	/**
	 * Set Name
	 */
	public final void setName(String s)
	{
		name = s;
	}

	/**
	 * Get LogLevel
	 */
	public final int getLogLevel()
	{
		return log_level;
	}

	/**
	 * Set LogLevel
	 */
	public final void setLogLevel(int s)
	{
		log_level = s;
	}

	/**
	 * Get ClassName
	 */
	public final String getClassName()
	{
		return classname;
	}

	/**
	 * Set ClassName
	 */
	public final void setClassName(String s)
	{
		classname = s;
	}

	/**
	 * Get Email addresses
	 */
	public final Vector getEmail()
	{
		return email;
	}

	/**
	 * Set Email addresses
	 */
	public final void setEmail(Vector s)
	{
		email = s;		
	}

	/**
	 * Get SMS Number
	 */
	public final String getSMS()
	{
		return sms;
	}

	/**
	 * Set SMS number
	 */
	public final void setSMS(String s)
	{
		sms = s;
	}

	/**
	 * Get Run
	 */
	public final String getRun()
	{
		return run;
	}

	/**
	 * Set Run
	 */
	public final void setRun(String s)
	{
		run = s;
	}

	/**
	 * Get MailServer
	 */
	public final String getMailServer()
	{
		return mailserver;
	}

	/**
	 * Set MailServer
	 */
	public final void setMailServer(String s)
	{
		mailserver = s;
	}

	/**
	 * Get Enabled
	 */
	public final boolean getEnabled()
	{
		return enabled;
	}

	/**
	 * Set Enabled
	 */
	public final void setEnabled(boolean s)
	{
		enabled = s;
	}

	/**
	 * Get MailResult
	 */
	public final boolean getMailResult()
	{
		return mailresult;
	}

	/**
	 * Set MailResult
	 */
	public final void setMailResult(boolean s)
	{
		mailresult = s;
	}

	/**
	 * Get LogConsole
	 */
	public final boolean getLogConsole()
	{
		return log_console;
	}

	/**
	 * Set LogConsole
	 */
	public final void setLogConsole(boolean s)
	{
		log_console = s;
	}

	/**
	 * Set Time
	 */
	public final void setTime(long ms)
	{
		this.ms = ms;
	}

	/**
	 * Get Time
	 */
	public final long getTime()
	{
		return ms;
	}

	/**
	 * Set StartDate
	 */
	public final void setStartDate(Date d)
	{
		startdate = d;
	}

	/**
	 * Get StartDate
	 */
	public final Date getStartDate()
	{
		return startdate;
	}

	/**
	 * Set StopDate
	 */
	public final void setStopDate(Date d)
	{
		stopdate = d;
	}

	/**
	 * Get StopDate
	 */
	public final Date getStopDate()
	{
		return stopdate;
	}

	/**
	 * Set Properties
	 */
	public final void setProperties(Properties p)
	{
		prop = p;
	}

	/**
	 * Get Properties
	 */
	public final Properties getProperties()
	{
		return prop;
	}

	/**
	 * Get Day
	 */
	public final int getDay()
	{
		return day;
	}

	/**
	 * Set Day
	 */
	public final void setDay(int i)
	{
		day = i;
	}
}
