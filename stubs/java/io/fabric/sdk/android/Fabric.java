// Stand-in for Fabric and Crashlytics, a crash reporting service, which no registry serves here (see README.md).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric (a crash reporting service, not rebuilt): Fabric.with starts the built kits
 * by logging them, so that SplashActivity runs; nothing is reported anywhere.
 */
public class Fabric {
    private final Kit[] kits;
    private final boolean debuggable;

    private Fabric(Kit[] kits, boolean debuggable) {
        this.kits = kits;
        this.debuggable = debuggable;
    }

    public static Fabric with(Fabric fabric) {
        for (Kit kit : fabric.kits)
            Log.i("Fabric", "started " + kit.getIdentifier() + (fabric.debuggable ? " (debuggable)" : ""));
        return fabric;
    }

    public static class Builder {
        private Kit[] kits = new Kit[0];
        private boolean debuggable;

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, debuggable);
        }
    }
}
