// Stand-in for the Google Cast SDK (a device): a connection to a receiver.
package com.google.android.gms.cast.framework;

public abstract class Session {
    Session() {
    }
}
