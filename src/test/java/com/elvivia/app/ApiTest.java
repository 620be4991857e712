/*
 * Robolectric tests of the API layer, run against the test server that Host sets up before each
 * test. They cover file caching of pages and assets and its expiry, the device headers, retries
 * and cookie persistence of the injected HTTP client, URL building of GET calls, and how error
 * messages are chosen, with a logout on a guest answer. The tests observe the server through its
 * request log, whose lines begin with method, path and status. Each count starts at an index taken
 * before the step under test, so earlier requests are ignored.
 */
package com.elvivia.app;

import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import com.elvivia.app.api.API;
import com.elvivia.app.api.APICall;
import com.elvivia.app.api.APICallAppendParams;
import com.elvivia.app.api.APIGetCall;
import com.elvivia.app.fragments.RootFragment;
import com.elvivia.app.models.Asset;
import com.elvivia.app.models.Login;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldelio.framework.App;
import com.peldelio.framework.Di;
import com.peldelio.framework.SilentException;
import com.peldelio.framework.api.APIException;
import com.peldelio.framework.api.FilterType;
import com.peldelio.framework.api.SortOrder;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static com.elvivia.app.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ApiTest {
    /**
     * Receives the app's API and OkHttpClient from the injector in start.
     */
    static class Injected {
        @Inject API api;
        @Inject OkHttpClient client;
    }

    private final Injected app = new Injected();

    @Before
    public void start() throws Exception {
        Host.server(0);
        Di.inject(app);
        // A device has an ANDROID_ID, which the app sends in X-FL-Device-Id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric");
    }

    /**
     * Counts log lines from index from onward that start with prefix. The trailing space in
     * prefixes such as "GET /api/rest/v1/pages/home " keeps a longer path with the same beginning
     * from matching.
     */
    private static int count(String prefix, int from) {
        int n = 0;
        for (String line : Host.server.log.subList(from, Host.server.log.size()))
            n += line.startsWith(prefix) ? 1 : 0;
        return n;
    }

    /**
     * Cache entries are files in the app cache directory named by type and key, such as Page_home
     * or Asset_1; the tests age them by setting their modification time.
     */
    private static File cacheFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    @Test
    public void pagesAndAssetsAreReusedFromTheFileCacheAndTheStartRefreshReplacesChangedAssets() throws Exception {
        // Seeds the cache with a stale asset and marks the asset cache as 86400000 ms, one day,
        // old, so the refresh at startup should replace the asset's name with the server's.
        Asset old = new Asset();
        old.assetID = 1;
        old.name = "Alt";
        app.api.setCache(old);
        new Preferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())).setAssetsCacheTimestamp(System.currentTimeMillis() - 86400000L);
        int start = Host.server.log.size();
        Activity activity = Host.launch(null, "kunde@example.org", "geheim");
        await(() -> count("GET /api/rest/v1/pages/discover ", start) > 0);
        assertEquals("La Traviata", app.api.getCache(Asset.class, 1L).name);

        Host.run(1000);
        int from = Host.server.log.size();
        // Paging away and back revisits the first page. The relations request shows the return was
        // handled, and the absence of any home page or asset request shows both came from the file
        // cache.
        ViewPager pager = (ViewPager) activity.getFragment(RootFragment.class, "RootFragment").getView().findViewById(R.id.ViewPager);
        pager.setCurrentItem(1);
        Host.run(300);
        pager.setCurrentItem(0);
        await(() -> count("GET /api/rest/v1/relations ", from) > 0);
        // Running on before asserting gives any late page or asset request time to reach the log,
        // so the zero counts are meaningful.
        Host.run(500);
        assertTrue(count("GET /api/rest/v1/relations ", from) > 0);
        assertEquals(0, count("GET /api/rest/v1/pages/home ", from));
        assertEquals(0, count("GET /api/rest/v1/assets?asset_ids=", from));
    }

    @Test
    public void requestsCarryTheDeviceHeadersIoFailuresAreTriedThreeTimesAndCookiesPersist() throws Exception {
        int start = Host.server.log.size();
        Host.launch(null, "kunde@example.org", "geheim");
        await(() -> count("GET /api/rest/v1/config ", start) > 0);
        // Headers of the most recent request the server recorded.
        Map<String, List<String>> headers = Host.server.lastHeaders;
        // The User-Agent must read like name/version followed by a Linux and Android description
        // with three more fields and a language tag whose country part may be empty.
        assertTrue(headers.get("User-Agent").toString(), headers.get("User-Agent").get(0).matches(".+/.+ \\(Linux; Android .+; .+; .+; [a-z]+-[A-Z]*\\)"));
        // The w360dp qualifier in Config gives a smallest width under 600dp, so the device
        // category is PHONE.
        assertEquals("[PHONE]", headers.get("X-FL-Device-Category").toString());
        assertEquals("[robolectric]", headers.get("X-FL-Device-Id").toString());
        assertTrue(headers.get("X-FL-Pixels").get(0).matches("\\d+x\\d+"));
        assertTrue(headers.get("X-FL-OS").get(0).startsWith("Android "));
        // The SID session cookie must already travel with requests.
        assertTrue(headers.get("Cookie").get(0).contains("SID="));

        int port;
        // Binding a socket on port 0 and closing it at once yields a local port with nothing
        // listening, so every connection attempt fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        int[] attempts = {0};
        // Added after the client's existing interceptors, the counter runs once for each attempt
        // they make; the expected 3 is the first try plus two repeats.
        OkHttpClient counting = app.client.newBuilder().addInterceptor(chain -> {
            attempts[0]++;
            return chain.proceed(chain.request());
        }).build();
        try {
            counting.newCall(new Request.Builder().url("http://127.0.0.1:" + port + "/").build()).execute();
            fail();
        } catch (ConnectException expected) {
        }
        assertEquals(3, attempts[0]);

        HttpUrl url = HttpUrl.parse(Host.server.base());
        // A cookie saved through the injected client's jar must be loaded again by a freshly
        // provided client, so the jar outlives a single client instance.
        app.client.cookieJar().saveFromResponse(url, Collections.singletonList(Cookie.parse(url, "P=1; Max-Age=3600")));
        List<Cookie> cookies = ((BaseApp) RuntimeEnvironment.getApplication()).provideHttpClient().cookieJar().loadForRequest(url);
        assertEquals(1, cookies.size());
        assertEquals("P", cookies.get(0).name());
    }

    @Test
    public void callsBuildTheirUrlFromEntityParamsPagingSortFiltersAndAppends() throws Exception {
        // Builds one call that uses every URL feature, then parses its toString, minus the leading
        // "GET ", back into an HttpUrl to check each part.
        APIGetCall call = new APIGetCall("pages");
        call.setEntityId("home");
        call.addParam("q", "a b,c");
        // The asserted limit is 5, so setLimit's value must come first in the query, ahead of this
        // plain parameter.
        call.addParam("limit", 9);
        call.addFields("name", "images");
        call.setLimit(5);
        call.setPage(2);
        call.setSort("name", SortOrder.Desc);
        call.addFilter("genre", FilterType.NotIn, "a b,c");
        // A filter without a type is expected as eq; filters are numbered 0 to 2 in the order they
        // were added.
        call.addFilter("year", "2017");
        call.addFilter("status", FilterType.NotEquals, "0");
        call.addAppendEntities("assets", "credits");
        APICallAppendParams append = call.getAppendParams();
        append.setLimit(3);
        append.addAppendEntities("images");
        append.getAppendParams().setSort("name");

        HttpUrl url = HttpUrl.parse(call.toString().substring("GET ".length()));
        assertEquals(APICall.BASEURL + "/pages/home", url.newBuilder().query(null).build().toString());
        // Form encoding turns the space into + and the comma into %2C.
        assertTrue(url.encodedQuery().contains("q=a+b%2Cc"));
        assertEquals("5", url.queryParameter("limit"));
        assertEquals("2", url.queryParameter("page"));
        assertEquals("name", url.queryParameter("sort"));
        assertEquals("desc", url.queryParameter("dir"));
        assertEquals("name,images", url.queryParameter("fields"));
        assertEquals("genre", url.queryParameter("filter[0][attribute]"));
        assertEquals("a b,c", url.queryParameter("filter[0][nin]"));
        assertEquals("year", url.queryParameter("filter[1][attribute]"));
        assertEquals("2017", url.queryParameter("filter[1][eq]"));
        assertEquals("0", url.queryParameter("filter[2][neq]"));
        assertEquals("assets,credits", url.queryParameter("append"));
        ObjectMapper json = new ObjectMapper();
        // append_params is JSON, and comparing parsed trees ignores key order. The nested sort
        // without a direction is expected to default to asc, and the limit is written as a string.
        assertEquals(json.readTree("{\"limit\":\"3\",\"append\":\"images\",\"append_params\":{\"sort\":\"name\",\"dir\":\"asc\"}}"), json.readTree(url.queryParameter("append_params")));

        // The %s in the entity path is replaced by the entity id rather than having the id
        // appended.
        APIGetCall videos = new APIGetCall("assets/%s/videos");
        videos.setEntityId(5);
        assertEquals("GET " + APICall.BASEURL + "/assets/5/videos", videos.toString());
    }

    @Test
    public void errorsCarryTheFirstServerMessageAndAGuestAnswerWhileLoggedInLogsOut() throws Exception {
        // A previous test's activity must not take this test's login and logout.
        if (App.getFragmentActivity() != null && EventBus.getDefault().isRegistered(App.getFragmentActivity()))
            EventBus.getDefault().unregister(App.getFragmentActivity());
        // Status code, X-Fl-User-Type header and body of the fake response, set anew for each
        // case.
        final String[] reply = new String[3];
        API api = new API() {
            {
                // Requests to /fake are answered inside the interceptor without any network; every
                // other path, login and logout included, reaches the test server.
                httpClient = httpClient.newBuilder().addInterceptor(chain -> !chain.request().url().encodedPath().equals("/fake") ? chain.proceed(chain.request())
                        : new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(Integer.parseInt(reply[0])).message("-")
                        .header("X-Fl-User-Type", reply[1]).body(ResponseBody.create(MediaType.parse("application/json"), reply[2])).build()).build();
            }
        };
        APICall fake = new APIGetCall() {
            @Override
            protected HttpUrl getURL() {
                return HttpUrl.parse(Host.server.base() + "/fake");
            }
        };
        // Each case pairs a body with the expected message. The first error wins, an empty error
        // list falls through to the first warning, then to a notice. An empty messages object or a
        // non-JSON body falls back to a generic text with the status.
        String[][] cases = {
                {"{\"messages\":{\"error\":[{\"message\":\"E\"}],\"warning\":[{\"message\":\"W\"}]}}", "E"},
                {"{\"messages\":{\"error\":[],\"warning\":[{\"message\":\"W\"}],\"notice\":[{\"message\":\"N\"}]}}", "W"},
                {"{\"messages\":{\"notice\":[{\"message\":\"N\"}]}}", "N"},
                {"{\"messages\":{}}", "Unknown API error (HTTP 503)"},
                {"<html>", "Unknown API error (HTTP 503)"}};
        for (String[] c : cases) {
            reply[0] = "503";
            reply[1] = "guest";
            reply[2] = c[0];
            try {
                api.execute(fake);
                fail(c[1]);
            } catch (APIException e) {
                assertEquals(c[1], e.getMessage());
            }
        }

        reply[0] = "200";
        reply[2] = "[]";
        // A 200 answer returns the raw body bytes despite the guest header, because nobody is
        // logged in yet.
        assertEquals("[]", new String(api.execute(fake)));
        api.login(new Login("gast@example.org", "geheim2"));
        int from = Host.server.log.size();
        try {
            // Once logged in, the same guest answer ends in SilentException, clears the login and
            // sends exactly one logout request.
            api.execute(fake);
            fail();
        } catch (SilentException expected) {
        }
        assertFalse(api.isLoggedIn());
        assertEquals(1, count("DELETE /api/rest/v1/login 200", from));
    }

    @Test
    public void pagesAreCachedForAnHourAssetsForADayAndBrokenEntriesAreFetchedAgain() throws Exception {
        int from = Host.server.log.size();
        long now = System.currentTimeMillis();
        app.api.getPage("home");
        // 3590000 ms is 59 min 50 s, inside the hour, so the second getPage reads the file;
        // 3610000 ms is just over an hour and causes a second request.
        cacheFile("Page_home").setLastModified(now - 3590000L);
        app.api.getPage("home");
        assertEquals(1, count("GET /api/rest/v1/pages/home ", from));
        cacheFile("Page_home").setLastModified(now - 3610000L);
        app.api.getPage("home");
        assertEquals(2, count("GET /api/rest/v1/pages/home ", from));
        // Unreadable cache content counts as missing: the page is fetched again and still comes
        // back with key home.
        Files.write(cacheFile("Page_home").toPath(), "kaputt".getBytes());
        assertEquals("home", app.api.getPage("home").getKey());
        assertEquals(3, count("GET /api/rest/v1/pages/home ", from));

        app.api.getAssets(Arrays.asList(1L, 4L));
        // 86300000 ms is under a day and 86500000 ms is over one, so Asset_1 stays fresh while
        // Asset_4 expires. The second getAssets therefore asks only for id 4, and getAsset(4) then
        // finds it in the cache.
        cacheFile("Asset_1").setLastModified(now - 86300000L);
        cacheFile("Asset_4").setLastModified(now - 86500000L);
        assertEquals(2, app.api.getAssets(Arrays.asList(1L, 4L)).size());
        app.api.getAsset(4);
        assertEquals(1, count("GET /api/rest/v1/assets?asset_ids=1%2C4 ", from));
        assertEquals(1, count("GET /api/rest/v1/assets?asset_ids=4 ", from));
        // A total of 2 asset requests rules out any further fetch, such as getAsset(4) requesting
        // the asset again.
        assertEquals(2, count("GET /api/rest/v1/assets", from));
    }
}
