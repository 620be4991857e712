/*
 * Abstract base for event payloads: every subclass shares the watched time and playback position,
 * and each adds fields for one kind of event, UI, session state or quality of service, with an
 * empty default variant. It does not extend the framework Model, so these are plain objects.
 */
package com.elvivia.app.models;

@SuppressWarnings("unused")
public abstract class EventData {

    public float timeWatched;

    public long playbackPosition;


    public static class UIEventData extends EventData {

        public String uiElement;

        public String uiAction;

    }



    public static class SessionEventData extends EventData {

        public String  playerName;

        public String  playerVersion;

        public String  playerMode;

        public String  networkConnection;

        public String  audioLanaguage;

        public String  subtitleLanguage;

        public boolean session;

        public boolean airplay;

        public boolean chromecast;

        public boolean mute;

        public boolean fullscreen;

        public float volume;

        public int audioQuality;

        public int videoQuality;

        public int audioBitrate;

        public int videoBitrate;

    }



    public static class QoSEventData extends EventData {

        public float timeStalled;

        public int bandwidth;

        public long bufferLength;

        public long droppedFrames;

    }

    /**
     * Adds no fields, so it carries only the two shared values.
     */
    public static class DefaultEventData extends EventData {

    }

}
