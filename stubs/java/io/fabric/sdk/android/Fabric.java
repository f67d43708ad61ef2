/*
 * Stand-in for Fabric (Fabric/Crashlytics is a crash-report service that can't run here): starting
 * its kits does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
