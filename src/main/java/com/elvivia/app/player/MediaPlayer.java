/*
 * Common base for local and remote playback engines. Callers set url, title, image, start position
 * and surface, then call load() and play(); both players shown here read those fields in load() or
 * play(). Subclasses report state only through setPlaybackState, which stores it and notifies the
 * single registered listener when the state actually changes. The subtitle, error and
 * dropped-frame listeners are plain fields, one each, which subclasses call directly. Each setter
 * replaces the previous listener.
 */
package com.elvivia.app.player;

import android.view.SurfaceView;

import java.util.List;

public abstract class MediaPlayer {
    protected SurfaceView surfaceView;
    protected String image;
    protected String title;
    protected String url;
    /**
     * Used in different ways: the ExoPlayer seeks to it on the first play() and then zeroes it,
     * while the Cast player passes it as the start position in load().
     */
    protected long initPosition;
    protected PlaybackStateChangedListener playbackStateChangedListener;
    protected SubtitleListener subtitleListener;
    protected ErrorListener errorListener;
    protected DroppedFramesListener droppedFramesListener;
    /**
     * Starts as Unknown and changes only through setPlaybackState.
     */
    private PlaybackStateType playbackState = PlaybackStateType.Unknown;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setInitPosition(long position) {
        this.initPosition = position;
    }

    public void setSurface(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public abstract boolean isRemotePlayer();

    public abstract void connect() throws Exception;

    public abstract void disconnect();

    public abstract void load() throws Exception;

    public abstract void unload();

    public abstract void play() throws Exception;

    public abstract void pause() throws Exception;

    public abstract void stop() throws Exception;

    public abstract long getDuration();

    public abstract long getPosition();

    public abstract void seekTo(long position) throws Exception;

    public abstract double getVolume();

    public abstract void setVolume(double volume);

    public PlaybackStateType getPlaybackState() {
        return playbackState;
    }

    public void setOnPlaybackStateChanged(PlaybackStateChangedListener listener) {
        playbackStateChangedListener = listener;
    }

    /**
     * An equal state returns early, so the listener hears each distinct change once. The listener
     * runs on whatever thread the subclass calls from.
     */
    protected void setPlaybackState(PlaybackStateType state) {
        if (state == playbackState) {
            return;
        }

        playbackState = state;
        if (playbackStateChangedListener != null) {
            playbackStateChangedListener.onPlaybackStateChanged(playbackState);
        }
    }

    public abstract void setAudioTrack(int group, int index);

    public abstract TrackFormat getAudioTrack();

    public abstract List<TrackFormat> getAudioTracks();

    public abstract void setVideoTrack(int group, int index);

    public abstract TrackFormat getVideoTrack();

    public abstract List<TrackFormat> getVideoTracks();

    public abstract void setSubtitleTrack(int group, int index);

    public abstract TrackFormat getSubtitleTrack();

    public abstract List<TrackFormat> getSubtitleTracks();

    public void setOnTextListener(SubtitleListener listener) {
        subtitleListener = listener;
    }

    public void setOnError(ErrorListener listener) {
        errorListener = listener;
    }

    public void setOnDroppedFrames(DroppedFramesListener listener) {
        droppedFramesListener = listener;
    }

    public enum PlaybackStateType {
        Unknown,
        Ready,
        Playing,
        Paused,
        Stalling,
        Buffering,
        Seeking,
        Forward,
        Rewind,
        Ended
    }

    public interface PlaybackStateChangedListener {
        void onPlaybackStateChanged(PlaybackStateType state);
    }

    public interface SubtitleListener {
        void onSubtitle(String text);
    }

    public interface ErrorListener {
        void onError(Exception ex);
    }

    public interface DroppedFramesListener {
        void onDroppedFrames(long number);
    }

    /**
     * Identifies a track: track is the group index within the renderer and format is the index
     * within that group, the same pair the set*Track methods take.
     */
    public static class TrackFormat {
        public String name;
        public int track;
        public int format;

        public TrackFormat(String name, int track, int format) {
            this.name = name;
            this.track = track;
            this.format = format;
        }
    }
}
