// Stand-in for the ExoPlayer 2.4 API (a renderer): adaptive source events (type only).
package com.google.android.exoplayer2.source;

public interface AdaptiveMediaSourceEventListener {
}
