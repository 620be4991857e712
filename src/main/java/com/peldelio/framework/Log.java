/*
 * Static logging helpers that all funnel into log, which tags the next Timber call with the source
 * name and puts the method name in front of the message. Overloads taking a LogSource use its
 * getLogSourceName as the tag. The timer pair measures wall-clock milliseconds: startTimerSafe
 * returns the current time, and a stopTimerSafe overload logs the time elapsed since then at
 * DEBUG.
 */
package com.peldelio.framework;

import timber.log.Timber;

/**
 * Tagged logging through Timber. The message is formatted only when arguments are given, so URLs
 * and JSON may be passed as the message.
 */
public final class Log
{
	private static void log(int priority, String tag, Throwable t, String method, String format, Object... args)
	{
		Timber.tag(tag);
		// With no format the method name alone is the message, e.g. "load"; otherwise the message
		// is "load: " plus the format, which Timber fills with args.
		Timber.log(priority, t, format == null ? method : method + ": " + format, args);
	}

	public static long startTimerSafe()
	{
		return System.currentTimeMillis();
	}

	public static void stopTimerSafe(long start, LogSource source, String method)
	{
		stopTimerSafe(start, source.getLogSourceName(), method, null);
	}

	public static void stopTimerSafe(long start, LogSource source, String method, String format, Object... args)
	{
		stopTimerSafe(start, source.getLogSourceName(), method, format, args);
	}

	public static void stopTimerSafe(long start, String source, String method, String format, Object... args)
	{
		// The elapsed time joins the method part, so for method "load" stopped 250 ms after start
		// the message begins with "load 250ms".
		log(android.util.Log.DEBUG, source, null, method + " " + (System.currentTimeMillis() - start) + "ms", format, args);
	}

	public static void verbose(LogSource source, String method)
	{
		verbose(source, method, null);
	}

	public static void verbose(LogSource source, String method, String format, Object... args)
	{
		log(android.util.Log.VERBOSE, source.getLogSourceName(), null, method, format, args);
	}

	public static void debug(LogSource source, String method)
	{
		debug(source, method, null);
	}

	public static void debug(LogSource source, String method, String format, Object... args)
	{
		log(android.util.Log.DEBUG, source.getLogSourceName(), null, method, format, args);
	}

	public static void info(String source, String method, String format, Object... args)
	{
		log(android.util.Log.INFO, source, null, method, format, args);
	}

	public static void exception(Throwable t)
	{
		// Uses the throwable's simple class name as the tag, e.g. IOException, and "exception" as
		// the method.
		exception(t.getClass().getSimpleName(), "exception", t);
	}

	public static void exception(LogSource source, String method, Throwable t)
	{
		exception(source.getLogSourceName(), method, t);
	}

	public static void exception(String source, String method, Throwable t)
	{
		exception(source, method, t, null);
	}

	public static void exception(String source, String method, Throwable t, String format, Object... args)
	{
		log(android.util.Log.ERROR, source, t, method, format, args);
	}
}
