/*
 * Stand-in for Google Play services' LatLngBounds (Play services is a host program on the device,
 * not served here as a working library).
 */
package com.google.android.gms.maps.model;

public class LatLngBounds {
    private final LatLng southwest;
    private final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    @Override
    public String toString() {
        return "LatLngBounds[southwest=" + southwest + ", northeast=" + northeast + "]";
    }
}
