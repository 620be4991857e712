/*
 * Holds one listed asset entry keyed by assetID, with name, info, sort string and thumbnail.
 */
package com.elvivia.app.models;

import com.peldelio.framework.Model;

public class Suggestion extends Model {

    @Key
    public long assetID;

    @Name
    public String name;

    public String info;

    public String sortString;

    public String thumbnail;

}
