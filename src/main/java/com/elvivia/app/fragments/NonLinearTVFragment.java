/*
 * Page screen for the "collection" page key, with its own layout and title, kept off the back
 * stack.
 */
package com.elvivia.app.fragments;

import com.elvivia.app.App;
import com.elvivia.app.R;

public class NonLinearTVFragment extends PageFragment {
	public NonLinearTVFragment() {
		super("collection");

		setLayoutId(R.layout.nonlineartv);
		setTitle(App.getInstance().getString(R.string.NonLinearTV_Title));
		setAddToBackStack(false);
	}
}
