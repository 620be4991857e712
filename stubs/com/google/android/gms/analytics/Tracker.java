// Stand-in for Google Analytics (an analytics service): keeps params and writes each hit to the log (tag "GA").
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final Map<String, String> params = new HashMap<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        if (value == null)
            params.remove(key);
        else
            params.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> merged = new TreeMap<>(params);
        merged.putAll(hit);
        Log.i("GA", merged.toString());
    }
}
