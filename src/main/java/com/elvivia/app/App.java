/*
 * Application entry point that, after the base setup, starts the OneSignal push SDK with opened
 * and received handlers that only log the notification as JSON.
 */
package com.elvivia.app;

import com.peldelio.framework.Log;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

public class App extends BaseApp {
	@Override
	public void onCreate() {
		super.onCreate();

		// init() comes last, after both handlers are attached to the builder.
		OneSignal
			.startInit(this)
			.setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {			
				@Override
				public void notificationOpened(OSNotificationOpenResult result) {
					Log.debug(App.this, "notificationOpened", result.toJSONObject().toString());
				}
			})
			.setNotificationReceivedHandler(new OneSignal.NotificationReceivedHandler() {			
				@Override
				public void notificationReceived(OSNotification notification) {
					Log.debug(App.this, "notificationReceived", notification.toJSONObject().toString());
				}
			})			
			.init();
	}  
}
