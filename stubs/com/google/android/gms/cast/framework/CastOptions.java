// Stand-in for the Google Cast SDK (a device): the app's cast settings.
package com.google.android.gms.cast.framework;

public class CastOptions {
    String receiverApplicationId;

    private CastOptions() {
    }

    public static class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String id) {
            options.receiverApplicationId = id;
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
