// Stand-in for the support MediaRouter (a device): a default route plus one TV found by cast discovery.
package android.support.v7.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    private static MediaRouter instance;

    private final Context app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private final List<RouteInfo> routes = new ArrayList<>();
    private RouteInfo selected = new RouteInfo(true, 0);

    private MediaRouter(Context app) {
        this.app = app;
        routes.add(selected);
    }

    public static MediaRouter getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new MediaRouter(app);
        }
        return instance;
    }

    public RouteInfo getSelectedRoute() {
        return selected;
    }

    /** The default route first, then the TV once discovered. */
    public List<RouteInfo> getRoutes() {
        return routes;
    }

    public void selectRoute(RouteInfo route) {
        RouteInfo old = selected;
        if (route == old) {
            return;
        }
        selected = route;
        for (Callback c : new ArrayList<>(callbacks)) {
            c.onRouteUnselected(this, old);
        }
        for (Callback c : new ArrayList<>(callbacks)) {
            c.onRouteSelected(this, route);
        }
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        // Adding the same callback twice keeps two entries here, unlike the support MediaRouter,
        // which updates its single registration.
        callbacks.add(callback);
        // Discovery here only adds one TV route, once, for a cast-category caller. The route is in
        // getRoutes at once, but onRouteAdded fires later on the main looper.
        if ((flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0 && routes.size() == 1 && selector.hasCastCategory()) {
            RouteInfo tv = new RouteInfo(false, RouteInfo.DEVICE_TYPE_TV);
            routes.add(tv);
            handler.post(() -> {
                for (Callback c : new ArrayList<>(callbacks)) {
                    c.onRouteAdded(this, tv);
                }
            });
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public static class RouteInfo {
        public static final int DEVICE_TYPE_TV = 1;

        private final boolean isDefault;
        private final int deviceType;

        private RouteInfo(boolean isDefault, int deviceType) {
            this.isDefault = isDefault;
            this.deviceType = deviceType;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public int getDeviceType() {
            return deviceType;
        }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}
