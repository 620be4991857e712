// Stand-in for the ExoPlayer 2.4 API (a renderer): an error while loading the source.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
