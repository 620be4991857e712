// Stand-in for the OneSignal SDK (a push service): an opened notification.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationOpenResult {
    private final JSONObject payload;

    OSNotificationOpenResult(JSONObject payload) {
        this.payload = payload;
    }

    public JSONObject toJSONObject() {
        return payload;
    }
}
