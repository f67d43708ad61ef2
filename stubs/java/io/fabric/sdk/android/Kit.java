/*
 * Stand-in for Fabric's Kit (Fabric/Crashlytics is a crash-report service that can't run here):
 * a service handed to Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
