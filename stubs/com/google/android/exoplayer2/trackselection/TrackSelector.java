// Stand-in for the ExoPlayer 2.4 API (a renderer): selects the renderers' tracks.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class TrackSelector {
    /** Called by the player once the tracks are known, and whenever it needs the current selections. */
    public abstract TrackSelectionArray selectTracks(int[] rendererTypes, TrackGroupArray[] rendererTrackGroups);
}
