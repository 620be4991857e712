/*
 * Page screen for the "home" page key, kept off the back stack, that requests a forced refresh
 * each time it is shown.
 */
package com.elvivia.app.fragments;

import com.elvivia.app.App;
import com.elvivia.app.R;

public class HomeFragment extends PageFragment {
	public HomeFragment() {
		super("home");

		setLayoutId(R.layout.home);
		setTitle(App.getInstance().getString(R.string.Home_Title));
		setAddToBackStack(false);
	}

	@Override
	protected void onShowView() {
		super.onShowView();

		setForceRefreshView(true);
	}
}
