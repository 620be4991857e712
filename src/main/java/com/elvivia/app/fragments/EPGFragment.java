/*
 * Shows a channel's programme guide: the event on air now with a live position readout, plus the
 * next and later events. onLoad fetches the guide items and takes the server-to-device clock
 * offset from the first item. It then loads assets for at most three items and relations for the
 * current one, and gives the current asset an ad banner. onLoad uses the renderer that
 * onCreateView creates, so the view must exist first. Between onStart and onStop, a one-second
 * timer calls updateEventTime on the UI thread. That call moves the progress bar forward and
 * refreshes the screen once the current event has run out.
 */
package com.elvivia.app.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.peldelio.framework.Fragment;
import com.peldelio.framework.Log;
import com.peldelio.framework.Models;
import com.peldelio.framework.Tracking;
import com.peldelio.framework.UiQuery;
import com.peldelio.framework.events.ConfigurationChangedEvent;
import com.peldelio.framework.utilities.StringUtils;
import com.elvivia.app.App;
import com.elvivia.app.BaseFragment;
import com.elvivia.app.R;
import com.elvivia.app.api.API;
import com.elvivia.app.api.APIGetCall;
import com.elvivia.app.models.AdBanner;
import com.elvivia.app.models.Asset;
import com.elvivia.app.models.EPGItem;
import com.elvivia.app.models.PlayerItem;
import com.elvivia.app.models.Relation;
import com.elvivia.app.models.TV;
import com.elvivia.app.models.Videos;
import com.elvivia.app.renderer.AssetRenderer;
import com.elvivia.app.utilities.FormatUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EPGFragment extends BaseFragment implements Fragment.Loadable, Tracking.Trackable {
	@Inject
	private API api;
	private Models<EPGItem> epg;
	/**
	 * Milliseconds added to the device clock to get server time; it stays 0 when the guide is
	 * empty. Example: serverTime 1,000,000 s is 1,000,000,000 ms, and with the device at
	 * 999,998,000 ms the difference is +2,000.
	 */
	private long serverTimeMillisDifference;
	private AssetRenderer assetsRenderer;
	/**
	 * Created in onStart and shut down in onStop, so ticks run only between those calls.
	 */
	private ScheduledExecutorService scheduler;

	public EPGFragment() {
		setLayoutId(R.layout.epg);
		setTitle(App.getInstance().getString(R.string.EPG_Title));
		setAddToBackStack(false);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Registered from attach to detach, so onConfigurationChanged only receives events while
		// the fragment is attached.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		EventBus.getDefault().unregister(this);
	}

	@Subscribe
	public void onConfigurationChanged(ConfigurationChangedEvent event) {
		reloadView();
	}

	@Override
	public void onLoad() throws Exception {
		APIGetCall call = new APIGetCall();
		epg = api.getEntities(EPGItem.class, call);

		if (!epg.isEmpty()) {
			// Only the first item's serverTime calibrates the clock; later items are ignored for
			// this.
			serverTimeMillisDifference = (epg.get(0).serverTime * 1000L - System.currentTimeMillis());
		}

		List<Long> assetIDs = new ArrayList<Long>();
		// Only the now, next and later slots are shown, so assets are requested for the first
		// three IDs at most.
		for (int i = 0; i < 3 && i < epg.size(); i++) {
			assetIDs.add(epg.get(i).assetID);
		}

		Models<Asset> assets = api.getAssets(assetIDs);
		for (EPGItem item : epg) {
			// Items that already carry an asset keep it; the rest are looked up by assetID in the
			// fetched batch.
			if (item.asset == null) {
				item.asset = assets.getById(item.assetID);
			}
		}

		if (!epg.isEmpty()) {
			// Relations are requested only for the current event's asset.
			APIGetCall c = new APIGetCall();
			c.addParam("predicted_rating", "1");
			c.addParam("asset_ids", epg.get(0).assetID);
			assetsRenderer.setRelations(api.getEntities(Relation.class, c));
		}

		// The banner goes only on the current event's asset, using the same "channel" scope as the
		// VAST handler and the tracking key.
		if (!epg.isEmpty() && epg.get(0).asset != null) {
			epg.get(0).asset.banner = new AdBanner();
			epg.get(0).asset.banner.placementID = AdBanner.PLACEMENTID_ASSET;
			epg.get(0).asset.banner.scope = "channel";
		}
	}

	@Override
	protected void onCreateView() {
		super.onCreateView();

		// Each fillView sets the progress maximum to the asset's duration in seconds, then updates
		// the position with refresh off, so drawing a view can't start another refresh from inside
		// itself.
		this.assetsRenderer = new AssetRenderer(getActivity(), 0, 0, null) {
			@Override
			protected void fillView(int position, Asset asset, View view, UiQuery ui) {
				super.fillView(position, asset, view, ui);

				if (ui.id(R.id.PositionProgress).isExist()) {
					ui.id(R.id.PositionProgress).as(ProgressBar.class).setMax((int) asset.duration);
				}

				updateEventTime(false);
			}
		};
		assetsRenderer.setOnLoadListener(new BasePlayerFragment.OnLoadListener() {
			@Override
			public PlayerItem onLoadPlayerItem(PlayerItem playerItem) throws Exception {
				// A non-null item means playback is being reloaded; the listener waits five
				// seconds before continuing.
				if (playerItem != null) {
					Thread.sleep(5 * 1000);
				}

				if (epg.isEmpty()) {
					return null;
				}

				// Plays whatever epg.get(0) holds when this runs, so a reload follows the guide's
				// current event.
				setAsset(epg.get(0).asset);

				adSkipIfPosition = false;
				return super.onLoadPlayerItem(playerItem);
			}

			@Override
			protected PlayerItem handleVast() {
				return handleVast("channel");
			}

			@Override
			protected PlayerItem handleFeature(PlayerItem playerItem) {
				// Builds a new item for the live stream with no seeking, pausing or position
				// display, taking the URL from the TV entity's default m3u8 template; any failure
				// is logged and returns null.
				try {
					playerItem = new PlayerItem();
					playerItem.seekable = false;
					playerItem.pausable = false;
					playerItem.showPosition = false;
					playerItem.asset = asset;

					APIGetCall c = new APIGetCall();
					Videos videos = api.getEntity(TV.class, c).video;
					playerItem.url = videos.templates.defaultVideo.m3u8.url;
					playerItem.licenseType = videos.licenseType;

					return playerItem;
				} catch (Exception ex) {
					Log.exception("PlayerFragment", "onLoadPlayerItem", ex);

					return null;
				}
			}
		});

		// Expand and collapse swap visibility with each other and show or hide the NextEvents
		// panel with them.
		ui.id(R.id.ExpandNextEventsButton).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ui.id(R.id.ExpandNextEventsButton).gone();
				ui.id(R.id.CollapseNextEventsButton).visible();
				ui.id(R.id.NextEvents).visible();
			}
		});

		ui.id(R.id.CollapseNextEventsButton).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ui.id(R.id.ExpandNextEventsButton).visible();
				ui.id(R.id.CollapseNextEventsButton).gone();
				ui.id(R.id.NextEvents).gone();
			}
		});

		ui.id(R.id.Next).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				assetsRenderer.onItemClick(epg.get(1).asset);
			}
		});

		ui.id(R.id.Later).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				assetsRenderer.onItemClick(epg.get(2).asset);
			}
		});

		assetsRenderer.setEventIgnoreRelations(true);
	}

	@Override
	public void onStart() {
		super.onStart();

		// One thread ticks every second after a one-second delay; each tick posts to the root view
		// so the update runs on the UI thread, and does nothing while the view isn't visible.
		scheduler = Executors.newScheduledThreadPool(1);
		scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				ui.getRootView().post(new Runnable() {
					@Override
					public void run() {
						if (!isViewVisible()) {
							return;
						}

						updateEventTime(true);
					}
				});
			}
		}, 1, 1, TimeUnit.SECONDS);
	}

	@Override
	public void onStop() {
		super.onStop();

		if (scheduler != null) {
			scheduler.shutdown();
			// Clearing the field lets onStart build a new executor, because a shut-down executor
			// can't be reused.
			scheduler = null;
		}
	}

	@Override
	protected void onUpdateView() {
		super.onUpdateView();

		// Each slot (now, next, later) is filled only when the guide has that many items and that
		// item has an asset; otherwise the slot is hidden.
		Asset now = (epg != null && epg.size() > 0 ? epg.get(0).asset : null);
		if (now != null) {
			assetsRenderer.fillView(now, new UiQuery(ui.id(R.id.Now).getView()));
			assetsRenderer.fillView(now, new UiQuery(ui.id(R.id.NowDetails).getView()));
		}

		ui.id(R.id.Now).visible(now != null);
		ui.id(R.id.NowDetails).visible(now != null);

		Asset next = (epg != null && epg.size() > 1 ? epg.get(1).asset : null);
		if (next != null) {
			UiQuery nextUI = new UiQuery(ui.id(R.id.Next).getView());
			assetsRenderer.fillView(next, nextUI);
			// eventStartTime is in seconds, so it is multiplied by 1000 before formatting.
			nextUI.id(R.id.StartTime).text(FormatUtilities.getTimeFormat().format(epg.get(1).eventStartTime * 1000L));
		}

		ui.id(R.id.Next).visible(next != null);

		Asset later = (epg != null && epg.size() > 2 ? epg.get(2).asset : null);
		if (later != null) {
			UiQuery laterUI = new UiQuery(ui.id(R.id.Later).getView());
			assetsRenderer.fillView(later, laterUI);
			laterUI.id(R.id.StartTime).text(FormatUtilities.getTimeFormat().format(epg.get(2).eventStartTime * 1000L));
		}

		ui.id(R.id.Later).visible(later != null);
	}

	private void updateEventTime(boolean refresh) {
		Asset now = (epg != null && epg.size() > 0 ? epg.get(0).asset : null);
		if (now == null) {
			return;
		}

		EPGItem epgItem = epg.get(0);
		// Seconds since the current event began, measured on server time and clamped to 0 before
		// the start. Example: start 1000, server now 1090 and duration 3600 give diff 90, so the
		// bar shows 90 of 3600.
		long diff = getServerTimeMillis() / 1000 - epgItem.eventStartTime;
		diff = (diff < 0 ? 0 : diff);

		// Once the event has passed its duration, the position isn't moved forward. The guide is
		// redrawn only on timer ticks while visible, and any PlayerFragment is refreshed as well.
		if (diff > now.duration) {
			if (isViewVisible() && refresh) {
				refreshView();
			}

			PlayerFragment playerFragment = getFragmentActivity().getFragment(PlayerFragment.class);
			if (playerFragment != null) {
				playerFragment.refreshView();
			}

			return;
		}

		if (ui.id(R.id.PositionProgress).isExist()) {
			ui.id(R.id.PositionProgress).as(ProgressBar.class).setProgress((int) diff);
		}

		ui.id(R.id.Position).text(StringUtils.secondsToHumanShort(diff));
	}

	private long getServerTimeMillis() {
		return System.currentTimeMillis() + serverTimeMillisDifference;
	}

	@Override
	protected void onShowView() {
		super.onShowView();

		// Requests a forced refresh every time the view is shown.
		setForceRefreshView(true);
	}

	@Override
	public String getTrackingKey() {
		return "channel";
	}
}
