// Stand-in for the AppNexus SDK (an ad service): a native ad (never produced here).
package com.appnexus.opensdk;

public interface NativeAdResponse {
}
