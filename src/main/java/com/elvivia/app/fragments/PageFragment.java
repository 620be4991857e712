/*
 * Shows a page of content sections (widgets) built from a page fetched by its alias. onLoad
 * fetches the page, then fills every relation-based widget with asset ids taken from the user's
 * relations, and loads the assets of all asset widgets in one request. onUpdateView creates a set
 * view and adapter once per widget position, keeps them in widgetViews, and rebinds the current
 * models on every update. A single-thread scheduler auto-advances hero sliders every five seconds
 * until the user drags or taps a slider or the view is destroyed. onCreateView must run before
 * onUpdateView, because it creates the map that onUpdateView reads.
 */
package com.elvivia.app.fragments;

import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.peldelio.framework.Fragment;
import com.peldelio.framework.Models;
import com.peldelio.framework.ModelsAdapter;
import com.peldelio.framework.Tracking;
import com.peldelio.framework.UiQuery;
import com.peldelio.framework.utilities.AndroidUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.elvivia.app.BaseActivity;
import com.elvivia.app.BaseFragment;
import com.elvivia.app.R;
import com.elvivia.app.api.API;
import com.elvivia.app.api.APIGetCall;
import com.elvivia.app.models.AdBanner;
import com.elvivia.app.models.Asset;
import com.elvivia.app.models.Editorial;
import com.elvivia.app.models.Page;
import com.elvivia.app.models.Relation;
import com.elvivia.app.renderer.AdBannerRenderer;
import com.elvivia.app.renderer.AssetRenderer;
import com.elvivia.app.renderer.CollectionRenderer;
import com.matthewtamlin.sliding_intro_screen_library.indicators.DotIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses only choose the alias; loading and rendering are shared, and the page is reloaded
 * through the Loadable callback.
 */
public abstract class PageFragment extends BaseFragment implements Fragment.Loadable, Tracking.Trackable {

    @Inject
    private API api;
    /**
     * Keyed by widget.position, so a widget keeps its view across updates as long as its position
     * stays the same.
     */
    private Map<Long, WidgetViewWrapper> widgetViews;

    protected String pageAlias;
    protected Page page;
    /**
     * Cache of the user's relations for a single load; onLoad clears it so each load fetches it at
     * most once.
     */
    protected Models<Relation> relations;

    /**
     * Created on the first onUpdateView and shut down by any slider interaction or by
     * onDestroyView. After an interaction shuts it down, the field stays non-null, so auto-advance
     * does not start again until the view is recreated.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Per-widget view state: the inflated set view, its adapter and the models bound to it on the
     * last update.
     */
    private static class WidgetViewWrapper {

        public Page.Widget widget;
        public UiQuery ui;
        public ModelsAdapter adapter;
        public Models models;
        /**
         * Assigned only for carousel templates; the sentinel "more" item calls it when clicked.
         */
        public View.OnClickListener onMoreClickListener;

        /**
         * A banner counts as empty when the widget itself has no placement id, even though a
         * fallback placement is used for display. Any other widget counts as empty when its models
         * are null or empty.
         */
        public boolean isEmpty() {
            if (widget instanceof Page.BannerWidget) {
                return StringUtils.isEmpty(((Page.BannerWidget) widget).adPlacementId);
            }
            return CollectionUtils.isEmpty(models);
        }
    }

    public PageFragment(String pageAlias) {
        this.pageAlias = pageAlias;
    }

    /**
     * The container is passed only to get the right layout params; attachToRoot is false because
     * the view is added later, once its wiring succeeds.
     */
    private View getSetLayout(int layoutId) {
        return getLayoutInflater(null).inflate(layoutId, ui.id(R.id.SetsContainer).as(ViewGroup.class), false);
    }

    @Override
    public String getTrackingKey() {
        return pageAlias;
    }

