/*
 * Maps an image size to a set of type-to-URL entries; get walks both levels and getURI parses the
 * URL it finds into a Uri.
 */
package com.elvivia.app.models;

import android.net.Uri;

import com.peldelio.framework.models.KeyValueModel;
import com.peldelio.framework.models.StringKeyStringValueModels;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public class Images extends HashMap<String,StringKeyStringValueModels> {

    /**
     * Overloads rather than overrides HashMap.get; returns null if either level is missing, else
     * the entry's name.
     */
    public String get(String size, String type) {

        StringKeyStringValueModels modelList = this.get(size);
        if (modelList == null) return null;

        KeyValueModel<String, String> kv = modelList.getById(type);
        if (kv == null) return null;

        return kv.name;
    }


    public Uri getURI(String size, String type) {

        String value = this.get(size,type);

        // StringUtils.isEmpty covers both null and the empty string.
        if (StringUtils.isEmpty(value)) {
            return null;
        }

        return Uri.parse(value);
    }

}
