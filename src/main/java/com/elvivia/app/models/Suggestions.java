/*
 * Has the same shape as Search, for the suggestions endpoint: query q as key and name, with its
 * results.
 */
package com.elvivia.app.models;

import com.peldelio.framework.Model;
import com.peldelio.framework.Models;

public class Suggestions extends Model {

    public static final String APIEntity = "suggestions";


    @Key
    @Name
    public String q;

    public Models<Suggestion> results;

}
