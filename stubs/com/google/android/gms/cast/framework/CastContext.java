// Stand-in for the Google Cast SDK (a device): one per app, set up from the manifest's OptionsProvider.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;

public class CastContext {
    private static CastContext instance;

    private final Context app;
    final MediaRouteSelector selector;
    private final SessionManager sessionManager;

    private CastContext(Context app) throws Exception {
        this.app = app;
        String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        // Only the receiver id is read here; the library also asks for the additional session
        // providers.
        CastOptions options = ((OptionsProvider) Class.forName(name).newInstance()).getCastOptions(app);
        selector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(options.receiverApplicationId))
                .build();
        sessionManager = new SessionManager(app, selector);
    }

    /**
     * Has no main-thread check, unlike the library, and builds a new instance whenever the
     * application context differs.
     */
    public static CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            try {
                instance = new CastContext(app);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
