package com.elvivia.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvivia.app.models.Login;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in its host, Robolectric, against the stub server: the start and the tests share it.
 */
public class Host {
    public static StubServer server;
    private static Activity last;

    /** Starts the stub server once and points the app's API and VAST base URLs at it. */
    public static StubServer server(int port) throws java.io.IOException {
        if (server == null)
            server = StubServer.start(port);
        com.elvivia.app.api.APICall.BASEURL = server.base() + "/api/rest/v1";
        com.elvivia.app.api.vast.APICall.BASEURL = server.base() + "/ptv";
        return server;
    }

    /** Creates the launcher Activity, as a launch with the given URI would, after storing a login as an earlier run would have. */
    public static Activity launch(String uri, String user, String password) {
        // A device has an ANDROID_ID, which the app sends in X-FL-Device-Id; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric");
        if (user != null)
            new Preferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())).setLogin(new Login(user, password));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (uri != null)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // An earlier test's activity stays on the default event bus; it must not see this test's events.
        if (last != null && EventBus.getDefault().isRegistered(last))
            EventBus.getDefault().unregister(last);
        Activity activity = last = Robolectric.buildActivity(Activity.class, intent).setup().get();
        run(2500);
        return activity;
    }

    /** Lets the main looper and the app's background threads run for the given time. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the app until the condition holds or 15 s have passed; tells whether it holds. */
    public static boolean await(BooleanSupplier done) {
        for (int t = 0; t < 15000 && !done.getAsBoolean(); t += 100)
            run(100);
        return done.getAsBoolean();
    }

    /** The toolbar title and the texts the screen shows, one a line. */
    public static String screen(android.app.Activity activity) {
        StringBuilder text = new StringBuilder();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.Toolbar);
        text.append("Title: ").append(toolbar.getTitle()).append('\n');
        texts(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), text);
    }

    /** Writes a PNG of the screen (needs native graphics). */
    public static void png(android.app.Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The first draw starts Fresco's fade-in, the second shows the images.
        root.draw(new Canvas(bitmap));
        run(500);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
