// Stand-in for the AppNexus SDK (an ad service): why an ad request failed.
package com.appnexus.opensdk;

public enum ResultCode {
    INVALID_REQUEST
}
