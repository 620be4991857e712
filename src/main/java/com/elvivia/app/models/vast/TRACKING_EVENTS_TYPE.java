package com.elvivia.app.models.vast;

/**
 * Linear tracking event names of VAST 2.0, spelled as in the event attribute.
 */
public enum TRACKING_EVENTS_TYPE {
    creativeView,
    start,
    midpoint,
    firstQuartile,
    thirdQuartile,
    complete,
    mute,
    unmute,
    pause,
    rewind,
    resume,
    fullscreen,
    expand,
    collapse,
    acceptInvitation,
    close
}
