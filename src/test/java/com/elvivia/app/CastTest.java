package com.elvivia.app;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        PlayerFragment player = PlayerTest.play(activity);
        assertTrue(await(() -> media(player) instanceof ExoPlayer && media(player).getPlaybackState() == MediaPlayer.PlaybackStateType.Playing, 10000));
        View button = player.getView().findViewById(R.id.MediaRouteButton);
        SessionManager sessions = CastContext.getSharedInstance(activity).getSessionManager();

        button.performClick();
        assertTrue(media(player) instanceof ChromecastPlayer);
        RemoteMediaClient tv = sessions.getCurrentCastSession().getRemoteMediaClient();
        assertTrue(await(() -> tv.getMediaStatus() != null && tv.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING, 2000));
        assertEquals(View.GONE, player.getView().findViewById(R.id.VolumeButton).getVisibility());

        button.performClick();
        assertNull(sessions.getCurrentCastSession());
        assertTrue(media(player) instanceof ExoPlayer);
        assertTrue(await(() -> media(player).getPlaybackState() == MediaPlayer.PlaybackStateType.Playing, 5000));
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, tv.getMediaStatus().getPlayerState());
        assertEquals(View.VISIBLE, player.getView().findViewById(R.id.VolumeButton).getVisibility());
    }
}
