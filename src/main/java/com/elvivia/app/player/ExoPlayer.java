/*
 * Plays local video with ExoPlayer: load() builds a new SimpleExoPlayer, an adaptive track
 * selector and a media source chosen from the url, all fed through the injected OkHttp client. The
 * player's callbacks are turned into the base class's playback states, errors, dropped-frame
 * counts, subtitle text and the video frame's aspect ratio. The audio, video and subtitle methods
 * expose tracks as a pair of group index and format index. That pair comes from the selector's
 * mapped track info and goes back into it as a selection override. Volume is the device's music
 * stream volume, scaled to a fraction.
 */
package com.elvivia.app.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import com.peldelio.framework.Di;
import com.peldelio.framework.Log;
import com.peldelio.framework.LogSource;
import com.elvivia.app.App;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;

public class ExoPlayer extends MediaPlayer implements LogSource, com.google.android.exoplayer2.ExoPlayer.EventListener, SimpleExoPlayer.VideoListener, AudioRendererEventListener, TextRenderer.Output, VideoRendererEventListener {
    private final static String LOG_SOURCE = "ExoPlayer";
    /**
     * Created anew by each load(); every method except load() and the constructor assumes load()
     * has run.
     */
    private SimpleExoPlayer player;
    /**
     * Shared between load(), which creates it, and the track methods, which read mapped track info
     * from it and write overrides to it.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * Built in the constructor, so it belongs to the constructing thread's Looper; the media
     * sources post their events to it.
     */
    private Handler handler;
    /**
     * Set at the first READY. From then on, every BUFFERING is announced as Stalling before
     * Buffering. Each load() resets it, so each media reports its own first READY.
     */
    private boolean isReady;

    @Inject
    private Context context;

    @Inject
    private OkHttpClient httpClient;

    /**
     * Di.inject fills the context and httpClient fields, which load() needs.
     */
    public ExoPlayer() {
        handler = new Handler();
        Di.inject(this);
    }

