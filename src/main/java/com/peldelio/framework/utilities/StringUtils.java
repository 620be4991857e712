/*
 * Formats a duration in seconds as a clock string: 3909 gives hours 1, minutes 65 % 60 = 5 and
 * seconds 9, so "1:05:09".
 */
package com.peldelio.framework.utilities;

import java.util.Locale;

public final class StringUtils
{
	/**
	 * "05:09" below an hour, "1:05:09" from one hour on.
	 */
	public static String secondsToHumanShort(long seconds)
	{
		long hours = seconds / 3600;
		long minutes = seconds / 60 % 60;
		if (hours > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds % 60);
	}
}
