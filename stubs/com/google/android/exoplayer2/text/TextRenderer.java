// Stand-in for the ExoPlayer 2.4 API (a renderer): the text renderer's output.
package com.google.android.exoplayer2.text;

import java.util.List;

public final class TextRenderer {
    public interface Output {
        void onCues(List<Cue> cues);
    }
}
