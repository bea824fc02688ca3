// Stand-in for Fabric and Crashlytics, a crash reporting service, which no registry serves here (see README.md).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (a crash reporting service, not rebuilt): the kit SplashActivity hands
 * to Fabric.
 */
public class Crashlytics extends Kit {
}
