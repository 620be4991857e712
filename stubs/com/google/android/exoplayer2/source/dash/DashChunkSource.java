// Stand-in for the ExoPlayer 2.4 API (a renderer): a DASH chunk source (type only).
package com.google.android.exoplayer2.source.dash;

public interface DashChunkSource {
    interface Factory {
    }
}
