/*
 * Wraps the suggestion list for the recommendations endpoint and does not extend the framework
 * Model.
 */
package com.elvivia.app.models;

import com.peldelio.framework.Models;

public class Recommendations {

    public static final String APIEntity = "recommendations";


    public Models<Suggestion> recommendations;

}
