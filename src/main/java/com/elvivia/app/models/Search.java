/*
 * Holds one search: the query q is both key and name, and results lists the matches.
 */
package com.elvivia.app.models;

import com.peldelio.framework.Model;
import com.peldelio.framework.Models;

public class Search extends Model {

    public static final String APIEntity = "search";


    @Key
    @Name
    public String q;

    public Models<Suggestion> results;

}
