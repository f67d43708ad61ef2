/*
 * Stand-in for Google Play services' ResultCallback (Play services is a host program on the device,
 * not served here as a working library).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
