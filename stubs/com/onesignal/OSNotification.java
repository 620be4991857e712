// Stand-in for the OneSignal SDK (a push service): a received notification.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
    private final JSONObject payload;

    OSNotification(JSONObject payload) {
        this.payload = payload;
    }

    public JSONObject toJSONObject() {
        return payload;
    }
}
