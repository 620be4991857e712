/*
 * Immutable holder for the parts of one linear ad that VASTProcessor extracts: media files,
 * impression URLs, click data and tracking URLs per event. The lists and map are stored and
 * returned exactly as passed, without copies, so a change made through one getter is seen by every
 * other reader.
 */
package com.elvivia.app.models.vast;

import java.util.HashMap;
import java.util.List;

/**
 * One InLine linear ad of a VAST document. Tracking URLs are grouped by event; every event has a list.
 */
public class VASTModel {
    private final List<VASTMediaFile> mediaFiles;
    private final List<String> impressions;
    private final VideoClicks videoClicks;
    private final HashMap<TRACKING_EVENTS_TYPE, List<String>> trackingUrls;

    public VASTModel(List<VASTMediaFile> mediaFiles, List<String> impressions, VideoClicks videoClicks,
                     HashMap<TRACKING_EVENTS_TYPE, List<String>> trackingUrls) {
        this.mediaFiles = mediaFiles;
        this.impressions = impressions;
        this.videoClicks = videoClicks;
        this.trackingUrls = trackingUrls;
    }

    public List<VASTMediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public List<String> getImpressions() {
        return impressions;
    }

    public VideoClicks getVideoClicks() {
        return videoClicks;
    }

    public HashMap<TRACKING_EVENTS_TYPE, List<String>> getTrackingUrls() {
        return trackingUrls;
    }
}
