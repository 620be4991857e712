// Stand-in for the ExoPlayer 2.4 API (a renderer): decoder counters (type only).
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
}
