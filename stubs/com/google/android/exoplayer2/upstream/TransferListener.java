// Stand-in for the ExoPlayer 2.4 API (a renderer): a listener to data transfers (type only).
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
