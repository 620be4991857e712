/*
 * Drives the asset detail page of the Robolectric-hosted app against the stub server and checks
 * several things: what the page renders, how bookmark and rating changes reach the server, the
 * share and calendar intents, trailer playback and the live-event countdown. Each test first calls
 * open. It calls Host.server(0), notes how far the request log already reaches, launches a deep
 * link to the asset as the given user, and waits for both the fragment and the predicted-rating
 * relations request. Assertions then read views from the captured page and compare them with
 * server data fetched through the app's injected API. Writes are synchronised by awaitPost.
 */
package com.elvivia.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elvivia.app.api.API;
import com.elvivia.app.api.APIGetCall;
import com.elvivia.app.fragments.AssetFragment;
import com.elvivia.app.fragments.PlayerFragment;
import com.elvivia.app.models.Asset;
import com.elvivia.app.models.Relation;
import com.elvivia.app.renderer.AssetRenderer;
import com.peldelio.framework.Di;
import com.peldelio.framework.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import javax.inject.Inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AssetTest {
    /**
     * State set by open and read by every helper: the launched activity, the AssetFragment's root
     * view, and the log index from which logged searches.
     */
    private Activity activity;
    private View page;
    private int from;

    /**
     * Di.inject fills api with the app's own API instance, so test queries go out with the app's
     * setup and session.
     */
    static class Probe {
        @Inject API api;
    }

    private void open(long id, String user, String password) throws Exception {
        Host.server(0);
        // Only entries after this index count. A second open in the same test therefore waits for
        // its own request, not for the first launch's.
        from = Host.server.log.size();
        activity = Host.launch("fidelioapp://asset/" + id, user, password);
        // Requiring both the request and the fragment means the relation data has arrived before
        // any view is read. Host.run(300) then lets queued UI work finish.
        await(() -> logged("POST /api/rest/v1/relations?predicted_rating=1 200") && activity.getFragment(AssetFragment.class) != null);
        Host.run(300);
        page = activity.getFragment(AssetFragment.class).getView();
    }

    private static void await(BooleanSupplier condition) {
        assertTrue(Host.await(condition));
    }

    /**
     * The match is on whole lines, so the text must equal a log line exactly, status code
     * included.
     */
    private boolean logged(String line) {
        return Host.server.log.subList(from, Host.server.log.size()).contains(line);
    }

    private View v(int id) {
        return page.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /**
     * Collects the text of visible TextViews depth-first, one per line. A view that is not VISIBLE
     * cuts off its whole subtree. For example, a visible group holding TextView "A" and a GONE
     * TextView "B" yields "A\n".
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        StringBuilder s = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                s.append(texts(((ViewGroup) view).getChildAt(i)));
        return s.toString();
    }

    private int count(int list) {
        // This counts the adapter's items, not the laid-out children, so rows scrolled off screen
        // still count.
        return ((RecyclerView) v(list)).getAdapter().getItemCount();
    }

    /** What the server holds, asked through the app's own API and session. */
    private static Relation relation(long id, boolean predicted) {
        // Asks for the relations filtered by asset_ids, adds predicted_rating=1 when requested,
        // and picks the entry with this id. Checked exceptions are rethrown unchecked so the
        // helper can sit inside lambdas and plain expressions.
        Probe probe = new Probe();
        Di.inject(probe);
        APIGetCall call = new APIGetCall();
        call.addParam("asset_ids", id);
        if (predicted)
            call.addParam("predicted_rating", 1);
        try {
            return probe.api.getEntities(Relation.class, call).getById(id);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Relation relation(long id) {
        return relation(id, false);
    }

    /**
     * Reads the asset record through the same API. The tests treat eventStartTime as seconds and
     * multiply by 1000 where Android wants milliseconds.
     */
    private static Asset asset(long id) throws Exception {
        Probe probe = new Probe();
        Di.inject(probe);
        return probe.api.getAsset(id);
    }

    private void awaitPost(Runnable action) {
        // The log size is taken before the action, so only a POST the action causes can satisfy
        // the wait. The bare path without a query matches the write, not the predicted-rating read
        // made by open.
        int posts = Host.server.log.size();
        action.run();
        await(() -> Host.server.log.subList(posts, Host.server.log.size()).contains("POST /api/rest/v1/relations 200"));
        Host.run(300);
    }

    private int bookmarkIcon() {
        // Returns the resource id of the left compound drawable (index 0), read through
        // Robolectric's shadow. It tells which of the two bookmark drawables the button shows.
        return shadowOf(((Button) v(R.id.BookmarkButton)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void assetDetailsRender() throws Exception {
        open(1, "kunde@example.org", "geheim");
        // All visible text is gathered once. Each expected string is then looked up as a
        // substring, so their order on screen is not checked.
        String all = texts(page);
        assertEquals("La Traviata", activity.getSupportActionBar().getTitle().toString());
        for (String s : new String[]{"Giuseppe Verdi · Staatsoper", "Oper in drei Akten.", "(c) 2017 Beispiel", "Dirigent:", "Max Muster",
                "Anna Beispiel (Violetta)", "Uraufführung 1853 in Venedig.", "Giuseppe Verdi: La Traviata", "Carmen", "Die Zauberflöte",
                "Hinter den Kulissen", "Schwanensee"})
            assertTrue(s, all.contains(s));
        // These counts come from the stub server's data for asset 1.
        assertEquals(2, count(R.id.GalleryList));
        assertEquals(1, count(R.id.DownloadsList));
        assertEquals(2, count(R.id.RelatedAssetsList));
        assertEquals(2, count(R.id.AssociatedAssetsList));
        assertEquals(4, count(R.id.RecommendationsList));
        assertTrue(logged("POST /api/rest/v1/relations?predicted_rating=1 200"));
        // Not rated yet: the prediction shows, scaled onto 5 stars (in half-star steps).
        assertEquals(View.GONE, v(R.id.Rating).getVisibility());
        // A tolerance of 0.25 is half of a half-star step, which allows for rounding to the
        // nearest half star. For example, 0.63 × 5 = 3.15 would show as 3.0, off by 0.15.
        assertEquals(relation(1, true).predictedRating * 5, ((RatingBar) v(R.id.PredictedRating)).getRating(), 0.25);

        // Four credits on a phone: three show until expanded.
        assertEquals(3, count(R.id.CreditsList));
        v(R.id.CreditsExpandButton).performClick();
        // The click's list change needs a run of the looper before the adapter count reflects it.
        Host.run(200);
        assertEquals(4, count(R.id.CreditsList));
        assertEquals(View.VISIBLE, v(R.id.CreditsCollapseButton).getVisibility());
        v(R.id.CreditsCollapseButton).performClick();
        Host.run(200);
        assertEquals(3, count(R.id.CreditsList));
        assertEquals(View.VISIBLE, v(R.id.CreditsExpandButton).getVisibility());

        TextView description = (TextView) v(R.id.Description);
        v(R.id.DescriptionExpandButton).performClick();
        // Expanding lifts the line limit to Integer.MAX_VALUE and collapsing restores 3. No
        // Host.run is needed here, so the change takes effect within the click.
        assertEquals(Integer.MAX_VALUE, description.getMaxLines());
        v(R.id.DescriptionCollapseButton).performClick();
        assertEquals(3, description.getMaxLines());
        assertEquals(View.VISIBLE, v(R.id.DescriptionExpandButton).getVisibility());
    }

    @Test
    public void bookmarkToggles() throws Exception {
        open(1, "gast@example.org", "geheim2");
        // A missing relation counts as not bookmarked. The button shows the opposite action: the
        // unbookmark drawable while the asset is bookmarked.
        boolean before = relation(1) != null && relation(1).bookmarked != 0;
        int icon = bookmarkIcon();
        assertEquals(before ? R.drawable.asset_unbookmarkbutton_drawable : R.drawable.asset_bookmarkbutton_drawable, icon);
        // Two clicks: on i == 1 the server state must flip from before, and on i == 2 it must flip
        // back to before. The icon is checked after each click.
        for (int i = 1; i <= 2; i++) {
            awaitPost(() -> v(R.id.BookmarkButton).performClick());
            boolean now = relation(1).bookmarked != 0;
            assertEquals(i == 1 ? !before : before, now);
            assertEquals(now ? R.drawable.asset_unbookmarkbutton_drawable : R.drawable.asset_bookmarkbutton_drawable, bookmarkIcon());
        }
    }

    @Test
    public void ratingByBarAndByDialog() throws Exception {
        open(1, "gast@example.org", "geheim2");
        RatingBar bar = (RatingBar) v(R.id.Rating);
        RatingBar predicted = (RatingBar) v(R.id.PredictedRating);
        // The user's Rating bar shows once the asset is rated; otherwise the prediction bar does.
        // Calling the visible bar's listener with fromUser true stands in for a drag.
        RatingBar shown = bar.getVisibility() == View.VISIBLE ? bar : predicted;
        // A user's change of the bar: 4 stars are stored as 0.5 and shown back as 4.
        awaitPost(() -> shown.getOnRatingBarChangeListener().onRatingChanged(shown, 4, true));
        // Both values this test checks fit stored = (stars − 3) / 2: 4 stars give 0.5 and 1 star
        // gives −1.
        assertEquals(0.5f, relation(1).rating, 0);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, predicted.getVisibility());
        assertEquals(4f, bar.getRating(), 0);

        // Clicking the container opens a rating dialog. ShadowAlertDialog returns the latest one,
        // which comes prefilled with the current 4 stars.
        v(R.id.RatingContainer).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        RatingBar dialogBar = (RatingBar) dialog.findViewById(R.id.Rating);
        assertEquals(4f, dialogBar.getRating(), 0);
        // OK on an emptied bar counts as 1 star: stored -1, shown as 1.
        dialogBar.setRating(0);
        awaitPost(() -> dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(-1f, relation(1).rating, 0);
        assertEquals(1f, bar.getRating(), 0);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void shareAndCalendarIntents() throws Exception {
        open(8, "kunde@example.org", "geheim");
        // The share button starts a chooser that wraps an ACTION_SEND. Only the start of the
        // shared text is compared.
        v(R.id.ShareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Begeistert von Klavierabend live auf elvivia."));

        assertEquals(View.VISIBLE, v(R.id.CalendarButton).getVisibility());
        v(R.id.CalendarButton).performClick();
        // The calendar button also goes through a chooser. Its EXTRA_INTENT carries the
        // ACTION_INSERT with title, beginTime and endTime.
        Intent insert = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("elvivia-LIVE: Klavierabend live", insert.getStringExtra("title"));
        long start = asset(8).eventStartTime;
        assertEquals(start * 1000, insert.getLongExtra("beginTime", 0));
        // The event is entered as 5400 s (90 minutes) long, and both times are converted from
        // seconds to milliseconds.
        assertEquals((start + 5400) * 1000, insert.getLongExtra("endTime", 0));
    }

    @Test
    public void trailerPlays() throws Exception {
        open(1, "kunde@example.org", "geheim");
        v(R.id.TrailerButton).performClick();
        // The trailer is fetched as asset 2: its record, its video and its DASH manifest must all
        // be requested. Host.run(1000) then lets the player fragment attach.
        await(() -> logged("GET /api/rest/v1/assets/2 200") && logged("GET /api/rest/v1/videos/2 200") && logged("GET /media/2/manifest.mpd 200"));
        Host.run(1000);
        assertNotNull(activity.getFragment(PlayerFragment.class));
    }

    @Test
    public void countdownForAFutureLiveEvent() throws Exception {
        open(8, "kunde@example.org", "geheim");
        assertEquals(View.VISIBLE, v(R.id.Counter).getVisibility());
        assertEquals(View.GONE, v(R.id.PlayButton).getVisibility());
        long first = left(), start = asset(8).eventStartTime;
        // The counter must be within 5 s of the server's start time minus the device clock, both
        // in seconds.
        assertEquals(start - System.currentTimeMillis() / 1000, first, 5);
        assertTrue(text(R.id.EventStartTimeMinutes).matches("\\d\\d") && text(R.id.EventStartTimeSeconds).matches("\\d\\d"));
        // Waiting for a drop of at least 2 seconds proves the counter ticks. The check after it
        // proves it still follows the clock.
        await(() -> left() <= first - 2);
        assertEquals(start - System.currentTimeMillis() / 1000, left(), 5);

        // A list row reused for a started event stops counting down; an editorial row bound again shows no play button.
        Models<Asset> events = new Models<>();
        events.add(asset(8));
        events.add(asset(9));
        events.add(asset(11));
        AssetRenderer list = new AssetRenderer(activity, R.layout.live_item, 0, events);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View row = list.getView(0, null, content), editorial = list.getView(2, null, content);
        content.addView(row);
        content.addView(editorial);
        assertEquals(View.VISIBLE, row.findViewById(R.id.Counter).getVisibility());
        // Passing the counting row as convertView for position 1 rebinds it to started event 9.
        // Host.run(6000) gives any leftover countdown tick time to show the counter again before
        // it is checked.
        list.getView(1, row, content);
        list.getView(2, editorial, content);
        Host.run(6000);
        assertEquals(View.GONE, row.findViewById(R.id.Counter).getVisibility());
        assertEquals(View.GONE, editorial.findViewById(R.id.PlayButton).getVisibility());
    }

    @Test
    public void editorialAndStartedLiveAssetsHideWhatDoesNotApply() throws Exception {
        // Asset 11 hides all five controls. Asset 9 hides only the counter. The second open
        // launches again and replaces both activity and page.
        open(11, "kunde@example.org", "geheim");
        for (int id : new int[]{R.id.BookmarkButton, R.id.RatingContainer, R.id.PlayButton, R.id.CalendarButton, R.id.Counter})
            assertEquals(View.GONE, v(id).getVisibility());
        open(9, "kunde@example.org", "geheim");
        assertEquals(View.GONE, v(R.id.Counter).getVisibility());
        for (int id : new int[]{R.id.PlayButton, R.id.CalendarButton, R.id.BookmarkButton, R.id.RatingContainer})
            assertEquals(View.VISIBLE, v(id).getVisibility());
    }

    private long left() {
        // Adds the four counter fields up to seconds. For example, 1 day 02:03:04 gives 86400 +
        // 7200 + 180 + 4 = 93784.
        return Long.parseLong(text(R.id.EventStartTimeDays)) * 86400 + Long.parseLong(text(R.id.EventStartTimeHours)) * 3600
                + Long.parseLong(text(R.id.EventStartTimeMinutes)) * 60 + Long.parseLong(text(R.id.EventStartTimeSeconds));
    }
}
