/*
 * Extends the framework API client with a shared Jackson mapper, session tracking and a file cache
 * of models. Every request goes through execute. When a response says the session has become a
 * guest while logged in, execute logs out and throws SilentException. Other API errors are
 * rethrown with the first message parsed from the response body. login and logout keep isLoggedIn
 * and customer in step and post LoginEvent and LogoutEvent on the default EventBus. getPage,
 * getAssets and getAsset read serialized models from files in the app cache directory, and go to
 * the server only for entries that are stale, missing or unreadable.
 */
package com.elvivia.app.api;

import com.peldelio.framework.App;
import com.peldelio.framework.Log;
import com.peldelio.framework.Model;
import com.peldelio.framework.Models;
import com.peldelio.framework.SilentException;
import com.peldelio.framework.api.APIException;
import com.peldelio.framework.api.MapToStringKeyStringValueModelsDeserializer;
import com.peldelio.framework.http.NoCacheStrategy;
import com.peldelio.framework.models.StringKeyStringValueModels;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.elvivia.app.api.vast.VASTProcessor;
import com.elvivia.app.events.LoginEvent;
import com.elvivia.app.events.LogoutEvent;
import com.elvivia.app.models.Asset;
import com.elvivia.app.models.Config;
import com.elvivia.app.models.Customer;
import com.elvivia.app.models.Login;
import com.elvivia.app.models.Page;
import com.elvivia.app.models.vast.VASTModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class API extends com.peldelio.framework.api.API {

    /**
     * Built once in the static block and shared by every instance; serialize and unserialize both
     * use it, so a change here alters every request and response body.
     */
    public static final ObjectMapper mapper;
    /**
     * Loaded lazily by getConfig and then kept; a failed load leaves it null, so the next call
     * tries again.
     */
    private Config config;
    private Customer customer;
    /**
     * Read by checkResponse to detect a dropped session; login and logout both clear it before
     * their requests.
     */
    private boolean isLoggedIn;

    static {
        mapper = new ObjectMapper();
        // Unknown JSON properties are ignored, and a single value is accepted where an array is
        // expected, so a one-item response still fills an array field.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        // Enum values the client doesn't know become null instead of failing the whole read; null
        // fields are left out when writing.
        mapper.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Java field names map to snake case, for example entityId is read and written as
        // entity_id.
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
        // Only protected and public fields are bound; getters, setters, is-getters and creators
        // are ignored, so models need no accessors for Jackson.
        mapper.setVisibilityChecker(mapper.getSerializationConfig()
            .getDefaultVisibilityChecker()
            .withFieldVisibility(JsonAutoDetect.Visibility.PROTECTED_AND_PUBLIC)
            .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
            .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
            .withCreatorVisibility(JsonAutoDetect.Visibility.NONE)
            .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE));
        // Dates use day, month and four-digit year, then 24-hour time with seconds.
        mapper.setDateFormat(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"));

        SimpleModule module = new SimpleModule("ModelDeserializers");
        module.addDeserializer(StringKeyStringValueModels.class, new MapToStringKeyStringValueModelsDeserializer());
        // Every String value read is trimmed at both ends; StringUtils.trim keeps null as null.
        module.addDeserializer(String.class, new StdScalarDeserializer<String>(String.class) {
            @Override
            public String deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                return StringUtils.trim(p.getValueAsString());
            }
        });

        mapper.registerModule(module);
    }

    public API() {
        // Replaces the base client's cacheStrategy; models here are cached separately by the file
        // methods below.
        cacheStrategy = new NoCacheStrategy();
    }

    @Override
    protected <T> T unserialize(byte[] bytes, Class<T> cls) throws Exception {
        return mapper.readValue(bytes, cls);
    }

    @Override
    protected byte[] serialize(Object obj) throws Exception {
        return mapper.writeValueAsBytes(obj);
    }

    /**
     * Sends a GET to url on the shared httpClient without waiting for it; failures are dropped,
     * and a null or empty url does nothing.
     */
    public void fireAndForget(String url) {
        if (StringUtils.isEmpty(url)) return;
        Request request = new Request.Builder()
            .url(url)
            .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing the unread response releases its connection back to OkHttp.
                response.close();
            }
        });
    }

    /**
     * Wraps the base execute to handle session loss and to replace the framework's error text with
     * the server's own message.
     */
    @Override
    public byte[] execute(com.peldelio.framework.api.APICall call) throws Exception {
        try {
            return super.execute(call);
        } catch (APISessionTimeoutException e) {
            // A session timeout logs the client out and throws SilentException, so the caller has
            // no error text to show.
            logout();
            throw new SilentException();
        } catch (APIException e) {
            // Try to extract error message from response
            String message = String.format("Unknown API error (HTTP %d)", e.getResponseCode());

            // Picks the first error message, else the first warning, else the first notice. If the
            // body doesn't parse or messages is null, the exception is swallowed and the fallback
            // text stays, for example Unknown API error (HTTP 500).
            try {
                APIResponse response = unserialize(e.getResponseBody(), APIResponse.class);
                if (response.messages.error != null && response.messages.error.length > 0)
                    message = response.messages.error[0].message;
                else if (response.messages.warning != null && response.messages.warning.length > 0)
                    message = response.messages.warning[0].message;
                else if (response.messages.notice != null && response.messages.notice.length > 0)
                    message = response.messages.notice[0].message;
            } catch (Exception ex) {
                // Ignore
            }

            // The new APIException carries only the message and the call description; the caught
            // exception is not chained.
            throw new APIException(message, call.toString());
        }
    }

    @Override
    protected void checkResponse(Response response) throws Exception {
        super.checkResponse(response);

        // While logged in, a response whose X-Fl-User-Type header equals guest, in any case,
        // raises the timeout that execute catches; a missing header never matches.
        if (isLoggedIn && StringUtils.equalsIgnoreCase(response.header("X-Fl-User-Type"), "guest"))
            throw new APISessionTimeoutException();
    }

    /**
     * Fetches Config once with a GET on the Config entity; an error goes to App.onException and
     * null is returned.
     */
    public Config getConfig() {
        if (config == null) {
            APICall call = new APIGetCall();
            try {
                call.setEntity(Config.class);
                config = getEntity(Config.class, call);
            } catch (Exception e) {
                App.getInstance().onException(e);
            }
        }

        return config;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * POSTs the credentials to the Login entity and reads the response body as a Customer.
     */
    public Customer login(Login credentials) throws Exception {
        APICall call = new APIPostCall();
        call.setEntity(Login.class);
        call.setRequestBody(credentials);

        // Cleared before the request, so checkResponse doesn't take a guest header on the login
        // response as a timeout, and a thrown error leaves the client logged out.
        isLoggedIn = false;
        customer = getEntity(Customer.class, call);
        isLoggedIn = customer != null;

        // A null customer throws here, so callers never get null back.
        if (!isLoggedIn)
            throw new APIException("Login failed", call.toString());

        // Loads Config if it isn't loaded yet; the value is kept in the field and the return is
        // ignored here.
        getConfig();

        // Posted only after customer and isLoggedIn are set, so subscribers can read them.
        EventBus.getDefault().post(new LoginEvent(customer));

        return customer;
    }

    public void logout() throws Exception {
        // Cleared first, so checkResponse can't raise a session timeout for this DELETE and lead
        // execute back into logout.
        isLoggedIn = false;

        APICall call = new APIDeleteCall();
        call.setEntity(Login.class);

        // If this request throws, the method stops here. isLoggedIn is already false, but customer
        // is kept and no LogoutEvent is posted.
        execute(call);

        Customer oldCustomer = customer;
        customer = null;

        EventBus.getDefault().post(new LogoutEvent(oldCustomer));
    }

    public Customer getCustomer() {
        return customer;
    }

    // CACHING

    public void setCache(Model entity) throws Exception {
        long t = Log.startTimerSafe();
        File file = getCacheFile(entity);
        try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            oos.writeObject(entity);
        }
        Log.stopTimerSafe(t, this, "setCache", "%s ID %s", entity.getClass().getSimpleName(), entity.getKey());
    }

    /**
     * Reads the file written by setCache and throws if it is missing or corrupt. The cast to T is
     * checked only against Model, so a file holding another model type fails where the caller uses
     * it.
     */
    public <T extends Model> T getCache(Class<T> entityClass, Object key) throws IOException, ClassNotFoundException {
        long t = Log.startTimerSafe();
        File file = getCacheFile(entityClass, key);
        Model ret;
        try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            ret = (Model) ois.readObject();
        }
        Log.stopTimerSafe(t, this, "getCache", "%s ID %s", ret.getClass().getSimpleName(), ret.getKey());
        return (T) ret;
    }

    private File getCacheFile(Model entity) {
        return getCacheFile(entity.getClass(), entity.getKey());
    }

    /**
     * True only if the file exists and was written less than validityTime milliseconds ago. For
     * example, written at 1000 with validityTime 3600000, it stays valid while the clock reads
     * below 3601000.
     */
    public <T extends Model> boolean isCacheValid(Class<T> entityClass, Object key, long validityTime) {
        File file = getCacheFile(entityClass, key);
        if (file == null || !file.exists()) return false;
        return System.currentTimeMillis() < file.lastModified() + validityTime;
    }

    private <T extends Model> File getCacheFile(Class<T> entityClass, Object key) {
        // The name is the simple class name, an underscore and the key, for example Asset_42, so
        // two classes with the same simple name share a namespace.
        return new File(App.getInstance().getCacheDir(), String.format("%s_%s", entityClass.getSimpleName(), key));
    }

    private <T extends Model> void deleteCache(Class<T> entityClass, Object key) {
        File file = getCacheFile(entityClass, key);
        file.delete();
    }

    // HELPER

    public Page getPage(String slug) throws Exception {
        Page page;

        // Pages are cached for one hour
        if (isCacheValid(Page.class, slug, Page.APICacheLifetime)) {
            try {
                page = getCache(Page.class, slug);
            } catch (Exception e) {
                Log.exception(this, "getPage", e);
                deleteCache(Page.class, slug);
                // The unreadable file was deleted just above, so isCacheValid is false on this
                // second pass and the page comes from the server.
                return getPage(slug);
            }
        }
        else {
            APICall call = new APIGetCall();
            call.setEntityId(slug);
            page = getEntity(Page.class, call);
            // The file is named from page.getKey(), so the next lookup hits the cache only when
            // that key equals slug.
            setCache(page);
        }

        return page;
    }

    /**
     * Serves fresh assets from the cache and loads all the rest in one GET. For example, with ids
     * 1, 2 and 3 and only 2 cached, asset_ids=1,3 is sent. Cached assets come first in the result,
     * so input order isn't kept, and an empty ids list sends no request.
     */
    public Models<Asset> getAssets(List<Long> ids) throws Exception {
        Models<Asset> assets = new Models<>();
        List<Long> notCached = new ArrayList<>();

        for (Long id : ids) {
            // Assets are cached for one day
            if (isCacheValid(Asset.class, id, Asset.APICacheLifetime)) {
                try {
                    assets.add(getCache(Asset.class, id));
                } catch (Exception e) {
                    Log.exception(this, "getPage", e);
                    // A broken cache file is removed and its id joins the server fetch.
                    deleteCache(Asset.class, id);
                    notCached.add(id);
                }
            }
            else {
                notCached.add(id);
            }
        }

        if (!notCached.isEmpty()) {
            APIGetCall call = new APIGetCall();
            call.addParam("asset_ids", StringUtils.join(notCached, ","));
            Models<Asset> assetsFromServer = getEntities(Asset.class, call);

            // Every returned asset is cached; ids the server leaves out are simply absent from the
            // result.
            for (Asset asset : assetsFromServer)
                setCache(asset);

            assets.addAll(assetsFromServer);
        }

        return assets;
    }

    /**
     * Returns the cached asset while fresh. Otherwise, or if reading fails, it asks the server for
     * this one id, caches every asset returned, and gives back the first one, or null if none came
     * back.
     */
    public Asset getAsset(long assetId) throws Exception {
        if (isCacheValid(Asset.class, assetId, Asset.APICacheLifetime)) {
            try {
                return getCache(Asset.class, assetId);
            } catch (Exception e) {
                Log.exception(this, "getPage", e);
                deleteCache(Asset.class, assetId);
            }
        }

        APIGetCall call = new APIGetCall();
        call.addParam("asset_ids", assetId);
        Models<Asset> assets = getEntities(Asset.class, call);

        if (assets.isEmpty())
            return null;

        for (Asset asset : assets)
            setCache(asset);

        return assets.get(0);
    }

    /**
     * Runs the VAST call through execute, so errors get the same handling. It returns the parsed
     * model only when process returns 0, and null otherwise.
     */
    public VASTModel getVast(String scope, String title, String genre) throws Exception {
        com.elvivia.app.api.vast.APICall call = new com.elvivia.app.api.vast.APICall(scope, title, genre);
        byte[] bytes = execute(call);
        VASTProcessor processor = new VASTProcessor();
        return processor.process(bytes) == 0 ? processor.getModel() : null;
    }
}
