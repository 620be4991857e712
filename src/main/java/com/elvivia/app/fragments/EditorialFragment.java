/*
 * Lists one editorial's suggested items with SuggestionRenderer. setEditorial must be called
 * before the view is created, because onCreateView reads editorial.suggestItems; setEditorial also
 * sets the title from the editorial's name.
 */
package com.elvivia.app.fragments;

import com.peldelio.framework.Tracking;
import com.elvivia.app.BaseFragment;
import com.elvivia.app.R;
import com.elvivia.app.models.Editorial;
import com.elvivia.app.renderer.SuggestionRenderer;

public class EditorialFragment extends BaseFragment implements Tracking.Trackable {
	protected Editorial editorial;

	public EditorialFragment() {
		setLayoutId(R.layout.editorial);
		setAddToBackStack(true);
		setAllowDuplicates(true);
	}

	public void setEditorial(Editorial editorial) {
		this.editorial = editorial;

		setTitle(editorial.name);
	}

	@Override
	protected void onCreateView() {
		super.onCreateView();

		ui.id(R.id.List).adapter(new SuggestionRenderer(getActivity(), R.layout.editorial_suggestitems_item, 0, editorial.suggestItems));
	}

	@Override
	public String getTrackingKey() {
		return "editorial index";
	}
}
