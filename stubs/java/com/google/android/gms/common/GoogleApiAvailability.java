/*
 * Stand-in for Google Play services' GoogleApiAvailability (Play services is a host program on the
 * device, not served here as a working library). The stand-ins are always there, so the answer is
 * 0, "available".
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
