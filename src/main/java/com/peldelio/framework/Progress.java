/*
 * A static count of running tasks drives the indicator. start raises it, stop lowers it but never
 * below zero, and reset clears it. Each of these calls re-applies the visibility.
 */
package com.peldelio.framework;

import android.view.View;

/**
 * Reference-counted busy indicator on the current activity's ContentProgress view.
 */
public final class Progress
{
	private static int count;

	public static void start()
	{
		count++;
		update();
	}

	public static void stop()
	{
		if (count > 0)
		{
			count--;
		}
		update();
	}

	public static void reset()
	{
		count = 0;
		update();
	}

	private static void update()
	{
		if (App.hasUi())
		{
			App.getFragmentActivity().ui.id(R.id.ContentProgress).visible(count > 0);
		}
	}

	public static void showSoftInput(View view)
	{
		App.getFragmentActivity().showSoftInput(view);
	}
}
