/*
 * Sets the device-class flags once, from the app configuration, when the class loads, and checks
 * the active network on demand.
 */
package com.peldelio.framework.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peldelio.framework.App;

public final class AndroidUtils
{
	/**
	 * Device class; exactly one is true.
	 */
	public static boolean isSmartphone;
	public static boolean isTablet;
	public static boolean isTelevision;

	static
	{
		Configuration configuration = App.getInstance().getResources().getConfiguration();
		// Television takes precedence over screen size. Otherwise a smallest width of 600dp or
		// more marks a tablet, and 360dp, for example, marks a smartphone.
		isTelevision = (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
		isTablet = !isTelevision && configuration.smallestScreenWidthDp >= 600;
		isSmartphone = !isTelevision && !isTablet;
	}

	public static boolean isNetworkAvailable()
	{
		NetworkInfo info = ((ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network counts as unavailable, and so does one that is not yet connected.
		return info != null && info.isConnected();
	}
}