    /**
     * The order matters: relations are cleared first so the next step fetches them again, and the
     * page must be loaded before its widgets can be walked.
     */
    @Override
    public void onLoad() throws Exception {
        relations = null;
        onLoadPage();
        onLoadWidgets();
    }

    protected void onLoadPage() throws Exception {
        page = api.getPage(pageAlias);
    }

    /**
     * Runs in three passes: give each relation widget its asset ids, collect the unique ids of all
     * widgets, then fetch the assets once and hand each widget its own list.
     */
    protected void onLoadWidgets() throws Exception {
        for (Page.Widget widget : page.widgets) {
            if (widget instanceof Page.RelationsWidget) {
                // Fetched only when the first relation widget appears; any further relation
                // widgets reuse the same list.
                if (relations == null) {
                    APIGetCall call = new APIGetCall();
                    relations = api.getEntities(Relation.class, call);
                }

                // Keeps only relations whose matching flag is nonzero. A relation widget that is
                // none of the five handled kinds ends up with an empty id array.
                Models<Relation> filteredRelations = new Models<>(Relation.class);

                if (widget instanceof Page.BookmarkedWidget) {
                    for (Relation relation : relations) {
                        if (relation.bookmarked != 0) {
                            filteredRelations.add(relation);
                        }
                    }
                    // Sorted in descending order of the same field, so the largest values come
                    // first in the widget.
                    filteredRelations.sortBy("bookmarked", Models.SortOrder.Desc);
                } else if (widget instanceof Page.RatedWidget) {
                    for (Relation relation : relations) {
                        if (relation.rated != 0) {
                            filteredRelations.add(relation);
                        }
                    }
                    filteredRelations.sortBy("rated", Models.SortOrder.Desc);
                } else if (widget instanceof Page.VisitedWidget) {
                    for (Relation relation : relations) {
                        if (relation.visited != 0) {
                            filteredRelations.add(relation);
                        }
                    }
                    filteredRelations.sortBy("visited", Models.SortOrder.Desc);
                } else if (widget instanceof Page.WatchedWidget) {
                    for (Relation relation : relations) {
                        if (relation.watched != 0) {
                            filteredRelations.add(relation);
                        }
                    }
                    filteredRelations.sortBy("watched", Models.SortOrder.Desc);
                } else if (widget instanceof Page.PlayedWidget) {
                    for (Relation relation : relations) {
                        if (relation.played != 0) {
                            filteredRelations.add(relation);
                        }
                    }
                    filteredRelations.sortBy("played", Models.SortOrder.Desc);
                }

                // The assignment below casts to AssetsWidget, so every RelationsWidget must also
                // be an AssetsWidget or a ClassCastException is thrown.
                List<Long> assetIds = new ArrayList<>();
                for (Relation relation : filteredRelations) {
                    assetIds.add(relation.assetID);
                }
                ((Page.AssetsWidget) widget).assetIds = ArrayUtils.toPrimitive(assetIds.toArray(new Long[0]));
            }
        }

        // Removes duplicates while keeping first-seen order. For example, widgets with ids [3,5]
        // and [5,7] give [3,5,7]. The contains check is linear, so this pass is quadratic in the
        // total number of ids.
        List<Long> widgetAssetIds = new ArrayList<Long>();

        for (Page.Widget widget : page.widgets) {
            if (widget instanceof Page.AssetsWidget) {
                Page.AssetsWidget assetsWidget = (Page.AssetsWidget) widget;
                if (ArrayUtils.isNotEmpty(assetsWidget.assetIds)) {
                    for (long assetId : assetsWidget.assetIds) {
                        if (!widgetAssetIds.contains(assetId)) {
                            widgetAssetIds.add(assetId);
                        }
                    }
                }
            }
        }

        // With no ids there is no request, and every widget's assets field is left as it was.
        if (widgetAssetIds.isEmpty()) {
            return;
        }

        // A single request for every widget, so a shared asset is fetched only once.
        Models<Asset> allAssets = api.getAssets(widgetAssetIds);

        for (Page.Widget widget : page.widgets) {
            if (widget instanceof Page.AssetsWidget) {
                Page.AssetsWidget assetsWidget = (Page.AssetsWidget) widget;
                if (ArrayUtils.isNotEmpty(assetsWidget.assetIds)) {
                    // Rebuilt on each load in the widget's own id order; any id the server did not
                    // return is skipped without a gap.
                    assetsWidget.assets = new Models<Asset>();
                    for (long assetId : assetsWidget.assetIds) {
                        Asset asset = allAssets.getById(assetId);
                        if (asset != null) {
                            assetsWidget.assets.add(asset);
                        }
                    }

                    // The check is (asset link with a type) or (collection link), because && binds
                    // tighter than ||. It matches the More button visibility rule, and hero
                    // sliders never get the sentinel.
                    if (widget.showLink && (widget.linkAssetID != 0 && widget.linkAssetType != null || widget.linkCollectionID != 0) && widget.template != Page.WidgetTemplate.hero_slider) {
                        Asset moreAsset = new Asset();
                        // Long.MAX_VALUE marks the "more" tile. fillView, onItemClick and the More
                        // listener's removeById all recognise it by this id.
                        moreAsset.assetID = Long.MAX_VALUE;
                        assetsWidget.assets.add(moreAsset);
                    }
                }
            }
        }
    }

