/*
 * A GET call; the entity may be passed here or set later.
 */
package com.elvivia.app.api;

public class APIGetCall extends APICall {

    public APIGetCall(String entity) {
        super("GET", entity);
    }

    public APIGetCall() {
        super("GET");
    }
}
