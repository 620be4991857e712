// Stand-in for the ExoPlayer 2.4 API (a renderer): the default extractors (only MP4 is read here).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
