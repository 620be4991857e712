// Stand-in for Fabric (a crash-report service): base of the kits.
package io.fabric.sdk.android;

public abstract class Kit {
}
