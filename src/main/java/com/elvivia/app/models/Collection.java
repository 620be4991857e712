/*
 * Describes a collection of assets that can nest further collections through subcollections,
 * giving a tree of Collection objects, with asset IDs kept beside a Models list of assets.
 */
package com.elvivia.app.models;

import com.peldelio.framework.Model;
import com.peldelio.framework.Models;

public class Collection extends Model {

    public static final String APIEntity = "collections";


    @Key
    public long collectionID;

    @Name
    public String name;

    public String description;

    public String tagline;

    public String parentName;

    public Models<Collection> subcollections;

    public long[] assetIDs;

    public Models<Asset> assets;

    public Images images;

}
