/*
 * Pairs a stream URL with its container name.
 */
package com.elvivia.app.models;

public class VideoContainer {

    public String url;

    public String container;

}
