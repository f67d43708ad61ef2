/*
 * Stand-in for Google Play services' CameraUpdateFactory (Play services is a host program on the
 * device, not served here as a working library).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate("CameraUpdate[bounds=" + bounds + ", padding=" + padding + "]");
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate("CameraUpdate[" + cameraPosition + "]");
    }
}
