// Stand-in for the ExoPlayer 2.4 API (a renderer): the default bandwidth meter (measures nothing here).
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
}
