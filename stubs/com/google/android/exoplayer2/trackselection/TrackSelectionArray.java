// Stand-in for the ExoPlayer 2.4 API (a renderer): the selections of all renderers.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    private final TrackSelection[] selections;

    public TrackSelectionArray(TrackSelection... selections) {
        this.selections = selections;
    }

    public TrackSelection get(int index) {
        return selections[index];
    }
}
