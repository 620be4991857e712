/*
 * Lists live events in order of start time, one inflated row per asset. onLoad fetches events as
 * assets and sorts them by eventStartTime, oldest first. It then passes bookmark relations for all
 * their IDs to the renderer and gives the first event a "live" ad banner. onCreateView creates the
 * renderer, and both onLoad and onUpdateView depend on it. Its load listener turns playback into a
 * live stream with no seeking, pausing or position display.
 */
package com.elvivia.app.fragments;

import android.view.ViewGroup;

import com.peldelio.framework.Fragment;
import com.peldelio.framework.Models;
import com.peldelio.framework.Tracking;
import com.peldelio.framework.UiQuery;
import com.elvivia.app.App;
import com.elvivia.app.BaseFragment;
import com.elvivia.app.R;
import com.elvivia.app.api.API;
import com.elvivia.app.api.APIGetCall;
import com.elvivia.app.models.AdBanner;
import com.elvivia.app.models.Asset;
import com.elvivia.app.models.PlayerItem;
import com.elvivia.app.models.Relation;
import com.elvivia.app.renderer.AssetRenderer;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class LiveFragment extends BaseFragment implements Fragment.Loadable, Tracking.Trackable {
	@Inject
	private API api;
	private AssetRenderer renderer;
	private Models<Asset> assets;

	public LiveFragment() {
		setLayoutId(R.layout.live);
		setTitle(App.getInstance().getString(R.string.Live_Title));
		setAddToBackStack(false);
	}

	@Override
	public void onLoad() throws Exception {
		APIGetCall c = new APIGetCall();
		c.setEntity("events");
		assets = api.getEntities(Asset.class, c);
		assets.sortBy("eventStartTime", Models.SortOrder.Asc);

		c = new APIGetCall();
		c.setEntity(Relation.class);
		c.addParam("relation_types", "bookmarked");
		// All IDs go in one comma-separated parameter; keys 3, 7 and 9 become "3,7,9".
		c.addParam("asset_ids", StringUtils.join(assets.getKeys(), ","));
		renderer.setRelations(api.getEntities(Relation.class, c));

		if (assets.size() > 0) {
			assets.get(0).banner = new AdBanner();
			assets.get(0).banner.placementID = AdBanner.PLACEMENTID_ASSET;
			assets.get(0).banner.scope = "live";
		}
	}

	@Override
	protected void onCreateView() {
		super.onCreateView();

		this.renderer = new AssetRenderer(getActivity(), R.layout.live_item, 0, null);
		this.renderer.setOnLoadListener(new BasePlayerFragment.OnLoadListener() {
			@Override
			public PlayerItem onLoadPlayerItem(PlayerItem playerItem) throws Exception {
				adSkipIfPosition = false;
				return super.onLoadPlayerItem(playerItem);
			}

			@Override
			protected PlayerItem handleVast() {
				return handleVast("live");
			}

			@Override
			protected PlayerItem handleFeature(PlayerItem playerItem) {
				playerItem = super.handleFeature(playerItem);
				playerItem.seekable = false;
				playerItem.pausable = false;
				playerItem.showPosition = false;
				// The URL comes from the default m3u8 template of the listener's videos field.
				playerItem.url = videos.templates.defaultVideo.m3u8.url;
				return playerItem;
			}
		});
	}

	@Override
	protected void onShowView() {
		super.onShowView();

		setForceRefreshView(true);
	}

	@Override
	protected void onUpdateView() {
		super.onUpdateView();

		// Each update releases the renderer's earlier views and empties the list before inflating
		// new rows, so rows don't pile up across refreshes.
		renderer.release();
		ui.id(R.id.List).as(ViewGroup.class).removeAllViews();
		for (Asset asset : assets) {
			UiQuery itemUI = ui.inflateUi(null, R.layout.live_item, ui.id(R.id.List).as(ViewGroup.class), true);
			renderer.fillView(asset, itemUI);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		renderer.release();
	}

	@Override
	public String getTrackingKey() {
		return "live";
	}
}
