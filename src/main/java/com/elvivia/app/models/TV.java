/*
 * Wraps the Videos record for the tv endpoint and does not extend the framework Model.
 */
package com.elvivia.app.models;

@SuppressWarnings("unused")
public class TV {

    public static final String APIEntity = "tv";


    public Videos video;

}
