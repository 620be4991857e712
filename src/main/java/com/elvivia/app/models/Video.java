/*
 * Holds one stream in two container forms, mpd and m3u8, each with its URL.
 */
package com.elvivia.app.models;

public class Video {

    public VideoContainer mpd;

    public VideoContainer m3u8;

}
