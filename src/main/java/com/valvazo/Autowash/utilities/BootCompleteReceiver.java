/*
 * On device boot, reconfigures the geofence on a background thread and starts BeaconManagerService
 * from the application context.
 */
package com.valvazo.Autowash.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

public class BootCompleteReceiver extends BroadcastReceiver {
    public BootCompleteReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("INFO", "Device Reboot Broadcast Received!");

        final Context applicationContext = context.getApplicationContext();

        // configureGeofence runs on AsyncTask's shared executor, off the main thread, so onReceive
        // returns at once.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                GeofenceConfigurationManager.getInstance().configureGeofence();
            }
        });

        // Starting a service from the background can throw IllegalStateException on newer Android
        // versions; it is logged and the geofence work goes ahead regardless.
        try {
            applicationContext.startService(new Intent(applicationContext, BeaconManagerService.class));
        } catch (IllegalStateException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }
}
