/*
 * Starts beacon monitoring in the background and reports each beacon region the device enters to a
 * web service. onHandleIntent checks the location permission and leaves a single parser in place.
 * It then either binds an InternalBeaconConsumer, whose onBeaconServiceConnect calls
 * startMonitoringBeacons, or calls startMonitoringBeacons directly when a consumer is already
 * bound. startMonitoringBeacons replaces the monitored regions with one region per complete entry
 * of AppManager's app content and installs a BeaconMonitorNotifier, whose entry callback posts the
 * region's identifiers through requestBeaconNotification. The beaconManager field is set in
 * onHandleIntent and must be set before the other methods use it.
 */
package com.valvazo.Autowash.utilities;

import android.Manifest;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconManagerService extends IntentService {
    private BeaconManager beaconManager = null;
    private BeaconConsumer beaconConsumer = null;

    public BeaconManagerService() {
        super(BeaconManagerService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent serviceIntent) {
        // getDefaultAdapter returns null on devices without Bluetooth, hence the null check in the
        // log; the adapter state gates nothing below.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.i("INFO", "Beacon Manager Service Invoked... Bluetooth Enabled [" + (bluetoothAdapter == null ? false : bluetoothAdapter.isEnabled()) + "]");
        // On Android 6.0 and above, must confirm permission granted before attempting to configure Bluetooth
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.i("INFO", "Beacon Manager Service Being Started...");

            // getInstanceForApplication hands back the one manager for the app, so the parser and
            // region changes made here affect every user of it.
            beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());

            // Clear the various beacon parsers, and add only the iBeacon parser that we use
            beaconManager.getBeaconParsers().clear();
            // With only this layout left, advertisements in other formats are not parsed and so
            // cannot match a monitored region.
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

            // When a consumer is already bound the scan service is connected, so monitoring is
            // reconfigured at once; otherwise it starts only after the bind completes and
            // onBeaconServiceConnect fires.
            if (!beaconManager.isAnyConsumerBound()) {
                Log.i("INFO", "Bind to Beacon Monitoring Service...");
                beaconConsumer = new InternalBeaconConsumer();
                beaconManager.bind(beaconConsumer);
            }
            else {
                startMonitoringBeacons();
            }
        }
    } // end onHandleIntent

    /**
     * Can run once per service invocation, from onBeaconServiceConnect or straight from
     * onHandleIntent, so it first undoes what an earlier run set up.
     */
    private void startMonitoringBeacons() {
        Log.i("INFO", "Start Monitoring Beacons...");

        try {
            // Together with the 4000 ms gap below, one background cycle lasts about 1100 + 4000 =
            // 5100 ms.
            beaconManager.setBackgroundScanPeriod(1100L); // how long, in milliseconds, to scan (stay awake) for nearby beacons
            beaconManager.setBackgroundBetweenScanPeriod(4000L); // how long, in milliseconds, BETWEEN beacon scans
            // Pushes the new periods to the running scan service; this is the call that can throw
            // RemoteException.
            beaconManager.updateScanPeriods();

            // First remove any existing monitored regions
            for (Region region : beaconManager.getMonitoredRegions()) {
                Log.i("INFO", "Removing Existing Monitored Beacon Region [" + region.toString() + "]");
                beaconManager.stopMonitoringBeaconsInRegion(region);
            }

            // Clearing the notifiers before adding one keeps a single BeaconMonitorNotifier after
            // repeated runs, so an entry event sends one request.
            beaconManager.removeAllMonitorNotifiers();
            beaconManager.addMonitorNotifier(new BeaconMonitorNotifier());

            // If we have the full app content (saved to AppManager.appContent), try to parse Beacon info for monitoring
            if (AppManager.getInstance().appContent != null) {
                // getJSONArray throws JSONException when the key is absent; the catch below logs
                // it and no region is added.
                JSONArray beacons = AppManager.getInstance().appContent.getJSONArray("beacons");
                for (int i=0; i<beacons.length(); i++) {
                    // If an entry is not an object, getJSONObject throws and the loop stops,
                    // leaving the regions added for earlier entries monitored.
                    JSONObject beaconJSON = beacons.getJSONObject(i);

                    // optString gives an empty string for a missing key, which the check below
                    // treats as an absent identifier.
                    String sUUID = beaconJSON.optString("uuid");
                    String sMajor = beaconJSON.optString("major");
                    String sMinor = beaconJSON.optString("minor");

                    // All three (3) Identifiers must be present to begin monitoring
                    if (!sUUID.isEmpty() && !sMajor.isEmpty() && !sMinor.isEmpty()) {
                        Log.i("INFO", "Adding Beacon for Monitoring... UUID [" + sUUID + "], Major [" + sMajor + "], Minor [" + sMinor + "]");

                        // Region name built from the three identifiers, e.g. uuid U, major 1 and
                        // minor 2 give U_1_2.
                        String sBeaconIdentifier = sUUID + "_" + sMajor + "_" + sMinor;
                        Region region = new Region(sBeaconIdentifier, Identifier.parse(sUUID), Identifier.parse(sMajor), Identifier.parse(sMinor));

                        beaconManager.startMonitoringBeaconsInRegion(region);

                        // Background mode is switched on only if nothing has set it yet, so a mode
                        // chosen elsewhere is left as it is.
                        if (beaconManager.isBackgroundModeUninitialized())
                            beaconManager.setBackgroundMode(true);
                    } // end if valid Beacon identifiers
                } // end for each Beacon configuration
            }

        } catch (RemoteException | JSONException e) {
            // Errors are only logged and the service does not retry.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    } // end startMonitoringBeacons()

    /**
     * Starts and binds through AppManager's application context instead of this IntentService,
     * which stops itself once onHandleIntent returns.
     */
    class InternalBeaconConsumer implements BeaconConsumer {
        private Intent serviceIntent;

        @Override
        public void onBeaconServiceConnect() {
            Log.i("INFO", "Connected to Beacon Monitoring Service...");
            startMonitoringBeacons();
        }

        @Override
        public Context getApplicationContext() {
            return AppManager.getInstance().getApplicationContext();
        }

        @Override
        public void unbindService(ServiceConnection serviceConnection) {
            Log.i("INFO", "Unbind Service [BeaconConsumer]...");
            AppManager.getInstance().getApplicationContext().unbindService(serviceConnection);
            AppManager.getInstance().getApplicationContext().stopService(serviceIntent);
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
            Log.i("INFO", "Bind Service [BeaconConsumer]...");
            serviceIntent = intent; // we need to remember this "Intent" so that we can later stop this service
            // Starting before binding keeps the scan service running past the unbind until
            // unbindService stops it with the saved intent.
            AppManager.getInstance().getApplicationContext().startService(intent);
            return AppManager.getInstance().getApplicationContext().bindService(intent, serviceConnection, i);
        }
    } // end class InternalBeaconConsumer

    class BeaconMonitorNotifier implements MonitorNotifier {
        @Override
        public void didEnterRegion(Region region) {
            Log.i("INFO", "Beacon Monitor... Did Enter Region [" + region.toString() + "]");
            // Regions added by startMonitoringBeacons carry all three identifiers, so these are
            // the identifiers of the entry that matched, in Identifier's text form.
            String sUUID = region.getId1().toString();
            String sMajor = region.getId2().toString();
            String sMinor = region.getId3().toString();

            requestBeaconNotification(sUUID, sMajor, sMinor);
        }

        /**
         * Exit and state changes are only logged; no request is sent for them.
         */
        @Override
        public void didExitRegion(Region region) {
            Log.i("INFO", "Beacon Monitor... Did Exit Region [" + region.toString() + "]");
        }

        @Override
        public void didDetermineStateForRegion(int i, Region region) {
            Log.i("INFO", "Beacon Monitor... Did Determine State [" + i + "] for Region [" + region.toString() + "]");
        }
    } // end class BeaconMonitorNotifier

    /**
     * Sends one request per region entry; the reply is only logged.
     */
    private void requestBeaconNotification(String sUUID, String sMajor, String sMinor) {
        Log.i("INFO", "Send Request to Beacon Notification Service... UUID [" + sUUID + "], Major [" + sMajor + "], Minor [" + sMinor + "]");

        String sWebServiceUrl = "https://api.company.example/ws/mobile/requestbeaconnotification.php";
        Map<String, String> postParams = new HashMap<>();

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both ids default to an empty string when never stored and are sent that way.
        String deviceId = prefs.getString("com.valvazo.Autowash.KEY_DEVICE_ID", "");
        String locationId = prefs.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        postParams.put("appid", "YOUR_APP_ID");
        postParams.put("deviceid", deviceId);
        postParams.put("uuid", sUUID);
        postParams.put("major", sMajor);
        postParams.put("minor", sMinor);
        postParams.put("locationid", locationId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Request Beacon Notification) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Request Beacon Notification)... Error Message [" + error.getMessage() + "]");
            }
        };

        // With a non-null body this Volley constructor issues a POST that carries the map as a
        // JSON object.
        JsonObjectRequest httpRequest = new JsonObjectRequest(sWebServiceUrl, new JSONObject(postParams), listener, errorListener);
        httpRequest.setShouldCache(false);
        // The queue belongs to AppManager, so the request completes independently of this
        // service's lifetime.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceUrl + "], Post Parameters [" + postParams.toString() + "]");
    } // end requestBeaconNotification
}
