// Stand-in for the ExoPlayer 2.4 API (a renderer): one track's format.
package com.google.android.exoplayer2;

public final class Format {
    public final String id;
    public final String language;

    public Format(String id, String language) {
        this.id = id;
        this.language = language;
    }
}
