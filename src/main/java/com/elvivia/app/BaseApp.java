/*
 * Application base that sets up crash reporting, analytics and the shared dependencies. onCreate
 * turns on Crashlytics, registers this class as the framework's tracking listener, builds a Google
 * Analytics tracker and subscribes to EventBus login and logout events, which set or clear the
 * user ID on that tracker. Each tracking callback turns a screen, event or exception into an
 * analytics hit, and adds customer dimensions from the injected API while a user is logged in. The
 * @Provides methods supply single instances of the OkHttpClient, API and Preferences; the client
 * carries device headers, persistent cookies, timeouts and a retry loop.
 */
package com.elvivia.app;

import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.androidquery.callback.AjaxCallback;
import com.peldelio.framework.Log;
import com.peldelio.framework.Tracking;
import com.peldelio.framework.utilities.AndroidUtils;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.elvivia.app.api.API;
import com.elvivia.app.events.LoginEvent;
import com.elvivia.app.events.LogoutEvent;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.codejargon.feather.Provides;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public abstract class BaseApp extends com.peldelio.framework.App implements Tracking.OnTrackingListener {
    /**
     * The first entry is the fallback that getLanguage returns for any unsupported device
     * language.
     */
    private static final String[] LANGUAGES = {"en", "de"};

    /**
     * Maps keys of a tracking data map to analytics custom dimension indices; keys not listed here
     * are dropped from hits, and indices 1 to 4 stay reserved for customer fields.
     */
    private static Map<String, Integer> trackingCustomDimensions = new HashMap<String, Integer>() {
        {
            put("asset_id", 5);
            put("category_id", 6);
        }
    };

    /**
     * Every tracking callback dereferences this, so it must be injected before any hit is sent.
     */
    @Inject
    private API api;

    /**
     * Shared by all callbacks; values set on it, such as the user ID, stay on every later hit
     * until they are changed.
     */
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // disabled(false) keeps crash reporting active for this process.
        final Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder()
                        .disabled(false)
                        .build())
                .build();
        Fabric.with(this, crashlyticsKit);

        tracking.setOnTrackingListener(this);

        // With dry run off, hits are actually dispatched instead of being dropped locally.
        GoogleAnalytics.getInstance(this).setDryRun(false);
        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.Tracker_ID));

        // Registered only after the tracker exists, so OnLogin and OnLogout find a tracker to
        // update.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Balances the registration made in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void OnLogin(LoginEvent e) {
        // "&uid" is the analytics user-ID parameter; setting it on the tracker ties all later hits
        // to this customer.
        tracker.set("&uid", String.valueOf(e.customer.userID));
    }

    @Subscribe
    public void OnLogout(LogoutEvent e) {
        // Setting null removes the user ID, so hits after logout are no longer tied to the
        // customer.
        tracker.set("&uid", null);
    }

    @Override
    public void OnTrackActivityStart(android.app.Activity activity) {
    }

    @Override
    public void OnTrackActivityStop(android.app.Activity activity) {
    }

    @Override
    public void OnTrackScreen(String screenName, Map<String, Object> data) {
        // The screen name is stored on the tracker, so it also applies to later event and
        // exception hits until the next screen call.
        tracker.setScreenName(screenName);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

        // Only logged-in users get dimensions 1 to 4, each one the String.valueOf of a customer
        // field.
        if (api.isLoggedIn()) {
            builder.setCustomDimension(1, String.valueOf(api.getCustomer().userGroupID));
            builder.setCustomDimension(2, String.valueOf(api.getCustomer().customerSubscription));
            builder.setCustomDimension(3, String.valueOf(api.getCustomer().freestream));
            // Compares trialEndTime as epoch seconds: with trialEndTime 1000, a current time of
            // 900 s gives "true" and 1200 s gives "false".
            builder.setCustomDimension(4, String.valueOf(api.getCustomer().trialEndTime > System.currentTimeMillis() / 1000));
        }

        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                // Only listed keys are sent: {"asset_id": 42, "foo": 1} sets dimension 5 to "42"
                // and ignores "foo"; a null value becomes the string "null".
                if (trackingCustomDimensions.containsKey(entry.getKey()))
                    builder.setCustomDimension(trackingCustomDimensions.get(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }

        tracker.send(builder.build());
    }

    @Override
    public void OnTrackEvent(String category,
                             String action,
                             String label,
                             Long value,
                             Map<String, Object> data) {

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        builder.setCategory(category);
        builder.setAction(action);
        builder.setLabel(label);
        builder.setValue(value);

        // Uses the same four customer dimensions as screen hits, so events segment the same way.
        if (api.isLoggedIn()) {
            builder.setCustomDimension(1, String.valueOf(api.getCustomer().userGroupID));
            builder.setCustomDimension(2, String.valueOf(api.getCustomer().customerSubscription));
            builder.setCustomDimension(3, String.valueOf(api.getCustomer().freestream));
            builder.setCustomDimension(4, String.valueOf(api.getCustomer().trialEndTime > System.currentTimeMillis() / 1000));
        }

        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if (trackingCustomDimensions.containsKey(entry.getKey()))
                    builder.setCustomDimension(trackingCustomDimensions.get(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }

        tracker.send(builder.build());
    }

    @Override
    public void OnTrackException(Throwable throwable) {
        HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder();
        // The description combines the current thread's name with the throwable.
        builder.setDescription(new StandardExceptionParser(this, null).getDescription(Thread.currentThread().getName(), throwable));
        // Reported as non-fatal, whatever the throwable is.
        builder.setFatal(false);

        // Exception hits get customer dimensions but, unlike screens and events, none from a data
        // map.
        if (api.isLoggedIn()) {
            builder.setCustomDimension(1, String.valueOf(api.getCustomer().userGroupID));
            builder.setCustomDimension(2, String.valueOf(api.getCustomer().customerSubscription));
            builder.setCustomDimension(3, String.valueOf(api.getCustomer().freestream));
            builder.setCustomDimension(4, String.valueOf(api.getCustomer().trialEndTime > System.currentTimeMillis() / 1000));
        }

        tracker.send(builder.build());
    }

    @Singleton
    @Provides
    public OkHttpClient provideHttpClient() {
        // Sends OkHttp log lines to Timber under the "HttpClient" tag.
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String m) {
                Timber.tag("HttpClient");
                Timber.d(m);
            }
        });

        // At level NONE this interceptor logs nothing; raising the level turns on request and
        // response logging with no other change.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        // Retries failed requests up to three times, except for cancellations and interruptions
        final okhttp3.Interceptor retry = new okhttp3.Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                final Request request = chain.request();
                int tryCount = 0;
                do {
                    // tryCount counts attempts: the first and second failures are logged and loop,
                    // the third is rethrown, so a request is tried at most three times.
                    tryCount++;
                    Response response = null;

                    try {
                        response = chain.proceed(request);
                    } catch (final Exception e) {
                        // A cancelled call surfaces as an IOException with the message "Canceled";
                        // rethrowing it at once keeps a cancelled call from being restarted.
                        if (e instanceof IOException && StringUtils.equalsIgnoreCase(e.getMessage(), "Canceled"))
                            throw e;

                        // Interruptions also end the loop at once instead of being retried.
                        if (e instanceof InterruptedException || e instanceof InterruptedIOException)
                            throw e;

                        Log.exception("HttpClient", "download", e, "%s %s ... %s - Retry #%d", request.method(), request.toString(), e.toString(), tryCount);

                        if (tryCount == 3)
                            throw e;

                        // Loops back and calls chain.proceed again with the same request.
                        continue;
                    }

                    // A non-null response is returned whatever its HTTP status, so error codes are
                    // never retried.
                    if (response == null)
                        throw new IOException();

                    return response;
                } while (true);
            }
        };

        // Shape: app title/version name (Linux; Android release; manufacturer; model;
        // language-country). It is built once per client, so a later locale change does not update
        // it.
        final String userAgent = String.format("%s/%s (Linux; Android %s; %s; %s; %s-%s)",
                App.getInstance().getString(R.string.App_Title),
                BuildConfig.VERSION_NAME,
                Build.VERSION.RELEASE,
                Build.MANUFACTURER,
                Build.MODEL,
                Locale.getDefault().getLanguage(),
                Locale.getDefault().getCountry());

        // TV takes precedence over tablet; every other device counts as PHONE.
        final String deviceCategory = AndroidUtils.isTelevision ? "TV" :
                                      AndroidUtils.isTablet ? "TABLET" : "PHONE";

        // The display size is read once when the client is built, so later size changes do not
        // reach X-FL-Pixels.
        final Display display = ((WindowManager) App.getInstance().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        final int displayWidth = display.getWidth();
        final int displayHeight = display.getHeight();

        // Gives AjaxCallback the same User-Agent, so both HTTP stacks identify the app the same
        // way.
        AjaxCallback.setAgent(userAgent);

        final okhttp3.Interceptor header = new okhttp3.Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // removeHeader comes first because addHeader appends, which leaves exactly one
                // User-Agent. The device ID, store language and minute-precision client datetime
                // with zone offset are read for each request, unlike the values captured above.
                request = request.newBuilder()
                        .removeHeader("User-Agent")
                        .addHeader("User-Agent", userAgent)
                        .addHeader("X-FL-Device-Category", deviceCategory)
                        .addHeader("X-FL-Device", Build.MODEL)
                        .addHeader("X-FL-Device-Id", Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID))
                        .addHeader("X-FL-OS", String.format("Android %s", Build.VERSION.RELEASE))
                        .addHeader("X-FL-Vendor", Build.MANUFACTURER)
                        .addHeader("X-FL-UA", String.format("%s/%s", App.getInstance().getString(R.string.App_Title), BuildConfig.VERSION_NAME))
                        .addHeader("X-FL-Pixels", String.format("%dx%d", displayWidth, displayHeight))
                        .addHeader("X-FL-Store", Locale.getDefault().getLanguage())
                        .addHeader("X-FL-Client-Datetime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ").format(new Date()))
                        .build();

                return chain.proceed(request);
            }
        };

        // Header and logging are network interceptors, added in that order so the logger sees the
        // added headers. Retry is an application interceptor, so each attempt goes through the
        // network interceptors again and gets fresh headers. Cookies persist in SharedPreferences
        // across restarts.
        final OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(this)))
                .addNetworkInterceptor(header)
                .addNetworkInterceptor(logging)
                .addInterceptor(retry)
                .build();

        // Allows at most 8 concurrent asynchronous calls overall and 4 per host; further calls
        // wait in the dispatcher queue.
        httpClient.dispatcher().setMaxRequests(8);
        httpClient.dispatcher().setMaxRequestsPerHost(4);

        return httpClient;
    }

    @Singleton
    @Provides
    public API provideApi() {
        return new API();
    }

    @Singleton
    @Provides
    public Preferences providePreferences() {
        // Backed by the app's default SharedPreferences file.
        return new Preferences(PreferenceManager.getDefaultSharedPreferences(this));
    }

    /**
     * Returns the device language if it is in LANGUAGES, otherwise the first entry: "de" gives
     * "de", "fr" gives "en".
     */
    public String getLanguage() {
        final String language = Locale.getDefault().getLanguage();

        if (!ArrayUtils.contains(LANGUAGES, language))
            return LANGUAGES[0];

        return language;
    }
}
