/*
 * Describes one catalogue asset as bound from JSON: scalar fields, image sets, ID arrays beside
 * Models lists, nested chapters, credits, trivia and works, and enums for asset and video type.
 * Credit holds its own Item list, so credits form a two-level tree of role and people. The banner
 * field is transient and sits outside the JSON-bound data. No logic lives here beyond the
 * constants.
 */
package com.elvivia.app.models;

import com.peldelio.framework.Model;
import com.peldelio.framework.Models;
import com.peldelio.framework.api.MapToLongKeyStringValueModelsDeserializer;
import com.peldelio.framework.models.LongKeyStringValueModels;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@SuppressWarnings("unused")
public class Asset extends Model {


    public enum AssetType {
        video,
        live,
        editorial,
        promotion
    }

    public enum VideoType {
        feature,
        additional,
        trailer,
    }

    public static final String APIEntity       = "assets";

    // one day in milliseconds
    public static final long   APICacheLifetime = 86400000L;


    @Key
    public long assetID;

    @Name
    public String name;

    public String nameSupplement;

    public String description;

    public AssetType assetType;

    public String copyright;

    public long trailerID;

    public long prerollID;

    public long duration;

    public String mobileLinkTarget;

    public String webLinkTarget;

    public long eventStartTime;

    public Images images;

    public long[] relatedAssetIDs;

    public Models<Asset> relatedAssets;

    public long[] associatedAssetIDs;

    public Models<Asset> associatedAssets;

    public Models<Chapter> chapters;

    public Models<Credit> productionCredits;

    /**
     * Filled by the named custom deserializer rather than by Jackson's default field binding.
     */
    @JsonDeserialize(using = MapToLongKeyStringValueModelsDeserializer.class)
    public LongKeyStringValueModels genresMain;

    public VideoType videoType;

    public Models<Asset> recommendations;

    public Models<Trivia> trivia;

    public Models<Work> works;

    public Models<Download> downloads;

    public Models<GalleryImage> imageGallery;


    public static class Chapter extends Model {

        public String name;

        public long tcin;

        public long tcout;

    }


    /**
     * Groups credit items under one role; its key is the int position, not an ID.
     */
    public static class Credit extends Model {

        @Name
        public String role;

        public Models<Item> items;

        @Key
        public int position;


        public static class Item extends Model {

            public String sku;

            @Name
            public String name;

            public String part;

            public long editorialTypeID;

            @Key
            public long assetID;

            public long position;

        }

    }


    public static class Trivia extends Model {

        public String text;

    }


    public static class Work extends Model {

        public String text;

    }

    /**
     * Being transient, it is skipped by Java serialization and by default by Jackson, so it has to
     * be set in code after loading.
     */
    public transient AdBanner banner;

    /**
     * A standalone nested type with one string per platform; no field of Asset holds one.
     */
    public static class URLs {

        public String android;

        public String web;

    }
}
