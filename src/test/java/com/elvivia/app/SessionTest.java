/*
 * Tests the session's life in the app: the profile and logout, a session the server has dropped
 * and a load error with retry. start launches a logged-in activity, waits for the RootFragment
 * under the "RootFragment" tag and then records the server log's size, so only requests caused by
 * the test are checked. Logout of any kind is detected by a LoginFragment sitting under that same
 * tag. Tests that change the shared server, by shortening its session lifetime or stopping it,
 * undo the change in a finally block.
 */
package com.elvivia.app;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.elvivia.app.fragments.CollectionFragment;
import com.elvivia.app.fragments.LoginFragment;
import com.elvivia.app.fragments.ProfileFragment;
import com.elvivia.app.fragments.RootFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import static com.elvivia.app.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SessionTest {
    private Activity activity;
    private int from;

    @Before
    public void start() throws Exception {
        Host.server(0);
        activity = Host.launch(null, "kunde@example.org", "geheim");
        // Waiting here keeps the start-up requests out of the log range counted from from.
        await(() -> activity.getFragment(RootFragment.class, "RootFragment") != null);
        from = Host.server.log.size();
    }

    private boolean loginIsRoot() {
        // The login screen replaces the root fragment under the same tag, so finding it there
        // means the app has logged out.
        return activity.getFragment(LoginFragment.class, "RootFragment") != null;
    }

    private boolean serverSaw(String line) {
        // Exact match on a whole log line, only among lines logged since start.
        return Host.server.log.subList(from, Host.server.log.size()).contains(line);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheCustomerAndLogoutForgetsThePassword() {
        // Reads the same default shared preferences the app stores its login in.
        Preferences preferences = new Preferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        shadowOf(activity).clickMenuItem(R.id.ProfileButton);
        // Gives the profile screen time to load the customer before its fields are read.
        Host.run(500);
        View profile = activity.getFragment(ProfileFragment.class).getView();
        assertEquals("Erika", text(profile, R.id.Firstname));
        assertEquals("Muster", text(profile, R.id.Lastname));
        assertEquals("kunde@example.org", text(profile, R.id.EMail));
        assertEquals("Ja", text(profile, R.id.Subscription));

        profile.findViewById(R.id.LogoutButton).performClick();
        // Waits for both the screen change and the cleared login, since the two need not happen at
        // the same moment.
        await(() -> loginIsRoot() && preferences.getLogin() == null);
        assertTrue(loginIsRoot());
        assertTrue(serverSaw("DELETE /api/rest/v1/login 200"));
        assertNull(preferences.getLogin());
        // Logout removes the stored login but keeps the username, which the login screen shows
        // again.
        assertEquals("kunde@example.org", preferences.getLoginUsername());
        assertEquals("kunde@example.org", text(activity.getFragment(LoginFragment.class, "RootFragment").getView(), R.id.UsernameEdit));
    }

    @Test
    public void aSessionTheServerNoLongerHasLogsOutQuietly() {
        long lifetime = Host.server.sessionLifetimeMillis;
        try {
            // A lifetime of 0 makes the server treat the session as already gone on the next
            // request.
            Host.server.sessionLifetimeMillis = 0;
            activity.handleUri(Uri.parse("fidelioapp://asset/1"));
            await(this::loginIsRoot);
        } finally {
            // Restored in finally so a failing wait cannot leave the server expiring every
            // session.
            Host.server.sessionLifetimeMillis = lifetime;
        }
        assertTrue(loginIsRoot());
        assertTrue(serverSaw("DELETE /api/rest/v1/login 200"));
        // The logout must be quiet: neither the content exception panel nor the login screen's
        // exception text may be shown.
        assertFalse(activity.findViewById(R.id.ContentException).isShown());
        assertFalse(activity.getFragment(LoginFragment.class, "RootFragment").getView().findViewById(R.id.ExceptionText).isShown());
    }

    @Test
    public void aLoadErrorShowsTheExceptionPanelAndRetryLoadsAgain() throws Exception {
        // With the server stopped, the collection request fails to connect.
        Host.server.stop();
        View collection;
        try {
            activity.handleUri(Uri.parse("fidelioapp://category/103"));
            // Lets the collection fragment be created before its view is read.
            Host.run(300);
            collection = activity.getFragment(CollectionFragment.class).getView();
            await(() -> collection.findViewById(R.id.ContentException).isShown());
            assertTrue(text(collection, R.id.ExceptionText).startsWith("ConnectException: "));
        } finally {
            // Restarted in finally so the retry and any later test have a server again.
            Host.server.restart();
        }
        // Retry on the same view must load the collection and hide the exception panel.
        collection.findViewById(R.id.ExceptionRetryButton).performClick();
        await(() -> Host.screen(activity).contains("Schwanensee"));
        assertTrue(Host.screen(activity).contains("Schwanensee"));
        assertFalse(collection.findViewById(R.id.ContentException).isShown());
    }
}
