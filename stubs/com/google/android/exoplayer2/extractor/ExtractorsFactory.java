// Stand-in for the ExoPlayer 2.4 API (a renderer): a factory of container extractors (type only).
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
