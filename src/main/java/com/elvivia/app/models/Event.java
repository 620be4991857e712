/*
 * Holds one UI or player log event for the eventlogs endpoint; three enums classify it by type,
 * class and player state, and eventData carries the payload from EventData. toString joins the
 * three enums into one label.
 */
package com.elvivia.app.models;

import com.peldelio.framework.Model;

@SuppressWarnings("unused")
public class Event extends Model {

    public static final String APIEntity    = "eventlogs";


    public enum EventType {
        ui,
        player,
        error
    }

    public enum EventClass {
        session,
        play,
        pause,
        seek,
        stop,
        mute,
        fullscreen,
        chromecast,
        airplay,
        audio_language,
        subtitle_language,
        audio_quality,
        video_quality,
        volume,
        heardbeat,
        network_connection,
        buffer
    }

    public enum PlayerState {
        unknown,
        playing,
        paused,
        stopped,
        error,
        stalled
    }

    @Key
    public long eventAuditNumber;

    @Name
    public String playerSessionID;

    public EventType eventType;

    public EventClass eventClass;

    public PlayerState playerState;

    public long assetID;

    public long userID;

    public float eventTime;

    public boolean ignoreRelations;

    public long userGroupID;

    public String licenseType;

    public EventData eventData;


    @Override
    public String toString() {

        // Null enums print as null; for example player, pause and paused give player-pause-paused.
        return String.format("%s-%s-%s",this.eventType,this.eventClass,this.playerState);
    }
}
