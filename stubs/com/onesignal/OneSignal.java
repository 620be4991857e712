// Stand-in for the OneSignal SDK (a push service): keeps the handlers; handleNotification delivers a push.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public class OneSignal {
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    private static NotificationOpenedHandler openedHandler;
    private static NotificationReceivedHandler receivedHandler;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /** A push arrives: the received handler is called, and the opened handler too when the user opened it. */
    public static void handleNotification(JSONObject payload, boolean opened) {
        if (receivedHandler != null)
            receivedHandler.notificationReceived(new OSNotification(payload));
        if (opened && openedHandler != null)
            openedHandler.notificationOpened(new OSNotificationOpenResult(payload));
    }

    public static class Builder {
        private NotificationOpenedHandler opened;
        private NotificationReceivedHandler received;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            opened = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            received = handler;
            return this;
        }

        public void init() {
            openedHandler = opened;
            receivedHandler = received;
        }
    }
}
