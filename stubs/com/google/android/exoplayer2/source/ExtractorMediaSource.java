// Stand-in for the ExoPlayer 2.4 API (a renderer): a progressive (MP4) file; its duration comes from the mvhd box.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Collections;

public final class ExtractorMediaSource extends MediaSource {
    private static final int MOOV = 0x6d6f6f76;
    private static final int MVHD = 0x6d766864;

    /**
     * The extractors factory, handler and listener are ignored, and only MP4 boxes are read for a
     * duration; the library tries each extractor from the factory on the stream.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        super(uri, dataSourceFactory);
    }

    @Override
    public Timeline load() throws IOException {
        try (DataInputStream in = new DataInputStream(open(uri))) {
            while (true) {
                long size = in.readInt() & 0xffffffffL;
                int type = in.readInt();
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (type == MOOV) {
                    continue; // read its child boxes
                }
                if (type == MVHD) {
                    int version = in.readInt() >>> 24;
                    in.readLong(); // creation and modification times
                    if (version == 1) {
                        in.readLong();
                    }
                    long timescale = in.readInt() & 0xffffffffL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    return new Timeline(duration * 1000 / timescale, Collections.emptyList(), Collections.emptyList());
                }
                if (size == 0) {
                    throw new EOFException("no mvhd box"); // the last box runs to the end
                }
                for (long left = size - header, n; left > 0; left -= n) {
                    if ((n = in.skip(left)) <= 0) {
                        throw new EOFException("no mvhd box");
                    }
                }
            }
        }
    }

    /**
     * The library interface declares onLoadError(IOException); this one declares nothing.
     */
    public interface EventListener {
    }
}
