package com.elvivia.app;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
    public final static String APPLICATION_ID = "com.elvivia.app";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "mobileProduction";
    public final static int VERSION_CODE = 10100079;
    public final static String VERSION_NAME = "1.1.0 Build 79";
    public final static String FLAVOR_environment = "production";
    public final static String FLAVOR_platform = "mobile";
    public final static String API_BASEURL = "https://www.streaming-service.example/api/rest/v1";
    public final static Boolean API_APPNEXUS_TEST = false;
    public final static Boolean API_VAST_TEST = false;
    public final static String API_VAST_BASEURL = "https://secure.adnxs.com/ptv";
    public final static boolean UPDATE_ENABLED = false;
    public final static String UPDATE_BUCKET = "";
    public final static String WEB_BASEURL = "https://www.streaming-service.example";
    public final static String CAST_RECEIVER_APPLICATION_ID = "CAST_RECEIVER_APP_ID";
    public final static String PROJECT = "elvivia";
}
