/*
 * Holds one shared time format, built at class load from the app context and the default locale.
 * Later locale changes don't affect it.
 */
package com.elvivia.app.utilities;

import android.text.format.DateFormat;

import com.elvivia.app.App;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class FormatUtilities {

	/**
	 * Needs App.getInstance() to supply a context when this class first loads.
	 */
	private static java.text.DateFormat timeFormat = DateFormat.getTimeFormat(App.getInstance());

	static {
		// German times get the "Uhr" suffix
		if (Locale.getDefault().getISO3Language().equals(Locale.GERMAN.getISO3Language())) {
			((SimpleDateFormat) timeFormat).applyLocalizedPattern(((SimpleDateFormat) timeFormat).toLocalizedPattern() + " 'Uhr'");
		}
	}

	/**
	 * Every caller gets the same instance.
	 */
	public static java.text.DateFormat getTimeFormat() {
		return timeFormat;
	}

}
