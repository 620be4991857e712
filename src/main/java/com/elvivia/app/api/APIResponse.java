/*
 * The shape of an error body, parsed by API.execute to find a message.
 */
package com.elvivia.app.api;

public class APIResponse {

    public APIMessages messages;
}
