/*
 * Holds a license type and the templates that offer one default Video.
 */
package com.elvivia.app.models;

import com.peldelio.framework.Model;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
public class Videos extends Model {

    public static final String APIEntity  = "videos";


    public static class Templates {

        /**
         * default is a Java keyword, so the field needs another name and this mapping to the JSON
         * key.
         */
        @JsonProperty("default")
        public Video defaultVideo;

    }


    public String licenseType;

    public Templates templates;

}
