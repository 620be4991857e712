// Stand-in for the ExoPlayer 2.4 API (a renderer): what a prepared source offers: its duration and its text tracks.
package com.google.android.exoplayer2;

import android.net.Uri;

import java.util.List;

public final class Timeline {
    /** In ms; C.TIME_UNSET for live streams. */
    public final long durationMs;
    public final List<Format> textFormats;
    /** The WebVTT (or its HLS playlist) of each text format. */
    public final List<Uri> textUris;

    public Timeline(long durationMs, List<Format> textFormats, List<Uri> textUris) {
        this.durationMs = durationMs;
        this.textFormats = textFormats;
        this.textUris = textUris;
    }
}
