/*
 * Robolectric tests of the framework package's building blocks, each set up on its own. Items, a
 * small Models list of Item, is read as a cursor, sorted, looked up, and saved and loaded through
 * JSON and object stream storage. A small API subclass runs a GET against the stub server that
 * Host starts, and the server log shows whether a cache strategy skipped the network. The
 * remaining tests cover the merged spinner adapter, ModelsAdapter bound to a RecyclerView through
 * UiQuery, a Fragment without a layout being updated, and the Dialogs helpers checked through
 * Robolectric's dialog shadow.
 */
package com.peldelio.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvivia.app.Host;
import com.peldelio.framework.api.API;
import com.peldelio.framework.api.APICacheExpiration;
import com.peldelio.framework.api.APICall;
import com.peldelio.framework.http.CacheStrategy;
import com.peldelio.framework.http.ExpirationCacheStrategy;
import com.peldelio.framework.http.SimpleCacheStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FrameworkJobsTest {
    public static class Item extends Model {
        @Key public long id;
        @Name public String name;
        public Long rank;

        public Item() {
        }

        /**
         * Used by the tests; the public no-argument constructor above sits next to it for code
         * that creates items on its own.
         */
        Item(long id, String name, Long rank) {
            this.id = id;
            this.name = name;
            this.rank = rank;
        }
    }

    /**
     * A concrete subclass so the storages can be given a class to read back.
     */
    public static class Items extends Models<Item> {
    }

    /**
     * Records that onUpdateView ran; it has no layout of its own.
     */
    public static class Headless extends Fragment<App, BaseActivity> {
        boolean updated;

        @Override
        protected void onUpdateView() {
            updated = true;
        }
    }

    /**
     * Declares a 2000 cache max age for this type; the expiration test sleeps 2500 to pass it.
     */
    @APICacheExpiration(2000)
    public static class Conf {
    }

    private static class Api extends API {
        Api(CacheStrategy strategy) {
            // The strategy under test is set straight on the inherited field.
            cacheStrategy = strategy;
        }

        @Override
        protected byte[] serialize(Object entity) throws Exception {
            // Both directions use the same mapper as ModelsStorageJSON.
            return ModelsStorageJSON.mapper.writeValueAsBytes(entity);
        }

        @Override
        protected <T> T unserialize(byte[] data, Class<T> type) throws Exception {
            return ModelsStorageJSON.mapper.readValue(data, type);
        }
    }

    private static class Call extends APICall {
        /**
         * Unique per Call via System.nanoTime, so each Call has its own URL and requests counts
         * only that Call's lines.
         */
        private final String query = "t=" + System.nanoTime();

        Call() {
            super("GET", "config");
        }

        @Override
        protected HttpUrl getURL() {
            // Built by hand from the server's base, the entity given to super ("config") and the
            // unique query.
            return HttpUrl.parse(Host.server.base() + "/api/rest/v1/" + getEntity() + "?" + query);
        }

        @Override
        protected HashMap<String, String> getQueryParams() {
            // No further query parameters; the URL already carries the only one.
            return null;
        }
    }

    /**
     * Insertion order is beta (id 2, rank 5), Alpha (id 1, no rank) and gamma (id 3, rank 1); the
     * assertions below rely on it.
     */
    private static Items items() {
        Items items = new Items();
        items.addAll(Arrays.asList(new Item(2, "beta", 5L), new Item(1, "Alpha", null), new Item(3, "gamma", 1L)));
        return items;
    }

    private static Api api(CacheStrategy strategy) throws Exception {
        // Every Api comes with a newly started server.
        Host.server(0);
        // A device has an ANDROID_ID, which the app's HTTP client sends; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric");
        return new Api(strategy);
    }

    private static int requests(Call call) {
        int n = 0;
        // Counts lines from a copy of the log, matching the exact GET for this Call's query with
        // status 200.
        for (String line : new ArrayList<>(Host.server.log))
            if (line.startsWith("GET /api/rest/v1/config?" + call.query + " 200"))
                n++;
        return n;
    }

    @Test
    public void modelsAreACursorSortedByFieldAndLookedUpByKeyAndName() {
        Items items = items();
        assertEquals(new HashSet<>(Arrays.asList("id", "name", "rank")), new HashSet<>(Arrays.asList(items.getColumnNames())));
        // Columns are looked up as "_id" and "_name", while getColumnNames lists "id", "name" and
        // "rank".
        int id = items.getColumnIndex("_id"), name = items.getColumnIndex("_name");
        assertTrue(items.moveToFirst());
        // Rows follow insertion order, so the first row is beta with id 2.
        assertEquals(2, items.getLong(id));
        assertTrue(items.moveToNext());
        assertEquals("Alpha", items.getString(name));
        assertTrue(items.moveToLast());
        // Stepping past the last row returns false, and the position checked afterwards is still
        // the last index, 2.
        assertFalse(items.moveToNext());
        assertEquals(2, items.getPosition());

        // Ascending by rank with the null rank first: Alpha (null), gamma (1), beta (5);
        // descending reverses it.
        items.sortBy("rank", Models.SortOrder.Asc);
        assertEquals("[Alpha, gamma, beta]", items.toString());
        items.sortBy("rank", Models.SortOrder.Desc);
        assertEquals("[beta, gamma, Alpha]", items.toString());
        items.sortBy("name", Models.SortOrder.Asc);
        assertEquals("[Alpha, beta, gamma]", items.toString());
        // By name, as Model compares: a model without one comes first.
        items.add(new Item(4, null, null));
        Collections.sort(items);
        assertEquals("[null, Alpha, beta, gamma]", items.toString());

        assertEquals("gamma", items.getById(3L).name);
        assertNull(items.getById(5L));
        // Looking up "ALPHA" finds Alpha, so name lookup ignores case.
        assertEquals(1, items.getByName("ALPHA").id);
        // Removing beta by id also makes it unfindable by name.
        assertTrue(items.removeById(2L));
        assertFalse(items.containsName("beta"));
    }

    @Test
    public void modelsAreSavedAndLoadedAsJsonAndAsObjectStream() throws Exception {
        Items items = items();
        ModelsStorageJSON<Items> json = new ModelsStorageJSON<>(Items.class);
        items.setStorage(json);
        // Without an argument, saving uses the storage set just before.
        items.saveToStorage();
        assertTrue(json.exists());
        Items back = json.read();
        assertEquals(items.toString(), back.toString());
        // The Long rank survives the round trip.
        assertEquals(Long.valueOf(5), back.getById(2L).rank);

        ModelsStorageObjectStream<Items> stream = new ModelsStorageObjectStream<>(Items.class, "items.bin");
        // The stream storage is passed directly instead of being set on the list.
        items.saveToStorage(stream);
        back = stream.read();
        assertEquals(items.toString(), back.toString());
        assertEquals(3, back.getByName("gamma").id);
        // A list read back starts before its first row, so one step lands on position 0.
        assertTrue(back.moveToNext());
        assertEquals(0, back.getPosition());
    }

    @Test
    public void simpleCacheServesTheSecondCallFromTheCache() throws Exception {
        Api api = api(new SimpleCacheStrategy());
        Call call = new Call();
        // The first execute hits the server once; the second must return the same bytes without a
        // new request.
        byte[] first = api.execute(call);
        assertEquals(1, requests(call));
        assertEquals(new String(first), new String(api.execute(call)));
        assertEquals(1, requests(call));
    }

    @Test
    public void expirationCacheFetchesAgainAfterTheTypesMaxAge() throws Exception {
        Api api = api(new ExpirationCacheStrategy());
        Call call = new Call();
        api.getEntity(Conf.class, call);
        api.getEntity(Conf.class, call);
        // Two calls inside the 2000 max age give one request.
        assertEquals(1, requests(call));
        Thread.sleep(2500);
        api.getEntity(Conf.class, call);
        // After 2500 the cached entry is older than 2000, so the third call fetches again.
        assertEquals(2, requests(call));
    }

    @Test
    public void mergeSpinnerAdapterDelegatesToThePieceHoldingThePosition() {
        Context context = RuntimeEnvironment.getApplication();
        // Backed by a mutable ArrayList so a.add works later; only a gets a drop-down layout.
        ArrayAdapter<String> a = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("a1", "a2")));
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayAdapter<String> b = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[]{"b1"});
        MergeSpinnerAdapter merge = new MergeSpinnerAdapter();
        merge.addAdapter(a);
        merge.addAdapter(b);
        FrameLayout parent = new FrameLayout(context);

        // The count is 2 + 1; position 2 maps to b's position 0, which is why its item id is 0.
        assertEquals(3, merge.getCount());
        assertEquals("a2", merge.getItem(1));
        assertEquals("b1", merge.getItem(2));
        assertEquals(0, merge.getItemId(2));
        assertEquals("b1", ((TextView) merge.getView(2, null, parent)).getText().toString());
        View drop = merge.getDropDownView(1, null, parent);
        assertTrue(drop instanceof CheckedTextView);
        assertEquals("a2", ((TextView) drop).getText().toString());
        // b has no drop-down layout set, so its drop-down row is a plain text view, not a
        // CheckedTextView.
        drop = merge.getDropDownView(2, null, parent);
        assertFalse(drop instanceof CheckedTextView);
        assertEquals("b1", ((TextView) drop).getText().toString());

        // A one-element array so the anonymous observer can increment it.
        final int[] changes = {0};
        merge.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // A change in a piece reaches observers of the merged adapter once, and b1 moves to
        // position 3.
        a.add("a3");
        assertEquals(1, changes[0]);
        assertEquals("b1", merge.getItem(3));
    }

    @Test
    public void recyclerViewIsBoundThroughUiQueryAndPassesRowClicks() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setId(R.id.Content);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        Items items = items();
        final List<Item> clicked = new ArrayList<>();
        // Each row shows the model's name in text1; row clicks are collected with their model.
        ModelsAdapter<Item> adapter = new ModelsAdapter<Item>(activity, android.R.layout.simple_list_item_1, 0, items) {
            @Override
            protected void fillView(int pos, Item model, View view, UiQuery ui) {
                ui.id(android.R.id.text1).text(model.name);
            }

            @Override
            public void onItemClick(Item model) {
                clicked.add(model);
            }
        };
        // Setting the adapter through UiQuery wraps it in a ModelsRecyclerViewAdapter on the list,
        // while ui.adapter() still returns the ModelsAdapter itself.
        UiQuery ui = new UiQuery(activity).id(R.id.Content).adapter(adapter);
        assertTrue(list.getAdapter() instanceof ModelsRecyclerViewAdapter);
        assertSame(adapter, ui.adapter());

        // Rows only exist after a measure and layout pass.
        layout(list);
        assertEquals(3, list.getChildCount());
        assertEquals("Alpha", ((TextView) list.getChildAt(1)).getText().toString());
        // Each row's tag is a UiQuery bound to the model it shows.
        assertTrue(((UiQuery) list.getChildAt(1).getTag()).isModel(items.get(1)));
        // Clicking row 2 passes gamma, the third item, to onItemClick.
        list.getChildAt(2).performClick();
        assertEquals(Arrays.asList(items.get(2)), clicked);

        // The new item is shown after the next layout with no explicit notify call.
        items.add(new Item(4, "delta", null));
        layout(list);
        assertEquals("delta", ((TextView) list.getChildAt(3)).getText().toString());

        // Endless, the adapter wraps; its normalized adapter serves each model once.
        adapter.setEndless(true);
        ModelsAdapter<Item> normalized = adapter.getNormalizedAdapter();
        assertEquals(4, normalized.getCount());
        assertSame(items.get(3), normalized.getModel(3));
        assertEquals("delta", ((TextView) normalized.getView(3, null, list)).getText().toString());
    }

    @Test
    public void aFragmentWithoutALayoutIsShownAndUpdated() throws Exception {
        // Launching the activity needs the server.
        Host.server(0);
        Headless headless = new Headless();
        // commitNow runs the add at once, so onUpdateView has to have run by the assertion even
        // though the fragment has no view.
        Host.launch(null, null, null).getSupportFragmentManager().beginTransaction().add(headless, "headless").commitNow();
        assertTrue(headless.updated);
    }

    /**
     * Runs pending main-looper work, then measures and lays out at exactly 720 × 1280.
     */
    private static void layout(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    @Test
    public void dialogsShowTitleMessageAndCallTheListener() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        final int[] ok = {0};
        // The message is a format string filled with the trailing arguments: "Noch %d Tage" with 3
        // becomes "Noch 3 Tage".
        Dialogs.showInfo(activity, "Noch %d Tage", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ok[0]++;
            }
        }, 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.InfoDialog_Title), shadowOf(dialog).getTitle().toString());
        assertEquals("Noch 3 Tage", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper after the click, before the listener count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ok[0]);

        // The listener may be null; "%s" is filled with "a.txt".
        Dialogs.showError(activity, "Datei %s fehlt", null, "a.txt");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ErrorDialog_Title), shadowOf(dialog).getTitle().toString());
        assertEquals("Datei a.txt fehlt", shadowOf(dialog).getMessage().toString());

        // An exception dialog uses the exception's simple class name as its title and its message
        // as the text.
        Dialogs.showException(activity, new IllegalStateException("kaputt"), null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("IllegalStateException", shadowOf(dialog).getTitle().toString());
        assertEquals("kaputt", shadowOf(dialog).getMessage().toString());
    }
}
