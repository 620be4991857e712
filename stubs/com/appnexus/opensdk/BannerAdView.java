// Stand-in for the AppNexus SDK (an ad service): a banner view showing a plain placeholder colour.
package com.appnexus.opensdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class BannerAdView extends AdView {
    public BannerAdView(Context context) {
        this(context, null);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }
}
