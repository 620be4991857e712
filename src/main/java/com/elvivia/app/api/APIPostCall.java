/*
 * A POST call; the Object constructor sets the request body and leaves the entity unset.
 */
package com.elvivia.app.api;

public class APIPostCall extends APICall {

    public APIPostCall(String entity) {
        super("POST", entity);
    }

    public APIPostCall() {
        super("POST");
    }

    public APIPostCall(Object requestBody) {
        this();
        setRequestBody(requestBody);
    }
}
