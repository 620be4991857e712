/*
 * A player screen that switches to a Chromecast player when a TV cast route is selected, and hides
 * local volume control while casting.
 */
package com.elvivia.app.fragments;

import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;

import com.elvivia.app.Activity;
import com.elvivia.app.R;
import com.elvivia.app.models.Event;
import com.elvivia.app.player.ChromecastPlayer;
import com.elvivia.app.player.MediaPlayer;
import com.google.android.gms.cast.framework.CastButtonFactory;

public class PlayerFragment extends BasePlayerFragment {

    @Override
    protected void onCreateView() {
        super.onCreateView();
        // The cast button is set up only when the host is the app's Activity class.
        if (getFragmentActivity() instanceof Activity) {
            CastButtonFactory.setUpMediaRouteButton(getContext(), ui.id(R.id.MediaRouteButton).as(MediaRouteButton.class));
        }
    }

    @Override
    public void setPlayer() {
        MediaRouter mediaRouter = MediaRouter.getInstance(getFragmentActivity());

        MediaRouter.RouteInfo currentRoute = mediaRouter.getSelectedRoute();
        // Only a selected, non-default TV route picks Chromecast; any other route falls back to
        // the base player choice.
        if (!currentRoute.isDefault() && currentRoute.getDeviceType() == MediaRouter.RouteInfo.DEVICE_TYPE_TV) {
            trackPlayerEvent(Event.EventType.player, Event.EventClass.chromecast, null);
            setMediaPlayer(new ChromecastPlayer());
            return;
        }

        super.setPlayer();
    }

    @Override
    protected void setMediaPlayer(MediaPlayer mediaPlayer) {
        super.setMediaPlayer(mediaPlayer);
        // Applies to every player set through here, including the base choice, so the button is
        // shown again for non-cast players.
        ui.id(R.id.VolumeButton).visible(!(mediaPlayer instanceof ChromecastPlayer));
    }
}
