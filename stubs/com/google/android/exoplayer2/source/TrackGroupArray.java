// Stand-in for the ExoPlayer 2.4 API (a renderer): the track groups of one renderer.
package com.google.android.exoplayer2.source;

import java.util.Arrays;

public final class TrackGroupArray {
    public final int length;
    private final TrackGroup[] groups;

    public TrackGroupArray(TrackGroup... groups) {
        this.groups = groups;
        length = groups.length;
    }

    public TrackGroup get(int index) {
        return groups[index];
    }

    public int indexOf(TrackGroup group) {
        return Arrays.asList(groups).indexOf(group);
    }
}
