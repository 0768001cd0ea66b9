// Stand-in for Fabric (io.fabric.sdk.android:fabric): a kit; kits here do nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
