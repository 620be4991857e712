// Stand-in for the ExoPlayer 2.4 API (a renderer): the default choice: first video and audio track, no text until one is chosen.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroupArray;

public class DefaultTrackSelector extends MappingTrackSelector {
    private final TrackSelection.Factory adaptiveTrackSelectionFactory;

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    @Override
    protected TrackSelection selectTrack(int trackType, TrackGroupArray groups) {
        return trackType == C.TRACK_TYPE_TEXT ? null : adaptiveTrackSelectionFactory.createTrackSelection(groups.get(0), 0);
    }
}
