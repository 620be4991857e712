/*
 * A DELETE call, with the entity name given here or set later.
 */
package com.elvivia.app.api;

public class APIDeleteCall extends APICall {

    public APIDeleteCall(String entity) {
        super("DELETE", entity);
    }

    public APIDeleteCall() {
        super("DELETE");
    }
}
