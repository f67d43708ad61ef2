/*
 * Stand-in for Google Play services' CameraUpdate (Play services is a host program on the device,
 * not served here as a working library): where the camera should look, kept as given.
 */
package com.google.android.gms.maps;

public class CameraUpdate {
    private final String description;

    CameraUpdate(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
