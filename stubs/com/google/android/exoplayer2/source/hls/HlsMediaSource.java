// Stand-in for the ExoPlayer 2.4 API (a renderer): an HLS stream; reads the master and the first variant playlist.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource extends MediaSource {
    /**
     * The handler and listener are ignored here, unlike the library, which reports load events to
     * the listener through that handler.
     */
    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
        super(manifestUri, dataSourceFactory);
    }

    @Override
    public Timeline load() throws IOException {
        String master = readText(uri);
        List<Format> texts = new ArrayList<>();
        List<Uri> textUris = new ArrayList<>();
        Uri media = null;
        boolean variantNext = false;
        for (String line : lines(master)) {
            if (line.startsWith("#EXT-X-MEDIA:") && "SUBTITLES".equals(attribute(line, "TYPE")) && attribute(line, "URI") != null) {
                texts.add(new Format(attribute(line, "NAME"), attribute(line, "LANGUAGE")));
                textUris.add(resolve(uri, attribute(line, "URI")));
            } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                // Only the first variant playlist is read, for the duration alone; the library
                // switches among variants adaptively and loads their media segments.
                variantNext = media == null;
            } else if (variantNext && !line.isEmpty() && !line.startsWith("#")) {
                media = resolve(uri, line);
                variantNext = false;
            }
        }
        String playlist = media == null ? master : readText(media);
        double seconds = 0;
        for (String line : lines(playlist)) {
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
            }
        }
        return new Timeline(playlist.contains("#EXT-X-ENDLIST") ? Math.round(seconds * 1000) : C.TIME_UNSET, texts, textUris);
    }

    /** A subtitle URI is a WebVTT file or a media playlist of WebVTT segments. */
    @Override
    public String readWebVtt(Uri uri) throws IOException {
        // The library loads WebVTT subtitle segments one by one as playback needs them; here the
        // whole file, or every segment of its playlist, is read at once.
        String text = readText(uri);
        if (!text.startsWith("#EXTM3U")) {
            return text;
        }
        StringBuilder vtt = new StringBuilder();
        for (String line : lines(text)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                vtt.append(readText(resolve(uri, line))).append("\n\n");
            }
        }
        return vtt.toString();
    }

    private static List<String> lines(String text) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            lines.add(line.trim());
        }
        return lines;
    }

    private static String attribute(String line, String name) {
        Matcher m = Pattern.compile("[:,]" + name + "=(?:\"([^\"]*)\"|([^,]*))").matcher(line);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }
}
