/*
 * Shows one collection. onLoad fetches the collection with its asset IDs appended, loads those
 * assets in one request and sorts them by name. The renderer starts without models. onUpdateView
 * sets the title, renders a category ad banner from the collection's name and parent name, then
 * hands the sorted assets to the list. setCollection must be called before loading.
 */
package com.elvivia.app.fragments;

import com.peldelio.framework.Fragment;
import com.peldelio.framework.Models;
import com.peldelio.framework.Tracking;
import com.elvivia.app.BaseFragment;
import com.elvivia.app.R;
import com.elvivia.app.api.API;
import com.elvivia.app.api.APIGetCall;
import com.elvivia.app.models.AdBanner;
import com.elvivia.app.models.Asset;
import com.elvivia.app.models.Collection;
import com.elvivia.app.renderer.AdBannerRenderer;
import com.elvivia.app.renderer.AssetRenderer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.ArrayUtils;

public class CollectionFragment extends BaseFragment implements Fragment.Loadable, Tracking.Trackable
{
	@Inject
	private API					api;

	private long				collectionID;

	protected Collection		collection;
	protected AssetRenderer		renderer;

	public CollectionFragment()
	{
		setLayoutId(R.layout.collection);
		setAddToBackStack(true);
		setAllowDuplicates(true);
	}

	@Override
	public Map<String, Object> getTrackingValues()
	{
		return new HashMap<String, Object>()
		{
			{
				put("category_id", collectionID);
			}
		};
	}

	@Override
	public String getTrackingKey()
	{
		return "category";
	}


	public void setCollection(long collectionID)
	{
		this.collectionID = collectionID;
	}

	@Override
	public void onLoad() throws Exception
	{
		APIGetCall call = new APIGetCall();
		call.setEntity(Collection.class);
		call.setEntityId(collectionID);
		call.addParam("append", "asset_ids");
		// The limit goes into the parameters of the appended part, not the main request.
		call.getAppendParams().addParam("limit", 500);
		this.collection = api.getEntity(Collection.class, call);

		// ArrayUtils.toObject boxes the long[] IDs so that Arrays.asList yields a List<Long>.
		this.collection.assets = api.getAssets(Arrays.asList(ArrayUtils.toObject(this.collection.assetIDs)));
		this.collection.assets.initializeColumns(Asset.class);
		// Sorting by name means the list no longer follows the collection's own ID order.
		this.collection.assets.sortBy("name", Models.SortOrder.Asc);
	}

	@Override
	protected void onCreateView()
	{
		super.onCreateView();

		// Starts with null models; onUpdateView supplies them through ui.models.
		renderer = new AssetRenderer(getActivity(), R.layout.assets_item, 0, null);
		ui.id(R.id.List).adapter(renderer);
		ui.id(R.id.Empty).text("Keine Einträge gefunden.");
	}

	@Override
	protected void onUpdateView()
	{
		super.onUpdateView();

		setTitle(collection.name);

		// AdBanner / Category
		AdBanner category = new AdBanner();
		category.placementID = "COLLECTION_BANNER_PLACEMENT_ID";
		category.scope = "collection";
		category.category = collection.name;
		category.parent = collection.parentName;
		new AdBannerRenderer(getContext()).fillView(category, ui);

		// Collected Assets
		ui.id(R.id.List).models(collection.assets);

		// Evaluated after the list receives its models.
		ui.id(R.id.Empty).visible(renderer.getCount() == 0);
	}
}
