/*
 * Holds ad banner data: two fixed placement ID strings and public string fields set by callers,
 * with no behaviour of its own.
 */
package com.elvivia.app.models;

import com.peldelio.framework.Model;

public class AdBanner extends Model {

    public static final String PLACEMENTID_PAGE  = "11584413";

    public static final String PLACEMENTID_ASSET = "11584444";

    public String parent;

    public String scope;

    public String editorialType;

    public String category;

    public String genre;

    public String title;

    public String name;

    public String placementID;

}
