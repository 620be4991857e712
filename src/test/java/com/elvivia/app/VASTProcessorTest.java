/*
 * Plain JUnit tests of VASTProcessor, run without Robolectric. Each test builds a VAST 2.0
 * document from string templates, passes its UTF-8 bytes to process and reads the result code and
 * getModel. Code 0 means a model was built; the failure cases return 100, 303 or 403 and leave
 * getModel null.
 */
package com.elvivia.app;

import com.elvivia.app.api.vast.VASTProcessor;
import com.elvivia.app.models.vast.TRACKING_EVENTS_TYPE;
import com.elvivia.app.models.vast.VASTModel;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class VASTProcessorTest {
    /**
     * A Linear creative template whose %s is replaced by a media file block, or by nothing; the
     * start URL is wrapped in CDATA with spaces around it, and "progress" is a third tracking
     * event.
     */
    private static final String LINEAR = "<Linear><Duration>00:00:08</Duration><TrackingEvents>"
            + "<Tracking event=\"start\"><![CDATA[ http://t/start ]]></Tracking><Tracking event=\"midpoint\">http://t/mid</Tracking>"
            + "<Tracking event=\"progress\">http://t/progress</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>http://t/landing</ClickThrough><ClickTracking>http://t/click</ClickTracking></VideoClicks>%s</Linear>";
    /**
     * Two media files; the first URL has spaces around it, so the model is expected to trim them.
     */
    private static final String MEDIA = "<MediaFiles><MediaFile type=\"video/mp4\" width=\"1280\"> http://t/1280.mp4 </MediaFile>"
            + "<MediaFile type=\"video/webm\" width=\"640\">http://t/640.webm</MediaFile></MediaFiles>";

    private static String vast(String ad) {
        return "<?xml version=\"1.0\"?><VAST version=\"2.0\">" + ad + "</VAST>";
    }

    private static String inLine(String linear) {
        return "<Ad id=\"1\"><InLine><Impression>http://t/imp</Impression><Creatives><Creative>" + linear + "</Creative></Creatives></InLine></Ad>";
    }

    /**
     * Encodes the text as UTF-8, the form process takes.
     */
    private static int process(VASTProcessor processor, String xml) {
        return processor.process(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void inLineLinearAdIsReadIntoTheModel() {
        VASTProcessor processor = new VASTProcessor();
        // The first Linear has no media file, so the second one is taken.
        assertEquals(0, process(processor, vast(inLine(String.format(LINEAR, "") + String.format(LINEAR, MEDIA)))));
        VASTModel model = processor.getModel();
        assertEquals(2, model.getMediaFiles().size());
        assertEquals("video/mp4", model.getMediaFiles().get(0).getType());
        assertEquals(1280, model.getMediaFiles().get(0).getWidth());
        // The spaces around the media URL are gone in the model.
        assertEquals("http://t/1280.mp4", model.getMediaFiles().get(0).getValue());
        assertEquals(Collections.singletonList("http://t/imp"), model.getImpressions());
        assertEquals("http://t/landing", model.getVideoClicks().getClickThrough());
        assertEquals(Collections.singletonList("http://t/click"), model.getVideoClicks().getClickTracking());
        // The CDATA content arrives trimmed as well.
        assertEquals(Collections.singletonList("http://t/start"), model.getTrackingUrls().get(TRACKING_EVENTS_TYPE.start));
        assertEquals(Collections.singletonList("http://t/mid"), model.getTrackingUrls().get(TRACKING_EVENTS_TYPE.midpoint));
        // Every event has a list, also those the document leaves out; unknown events are skipped.
        assertEquals(Collections.emptyList(), model.getTrackingUrls().get(TRACKING_EVENTS_TYPE.complete));
        assertEquals(TRACKING_EVENTS_TYPE.values().length, model.getTrackingUrls().size());
    }

    @Test
    public void documentsWithoutAPlayableAdGiveTheVastErrorCodeAndNoModel() {
        VASTProcessor processor = new VASTProcessor();
        // Each pair is an input and its expected code: 100 for text that is not XML and for a
        // document cut off before its end, 303 for no ad and for a wrapper with no inline ad, and
        // 403 for a linear ad whose media file list is empty.
        for (Object[] c : Arrays.asList(
                new Object[]{"no XML", 100},
                new Object[]{vast(inLine(String.format(LINEAR, MEDIA))).replace("</VAST>", ""), 100},
                new Object[]{vast(""), 303},
                new Object[]{vast("<Ad id=\"2\"><Wrapper><VASTAdTagURI>http://t/next</VASTAdTagURI></Wrapper></Ad>"), 303},
                new Object[]{vast(inLine(String.format(LINEAR, "<MediaFiles/>"))), 403})) {
            // A valid document is processed first so a model exists; the null check below then
            // shows that the failing call clears it.
            process(processor, vast(inLine(String.format(LINEAR, MEDIA))));
            // The input doubles as the assertion message, so a failure names its case.
            assertEquals((String) c[0], (int) (Integer) c[1], process(processor, (String) c[0]));
            assertNull(processor.getModel());
        }
    }
}
