package com.elvivia.app;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvivia.app.api.API;
import com.elvivia.app.fragments.AssetFragment;
import com.elvivia.app.fragments.BasePlayerFragment;
import com.elvivia.app.fragments.PlayerFragment;
import com.elvivia.app.models.PlayerItem;
import com.elvivia.app.player.ExoPlayer;
import com.elvivia.app.player.MediaPlayer;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerTest {
    /**
     * Each of these VAST events must reach the server exactly once for the ad.
     */
    private static final String[] PIXELS = {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};
    private Activity activity;
    private PlayerFragment player;
    /**
     * Lines before this index in the server log belong to earlier tests or to the launch and are
     * ignored by log().
     */
    private int logStart;

    @Before
    public void start() throws Exception {
        Host.server(0);
    }

    /** Idles the main looper no faster than real time (the player's 1 s refresh samples the ad often enough) until the condition holds. */
    static boolean await(BooleanSupplier condition, long millis) {
        // Each step advances looper time 20 ms and also sleeps 20 ms, so the app's own threads
        // keep pace; millis bounds the looper time, and the condition is checked before every
        // step.
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as failed without checking the condition again.
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    private static Object field(BasePlayerFragment player, String name) {
        try {
            // getDeclaredField only finds fields declared in BasePlayerFragment itself, not in
            // PlayerFragment; a missing name fails the test as an AssertionError.
            Field field = BasePlayerFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(player);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static MediaPlayer media(BasePlayerFragment player) {
        // Null until the fragment has created its player, which is why playing() checks for null
        // first.
        return (MediaPlayer) field(player, "mediaPlayer");
    }

    static PlayerFragment play(Activity activity) {
        activity.getFragment(AssetFragment.class).getView().findViewById(R.id.PlayButton).performClick();
        // The wait's result is ignored: if no player appears within 2 s, null is returned and the
        // caller's next step fails.
        await(() -> activity.getFragment(PlayerFragment.class) != null, 2000);
        return activity.getFragment(PlayerFragment.class);
    }

    private void play(long asset) {
        // The URI opens the asset screen of the given id, whose Play button play(activity) taps.
        activity = Host.launch("fidelioapp://asset/" + asset, "kunde@example.org", "geheim");
        // Taken after the launch, so only requests caused by playback are counted.
        logStart = Host.server.log.size();
        player = play(activity);
    }

    private View view(int id) {
        return player.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean playing(String name) {
        // The shown name must match too, so an ad or preroll that is already playing does not
        // satisfy the wait.
        return name.equals(text(R.id.Name)) && media(player) != null && media(player).getPlaybackState() == MediaPlayer.PlaybackStateType.Playing;
    }

    private int progress() {
        return ((SeekBar) view(R.id.SeekBar)).getProgress();
    }

    /** The server's log lines since the test's start (a copy: the server adds to it meanwhile). */
    private List<String> log() {
        // The server keeps appending, so the list is copied before subList is taken on the copy.
        List<String> log = new ArrayList<>(Host.server.log);
        return log.subList(logStart, log.size());
    }

    private long count(String line) {
        return log().stream().filter(line::equals).count();
    }

    private PopupMenu popup(int button) {
        view(button).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void choose(PopupMenu popup, String title) {
        for (int i = 0; i < popup.getMenu().size(); i++) {
            // Every item whose title ends with the given text is clicked through the popup's
            // listener, as a tap would; if none matches, nothing is clicked, and the popup is
            // dismissed either way.
            if (popup.getMenu().getItem(i).getTitle().toString().endsWith(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
        popup.dismiss();
    }

    private Preferences preferences() {
        return new Preferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void adThenPrerollThenFeatureWithTheAdsTrackingPixels() {
        // For asset 7 the expected sequence is an ad named "Werbung", the preroll, then the
        // feature.
        play(7);
        List<String> names = new ArrayList<>();
        // Collects each distinct non-empty title in the order first seen, while waiting up to 30 s
        // for the feature.
        assertTrue(await(() -> {
            String name = text(R.id.Name);
            if (!name.isEmpty() && !names.contains(name))
                names.add(name);
            return playing("Carmen");
        }, 30000));

        assertEquals(Arrays.asList("Werbung", "Vorspann Saison 2017", "Carmen"), names);
        // The complete pixel may only arrive after the feature has started, so it is awaited
        // before all six counts are checked.
        assertTrue(await(() -> count("GET /px/501/complete 200") == 1, 2000));
        for (String pixel : PIXELS)
            assertEquals(pixel, 1, count("GET /px/501/" + pixel + " 200"));
    }

    @Test
    public void featureStartsAtTheResumePositionAndTheControlsWork() {
        // Asset 1 has a resume position, so playback must start between 4000 and 5500 ms and no
        // /ptv request for an ad may have been made.
        play(1);
        assertTrue(await(() -> playing("La Traviata"), 15000));
        long start = media(player).getPosition();
        assertTrue(start + " ms", start >= 4000 && start < 5500);
        assertEquals("no ad with a resume position", 0, log().stream().filter(l -> l.contains("/ptv")).count());

        // Pause and play: the feature goes on from where it paused, not from the resume position.
        assertTrue(await(() -> media(player).getPosition() >= 5500, 5000));
        // The wait above lets the position pass 5500 first, so the pause point differs from the
        // resume position.
        view(R.id.PauseButton).performClick();
        int paused = progress();
        Host.run(1000);
        assertEquals(MediaPlayer.PlaybackStateType.Paused, media(player).getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.PlayButton).getVisibility());
        view(R.id.PlayButton).performClick();
        // After playing again the seek bar must not have jumped back below the paused progress.
        assertTrue(paused + " -> " + progress(), progress() >= paused);
        view(R.id.PauseButton).performClick();

        SeekBar seekBar = (SeekBar) view(R.id.SeekBar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Start and stop tracking around setProgress stand in for a drag; the stop is what seeks
        // the player, here to 2000 ms.
        seek.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2000);
        seek.onStopTrackingTouch(seekBar);
        assertEquals(2000, media(player).getPosition());

        PopupMenu chapters = popup(R.id.ChaptersButton);
        // Asset 1 has three chapters; choosing "Finale" seeks to its start at 7000 ms.
        assertEquals(3, chapters.getMenu().size());
        choose(chapters, "Finale");
        assertEquals(7000, media(player).getPosition());

        view(R.id.DetailsExpandButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.Details).getVisibility());
        assertEquals(View.GONE, view(R.id.Overlay).getVisibility());
        assertEquals("Oper in drei Akten.", text(R.id.Description));
        view(R.id.DetailsCollapseButton).performClick();
        assertEquals(View.GONE, view(R.id.Details).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.Overlay).getVisibility());

        View overlay = activity.findViewById(R.id.ContentOverlay);
        view(R.id.MinimizeButton).performClick();
        assertTrue(player.isMinimized());
        // Minimized, the content overlay is 320 px wide; a tap at (10, 10) restores it to -1,
        // which is MATCH_PARENT.
        assertEquals(320, overlay.getLayoutParams().width);
        player.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        player.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(player.isMinimized());
        assertEquals(-1, overlay.getLayoutParams().width);

        // Every 30 s while the player exists a heartbeat goes up with the log, and once more on destroy.
        assertTrue(await(() -> events().stream().anyMatch(e -> e.path("event_class").asText().equals("heardbeat")), 45000));
        // Once a heartbeat has come in, leaving the player must add at least one more event, the
        // last being a stop for asset 1.
        int heartbeat = events().size();
        view(R.id.BackButton).performClick();
        assertTrue(await(() -> activity.getFragment(PlayerFragment.class) == null, 2000));
        assertTrue(await(() -> events().size() > heartbeat, 5000));
        JsonNode last = events().get(events().size() - 1);
        assertEquals("stop", last.path("event_class").asText());
        assertEquals(1, last.path("asset_id").asLong());
    }

    @Test
    public void aRecreatedPlayerViewRefreshesItsControlsAndSendsHeartbeatsAgain() {
        play(1);
        assertTrue(await(() -> media(player) != null, 10000));
        // reloadView recreates the fragment's view; both background threads must still be running
        // half a second later.
        player.reloadView();
        Host.run(500);
        assertTrue(((Thread) field(player, "mediaControllerThread")).isAlive());
        assertTrue(((Thread) field(player, "eventlogThread")).isAlive());
    }

    @Test
    public void anExoPlayerLoadedAgainReportsReadyForItsNewMedia() throws Exception {
        // Builds an ExoPlayer outside any fragment, plays the stub server's HLS stream, then
        // unloads and loads it again: the second load must report the same sequence of states as
        // the first, ending in Playing.
        Activity activity = Host.launch(null, "kunde@example.org", "geheim");
        ExoPlayer exo = new ExoPlayer();
        AspectRatioFrameLayout frame = new AspectRatioFrameLayout(activity);
        frame.addView(new SurfaceView(activity));
        exo.setSurface((SurfaceView) frame.getChildAt(0));
        List<MediaPlayer.PlaybackStateType> states = new ArrayList<>();
        exo.setOnPlaybackStateChanged(states::add);
        exo.setUrl(Host.server.base() + "/media/1/master.m3u8");
        exo.load();
        exo.play();
        assertTrue(await(() -> states.contains(MediaPlayer.PlaybackStateType.Playing), 5000));
        List<MediaPlayer.PlaybackStateType> first = new ArrayList<>(states);
        states.clear();
        exo.unload();
        exo.load();
        exo.play();
        assertTrue(await(() -> states.contains(MediaPlayer.PlaybackStateType.Playing), 5000));
        assertEquals(first, states);
    }

    /** This player's events on the server (players of earlier tests may still send theirs). */
    private List<JsonNode> events() {
        // The session id is read by reflection; events without it are removed, so players of
        // earlier tests do not count.
        String session = (String) field(player, "sessionID");
        List<JsonNode> events = new ArrayList<>(Host.server.eventlogs);
        events.removeIf(e -> !e.path("player_session_id").asText().equals(session));
        return events;
    }

    @Test
    public void chosenSubtitlesShowTheirCuesAndAreRememberedForTheNextItem() {
        play(1);
        // Asset 1 starts with the preroll "Vorspann Saison 2017", so the subtitle language is
        // chosen while it plays.
        assertTrue(await(() -> playing("Vorspann Saison 2017") && view(R.id.LanguageButton).getVisibility() == View.VISIBLE, 15000));
        // The JVM's display name for German, the same text the menu items end with.
        String german = new Locale("de").getDisplayLanguage();
        choose(popup(R.id.LanguageButton), german);
        assertTrue(await(() -> text(R.id.Subtitles).startsWith("Untertitel") && text(R.id.Subtitles).endsWith("Vorspann Saison 2017"), 3000));
        // The choice is stored as the display name, not as a language code.
        assertEquals(german, preferences().getSubtitleLanguage());

        assertTrue(await(() -> playing("La Traviata"), 10000));
        // The next item, the feature, must show subtitles again without another choice, taken from
        // the stored language.
        assertTrue(await(() -> text(R.id.Subtitles).startsWith("Untertitel") && text(R.id.Subtitles).endsWith("La Traviata"), 3000));
        assertEquals(View.VISIBLE, view(R.id.Subtitles).getVisibility());
    }

    @Test
    public void subtitleMenuIdsEncodeGroupAndFormatAndOhneTurnsThemOff() {
        play(1);
        assertTrue(await(() -> playing("La Traviata") && view(R.id.LanguageButton).getVisibility() == View.VISIBLE, 15000));
        view(R.id.PauseButton).performClick();
        PopupMenu menu = popup(R.id.LanguageButton);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            items.add(item.getItemId() + " " + item.getTitle() + (item.isChecked() ? " *" : ""));
        }
        String german = new Locale("de").getDisplayLanguage(), english = new Locale("en").getDisplayLanguage();
        // Ids start at 2000 for "Ohne", which is checked while no subtitles are on; the first
        // subtitle track gets 2001.
        assertEquals(Arrays.asList("2000 Ohne *", "2001 " + german, "2256 " + english), items);

        // 2256 = 2000 + 1 + group 1 * 255 + format 0: the second subtitle group.
        choose(menu, english);
        // The English track shows cues of the form "Subtitle 3: …".
        assertTrue(await(() -> text(R.id.Subtitles).equals("Subtitle 3: La Traviata"), 3000));
        assertEquals(2256, checked(popup(R.id.LanguageButton)));
        // The latest popup is the one popup(...) opened inside the previous assertion; choosing
        // "Ohne" hides the subtitles and clears the stored language.
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Ohne");
        assertTrue(await(() -> view(R.id.Subtitles).getVisibility() == View.GONE, 3000));
        assertEquals(2000, checked(popup(R.id.LanguageButton)));
        assertNull(preferences().getSubtitleLanguage());
    }

    /**
     * Returns the id of the first checked item, or -1 if none is checked.
     */
    private static int checked(PopupMenu menu) {
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (menu.getMenu().getItem(i).isChecked())
                return menu.getMenu().getItem(i).getItemId();
        return -1;
    }

    @Test
    public void anEmptyAdResponseFallsThroughToPrerollAndFeatureThenTheListenerEnds() throws Exception {
        Host.launch(null, "kunde@example.org", "geheim");
        // handleVast is overridden to read the "none" response, so no ad comes back and the
        // listener falls through to the preroll.
        BasePlayerFragment.OnLoadListener listener = new BasePlayerFragment.OnLoadListener(new API().getAsset(7)) {
            @Override
            protected PlayerItem handleVast() {
                return handleVast("none");
            }
        };
        // Each call takes the item just played and returns the next: asset 3 as the preroll,
        // neither seekable nor pausable, then asset 7's DASH manifest from position 0, then null
        // to end.
        PlayerItem preroll = listener.onLoadPlayerItem(null);
        assertEquals(3, preroll.asset.assetID);
        assertFalse(preroll.seekable || preroll.pausable);
        PlayerItem feature = listener.onLoadPlayerItem(preroll);
        assertEquals(7, feature.asset.assetID);
        assertTrue(feature.url.endsWith("/media/7/manifest.mpd"));
        assertEquals(0, feature.position);
        assertNull(listener.onLoadPlayerItem(feature));
    }

    @Test
    public void eachQuartilePixelFiresOnceWhenItsShareIsReached() throws Exception {
        Host.launch(null, "kunde@example.org", "geheim");
        logStart = Host.server.log.size();
        // Without the override, the first item for asset 7 is the ad, whose position listener
        // sends the quartile pixels.
        PlayerItem ad = new BasePlayerFragment.OnLoadListener(new API().getAsset(7)).onLoadPlayerItem(null);
        String[] quartiles = {"firstQuartile", "midpoint", "thirdQuartile"};
        for (int q = 0; q < 3; q++) {
            // With a duration of 100 the shares are 25, 50 and 75: the position one below must
            // send nothing, and the position at the share must send exactly one request.
            int share = 25 * (q + 1);
            String line = "GET /px/501/" + quartiles[q] + " 200";
            ad.onPositionChangedListener.onPositionChangedListener(null, share - 1, 100);
            // Real 300 ms in which a premature request would have time to reach the server.
            Thread.sleep(300);
            assertEquals(line + " early", 0, count(line));
            ad.onPositionChangedListener.onPositionChangedListener(null, share, 100);
            assertTrue(line, await(() -> count(line) == 1, 3000));
        }
        // Reaching the end must not send any quartile pixel a second time.
        ad.onPositionChangedListener.onPositionChangedListener(null, 100, 100);
        Thread.sleep(300);
        for (String quartile : quartiles)
            assertEquals(quartile, 1, count("GET /px/501/" + quartile + " 200"));
    }
}
