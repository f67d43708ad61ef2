/*
 * Stand-in for Google Play services' OnMapReadyCallback (Play services is a host program on the
 * device, not served here as a working library).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
