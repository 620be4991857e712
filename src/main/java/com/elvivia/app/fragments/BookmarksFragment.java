/*
 * Lists the customer's bookmarked assets. onLoad requests relations of type bookmarked, then
 * fetches the assets for their IDs into the collection the renderer was built on. onUpdateView
 * shows the empty message when the renderer has no items, and onShowView sets a forced refresh
 * each time the view appears.
 */
package com.elvivia.app.fragments;

import com.peldelio.framework.Fragment;
import com.peldelio.framework.Models;
import com.peldelio.framework.Tracking;
import com.peldelio.framework.utilities.AndroidUtils;
import com.elvivia.app.BaseFragment;
import com.elvivia.app.R;
import com.elvivia.app.api.API;
import com.elvivia.app.api.APIGetCall;
import com.elvivia.app.models.Asset;
import com.elvivia.app.models.Relation;
import com.elvivia.app.renderer.AssetRenderer;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class BookmarksFragment extends BaseFragment implements Fragment.Loadable, Tracking.Trackable
{
	@Inject
	private API					api;

	/**
	 * Created once and reused; onLoad clears and refills it rather than replacing it, so the
	 * renderer keeps pointing at the current list.
	 */
	private Models<Asset>		assets	= new Models<>();
	private AssetRenderer		renderer;

	public BookmarksFragment()
	{
		setLayoutId(R.layout.assets);
		setTitle(getApp().getString(R.string.Bookmarks_Title));
		// On television devices this screen is not added to the back stack.
		setAddToBackStack(!AndroidUtils.isTelevision);
	}

	@Override
	public String getTrackingKey()
	{
		return "favorites";
	}


	@Override
	public void onLoad() throws Exception
	{
		APIGetCall call = new APIGetCall();
		call.addParam("relation_types", "bookmarked");
		Models<Relation> relations = api.getEntities(Relation.class, call);

		// assets
		assets.clear();

		List<Long> ids = new ArrayList<>();
		for (Relation relation : relations)
			ids.add(relation.assetID);
		assets.addAll(api.getAssets(ids));
	}

	@Override
	protected void onCreateView()
	{
		super.onCreateView();

		renderer = new AssetRenderer(getActivity(), R.layout.assets_item, 0, assets);
		ui.id(R.id.List).adapter(renderer);
		ui.id(R.id.Empty).text("Keine Einträge gefunden.");
	}

	@Override
	protected void onShowView()
	{
		super.onShowView();

		setForceRefreshView(true);
	}

	@Override
	protected void onUpdateView()
	{
		super.onUpdateView();

		// Shows the empty text only when the renderer reports zero items.
		ui.id(R.id.Empty).visible(renderer.getCount() == 0);
	}
}
