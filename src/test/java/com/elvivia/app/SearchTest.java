/*
 * Tests the search box in the root fragment's action bar against the stub server: suggestions
 * while typing, a submitted search and a query that is too short. start launches a logged-in
 * activity, expands the search menu item to get its SearchView and only then records the server
 * log's size in from. requests returns, in order, the logged lines since that point that begin
 * with a prefix, so the start-up traffic never counts. Each test sets the query on the SearchView
 * and waits with Host.await until the views or the log reach the expected state.
 */
package com.elvivia.app;

import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivia.app.fragments.AssetFragment;
import com.elvivia.app.fragments.RootFragment;
import com.elvivia.app.fragments.SearchFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {
    /**
     * The activity launched in start; every test searches inside it.
     */
    private Activity activity;
    private SearchView search;
    /**
     * Server log size after set-up; requests only looks at lines logged after it.
     */
    private int from;

    @Before
    public void start() throws Exception {
        Host.server(0);
        activity = Host.launch(null, "kunde@example.org", "geheim");
        MenuItem item = activity.getFragment(RootFragment.class).getOptionsMenu().findItem(R.id.SearchButton);
        MenuItemCompat.expandActionView(item);
        search = (SearchView) MenuItemCompat.getActionView(item);
        from = Host.server.log.size();
    }

    /**
     * Host.await returns whether the condition came true, so a timeout fails the test here instead
     * of passing silently.
     */
    private static void await(BooleanSupplier condition) {
        assertTrue(Host.await(condition));
    }

    /**
     * Walks only the log tail from from to the current end; a copy of the matches is returned, so
     * later logging does not change it.
     */
    private List<String> requests(String prefix) {
        List<String> found = new ArrayList<>();
        for (String line : Host.server.log.subList(from, Host.server.log.size()))
            if (line.startsWith(prefix))
                found.add(line);
        return found;
    }

    @Test
    public void suggestionsWhileTypingOpenTheAsset() {
        // Typing in one go: only the last text is asked for, and only 500 ms later (the clock may jump ahead, never back).
        for (String text : new String[]{"T", "Tr", "Tra", "Trav"})
            search.setQuery(text, false);
        // Time of the last keystroke; the first suggestions request must come no earlier than 500
        // ms after it.
        long typed = SystemClock.uptimeMillis();
        await(() -> !requests("GET /api/rest/v1/suggestions").isEmpty());
        assertTrue(SystemClock.uptimeMillis() - typed >= 500);
        await(() -> search.getSuggestionsAdapter().getCount() > 1);
        // Waits another 500 so that any late request for an earlier text would be logged before
        // the single-request assertion.
        Host.run(500);
        assertEquals("[GET /api/rest/v1/suggestions?limit=5&q=Trav 200]", requests("GET /api/rest/v1/suggestions").toString());
        // Row 0 is the free-text search, then La Traviata and its trailer.
        assertEquals(3, search.getSuggestionsAdapter().getCount());

        AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.search_src_text);
        // Calls the item listener directly with position 1, the first row after the free-text
        // search, which is La Traviata.
        box.getOnItemClickListener().onItemClick(null, null, 1, 0);
        // Done once an asset screen exists and the action bar title reads "La Traviata".
        await(() -> activity.getFragment(AssetFragment.class) != null && "La Traviata".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
    }

    @Test
    public void submitShowsResults() {
        search.setQuery("Traviata", true);
        ListView list = await(SearchFragment.class, R.id.List);
        // Two results are expected, the opera and its trailer.
        await(() -> list.getAdapter().getCount() == 2);
        List<String> calls = requests("GET /api/rest/v1/");
        // This local shadows the search field; it holds the index of the search request in the
        // call list.
        int search = calls.indexOf("GET /api/rest/v1/search?q=Traviata 200");
        // The search must be logged before the asset fetch for ids 1 and 2 (%2C is the encoded
        // comma); on failure the message lists all calls.
        assertTrue(calls.toString(), search >= 0 && search < calls.indexOf("GET /api/rest/v1/assets?asset_ids=1%2C2 200"));
        // Lets the list lay out its rows before their names are read.
        Host.run(300);
        assertEquals("La Traviata", ((TextView) list.getChildAt(0).findViewById(R.id.Name)).getText().toString());
        assertEquals("La Traviata – Trailer", ((TextView) list.getChildAt(1).findViewById(R.id.Name)).getText().toString());
    }

    @Test
    public void fewerThanThreeCharactersShowTheHint() {
        search.setQuery("ab", true);
        View page = await(SearchFragment.class, R.id.Empty);
        // Waits long enough that a delayed search request would have been logged before checking
        // that none was.
        Host.run(1000);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(activity.getString(R.string.Search_Invalid_Text), ((TextView) page.findViewById(R.id.Text)).getText().toString());
        assertTrue(requests("GET /api/rest/v1/search").isEmpty());
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T await(Class<SearchFragment> fragment, int id) {
        await(() -> activity.getFragment(fragment) != null && activity.getFragment(fragment).getView() != null);
        return (T) activity.getFragment(fragment).getView().findViewById(id);
    }
}
