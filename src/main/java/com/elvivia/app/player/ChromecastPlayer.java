/*
 * Drives playback on a Cast receiver through the current cast session's RemoteMediaClient, behind
 * the common MediaPlayer API. load() sends the url, title and image as movie metadata and starts
 * playback at initPosition. Play, pause, stop, seek and volume calls go straight to the remote
 * client. State comes back through onStatusUpdated, which maps the receiver's player state into
 * the base class's playback state. The hasStarted flag there tells a finished stream apart from
 * one that has not begun.
 */
package com.elvivia.app.player;

import android.net.Uri;

import com.peldelio.framework.App;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

public class ChromecastPlayer extends MediaPlayer implements RemoteMediaClient.Listener {
    /**
     * Taken from the session that is current when this player is built; later session changes do
     * not update it.
     */
    private RemoteMediaClient remoteMediaPlayer;
    /**
     * Set at the first PLAYING status and never cleared in this class, so every later IDLE status
     * of this instance reports Ended.
     */
    private boolean hasStarted;

    /**
     * Needs an active cast session: the call chain dereferences the current session without a
     * check.
     */
    public ChromecastPlayer() {
        remoteMediaPlayer = CastContext.getSharedInstance(App.getInstance()).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        // Registers for status callbacks; disconnect() removes the same listener.
        remoteMediaPlayer.addListener(this);
    }

    @Override
    public void connect() throws Exception {
    }

    @Override
    public void disconnect() {
        remoteMediaPlayer.removeListener(this);
    }

    @Override
    public void load() throws Exception {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        // Empty or null image and title are left out of the metadata instead of being sent as
        // blank values.
        if (!StringUtils.isEmpty(image)) {
            metadata.addImage(new WebImage(Uri.parse(image)));
        }

        if (!StringUtils.isEmpty(title)) {
            metadata.putString(MediaMetadata.KEY_TITLE, title);
        }

        // The content type depends only on a case-sensitive ".mp4" suffix: MP4 video. Every other
        // URL is announced as DASH.
        MediaInfo info = new MediaInfo.Builder(url)
                .setContentType(url.endsWith(".mp4") ? "video/mp4" : "application/dash+xml")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .build();

        // Autoplay with a start position means the receiver begins playing at initPosition without
        // a separate play() or seek call.
        MediaLoadOptions options = new MediaLoadOptions.Builder()
                .setAutoplay(true)
                .setPlayPosition(initPosition)
                .build();

        remoteMediaPlayer.load(info, options);
    }

    @Override
    public void unload() {
    }

    /**
     * Builds the message in three steps: the status's own message, then the library's name for the
     * code, then "Unknown". For example, a status with an empty message gives "Player Error
     * <code>: <library name for that code>".
     */
    private String getStatusCodeMessage(Status status) {
        int code = status.getStatusCode();
        String msg = status.getStatusMessage();
        if (StringUtils.isEmpty(msg)) {
            msg = CommonStatusCodes.getStatusCodeString(code);
        }
        if (StringUtils.isEmpty(msg)) {
            msg = "Unknown";
        }
        return String.format("Player Error %d: %s", code, msg);
    }

    @Override
    public void play() throws Exception {
        remoteMediaPlayer.play();
    }

    @Override
    public void pause() throws Exception {
        remoteMediaPlayer.pause();
    }

    @Override
    public void stop() throws Exception {
        remoteMediaPlayer.stop();
    }

    @Override
    public long getDuration() {
        // Any exception from the remote client, for example when no media is loaded, is reported
        // as a duration of 0.
        try {
            return remoteMediaPlayer.getStreamDuration();
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public long getPosition() {
        try {
            // The client's position is an estimate made from its last status; failures again yield
            // 0.
            return remoteMediaPlayer.getApproximateStreamPosition();
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public void seekTo(long position) throws Exception {
        remoteMediaPlayer.seek(position);
    }

    @Override
    public double getVolume() {
        // Before the receiver has media there is no status, and so no volume: 0.
        MediaStatus status = remoteMediaPlayer.getMediaStatus();
        return status != null ? status.getStreamVolume() : 0;
    }

    @Override
    public void setVolume(double volume) {
        remoteMediaPlayer.setStreamVolume(volume);
    }

    @Override
    public boolean isRemotePlayer() {
        return true;
    }

    @Override
    public PlaybackStateType getPlaybackState() {
        // Reads the receiver's live state instead of the state stored in the base class. A null
        // media status throws inside the try and gives Unknown. IDLE always maps to Ready here,
        // while onStatusUpdated may have reported Ended for the same state.
        try {
            switch (remoteMediaPlayer.getMediaStatus().getPlayerState()) {
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    return PlaybackStateType.Buffering;
                case MediaStatus.PLAYER_STATE_IDLE:
                    return PlaybackStateType.Ready;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    return PlaybackStateType.Paused;
                case MediaStatus.PLAYER_STATE_PLAYING:
                    return PlaybackStateType.Playing;
                default:
                    return PlaybackStateType.Unknown;
            }
        } catch (Exception ex) {
            return PlaybackStateType.Unknown;
        }
    }

    @Override
    public void setAudioTrack(int group, int index) {
        throw new NotImplementedException("setAudioTrack not implemented");
    }

    @Override
    public TrackFormat getAudioTrack() {
        throw new NotImplementedException("getAudioTrack not implemented");
    }

    @Override
    public List<TrackFormat> getAudioTracks() {
        return null;
    }

    @Override
    public void setVideoTrack(int group, int index) {
        throw new NotImplementedException("setVideoTrack not implemented");
    }

    @Override
    public TrackFormat getVideoTrack() {
        throw new NotImplementedException("getVideoTrack not implemented");
    }

    @Override
    public List<TrackFormat> getVideoTracks() {
        return null;
    }

    @Override
    public void setSubtitleTrack(int group, int index) {
        throw new NotImplementedException("setSubtitleTrack not implemented");
    }

    @Override
    public TrackFormat getSubtitleTrack() {
        throw new NotImplementedException("getSubtitleTrack not implemented");
    }

    @Override
    public List<TrackFormat> getSubtitleTracks() {
        return null;
    }

    @Override
    public void onAdBreakStatusUpdated() {
    }

    @Override
    public void onMetadataUpdated() {
    }

    @Override
    public void onPreloadStatusUpdated() {
    }

    @Override
    public void onQueueStatusUpdated() {
    }

    @Override
    public void onSendingRemoteMediaRequest() {
    }

    /**
     * Each state is pushed through setPlaybackState, which ignores repeats, so frequent status
     * updates do not flood the listener.
     */
    @Override
    public void onStatusUpdated() {
        MediaStatus mediaStatus = remoteMediaPlayer.getMediaStatus();
        if (mediaStatus == null) {
            return;
        }

        // States not listed here, such as an unknown player state, leave the stored state
        // unchanged.
        switch (mediaStatus.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_BUFFERING:
                setPlaybackState(PlaybackStateType.Buffering);
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                setPlaybackState(PlaybackStateType.Paused);
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                setPlaybackState(PlaybackStateType.Playing);
                hasStarted = true;
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                // idle after playback has started means the media finished
                if (hasStarted) {
                    setPlaybackState(PlaybackStateType.Ended);
                } else {
                    setPlaybackState(PlaybackStateType.Ready);
                }
                break;
        }
    }
}
