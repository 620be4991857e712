/*
 * Binds asset models into list rows and detail screens, filling only those views that the inflated
 * layout actually contains. When a row already shows the same model, fillView only refreshes the
 * countdown. Otherwise it rebinds images, the action buttons, ratings, nested sub-lists and the ad
 * banner. Bookmark and rating actions post to the API and swap the result into the shared
 * relations collection, which updateBookmark and updateRating read to draw state. A lazily created
 * single-thread scheduler ticks each row's countdown once per second and posts the redraw to the
 * view, and release shuts it down. onItemClick routes a tapped asset to a detail fragment or a
 * link, depending on its type.
 */
package com.elvivia.app.renderer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peldelio.framework.Di;
import com.peldelio.framework.Models;
import com.peldelio.framework.ModelsAdapter;
import com.peldelio.framework.UiQuery;
import com.peldelio.framework.utilities.AndroidUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.elvivia.app.BaseActivity;
import com.elvivia.app.R;
import com.elvivia.app.api.API;
import com.elvivia.app.api.APIGetCall;
import com.elvivia.app.api.APIPostCall;
import com.elvivia.app.fragments.AssetFragment;
import com.elvivia.app.fragments.BasePlayerFragment;
import com.elvivia.app.fragments.GalleryFragment;
import com.elvivia.app.fragments.SearchFragment;
import com.elvivia.app.models.Asset;
import com.elvivia.app.models.Download;
import com.elvivia.app.models.GalleryImage;
import com.elvivia.app.models.PlayerItem;
import com.elvivia.app.models.Relation;
import com.elvivia.app.models.Videos;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Besides adapting assets, it can be registered as a list's item-click listener, as the
 * recommendations list does with its nested renderer.
 */
public class AssetRenderer extends ModelsAdapter<Asset> implements AdapterView.OnItemClickListener {
    /**
     * Filled by Di.inject in every constructor, then used by the trailer, bookmark and rating
     * calls.
     */
    @Inject
    private API api;

    /**
     * Per-asset user records, looked up by assetID, that hold the bookmark flag, the user rating
     * and the predicted rating. While null, no bookmark icon state is drawn. Bookmark and rating
     * saves replace the asset's record with the one the server returns.
     */
    private Models<Relation> relations;
    /**
     * When set, the Play button resets this listener and hands it the asset instead of playing the
     * model directly.
     */
    private BasePlayerFragment.OnLoadListener onLoadListener;
    /**
     * Forwarded both to play and to the AssetFragment opened by onItemClick.
     */
    private boolean eventIgnoreRelations;
   /**
    * Created on the first countdown and shared by every row this adapter binds, so all ticks run
    * on one thread.
    */
   private ScheduledExecutorService scheduler;
    /**
     * Fills the ad banner views from the model's banner at the end of each full bind.
     */
    private AdBannerRenderer bannerRenderer;

    /**
     * Takes explicit row and empty layout ids; the nested related, associated and recommendation
     * lists use this form.
     */
    public AssetRenderer(Context context, int layoutResourceId, int emptyResourceId, Models<Asset> items) {
        super(context, layoutResourceId, emptyResourceId, items);

        // Injection must happen before any click handler reaches api.
        Di.inject(this);
        this.bannerRenderer = new AdBannerRenderer(context);
    }

    /**
     * Passes 0 for both layout ids.
     */
    public AssetRenderer(Context context, Models<Asset> items) {
        super(context, 0, 0, items);

        Di.inject(this);
        this.bannerRenderer = new AdBannerRenderer(context);
    }

    /**
     * Starts with no models and 0 layout ids.
     */
    public AssetRenderer(Context context) {
        super(context, 0, 0, null);

        Di.inject(this);
        this.bannerRenderer = new AdBannerRenderer(context);
    }

    /**
     * By default, shutdown cancels the periodic countdown tasks, so no further ticks run. Nulling
     * the field lets a later fillView create a fresh scheduler instead of scheduling on a
     * shut-down one, which would be rejected.
     */
    public void release() {
        if (this.scheduler != null) {
            this.scheduler.shutdown();
            this.scheduler = null;
        }
    }

    /**
     * Rows already showing the same model are not rebound, so a new collection only shows up in
     * their bookmark icon on a full rebind.
     */
    public void setRelations(Models<Relation> relations) {
        this.relations = relations;
    }

