/*
 * Drives the login screen of a fresh launch with no stored login against the stub server. Each
 * test types into the username and password fields, taps or inspects the login button, then checks
 * the fragment shown, the screen texts and what Preferences holds. The assertions expect the
 * server to accept "geheim" and to reject "falsch" with its own German message.
 */
package com.elvivia.app;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvivia.app.fragments.LoginFragment;
import com.elvivia.app.fragments.RootFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginTest {
    private Activity activity;

    @Before
    public void start() throws Exception {
        // Only the first call starts the server; later test classes reuse it, and the app's base
        // URLs are set again each time.
        Host.server(0);
        // No URI and no user, so nothing is stored beforehand and the app must open on
        // LoginFragment under the "RootFragment" tag.
        activity = Host.launch(null, null, null);
    }

    private void type(String user, String password) {
        ((EditText) activity.findViewById(R.id.UsernameEdit)).setText(user);
        ((EditText) activity.findViewById(R.id.PasswordEdit)).setText(password);
    }

    @Test
    public void goodCredentialsReachHomeAndAreStored() {
        assertNotNull(activity.getFragment(LoginFragment.class, "RootFragment"));
        type("kunde@example.org", "geheim");
        // The loop below polls in 50 ms steps at most 100 times, about 5 s of app time, and stops
        // as soon as RootFragment exists.
        activity.findViewById(R.id.LoginButton).performClick();
        // The snackbar shows for a while only: it is looked for as soon as the home screen is up.
        for (int i = 0; i < 100 && activity.getFragment(RootFragment.class) == null; i++)
            Host.run(50);

        assertNotNull(activity.getFragment(RootFragment.class));
        assertTrue(Host.screen(activity).contains(activity.getString(R.string.Login_Message)));
        // The stored login is read back from the same default shared preferences Host.launch
        // writes to.
        assertEquals("kunde@example.org", new Preferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())).getLogin().username);
    }

    @Test
    public void wrongCredentialsShowTheServersMessage() {
        type("kunde@example.org", "falsch");
        activity.findViewById(R.id.LoginButton).performClick();
        // A fixed 1.5 s suffices here, since a rejected login leaves the fragments as they are and
        // there is nothing to await.
        Host.run(1500);

        TextView error = (TextView) activity.getFragment(LoginFragment.class, "RootFragment").getView().findViewById(R.id.ExceptionText);
        assertEquals("E-Mail oder Passwort falsch.", error.getText().toString());
        assertNull(activity.getFragment(RootFragment.class));
        // A rejected login must store nothing.
        assertNull(new Preferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())).getLogin());
    }

    @Test
    public void loginButtonEnablesAtFourTrimmedCharactersInBothFields() {
        // Both fields need at least four characters after trimming: "abc" fails the user; " abcd "
        // trims to four but "abc " trims to three; only "abcd"/"abcd" enables.
        Button button = (Button) activity.findViewById(R.id.LoginButton);
        type("abc", "abcd");
        assertFalse(button.isEnabled());
        type(" abcd ", "abc ");
        assertFalse(button.isEnabled());
        type("abcd", "abcd");
        assertTrue(button.isEnabled());
    }
}
