/*
 * Binds Collection rows, showing the name and a thumbnail whose size depends on whether the device
 * is a smartphone, tablet or television. A click pushes a CollectionFragment onto the host
 * Activity and passes it the collection's ID and name.
 */
package com.elvivia.app.renderer;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.peldelio.framework.Models;
import com.peldelio.framework.ModelsAdapter;
import com.peldelio.framework.UiQuery;
import com.peldelio.framework.utilities.AndroidUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.elvivia.app.Activity;
import com.elvivia.app.R;
import com.elvivia.app.fragments.CollectionFragment;
import com.elvivia.app.models.Collection;

public class CollectionRenderer extends ModelsAdapter<Collection> implements AdapterView.OnItemClickListener {

	public CollectionRenderer(Context context, int layoutResourceId, int emptyResourceId, Models<Collection> items) {
		super(context, layoutResourceId, emptyResourceId, items);
	}

	@Override
	protected void fillView(int position, Collection model, View oldView, final UiQuery ui) {
		// When ui.isModel(model) holds, none of the view updates below run for this row.
		if (ui.isModel(model)) {
			return;
		}
		ui.id(R.id.Name).text(model.name);
		// Smartphones use 256x144 for both image views and tablets use 768x432 for both.
		// Televisions use 768x432 for Image and 256x144 for SmallImage. If none of the three flags
		// is set, no image is set.
		if (AndroidUtils.isSmartphone) {
			if (ui.id(R.id.Image).isExist()) {
				// A model without images passes a null URI instead of failing.
				ui.id(R.id.Image).as(SimpleDraweeView.class).setImageURI(model.images != null ? model.images.getURI("small_image", "256x144") : null);
			}
			if (ui.id(R.id.SmallImage).isExist()) {
				ui.id(R.id.SmallImage).as(SimpleDraweeView.class).setImageURI(model.images != null ? model.images.getURI("small_image", "256x144") : null);
			}
		} else if (AndroidUtils.isTablet) {
			if (ui.id(R.id.Image).isExist()) {
				ui.id(R.id.Image).as(SimpleDraweeView.class).setImageURI(model.images != null ? model.images.getURI("small_image", "768x432") : null);
			}
			if (ui.id(R.id.SmallImage).isExist()) {
				ui.id(R.id.SmallImage).as(SimpleDraweeView.class).setImageURI(model.images != null ? model.images.getURI("small_image", "768x432") : null);
			}
		} else if (AndroidUtils.isTelevision) {
			if (ui.id(R.id.Image).isExist()) {
				ui.id(R.id.Image).as(SimpleDraweeView.class).setImageURI(model.images != null ? model.images.getURI("small_image", "768x432") : null);
			}
			if (ui.id(R.id.SmallImage).isExist()) {
				ui.id(R.id.SmallImage).as(SimpleDraweeView.class).setImageURI(model.images != null ? model.images.getURI("small_image", "256x144") : null);
			}
		}
	}

	@Override
	public void onItemClick(Collection model) {
		// The cast fails unless the adapter's context is the app's Activity; the returned fragment
		// is then given the ID and title.
		CollectionFragment collectionFragment = ((Activity) getContext()).addFragment(CollectionFragment.class);
		collectionFragment.setCollection(model.collectionID);
		collectionFragment.setTitle(model.name);
	}

}
