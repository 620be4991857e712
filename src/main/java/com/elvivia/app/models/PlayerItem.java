/*
 * Bundles what one playback needs: stream URL, position, license type, control flags and the
 * asset, plus three optional callbacks tied to MediaPlayer for state changes, position updates and
 * video clicks.
 */
package com.elvivia.app.models;

import com.elvivia.app.player.MediaPlayer;

public class PlayerItem {

    public interface OnPlaybackStateChangedListener {

        void onPlaybackStateChanged(MediaPlayer player, MediaPlayer.PlaybackStateType state);

    }


    public interface OnPositionChangedListener {

        void onPositionChangedListener(MediaPlayer player, int progress, int duration);

    }

    public interface OnVideoClickListener {

        void onVideoClick(MediaPlayer player);

    }

    public String url;

    public long position;

    public String licenseType;

    /**
     * These flags start true, so an item allows seeking, pausing and position display until a
     * caller turns them off.
     */
    public boolean seekable     = true;

    public boolean pausable     = true;

    public boolean showPosition = true;

    public Asset asset;

    public OnPositionChangedListener onPositionChangedListener;

    public OnPlaybackStateChangedListener onPlaybackStateChangedListener;

    public OnVideoClickListener onVideoClickListener;

}
