/*
 * Thrown by API.checkResponse when a logged-in session comes back as a guest.
 */
package com.elvivia.app.api;

import com.peldelio.framework.api.APIException;

public class APISessionTimeoutException extends APIException {
    public APISessionTimeoutException() {
        super("Session timeout");
    }
}
