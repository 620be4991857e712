// Stand-in for the ExoPlayer 2.4 API (a renderer): reads what the source offers, keeps the clock and hands out subtitles; no decoding.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * No media is decoded or drawn here: the position follows the system clock, the state turns ENDED
 * once that clock reaches the duration, and only WebVTT subtitles are loaded, whereas the library
 * decodes and renders the selected tracks.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};
    private static final int TEXT_RENDERER = 2;
    private static final long TICK_MS = 200;

    private final TrackSelector trackSelector;
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<>();
    private VideoListener videoListener;
    private VideoRendererEventListener videoDebugListener;
    private TextRenderer.Output textOutput;
    private MediaSource source;
    private Timeline timeline;
    private TrackGroupArray[] rendererTrackGroups;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long sinceMs;
    private Uri textUri;
    private List<TimedCue> cues;
    private List<Cue> shownCues = Collections.emptyList();

    SimpleExoPlayer(TrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        // Nothing is drawn.
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
        // No audio is decoded, so there are no audio events.
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
        videoDebugListener = listener;
    }

    public void setTextOutput(TextRenderer.Output output) {
        textOutput = output;
    }

    public void prepare(MediaSource mediaSource) {
        source = mediaSource;
        handler.post(() -> setState(STATE_BUFFERING));
        new Thread(() -> {
            try {
                Timeline loaded = mediaSource.load();
                post(() -> onLoaded(loaded));
            } catch (Exception e) {
                post(() -> {
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(new ExoPlaybackException(e));
                    }
                    setState(STATE_IDLE);
                });
            }
        }, "ExoPlayer:Loader").start();
    }

    private void onLoaded(Timeline loaded) {
        timeline = loaded;
        durationMs = loaded.durationMs;
        TrackGroup[] texts = new TrackGroup[loaded.textFormats.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = new TrackGroup(loaded.textFormats.get(i));
        }
        rendererTrackGroups = new TrackGroupArray[] {new TrackGroupArray(new TrackGroup(new Format("video", null))), new TrackGroupArray(new TrackGroup(new Format("audio", null))), new TrackGroupArray(texts)};
        // onTracksChanged and onLoadingChanged are never called here, while the library reports
        // both while a source is prepared.
        trackSelector.selectTracks(RENDERER_TYPES, rendererTrackGroups);
        for (EventListener listener : listeners) {
            // The manifest argument is null here; the library passes the source's parsed manifest.
            listener.onTimelineChanged(loaded, null);
        }
        // A nominal size: nothing is decoded.
        if (videoListener != null) {
            // onRenderedFirstFrame is never called here, unlike the library, which calls it once
            // the first frame is drawn.
            videoListener.onVideoSizeChanged(1280, 720, 0, 1f);
        }
        if (videoDebugListener != null) {
            videoDebugListener.onVideoSizeChanged(1280, 720, 0, 1f);
        }
        setState(STATE_READY);
        tick();
    }

    private void tick() {
        if (state == STATE_READY && durationMs != C.TIME_UNSET && getCurrentPosition() >= durationMs) {
            setState(STATE_ENDED);
        }
        updateCues();
        handler.postDelayed(this::tick, TICK_MS);
    }

    /** Loads the selected text track's WebVTT when the selection changes; hands the cues at the position to the output on change. */
    private void updateCues() {
        TrackSelection selection = getCurrentTrackSelections().get(TEXT_RENDERER);
        Uri uri = selection == null ? null : timeline.textUris.get(rendererTrackGroups[TEXT_RENDERER].indexOf(selection.getTrackGroup()));
        if (uri == null ? textUri != null : !uri.equals(textUri)) {
            textUri = uri;
            cues = null;
            if (uri != null) {
                new Thread(() -> {
                    try {
                        List<TimedCue> parsed = parseWebVtt(source.readWebVtt(uri));
                        post(() -> {
                            if (uri.equals(textUri)) {
                                cues = parsed;
                            }
                        });
                    } catch (Exception e) {
                        // Subtitles stay empty.
                    }
                }, "ExoPlayer:Text").start();
            }
        }
        List<Cue> current = new ArrayList<>();
        long position = getCurrentPosition();
        if (cues != null) {
            for (TimedCue cue : cues) {
                if (cue.startMs <= position && position < cue.endMs) {
                    current.add(cue.cue);
                }
            }
        }
        if (!current.equals(shownCues)) {
            shownCues = current;
            if (textOutput != null) {
                textOutput.onCues(current);
            }
        }
    }

    private static List<TimedCue> parseWebVtt(String vtt) {
        List<TimedCue> cues = new ArrayList<>();
        String[] lines = vtt.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].contains("-->")) {
                continue;
            }
            String[] timing = lines[i].trim().split("\\s+");
            StringBuilder text = new StringBuilder();
            while (++i < lines.length && !lines[i].trim().isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(lines[i].trim());
            }
            // Tags are removed and cue settings are ignored here; the library turns tags such as b
            // or i into text styling and applies the line and position settings.
            cues.add(new TimedCue(parseTime(timing[0]), parseTime(timing[2]), new Cue(text.toString().replaceAll("<[^>]*>", ""))));
        }
        return cues;
    }

    /** [hh:]mm:ss.ttt in ms. */
    private static long parseTime(String time) {
        double seconds = 0;
        for (String part : time.split(":")) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return Math.round(seconds * 1000);
    }

    private void post(Runnable runnable) {
        handler.post(() -> {
            if (!released) {
                runnable.run();
            }
        });
    }

    private void setState(int state) {
        positionMs = getCurrentPosition();
        sinceMs = SystemClock.elapsedRealtime();
        this.state = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = getCurrentPosition();
            sinceMs = SystemClock.elapsedRealtime();
            this.playWhenReady = playWhenReady;
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        if (state != STATE_READY || !playWhenReady) {
            return positionMs;
        }
        long position = positionMs + SystemClock.elapsedRealtime() - sinceMs;
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        sinceMs = SystemClock.elapsedRealtime();
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
        if (state == STATE_ENDED) {
            setState(STATE_READY);
        }
    }

    public int getRendererCount() {
        return RENDERER_TYPES.length;
    }

    public int getRendererType(int index) {
        return RENDERER_TYPES[index];
    }

    /**
     * The selection is run again on every call here; the library returns the selection it made
     * when the tracks last changed.
     */
    public TrackSelectionArray getCurrentTrackSelections() {
        return rendererTrackGroups == null ? new TrackSelectionArray(new TrackSelection[RENDERER_TYPES.length]) : trackSelector.selectTracks(RENDERER_TYPES, rendererTrackGroups);
    }

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private static final class TimedCue {
        final long startMs;
        final long endMs;
        final Cue cue;

        TimedCue(long startMs, long endMs, Cue cue) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.cue = cue;
        }
    }
}
