// Stand-in for the ExoPlayer 2.4 API (a renderer): media at a URI, read through a DataSource.Factory.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public abstract class MediaSource {
    protected final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Reads the duration and the text tracks; blocking, so off the main thread. */
    public abstract Timeline load() throws IOException;

    /** The WebVTT of a text track; blocking. */
    public String readWebVtt(Uri uri) throws IOException {
        return readText(uri);
    }

    protected InputStream open(Uri uri) throws IOException {
        return dataSourceFactory.createDataSource().open(uri);
    }

    protected String readText(Uri uri) throws IOException {
        try (InputStream in = open(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    protected static Uri resolve(Uri base, String reference) {
        return Uri.parse(URI.create(base.toString()).resolve(reference.trim()).toString());
    }
}
