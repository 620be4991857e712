/*
 * Robolectric tests that drive whole screens of the app against the stub server that Host starts
 * before every test: a collection, the bookmarks, the discover page's editorial index and an
 * asset's image gallery. Each test launches an activity through Host with a user's login and
 * repeatedly reads the rendered views through check, shown, listed or shows until they give the
 * expected text. Some tests also record the server log's size first and then count the requests
 * logged after that point. The bookmarks test changes a second account's data on the server and
 * puts it back in a finally block, so a failed check still leaves that account as it was.
 */
package com.elvivia.app;

import android.support.v4.view.ViewPager;
import android.view.*;

import com.elvivia.app.fragments.*;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.elvivia.app.HomeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {
    /**
     * Second account used only for the empty-list case; its bookmarks are removed on the server
     * during that check.
     */
    private static final String GUEST = "gast@example.org", GUEST_PASSWORD = "geheim2";

    @Before
    public void start() throws Exception {
        // Runs before every test, so every launch below talks to a server started for that test;
        // the argument is the port, passed as 0.
        Host.server(0);
    }

    @Test
    public void collectionListsItsAssetsByNameWithItsBanner() {
        // Log position taken before the launch, so that logged counts only the requests this
        // launch causes.
        int from = Host.server.log.size();
        Activity activity = Host.launch("fidelioapp://category/101", USER, PASSWORD);
        // The expected text is the sorted names plus " banner", and the actual text gets " banner"
        // only while the ad banner container is shown, so a missing banner changes the string and
        // fails the check.
        check("Carmen, Der Nussknacker, Die Zauberflöte, La Traviata, Schwanensee banner", () -> listed(activity, CollectionFragment.class)
                + (shown(activity.getFragment(CollectionFragment.class).getView(), R.id.AdBannerContainer) ? " banner" : ""));
        assertFalse(shown(activity.getFragment(CollectionFragment.class).getView(), R.id.Empty));
        // Exactly one fetch of the collection with its asset ids is expected; a repeated load
        // would make the count 2.
        assertEquals(1, logged(from, "GET /api/rest/v1/collections/101?append=asset_ids"));
    }

    /**
     * Splits on ", ", sorts and joins again, so two lists with the same names in different orders
     * compare equal: "Tosca, Aida" becomes "Aida, Tosca", and "" stays "".
     */
    private static String sorted(String names) {
        String[] a = names.split(", ");
        Arrays.sort(a);
        return String.join(", ", a);
    }

    /** Opens the bookmarks from the menu; checks that they list the names given (in any order) or say there are none. */
    private void bookmarks(Activity activity, String names) {
        shadowOf(activity).clickMenuItem(R.id.BookmarksButton);
        // Expected text is the sorted names, "|", then the empty-list message only when no names
        // are given; a list that shows rows and the empty message together, or neither, never
        // matches.
        check(sorted(names) + "|" + (names.isEmpty() ? "Keine Einträge gefunden." : ""),
                () -> sorted(listed(activity, BookmarksFragment.class)) + "|" + text(activity.getFragment(BookmarksFragment.class).getView(), R.id.Empty));
    }

    @Test
    public void bookmarksListTheUsersBookmarksOrSayThereAreNone() throws Exception {
        // Whatever the user's bookmarked relations are on the server is what the screen must list.
        bookmarks(home(USER, PASSWORD), related(USER, PASSWORD, "bookmarked"));

        // The guest's bookmarks are taken away for the check and given back after it.
        String on = "";
        // Each bookmarked asset becomes ",{"asset_id":N,"bookmarked":true}", so the string starts
        // with a comma.
        for (JsonNode r : call(GUEST, GUEST_PASSWORD, "GET", "relations?relation_types=bookmarked", null))
            on += ",{\"asset_id\":" + r.path("asset_id") + ",\"bookmarked\":true}";
        // replaceFirst drops that leading comma: for assets 5 and 9 the result is
        // "[{...5...true},{...9...true}]"; with no bookmarks it is "[]".
        on = "[" + on.replaceFirst(",", "") + "]";
        // The same array with every true turned to false removes the bookmarks, leaving the guest
        // with none.
        call(GUEST, GUEST_PASSWORD, "POST", "relations", on.replace("true", "false"));
        try {
            bookmarks(home(GUEST, GUEST_PASSWORD), "");
        } finally {
            // Posting the original array in finally gives the bookmarks back even if the check
            // failed.
            call(GUEST, GUEST_PASSWORD, "POST", "relations", on);
        }
    }

    /** Opens an editorial of the discover page's index and taps its first suggestion once the screen shows the texts. */
    private void editorial(Activity activity, int position, String... texts) {
        // Page 4 of the root pager, the same index StartTest's deep links expect for "discover".
        pager(activity).setCurrentItem(4);
        // await keeps retrying until the index list has a row at the position and the click
        // succeeds, within 20000.
        await(() -> ((ViewGroup) sets(tab(activity, 4)).getChildAt(0).findViewById(R.id.List)).getChildAt(position).performClick(), 20000);
        shows(activity, texts);
        ((ViewGroup) activity.getFragment(EditorialFragment.class).getView().findViewById(R.id.List)).getChildAt(0).performClick();
    }

    @Test
    public void editorialShowsSuggestionsUnderIndexLettersAndOpensThem() {
        Activity activity = home(USER, PASSWORD);
        // One without an asset searches for its name.
        editorial(activity, 0, "Title: Komponisten A-Z\n", "\nB\nBizet\nM\nMozart\nT\nTschaikowsky\nV\nVerdi\n");
        check("Carmen", () -> listed(activity, SearchFragment.class));
        shows(activity, "Title: Suche\n", "\nnach \"Bizet\"\n");

        // Back once for each screen the first editorial opened, then Host.run(500) lets the
        // transactions finish before the pager is used again.
        activity.onBackPressed();
        activity.onBackPressed();
        Host.run(500);
        // One with an asset opens the asset.
        editorial(activity, 1, "Title: Werke A-Z\n", "\nC\nCarmen\nN\nNussknacker\nS\nSchwanensee\nT\nTraviata\nZ\nZauberflöte\n");
        shows(activity, "Title: Carmen\n");
        assertTrue(activity.getTopFragment() instanceof AssetFragment);
    }

    @Test
    public void galleryPagesThroughTheImagesWithTheirNumber() {
        Activity activity = Host.launch("fidelioapp://asset/1", USER, PASSWORD);
        // Tapped once the screen has loaded all of the asset (recommendations come last).
        await(() -> shown(activity.getFragment(AssetFragment.class).getView(), R.id.Recommendations), 20000);
        ((ViewGroup) activity.getFragment(AssetFragment.class).getView().findViewById(R.id.GalleryList)).getChildAt(1).performClick();
        // The second gallery row was tapped, so the gallery opens on image 2 of 2 with its
        // caption.
        shows(activity, "Title: La Traviata\n", "\nGiuseppe Verdi · Staatsoper\n", "\n2 / 2\nSzene 2\n");

        ((ViewPager) activity.getFragment(GalleryFragment.class).getView().findViewById(R.id.List)).setCurrentItem(0, false);
        // After setCurrentItem(0, false) jumps to the first image without scrolling, its counter
        // shows and the second page's counter must no longer be on screen.
        shows(activity, "\n1 / 2\nSzene 1\n");
        assertFalse(Host.screen(activity).contains("2 / 2"));
    }
}
