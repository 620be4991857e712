// Stand-in for the AppNexus SDK (an ad service): the ad view base; loadAd answers on the main looper.
package com.appnexus.opensdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public abstract class AdView extends FrameLayout {
    private final Map<String, String> customKeywords = new HashMap<>();
    private AdListener adListener;
    private String placementID;
    private boolean shouldServePSAs;

    AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setPlacementID(String placementID) {
        this.placementID = placementID;
    }

    public void setShouldServePSAs(boolean shouldServePSAs) {
        this.shouldServePSAs = shouldServePSAs;
    }

    public void addCustomKeywords(String key, String value) {
        customKeywords.put(key, value);
    }

    public void clearCustomKeywords() {
        customKeywords.clear();
    }

    public boolean loadAd() {
        final AdListener listener = adListener;
        // Success here depends only on a non-empty placement ID. The keywords and PSA flag are
        // stored but never read, and no ad request is made.
        final boolean placed = placementID != null && !placementID.isEmpty();
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(() -> {
                if (placed)
                    listener.onAdLoaded(this);
                else
                    listener.onAdRequestFailed(this, ResultCode.INVALID_REQUEST);
            });
        return placed;
    }
}
