/*
 * Event that records network availability when it is constructed, not when it is handled.
 */
package com.elvivia.app.events;

import com.peldelio.framework.utilities.AndroidUtils;

public class NetworkChangeEvent
{
	public boolean	isNetworkAvailable;

	public NetworkChangeEvent()
	{
		isNetworkAvailable = AndroidUtils.isNetworkAvailable();
	}
}
