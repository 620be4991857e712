/*
 * Holds one downloadable item: a name plus URL and image strings.
 */
package com.elvivia.app.models;

import com.peldelio.framework.Model;

public class Download extends Model {

    @Name
    public String name;

    public String url;

    public String image;

}
