/*
 * Holds one user's relation to an asset, keyed by assetID, with progress and flags as longs; the
 * nested classes are small payloads for one visit, bookmark or rating change.
 */
package com.elvivia.app.models;

import com.peldelio.framework.Model;

@SuppressWarnings("unused")
public class Relation extends Model {

    public static final String APIEntity = "relations";


    @Key
    public long assetID;

    public long userID;

    public long playbackPosition;

    public long played;

    public long watched;

    public long visited;

    public long bookmarked;

    public long rated;

    /**
     * Float, unlike the long fields, can be null, which keeps no rating apart from a zero rating.
     */
    public Float rating;

    public Float predictedRating;

    public static class Visit {

        public long assetID;

        public boolean visited;

        public long userID;

    }


    public static class Bookmark {

        public long assetID;

        public boolean bookmarked;

        public long userID;

    }


    public static class Rating {

        public long assetID;

        public Float rating;

        public long userID;

    }

}