    @Override
    public void connect() throws Exception {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public String getLogSourceName() {
        return LOG_SOURCE;
    }

    @Override
    public boolean isRemotePlayer() {
        return false;
    }

    @Override
    public void load() throws Exception {
        Log.verbose(this, "load", url);
        // Cleared before the new player exists, so the first READY of this media emits Ready
        // again.
        isReady = false;

        TrackSelection.Factory videoTrackSelectionFactory;
        // The same bandwidth meter is passed to the data source factory below, so measured
        // download speed feeds the adaptive choice of video quality.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
        // The surface must be set through setSurface() before load(); onVideoSizeChanged also
        // relies on its parent.
        player.setVideoSurfaceView(surfaceView);
        player.addListener(this);
        player.setAudioDebugListener(this);
        player.setVideoListener(this);
        player.setVideoDebugListener(this);
        player.setTextOutput(this);

        // The user agent is built from the app name and version and the Android release.
        OkHttpDataSourceFactory dataSourceFactory = new OkHttpDataSourceFactory(httpClient, App.name + "/" + App.version + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayer/2.4.4", bandwidthMeter);

        // The source type is picked by a case-insensitive substring test, not by the extension
        // alone. For example, a path such as /live/index.M3U8?token=1 is played as HLS. A url
        // containing both markers is HLS because that test comes first. Anything without either
        // marker goes to the progressive extractor source.
        if (StringUtils.containsIgnoreCase(url, ".m3u8")) {
            HlsMediaSource videoSource = new HlsMediaSource(Uri.parse(url), dataSourceFactory, handler, null);
            player.prepare(videoSource);
        } else if (StringUtils.containsIgnoreCase(url, ".mpd")) {
            DashMediaSource videoSource = new DashMediaSource(Uri.parse(url), dataSourceFactory, new DefaultDashChunkSource.Factory(dataSourceFactory), handler, null);
            player.prepare(videoSource);
        } else {
            ExtractorMediaSource videoSource = new ExtractorMediaSource(Uri.parse(url), dataSourceFactory, new DefaultExtractorsFactory(), handler, null);
            player.prepare(videoSource);
        }
    }

    @Override
    public void unload() {
        // Frees the player's decoders and resources; this object needs another load() before it
        // can play again.
        player.release();
    }

    @Override
    public void play() throws Exception {
        // Playback starts when the player reaches READY, or at once if it already is;
        // onPlayerStateChanged then reports Playing.
        player.setPlayWhenReady(true);
        // Seeks to initPosition on the first play only, so a resume after pause keeps its position.
        if (initPosition > 0) {
            seekTo(initPosition);
            initPosition = 0;
        }
    }

    @Override
    public void pause() throws Exception {
        player.setPlayWhenReady(false);
    }

    @Override
    public void stop() throws Exception {
        // Same as pause: the position is kept, and the player is neither stopped nor reset.
        player.setPlayWhenReady(false);
    }

    @Override
    public long getDuration() {
        // Returns the player's value, which is the library's unset-time constant while the
        // duration is not yet known.
        return player.getDuration();
    }

    @Override
    public long getPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void seekTo(long position) throws Exception {
        // The cast to int wraps positions above Integer.MAX_VALUE milliseconds, about 24.8 days.
        player.seekTo((int) position);
    }

    @Override
    public double getVolume() {
        AudioManager audio = (AudioManager) App.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // The device's music stream level as a fraction of its maximum. For example, level 7 of 15
        // gives about 0.467.
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (double) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void setVolume(double volume) {
        AudioManager audio = (AudioManager) App.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // The fraction is scaled and truncated: 0.5 with a maximum of 15 sets level 7. Flags of 0
        // change the volume without showing system UI. This changes the volume for the whole
        // device, not only for this player.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (volume * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
    }

    /**
     * Returns the first renderer of the given C.TRACK_TYPE_* type, or -1 if the player has none.
     */
    private int getRendererIndex(int type) {
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A group of -1 switches the renderer off. A format of -1 switches it on and removes
     * overrides, which hands the choice back to adaptive selection. Any other pair pins that
     * single format with a fixed selection. That last case needs mapped track info, which exists
     * only once the tracks of the media are known.
     */
    private void setTrack(int rendererType, int group, int format) {
        int index = getRendererIndex(rendererType);

        if (group == -1) {
            trackSelector.setRendererDisabled(index, true);
        } else {
            trackSelector.setRendererDisabled(index, false);

            if (format == -1) {
                trackSelector.clearSelectionOverrides(index);
            } else {
                MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
                TrackGroupArray groups = trackInfo.getTrackGroups(index);
                trackSelector.setSelectionOverride(index, groups, new MappingTrackSelector.SelectionOverride(new FixedTrackSelection.Factory(), group, format));
            }
        }
    }

    /**
     * Returns null while the renderer is disabled or has nothing selected. Otherwise the group and
     * format indices are recovered from the current selection, so the result matches entries of
     * the matching get*Tracks() list.
     */
    private TrackFormat getTrackFormat(int rendererType) {
        int index = getRendererIndex(rendererType);
        if (trackSelector.getRendererDisabled(index)) {
            return null;
        }

        TrackSelectionArray trackSelections = player.getCurrentTrackSelections();
        TrackSelection trackSelection = trackSelections.get(index);
        if (trackSelection == null) {
            return null;
        }

        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        TrackGroup group = trackSelection.getTrackGroup();
        TrackGroupArray groups = trackInfo.getTrackGroups(index);
        return new TrackFormat(trackSelection.getSelectedFormat().id, groups.indexOf(group), trackSelection.getTrackGroup().indexOf(trackSelection.getSelectedFormat()));

    }

    @Override
    public void setAudioTrack(int group, int format) {
        setTrack(C.TRACK_TYPE_AUDIO, group, format);
    }

    @Override
    public TrackFormat getAudioTrack() {
        return getTrackFormat(C.TRACK_TYPE_AUDIO);
    }

    @Override
    public List<TrackFormat> getAudioTracks() {
        // Null until the selector has mapped the tracks of the loaded media.
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return null;
        }

        List<TrackFormat> tracks = new ArrayList<>();
        TrackGroupArray groups = trackInfo.getTrackGroups(getRendererIndex(C.TRACK_TYPE_AUDIO));
        // Every format of every group becomes an entry, with i and j as the indices that
        // setAudioTrack expects.
        for (int i = 0; i < groups.length; i++) {
            TrackGroup group = groups.get(i);
            for (int j = 0; j < group.length; j++) {
                Format audioFormat = group.getFormat(j);
                String lang = "Unbekannt";

                // LocaleUtils returns null for a null language, which keeps the fallback label. A
                // language such as "de" is shown by its display name in the device's locale.
                Locale locale = LocaleUtils.toLocale(audioFormat.language);
                if (locale != null) {
                    lang = locale.getDisplayLanguage();
                }

                // The format id is appended so that two tracks in the same language stay distinct.
                tracks.add(new TrackFormat(String.format("%s (%s)", lang, audioFormat.id), i, j));
            }
        }
        return tracks;
    }

    @Override
    public void setVideoTrack(int group, int format) {
        setTrack(C.TRACK_TYPE_VIDEO, group, format);
    }

    @Override
    public TrackFormat getVideoTrack() {
        return getTrackFormat(C.TRACK_TYPE_VIDEO);
    }

    @Override
    public List<TrackFormat> getVideoTracks() {
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return null;
        }

        List<TrackFormat> tracks = new ArrayList<>();
        TrackGroupArray groups = trackInfo.getTrackGroups(getRendererIndex(C.TRACK_TYPE_VIDEO));
        for (int i = 0; i < groups.length; i++) {
            TrackGroup group = groups.get(i);
            for (int j = 0; j < group.length; j++) {
                Format videoFormat = group.getFormat(j);
                // Video entries are named by the format id only.
                tracks.add(new TrackFormat(videoFormat.id, i, j));

            }
        }
        return tracks;
    }

    @Override
    public void setSubtitleTrack(int group, int format) {
        setTrack(C.TRACK_TYPE_TEXT, group, format);
    }

    @Override
    public TrackFormat getSubtitleTrack() {
        return getTrackFormat(C.TRACK_TYPE_TEXT);
    }

    @Override
    public List<TrackFormat> getSubtitleTracks() {
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return null;
        }

        List<TrackFormat> tracks = new ArrayList<>();
        TrackGroupArray groups = trackInfo.getTrackGroups(getRendererIndex(C.TRACK_TYPE_TEXT));
        for (int i = 0; i < groups.length; i++) {
            TrackGroup group = groups.get(i);
            for (int j = 0; j < group.length; j++) {
                Format subtitleFormat = group.getFormat(j);
                // Formats without a language are skipped, but j stays the position in the group.
                // List positions therefore need not match format indices: always pass an entry's
                // track and format fields, not its list index.
                Locale locale = LocaleUtils.toLocale(subtitleFormat.language);
                if (locale != null) {
                    tracks.add(new TrackFormat(locale.getDisplayLanguage(), i, j));
                }
            }
        }
        return tracks;
    }

    // region ExoPlayer.EventListener
    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    /**
     * Maps ExoPlayer states onto the base states. setPlaybackState drops repeats, so repeated
     * READY callbacks notify nothing. For example, a first play gives Buffering, then Ready, then
     * Playing. A later rebuffer gives Stalling, then Buffering, then Playing again.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case com.google.android.exoplayer2.ExoPlayer.STATE_BUFFERING:
                if (isReady) {
                    setPlaybackState(PlaybackStateType.Stalling);
                }

                // Buffering is still sent after Stalling, so listeners see both in that order.
                setPlaybackState(PlaybackStateType.Buffering);
                break;
            case com.google.android.exoplayer2.ExoPlayer.STATE_ENDED:
                setPlaybackState(PlaybackStateType.Ended);
                break;
            // IDLE leaves the last reported state in place.
            case com.google.android.exoplayer2.ExoPlayer.STATE_IDLE:
                break;
            case com.google.android.exoplayer2.ExoPlayer.STATE_READY:
                // Ready is emitted once per load, before the first Playing or Paused.
                if (!isReady) {
                    setPlaybackState(PlaybackStateType.Ready);
                    isReady = true;
                }

                // READY is also reached while paused, so playWhenReady decides between Playing and
                // Paused.
                if (player.getPlayWhenReady()) {
                    setPlaybackState(PlaybackStateType.Playing);
                } else {
                    setPlaybackState(PlaybackStateType.Paused);
                }
                break;
            default:
                setPlaybackState(PlaybackStateType.Unknown);
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The error is logged even when no listener is registered.
        Log.exception(LOG_SOURCE, "onPlayerError", error);
        if (errorListener != null) {
            errorListener.onError(error);
        }
    }

    @Override
    public void onPositionDiscontinuity() {
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
        // Only the count is forwarded; the elapsed time is dropped.
        if (droppedFramesListener != null) {
            droppedFramesListener.onDroppedFrames(count);
        }

    }
    // endregion

    // region SimpleExoPlayer.VideoListener
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The surface's parent must be an AspectRatioFrameLayout, or the cast throws.
        AspectRatioFrameLayout videoFrame = (AspectRatioFrameLayout) surfaceView.getParent();
        // The ratio uses the displayed width, so non-square pixels are corrected. For example,
        // 1440x1080 with a pixel ratio of 1.333 gives about 1.777, the same as 1920x1080 with
        // square pixels. A height of 0 falls back to 1.
        float ratio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
        videoFrame.setAspectRatio(ratio);
    }

    @Override
    public void onRenderedFirstFrame() {
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {
    }
    // endregion

    // region AudioRendererEventListener
    @Override
    public void onAudioEnabled(DecoderCounters counters) {
    }

    @Override
    public void onAudioSessionId(int sessionId) {
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
    }
    // endregion

    // region VideoRendererEventListener
    @Override
    public void onVideoEnabled(DecoderCounters counters) {
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
    }
    // endregion

    @Override
    public void onCues(List<Cue> cues) {
        if (subtitleListener == null) {
            return;
        }

        // Only the text of the first cue is passed on. An empty list sends null, which lets the
        // listener clear the subtitle.
        if (cues.size() > 0) {
            subtitleListener.onSubtitle(cues.get(0).text.toString());
        } else {
            subtitleListener.onSubtitle(null);
        }
    }
}