    public void setOnLoadListener(BasePlayerFragment.OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    /**
     * Applies to Play presses and detail screens opened after the call.
     */
    public void setEventIgnoreRelations(boolean eventIgnoreRelations) {
        this.eventIgnoreRelations = eventIgnoreRelations;
    }

    /*
     * BINDING
     */

    @Override
    protected void fillView(int position, final Asset model, View view, final UiQuery ui) {
        // Same model already bound: only refresh the countdown, which only video and live assets have
        if (ui.isModel(model)) {
            if (model.assetType == Asset.AssetType.video || model.assetType == Asset.AssetType.live) {
                updateEventStartTime(model, ui);
            }
            // The early return also keeps the listeners from the earlier bind; they captured this
            // same model and ui, so they stay correct.
            return;
        }

        // Looked up once for the initial bookmark icon; the click handlers look the record up
        // again, because a save may have replaced it.
        Relation relation = this.relations != null ? this.relations.getById(model.assetID) : null;

        ui.id(R.id.Name).text(model.name);
        ui.id(R.id.NameSupplement).text(model.nameSupplement);

        // The device flags are tested in order, and each branch picks image sizes for its screen
        // class. If no flag is set, the image views keep whatever the reused view showed before.
        if (AndroidUtils.isSmartphone) {
            if (ui.id(R.id.Banner).isExist()) {
                // The first argument picks the image kind and the second the size; a model without
                // images clears the view by passing null.
                ui.id(R.id.Banner).as(SimpleDraweeView.class).setImageURI(model.images != null ? model.images.getURI("image", "768x288") : null);
            }
            if (ui.id(R.id.Image).isExist()) {
                ui.id(R.id.Image).as(SimpleDraweeView.class).setImageURI(model.images != null ? model.images.getURI("small_image", "256x144") : null);
            }
            if (ui.id(R.id.SmallImage).isExist()) {
                ui.id(R.id.SmallImage).as(SimpleDraweeView.class).setImageURI(model.images != null ? model.images.getURI("small_image", "256x144") : null);
            }
        } else if (AndroidUtils.isTablet) {
            if (ui.id(R.id.Banner).isExist()) {
                ui.id(R.id.Banner).as(SimpleDraweeView.class).setImageURI(model.images != null ? model.images.getURI("image", "1920x720") : null);
            }
            if (ui.id(R.id.Image).isExist()) {
                ui.id(R.id.Image).as(SimpleDraweeView.class).setImageURI(model.images != null ? model.images.getURI("small_image", "1280x720") : null);
            }
            if (ui.id(R.id.SmallImage).isExist()) {
                ui.id(R.id.SmallImage).as(SimpleDraweeView.class).setImageURI(model.images != null ? model.images.getURI("small_image", "768x432") : null);
            }
        } else if (AndroidUtils.isTelevision) {
            if (ui.id(R.id.Banner).isExist()) {
                ui.id(R.id.Banner).as(SimpleDraweeView.class).setImageURI(model.images != null ? model.images.getURI("image", "1920x720") : null);
            }
            if (ui.id(R.id.Image).isExist()) {
                ui.id(R.id.Image).as(SimpleDraweeView.class).setImageURI(model.images != null ? model.images.getURI("small_image", "1280x720") : null);
            }
            if (ui.id(R.id.SmallImage).isExist()) {
                ui.id(R.id.SmallImage).as(SimpleDraweeView.class).setImageURI(model.images != null ? model.images.getURI("small_image", "256x144") : null);
            }
        }

        // Duration is in seconds and is shown as hours and minutes, with seconds dropped. For
        // example, 5430 gives 5430/3600 = 1 and (5430 % 3600)/60 = 1830/60 = 30, so "01:30 h".
        // Zero or negative durations hide the view.
        ui.id(R.id.Duration).textOrGone(model.duration > 0 ? String.format("%02d:%02d h", model.duration / 3600, (model.duration % 3600) / 60) : null);

        ui.id(R.id.MoreButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same destination as tapping the row.
                onItemClick(model);
            }
        });
        ui.id(R.id.PlayButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the model is played directly. With one, reset must come
                // before setAsset so the listener loads this asset with no leftover state.
                if (onLoadListener == null) {
                    ((BaseActivity) getContext()).play(model, eventIgnoreRelations);
                } else {
                    onLoadListener.reset();
                    onLoadListener.setAsset(model);
                    ((BaseActivity) getContext()).play(onLoadListener, eventIgnoreRelations);
                }
            }
        });
        // Only video and live assets can play; for those, updateEventStartTime hides the button
        // again while the event start is still ahead.
        ui.id(R.id.PlayButton).visible(model.assetType == Asset.AssetType.video || model.assetType == Asset.AssetType.live);
        ui.id(R.id.TrailerButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getContext()).play(new BasePlayerFragment.OnLoadListener() {
                    @Override
                    public PlayerItem onLoadPlayerItem(PlayerItem playerItem) throws Exception {
                        // Any non-null incoming item makes this return null without fetching; only
                        // a null item triggers the trailer lookup.
                        if (playerItem != null) return null;

                        playerItem = new PlayerItem();
                        playerItem.seekable = true;

                        // Two GET calls, both keyed by trailerID: one for the trailer's Asset
                        // record and one for its Videos record. Exceptions propagate to the player
                        // through the throws clause.
                        APIGetCall assetCall = new APIGetCall();
                        assetCall.setEntityId(model.trailerID);
                        playerItem.asset = api.getEntity(Asset.class, assetCall);

                        APIGetCall videosCall = new APIGetCall();
                        videosCall.setEntityId(model.trailerID);
                        Videos videos = api.getEntity(Videos.class, videosCall);

                        // Plays the MPD URL of the default video template, together with the
                        // license type that the Videos record reports.
                        playerItem.url = videos.templates.defaultVideo.mpd.url;
                        playerItem.licenseType = videos.licenseType;

                        return playerItem;
                    }
                }, true);
            }
        });
        // A trailerID of 0 means the asset has no trailer.
        ui.id(R.id.TrailerButton).visible(model.trailerID != 0);
        ui.id(R.id.BookmarkButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onLoad performs the save; onLoaded then redraws the icon from the stored record.
                load(new LoaderCallback() {
                    @Override
                    public void onLoad() throws Exception {
                        Relation relation = relations.getById(model.assetID);

                        Relation.Bookmark bookmark = new Relation.Bookmark();
                        bookmark.userID = api.getCustomer().userID;
                        bookmark.assetID = model.assetID;
                        // Toggles the flag: with no record, or bookmarked == 0, the request sets a
                        // bookmark; otherwise it clears one.
                        bookmark.bookmarked = relation == null || relation.bookmarked == 0;

                        APIPostCall call = new APIPostCall();
                        call.setEntity(Relation.class);
                        call.setRequestBody(new Relation.Bookmark[]{bookmark});

                        // Removing the old record before adding the server's response keeps a
                        // single record per asset in the store.
                        relations.remove(relation);
                        relations.addAll(api.getEntities(Relation.class, call));
                    }

                    @Override
                    public void onLoaded() {
                        updateBookmark(relations.getById(model.assetID), ui);
                    }
                });
            }
        });
        // Editorial assets cannot be bookmarked.
        ui.id(R.id.BookmarkButton).visible(model.assetType != Asset.AssetType.editorial);
        // Without a relations store there is no bookmark state to show, so the icon is left as the
        // layout defines it.
        if (this.relations != null) {
            updateBookmark(relation, ui);
        }
        ui.id(R.id.ShareButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a plain-text share message with the asset name inserted, through a system
                // chooser.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, String.format("Begeistert von %s auf elvivia. Das Klassikportal für Deinen Musikgenuss. Anmelden und 7 Tage gratis testen. www.musicportal.example", model.name));

                getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.Asset_ShareButton)));
            }
        });
        // Sharing is not offered on television.
        ui.id(R.id.ShareButton).visible(!AndroidUtils.isTelevision);
        ui.id(R.id.CalendarButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates a calendar event spanning the asset's start time plus its duration. Both
                // are seconds, multiplied by 1000 because the calendar extras take milliseconds;
                // for example, start 1000 and duration 3600 give begin 1,000,000 ms and end
                // 4,600,000 ms.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra(CalendarContract.Events.TITLE, String.format("elvivia-LIVE: %s", model.name));
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, model.eventStartTime * 1000);
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (model.eventStartTime + model.duration) * 1000);
                intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);
                intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

                getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.Asset_CalendarButton)));
            }
        });
        // Only live assets have a start time worth saving, and only off television.
        ui.id(R.id.CalendarButton).visible(model.assetType == Asset.AssetType.live && !AndroidUtils.isTelevision);
        ui.id(R.id.DescriptionExpandButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding lifts the line limit and swaps in the collapse button; collapsing
                // restores a fixed 3-line limit.
                ui.id(R.id.Description).as(TextView.class).setMaxLines(Integer.MAX_VALUE);
                ui.id(R.id.DescriptionExpandButton).gone();
                ui.id(R.id.DescriptionCollapseButton).visible();
            }
        });
        ui.id(R.id.DescriptionCollapseButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ui.id(R.id.Description).as(TextView.class).setMaxLines(3);
                ui.id(R.id.DescriptionExpandButton).visible();
                ui.id(R.id.DescriptionCollapseButton).gone();
            }
        });
        // Collects info fragments and joins them with a spaced bar. At present only the duration
        // is added, so the view is hidden when there is no duration.
        if (ui.id(R.id.Infos).isExist()) {
            List<String> infos = new ArrayList<>();
            if (model.duration > 0) {
                infos.add(String.format("%s: %02d:%02d h", getContext().getString(R.string.Asset_Duration), model.duration / 3600, (model.duration % 3600) / 60));
            }

            ui.id(R.id.Infos).text(StringUtils.join(infos, "  |  "));
            ui.id(R.id.Infos).visible(!infos.isEmpty());
        }
        if (ui.id(R.id.Rating).isExist()) {
            // Draws the current rating before the listener is attached, so this initial setRating
            // cannot trigger a save.
            updateRating(model, ui);

            final RatingBar.OnRatingBarChangeListener ratingChangeListener = new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, final float rating, boolean fromUser) {
                    // Only changes made by the user are saved; the setRating calls in updateRating
                    // report fromUser as false and are ignored here.
                    if (fromUser) {
                        load(new LoaderCallback() {
                            @Override
                            public void onLoad() throws Exception {
                                Relation.Rating ratingBody = new Relation.Rating();
                                ratingBody.userID = api.getCustomer().userID;
                                ratingBody.assetID = model.assetID;
                                // Maps the 1 to 5 star bar onto -1..1: for example, 5 stars gives
                                // (5-1)/2-1 = 1, 3 gives 0 and 1 gives -1. A 0 is clamped to 1
                                // first, so it saves -1. updateRating applies the inverse.
                                ratingBody.rating = (Math.max(rating, 1) - 1) / 2 - 1;

                                // Save rating to relation store
                                APIPostCall call = new APIPostCall();
                                call.setRequestBody(new Relation.Rating[]{ratingBody});

                                // Replaces this asset's record with what the server returns, as
                                // the bookmark save does.
                                relations.remove(relations.getById(model.assetID));
                                relations.addAll(api.getEntities(Relation.class, call));
                            }

                            @Override
                            public void onLoaded() {
                                updateRating(model, ui);
                            }
                        });
                    }
                }
            };

            // Both bars share one listener, so a user rating entered on the predicted bar is saved
            // the same way.
            ui.id(R.id.Rating).as(RatingBar.class).setOnRatingBarChangeListener(ratingChangeListener);
            ui.id(R.id.PredictedRating).as(RatingBar.class).setOnRatingBarChangeListener(ratingChangeListener);

            // The rating dialog is offered only when the layout marks the container clickable.
            if (ui.id(R.id.RatingContainer).isExist() && ui.id(R.id.RatingContainer).getView().isClickable()) {
                ui.id(R.id.RatingContainer).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                        // The dialog gets its own UiQuery over a separate layout; updateRating
                        // prefills its bar from the stored record.
                        final UiQuery dialogUi = ui.inflateUi(null, R.layout.asset_ratingdialog, null, false);
                        builder.setView(dialogUi.getRootView());
                        updateRating(model, dialogUi);

                        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                load(new LoaderCallback() {
                                    @Override
                                    public void onLoad() throws Exception {
                                        Relation.Rating rating = new Relation.Rating();
                                        rating.userID = api.getCustomer().userID;
                                        rating.assetID = model.assetID;
                                        // Reads the dialog's bar when OK is pressed and applies
                                        // the same 1..5 to -1..1 mapping as the inline bar.
                                        rating.rating = (Math.max(dialogUi.id(R.id.Rating).as(RatingBar.class).getRating(), 1) - 1) / 2 - 1;

                                        // Save rating to relation store
                                        APIPostCall call = new APIPostCall();
                                        call.setRequestBody(new Relation.Rating[]{rating});

                                        relations.remove(relations.getById(model.assetID));
                                        relations.addAll(api.getEntities(Relation.class, call));
                                    }

                                    @Override
                                    public void onLoaded() {
                                        // Redraws the row's bars, not the dialog's, then closes
                                        // the dialog once the save has finished.
                                        updateRating(model, ui);
                                        dialog.cancel();
                                    }
                                });
                            }
                        };

                        builder.setPositiveButton(R.string.Dialog_Button_OK, positiveListener);
                        builder.setNegativeButton(R.string.Dialog_Button_Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.setCancelable(true);

                        final AlertDialog dialog = builder.create();

                        dialog.show();

                        // Registered after show on the dialog's rating bar, so pressing Enter on
                        // it (for example with a D-pad) saves as OK would, passing 0 as the button
                        // code.
                        dialogUi.id(R.id.Rating).getView().setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // Only key-down is handled, so one press saves once and the
                                // matching key-up is ignored.
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    switch (keyCode) {
                                        case KeyEvent.KEYCODE_ENTER:
                                            positiveListener.onClick(dialog, 0);
                                            return true;
                                    }
                                }
                                // Any other key is passed on, so arrow keys still move the rating
                                // bar.
                                return false;
                            }
                        });
                    }
                });
            }
        }
        // The description is trimmed, and the view is hidden when the description is null or
        // empty.
        ui.id(R.id.Description).textOrGone(StringUtils.trim(model.description));
        if (ui.id(R.id.Credits).isExist()) {
            if (CollectionUtils.isNotEmpty(model.productionCredits)) {
                // The nested adapter is created once per list view. Later binds only swap its
                // models, so the expanded or collapsed cap kept on the adapter survives a rebind.
                if (ui.id(R.id.CreditsList).adapter() == null) {
                    ModelsAdapter<Asset.Credit> adapter = new ModelsAdapter<Asset.Credit>(getContext(), R.layout.asset_credits_item, 0, model.productionCredits) {
                        @Override
                        protected void fillView(int position, Asset.Credit model, View view, UiQuery ui) {
                            ui.id(R.id.Role).text(model.role + ":");

                            // Credit names are inflated straight into this container on every
                            // bind, so clearing it first keeps a reused row from piling up names.
                            ui.id(R.id.ItemsList).as(ViewGroup.class).removeAllViews();
                            if (model.items != null) {
                                for (final Asset.Credit.Item item : model.items) {
                                    UiQuery itemUi = ui.inflateUi(null, R.layout.asset_credits_items_item, ui.id(R.id.ItemsList).as(ViewGroup.class), true);

                                    String name = item.name;
                                    // Appends the part in parentheses, as in "Name (Part)".
                                    if (StringUtils.isNoneEmpty(item.part)) {
                                        name += String.format(" (%s)", item.part);
                                    }

                                    itemUi.id(R.id.Name).text(name);

                                    // Off television, names are highlighted and tappable. A name
                                    // with an assetID opens that asset; one without opens a search
                                    // for the name.
                                    if (!AndroidUtils.isTelevision) {
                                        itemUi.id(R.id.Name).textColorId(R.color.Elvivia_Orange);
                                        itemUi.id(R.id.Name).clicked(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (item.assetID != 0) {
                                                    AssetFragment fragment = ((BaseActivity) getContext()).addFragment(AssetFragment.class);
                                                    fragment.setAsset(item.assetID);
                                                } else {
                                                    SearchFragment fragment = ((BaseActivity) getContext()).addFragment(SearchFragment.class);
                                                    fragment.setSearchString(item.name);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    };
                    // Smartphones start by showing at most 3 credits; no cap is set on other
                    // devices.
                    if (AndroidUtils.isSmartphone) {
                        adapter.setMaxVisible(3);
                    }

                    ui.id(R.id.CreditsList).adapter(adapter);
                } else {
                    ui.id(R.id.CreditsList).adapter().changeModels(model.productionCredits);
                }

                // Long.MAX_VALUE is the value the expand button sets, so it marks the list as
                // expanded.
                final boolean isExpanded = ui.id(R.id.CreditsList).adapter().getMaxVisible() == Long.MAX_VALUE;

                // Only on smartphones with more than 3 credits does one of the two toggles show:
                // expand when collapsed, collapse when expanded. For example, 5 credits while
                // collapsed shows expand and hides collapse.
                ui.id(R.id.CreditsExpandButton).visible(AndroidUtils.isSmartphone && model.productionCredits.getCount() > 3 && !isExpanded);
                ui.id(R.id.CreditsExpandButton).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ui.id(R.id.CreditsList).adapter().setMaxVisible(Long.MAX_VALUE);
                        ui.id(R.id.CreditsExpandButton).gone();
                        ui.id(R.id.CreditsCollapseButton).visible();
                    }
                });
                ui.id(R.id.CreditsCollapseButton).visible(AndroidUtils.isSmartphone && model.productionCredits.getCount() > 3 && isExpanded);
                ui.id(R.id.CreditsCollapseButton).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ui.id(R.id.CreditsList).adapter().setMaxVisible(3);
                        ui.id(R.id.CreditsExpandButton).visible();
                        ui.id(R.id.CreditsCollapseButton).gone();
                    }
                });

                ui.id(R.id.Credits).visible();
            } else {
                ui.id(R.id.Credits).gone();
            }
        }
        // A reused row's countdown task, kept on its counter, stops with the asset it counted for.
        if (ui.id(R.id.Counter).isExist() && ui.id(R.id.Counter).getView().getTag(R.id.Counter) != null) {
            ((ScheduledFuture<?>) ui.id(R.id.Counter).getView().getTag(R.id.Counter)).cancel(false);
        }
        // The countdown runs only for video and live assets with a counter view. It draws once
        // now, then redraws every second after a 1-second delay.
        if (ui.id(R.id.Counter).isExist() && (model.assetType == Asset.AssetType.video || model.assetType == Asset.AssetType.live)) {
            updateEventStartTime(model, ui);

            // Recreated here if release shut it down.
            if (this.scheduler == null) scheduler = Executors.newScheduledThreadPool(1);
            // The future is kept as a tag on the counter view so that the next bind of this view
            // can cancel it.
            ui.id(R.id.Counter).getView().setTag(R.id.Counter, this.scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // The tick runs on the scheduler thread, so the redraw is posted to the
                    // counter view to run on its UI thread.
                    ui.id(R.id.Counter).getView().post(new Runnable() {
                        @Override
                        public void run() {
                            updateEventStartTime(model, ui);
                        }
                    });
                }
            }, 1, 1, TimeUnit.SECONDS));
        } else {
            // Rows without a countdown hide the counter; any task from an earlier asset was
            // already cancelled above.
            ui.id(R.id.Counter).gone();
        }
        // Trivia follows the same pattern as credits, with caps of 2 on smartphones and 4 on
        // tablets, and no cap set on other devices.
        if (ui.id(R.id.Trivia).isExist()) {
            if (CollectionUtils.isNotEmpty(model.trivia)) {
                if (ui.id(R.id.TriviaList).adapter() == null) {
                    ModelsAdapter<Asset.Trivia> adapter = new ModelsAdapter<Asset.Trivia>(getContext(), R.layout.asset_trivia_item, 0, model.trivia) {
                        @Override
                        protected void fillView(int position, Asset.Trivia model, View view, UiQuery ui) {
                            ui.id(R.id.Text).text(model.text);
                        }
                    };
                    if (AndroidUtils.isSmartphone) {
                        adapter.setMaxVisible(2);
                    } else if (AndroidUtils.isTablet) {
                        adapter.setMaxVisible(4);
                    }

                    ui.id(R.id.TriviaList).adapter(adapter);
                } else {
                    ui.id(R.id.TriviaList).adapter().changeModels(model.trivia);
                }

                final boolean isExpanded = ui.id(R.id.TriviaList).adapter().getMaxVisible() == Long.MAX_VALUE;
                final int count = model.trivia.getCount();

                // Since && binds tighter than ||, this reads (smartphone and more than 2) or
                // (tablet and more than 4), and then not expanded. For example, a tablet with 6
                // trivia while collapsed shows expand.
                ui.id(R.id.TriviaExpandButton).visible((AndroidUtils.isSmartphone && count > 2 || AndroidUtils.isTablet && count > 4) && !isExpanded);
                ui.id(R.id.TriviaExpandButton).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ui.id(R.id.TriviaList).adapter().setMaxVisible(Long.MAX_VALUE);
                        ui.id(R.id.TriviaExpandButton).gone();
                        ui.id(R.id.TriviaCollapseButton).visible();
                    }
                });
                ui.id(R.id.TriviaCollapseButton).visible((AndroidUtils.isSmartphone && count > 2 || AndroidUtils.isTablet && count > 4) && isExpanded);
                ui.id(R.id.TriviaCollapseButton).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Collapsing restores the same device-specific cap that the adapter was
                        // created with.
                        if (AndroidUtils.isSmartphone) {
                            ui.id(R.id.TriviaList).adapter().setMaxVisible(2);
                        } else if (AndroidUtils.isTablet) {
                            ui.id(R.id.TriviaList).adapter().setMaxVisible(4);
                        }

                        ui.id(R.id.TriviaExpandButton).visible();
                        ui.id(R.id.TriviaCollapseButton).gone();
                    }
                });

                ui.id(R.id.Trivia).visible();
            } else {
                ui.id(R.id.Trivia).gone();
            }
        }
        // Works are listed with the same caps and expand/collapse rules as trivia.
        if (ui.id(R.id.Works).isExist()) {
            if (CollectionUtils.isNotEmpty(model.works)) {
                if (ui.id(R.id.WorksList).adapter() == null) {
                    ModelsAdapter<Asset.Work> adapter = new ModelsAdapter<Asset.Work>(getContext(), R.layout.asset_works_item, 0, model.works) {
                        @Override
                        protected void fillView(int position, Asset.Work model, View view, UiQuery ui) {
                            ui.id(R.id.Text).text(model.text);
                        }
                    };
                    if (AndroidUtils.isSmartphone) {
                        adapter.setMaxVisible(2);
                    } else if (AndroidUtils.isTablet) {
                        adapter.setMaxVisible(4);
                    }

                    ui.id(R.id.WorksList).adapter(adapter);
                } else {
                    ui.id(R.id.WorksList).adapter().changeModels(model.works);
                }

                final boolean isExpanded = ui.id(R.id.WorksList).adapter().getMaxVisible() == Long.MAX_VALUE;
                final int count = model.works.getCount();

                ui.id(R.id.WorksExpandButton).visible((AndroidUtils.isSmartphone && count > 2 || AndroidUtils.isTablet && count > 4) && !isExpanded);
                ui.id(R.id.WorksExpandButton).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ui.id(R.id.WorksList).adapter().setMaxVisible(Long.MAX_VALUE);
                        ui.id(R.id.WorksExpandButton).gone();
                        ui.id(R.id.WorksCollapseButton).visible();
                    }
                });
                ui.id(R.id.WorksCollapseButton).visible((AndroidUtils.isSmartphone && count > 2 || AndroidUtils.isTablet && count > 4) && isExpanded);
                ui.id(R.id.WorksCollapseButton).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AndroidUtils.isSmartphone) {
                            ui.id(R.id.WorksList).adapter().setMaxVisible(2);
                        } else if (AndroidUtils.isTablet) {
                            ui.id(R.id.WorksList).adapter().setMaxVisible(4);
                        }

                        ui.id(R.id.WorksExpandButton).visible();
                        ui.id(R.id.WorksCollapseButton).gone();
                    }
                });

                ui.id(R.id.Works).visible();
            } else {
                ui.id(R.id.Works).gone();
            }
        }
        if (ui.id(R.id.Gallery).isExist()) {
            if (CollectionUtils.isNotEmpty(model.imageGallery)) {
                if (ui.id(R.id.GalleryList).adapter() == null) {
                    // Thumbnails are requested at 480x270; a tap opens the gallery fragment over
                    // the full image list.
                    ui.id(R.id.GalleryList).adapter(new ModelsAdapter<GalleryImage>(getContext(), R.layout.asset_gallery_item, 0, model.imageGallery) {
                        @Override
                        protected void fillView(int position, GalleryImage image, View view, UiQuery ui) {
                            if (ui.id(R.id.Image).isExist()) {
                                ui.id(R.id.Image).as(SimpleDraweeView.class).setImageURI(image.images != null ? image.getURI("480x270") : null);
                            }
                        }

                        @Override
                        public void onItemClick(GalleryImage image) {
                            GalleryFragment fragment = ((BaseActivity) getContext()).addFragment(GalleryFragment.class);
                            // model here is the outer asset, whose name and supplement title the
                            // gallery.
                            fragment.setTitle(model.name);
                            fragment.setSubtitle(model.nameSupplement);
                            fragment.setGallery(getModels());
                            // getModels is the gallery adapter's own list, so the index matches
                            // the list handed to the fragment.
                            fragment.setPosition(getModels().indexOf(image));
                        }
                    });
                } else {
                    ui.id(R.id.GalleryList).adapter().changeModels(model.imageGallery);
                }

                ui.id(R.id.Gallery).visible();
            } else {
                ui.id(R.id.Gallery).gone();
            }
        }
        if (ui.id(R.id.RelatedAssets).isExist()) {
            if (CollectionUtils.isNotEmpty(model.relatedAssets)) {
                if (ui.id(R.id.RelatedAssetsList).adapter() == null) {
                    // The nested renderer gets no relations store, so its rows draw no bookmark
                    // state.
                    ui.id(R.id.RelatedAssetsList).adapter(new AssetRenderer(getContext(), R.layout.asset_relatedassets_item, 0, model.relatedAssets));
                } else {
                    ui.id(R.id.RelatedAssetsList).adapter().changeModels(model.relatedAssets);
                }

                ui.id(R.id.RelatedAssets).visible();
            } else {
                ui.id(R.id.RelatedAssets).gone();
            }
        }
        if (ui.id(R.id.AssociatedAssets).isExist()) {
            if (CollectionUtils.isNotEmpty(model.associatedAssets)) {
                if (ui.id(R.id.AssociatedAssetsList).adapter() == null) {
                    // Associated assets use the same nested-renderer approach as related assets,
                    // each with its own row layout.
                    ui.id(R.id.AssociatedAssetsList).adapter(new AssetRenderer(getContext(), R.layout.asset_associatedassets_item, 0, model.associatedAssets));
                } else {
                    ui.id(R.id.AssociatedAssetsList).adapter().changeModels(model.associatedAssets);
                }

                ui.id(R.id.AssociatedAssets).visible();
            } else {
                ui.id(R.id.AssociatedAssets).gone();
            }
        }
        if (ui.id(R.id.Downloads).isExist()) {
            if (CollectionUtils.isNotEmpty(model.downloads)) {
                if (ui.id(R.id.DownloadsList).adapter() == null) {
                    // Each download shows an image parsed from its image string; a tap hands its
                    // URL to the system with ACTION_VIEW.
                    ui.id(R.id.DownloadsList).adapter(new ModelsAdapter<Download>(getContext(), R.layout.asset_downloads_item, 0, model.downloads) {
                        @Override
                        protected void fillView(int position, Download model, View view, UiQuery ui) {
                            if (ui.id(R.id.Image).isExist()) {
                                ui.id(R.id.Image).as(SimpleDraweeView.class).setImageURI(Uri.parse(model.image));
                            }
                        }

                        @Override
                        public void onItemClick(Download model) {
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.url)));
                        }
                    });
                } else {
                    ui.id(R.id.DownloadsList).adapter().changeModels(model.downloads);
                }

                ui.id(R.id.Downloads).visible();
            } else {
                ui.id(R.id.Downloads).gone();
            }
        }
        if (ui.id(R.id.Recommendations).isExist()) {
            // Recommendations are never shown for editorial assets, even when present.
            if (CollectionUtils.isNotEmpty(model.recommendations) && model.assetType != Asset.AssetType.editorial) {
                if (ui.id(R.id.RecommendationsList).adapter() == null) {
                    AssetRenderer adapter = new AssetRenderer(getContext(), R.layout.asset_recommendations_item, 0, model.recommendations);
                    ui.id(R.id.RecommendationsList).adapter(adapter);
                    // Registers the nested renderer as the list's item listener, so a tapped
                    // recommendation is routed through its onItemClick.
                    ui.id(R.id.RecommendationsList).itemClicked(adapter);
                } else {
                    ui.id(R.id.RecommendationsList).adapter().changeModels(model.recommendations);
                }

                ui.id(R.id.Recommendations).visible();
            } else {
                ui.id(R.id.Recommendations).gone();
            }
        }
        ui.id(R.id.Copyright).textOrGone(model.copyright);
        if (model.banner != null) {
            // Fills a missing banner name from the asset name and a missing genre from the first
            // main genre. This writes into model.banner itself, so later binds see the filled
            // values.
            if (StringUtils.isEmpty(model.banner.name)) {
                model.banner.name = model.name;
            }
            if (StringUtils.isEmpty(model.banner.genre) && CollectionUtils.isNotEmpty(model.genresMain)) {
                model.banner.genre = model.genresMain.get(0).name;
            }
            this.bannerRenderer.fillView(model.banner, ui);
            ui.id(R.id.AdBannerContainer).visible();
        } else {
            ui.id(R.id.AdBannerContainer).gone();
        }
    }

    /**
     * For a Button, the icon goes on whichever side already has a drawable: left (slot 0) first,
     * otherwise top (slot 1). With neither, nothing changes. An ImageButton, which is not a Button
     * subclass, gets its image replaced. A missing record or bookmarked == 0 shows the bookmark
     * icon; otherwise the unbookmark icon.
     */
    private void updateBookmark(Relation relation, UiQuery ui) {
        if (ui.id(R.id.BookmarkButton).is(Button.class)) {
            if (ui.id(R.id.BookmarkButton).as(Button.class).getCompoundDrawables()[0] != null) {
                ui.id(R.id.BookmarkButton).as(Button.class).setCompoundDrawablesWithIntrinsicBounds(relation == null || relation.bookmarked == 0 ? R.drawable.asset_bookmarkbutton_drawable : R.drawable.asset_unbookmarkbutton_drawable, 0, 0, 0);
            } else {
                if (ui.id(R.id.BookmarkButton).as(Button.class).getCompoundDrawables()[1] != null) {
                    ui.id(R.id.BookmarkButton).as(Button.class).setCompoundDrawablesWithIntrinsicBounds(0, relation == null || relation.bookmarked == 0 ? R.drawable.asset_bookmarkbutton_drawable : R.drawable.asset_unbookmarkbutton_drawable, 0, 0);
                }
            }
        } else if (ui.id(R.id.BookmarkButton).is(ImageButton.class)) {
            ui.id(R.id.BookmarkButton).as(ImageButton.class).setImageResource(relation == null || relation.bookmarked == 0 ? R.drawable.asset_bookmarkbutton_drawable : R.drawable.asset_unbookmarkbutton_drawable);
        }
    }

    /**
     * The predicted bar wins only when it exists, the asset is not editorial and the record has a
     * prediction but no user rating. The prediction is scaled by 5, so 0.8 shows as 4 stars.
     */
    private void updateRating(final Asset model, final UiQuery ui) {
        if (!ui.id(R.id.Rating).isExist()) return;

        Relation relation = this.relations != null ? this.relations.getById(model.assetID) : null;

        if (ui.id(R.id.PredictedRating).isExist() && model.assetType != Asset.AssetType.editorial && relation != null && relation.predictedRating != null && relation.rating == null) {
            ui.id(R.id.PredictedRating).as(RatingBar.class).setRating(relation.predictedRating * 5);
            ui.id(R.id.PredictedRating).visible();

            ui.id(R.id.Rating).gone();

            return;
        }

        // From here on, the user's own rating is shown: (rating+1)*2+1 maps -1, 0 and 1 to 1, 3
        // and 5 stars, undoing the save mapping. No rating shows 0 stars.
        ui.id(R.id.PredictedRating).gone();

        if (model.assetType != Asset.AssetType.editorial) {
            if (relation != null && relation.rating != null) {
                ui.id(R.id.Rating).as(RatingBar.class).setRating((relation.rating + 1) * 2 + 1);
            } else {
                ui.id(R.id.Rating).as(RatingBar.class).setRating(0);
            }

            ui.id(R.id.PredictedRating).gone();
            ui.id(R.id.Rating).visible();
        } else {
            ui.id(R.id.Rating).gone();
        }

        // Editorial assets hide the whole rating area.
        ui.id(R.id.RatingContainer).visible(model.assetType != Asset.AssetType.editorial);
    }

    /**
     * eventStartTime is in epoch seconds and is compared with the clock in seconds. For example, a
     * difference of 93784 splits into 1 day, 7384/3600 = 2 hours, 184/60 = 3 minutes and 4
     * seconds, shown as "1", "2", "03", "04".
     */
    private void updateEventStartTime(Asset model, UiQuery ui) {
        if (!ui.id(R.id.Counter).isExist()) {
            return;
        }
        long timeDiff = model.eventStartTime - (System.currentTimeMillis() / 1000);
        if (timeDiff > 0) {
            long seconds = ((timeDiff) % 60);
            long minutes = ((timeDiff) % (60 * 60)) / 60;
            long hours = ((timeDiff) % (24 * 60 * 60)) / (60 * 60);
            long days = ((timeDiff) / (24 * 60 * 60));

            ui.id(R.id.EventStartTimeDays).text(String.format("%d", days));
            ui.id(R.id.EventStartTimeHours).text(String.format("%d", hours));
            ui.id(R.id.EventStartTimeMinutes).text(String.format("%02d", minutes));
            ui.id(R.id.EventStartTimeSeconds).text(String.format("%02d", seconds));
            ui.id(R.id.Counter).visible();

            // Playback stays hidden until the start time passes.
            ui.id(R.id.PlayButton).gone();
        } else {
            ui.id(R.id.Counter).gone();
            // Once the start passes, Play is revealed and focused just once; later ticks find it
            // already visible and skip the focus request, so focus is not pulled back every
            // second.
            if (ui.id(R.id.PlayButton).getView().getVisibility() != View.VISIBLE) {
                ui.id(R.id.PlayButton).visible();
                ui.id(R.id.PlayButton).getView().requestFocus();
            }
        }
    }

    /*
     * EVENTS
     */

    @Override
    public void onItemClick(Asset model) {
        // Video, editorial and live assets open the detail fragment, which inherits this
        // renderer's ignore-relations flag. Promotions open the mobile link if present, otherwise
        // the web link, and do nothing if neither is set. Any other type falls through with no
        // action.
        switch (model.assetType) {
            case video:
            case editorial:
            case live: {
                AssetFragment fragment = ((BaseActivity) getContext()).addFragment(AssetFragment.class);
                fragment.setAsset(model.assetID);
                fragment.setEventIgnoreRelations(this.eventIgnoreRelations);
                break;
            }
            case promotion:
                if (StringUtils.isNoneEmpty(model.mobileLinkTarget)) {
                    ((BaseActivity) getContext()).handleUri(Uri.parse(model.mobileLinkTarget));
                } else if (StringUtils.isNoneEmpty(model.webLinkTarget)) {
                    ((BaseActivity) getContext()).handleUri(Uri.parse(model.webLinkTarget));
                }
                break;
        }
    }
}
