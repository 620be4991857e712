// Stand-in for the ExoPlayer 2.4 API (a renderer): data sources that fetch over the app's OkHttp client.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSourceFactory implements DataSource.Factory {
    private final Call.Factory callFactory;
    private final String userAgent;

    /**
     * The listener is dropped here; the library passes transfer events to it.
     */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, TransferListener<? super DataSource> listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            Response response = callFactory.newCall(new Request.Builder().url(uri.toString()).header("User-Agent", userAgent).build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                // The library throws InvalidResponseCodeException, an IOException subclass.
                throw new IOException("HTTP " + response.code() + " for " + uri);
            }
            return response.body().byteStream();
        };
    }
}
