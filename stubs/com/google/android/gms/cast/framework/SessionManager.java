// Stand-in for the Google Cast SDK (a device): starts a CastSession while the TV route is selected.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {
    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
    private CastSession current;

    SessionManager(Context app, MediaRouteSelector selector) {
        MediaRouter.getInstance(app).addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (route.isDefault()) {
                    return;
                }
                // Starting and started follow at once with a random id; this stub never reports a
                // failed start, resuming or suspension, as the library can.
                CastSession session = current = new CastSession();
                for (SessionManagerListener<Session> l : listeners) {
                    l.onSessionStarting(session);
                }
                String id = UUID.randomUUID().toString();
                for (SessionManagerListener<Session> l : listeners) {
                    l.onSessionStarted(session, id);
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (route.isDefault()) {
                    return;
                }
                CastSession session = current;
                for (SessionManagerListener<Session> l : listeners) {
                    l.onSessionEnding(session);
                }
                current = null;
                for (SessionManagerListener<Session> l : listeners) {
                    // Always reports error 0 here.
                    l.onSessionEnded(session, 0);
                }
            }
        }, 0);
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return current;
    }
}
