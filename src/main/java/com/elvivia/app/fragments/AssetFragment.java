/*
 * Shows one asset. onLoad fetches the asset by the ID given to setAsset. onLoadBehind then
 * replaces it with full details and fills its recommended, related and associated assets from a
 * single batch lookup. It also posts a visit and hands the returned relations to the renderer.
 * onCreateView creates the renderer, onUpdateView fills the layout from asset, and the play/pause
 * media key clicks the play button when it is visible.
 */
package com.elvivia.app.fragments;

import android.view.KeyEvent;
import android.view.View;

import com.peldelio.framework.Fragment;
import com.peldelio.framework.Models;
import com.peldelio.framework.Tracking;
import com.peldelio.framework.fragments.KeyUpHandler;
import com.elvivia.app.BaseFragment;
import com.elvivia.app.R;
import com.elvivia.app.api.API;
import com.elvivia.app.api.APIGetCall;
import com.elvivia.app.api.APIPostCall;
import com.elvivia.app.models.AdBanner;
import com.elvivia.app.models.Asset;
import com.elvivia.app.models.Recommendations;
import com.elvivia.app.models.Relation;
import com.elvivia.app.models.Suggestion;
import com.elvivia.app.renderer.AssetRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class AssetFragment extends BaseFragment implements Fragment.Loadable, Fragment.LoadableBehind, Tracking.Trackable, KeyUpHandler
{
	@Inject
	private API						api;

	private long					assetID;
	/**
	 * Passed to the renderer when the view is created, so it must be set before then.
	 */
	private boolean					eventIgnoreRelations;

	private Asset					asset;
	private AssetRenderer			renderer;


	public AssetFragment()
	{
		setLayoutId(R.layout.asset);
		setAllowDuplicates(true);
	}

	@Override
	public Map<String, Object> getTrackingValues()
	{
		// Anonymous HashMap subclass whose initializer block adds the single tracking entry.
		return new HashMap<String, Object>()
		{
			{
				put("asset_id", assetID);
			}
		};
	}

	@Override
	public String getTrackingKey()
	{
		return "asset";
	}

	@Override
	public String getTitle()
	{
		return asset != null ? asset.name : null;
	}

	@Override
	protected String getSubtitle()
	{
		return asset != null ? asset.nameSupplement : null;
	}

	public void setAsset(long assetID)
	{
		this.assetID = assetID;
	}

	public void setEventIgnoreRelations(boolean eventIgnoreRelations)
	{
		this.eventIgnoreRelations = eventIgnoreRelations;
	}


	@Override
	public void onLoad() throws Exception
	{
		// onLoadBehind reads asset.assetID, so this call must succeed first.
		asset = api.getAsset(assetID);
	}

	@Override
	public void onLoadBehind() throws Exception
	{
		// asset: load details
		APIGetCall detailsCall = new APIGetCall();
		detailsCall.setEntityId(asset.assetID);
		// The detailed asset replaces the one from onLoad, so the ID arrays read below come from
		// the details.
		asset = api.getEntity(Asset.class, detailsCall);

		// All IDs go into one list so that a single getAssets request fetches recommended, related
		// and associated assets together; an ID that appears in several sources is added more than
		// once.
		List<Long> assetIDs = new ArrayList<>();

		// recs: load recommendations
		APIGetCall recs = new APIGetCall();
		recs.addParam("asset_id", assetID);
		recs.addParam("user_id", api.getCustomer().userID);
		recs.addParam("limit", 12);
		Recommendations recommendations = api.getEntity(Recommendations.class, recs);
		// recommendations.recommendations may be null or empty; both cases skip the loop.
		if (CollectionUtils.isNotEmpty(recommendations.recommendations))
			for (Suggestion suggestion : recommendations.recommendations)
				assetIDs.add(suggestion.assetID);

		// assets: load related and associated assets
		if (ArrayUtils.isNotEmpty(asset.relatedAssetIDs))
			for (long id : asset.relatedAssetIDs)
				assetIDs.add(id);
		if (ArrayUtils.isNotEmpty(asset.associatedAssetIDs))
			for (long id : asset.associatedAssetIDs)
				assetIDs.add(id);
		Models<Asset> associations = api.getAssets(assetIDs);

		if (CollectionUtils.isNotEmpty(recommendations.recommendations))
		{
			asset.recommendations = new Models<>();
			for (Suggestion suggestion : recommendations.recommendations)
			{
				// IDs the batch did not return are skipped, so each result list keeps its source
				// order minus missing assets; for example, related IDs 5, 7, 9 with 7 missing give
				// assets 5 and 9.
				Asset match = associations.getById(suggestion.assetID);
				if (match == null)
					continue;
				asset.recommendations.add(match);
			}
		}

		if (ArrayUtils.isNotEmpty(asset.relatedAssetIDs))
		{
			asset.relatedAssets = new Models<>();
			// This loop variable shadows the assetID field; inside the loop it is the related
			// asset's ID.
			for (long assetID : asset.relatedAssetIDs)
			{
				Asset match = associations.getById(assetID);
				if (match == null)
					continue;
				asset.relatedAssets.add(match);
			}
		}

		if (ArrayUtils.isNotEmpty(asset.associatedAssetIDs))
		{
			asset.associatedAssets = new Models<>();
			for (long assetID : asset.associatedAssetIDs)
			{
				Asset match = associations.getById(assetID);
				if (match == null)
					continue;
				asset.associatedAssets.add(match);
			}
		}

		// report the visit and load relations
		APIPostCall visitCall = new APIPostCall();
		visitCall.addParam("predicted_rating", "1");
		Relation.Visit visit = new Relation.Visit();
		visit.userID = api.getCustomer().userID;
		visit.assetID = asset.assetID;
		visit.visited = true;
		visitCall.setRequestBody(new Relation.Visit[] { visit });
		// renderer is created in onCreateView, so that must have run before this point.
		renderer.setRelations(api.getEntities(Relation.class, visitCall));

		// ad banner
		asset.banner = new AdBanner();
		asset.banner.placementID = "ASSET_BANNER_PLACEMENT_ID";
		asset.banner.scope = "asset";
	}


	@Override
	protected void onCreateView()
	{
		super.onCreateView();

		renderer = new AssetRenderer(getFragmentActivity());
		renderer.setEventIgnoreRelations(eventIgnoreRelations);
	}

	@Override
	protected void onUpdateView()
	{
		super.onUpdateView();

		updateTitle();

		renderer.fillView(asset, ui);
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Other keys return false and stay unhandled here; play/pause is consumed even when the
		// button is hidden.
		if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
			return false;
		if (ui.id(R.id.PlayButton).getView().getVisibility() == View.VISIBLE)
			ui.id(R.id.PlayButton).click();
		return true;
	}
}
