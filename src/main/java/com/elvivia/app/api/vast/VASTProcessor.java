/*
 * Parses VAST XML bytes with the platform DOM parser, then walks InLine elements and their Linear
 * elements until one Linear yields at least one MediaFile. That Linear's media files, its tracking
 * URLs grouped by event, and its click URLs are combined with the Impression URLs of the enclosing
 * InLine into a VASTModel. process returns 0 or an error code. getModel then returns the model
 * from the most recent call, which is null after any failure.
 */
package com.elvivia.app.api.vast;

import com.elvivia.app.models.vast.TRACKING_EVENTS_TYPE;
import com.elvivia.app.models.vast.VASTMediaFile;
import com.elvivia.app.models.vast.VASTModel;
import com.elvivia.app.models.vast.VideoClicks;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a VAST document into a VASTModel: the first Linear creative of an InLine ad that has media files.
 * Wrapper ads are not followed.
 */
public class VASTProcessor {
    /**
     * Result codes of process; 0 means a model was built and can be read through getModel.
     */
    public static final int ERROR_XML_PARSE = 100;
    public static final int ERROR_NO_AD = 303;
    public static final int ERROR_NO_MEDIA_FILE = 403;

    private VASTModel model;

    public int process(byte[] xml) {
        // Cleared first so that a failing call never leaves the previous document's model
        // readable.
        model = null;
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            // Any parser failure, malformed XML included, ends here without a model.
            return ERROR_XML_PARSE;
        }

        // getElementsByTagName matches all descendants in document order, not only direct
        // children.
        List<Element> inLines = elements(root, "InLine");
        for (Element inLine : inLines) {
            for (Element linear : elements(inLine, "Linear")) {
                List<VASTMediaFile> mediaFiles = new ArrayList<>();
                for (Element mediaFile : elements(linear, "MediaFile"))
                    mediaFiles.add(new VASTMediaFile(mediaFile.getAttribute("type"),
                            NumberUtils.toInt(mediaFile.getAttribute("width")), mediaFile.getTextContent().trim()));
                // A Linear without media files is skipped, so the next Linear can still win, even
                // one in a later InLine.
                if (mediaFiles.isEmpty())
                    continue;

                HashMap<TRACKING_EVENTS_TYPE, List<String>> trackingUrls = new HashMap<>();
                // Each event starts with an empty list, so readers can look up any event without a
                // null check.
                for (TRACKING_EVENTS_TYPE type : TRACKING_EVENTS_TYPE.values())
                    trackingUrls.put(type, new ArrayList<>());
                for (Element tracking : elements(linear, "Tracking")) {
                    String url = tracking.getTextContent().trim();
                    try {
                        if (!url.isEmpty())
                            trackingUrls.get(TRACKING_EVENTS_TYPE.valueOf(tracking.getAttribute("event"))).add(url);
                    } catch (IllegalArgumentException e) {
                        // unknown event name: skipped
                    }
                }

                List<String> clickThrough = texts(linear, "ClickThrough");
                // Only the first non-empty ClickThrough is kept; with none the click-through is
                // null.
                VideoClicks videoClicks = new VideoClicks(clickThrough.isEmpty() ? null : clickThrough.get(0),
                        texts(linear, "ClickTracking"));
                model = new VASTModel(mediaFiles, texts(inLine, "Impression"), videoClicks, trackingUrls);
                return 0;
            }
        }

        // No InLine at all gives ERROR_NO_AD; InLines whose Linears all lack media files give
        // ERROR_NO_MEDIA_FILE.
        return inLines.isEmpty() ? ERROR_NO_AD : ERROR_NO_MEDIA_FILE;
    }

    public VASTModel getModel() {
        return model;
    }

    /**
     * Copies the matching descendants into a list so callers can use for-each loops over them.
     */
    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
            elements.add((Element) nodes.item(i));
        return elements;
    }

    /**
     * Keeps the trimmed text of each matching descendant and drops any that are empty after
     * trimming.
     */
    private static List<String> texts(Element parent, String tag) {
        List<String> texts = new ArrayList<>();
        for (Element element : elements(parent, tag)) {
            String text = element.getTextContent().trim();
            if (!text.isEmpty())
                texts.add(text);
        }
        return texts;
    }
}
