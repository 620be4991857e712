/*
 * Launches with a stored login and opens each entry of the options menu. Info loads the imprint
 * page into the WebView of InfoFragment, help starts a browser intent for the FAQ, and about shows
 * a dialog with the version. Both URLs end in a ___store parameter that start() builds from the
 * app's language.
 */
package com.elvivia.app;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvivia.app.fragments.InfoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuTest {
    private Activity activity;
    private String store;

    @Before
    public void start() throws Exception {
        Host.server(0);
        activity = Host.launch(null, "kunde@example.org", "geheim");
        // Built from getLanguage, so the expected URLs follow whatever language the app reports in
        // this environment.
        store = "___store=" + ((BaseApp) activity.getApplication()).getLanguage();
    }

    @Test
    public void infoShowsTheImprintPage() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.InfoButton));
        Host.run(500);
        InfoFragment info = activity.getFragment(InfoFragment.class);
        assertEquals(activity.getString(R.string.Info_Title), activity.getSupportActionBar().getTitle().toString());
        WebView web = (WebView) info.getView().findViewById(R.id.WebView);
        // Robolectric's WebView loads nothing; its shadow only records the last URL handed to it.
        assertEquals("https://www.mediashop.example/apps/impressum?" + store, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void helpOpensTheFaqInTheBrowser() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.HelpButton));
        // Help opens no fragment: it starts an ACTION_VIEW activity, which the shadow captures
        // here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.media-store.example/faq?" + store, intent.getDataString());
    }

    @Test
    public void aboutShowsTheVersion() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.AboutButton));
        Host.run(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is passed as the assertion text so a failure shows it; only the leading
        // version line is pinned.
        assertTrue(message, message.startsWith("Version: 1.1.0 Build 79\n"));
    }
}
