/*
 * Holds app configuration for the config endpoint: an analytics tracking code and version fields,
 * each nested first by service and then by platform, with only android present.
 */
package com.elvivia.app.models;

import com.peldelio.framework.Model;

@SuppressWarnings("unused")
public class Config extends Model {

    public static final String APIEntity            = "config";


    public GoogleAnalytics googleAnalytics;

    public AppVersions appVersion;


    public static class GoogleAnalytics {

        public TrackingCodes trackingCodes;


        public static class TrackingCodes {

            public String android;

        }

    }


    public static class AppVersions {

        public AppVersion android;


        /**
         * Versions are kept as strings, so any comparison is left to the caller.
         */
        public static class AppVersion {

            public String currentProductiveVersion;

            public String forceMinimumOsVersion;

            public String forceVersion;

        }

    }

}
