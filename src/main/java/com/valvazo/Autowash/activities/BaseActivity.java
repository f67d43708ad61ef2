package com.valvazo.Autowash.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.BeaconManagerService;
import com.valvazo.Autowash.utilities.GeofenceConfigurationManager;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {



    // ==================
    // Activity Lifecycle Methods
    // ==================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside BaseActivity onCreate... savedInstanceState is null [" + (savedInstanceState == null) + "]");

    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i("INFO", "Inside BaseActivity onStart...");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.i("INFO", "Inside BaseActivity onPause...");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.i("INFO", "Inside BaseActivity onRestart...");

        // Invoke applicationDidBecomeActive() with source SOURCE_RESTART
        applicationDidBecomeActive("com.valvazo.Autowash.SOURCE_RESTART");

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("INFO", "Inside BaseActivity onResume...");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.i("INFO", "Inside BaseActivity onSaveInstanceState...");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.i("INFO", "Inside BaseActivity onRestoreInstanceState...");
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.i("INFO", "Inside BaseActivity onStop...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i("INFO", "Inside BaseActivity onDestroy...");
    }



    // ==================
    // Miscellaneous Methods
    // ==================

    public void applicationDidBecomeActive(String source) {

        Log.i("INFO", "Application Did Become Active... Source [" + source + "]");

        // Check for Internet connection
        if (isInternetActive()) {

            // Get app content from the web service
            getAppContent(source);

            // Get menu items from the web service
            getMenuItems(source);

            // Get push notification history from the web service
            getPushNotificationHistory();

            // Check if the user's device ID is present in SharedPreferences
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String deviceId = sharedPreferences.getString("com.valvazo.Autowash.KEY_DEVICE_ID", null);
            if (deviceId == null) {

                // Create an app user device
                createAppUserDevice();

            } else {

                Log.i("INFO", "Loaded Device ID [" + deviceId + "]");

                // Log access attempt
                logAccess();

            }

            // Notify listeners that the application did become active
            Intent intent = new Intent();
            intent.setAction("com.valvazo.Autowash.APPLICATION_DID_BECOME_ACTIVE");
            sendBroadcast(intent);

        } else {

            // Set up a dialog box explaining that Internet is disconnected, and app function is disabled
            AlertDialog alertDialog = new AlertDialog.Builder(BaseActivity.this).create();
            alertDialog.setTitle("No Internet Connection");
            alertDialog.setMessage("This app requires an active Internet connection to function. Please try again once your connection is restored.");
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            alertDialog.show();

        }

    }

    public boolean isInternetActive() {

        // Declare a return variable
        boolean isInternetActive;

        // Get a handle to the global ConnectivityManager instance
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get active network information
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Check if there's an active Internet connection
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            isInternetActive = true;
        } else {
            isInternetActive = false;
        }

        // Log
        Log.i("INFO", "Internet Active [" + isInternetActive + "]");

        // Return
        return isInternetActive;

    }

    public boolean isValidEmail(String emailAddress) {
        Log.i("INFO", "Checking for Email Validity [" + emailAddress + "]");

        Pattern pattern = android.util.Patterns.EMAIL_ADDRESS;
        return pattern.matcher(emailAddress).matches();
    }

    private String generateHashHMAC(String blueprint, String key) {

        Log.i("INFO", "Generate Hash HMAC... Blueprint [" + blueprint + "]");

        String hash = "";
        try {
            Mac hmacSHA256 = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), hmacSHA256.getAlgorithm());
            hmacSHA256.init(secretKeySpec);

            hash = Base64.encodeToString(hmacSHA256.doFinal(blueprint.getBytes("UTF-8")), Base64.NO_WRAP);

            Log.i("INFO", "Generated Hash HMAC [" + hash + "]");

        }
        catch (Exception e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // Return
        return hash;

    }



    // ==================
    // Web Service Invocation Methods
    // ==================

    public void createAppUserDevice() {

        Log.i("INFO", "Create App User Device...");

        final String webServiceURL = "https://www.app-backend.example/ws/mobile/createappuserdevice.php";
        Map<String, String> webServicePostParameters = new HashMap<String, String>();
        webServicePostParameters.put("appid", "YOUR_APP_ID");
        webServicePostParameters.put("ostype", "android");
        webServicePostParameters.put("osversion", Build.VERSION.RELEASE);
        webServicePostParameters.put("appversion", "2.0");
        webServicePostParameters.put("devicemodel", Build.MANUFACTURER + " " + Build.MODEL);

        // Success callback to the web service
        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Create App User Device) = [" + response.toString() + "]");

                try {

                    // Check error message from JSON response
                    boolean isError = response.getBoolean("error");
                    if (isError) {

                        Log.i("INFO", "Error Creating App User Device...");

                    } else {

                        // Get device ID from JSON response
                        String deviceID = response.getString("deviceId");
                        Log.i("INFO", "Got Device ID [" + deviceID + "]");

                        // Save new device ID to SharedPreferences
                        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor spEditor = sharedPreferences.edit();
                        spEditor.putString("com.valvazo.Autowash.KEY_DEVICE_ID", deviceID);
                        spEditor.commit();

                        // OneSignal - Save deviceId as OneSignal user tag
                        JSONObject tags = new JSONObject();
                        tags.put("deviceId", deviceID);
                        OneSignal.sendTags(tags);

                        // Save device token-player ID pair (if present in SharedPreferences) to the server
                        String currentDeviceToken = sharedPreferences.getString("com.valvazo.Autowash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", "");
                        String currentPlayerId = sharedPreferences.getString("com.valvazo.Autowash.KEY_ONESIGNAL_PLAYER_ID", "");
                        if ((!currentDeviceToken.equals("")) && (!currentPlayerId.equals(""))) {
                            AppManager.getInstance().saveDeviceTokenPlayerId(currentDeviceToken, currentPlayerId);
                        }

                    }

                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Create App User Device)... Message [" + e.getMessage() + "]");
                }

            }
        };

        // Error callback from the web service
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Create App User Device)... Error Message [" + error.getMessage() + "]");

            }
        };

        // Build an HTTP POST request
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceURL, new JSONObject(webServicePostParameters), webServiceResponseListener, webServiceErrorListener);

        // Set cache entry to false
        httpRequest.setShouldCache(false);

        // Add the request to the request queue to invoke the web service
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + webServicePostParameters.toString() + "]");

    }

    public void getAppContent(final String source) {

        Log.i("INFO", "Get App Content... Source [" + source + "]");

        // Populate necessary parameters
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String deviceID = sharedPreferences.getString("com.valvazo.Autowash.KEY_DEVICE_ID", "");
        final String locationID = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Build the web service URL
        final String webServiceURL = "https://www.app-backend.example/ws/mobile/getappcontent.php?appid=YOUR_APP_ID&email=" + Uri.encode(email) + "&deviceid=" + deviceID + "&locationid=" + locationID;

        // Success callback from the web service
        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get App Content) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                // Save responses to the AppManager singleton
                AppManager.getInstance().appContent = response;

                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor spEditor = sharedPreferences.edit();

                try {

                    // User has exactly one location and no saved locationId yet
                    if ((AppManager.getInstance().appContent.getJSONArray("locations").length() == 1) && (locationID.equals(""))) {

                        JSONArray jsonLocations = AppManager.getInstance().appContent.getJSONArray("locations");
                        for (int i=0; i<jsonLocations.length(); i++) {

                            // Get the first non-empty locationId element
                            String newLocationId = jsonLocations.getJSONObject(i).optString("locationId");
                            if (!newLocationId.isEmpty()) {

                                // Save the locationId to the SharedPreferences KEY_LOCATION_ID value
                                spEditor.putString("com.valvazo.Autowash.KEY_LOCATION_ID", newLocationId);
                                spEditor.commit();

                                // Check if Stripe has been enabled for this app
                                String stripePublishableKey = AppManager.getInstance().getStripePublishableKey();
                                if (!stripePublishableKey.isEmpty()) {

                                    // Create a new Stripe customer
                                    AppManager.getInstance().createStripeCustomerId();

                                }

                                // OneSignal - Save locationId as OneSignal user tag
                                try {
                                    JSONObject tags = new JSONObject();
                                    tags.put("locationId", newLocationId);
                                    OneSignal.sendTags(tags);
                                } catch (JSONException e) {
                                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                }

                                // Save the new locationId at the web service
                                saveLocationId(newLocationId);

                                // Invoke getAppContent() again, which will now get specific info for the user's locationId
                                getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_REFRESH");

                                // Update menu items
                                getMenuItems("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_REFRESH");

                                // Update push notification history
                                getPushNotificationHistory();

                                return;

                            }
                        }

                    }

                    // Populate images in the AppManager singleton
                    AppManager.getInstance().preloadImages();

                    // Check settings.activeSubscription for changes, and update OneSignal tags accordingly
                    String activeSubscription = AppManager.getInstance().appContent.getJSONObject("settings").getString("activeSubscription");
                    String savedActiveSubscription = sharedPreferences.getString("com.valvazo.Autowash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "");
                    if ((savedActiveSubscription.equals("")) || (!activeSubscription.equals(savedActiveSubscription))) {

                        // OneSignal - Save activeSubscription as OneSignal user tag
                        try {
                            JSONObject tags = new JSONObject();
                            tags.put("activeSubscription", activeSubscription);
                            OneSignal.sendTags(tags);
                        } catch (JSONException e) {
                            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                        }

                        // Save activeSubscription to SharedPreferences
                        spEditor.putString("com.valvazo.Autowash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", activeSubscription);
                        spEditor.commit();

                    }

                    /* Broadcast an intent notifying that Get App Content Response is received,
                     * so that listeners can re-populate their views with the new data */
                    Intent intent = new Intent();
                    intent.setAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    intent.putExtra("com.valvazo.Autowash.SOURCE", source);
                    sendBroadcast(intent);

                    // Asynchronously add geofences
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            GeofenceConfigurationManager.getInstance().configureGeofence();
                        }
                    });

                    // Start BeaconManagerService
                    getApplicationContext().startService(new Intent(getApplicationContext(), BeaconManagerService.class));

                } catch (JSONException e) {
                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                }

            }
        };

        // Error callback from the web service
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get App Content)... Error Message [" + error.getMessage() + "]");

            }
        };

        // Build an HTTP GET request
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceURL, null, webServiceResponseListener, webServiceErrorListener);

        // Set cache entry to false
        httpRequest.setShouldCache(false);

        // Add the request to the request queue to invoke the web service
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");

    }

    public void getMenuItems(final String source) {

        Log.i("INFO", "Get Menu Items... Source [" + source + "]");

        // Build the web service URL
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        final String webServiceURL = "https://www.app-backend.example/ws/mobile/getmenuitems.php?appid=YOUR_APP_ID&locationid=" + locationId + "&email=" + Uri.encode(emailAddress);

        // Success callback from the web service
        Response.Listener<JSONArray> webServiceResponseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                Log.i("INFO", "Web Service Response (Get Menu Items) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonArray(response);

                // Save menu items response to the AppManager singleton
                AppManager.getInstance().menuItems = response;

                /* Broadcast an intent notifying that Get Menu Items Response is received,
                 * so that listeners can re-populate their views with the new data */
                Intent intent = new Intent();
                intent.setAction("com.valvazo.Autowash.WEB_SERVICE_MENU_ITEMS_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("com.valvazo.Autowash.SOURCE", source);
                sendBroadcast(intent);

            }
        };

        // Error callback from the web service
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Menu Items)... Error Message [" + error.getMessage() + "]");

            }
        };

        // Build an HTTP GET request expecting a JSON array in response
        JsonArrayRequest httpRequest = new JsonArrayRequest(Request.Method.GET, webServiceURL, null, webServiceResponseListener, webServiceErrorListener);

        // Set cache entry to false
        httpRequest.setShouldCache(false);

        // Add the request to the request queue to invoke the web service
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");

    }

    public void getPushNotificationHistory() {

        Log.i("INFO", "Get Push Notification History...");

        // Build the web service URL
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString("com.valvazo.Autowash.KEY_DEVICE_ID", "");
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        final String webServiceURL = "https://www.app-backend.example/ws/mobile/getpushnotificationhistory.php?appid=YOUR_APP_ID&deviceid=" + deviceId + "&email=" + Uri.encode(emailAddress) + "&locationid=" + locationId;

        // Success callback from the web service
        Response.Listener<JSONArray> webServiceResponseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                Log.i("INFO", "Web Service Response (Get Push Notification History) = [" + response.toString() + "]");

                // Save push notification history response to the AppManager singleton
                AppManager.getInstance().pushNotificationHistory = response;

                /* Broadcast an intent notifying that Get Push Notification History Response is received,
                 * so that listeners can re-populate their views with the new data */
                Intent intent = new Intent();
                intent.setAction("com.valvazo.Autowash.WEB_SERVICE_PUSH_NOTIFICATION_HISTORY_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);

            }
        };

        // Error callback from the web service
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Push Notification History)... Error Message [" + error.getMessage() + "]");

            }
        };

        // Build an HTTP GET request expecting a JSON array in response
        JsonArrayRequest httpRequest = new JsonArrayRequest(Request.Method.GET, webServiceURL, null, webServiceResponseListener, webServiceErrorListener);

        // Set cache entry to false
        httpRequest.setShouldCache(false);

        // Add the request to the request queue to invoke the web service
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");

    }

    public void logAccess() {

        Log.i("INFO", "Log Access...");

        // Build the parameters necessary for the API call
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceID = sharedPreferences.getString("com.valvazo.Autowash.KEY_DEVICE_ID", "");
        final String webServiceURL = "https://www.app-backend.example/ws/mobile/logaccess.php";
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("appid", "YOUR_APP_ID");
        jsonParams.put("deviceid", deviceID);
        jsonParams.put("appversion", "2.0");

        // Success callback to the web service
        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Log Access) = [" + response.toString() + "]");

            }
        };

        // Error callback from the web service
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Log Access)... Error Message [" + error.getMessage() + "]");

            }
        };

        // Build an HTTP POST request
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceURL, new JSONObject(jsonParams), webServiceResponseListener, webServiceErrorListener);

        // Set cache entry to false
        httpRequest.setShouldCache(false);

        // Add the request to the request queue to invoke the web service
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + jsonParams.toString() + "]");

    }

    public void saveLocationId(String locationId) {

        Log.i("INFO", "Save Location ID [" + locationId + "]");

        // Build the parameters necessary for the API call
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceID = sharedPreferences.getString("com.valvazo.Autowash.KEY_DEVICE_ID", "");
        final String webServiceURL = "https://www.app-backend.example/ws/mobile/savelocationid.php";
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("locationid", locationId);
        jsonParams.put("deviceid", deviceID);

        // Success callback to the web service
        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Save Location ID) = [" + response.toString() + "]");

            }
        };

        // Error callback from the web service
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Save Location ID)... Error Message [" + error.getMessage() + "]");

            }
        };

        // Build an HTTP POST request
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceURL, new JSONObject(jsonParams), webServiceResponseListener, webServiceErrorListener);

        // Set cache entry to false
        httpRequest.setShouldCache(false);

        // Add the request to the request queue to invoke the web service
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + jsonParams.toString() + "]");

    }

    public void stripeGetCustomer() {

        Log.i("INFO", "Stripe Get Customer...");

        // Populate necessary parameters
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationID = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Build the web service URL
        final String webServiceURL = "https://www.app-backend.example/ws/mobile/stripegetcustomer.php?appid=YOUR_APP_ID&email=" + Uri.encode(email) + "&locationid=" + locationID;

        // Success callback from the web service
        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Stripe Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                // Save stripe customer response to the AppManager singleton
                AppManager.getInstance().stripeCustomer = response;

                /* Broadcast an intent notifying that Stripe Get Customer Response is received,
                 * so that listeners can re-populate their views with the new data */
                Intent intent = new Intent();
                intent.setAction("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);

            }
        };

        // Error callback from the web service
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Stripe Get Customer)... Error Message [" + error.getMessage() + "]");

            }
        };

        // Build an HTTP GET request
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceURL, null, webServiceResponseListener, webServiceErrorListener);

        // Set cache entry to false
        httpRequest.setShouldCache(false);

        // Add the request to the request queue to invoke the web service
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");

    }

    public void monerisGetCustomer() {

        Log.i("INFO", "Moneris Get Customer...");

        // Populate necessary parameters
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationID = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Build the web service URL
        final String webServiceURL = "https://www.app-backend.example/ws/mobile/monerisgetcustomer.php?appid=YOUR_APP_ID&email=" + Uri.encode(email) + "&locationid=" + locationID;

        // Success callback from the web service
        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Moneris Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                // Save Moneris customer response to the AppManager singleton
                AppManager.getInstance().monerisCustomer = response;

                /* Broadcast an intent notifying that Moneris Get Customer Response is received,
                 * so that listeners can re-populate their views with the new data */
                Intent intent = new Intent();
                intent.setAction("com.valvazo.Autowash.WEB_SERVICE_MONERIS_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);

            }
        };

        // Error callback from the web service
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Moneris Get Customer)... Error Message [" + error.getMessage() + "]");

            }
        };

        // Build an HTTP GET request
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceURL, null, webServiceResponseListener, webServiceErrorListener);

        // Set cache entry to false
        httpRequest.setShouldCache(false);

        // Add the request to the request queue to invoke the web service
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");

    }

    public void updateAccountBalance(String amount) {

        Log.i("INFO", "Update Account Balance [" + amount + "]");

        // Build the parameters necessary for the API call
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceID = sharedPreferences.getString("com.valvazo.Autowash.KEY_DEVICE_ID", "");
        String email = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        final String webServiceURL = "https://www.app-backend.example/ws/mobile/updatebalance.php";
        Map<String, String> jsonParams = new HashMap<String, String>();
        String blueprint = deviceID + ".YOUR_APP_ID." + email + ".2.0." + amount;
        String hash = generateHashHMAC(blueprint, "YOUR_APP_ID");
        jsonParams.put("deviceid", deviceID);
        jsonParams.put("amount", amount);
        jsonParams.put("hash", hash);

        // Success callback to the web service
        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Update Account Balance) = [" + response.toString() + "]");

                try {

                    // Check error message from JSON response
                    boolean isError = response.getBoolean("error");
                    if (!isError) {

                        // Refresh app content to get the new account balance
                        getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                    }

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Account Balance)... Message [" + e.getMessage() + "]");
                }

            }
        };

        // Error callback from the web service
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Update Account Balance)... Error Message [" + error.getMessage() + "]");

            }
        };

        // Build an HTTP POST request
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceURL, new JSONObject(jsonParams), webServiceResponseListener, webServiceErrorListener);

        // Set cache entry to false
        httpRequest.setShouldCache(false);

        // Add the request to the request queue to invoke the web service
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + jsonParams.toString() + "]");

    }



}
