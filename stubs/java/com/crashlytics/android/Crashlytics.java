/*
 * Stand-in for Crashlytics (Fabric/Crashlytics is a crash-report service that can't run here): a
 * Fabric kit that does nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
