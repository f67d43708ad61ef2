/*
 * Stand-in for Google Play services' LocationServices. Play services is a host program on the
 * device, not served here as a working library. GeofencingApi keeps the fences in memory, keyed by
 * the PendingIntent they were added with, and answers success; nothing watches the device's
 * position, so a run sends the transition intent itself (see GeofencingEvent).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationServices {
    public static final Api<?> API = new Api<Object>();

    public static final GeofencingApi GeofencingApi = new GeofencingApi() {
        private final Map<PendingIntent, List<Geofence>> geofences = new HashMap<>();

        @Override
        public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
            List<Geofence> list = geofences.get(pendingIntent);
            if (list == null) {
                list = new ArrayList<>();
                geofences.put(pendingIntent, list);
            }
            list.addAll(request.getGeofences());
            return new PendingResult<>(new Status(0, null));
        }

        @Override
        public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            geofences.remove(pendingIntent);
            return new PendingResult<>(new Status(0, null));
        }
    };
}
