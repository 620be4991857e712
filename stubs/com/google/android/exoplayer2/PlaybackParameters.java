// Stand-in for the ExoPlayer 2.4 API (a renderer): playback parameters (type only).
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
