// Stand-in for the Google Cast SDK (a device): extra session types (none here).
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
