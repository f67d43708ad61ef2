/*
 * Keeps one app-wide manager that replaces the registered geofence with the one described in
 * AppManager's app content. configureGeofence works in two passes: with no connected client it
 * builds and connects a GoogleApiClient, and onConnected then calls configureGeofence again. On
 * the connected pass it removes the geofences registered through the shared PendingIntent, and the
 * removal callback calls addGeofence. addGeofence reads latitude, longitude and radius, builds a
 * request through getGeofencingRequest and registers it. Transitions are delivered to
 * GeofenceTransitionsIntentService.
 */
package com.valvazo.Autowash.utilities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class used to configure a Geofence, e.g. upon boot up of the device.
 */

public class GeofenceConfigurationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static GeofenceConfigurationManager instance = null;
    private GoogleApiClient googleApiClient = null;

    private GeofenceConfigurationManager() {
        Log.i("INFO", "Created Geofence Configuration Manager");
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static GeofenceConfigurationManager getInstance() {
        if (instance == null)
            instance = new GeofenceConfigurationManager();

        return instance;
    }

    public void configureGeofence() {
        Log.i("INFO", "Configure Geofence");
        // A client that exists but is not connected, e.g. after a failed connect, is replaced by a
        // new one in the else branch.
        if (googleApiClient !=null && googleApiClient.isConnected()) {
            Log.i("INFO", "Ready to Remove Existing Geofence");
            // Removal uses the same PendingIntent as addGeofence, so it clears the geofence added
            // by an earlier run.
            PendingResult<Status> removeGeofencesResult = LocationServices.GeofencingApi.removeGeofences(googleApiClient, getGeofenceTransitionPendingIntent());
            removeGeofencesResult.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    Log.i("INFO", "Remove Geofence Request Completed... Success [" + status.isSuccess() + "], Message [" + status.getStatusMessage() + "], Code [" + status.getStatusCode() + "]");
                    // addGeofence runs whether or not the removal succeeded; the outcome is only
                    // logged.
                    addGeofence();
                }
            });
        } else {
            // Not connected yet; configureGeofence() is called again from onConnected()
            googleApiClient = new GoogleApiClient.Builder(AppManager.getInstance())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            googleApiClient.connect();
        }
    }

    private void addGeofence() {
        Log.i("INFO", "Add New Geofence");

        // On Android 6.0 and above, must confirm permission granted before attempting to configure Geofence
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        // These stay null if anything below throws, such as null app content or a missing geofence
        // object, and the check afterwards turns that into an early return.
        String sLatitude = null;
        String sLongitude = null;
        String sRadiusMeters = null;

        try {
            sLatitude = AppManager.getInstance().appContent.getJSONObject("geofence").getString("latitude").toString();
            sLongitude = AppManager.getInstance().appContent.getJSONObject("geofence").getString("longitude").toString();
            sRadiusMeters = AppManager.getInstance().appContent.getJSONObject("geofence").getString("radiusMeters").toString();
            Log.i("INFO", "Got Geofence Data from JSON App Content... Latitude [" + sLatitude + "], Longitude [" + sLongitude + "], Radius Meters [" + sRadiusMeters + "]");
        } catch (Exception e) {
            Log.e("ERROR", "Exception Occurred Getting Geofence Parameters... Message [" + e.getMessage() + "]");
        }

        // getString turns a JSON null into the text null, so that text also counts as no geofence.
        if (sLatitude == null || sLongitude == null || sRadiusMeters == null || sLatitude.equals("null") || sLongitude.equals("null") || sRadiusMeters.equals("null")) {
            Log.i("INFO", "No Geofence Defined by User... Nothing to Monitor...");
            return;
        }

        Log.i("INFO", "Ready to Add New Geofence... Latitude [" + sLatitude + "], Longitude [" + sLongitude + "], Radius Meters [" + sRadiusMeters + "]");

        final GeofencingRequest geofencingRequest = getGeofencingRequest(sLatitude, sLongitude, sRadiusMeters);
        PendingResult<Status> addGeofencesResult = LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequest, getGeofenceTransitionPendingIntent());
        addGeofencesResult.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                Log.i("INFO", "Add Geofence Request Completed... Success [" + status.isSuccess() + "], Message [" + status.getStatusMessage() + "], Code [" + status.getStatusCode() + "]");
                // get(0) is the single geofence built by getGeofencingRequest.
                AppManager.getInstance().sendDebugMessage("Add Geofence Request Completed... Success [" + status.isSuccess() + "], Geofence [" + geofencingRequest.getGeofences().get(0).toString() + "]");
            }
        });
    }

    /**
     * Builds a request holding one circular, non-expiring geofence that fires on entry; e.g.
     * latitude 45.5, longitude -73.6 and radius 100 give request id 45.5--73.6-100 and a radius of
     * 100.0 metres.
     */
    private GeofencingRequest getGeofencingRequest(String sLatitude, String sLongitude, String sRadiusMeters) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // The entry initial trigger reports entry at once if the device is already inside the
        // circle when the geofence is added.
        builder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER);

        List<Geofence> geofencingList = new ArrayList<>();

        // The id is built from the raw strings, so the same text gives the same id on every run.
        String geofenceRequestId = sLatitude + "-" + sLongitude + "-" + sRadiusMeters;
        double latitude = Double.parseDouble(sLatitude);
        double longitude = Double.parseDouble(sLongitude);
        float radiusMeters = Float.parseFloat(sRadiusMeters);

        // Create the Geofence
        Geofence geofence = new Geofence.Builder()
                .setRequestId(geofenceRequestId)
                .setCircularRegion(latitude, longitude, radiusMeters)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
        geofencingList.add(geofence);
        Log.i("INFO", "Creating Geofencing Request... Latitude [" + latitude + "], Longitude [" + longitude + "], Radius Meters [" + radiusMeters + "]");
        // Create the GeofencingRequest
        builder.addGeofences(geofencingList);
        return builder.build();
    } // end getGeofencingRequest

    private PendingIntent getGeofenceTransitionPendingIntent() {
        Intent intent = new Intent(AppManager.getInstance(), GeofenceTransitionsIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call,
        // which lets removeGeofences match what addGeofences registered.
        return PendingIntent.getService(AppManager.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Second pass of configureGeofence; without the permission the client stays connected but no
     * geofence work is done.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i("INFO", "[GeofenceConfigurationManager] Google API Services Connection Success");
        // On Android 6.0 and above, must confirm permission granted before attempting to configure Geofence
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            configureGeofence();
    }

    /**
     * Suspension and failure are only logged; the next configureGeofence call builds a new client
     * if this one is not connected.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("INFO", "[GeofenceConfigurationManager] Google API Services Connection Suspended... Cause [" + cause + "]");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i("INFO", "[GeofenceConfigurationManager] Google API Services Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");
    }
}
