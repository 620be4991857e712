/*
 * Web view screen showing the info page for the app's current language; it joins the back stack on
 * every device class except television.
 */
package com.elvivia.app.fragments;

import com.peldelio.framework.Tracking;
import com.peldelio.framework.utilities.AndroidUtils;
import com.elvivia.app.R;

public class InfoFragment extends WebViewFragment implements Tracking.Trackable {
	public InfoFragment() {
		setTitle(getApp().getString(R.string.Info_Title));
		setAddToBackStack(!AndroidUtils.isTelevision);

		setUrl(String.format("%s/apps/impressum?___store=%s", "https://www.mediashop.example", getApp().getLanguage()));
	}

	@Override
	public String getTrackingKey() {
		return "info";
	}
}
