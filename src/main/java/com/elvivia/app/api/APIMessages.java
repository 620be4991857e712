/*
 * Server messages by severity; API.execute reads error first, then warning, then notice.
 */
package com.elvivia.app.api;

public class APIMessages {

    public APIMessage[] error;
    public APIMessage[] warning;
    public APIMessage[] notice;
}
