/*
 * Gives code outside any scheduled job a fixed context named "System", with its own property set
 * and a SystemLog; start and stop do nothing, and isRunning always reports false.
 */
package is.meldetix.thread;

import is.meldetix.log.Log;
import is.meldetix.log.SystemLog;

import java.util.Properties;

public class SystemThreadContext implements ThreadContext
{
	private Properties param;
	private Log log;

	/**
	 * Constructor
	 */
	public SystemThreadContext()
	{
		// Created once per instance and returned by reference, so changes made by callers persist.
		param = new Properties();
		log = new SystemLog();
	}

	/**
	 * Get Global Parameters
	 */
	public final Properties getProperties()
	{
		return param;
	}

	/**
	 * Get Log
	 */
	public final Log getLog()
	{
		return log;
	}

	/**
	 * Get Thread Name
	 */
	public final String getName()
	{
		return "System";
	}

	/**
	 * Start
	 */
	public final void start()
	{
	}

	/**
	 * Stop
	 */
	public final void stop()
	{
	}

	/**
	 * IsRunning
	 */
	public final boolean isRunning()
	{
		return false;
	}
}
