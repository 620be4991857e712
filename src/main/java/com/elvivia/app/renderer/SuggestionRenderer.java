/*
 * Lists suggestions in sort order under index letters. The letter header shows only on the first
 * row of each run whose sortString starts with the same letter, compared ignoring case and
 * accents. A tap on the row or its image opens the asset, or runs a search when there is no asset.
 */
package com.elvivia.app.renderer;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.peldelio.framework.Models;
import com.peldelio.framework.ModelsAdapter;
import com.peldelio.framework.UiQuery;
import com.facebook.drawee.view.SimpleDraweeView;
import com.elvivia.app.BaseActivity;
import com.elvivia.app.R;
import com.elvivia.app.fragments.AssetFragment;
import com.elvivia.app.fragments.SearchFragment;
import com.elvivia.app.models.Suggestion;

import org.apache.commons.lang3.StringUtils;

public class SuggestionRenderer extends ModelsAdapter<Suggestion> {

	/**
	 * The base adapter is told that item IDs are not stable.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	public SuggestionRenderer(Context context, int layoutResourceId, int emptyResourceId, Models<Suggestion> models) {
		super(context, layoutResourceId, emptyResourceId, models);
	}

	@Override
	protected void fillView(int position, final Suggestion model, View oldView, final UiQuery ui) {
		// Row 0 has no previous model, so it always shows its header.
		Suggestion prevModel = position > 0 ? getModel(position - 1) : null;
		// sortString must be non-empty, since substring(0, 1) throws otherwise. For example,
		// "Émile" after "eva" reduces to "E" against "e", which match, so the header is hidden.
		if (prevModel != null && StringUtils.equalsIgnoreCase(StringUtils.stripAccents(model.sortString.substring(0, 1)), StringUtils.stripAccents(prevModel.sortString.substring(0, 1)))) {
			ui.id(R.id.Index).gone();
		} else {
			// The header letter has its accent stripped but keeps its case.
			ui.id(R.id.Index).text(StringUtils.stripAccents(model.sortString.substring(0, 1)));
			ui.id(R.id.Index).visible();
		}
		ui.id(R.id.Name).text(model.sortString);
		if (ui.id(R.id.Image).isExist()) {
			ui.id(R.id.Image).as(SimpleDraweeView.class).setImageURI(Uri.parse(model.thumbnail));
			// An image tap takes the same route as a row click.
			ui.id(R.id.Image).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onItemClick(model);
				}
			});
		}
	}

	@Override
	public void onItemClick(Suggestion model) {
		BaseActivity activity = (BaseActivity) getContext();

		// An assetID of 0 means there is no asset, so the model's name, not its sortString,
		// becomes the search string.
		if (model.assetID != 0) {
			AssetFragment assetFragment = activity.addFragment(AssetFragment.class);
			assetFragment.setAsset(model.assetID);
		} else {
			SearchFragment searchFragment = activity.addFragment(SearchFragment.class);
			searchFragment.setSearchString(model.name);
		}
	}

}
