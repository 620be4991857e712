// Stand-in for the Google Cast SDK (a device): options of a load request.
package com.google.android.gms.cast;

public class MediaLoadOptions {
    /**
     * Starts false here, whereas the library's builder defaults autoplay to true.
     */
    private boolean autoplay;
    private long playPosition;

    private MediaLoadOptions() {
    }

    public boolean getAutoplay() {
        return autoplay;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    public static class Builder {
        private final MediaLoadOptions options = new MediaLoadOptions();

        public Builder setAutoplay(boolean autoplay) {
            options.autoplay = autoplay;
            return this;
        }

        public Builder setPlayPosition(long playPosition) {
            options.playPosition = playPosition;
            return this;
        }

        public MediaLoadOptions build() {
            return options;
        }
    }
}
