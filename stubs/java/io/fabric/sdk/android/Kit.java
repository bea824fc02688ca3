// Stand-in for Fabric and Crashlytics, a crash reporting service, which no registry serves here (see README.md).
package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (a crash reporting service, not rebuilt): a kit that Fabric starts.
 */
public abstract class Kit {
    public String getIdentifier() {
        return getClass().getName();
    }
}
