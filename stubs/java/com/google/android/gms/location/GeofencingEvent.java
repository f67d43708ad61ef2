/*
 * Stand-in for Google Play services' GeofencingEvent. Play services is a host program on the
 * device, not served here as a working library, and nothing here watches the device's position:
 * a run sends the geofence transition intent itself, as the device would, with these extras:
 *   "com.google.android.gms.location.EXTRA_TRANSITION"          int, e.g. Geofence.GEOFENCE_TRANSITION_ENTER
 *   "com.google.android.gms.location.EXTRA_GEOFENCE_IDS"        String[] or ArrayList<String> of request ids
 *   "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION" android.location.Location (optional)
 *   "com.google.android.gms.location.EXTRA_ERROR_CODE"          int (optional; set means an error event)
 * An intent with neither a transition nor an error code gives null.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofencingEvent {
    private static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    private static final String EXTRA_GEOFENCE_IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_IDS";
    private static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION";
    private static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";

    private final int errorCode;
    private final int geofenceTransition;
    private final Location triggeringLocation;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();

    private GeofencingEvent(Bundle extras) {
        errorCode = extras.getInt(EXTRA_ERROR_CODE, -1);
        geofenceTransition = extras.getInt(EXTRA_TRANSITION, -1);
        triggeringLocation = extras.getParcelable(EXTRA_TRIGGERING_LOCATION);
        Object ids = extras.get(EXTRA_GEOFENCE_IDS);
        List<?> idList = (ids instanceof String[]) ? Arrays.asList((String[]) ids) : (ids instanceof List) ? (List<?>) ids : new ArrayList<>();
        for (Object id : idList)
            triggeringGeofences.add(new Geofence.Builder().setRequestId(String.valueOf(id)).build());
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        Bundle extras = (intent == null) ? null : intent.getExtras();
        if (extras == null || !(extras.containsKey(EXTRA_TRANSITION) || extras.containsKey(EXTRA_ERROR_CODE)))
            return null;
        return new GeofencingEvent(extras);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