    @Override
    protected void onUpdateView() {
        super.onUpdateView();

        for (final Page.Widget widget : page.widgets) {
            // Widgets without a template are neither rendered nor cached.
            if (widget.template == null) {
                continue;
            }

            final WidgetViewWrapper widgetViewWrapper;

            // An existing wrapper skips all of the creation below and only gets its models
            // rebound.
            if (widgetViews.containsKey(widget.position)) {
                widgetViewWrapper = widgetViews.get(widget.position);
            } else {
                widgetViewWrapper = new WidgetViewWrapper();
                widgetViewWrapper.widget = widget;

                View setView = null;

                switch (widget.template) {
                    case hero_slider:
                        setView = getSetLayout(R.layout.widget_heroslider);
                        break;
                    case carousel_small:
                    case carousel_large:
                    case carousel_content:
                        setView = getSetLayout(R.layout.widget_carousel);
                        break;
                    case carousel_promotion:
                        setView = getSetLayout(R.layout.widget_carouselpromotion);
                        break;
                    case carousel_tombstone:
                        setView = getSetLayout(R.layout.widget_carouseltombstone);
                        break;
                    case editorial_index:
                        setView = getSetLayout(R.layout.widget_editorials);
                        break;
                    case banner:
                        setView = getSetLayout(R.layout.widget_banner);
                        break;
                }

                // Banners keep 0, because AdBannerRenderer takes no item layout.
                int itemLayoutId = 0;

                switch (widget.template) {
                    case hero_slider:
                        itemLayoutId = R.layout.widget_heroslider_item;
                        break;
                    case carousel_small:
                        itemLayoutId = R.layout.widget_carouselsmall_item;
                        break;
                    case carousel_large:
                    case carousel_content:
                    case carousel_promotion:
                    case carousel_tombstone:
                        itemLayoutId = R.layout.widget_carousellarge_item;
                        break;
                    case editorial_index:
                        itemLayoutId = R.layout.widget_editorials_item;
                        break;
                }

                if (widget instanceof Page.AssetsWidget) {
                    widgetViewWrapper.adapter = new AssetRenderer(getActivity(), itemLayoutId, 0, null) {
                        @Override
                        protected void fillView(int itemPosition, Asset model, View view, UiQuery ui) {
                            // The More overlay is shown only on the sentinel tile. Setting it on
                            // every fill resets recycled item views.
                            ui.id(R.id.More).visible(model.assetID == Long.MAX_VALUE);

                            super.fillView(itemPosition, model, view, ui);

                            // Written after the base fill, so this text takes precedence over
                            // anything the base may set on the same view.
                            if (model.assetType == Asset.AssetType.promotion) {
                                ui.id(R.id.NameSupplement).text(model.description);
                            }
                        }

                        @Override
                        public void onItemClick(Asset model) {
                            // The sentinel opens the same destination as the widget's More button
                            // instead of an asset.
                            if (model.assetID == Long.MAX_VALUE) {
                                widgetViewWrapper.onMoreClickListener.onClick(null);
                                return;
                            }

                            // Items in a played widget start playback directly instead of opening
                            // the asset screen.
                            if (widgetViewWrapper.widget instanceof Page.PlayedWidget) {
                                PageFragment.this.getFragmentActivity().play(model, false);
                                return;
                            }

                            super.onItemClick(model);
                        }
                    };
                } else if (widget instanceof Page.CollectionsWidget) {
                    widgetViewWrapper.adapter = new CollectionRenderer(getActivity(), itemLayoutId, 0, null);
                } else if (widget instanceof Page.EditorialsWidget) {
                    widgetViewWrapper.adapter = new ModelsAdapter<Editorial>(getActivity(), itemLayoutId, 0, null) {
                        @Override
                        protected void fillView(int position, Editorial model, View view, UiQuery ui) {
                            ui.id(R.id.Name).text(model.name);
                            ui.id(R.id.SmallImage).as(SimpleDraweeView.class).setImageURI(model.images != null ? model.images.getURI("small_image", "640x360") : null);
                        }

                        @Override
                        public void onItemClick(Editorial model) {
                            // Opens a new editorial fragment on top of this one and hands it the
                            // clicked model.
                            EditorialFragment editorialFragment = PageFragment.this.getFragmentActivity().addFragment(EditorialFragment.class);
                            editorialFragment.setEditorial(model);
                        }
                    };

                } else if (widget instanceof Page.BannerWidget) {
                    widgetViewWrapper.adapter = new AdBannerRenderer(getActivity());
                } else {
                    // Unknown widget kinds are not cached, so this branch is checked again on
                    // every update.
                    continue;
                }

                widgetViewWrapper.ui = new UiQuery(setView);

                // Wiring depends on the template. The banner branch fills its view once, here,
                // rather than through changeModels.
                switch (widget.template) {
                    case hero_slider:
                        widgetViewWrapper.ui.id(R.id.More).visible(false);

                        widgetViewWrapper.ui.id(R.id.List).adapter(widgetViewWrapper.adapter);

                        // Paging controls are wired only when the List view is a ViewPager; other
                        // layouts just get the adapter.
                        if (widgetViewWrapper.ui.id(R.id.List).is(ViewPager.class)) {
                            widgetViewWrapper.ui.id(R.id.List).as(ViewPager.class).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                }

                                @Override
                                public void onPageSelected(int position) {
                                    widgetViewWrapper.ui.id(R.id.PageIndicator).as(DotIndicator.class).setSelectedItem(position, true);
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {
                                    // A drag stops auto-advance for every slider on the page,
                                    // because they all share one scheduler.
                                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                                        scheduler.shutdown();
                                    }
                                }
                            });

                            widgetViewWrapper.ui.id(R.id.PreviousButton).clicked(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    scheduler.shutdown();
                                    // Clamped at 0, so Previous on the first page stays there.
                                    widgetViewWrapper.ui.id(R.id.List).as(ViewPager.class).setCurrentItem(Math.max(widgetViewWrapper.ui.id(R.id.List).as(ViewPager.class).getCurrentItem() - 1, 0), true);
                                }
                            });

