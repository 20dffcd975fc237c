// Stand-in for io.fabric.sdk.android.Fabric of the retired Fabric SDK (no registry serves it).
// with() records that the kits were started; isInitialized() tells whether that happened.
// Only the members the SDK calls.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static volatile Kit[] kits;

    public static boolean isInitialized() {
        return kits != null;
    }

    /**
     * Unlike Fabric's with(), this starts no kit and returns nothing.
     */
    public static void with(Context context, Kit... started) {
        kits = started;
    }
}
