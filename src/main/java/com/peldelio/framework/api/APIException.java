/*
 * I/O exception that carries either an HTTP status code and raw response body, as thrown by
 * API.checkResponse for unsuccessful responses, or a message with an optional call identity that
 * toString appends.
 */
package com.peldelio.framework.api;

import java.io.IOException;

public class APIException extends IOException {


  /**
   * Stays 0 when one of the message-only constructors is used.
   */
  private int responseCode;
  /**
   * Null unless the code-and-body constructor was used.
   */
  private byte[] responseBody;
  private String call;


  public APIException(int code, byte[] body) {
    // For example, code 404 gives the message "API Response Code 404".
    super(String.format("API Response Code %d", code));
    this.responseCode = code;
    this.responseBody = body;
  }


  public APIException(String message, String call) {
    super(message);
    this.call = call;
  }


  public APIException(String message) {
    super(message);
  }


  /**
   * gets HTTP response code
   * @return code
   */
  public int getResponseCode() {
    return this.responseCode;
  }


  /**
   * gets HTTP response body
   * @return body
   */
  public byte[] getResponseBody() {
    return this.responseBody;
  }


  /**
   * gets call identity
   * @return call identity
   */
  public String getCall() {
    return this.call;
  }


  ///////////////////////////////////
  // Overrides
  ///////////////////////////////////

  @Override
  public String toString() {
    // With a call set, the message reads "message (call)"; otherwise only the message is returned.
    if (this.call != null) {
      return String.format("%s (%s)", this.getMessage(), this.call);
    }
    return this.getMessage();
  }


}
