package com.peldelio.framework.api;

import java.lang.reflect.Field;
import java.util.HashMap;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.RequestBody;

/**
 * Describes one request: method, entity name, optional ID, body and headers. Subclasses build the
 * URL and query parameters.
 */
public abstract class APICall {

  private String method;
  private String entity;
  private Object entityID;
  private Object requestBody;
  /**
   * This is one mutable builder per call. getHeaders returns it so callers add headers in place,
   * and each execute builds headers from it.
   */
  private Headers.Builder headers = new Headers.Builder();


  public APICall(String method, String entity) {
    this.method = method;
    this.entity = entity;
  }


  public APICall(String method) {
    this(method, null);
  }


  /**
   * sets api call method (GET, POST, PUT, DELETE...)
   * @param method method
   */
  public void setMethod(String method) {
    this.method = method;
  }


  /**
   * gets api call method (GET, POST, PUT, DELETE...)
   * @return method
   */
  public String getMethod() {
    return this.method;
  }


  /**
   * sets api call entity
   * @param entity entity name
   */
  public void setEntity(String entity) {
    this.entity = entity;
  }


  /**
   * sets api call entity from the static APIEntity field of the model class
   * @param entity model class
   */
  public void setEntity(Class<?> entity) throws NoSuchFieldException, IllegalAccessException {
    // Reads a static String field named APIEntity declared on this exact class, not inherited. It
    // throws NoSuchFieldException if the field is absent. It throws ClassCastException if the
    // value is not a String.
    Field field = entity.getDeclaredField("APIEntity");
    if (field != null) {
      this.entity = (String)field.get(null);
    }
  }


  /**
   * gets api call entity
   *
   * @return entity name
   */
  public String getEntity() {
    return this.entity;
  }


  /**
   * sets ID of entity object (for Update/Delete)
   * @param id entity ID
   */
  public void setEntityId(Object id) {
    this.entityID = id;
  }


  /**
   * gets ID of entity object (for Update/Delete)
   * @return id entity ID
   */
  public Object getEntityID() {
    return this.entityID;
  }

  /**
   * sets request body
   * @param body body object
   */
  public void setRequestBody(RequestBody body) {
    this.requestBody = body;
  }

  /**
   * sets request body
   * @param body body object
   */
  public void setRequestBody(Object body) {
    // An Object body is serialized by the API at execute time. The RequestBody overload is sent
    // unchanged.
    this.requestBody = body;
  }

  /**
   * gets request body (if supported)
   * @return body
   */
  public Object getRequestBody() {
    return this.requestBody;
  }


  /**
   * gets the request headers
   * @return Headers.Builder instance to add additional headers
   */
  public Headers.Builder getHeaders() {
    return this.headers;
  }


  ////////////////////////////////////
  // Overrides
  ///////////////////////////////////


  @Override
  public String toString() {
    // This calls getURL, so the subclass rebuilds the URL on every call.
    return String.format("%s %s", this.getMethod(), this.getURL());
  }


  ////////////////////////////////////
  // Abstracts
  ///////////////////////////////////


  protected abstract HttpUrl getURL();


  protected abstract HashMap<String, String> getQueryParams();




  ///////////////////////////////////
  // Filter
  ///////////////////////////////////

  public static class Filter {

    /**
     * The field name, how to compare it, and the value as text. The two-argument constructor uses
     * Equals.
     */
    public String name;
    public FilterType type;
    public String value;


    public Filter(String name, FilterType type, String value) {
      this.name = name;
      this.value = value;
      this.type = type;
    }


    public Filter(String name, String value) {
      this(name, FilterType.Equals, value);
    }

  }


}
