// Stands in for Fabric 1.4.x (io.fabric.sdk.android.Fabric).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Starts kits once per process; the stand-in kits need nothing but to be named in the log.
 */
public class Fabric {
    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                Log.i("Fabric", "Initializing " + kit.getClass().getName());
            }
        }
        return singleton;
    }
}
