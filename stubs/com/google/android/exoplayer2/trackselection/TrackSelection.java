// Stand-in for the ExoPlayer 2.4 API (a renderer): the track chosen from a group.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

public interface TrackSelection {
    TrackGroup getTrackGroup();

    Format getSelectedFormat();

    interface Factory {
        TrackSelection createTrackSelection(TrackGroup group, int... tracks);
    }
}
