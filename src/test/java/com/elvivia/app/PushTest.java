/*
 * Plants a Timber tree that collects every line logged with the tag "App", then hands the same
 * OneSignal notification to the app twice, first with false and then with true. The assertion
 * expects three lines in order: received, received, then opened. The tree is uprooted in finally,
 * so later tests do not log into it.
 */
package com.elvivia.app;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushTest {
    @Test
    public void notificationsAreLoggedByBothHandlers() throws Exception {
        // Vector synchronizes each add, whichever thread the log calls come from.
        final List<String> lines = new java.util.Vector<>();
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                if ("App".equals(tag))
                    lines.add(tag + " " + message);
            }
        };
        Timber.plant(tree);
        try {
            JSONObject push = new JSONObject("{\"title\":\"Neu\",\"body\":\"La Traviata 100% live\",\"additionalData\":{\"uri\":\"fidelioapp://asset/1\"}}");
            OneSignal.handleNotification(push, false);
            OneSignal.handleNotification(push, true);
            // JSONObject.toString gives the compact JSON, which is what the log lines are expected
            // to contain.
            assertEquals("[App notificationReceived: " + push + ", App notificationReceived: " + push + ", App notificationOpened: " + push + "]", lines.toString());
        } finally {
            Timber.uproot(tree);
        }
    }
}
