/*
 * Tests the app's start against the stub server: the cache refresh and stored login, the browser
 * links on the login screen, deep links and a promotion row, and the tracking hits written to the
 * log under the "GA" tag. Each test launches a fresh activity through Host, with or without a
 * login, and waits with Host.await for the screen, the server log or the log tag to show the
 * result. Small helpers read the root pager's current tab, search the view tree for an exact text,
 * click the RecyclerView row holding a text and find the last tracking hit that contains a text.
 * Tests that change the default locale put it back in finally.
 */
package com.elvivia.app;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvivia.app.fragments.AssetFragment;
import com.elvivia.app.fragments.CollectionFragment;
import com.elvivia.app.fragments.HomeFragment;
import com.elvivia.app.fragments.LoginFragment;
import com.elvivia.app.fragments.ProfileFragment;
import com.elvivia.app.fragments.RootFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

import static com.elvivia.app.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    private static final String USER = "kunde@example.org", PASSWORD = "geheim";

    @Before
    public void server() throws Exception {
        Host.server(0);
    }

    private static Preferences preferences() {
        return new Preferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
    }

    /**
     * Joins the log lines since from with newlines, so a regex can match within one request line.
     */
    private static String logSince(int from) {
        return String.join("\n", Host.server.log.subList(from, Host.server.log.size()));
    }

    /**
     * Waits for the root fragment first, since the pager only exists inside its view, then returns
     * the pager's current page.
     */
    private static int tab(Activity activity) {
        await(() -> activity.getFragment(RootFragment.class, "RootFragment") != null);
        return ((ViewPager) activity.getFragment(RootFragment.class, "RootFragment").getView().findViewById(R.id.ViewPager)).getCurrentItem();
    }

    private static boolean showsAsset1(Activity activity) {
        AssetFragment asset = activity.getFragment(AssetFragment.class);
        return asset != null && "La Traviata".equals(asset.getTitle());
    }

    /** The last GA hit containing the text, or "" if none. */
    private static String hit(String text) {
        // Keeps overwriting found while scanning, so the last matching hit wins and "" means none
        // matched.
        String found = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GA"))
            if (item.msg.contains(text))
                found = item.msg;
        return found;
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text; a text that only
     * contains it does not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }

    /** Clicks the RecyclerView row showing the text. */
    private static boolean clickRow(View view, String text) {
        // The condition is (parent is a RecyclerView and this child shows the text); only then is
        // the child clicked, otherwise the search goes one level deeper into it. The result is the
        // click's own return value or the recursive result.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (view instanceof RecyclerView && shows(child, text) ? child.performClick() : clickRow(child, text))
                return true;
        }
        return false;
    }

    @Test
    public void startRefreshesTheAssetCacheAndLogsInWithTheStoredLogin() {
        int from = Host.server.log.size();
        // Without a login the app stops on the login screen and never asks for updated assets.
        assertNotNull(Host.launch(null, null, null).getFragment(LoginFragment.class, "RootFragment"));
        assertFalse(logSince(from).contains("updated_since"));

        // The stored cache timestamp is in milliseconds.
        preferences().setAssetsCacheTimestamp(1500000000123L);
        from = Host.server.log.size();
        Activity activity = Host.launch(null, USER, PASSWORD);
        await(() -> Host.screen(activity).contains("Highlights"));

        // Expects updated_since=1500000000, the stored 1500000000123 divided by 1000; \b rejects a
        // longer number such as the full millisecond value, and [^\n]* keeps the match within one
        // request line.
        assertTrue(logSince(from).matches("(?s).*GET /api/rest/v1/assets\\?[^\\n]*updated_since=1500000000\\b.*"));
        assertEquals(0, tab(activity));
        assertTrue(Host.screen(activity).contains(activity.getString(R.string.Login_Message)));
    }

    @Test
    public void registerAndForgotPasswordOpenTheBrowserWithTheStoreLanguage() {
        Activity activity = Host.launch(null, null, null);
        // Saved so the finally block can restore the JVM default locale for later tests.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            activity.findViewById(R.id.RegisterButton).performClick();
            // Takes the intent the click tried to start, before the locale changes for the next
            // button.
            Intent register = shadowOf(activity).getNextStartedActivity();
            Locale.setDefault(Locale.GERMANY);
            activity.findViewById(R.id.ForgetPasswordButton).performClick();
            Intent forgot = shadowOf(activity).getNextStartedActivity();

            assertEquals(Intent.ACTION_VIEW, register.getAction());
            assertEquals("/customer/account/create/", register.getData().getPath());
            // With the default locale set to France the store parameter is "en", while with
            // Germany it is "de".
            assertEquals("en", register.getData().getQueryParameter("___store"));
            assertEquals("/customer/account/forgotpassword/", forgot.getData().getPath());
            assertEquals("de", forgot.getData().getQueryParameter("___store"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void deepLinksOpenTheirTabOrScreenAndPromotionsFollowTheirLink() {
        // A deep link without a login still lands on the login screen.
        assertNotNull(Host.launch("fidelioapp://live", null, null).getFragment(LoginFragment.class, "RootFragment"));
        String[] tabs = {"home", "collection", "channel", "live", "discover"};
        // Each link name must open the tab at its index in the array, home 0 up to discover 4; the
        // name is the assertion message.
        for (int i = 0; i < tabs.length; i++)
            assertEquals(tabs[i], i, tab(Host.launch("fidelioapp://" + tabs[i], USER, PASSWORD)));

        Activity asset = Host.launch("fidelioapp://asset/1", USER, PASSWORD);
        await(() -> showsAsset1(asset));
        assertTrue(showsAsset1(asset));

        Activity category = Host.launch("fidelioapp://category/103", USER, PASSWORD);
        await(() -> Host.screen(category).contains("Schwanensee"));
        assertEquals("Ballett", category.getFragment(CollectionFragment.class).getTitle());

        Activity promotion = Host.launch(null, USER, PASSWORD);
        // The promotion row is looked for inside the home fragment's views only.
        for (android.support.v4.app.Fragment f : promotion.getSupportFragmentManager().getFragments())
            if (f instanceof HomeFragment)
                assertTrue(clickRow(f.getView(), "30 Tage gratis"));
        await(() -> showsAsset1(promotion));
        assertTrue(showsAsset1(promotion));
    }

    @Test
    public void trackingSendsScreensExceptionsAndTheUserId() {
        Activity activity = Host.launch("fidelioapp://asset/1", USER, PASSWORD);
        // The asset screen's hit comes after the home screen's, so once it is logged both can be
        // checked.
        await(() -> hit("&cd=asset,").length() > 0);
        // Exact custom dimensions expected on the home screen hit.
        assertTrue(hit("&cd=home,").contains("&cd1=2, &cd2=1, &cd3=false, &cd4=false"));
        assertTrue(hit("&cd=asset,").contains("&cd5=1"));
        assertTrue(hit("&cd=asset,").contains("&uid=7"));

        // A category id the server does not know is expected to produce an exception hit naming
        // APIException.
        activity.handleUri(Uri.parse("fidelioapp://category/999"));
        await(() -> hit("&t=exception").length() > 0);
        assertTrue(hit("&t=exception").contains("&exd=APIException"));

        shadowOf(activity).clickMenuItem(R.id.ProfileButton);
        Host.run(500);
        activity.getFragment(ProfileFragment.class).getView().findViewById(R.id.LogoutButton).performClick();
        await(() -> activity.getFragment(LoginFragment.class, "RootFragment") != null);
        assertTrue(hit("&cd=login,").length() > 0);
        // After logout the login screen's hit must carry no user id.
        assertFalse(hit("&cd=login,").contains("&uid"));
    }
}
