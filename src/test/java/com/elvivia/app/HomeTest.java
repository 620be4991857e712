/*
 * Exercises the home screen's five tabbed pages against the stub server: widgets and their items,
 * tab switching and which pages reload, More links, the EPG and the live list. start launches home
 * and waits until the first tab shows eight widget lines. leave closes any open player and returns
 * to tab 0 so later tests are not held up. Most checks flatten views into strings (widgets, items,
 * listed) and retry through check until the text matches or 20 s pass. call and related read the
 * server in a separate login to compute expected text. epgEdit and editEpg rewrite EPG responses
 * on their way into the app.
 */
package com.elvivia.app;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.elvivia.app.fragments.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.peldelio.framework.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.*;
import java.util.*;
import java.util.function.*;

import javax.inject.Inject;

import okhttp3.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {
    static final String USER = "kunde@example.org", PASSWORD = "geheim";
    private Activity activity;

    @Before
    public void start() throws Exception {
        Host.server(0);
        activity = home(USER, PASSWORD);
        // Eight lines means eight widgets. split drops the trailing empty string left by the final
        // newline.
        await(() -> widgets(tab(activity, 0)).split("\n").length == 8, 20000);
    }

    @After
    public void leave() {
        // A channel player left open over the channel page reloads on and on (with 5 s pauses), holding up later loaders.
        PlayerFragment player = activity.getFragment(PlayerFragment.class);
        if (player != null)
            player.getView().findViewById(R.id.BackButton).performClick();
        pager(activity).setCurrentItem(0);
        Host.run(500);
    }

    /** Runs the app until the condition holds (a failing lookup counts as false), at most millis of real time. */
    static void await(BooleanSupplier done, long millis) {
        // Host.run(100) advances the app between attempts. A timeout returns silently, so callers
        // assert afterwards. A RuntimeException, such as a null view that is not created yet, just
        // means not yet.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Host.run(100))
            try {
                if (done.getAsBoolean())
                    return;
            } catch (RuntimeException e) {
            }
    }

    /** Runs the app until it shows the expected text, then checks it. */
    static void check(String expected, Supplier<String> actual) {
        await(() -> expected.equals(actual.get()), 20000);
        // Comparing again after the wait makes a timeout fail with the last value seen.
        assertEquals(expected, actual.get());
    }

    /** Runs the app until the screen holds all the texts, then checks it. */
    static void shows(Activity activity, String... texts) {
        check("", () -> {
            // An empty result means every text was found. For example, texts "A" and "B" on a
            // screen holding only "A" return "B missing in\n" followed by the screen.
            String screen = Host.screen(activity), missing = "";
            for (String t : texts)
                missing += screen.contains(t) ? "" : t + " missing in\n" + screen;
            return missing;
        });
    }

    static Activity home(String user, String password) {
        Activity activity = Host.launch(null, user, password);
        // Until RootFragment exists, getFragment yields null and the lookup throws, which await
        // treats as false.
        await(() -> activity.getFragment(RootFragment.class).getView() != null, 20000);
        return activity;
    }

    /** How many requests since the log index contain the text. */
    static int logged(int from, String text) {
        int n = 0;
        // The sublist is copied before iterating, so lines the server appends meanwhile do not
        // disturb the loop. Each line counts once if it contains the text anywhere.
        for (String line : new ArrayList<>(Host.server.log.subList(from, Host.server.log.size())))
            n += line.contains(text) ? 1 : 0;
        return n;
    }

    static ViewPager pager(Activity activity) {
        return (ViewPager) activity.getFragment(RootFragment.class).getView().findViewById(R.id.ViewPager);
    }

    static <T> T tab(Activity activity, int position) {
        // This is an unchecked cast to whatever type the caller expects.
        return (T) ((RootFragment.FragmentsAdapter) pager(activity).getAdapter()).getItem(position);
    }

    static ViewGroup sets(PageFragment page) {
        return (ViewGroup) page.getView().findViewById(R.id.SetsContainer);
    }

    static boolean shown(View view, int id) {
        View v = view.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    static String text(View view, int id) {
        return shown(view, id) ? ((TextView) view.findViewById(id)).getText().toString() : "";
    }

    /** The names of the models a list's adapter holds, "+" for the "more" tile. */
    static String items(View list) {
        // A list without an adapter gives an empty string. The more tile is recognised by the key
        // Long.MAX_VALUE.
        ModelsAdapter adapter = new UiQuery(list).adapter();
        String s = "";
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Model m = adapter.getModel(i);
            s += (i == 0 ? "" : ", ") + (Long.valueOf(Long.MAX_VALUE).equals(m.getKey()) ? "+" : m.getName());
        }
        return s;
    }

    /** The items of a fragment's List. */
    static String listed(Activity activity, Class<? extends android.support.v4.app.Fragment> type) {
        return items(activity.getFragment(type).getView().findViewById(R.id.List));
    }

    /** A line a widget: "(" if hidden, title, " Mehr" if More shows, then its items or its loaded ad's title. */
    static String widgets(PageFragment page) {
        String s = "";
        for (int i = 0; i < sets(page).getChildCount(); i++) {
            View set = sets(page).getChildAt(i);
            // The items are a List's items; otherwise the bracketed ad title if the banner shows;
            // otherwise nothing. For example, a hidden widget "Neu" with More showing and item
            // Carmen gives "(Neu Mehr: Carmen".
            String items = set.findViewById(R.id.List) != null ? items(set.findViewById(R.id.List)) : shown(set, R.id.AdBannerContainer) ? "[" + text(set, R.id.AdTitle) + "]" : "";
            s += (shown(set, R.id.Container) ? "" : "(") + text(set, R.id.Name) + (shown(set, R.id.More) ? " Mehr" : "") + ":" + (items.isEmpty() ? "" : " " + items) + "\n";
        }
        return s;
    }

    static Object field(Object object, String name) {
        try {
            // getDeclaredField looks only in the object's own class, not its superclasses. A
            // failed lookup fails the test.
            Field f = object.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The stub server's answer to a request in a session of the user's own. */
    static JsonNode call(String user, String password, String method, String path, String body) throws Exception {
        String api = Host.server.base() + "/api/rest/v1/";
        HttpURLConnection c = (HttpURLConnection) new URL(api + "login").openConnection();
        c.setDoOutput(true);
        // The login JSON is built by concatenation, so user and password must not contain quotes
        // or backslashes.
        c.getOutputStream().write(("{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}").getBytes("UTF-8"));
        // Only the name=value part before the first ';' is sent back as the session cookie.
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        c = (HttpURLConnection) new URL(api + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", cookie);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // getInputStream throws for an HTTP error status, so a failed request ends the test.
        return new ObjectMapper().readTree(c.getInputStream());
    }

    /** Names of the user's assets with the relation field set, latest first, as the server has them now. */
    static String related(String user, String password, String field) throws Exception {
        List<JsonNode> relations = new ArrayList<>();
        for (JsonNode r : call(user, password, "GET", "relations", null))
            if (r.path(field).asLong() != 0)
                relations.add(r);
        relations.sort(Comparator.comparingLong(r -> -r.path(field).asLong()));
        String ids = "", names = "";
        for (JsonNode r : relations)
            ids += "," + r.path("asset_id");
        for (JsonNode a : call(user, password, "GET", "assets?asset_ids=" + ids, null))
            names += ", " + a.path("name").asText();
        return names.replaceFirst("^, ", "");
    }

    @Test
    public void homeShowsItsWidgetsWithTheUsersRelationsAndAdvancesTheSlider() throws Exception {
        PageFragment home = tab(activity, 0);
        // The bookmark line is computed from the server at check time, so it follows whatever
        // bookmarks exist then.
        check("Highlights: La Traviata, Die Zauberflöte, 30 Tage gratis, Neujahrskonzert live\n"
                + "Neu Mehr: Carmen, Der Nussknacker, Sinfonie Nr. 5, +\n"
                + "Angebot: 30 Tage gratis, Ballett entdecken\n"
                + ": [Anzeige]\n"
                + "Merkliste: " + related(USER, PASSWORD, "bookmarked") + "\n"
                + "Weiterschauen: La Traviata, Die Zauberflöte, Sinfonie Nr. 5\n"
                + "Empfehlungen für Sie: Sinfonie Nr. 5, Der Nussknacker, Schwanensee\n"
                + "Gesehen: Die Zauberflöte, Sinfonie Nr. 5\n", () -> widgets(home));
        assertEquals(Color.parseColor("#F2D7B6"), ((ColorDrawable) sets(home).getChildAt(2).getBackground()).getColor());

        ViewPager slider = (ViewPager) sets(home).getChildAt(0).findViewById(R.id.List);
        View dots = sets(home).getChildAt(0).findViewById(R.id.PageIndicator);
        // One dot per slider page. The counts and the current item are private fields, read by
        // reflection.
        assertEquals(4, field(dots, "numberOfItems"));
        // Ticks queued meanwhile run first; then it moves on by one, wrapping.
        Host.run(100);
        // For example, a current item of 3 gives next = 0. check waits until both the slider and
        // the dots show it.
        int next = (slider.getCurrentItem() + 1) % 4;
        check(next + " " + next, () -> slider.getCurrentItem() + " " + field(dots, "selectedItem"));
    }

    /** Selects a tab; checks that just its page counts as shown and whether it loaded again (made the request). */
    private void select(TabLayout tabs, int position, String request, boolean reloads) {
        int from = Host.server.log.size();
        tabs.getTabAt(position).select();
        // A page that should not reload gets only 1.5 s. That is long enough to show no request
        // follows, without slowing the test.
        await(() -> logged(from, request) > 0, reloads ? 20000 : 1500);
        String shown = "";
        for (int i = 0; i < 5; i++)
            shown += ((Fragment) tab(activity, i)).isViewVisible() ? i : "";
        // The expected string is "position position reloads", such as "2 2 true". The first part
        // lists every page whose view counts as visible.
        assertEquals(position + " " + position + " " + reloads, shown + " " + pager(activity).getCurrentItem() + " " + (logged(from, request) > 0));
    }

    @Test
    public void tabsSwitchBetweenThePages() {
        TabLayout tabs = (TabLayout) activity.getFragment(RootFragment.class).getView().findViewById(R.id.Tabs);
        String titles = "";
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles += tabs.getTabAt(i).getText() + " ";
        assertEquals("Start Mediathek Kanal Live Entdecken ", titles);

        // Channel, live and home load again each time they show, the others not.
        select(tabs, 1, "GET /api/rest/v1/relations 200", false);
        check("Kategorien: Musiktheater, Konzerte\nMusiktheater: Oper, Ballett\nOpern Mehr: La Traviata, Die Zauberflöte, Carmen, +",
                () -> widgets(tab(activity, 1)).split("\n\\(?Bewertet")[0]);
        select(tabs, 2, "GET /api/rest/v1/epg 200", true);
        select(tabs, 3, "GET /api/rest/v1/events 200", true);
        select(tabs, 4, "GET /api/rest/v1/relations 200", false);
        check("Entdecken: Komponisten A-Z, Werke A-Z\nHintergrund: Hinter den Kulissen, Ballett entdecken\n"
                + "Live Mehr: Neujahrskonzert live, Sommerfestival live, Klavierabend live, +\n", () -> widgets(tab(activity, 4)));
        select(tabs, 0, "GET /api/rest/v1/relations 200", true);
    }

    @Test
    public void moreOpensTheLinkedCollectionOrTheWidgetsAssets() {
        int from = Host.server.log.size();
        ViewGroup sets = sets(tab(activity, 0));
        sets.getChildAt(1).findViewById(R.id.More).performClick();
        check("Carmen, Der Nussknacker, Die Zauberflöte, La Traviata, Schwanensee", () -> listed(activity, CollectionFragment.class));
        assertEquals(1, logged(from, "GET /api/rest/v1/collections/101?"));
        shows(activity, "Title: Neu\n");

        activity.onBackPressed();
        Host.run(500);
        // The promotion's image does what More does; linking nowhere, it lists the widget's assets.
        sets.getChildAt(2).findViewById(R.id.Image).performClick();
        check("30 Tage gratis, Ballett entdecken", () -> listed(activity, AssetsFragment.class));
        shows(activity, "Title: Angebot\n");
    }

    @Test
    public void epgShowsNowNextAndLaterAndPlaysTheChannel() {
        pager(activity).setCurrentItem(2);
        View epg = ((Fragment) tab(activity, 2)).getView(), now = epg.findViewById(R.id.Now);
        await(() -> !text(epg.findViewById(R.id.Later), R.id.Name).isEmpty(), 20000);
        // The stub channel's programmes (6-10 s each) run in this order, round and round.
        String cycle = "La Traviata, Die Zauberflöte, Schwanensee, Sinfonie Nr. 5, Carmen, Der Nussknacker, ";
        String shown = text(now, R.id.Name) + ", " + text(epg.findViewById(R.id.Next), R.id.Name) + ", " + text(epg.findViewById(R.id.Later), R.id.Name) + ", ";
        // Doubling the cycle lets a window that wraps match, such as "Carmen, Der Nussknacker, La
        // Traviata, ".
        assertTrue(shown, (cycle + cycle).contains(shown));
        ProgressBar progress = (ProgressBar) now.findViewById(R.id.PositionProgress);
        assertTrue(progress.getMax() >= 6 && progress.getMax() <= 10);
        // The position text must match the progress in seconds. For example, progress 7 must read
        // "00:07".
        check("", () -> text(now, R.id.Position).equals(String.format("00:%02d", progress.getProgress())) ? "" : text(now, R.id.Position) + " at " + progress.getProgress());

        assertFalse(shown(epg, R.id.NextEvents));
        epg.findViewById(R.id.ExpandNextEventsButton).performClick();
        assertTrue(shown(epg, R.id.NextEvents) && shown(epg, R.id.CollapseNextEventsButton) && !shown(epg, R.id.ExpandNextEventsButton));
        epg.findViewById(R.id.CollapseNextEventsButton).performClick();
        assertTrue(!shown(epg, R.id.NextEvents) && !shown(epg, R.id.CollapseNextEventsButton) && shown(epg, R.id.ExpandNextEventsButton));

        int from = Host.server.log.size();
        now.findViewById(R.id.PlayButton).performClick();
        // The channel's ad first, then (after the listener's pauses) the channel stream.
        await(() -> logged(from, "GET /api/rest/v1/tv 200") > 0, 60000);
        // Exactly one channel-scoped ad request, plus the tv request and an open player.
        assertEquals("1 true true", logged(from, "kw_scope=channel") + " " + (logged(from, "GET /api/rest/v1/tv 200") > 0) + " " + (activity.getFragment(PlayerFragment.class) != null));
    }

    static class Probe {
        @Inject com.elvivia.app.api.API api;
    }

    /** Each EPG item the stub server sends goes through this before the app reads it. */
    private static volatile Consumer<ObjectNode> epgEdit;

    /**
     * Replaces the injected API's private httpClient with a copy carrying an extra interceptor.
     * Only responses whose path ends in /epg are parsed, edited item by item and rebuilt as JSON.
     * Other responses pass through untouched.
     */
    private static void editEpg() throws Exception {
        Probe probe = new Probe();
        Di.inject(probe);
        Field client = com.peldelio.framework.api.API.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        client.set(probe.api, ((OkHttpClient) client.get(probe.api)).newBuilder().addInterceptor(chain -> {
            Response r = chain.proceed(chain.request());
            if (!chain.request().url().encodedPath().endsWith("/epg"))
                return r;
            JsonNode items = new ObjectMapper().readTree(r.body().bytes());
            for (JsonNode item : items)
                epgEdit.accept((ObjectNode) item);
            return r.newBuilder().body(ResponseBody.create(MediaType.parse("application/json"), items.toString())).build();
        }).build());
    }

    @Test
    public void epgFollowsTheServerClockAndLeavesOutANowWithoutItsAsset() throws Exception {
        // The server's clock is 30 days ahead of the device's.
        epgEdit = item -> {
            // 2592000 s is 30 days, added to both server time and start. A progress within 1..max
            // then shows positions follow the server's clock, not the device's.
            item.put("server_time", item.path("server_time").asLong() + 2592000);
            item.put("event_start_time", item.path("event_start_time").asLong() + 2592000);
        };
        editEpg();
        int from = Host.server.log.size();
        pager(activity).setCurrentItem(2);
        await(() -> logged(from, "GET /api/rest/v1/epg 200") > 0, 20000);
        Host.run(500);
        View epg = ((Fragment) tab(activity, 2)).getView(), now = epg.findViewById(R.id.Now);
        ProgressBar progress = (ProgressBar) now.findViewById(R.id.PositionProgress);
        await(() -> progress.getProgress() >= 1, 5000);
        assertTrue(progress.getProgress() + " of " + progress.getMax(), progress.getProgress() >= 1 && progress.getProgress() <= progress.getMax());

        // The item at position 0 gets asset id 999. Leaving tab 2 and coming back reloads the EPG
        // with this edit, after which Now must disappear while Later keeps its name.
        epgEdit = item -> item.put("asset_id", item.path("position").asInt() == 0 ? 999 : item.path("asset_id").asLong());
        pager(activity).setCurrentItem(1);
        Host.run(500);
        pager(activity).setCurrentItem(2);
        await(() -> !shown(epg, R.id.Now), 20000);
        assertTrue(!shown(epg, R.id.Now) && !text(epg.findViewById(R.id.Later), R.id.Name).isEmpty());
    }

    @Test
    public void liveListsEventsByStartAndPlaysTheRunningOne() {
        pager(activity).setCurrentItem(3);
        ViewGroup list = (ViewGroup) ((Fragment) tab(activity, 3)).getView().findViewById(R.id.List);
        // Started 5 minutes ago, in 3 hours, tomorrow; the first carries the ad banner.
        check("Neujahrskonzert live ad play, Sommerfestival live counter, Klavierabend live counter, ", () -> {
            String rows = "";
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Each row becomes its name plus markers for a visible ad banner, play button and
                // counter, for example "Sommerfestival live counter, ".
                rows += text(row, R.id.Name) + (shown(row, R.id.AdBannerContainer) ? " ad" : "") + (shown(row, R.id.PlayButton) ? " play" : "") + (shown(row, R.id.Counter) ? " counter" : "") + ", ";
            }
            return rows;
        });

        int from = Host.server.log.size();
        list.getChildAt(0).findViewById(R.id.PlayButton).performClick();
        // Playing the running event must first request an ad with kw_scope=live, and then open the
        // player.
        await(() -> logged(from, "kw_scope=live") > 0, 20000);
        assertEquals("1 true", logged(from, "kw_scope=live") + " " + (activity.getFragment(PlayerFragment.class) != null));
    }
}
