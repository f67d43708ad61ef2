/*
 * Handles geofence transition intents from the Google Play location services: it decodes the
 * event, reports it, and on an enter transition posts a request to a web service. onHandleIntent
 * runs on the IntentService worker thread and passes control to requestGeoNotification. That
 * method reads the device and location ids from the app's shared preferences and queues a Volley
 * request on the queue held by AppManager. The reply is only logged.
 */
package com.valvazo.Autowash.utilities;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GeofenceTransitionsIntentService extends IntentService {

    public GeofenceTransitionsIntentService() {
        super(GeofenceTransitionsIntentService.class.getSimpleName());
    }

	@Override
    protected void onHandleIntent(Intent intent) {
		
		Log.i("INFO", "Geofence Intent Service Was Triggered!");
		
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
		
		// The debug message goes out before the error check, so an event that has an error still
		// reports its state here, as long as it has a triggering location and a first triggering
		// geofence.
		if ((geofencingEvent != null) && (geofencingEvent.getTriggeringLocation() != null) && (geofencingEvent.getTriggeringGeofences().get(0) != null)) {
			AppManager.getInstance().sendDebugMessage("Geofence Intent Servive Was Triggered!\nError [" + geofencingEvent.hasError() + "]\nTriggering Location [" + geofencingEvent.getTriggeringLocation().toString() + "]\nTransition [" + geofencingEvent.getGeofenceTransition() + "]\nTriggering Geofence [" + geofencingEvent.getTriggeringGeofences().get(0).toString() + "]");
		}

    	// A null or failed event is logged with its error code, or "none" when there is no event,
    	// and no request is sent.
    	if ((null == geofencingEvent) || (geofencingEvent.hasError())) {
    		Log.e("ERROR", "Geofencing Event Error Code [" + ((null == geofencingEvent) ? "none" : String.valueOf(geofencingEvent.getErrorCode())) + "]");
    		return;
    	}
    	
        // Only enter transitions send the request; exit and dwell events end here with no effect.
        if ((geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) && (null != geofencingEvent.getTriggeringLocation())) {
        	Log.i("INFO", "Entered Geofence at Location [" + geofencingEvent.getTriggeringLocation().toString() + "]");
        	requestGeoNotification();
        }
        
	}
	
	private void requestGeoNotification() {
		
		Log.i("INFO", "Send Request to Geo Notification Service");
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String strDeviceId = sharedPreferences.getString("com.valvazo.Autowash.KEY_DEVICE_ID", "");
		String strLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
		
		String strUrl = "https://api.example/ws/mobile/requestgeonotification.php";
		Map<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("appid", "YOUR_APP_ID");
		mapParams.put("deviceid", strDeviceId);
		mapParams.put("locationid", strLocationId);

		Response.Listener<JSONObject> jsonSuccessListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Request Geo Notification) = [" + response.toString() + "]");
			}

		};

		Response.ErrorListener jsonErrorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Request Geo Notification)... Error Message [" + error.getMessage() + "]");
			}

		};

		// The JSON body is non-null, so this Volley constructor sends the request as a POST whose
		// body is the three parameters as a JSON object.
		JsonObjectRequest clientRequest = new JsonObjectRequest(strUrl, new JSONObject(mapParams), jsonSuccessListener, jsonErrorListener);
		// Caching is turned off so that each enter transition reaches the server instead of being
		// answered from a cached reply.
		clientRequest.setShouldCache(false);

		// The queue runs the request asynchronously, and this method returns before either
		// listener fires, so the log below records only that the call was made.
		AppManager.getInstance().httpRequestQueue.add(clientRequest);

		Log.i("INFO", "Invoked Web Service at URL [" + strUrl + "], Post Parameters [" + mapParams.toString() + "]");
		
	}

}
