// Stand-in for Google Play services (a device's services): names of status codes.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static String getStatusCodeString(int statusCode) {
        return statusCode == 0 ? "SUCCESS" : "unknown status code: " + statusCode;
    }
}
