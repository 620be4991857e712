/*
 * Binds a list row holding an AppNexus banner to an AdBanner model: it sets the row title, then
 * the placement and targeting keywords, and then requests an ad. A listener set on each bind shows
 * the banner's container when an ad loads and hides it when the request fails. Keywords are
 * cleared first so that the keywords of a reused row's earlier model are not sent again.
 */
package com.elvivia.app.renderer;

import android.content.Context;
import android.view.View;

import com.appnexus.opensdk.AdListener;
import com.appnexus.opensdk.AdView;
import com.appnexus.opensdk.BannerAdView;
import com.appnexus.opensdk.NativeAdResponse;
import com.appnexus.opensdk.ResultCode;
import com.peldelio.framework.Models;
import com.peldelio.framework.ModelsAdapter;
import com.peldelio.framework.UiQuery;
import com.elvivia.app.BuildConfig;
import com.elvivia.app.R;
import com.elvivia.app.models.AdBanner;

import org.apache.commons.lang3.StringUtils;

public class AdBannerRenderer extends ModelsAdapter<AdBanner> {

	public AdBannerRenderer(Context context, int layoutResourceId, int emptyResourceId, Models<AdBanner> items) {
		super(context, layoutResourceId, emptyResourceId, items);
	}

	public AdBannerRenderer(Context context, Models<AdBanner> items) {
		super(context, 0, 0, items);
	}

	public AdBannerRenderer(Context context) {
		super(context, 0, 0, null);
	}

	@Override
	protected void fillView(int position, AdBanner model, View oldView, final UiQuery ui) {
		BannerAdView bannerAdView = ui.id(R.id.AdBanner).as(BannerAdView.class);
		// Without a banner view in the layout the row is left untouched, title included.
		if (bannerAdView == null) {
			return;
		}
		// addCustomKeywords adds to whatever is already there, so without this a reused row would
		// also send the previous model's scope, genre and other keywords.
		bannerAdView.clearCustomKeywords();
		// The listener is set again on each bind and closes over this bind's ui, so the container
		// it shows or hides belongs to the row's current model.
		bannerAdView.setAdListener(new AdListener() {

			@Override
			public void onAdClicked(AdView arg0) {
			}

			@Override
			public void onAdClicked(AdView arg0, String arg1) {
			}

			@Override
			public void onAdCollapsed(AdView arg0) {
			}

			@Override
			public void onAdExpanded(AdView arg0) {
			}

			@Override
			public void onAdLoaded(AdView arg0) {
				ui.id(R.id.AdBannerContainer).visible();
			}

			@Override
			public void onAdLoaded(NativeAdResponse arg0) {
			}

			@Override
			public void onAdRequestFailed(AdView arg0, ResultCode arg1) {
				ui.id(R.id.AdBannerContainer).gone();
			}

		});

		if (StringUtils.isNotEmpty(model.title)) {
			ui.id(R.id.AdTitle).text(model.title);
		} else {
			// A reused row's earlier title gives way to the layout's own.
			ui.id(R.id.AdTitle).text(R.string.AdBanner_Title);
		}

		bannerAdView.setPlacementID(model.placementID);
		// A public service ad is not shown when no paid ad fills the placement.
		bannerAdView.setShouldServePSAs(false);

		// The "test" keyword is sent on every request, as "true" or "false" from the build flag.
		bannerAdView.addCustomKeywords("test", BuildConfig.API_APPNEXUS_TEST ? "true" : "false");

		// Each field below is sent only when it is non-empty; model.name goes under the "title"
		// key, apart from the displayed model.title.
		if (StringUtils.isNotEmpty(model.scope)) {
			bannerAdView.addCustomKeywords("scope", model.scope);
		}
		if (StringUtils.isNotEmpty(model.name)) {
			bannerAdView.addCustomKeywords("title", model.name);
		}
		if (StringUtils.isNotEmpty(model.genre)) {
			bannerAdView.addCustomKeywords("genre", model.genre);
		}
		if (StringUtils.isNotEmpty(model.category)) {
			bannerAdView.addCustomKeywords("category", model.category);
		}
		if (StringUtils.isNotEmpty(model.parent)) {
			bannerAdView.addCustomKeywords("parent", model.parent);
		}
		if (StringUtils.isNotEmpty(model.editorialType)) {
			bannerAdView.addCustomKeywords("editorial_type", model.editorialType);
		}

		// Loaded last so that the request carries the placement and keywords set above.
		bannerAdView.loadAd();
	}

}
