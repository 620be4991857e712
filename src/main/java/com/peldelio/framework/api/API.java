package com.peldelio.framework.api;

import com.peldelio.framework.Di;
import com.peldelio.framework.Log;
import com.peldelio.framework.LogSource;
import com.peldelio.framework.Model;
import com.peldelio.framework.Models;
import com.peldelio.framework.http.CacheStrategy;
import com.peldelio.framework.http.ExpirationCacheStrategy;
import com.peldelio.framework.http.NoCacheStrategy;
import com.peldelio.framework.utilities.AndroidUtils;

import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import javax.inject.Inject;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for the app's HTTP API. Subclasses supply serialize and unserialize. The constructor
 * injects httpClient, so subclasses must call it before any request.
 */
public abstract class API implements LogSource {

  private static final String LOG_SOURCE = "API";
  /**
   * Content type for request bodies built from serialize.
   */
  private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

  @Inject protected OkHttpClient httpClient;

  protected CacheStrategy cacheStrategy = new NoCacheStrategy();
  /**
   * Server clock minus local clock, in milliseconds. It is 0 until a successful response carries a
   * Date header that can be parsed. As an int it covers about ±24.8 days.
   */
  private int serverTimeMillisDifference;
  /**
   * The English locale is needed so day and month names in HTTP Date headers parse on devices with
   * other locales.
   */
  private DateFormat serverDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);


  public API() {
    Di.inject(this);
  }


  /**
   * api call
   *
   * @param apiCall call
   * @return Response
   * @throws Exception
   */
  public byte[] execute(APICall apiCall) throws Exception {
    long started = Log.startTimerSafe();

    /* Request */
    HttpUrl url = apiCall.getURL();
    // The cache key is the full URL with its query. Method and body are not part of the key, so
    // POSTs to the same URL with different bodies share one entry.
    String cacheKey = url.toString();
    Object requestBody = apiCall.getRequestBody();
    // A body that is already a RequestBody is sent as is. Any other non-null object is serialized
    // as JSON. A null body is sent as none.
    RequestBody requestBodyObj = (requestBody != null && !(requestBody instanceof RequestBody))
                                     ? RequestBody.create(MEDIA_TYPE_JSON, serialize(requestBody))
                                     : (requestBody instanceof RequestBody) ? (RequestBody)requestBody : null;

    /* Cache is only allowed for GET and POST requests */
    boolean useCache = StringUtils.equalsIgnoreCase(apiCall.getMethod(), "GET")
      || StringUtils.equalsIgnoreCase(apiCall.getMethod(), "POST");

    /* Try using cache */
    if (useCache && cacheStrategy.isCached(cacheKey)) {
      // A fresh entry is returned without any network call. If reading it fails, the entry is
      // deleted and the request goes to the network.
      if (cacheStrategy.isValid(cacheKey)) {
        try {
          byte[] result = cacheStrategy.getCache(cacheKey);
          Log.stopTimerSafe(started, LOG_SOURCE, "download (valid cache)", "%s %s ... %dkb", apiCall.getMethod(), cacheKey, Math.round(result.length / 1024D));
          return result;
        } catch (Exception e) {
          Log.info(LOG_SOURCE, "download", "%s %s ... deleting invalid cache", apiCall.getMethod(), cacheKey);
          cacheStrategy.deleteCache(cacheKey);
        }
      } else if (!AndroidUtils.isNetworkAvailable()) {
        // A stale entry is used only when no network is available. Otherwise it falls through to a
        // new request.
        try {
          byte[] result = cacheStrategy.getCache(cacheKey);
          Log.stopTimerSafe(started, LOG_SOURCE, "download (force cache)", "%s %s ... %dkb", apiCall.getMethod(), cacheKey, Math.round(result.length / 1024D));
          return result;
        } catch (Exception e) {
          Log.info(LOG_SOURCE, "download", "%s %s ... deleting invalid cache", apiCall.getMethod(), cacheKey);
          cacheStrategy.deleteCache(cacheKey);
        }
      }
    }

    /* Action */
    Request httpRequest = new Request.Builder()
                            .method(apiCall.getMethod(), requestBodyObj)
                            .headers(apiCall.getHeaders().build())
                            .url(url)
                            .build();
    // This is a synchronous call and blocks the calling thread.
    Response httpResponse = this.httpClient.newCall(httpRequest).execute();

    /* Check response */
    checkResponse(httpResponse);
    // This runs only after checkResponse passes. A missing or unparsable Date header keeps the
    // previous offset.
    try { serverTimeMillisDifference = (int)(this.serverDateFormat.parse(httpResponse.header("Date")).getTime() - System.currentTimeMillis()); } catch (Exception e) {}

    /* Extract result */
    byte[] result = httpResponse.body().bytes();

    /* log */
    Log.stopTimerSafe(started, this, "download", "%s %s ... %dkb", httpRequest.method(), cacheKey, Math.round(result.length / 1024D));

    /* Cache (if allowed) */
    if (useCache && cacheStrategy.isValidResponse(httpResponse)) {
      // The response is stored only when the strategy accepts it.
      cacheStrategy.setCache(cacheKey, httpResponse, result);
    }

    /* return */
    return result;
  }


  /**
   * gets the server time in milliseconds
   *
   * @return server time millis
   */
  public long getServerTimeMillis() {
    // The local clock is corrected by the last measured server offset.
    return System.currentTimeMillis() + this.serverTimeMillisDifference;
  }


  protected abstract byte[] serialize(Object entity) throws  Exception;


  protected void checkResponse(Response response) throws Exception {
    if (!response.isSuccessful()) {
      // The body is read here and carried in the exception, so callers can inspect error payloads.
      throw new APIException(response.code(), response.body().bytes());
    }
  }


  /**
   * api call that returns object of specific type
   *
   * @param call call
   * @param type result type
   * @param <T> result type
   * @return result object
   * @throws Exception
   */
  public <T> T execute(APICall call, Class<T> type) throws Exception {
    byte[] data = execute(call);
    long started = Log.startTimerSafe();
    T result;
    try {
      result = unserialize(data, type);
      Log.stopTimerSafe(started, this, "unserialize", result.getClass().getSimpleName());
    } catch (Exception e) {
      // A payload that cannot be unserialized is dropped from the cache, so the next call fetches
      // it again instead of failing on the same bytes.
      cacheStrategy.deleteCache(call.getURL().toString());
      throw e;
    }
    return result;
  }


  /**
   * unserializes bytes
   *
   * @param data bytes
   * @param type class
   * @return data
   * @throws Exception
   */
  protected abstract <T> T unserialize(byte[] data, Class<T> type) throws Exception;


  /**
   * api call that returns an entity
   *
   * @param type entity class
   * @param call call
   * @param <T> entity type
   * @return entity instance
   * @throws Exception
   */
  public <T> T getEntity(Class<T> type, APICall call) throws Exception {
    // The entity name is taken from the class only when the call has none. setEntity throws if the
    // class lacks an APIEntity field.
    if (call.getEntity() == null) {
      call.setEntity(type);
    }
    // Max age is set on the shared strategy before each call, from the type's annotation. An
    // unannotated type gives 0.
    if (this.cacheStrategy instanceof ExpirationCacheStrategy) {
      ((ExpirationCacheStrategy)this.cacheStrategy).setMaxAge(getCacheMaxAge(type));
    }
    return execute(call, type);
  }


  /**
   * api call that returns Models
   *
   * @param type model class
   * @param call call
   * @param <T> model type
   * @return Models
   * @throws Exception
   */
  public <T extends Model> Models<T> getEntities(Class<T> type, APICall call) throws Exception {
    if (call.getEntity() == null) {
      call.setEntity(type);
    }
    if (this.cacheStrategy instanceof ExpirationCacheStrategy) {
      ((ExpirationCacheStrategy)this.cacheStrategy).setMaxAge(getCacheMaxAge(type));
    }
    // Asking for T[] makes unserialize read a JSON array. A null or empty array gives an empty
    // Models.
    T[] array = (T[])execute(call, (Class)Array.newInstance(type, 0).getClass());
    Models<T> models = new Models<>(type);
    if ((array != null) && (array.length > 0)) {
      models.addAll(Arrays.asList(array));
    }
    return models;
  }


  /**
   * gets current cache strategy
   *
   * @return cache strategy that is used for caching api call results
   */
  public CacheStrategy getCacheStrategy() {
    return cacheStrategy;
  }


  /**
   * gets API call cache maximum age of results from API
   *
   * @param type api call model entity type
   * @return maximum age of api call results
   */
  protected static long getCacheMaxAge(Class<?> type) {
    APICacheExpiration annotation = type.getAnnotation(APICacheExpiration.class);
    // Types without the annotation get 0.
    return (annotation == null) ? 0 : annotation.value();
  }


  ////////////////////////////////////
  // Overrides
  ///////////////////////////////////


  @Override
  public String getLogSourceName() {
    return LOG_SOURCE;
  }

}
