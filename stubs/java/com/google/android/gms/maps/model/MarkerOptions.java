/*
 * Stand-in for Google Play services' MarkerOptions (Play services is a host program on the device,
 * not served here as a working library): a marker's place and title, kept by the GoogleMap.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {
    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    @Override
    public String toString() {
        return "Marker[title=" + title + ", position=" + position + "]";
    }
}
