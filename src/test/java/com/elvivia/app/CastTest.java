/*
 * Checks the cast integration from the player. The route button moves playback from the local
 * ExoPlayer to a ChromecastPlayer on the receiver and back, and only a live activity reacts to a
 * session start. The test reuses PlayerTest's play, media and await helpers, and each wait is
 * bounded and asserted true.
 */
package com.elvivia.app;

import android.support.v7.media.MediaRouter;
import android.view.View;

import com.elvivia.app.fragments.PlayerFragment;
import com.elvivia.app.player.ChromecastPlayer;
import com.elvivia.app.player.ExoPlayer;
import com.elvivia.app.player.MediaPlayer;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import static com.elvivia.app.PlayerTest.await;
import static com.elvivia.app.PlayerTest.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CastTest {
    @Test
    public void castButtonMovesPlaybackToTheTvAndBack() throws Exception {
        Host.server(0);
        Activity activity = Host.launch("fidelioapp://asset/1", "kunde@example.org", "geheim");
        // PlayerTest.play opens the player for the launched asset. Local playback then gets up to
        // 10 s to reach Playing.
        PlayerFragment player = PlayerTest.play(activity);
        assertTrue(await(() -> media(player) instanceof ExoPlayer && media(player).getPlaybackState() == MediaPlayer.PlaybackStateType.Playing, 10000));
        View button = player.getView().findViewById(R.id.MediaRouteButton);
        // The session manager comes from the shared CastContext. It is used to reach the
        // receiver's client and to see the session end.
        SessionManager sessions = CastContext.getSharedInstance(activity).getSessionManager();

        button.performClick();
        // The swap to the Chromecast player is checked without a wait, so it happens within the
        // click.
        assertTrue(media(player) instanceof ChromecastPlayer);
        // The receiver has no media yet, so no status and no volume.
        assertEquals(0, media(player).getVolume(), 0);
        // The remote client is kept while the session exists. It is queried again after
        // disconnecting to see the receiver go idle.
        RemoteMediaClient tv = sessions.getCurrentCastSession().getRemoteMediaClient();
        assertTrue(await(() -> tv.getMediaStatus() != null && tv.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING, 2000));
        assertEquals(View.GONE, player.getView().findViewById(R.id.VolumeButton).getVisibility());

        // A second click ends the session. Local playback must resume within 5 s, and the volume
        // button comes back.
        button.performClick();
        assertNull(sessions.getCurrentCastSession());
        assertTrue(media(player) instanceof ExoPlayer);
        assertTrue(await(() -> media(player).getPlaybackState() == MediaPlayer.PlaybackStateType.Playing, 5000));
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, tv.getMediaStatus().getPlayerState());
        assertEquals(View.VISIBLE, player.getView().findViewById(R.id.VolumeButton).getVisibility());
    }

    @Test
    public void aDestroyedActivityHearsOfNoSessionAndAnMp4PlaysOnTheTv() throws Exception {
        Host.server(0);
        Activity activity = Host.launch(null, "kunde@example.org", "geheim");
        // A second Activity goes through its whole lifecycle to destroyed. If its session listener
        // stayed registered, it would log too.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        List<String> started = new ArrayList<>();
        // This tree records the tag of each "onSessionStarted" message. The finally block uproots
        // it so it cannot leak into other tests.
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                if (message.equals("onSessionStarted"))
                    started.add(tag);
            }
        };
        Timber.plant(tree);
        try {
            MediaRouter router = MediaRouter.getInstance(activity);
            router.selectRoute(router.getRoutes().get(router.getRoutes().size() - 1));
        } finally {
            Timber.uproot(tree);
        }
        // Selecting the last route starts a session, and exactly one log entry may report it.
        assertEquals(1, started.size());

        // A ChromecastPlayer made directly must play an MP4 from the stub server within 2 s.
        ChromecastPlayer tv = new ChromecastPlayer();
        tv.setUrl(Host.server.base() + "/ad/501/640.mp4");
        tv.load();
        assertTrue(await(() -> tv.getPlaybackState() == MediaPlayer.PlaybackStateType.Playing, 2000));
    }
}
