/*
 * Holds one gallery image keyed by position; getURI looks up the URL for a size and parses it into
 * an Android Uri.
 */
package com.elvivia.app.models;

import android.net.Uri;

import com.peldelio.framework.Model;
import com.peldelio.framework.models.KeyValueModel;
import com.peldelio.framework.models.StringKeyStringValueModels;

import org.apache.commons.lang3.StringUtils;

public class GalleryImage extends Model {
    @Key
    public long position;

    @Name
    public String name;

    public StringKeyStringValueModels images;

    /**
     * Returns null when the size is missing or its URL is null or empty; images itself is used
     * without a null check.
     */
    public Uri getURI (String size) {

        KeyValueModel<String, String> kv = images.getById(size);
        if (kv == null) {
            return null;
        }
        // The URL sits in the key-value model's name field.
        if (StringUtils.isEmpty(kv.name)) {
            return null;
        }
        return Uri.parse(kv.name);
    }
}
