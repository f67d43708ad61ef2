/*
 * Stand-in for Google Play services' map UiSettings (Play services is a host program on the
 * device, not served here as a working library). Nothing is drawn; the settings are only kept.
 */
package com.google.android.gms.maps;

public class UiSettings {
    private boolean compassEnabled;
    private boolean mapToolbarEnabled;
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
