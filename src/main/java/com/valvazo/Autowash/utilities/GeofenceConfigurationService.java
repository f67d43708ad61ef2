/*
 * Carries out the same geofence replacement as GeofenceConfigurationManager, but inside an
 * IntentService whose worker thread waits until the work ends. onHandleIntent builds a
 * GoogleApiClient, connects it with blockingConnect and then waits on a latch. onConnected removes
 * the geofences tied to the shared PendingIntent, and the removal callback calls addGeofence,
 * which reads the geofence from AppManager's app content and registers it. Each path that ends the
 * work counts the latch down and releases the worker, after which onDestroy disconnects the
 * client.
 */
package com.valvazo.Autowash.utilities;

import android.Manifest;
import android.app.IntentService;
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
import java.util.concurrent.CountDownLatch;

public class GeofenceConfigurationService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient googleApiClient;
    /**
     * Volatile because the worker thread creates it while the connection and result callbacks,
     * which run on the main looper, count it down.
     */
    private volatile CountDownLatch configurationDone;

    public GeofenceConfigurationService() {
        super(GeofenceConfigurationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("INFO", "Geofence Configuration Service Started...");
        // A fresh latch with count 1 for each intent, so a single countDown releases the wait
        // below.
        configurationDone = new CountDownLatch(1);
        googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // This blocking call must stay off the main thread, and onHandleIntent runs on the worker
        // thread. The result arrives through onConnected or onConnectionFailed. Once connected, the
        // worker waits until the geofence work ends so the client stays connected meanwhile.
        if (googleApiClient.blockingConnect().isSuccess()) {
            try {
                // Released by whichever path ends the work: missing permission, client not
                // connected, no geofence data, the add result, or a connection failure.
                configurationDone.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns, letting the service shut down.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.i("INFO", "Geofence Configuration Service Destroyed...");
        // onDestroy comes after onHandleIntent returns, so the client stays connected while the
        // worker waits and is disconnected only here.
        if (googleApiClient.isConnected())
            googleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i("INFO", "Google API Services Connection Success");
        // On Android 6.0 and above, must confirm permission granted before attempting to configure Geofence
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            configurationDone.countDown();
            return;
        }

        Log.i("INFO", "Ready to Remove Existing Geofence");
        // If the client dropped before this point, the latch is released here, since the worker
        // would otherwise keep waiting.
        if (googleApiClient.isConnected()) {
            PendingResult<Status> removeGeofencesResult = LocationServices.GeofencingApi.removeGeofences(googleApiClient, getGeofenceTransitionPendingIntent());
            // The latch is counted down later by addGeofence rather than here, so the client stays
            // connected until the add result arrives.
            removeGeofencesResult.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    Log.i("INFO", "Remove Geofence Request Completed... Success [" + status.isSuccess() + "], Message [" + status.getStatusMessage() + "], Code [" + status.getStatusCode() + "]");
                    addGeofence();
                }
            });
        } else {
            configurationDone.countDown();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("INFO", "Google API Services Connection Suspended... Cause [" + cause + "]");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i("INFO", "Google API Services Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");
        // A reconnection after a suspension can fail too; the worker then stops waiting.
        configurationDone.countDown();
    }

    private void addGeofence() {
        Log.i("INFO", "Add New Geofence");
        // On Android 6.0 and above, must confirm permission granted before attempting to configure Geofence
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            configurationDone.countDown();
            return;
        }

        String sLatitude = null;
        String sLongitude = null;
        String sRadiusMeters = null;

        try {
            // Any exception here, such as null app content or a missing key, leaves the strings
            // null and leads to the early return below.
            sLatitude = AppManager.getInstance().appContent.getJSONObject("geofence").getString("latitude").toString();
            sLongitude = AppManager.getInstance().appContent.getJSONObject("geofence").getString("longitude").toString();
            sRadiusMeters = AppManager.getInstance().appContent.getJSONObject("geofence").getString("radiusMeters").toString();
            Log.i("INFO", "Got Geofence Data from JSON App Content... Latitude [" + sLatitude + "], Longitude [" + sLongitude + "], Radius Meters [" + sRadiusMeters + "]");
        } catch (Exception e) {
            Log.e("ERROR", "Exception Occurred Getting Geofence Parameters... Message [" + e.getMessage() + "]");
        }

        // A JSON null read through getString comes back as the text null, which also counts as no
        // geofence.
        if (sLatitude == null || sLongitude == null || sRadiusMeters == null || sLatitude.equals("null") || sLongitude.equals("null") || sRadiusMeters.equals("null")) {
            Log.i("INFO", "No Geofence Defined by User... Nothing to Monitor...");
            configurationDone.countDown();
            return;
        }

        Log.i("INFO", "Ready to Add New Geofence... Latitude [" + sLatitude + "], Longitude [" + sLongitude + "], Radius Meters [" + sRadiusMeters + "]");

        final GeofencingRequest geofencingRequest = getGeofencingRequest(sLatitude, sLongitude, sRadiusMeters);
        PendingResult<Status> addGeofencesResult = LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequest, getGeofenceTransitionPendingIntent());
        addGeofencesResult.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                Log.i("INFO", "Add Geofence Request Completed... Success [" + status.isSuccess() + "], Message [" + status.getStatusMessage() + "], Code [" + status.getStatusCode() + "]");
                AppManager.getInstance().sendDebugMessage("Add Geofence Request Completed... Success [" + status.isSuccess() + "], Geofence [" + geofencingRequest.getGeofences().get(0).toString() + "]");
                // Counted down after the add result, successful or not, so the worker returns only
                // once the registration has been answered.
                configurationDone.countDown();
            }
        });
    }

    /**
     * Same construction as in GeofenceConfigurationManager: one circular entry geofence with no
     * expiry and an id made of the three strings, e.g. 45.5, -73.6 and 100 give 45.5--73.6-100.
     */
    private GeofencingRequest getGeofencingRequest(String sLatitude, String sLongitude, String sRadiusMeters) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER);

        List<Geofence> geofencingList = new ArrayList<>();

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
        Intent intent = new Intent(getApplicationContext(), GeofenceTransitionsIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent for both removal and
        // addition, matching the one GeofenceConfigurationManager builds, so removeGeofences also
        // clears a geofence that class added.
        return PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
