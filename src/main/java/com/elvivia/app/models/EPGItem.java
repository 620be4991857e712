/*
 * Holds one guide entry keyed by position, with an asset ID, start and server times, and the
 * asset.
 */
package com.elvivia.app.models;

import com.peldelio.framework.Model;

public class EPGItem extends Model {

    public static final String APIEntity = "epg";


    @Key
    public long position;

    public long assetID;

    public long eventStartTime;

    public long serverTime;

    public Asset asset;

}
