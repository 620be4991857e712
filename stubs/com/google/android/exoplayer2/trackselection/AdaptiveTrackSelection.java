// Stand-in for the ExoPlayer 2.4 API (a renderer): adaptive selection; nothing is streamed here, so it keeps the first track.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection {
    public static final class Factory implements TrackSelection.Factory {
        public Factory(BandwidthMeter bandwidthMeter) {
        }

        @Override
        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new FixedTrackSelection(group, tracks[0]);
        }
    }
}
