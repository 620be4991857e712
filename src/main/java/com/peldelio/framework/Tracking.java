/*
 * Holds one optional listener and passes activity start and stop, screen and exception calls
 * straight to it. Every call is dropped silently while no listener is set. Setting a listener
 * replaces the previous one, and setting null turns forwarding off again.
 */
package com.peldelio.framework;

import android.app.Activity;

import java.util.Map;

/**
 * Forwards tracking calls to the listener, if one is set.
 */
public class Tracking
{
	/**
	 * Marks screens that are tracked.
	 */
	public interface Trackable
	{
	}

	public interface OnTrackingListener
	{
		void OnTrackActivityStart(Activity activity);

		void OnTrackActivityStop(Activity activity);

		void OnTrackScreen(String screenName, Map<String, Object> data);

		void OnTrackEvent(String category, String action, String label, Long value, Map<String, Object> data);

		void OnTrackException(Throwable throwable);
	}

	private OnTrackingListener listener;

	public void setOnTrackingListener(OnTrackingListener listener)
	{
		this.listener = listener;
	}

	public void trackActivityStart(Activity activity)
	{
		if (listener != null)
		{
			listener.OnTrackActivityStart(activity);
		}
	}

	public void trackActivityStop(Activity activity)
	{
		if (listener != null)
		{
			listener.OnTrackActivityStop(activity);
		}
	}

	/**
	 * The key is passed to the listener as the screen name, and values are passed through
	 * unchanged.
	 */
	public void trackScreen(String key, Map<String, Object> values)
	{
		if (listener != null)
		{
			listener.OnTrackScreen(key, values);
		}
	}

	public void trackException(Throwable throwable)
	{
		if (listener != null)
		{
			listener.OnTrackException(throwable);
		}
	}
}
