/*
 * Page screen for the "discover" page key, with its own layout and title, kept off the back stack.
 */
package com.elvivia.app.fragments;

import com.elvivia.app.App;
import com.elvivia.app.R;

public class EditorialsFragment extends PageFragment {
	public EditorialsFragment() {
		super("discover");

		setLayoutId(R.layout.editorials);
		setTitle(App.getInstance().getString(R.string.Editorials_Title));
		setAddToBackStack(false);
	}
}
