// Stand-in for the Google Cast SDK (a device): a receiver status snapshot.
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    private final int playerState;
    private final double streamVolume;

    public MediaStatus(int playerState, double streamVolume) {
        this.playerState = playerState;
        this.streamVolume = streamVolume;
    }

    public int getPlayerState() {
        return playerState;
    }

    public double getStreamVolume() {
        return streamVolume;
    }
}
