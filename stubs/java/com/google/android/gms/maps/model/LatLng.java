/*
 * Stand-in for Google Play services' LatLng (Play services is a host program on the device, not
 * served here as a working library).
 */
package com.google.android.gms.maps.model;

public class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
