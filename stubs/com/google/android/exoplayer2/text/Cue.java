// Stand-in for the ExoPlayer 2.4 API (a renderer): one subtitle cue.
package com.google.android.exoplayer2.text;

public class Cue {
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
