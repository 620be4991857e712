// Stand-in for the Google Cast SDK (a device): plays the role of the receiver on the TV.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private MediaInfo media;
    private int state = MediaStatus.PLAYER_STATE_IDLE;
    private double volume = 1;
    // position (ms) at the moment 'since' (elapsedRealtime)
    private long position;
    private long since;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns nothing, whereas the library returns a PendingResult; changes reach callers only
     * through listeners, posted to the main looper.
     */
    public void load(MediaInfo info, MediaLoadOptions options) {
        handler.post(() -> {
            media = info;
            update(MediaStatus.PLAYER_STATE_BUFFERING, options.getPlayPosition());
        });
        // The receiver picks its player by the content type: one it can't play leaves it idle.
        String type = info.getContentType();
        boolean playable = type != null && (type.startsWith("video/") || type.equals("application/dash+xml") || type.endsWith("mpegurl"));
        handler.post(() -> update(!playable ? MediaStatus.PLAYER_STATE_IDLE : options.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, position));
    }

    public void play() {
        handler.post(() -> update(MediaStatus.PLAYER_STATE_PLAYING, getApproximateStreamPosition()));
    }

    public void pause() {
        handler.post(() -> update(MediaStatus.PLAYER_STATE_PAUSED, getApproximateStreamPosition()));
    }

    public void stop() {
        handler.post(() -> update(MediaStatus.PLAYER_STATE_IDLE, getApproximateStreamPosition()));
    }

    public void seek(long positionMs) {
        handler.post(() -> update(state, positionMs));
    }

    public void setStreamVolume(double volume) {
        handler.post(() -> {
            this.volume = volume;
            update(state, getApproximateStreamPosition());
        });
    }

    /**
     * Always 0 here; the library reports the loaded media's duration.
     */
    public long getStreamDuration() {
        return 0;
    }

    public long getApproximateStreamPosition() {
        return state == MediaStatus.PLAYER_STATE_PLAYING ? position + SystemClock.elapsedRealtime() - since : position;
    }

    public MediaStatus getMediaStatus() {
        return media == null ? null : new MediaStatus(state, volume);
    }

    private void update(int newState, long newPosition) {
        state = newState;
        position = newPosition;
        since = SystemClock.elapsedRealtime();
        for (Listener l : new ArrayList<>(listeners)) {
            l.onStatusUpdated();
        }
    }
}
