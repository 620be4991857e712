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
	public static boolean isTelevison;

	static
	{
		Configuration configuration = App.getInstance().getResources().getConfiguration();
		isTelevison = (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
		isTablet = !isTelevison && configuration.smallestScreenWidthDp >= 600;
		isSmartphone = !isTelevison && !isTablet;
	}

	public static boolean isNetworkAvailable()
	{
		NetworkInfo info = ((ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
