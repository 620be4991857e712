/*
 * Shows gallery images in a swipeable pager that opens at a chosen index. setGallery and
 * setPosition must both be called before the view is created, because onCreateView reads both.
 */
package com.elvivia.app.fragments;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.peldelio.framework.Models;
import com.peldelio.framework.ModelsAdapter;
import com.peldelio.framework.UiQuery;
import com.peldelio.framework.utilities.AndroidUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.elvivia.app.BaseFragment;
import com.elvivia.app.R;
import com.elvivia.app.models.GalleryImage;

public class GalleryFragment extends BaseFragment {
	private Models<GalleryImage> gallery;
	private int position;

	public GalleryFragment() {
		setLayoutId(R.layout.gallery);
		setAddToBackStack(true);
	}

	public void setGallery(Models<GalleryImage> gallery) {
		this.gallery = gallery;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	protected void onCreateView() {
		super.onCreateView();

		// Keeps up to three pages on each side of the current one alive, so nearby images stay
		// loaded while swiping.
		ui.id(R.id.List).as(ViewPager.class).setOffscreenPageLimit(3);
		ui.id(R.id.List).adapter(new ModelsAdapter<GalleryImage>(getContext(), R.layout.gallery_item, 0, gallery) {
			@Override
			protected void fillView(int position, GalleryImage image, View view, UiQuery ui) {
				// Picks an image size by device class: 480x270 on smartphones and 768x432 on
				// tablets and televisions. A null images map clears the image.
				if (AndroidUtils.isSmartphone) {
					ui.id(R.id.Image).as(SimpleDraweeView.class).setImageURI(image.images != null ? image.getURI("480x270") : null);
				} else if (AndroidUtils.isTablet) {
					ui.id(R.id.Image).as(SimpleDraweeView.class).setImageURI(image.images != null ? image.getURI("768x432") : null);
				} else if (AndroidUtils.isTelevision) {
					ui.id(R.id.Image).as(SimpleDraweeView.class).setImageURI(image.images != null ? image.getURI("768x432") : null);
				}

				// The counter is 1-based, so the first of five images reads "1 / 5".
				ui.id(R.id.Number).text(String.format("%d / %d", gallery.indexOf(image) + 1, gallery.size()));

				ui.id(R.id.Name).textOrGone(image.name);
			}
		});
		ui.id(R.id.List).as(ViewPager.class).setCurrentItem(position);
	}
}