                            widgetViewWrapper.ui.id(R.id.NextButton).clicked(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    scheduler.shutdown();
                                    // The upper bound passed is the adapter count itself.
                                    widgetViewWrapper.ui.id(R.id.List).as(ViewPager.class).setCurrentItem(Math.min(widgetViewWrapper.ui.id(R.id.List).as(ViewPager.class).getCurrentItem() + 1, widgetViewWrapper.adapter.getCount()), true);
                                }
                            });
                        }
                        break;
                    case carousel_small:
                    case carousel_large:
                    case carousel_content:
                    case carousel_promotion:
                    case carousel_tombstone:
                        widgetViewWrapper.onMoreClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Priority order: linked asset, then linked collection, then the
                                // full list of the widget's own assets.
                                if (widgetViewWrapper.widget.linkAssetID != 0) {
                                    AssetFragment assetFragment = ((BaseActivity) PageFragment.this.getContext()).addFragment(AssetFragment.class);
                                    assetFragment.setAsset(widgetViewWrapper.widget.linkAssetID);
                                } else if (widgetViewWrapper.widget.linkCollectionID != 0) {
                                    CollectionFragment collectionFragment = ((BaseActivity) PageFragment.this.getContext()).addFragment(CollectionFragment.class);
                                    collectionFragment.setCollection(widgetViewWrapper.widget.linkCollectionID);
                                    collectionFragment.setTitle(widgetViewWrapper.widget.title);
                                } else if (widgetViewWrapper.widget instanceof Page.AssetsWidget) {
                                    AssetsFragment assetsFragment = getFragmentActivity().addFragment(AssetsFragment.class);
                                    assetsFragment.setTitle(widgetViewWrapper.widget.title);
                                    Models<Asset> assets = new Models<>();
                                    assets.addAll(((Page.AssetsWidget) widgetViewWrapper.widget).assets);
                                    // Works on a copy, so the sentinel is removed only from what
                                    // the list screen receives and the widget's own list keeps its
                                    // "more" tile.
                                    assets.removeById(Long.MAX_VALUE);
                                    assetsFragment.setAssets(assets);
                                }
                            }
                        };
                        widgetViewWrapper.ui.id(R.id.More).clicked(widgetViewWrapper.onMoreClickListener);
                        // Always hidden on television; otherwise shown under the same link rule
                        // that adds the sentinel tile.
                        widgetViewWrapper.ui.id(R.id.More).visible(!AndroidUtils.isTelevision && widget.showLink && ((widget.linkAssetID != 0 && widget.linkAssetType != null) || widget.linkCollectionID != 0));

                        widgetViewWrapper.ui.id(R.id.List).adapter(widgetViewWrapper.adapter);
                        widgetViewWrapper.ui.id(R.id.List).itemClicked(widgetViewWrapper.adapter);

                        if (widgetViewWrapper.ui.id(R.id.Image).isExist()) {
                            // An empty promo image passes null, which clears any image left from
                            // before.
                            widgetViewWrapper.ui.id(R.id.Image).as(SimpleDraweeView.class).setImageURI(StringUtils.isNotEmpty(widget.promoImage) ? Uri.parse(widget.promoImage) : null);
                            widgetViewWrapper.ui.id(R.id.Image).clicked(widgetViewWrapper.onMoreClickListener);
                        }

                        break;
                    case editorial_index:
                        widgetViewWrapper.ui.id(R.id.More).visible(false);
                        widgetViewWrapper.ui.id(R.id.List).adapter(widgetViewWrapper.adapter);
                        widgetViewWrapper.ui.id(R.id.List).itemClicked(widgetViewWrapper.adapter);
                        break;

                    case banner:
                        AdBanner adBanner = new AdBanner();

                        Page.BannerWidget bannerWidget = (Page.BannerWidget) widget;
                        adBanner.placementID = bannerWidget.adPlacementId;
                        // A widget without its own placement id falls back to the generic page
                        // placement.
                        if (StringUtils.isEmpty(adBanner.placementID)) {
                            adBanner.placementID = AdBanner.PLACEMENTID_PAGE;
                        }
                        adBanner.title = bannerWidget.adTitle;
                        adBanner.scope = bannerWidget.adScope;

                        widgetViewWrapper.adapter.fillView(adBanner, widgetViewWrapper.ui);
                        break;
                }

                if (widgetViewWrapper.ui == null) {
                    continue;
                }

                // Hides the title view when the widget has no title.
                widgetViewWrapper.ui.id(R.id.Name).textOrGone(widget.title);

                // Set views are appended in the order widgets first get a view, not re-sorted when
                // positions change.
                ui.id(R.id.SetsContainer).as(ViewGroup.class).addView(setView);

                widgetViews.put(widget.position, widgetViewWrapper);
            }

            // The wrapper takes the latest widget instance, so listeners read the current link
            // fields and title.
            widgetViewWrapper.widget = widget;
            if (widget instanceof Page.AssetsWidget) {
                widgetViewWrapper.models = ((Page.AssetsWidget) widget).assets;
            } else if (widget instanceof Page.CollectionsWidget) {
                widgetViewWrapper.models = ((Page.CollectionsWidget) widget).collections;
            } else if (widget instanceof Page.EditorialsWidget) {
                widgetViewWrapper.models = ((Page.EditorialsWidget) widget).items;
            }

            if (widgetViewWrapper.adapter != null) {
                widgetViewWrapper.adapter.changeModels(widgetViewWrapper.models);
            }

            if (widget.template == Page.WidgetTemplate.carousel_promotion) {
                if (!StringUtils.isEmpty(widget.backgroundColor)) {
                    // Color.parseColor throws IllegalArgumentException on an unparseable value.
                    widgetViewWrapper.ui.id(R.id.Container).backgroundColor(Color.parseColor(widget.backgroundColor));
                }
            }

            if (widgetViewWrapper.ui.id(R.id.PageIndicator).isExist()) {
                // The dot count follows the adapter count after the rebind above.
                widgetViewWrapper.ui.id(R.id.PageIndicator).as(DotIndicator.class).setNumberOfItems(widgetViewWrapper.adapter.getCount());
            }

            // Empty widgets keep their view but hide its container, so they can reappear on a
            // later update.
            widgetViewWrapper.ui.id(R.id.Container).visible(!widgetViewWrapper.isEmpty());
        }

        // Hero sliders
        if (scheduler == null) {
            // Both the first tick and each later one come after five seconds.
            scheduler = Executors.newScheduledThreadPool(1);
            scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Ticks are skipped while the fragment is hidden or not visible to the user,
                    // but the schedule keeps running.
                    if (!isVisible() || !getUserVisibleHint()) {
                        return;
                    }

                    for (Map.Entry<Long, WidgetViewWrapper> entry : widgetViews.entrySet()) {
                        final WidgetViewWrapper widgetViewWrapper = entry.getValue();
                        // Only sliders with at least two items advance. The page wraps modulo the
                        // count, so with 3 items page 2 moves to page 0.
                        if (widgetViewWrapper.widget.template == Page.WidgetTemplate.hero_slider && widgetViewWrapper.models != null && widgetViewWrapper.models.size() > 1) {
                            if (widgetViewWrapper.ui.id(R.id.List).is(ViewPager.class)) {
                                // The timer runs on a pool thread, so the ViewPager is changed on
                                // the UI thread.
                                getFragmentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        widgetViewWrapper.ui.id(R.id.List).as(ViewPager.class).setCurrentItem((widgetViewWrapper.ui.id(R.id.List).as(ViewPager.class).getCurrentItem() + 1) % widgetViewWrapper.adapter.getCount(), true);
                                    }
                                });
                            }
                        }
                    }
                }
            }, 5, 5, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void onCreateView() {
        super.onCreateView();

        // Set views from an earlier hierarchy must not be reused, so the map starts empty for each
        // new view. The slider thread iterates it while a reload adds to it, hence a concurrent map.
        widgetViews = new ConcurrentHashMap<>();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Setting the field to null lets the next onUpdateView on a new view create a fresh
        // scheduler.
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }
}
