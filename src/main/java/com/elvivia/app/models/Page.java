/*
 * Describes one app page, keyed by alias, as an ordered list of widgets bound from JSON. Jackson
 * reads each widget's widget_type property to pick the subclass, falling back to UnknownWidget,
 * and the enums give each widget a category and a mobile template. Subclasses add only the content
 * they show: asset IDs and assets, collections, editorial items or ad fields, while the relation
 * and recommendation variants reuse the asset shape.
 */
package com.elvivia.app.models;

import com.peldelio.framework.Model;
import com.peldelio.framework.Models;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

public class Page extends Model {

    public static final String APIEntity = "pages";

    // one hour in milliseconds
    public static final long APICacheLifetime = 3600000L;


    public enum WidgetCategory {
        asset,
        collection,
        ncanto,
        relation,
        advertisement,
    }

    public enum WidgetTemplate {
        hero_slider,
        carousel_small,
        carousel_large,
        carousel_promotion,
        carousel_tombstone,
        carousel_content,
        editorial_index,
        banner,
    }


    @Key
    public String alias;

    @Name
    public String title;

    public List<Widget> widgets;


    /**
     * Each name is a widget_type value; for example bookmarked yields a BookmarkedWidget, while a
     * missing or unlisted value yields UnknownWidget through defaultImpl. A new subclass needs an
     * entry here or Jackson never creates it.
     */
    @JsonSubTypes({

        @JsonSubTypes.Type(value = AssetsWidget.class,            name = "assets"),

        @JsonSubTypes.Type(value = CollectionsWidget.class,       name = "collections"),
        @JsonSubTypes.Type(value = SubCollectionsWidget.class,    name = "subcollections"),

        @JsonSubTypes.Type(value = EditorialsWidget.class,        name = "editorials"),

        @JsonSubTypes.Type(value = BookmarkedWidget.class,        name = "bookmarked"),
        @JsonSubTypes.Type(value = RatedWidget.class,             name = "rated"),
        @JsonSubTypes.Type(value = VisitedWidget.class,           name = "visited"),
        @JsonSubTypes.Type(value = WatchedWidget.class,           name = "watched"),
        @JsonSubTypes.Type(value = PlayedWidget.class,            name = "played"),

        @JsonSubTypes.Type(value = RecommendationsWidget.class,   name = "recommendationCustomer"),

        @JsonSubTypes.Type(value = BannerWidget.class,            name = "banner"),

    })
    @JsonTypeInfo(defaultImpl = UnknownWidget.class, use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "widget_type")
    public static abstract class Widget extends Model {
        public static final long MoreID  = Long.MAX_VALUE;


        // Bound from the JSON key template_mobile; a value outside WidgetTemplate makes Jackson
        // fail unless the mapper is configured otherwise.
        @JsonProperty("template_mobile")
        public WidgetTemplate template;

        @Key
        public String widgetID;

        @Name
        public String title;
        public String tagline;
        public String description;
        public String sort;
        public String dir;
        public String linkAssetType;
        public String linkColor;
        public String linkHighlightColor;
        public String smallImage;
        public String promoImage;
        public String backgroundColor;

        public WidgetCategory widgetCategory;

        public long collectionID;
        public long position;
        public long linkAssetID;
        public long linkCollectionID;
        public boolean showLink;
    }

    public static class UnknownWidget extends Widget {
    }

    public static class BannerWidget extends Widget {
        /**
         * Jackson calls this constructor before setting fields, so banner remains only when the
         * JSON has no template_mobile.
         */
        public BannerWidget() {
            this.template = WidgetTemplate.banner;
        }
        public String adTitle;
        public String adScope;

        /**
         * Read from the JSON key ad_placement_id_ttj.
         */
        @JsonProperty("ad_placement_id_ttj")
        public String adPlacementId;
    }

    public static class AssetsWidget extends Widget {

        public long[] assetIds;

        public Models<Asset> assets;
    }

    public static class CollectionsWidget extends Widget {
        public Models<Collection> collections;
    }

    /**
     * Has the same fields as CollectionsWidget; only the widget_type subcollections tells them
     * apart.
     */
    public static class SubCollectionsWidget extends CollectionsWidget {
    }

    public static class EditorialsWidget extends Widget {
        public Models<Editorial> items;
    }

    /**
     * Not listed as a subtype itself; it only gives its five subclasses the asset fields.
     */
    public static class RelationsWidget extends AssetsWidget {
    }

    public static class BookmarkedWidget extends RelationsWidget {
    }

    public static class RatedWidget extends RelationsWidget {
    }

    public static class VisitedWidget extends RelationsWidget {
    }

    public static class WatchedWidget extends RelationsWidget {
    }

    public static class PlayedWidget extends RelationsWidget {
    }

    /**
     * Chosen for widget_type recommendationCustomer and uses the AssetsWidget fields.
     */
    public static class RecommendationsWidget extends AssetsWidget {
    }

}
