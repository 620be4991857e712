/*
 * Thin wrapper around one SharedPreferences instance that exposes its editor and its string and
 * long reads; a missing key yields the given default.
 */
package com.peldelio.framework;

import android.content.SharedPreferences;

public class Preferences
{
	private final SharedPreferences preferences;

	public Preferences(SharedPreferences preferences)
	{
		this.preferences = preferences;
	}

	public SharedPreferences.Editor edit()
	{
		return preferences.edit();
	}

	public String getString(String key, String defValue)
	{
		return preferences.getString(key, defValue);
	}

	public long getLong(String key, long defValue)
	{
		return preferences.getLong(key, defValue);
	}
}
