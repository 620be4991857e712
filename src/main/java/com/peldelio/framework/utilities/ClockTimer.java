package com.peldelio.framework.utilities;

import android.os.SystemClock;

/**
 * Stopwatch summing the running time in ms over all start/stop pairs.
 */
public class ClockTimer
{
	private long clock;
	private long started;
	private boolean running;

	public void start()
	{
		if (!running)
		{
			started = SystemClock.elapsedRealtime();
			running = true;
		}
	}

	public void stop()
	{
		if (running)
		{
			clock += SystemClock.elapsedRealtime() - started;
			running = false;
		}
	}

	public long getClock()
	{
		return running ? clock + SystemClock.elapsedRealtime() - started : clock;
	}
}
