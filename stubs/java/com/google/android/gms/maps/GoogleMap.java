/*
 * Stand-in for Google Play services' GoogleMap (Play services is a host program on the device, not
 * served here as a working library). Nothing is drawn: the map keeps its type, my-location flag,
 * camera and markers.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled = false;
    private CameraUpdate camera;

    GoogleMap() {
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean myLocationEnabled) {
        this.myLocationEnabled = myLocationEnabled;
    }

    public void moveCamera(CameraUpdate cameraUpdate) {
        camera = cameraUpdate;
    }

    public void addMarker(MarkerOptions markerOptions) {
        markers.add(markerOptions);
    }
}
