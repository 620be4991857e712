// Stand-in for the ExoPlayer 2.4 API (a renderer): a DASH stream; reads the MPD manifest.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public final class DashMediaSource extends MediaSource {
    private static final Pattern DURATION = Pattern.compile("T(?:([\\d.]+)H)?(?:([\\d.]+)M)?(?:([\\d.]+)S)?");

    /**
     * The chunk source factory, handler and listener are ignored; the library loads media segments
     * through chunk sources from that factory and reports events to the listener.
     */
    public DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory, DashChunkSource.Factory chunkSourceFactory, Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
        super(manifestUri, manifestDataSourceFactory);
    }

    @Override
    public Timeline load() throws IOException {
        Element mpd;
        try (InputStream in = open(uri)) {
            mpd = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IOException(e);
        }
        Matcher m = DURATION.matcher(mpd.getAttribute("mediaPresentationDuration"));
        // Only the hour, minute and second parts count here, so a value such as P1DT2H gives two
        // hours; the library parses the whole xs:duration, days included.
        long duration = m.find() ? Math.round((seconds(m, 1) * 3600 + seconds(m, 2) * 60 + seconds(m, 3)) * 1000) : C.TIME_UNSET;

        List<Format> texts = new ArrayList<>();
        List<Uri> textUris = new ArrayList<>();
        NodeList sets = mpd.getElementsByTagName("AdaptationSet");
        for (int i = 0; i < sets.getLength(); i++) {
            Element set = (Element) sets.item(i);
            NodeList representations = set.getElementsByTagName("Representation");
            Element representation = representations.getLength() > 0 ? (Element) representations.item(0) : set;
            NodeList baseUrls = set.getElementsByTagName("BaseURL");
            boolean text = "text".equals(set.getAttribute("contentType")) || "text/vtt".equals(set.getAttribute("mimeType")) || "text/vtt".equals(representation.getAttribute("mimeType"));
            if (text && baseUrls.getLength() > 0) {
                String id = representation.hasAttribute("id") ? representation.getAttribute("id") : set.getAttribute("id");
                String lang = set.getAttribute("lang");
                texts.add(new Format(id.isEmpty() ? lang : id, lang.isEmpty() ? null : lang));
                textUris.add(resolve(uri, baseUrls.item(0).getTextContent()));
            }
        }
        return new Timeline(duration, texts, textUris);
    }

    private static double seconds(Matcher m, int group) {
        return m.group(group) == null ? 0 : Double.parseDouble(m.group(group));
    }
}
