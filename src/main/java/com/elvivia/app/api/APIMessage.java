/*
 * One server message entry, read from the response's messages arrays.
 */
package com.elvivia.app.api;

public class APIMessage {

    public int code;
    public String message;
}
