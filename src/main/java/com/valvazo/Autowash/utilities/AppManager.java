/*
 * Holds process-wide state and helpers as the app's Application subclass. onCreate stores the
 * single instance that getInstance hands out, builds the shared Volley queue, and starts crash
 * reporting and OneSignal push handling. Fields such as the downloaded app content, cart items and
 * a URL-keyed bitmap cache live here for other screens to read and write through getInstance().
 * The web-service methods share one pattern: read ids from the same private SharedPreferences
 * file, post a JSON body through httpRequestQueue with caching off, and handle the answer
 * asynchronously in Volley listeners. The rest are mostly self-contained helpers for relative
 * dates, colours, fonts, dp conversion, blurring, chunked JSON logging and a delimiter-based
 * format for menu option values.
 */
package com.valvazo.Autowash.utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.stripe.android.model.Card;

import io.fabric.sdk.android.Fabric;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManager extends Application {

    /**
     * Set in onCreate, so getInstance returns null for any caller that runs before the Application
     * has been created.
     */
    private static AppManager instance = null;

    /**
     * Parsed app content; the helpers here read its "locations" array (entries with locationId,
     * locationName and stripeApiPublishableKey) and its "styles" object for image URLs. Nothing in
     * this class assigns it, so it stays null until set from outside.
     */
    public JSONObject appContent = null;
    public JSONArray menuItems = null;

    public JSONArray pushNotificationHistory = null;

    public JSONObject stripeCustomer = null;
    public JSONObject monerisCustomer = null;

    /**
     * Created in onCreate; every web-service method here enqueues onto it, so none of them may run
     * before onCreate.
     */
    public RequestQueue httpRequestQueue = null;

    public Card creditDebitCard = null;

    /**
     * Shared mutable cart list; ArrayList isn't synchronized, so every reader and writer works on
     * this one unguarded instance.
     */
    public ArrayList<ShoppingCartItem> shoppingCartItems = new ArrayList<ShoppingCartItem>();
    /**
     * Keyed by image URL. ConcurrentHashMap rejects null keys and values, which is why
     * DownloadBitmapTask only puts bitmaps that decoded successfully.
     */
    public ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<String, Bitmap>();

    public static AppManager getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so that anything started below, including the OneSignal ids callback,
        // can reach this object through getInstance().
        instance = this;

        // Built before OneSignal starts because the ids callback may call saveDeviceTokenPlayerId,
        // which enqueues on this queue.
        httpRequestQueue = Volley.newRequestQueue(getApplicationContext());

        Log.i("INFO", "Inside Application onCreate()... Current SDK [" + Build.VERSION.SDK_INT + "]");

        // The registered callbacks only log each activity's lifecycle steps.
        registerActivityLifecycleCallbacks(new AppManagerActivityLifecycleCallbacks());

        Fabric.with(this, new Crashlytics());

        // Each received push is turned into a broadcast by PushNotificationReceivedHandler.
        OneSignal.startInit(this).setNotificationReceivedHandler(new PushNotificationReceivedHandler()).init();
        // Runs asynchronously once OneSignal has the ids; they are stored in preferences every
        // time, but sent to the server only when a device id is already saved.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String playerId, String deviceToken) {
                Log.i("INFO", "----------------------------------------------------------------");
                Log.i("INFO", "OneSignal Player ID [" + playerId + "], Device Token [" + deviceToken + "]");
                Log.i("INFO", "----------------------------------------------------------------");

                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_ONESIGNAL_PLAYER_ID", playerId);
                sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", deviceToken);
                // commit writes synchronously and returns only after the preferences file is
                // updated, so the ids are stored before the server call below is attempted.
                sharedPreferencesEditor.commit();

                 // An empty string is the default for a missing key, so this branch covers both an
                 // absent and an empty device id; in that case only the stored copy of the ids
                 // remains.
                 if (sharedPreferences.getString("com.valvazo.Autowash.KEY_DEVICE_ID", "").equals("")) {
                    Log.i("INFO", "Can't Save Device Token and Player ID on Server Yet... Missing Device ID");
                } else {
                    AppManager.getInstance().saveDeviceTokenPlayerId(deviceToken, playerId);
                }
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Log.i("INFO", "Inside Application onLowMemory()...");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        Log.i("INFO", "Inside Application onTerminate()...");
    }

    /**
     * Posts the saved device id with the given token and player id. This JsonObjectRequest
     * constructor sends POST because a body is given, and setShouldCache(false) keeps the response
     * out of Volley's cache. The answer is only logged; nothing is retried or stored when the call
     * fails.
     */
    public void saveDeviceTokenPlayerId(String deviceToken, String playerId) {

        Log.i("INFO", "Save Device Token [" + deviceToken + "] and OneSignal Player ID [" + playerId + "]");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String deviceId = sharedPreferences.getString("com.valvazo.Autowash.KEY_DEVICE_ID", "");

        String webServiceUrl = "https://www.carwash-service.example/ws/mobile/savedevicetokenplayerid.php";

        // All values go as strings; no check here stops an empty device id from being sent when a
        // caller passes over the check made in onCreate.
        Map<String,String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("deviceid", deviceId);
        postParameters.put("devicetoken", deviceToken);
        postParameters.put("playerid", playerId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Device Token and Player ID) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Device Token and Player ID)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest postRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        postRequest.setShouldCache(false);
        httpRequestQueue.add(postRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    public void sendDebugMessage(String debugMessage) {
    }

    /**
     * Asks the server to create a customer record for the saved email and location. If either
     * value is missing from preferences the method only logs and sends nothing.
     */
    public void createStripeCustomerId() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddressOfUser = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        Log.i("INFO", "Create Stripe Customer ID... Email [" + emailAddressOfUser + "], Location ID [" + locationId + "]");

        if (!locationId.isEmpty() && !emailAddressOfUser.isEmpty()) {
            String webServiceUrl = "https://www.carwash-service.example/ws/mobile/stripecreatecustomerid.php";

            Map<String,String> postParameters = new HashMap<>();
            postParameters.put("appid", "YOUR_APP_ID");
            postParameters.put("locationid", locationId);
            postParameters.put("email", emailAddressOfUser);

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("INFO", "Web Service Response (Create Stripe Customer ID) = [" + response.toString() + "]");

                    try {
                        // getBoolean throws when "error" is absent or not a boolean; that lands in
                        // the catch below and leaves the flag unset.
                        boolean error = response.getBoolean("error");

                        if (!error) {
                            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                            // This flag is the only local record of success; the response body
                            // itself is not kept.
                            sharedPreferencesEditor.putBoolean("com.valvazo.Autowash.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                            sharedPreferencesEditor.commit();
                        }
                    } catch (JSONException exception) {
                        Log.i("INFO", "Error Parsing JSON (Create Stripe Customer ID)... Message [" + exception.getMessage() + "]");
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("INFO", "Error in Web Service Response (Create Stripe Customer ID)... Error Message [" + error.getMessage() + "]");
                }
            };

            JsonObjectRequest postRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
            postRequest.setShouldCache(false);
            getInstance().httpRequestQueue.add(postRequest);

            Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
        }
    }

    /**
     * Scans appContent.locations for the saved location id and returns that entry's key, or an
     * empty string when appContent is null or nothing matches. The loop doesn't stop at a match,
     * so if two entries share an id the later one wins.
     */
    public String getStripePublishableKey() {
        String stripePublishableApiKey = "";

        if (getInstance().appContent != null) {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String sSelectedLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
            JSONArray jsonLocations = getInstance().appContent.optJSONArray("locations");
            for (int locationIndex = 0; locationIndex < jsonLocations.length(); locationIndex++) {
                JSONObject jsonLocation = jsonLocations.optJSONObject(locationIndex);
                if (jsonLocation.optString("locationId").equals(sSelectedLocationId)) {
                    stripePublishableApiKey = jsonLocation.optString("stripeApiPublishableKey");
                }
            }
        }

        Log.i("INFO", "Get Stripe Publishable API Key [" + stripePublishableApiKey + "]");

        return stripePublishableApiKey;
    }

    /**
     * Posts the scanned NFC id with the saved device and location ids; an id not yet stored is
     * sent as an empty string. The response is only logged.
     */
    public void processNfcTag(String sNfcId) {

        Log.i("INFO", "Process NFC Tag... NFC ID [" + sNfcId + "]");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString("com.valvazo.Autowash.KEY_DEVICE_ID", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        String webServiceUrl = "https://www.carwash-service.example/ws/mobile/processnfctag.php";

        Map<String,String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("deviceid", deviceId);
        postParameters.put("locationid", locationId);
        postParameters.put("nfcid", sNfcId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process NFC Tag) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process NFC Tag)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest postRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        postRequest.setShouldCache(false);
        getInstance().httpRequestQueue.add(postRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Uses Android's 160 dpi baseline: px = dp × densityDpi / 160, truncated by the int cast. For
     * example, 10 dp at 480 dpi gives 30 px, while 10 dp at 213 dpi gives 13.3125, truncated to
     * 13.
     */
    public int getPixelValueFromDpValue(int dpValue) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) (dpValue * (displayMetrics.densityDpi / 160.0));

        return px;
    }

    /**
     * Returns null for null input; otherwise runs a RenderScript Gaussian blur from image into a
     * second bitmap and returns that.
     */
    public Bitmap blurImage(Bitmap image) {
        Bitmap outputBitmap = null;
        // 25 is the largest radius ScriptIntrinsicBlur accepts; its valid range is above 0 up to
        // 25.
        float blurRadius = 25f;

        if (image != null) {
            outputBitmap = Bitmap.createBitmap(image);

            final RenderScript renderScript = RenderScript.create(this);
            Allocation tmpIn = Allocation.createFromBitmap(renderScript, image);
            Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);

            //Intrinsic Gausian blur filter
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            // Element.U8_4 declares four unsigned 8-bit channels per pixel, the layout the
            // allocations made from the bitmaps are expected to have.
            theIntrinsic.setRadius(blurRadius);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            // The blurred pixels are written to the output allocation first; copyTo moves them
            // back into outputBitmap, which is what the method returns.
            tmpOut.copyTo(outputBitmap);

            // RenderScript objects hold native resources; each call creates and destroys its own
            // context and allocations, so nothing carries over between calls.
            tmpIn.destroy();
            tmpOut.destroy();
            theIntrinsic.destroy();
            renderScript.destroy();
        }

        return outputBitmap;
    }

    /**
     * Turns a created-at string in the pattern EEE MMM dd HH:mm:ss Z yyyy into a relative phrase,
     * testing second thresholds in order. For example 3000 s gives 50 minutes ago, 4000 s gives 1
     * hour ago (past 3540, within 5400), 7200 s gives 2 hours ago and 100000 s gives 1 day ago.
     * Past 777600 s (9 days) an absolute date is shown. If parsing fails, the input is returned
     * unchanged.
     */
    public String getTwitterDisplayDate(String sTwitterCreatedDate) {
        String sTwitterDisplayDate = sTwitterCreatedDate;

        try {
            // Locale.ENGLISH keeps the day and month names parsable whatever the device language
            // is.
            Date dateCreated = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).parse(sTwitterCreatedDate);
            Date dateToday = new Date();

            // Whole seconds; a created date in the future gives a negative value, which falls into
            // the first branch and reads "just now".
            long difference = (dateToday.getTime() - dateCreated.getTime()) / 1000;

            // The branches cover contiguous ranges: 2 to 19 s prints the count, so 15 gives 15
            // seconds ago, and 91 to 3540 s floors to minutes, so 150 gives 2 minutes ago.
            if (difference <= 1) {
                sTwitterDisplayDate = "just now";
            } else if (difference < 20) {
                sTwitterDisplayDate = difference + " seconds ago";
            } else if (difference < 40) {
                sTwitterDisplayDate = "half a minute ago";
            } else if (difference < 60) {
                sTwitterDisplayDate = "less than a minute ago";
            } else if (difference <= 90) {
                sTwitterDisplayDate = "one minute ago";
            } else if (difference <= 3540) {
                sTwitterDisplayDate = ((int)Math.floor(difference/60.0)) + " minutes ago";
            } else if (difference <= 5400) {
                sTwitterDisplayDate = "1 hour ago";
            } else if (difference <= 86400) {
                sTwitterDisplayDate = ((int)Math.floor(difference/3600.0)) + " hours ago";
            } else if (difference <= 129600) {
                sTwitterDisplayDate = "1 day ago";
            } else if (difference < 604800) {
                sTwitterDisplayDate = ((int)Math.floor(difference/86400.0)) + " days ago";
            } else if (difference <= 777600) {
                sTwitterDisplayDate = "1 week ago";
            } else {
                // No locale is passed here, so the month name follows the device's default locale.
                sTwitterDisplayDate = new SimpleDateFormat("MMMM d, yyyy").format(dateCreated);
            }
        } catch (ParseException exception) {
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }

        return sTwitterDisplayDate;
    }

    /**
     * Takes epoch seconds as a decimal string and returns a compact age: seconds under a minute,
     * then minutes, hours, days and weeks, each floored. For example 4000 s gives 1h, 90000 s
     * gives 1d and 1300000 s gives 2w. Any failure, such as a non-numeric or null string, returns
     * an empty string.
     */
    public String getInstagramDisplayDate(String instagramCreatedDate) {
        String sInstagramDisplayDate = "";

        try {
            // Long.valueOf accepts only an integer string; a value such as 1.5e9 throws and is
            // caught below.
            Date dateCreated = new Date(Long.valueOf(instagramCreatedDate) * 1000L);
            Date dateNow = new Date();
            long difference = (dateNow.getTime() - dateCreated.getTime()) / 1000;

            if(difference < 60) {
                sInstagramDisplayDate = difference + "s";
            } else if(difference < 60 * 60) {
                sInstagramDisplayDate = ((int)Math.floor(difference / 60.0)) + "m";
            } else if(difference < 60 * 60 * 24) {
                sInstagramDisplayDate = ((int)Math.floor(difference / 3600.0)) + "h";
            } else if(difference < 60 * 60 * 24 * 7) {
                sInstagramDisplayDate = ((int)Math.floor(difference / 86400.0)) + "d";
            } else {
                sInstagramDisplayDate = ((int)Math.floor(difference / 604800.0)) + "w";
            }
        } catch (Exception exception) {
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }

        return sInstagramDisplayDate;
    }

    /**
     * Maps a family key to a .ttf file name, rebuilding the table on each call. Lookup is exact
     * and case-sensitive; an unknown key returns null, and that null is logged as well.
     */
    public String getFontFileName(String sFontFamily) {
        HashMap<String, String> fontFamilyFiles = new HashMap<>();

        fontFamilyFiles.put("OpenSansBold", "OpenSans-Bold.ttf");
        fontFamilyFiles.put("OpenSansBoldItalic", "OpenSans-BoldItalic.ttf");
        fontFamilyFiles.put("OpenSansExtraBold", "OpenSans-ExtraBold.ttf");
        fontFamilyFiles.put("OpenSansExtraBoldItalic", "OpenSans-ExtraBoldItalic.ttf");
        fontFamilyFiles.put("OpenSansItalic", "OpenSans-Italic.ttf");
        fontFamilyFiles.put("OpenSansLight", "OpenSans-Light.ttf");
        fontFamilyFiles.put("OpenSansLightItalic", "OpenSans-LightItalic.ttf");
        fontFamilyFiles.put("OpenSansRegular", "OpenSans-Regular.ttf");
        fontFamilyFiles.put("OpenSansSemibold", "OpenSans-Semibold.ttf");
        fontFamilyFiles.put("OpenSansSemiboldItalic", "OpenSans-SemiboldItalic.ttf");

        String sFontFileName = fontFamilyFiles.get(sFontFamily);

        Log.i("INFO", "Got Font File Name [" + sFontFileName + "] for Font Family [" + sFontFamily + "]");

        return sFontFileName;
    }

    /**
     * Parses a string such as rgb(12,34,56) into a packed colour int with full alpha. Each
     * component must be a bare integer: parseInt doesn't trim, so spaces after the commas, or
     * fewer than three parts, make it throw.
     */
    public int getColorWithRGB(String sColorRGB) {
        Log.i("INFO", "Get Color from RGB [" + sColorRGB + "]");

        String[] arrayRGB = sColorRGB.replace("rgb(","").replace(")","").split(",");
        int red = Integer.parseInt(arrayRGB[0]);
        int green = Integer.parseInt(arrayRGB[1]);
        int blue = Integer.parseInt(arrayRGB[2]);
        return Color.rgb(red, green, blue);
    }

    /**
     * Logs the object pretty-printed with 4-space indents, falling back to the compact form if
     * formatting throws. The text goes out in 4000-character pieces, since logcat cuts off longer
     * single messages; 9500 characters log as 4000, 4000 and 1500.
     */
    public void printFormattedJsonObject(JSONObject jsonObject) {
        String jsonFormattedString = jsonObject.toString();

        try {
            jsonFormattedString = jsonObject.toString(4);
        } catch (JSONException exception) {}

        final int logcatMaxMessageLength = 4000;
        while (jsonFormattedString.length() > logcatMaxMessageLength) {
            Log.i("INFO", jsonFormattedString.substring(0, logcatMaxMessageLength));

            jsonFormattedString = jsonFormattedString.substring(logcatMaxMessageLength);
        }

        // The loop stops once 4000 or fewer characters remain, so this logs the final piece; an
        // 8000-character text logs as two pieces of 4000.
        if (jsonFormattedString.length() > 0) {
            Log.i("INFO", jsonFormattedString);
        }
    }

    /**
     * Same pretty-printing and 4000-character chunked logging as printFormattedJsonObject, for
     * arrays.
     */
    public void printFormattedJsonArray(JSONArray jsonArray) {
        String jsonFormattedString = jsonArray.toString();

        try {
            jsonFormattedString = jsonArray.toString(4);
        } catch (JSONException exception) {}

        final int logcatMaxMessageLength = 4000;
        while (jsonFormattedString.length() > logcatMaxMessageLength) {
            Log.i("INFO", jsonFormattedString.substring(0, logcatMaxMessageLength));

            jsonFormattedString = jsonFormattedString.substring(logcatMaxMessageLength);
        }

        if (jsonFormattedString.length() > 0) {
            Log.i("INFO", jsonFormattedString);
        }
    }

    /**
     * Returns the minimum charge for the processor set in Constants.PAYMENT_PROCESSOR, or 0 when
     * it matches none of the three checks. Only one check can match, since each compares the same
     * constant.
     */
    public double getMinimumChargeAmount() {
        double minimumChargeAmount = 0;

        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
            minimumChargeAmount = 0.50;
        }
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
            minimumChargeAmount = 0.10;
        }
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
            minimumChargeAmount = 0.10;
        }

        return minimumChargeAmount;
    }

    /**
     * Same lookup as getStripePublishableKey, but returns the first matching entry's locationName
     * at once; an empty string when appContent is null or nothing matches.
     */
    public String getFavoriteLocationName() {
        String sFavoriteLocationName = "";

        if (getInstance().appContent != null) {
            String favoriteLocationId = getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
            JSONArray jsonLocations = getInstance().appContent.optJSONArray("locations");
            for (int locationIndex = 0; locationIndex < jsonLocations.length(); locationIndex++) {
                JSONObject jsonLocation = jsonLocations.optJSONObject(locationIndex);
                if (jsonLocation.optString("locationId").equals(favoriteLocationId)) {
                    sFavoriteLocationName = jsonLocation.optString("locationName");
                    return sFavoriteLocationName;
                }
            }
        }

        return sFavoriteLocationName;
    }

    /**
     * Reads the format written by serializeMenuItemOptionValues: entries joined by <VALUES>,
     * fields by <PARAMS>, each field as key:value. For example
     * categoryId:3<PARAMS>itemId:7<PARAMS>optionId:2<PARAMS>valueId:9<PARAMS>title:Large<PARAMS>price:1.50
     * yields one MenuItemOptionValue. Field order within an entry doesn't matter, and an empty
     * input gives an empty list.
     */
    public ArrayList<MenuItemOptionValue> deserializeMenuItemOptionValues(String serializedMenuItemOptionValues) {
        ArrayList<MenuItemOptionValue> deserializedMenuItemOptionValues = new ArrayList<MenuItemOptionValue>();
        String[] serializedOptionValues;

        if (serializedMenuItemOptionValues.contains("<VALUES>")) {
            // String.split takes a regex, but these delimiters hold no special characters, so they
            // split literally.
            serializedOptionValues = serializedMenuItemOptionValues.split("<VALUES>");
        } else {
            serializedOptionValues = new String[] {serializedMenuItemOptionValues};
        }

        for(String serializedOptionValue: serializedOptionValues) {
            String[] serializedOptionValueParameters = serializedOptionValue.split("<PARAMS>");
            // The fields reset for each entry; each is taken from its first matching part only,
            // because the isEmpty checks skip later duplicates.
            String categoryId = "", itemId = "", optionId = "", valueId = "", title = "", price = "";

            for(String serializedOptionValueParameter: serializedOptionValueParameters) {
                if(serializedOptionValueParameter.startsWith("categoryId:") && categoryId.isEmpty()) {
                    categoryId = serializedOptionValueParameter.replace("categoryId:", "");
                }

                if(serializedOptionValueParameter.startsWith("itemId:") && itemId.isEmpty()) {
                    itemId = serializedOptionValueParameter.replace("itemId:", "");
                }

                if(serializedOptionValueParameter.startsWith("optionId:") && optionId.isEmpty()) {
                    optionId = serializedOptionValueParameter.replace("optionId:", "");
                }

                if(serializedOptionValueParameter.startsWith("valueId:") && valueId.isEmpty()) {
                    valueId = serializedOptionValueParameter.replace("valueId:", "");
                }

                if(serializedOptionValueParameter.startsWith("title:") && title.isEmpty()) {
                    title = serializedOptionValueParameter.replace("title:", "");
                }

                if(serializedOptionValueParameter.startsWith("price:") && price.isEmpty()) {
                    price = serializedOptionValueParameter.replace("price:", "");
                }
            }

            // An entry missing any of the six fields, or with one of them empty, is dropped
            // without notice, so the list can be shorter than the number of entries.
            if(!categoryId.isEmpty() && !itemId.isEmpty() && !optionId.isEmpty() && !valueId.isEmpty() && !title.isEmpty() && !price.isEmpty()) {
                deserializedMenuItemOptionValues.add(new MenuItemOptionValue(
                        categoryId,
                        itemId,
                        optionId,
                        valueId,
                        title,
                        price));
            }
        }

        return deserializedMenuItemOptionValues;
    }

    /**
     * Writes each value's six fields in a fixed order joined by <PARAMS>, then joins the entries
     * with <VALUES>; an empty list gives an empty string. Field values must not contain either
     * delimiter, or deserializeMenuItemOptionValues won't read them back the same way.
     */
    public String serializeMenuItemOptionValues(ArrayList<MenuItemOptionValue> menuItemOptionValues) {
        ArrayList<String> serializedOptionValues = new ArrayList<String>();

        for(MenuItemOptionValue menuItemOptionValue: menuItemOptionValues) {
            StringBuilder serializedOptionValue = new StringBuilder("");

            serializedOptionValue.append("categoryId:" + menuItemOptionValue.getCategoryId()).append("<PARAMS>");
            serializedOptionValue.append("itemId:" + menuItemOptionValue.getItemId()).append("<PARAMS>");
            serializedOptionValue.append("optionId:" + menuItemOptionValue.getOptionId()).append("<PARAMS>");
            serializedOptionValue.append("valueId:" + menuItemOptionValue.getValueId()).append("<PARAMS>");
            serializedOptionValue.append("title:" + menuItemOptionValue.getTitle()).append("<PARAMS>");
            serializedOptionValue.append("price:" + menuItemOptionValue.getPrice());

            serializedOptionValues.add(serializedOptionValue.toString());
        }

        return TextUtils.join("<VALUES>", serializedOptionValues);
    }

    public boolean bitmapCacheContainsImage(String sImageUrl) {
        // True only for a non-empty string containing "http" anywhere that is already cached;
        // empty or non-http strings are reported absent without a map lookup.
        return (!sImageUrl.isEmpty() && sImageUrl.indexOf("http") >= 0 && bitmapCache.get(sImageUrl) != null);
    }

    /**
     * Reads eight image URLs from appContent.styles and starts a background download for each one
     * that is non-empty, contains "http" and isn't cached yet. appContent and its styles object
     * must be set first. Downloads finish in any order and fill bitmapCache on the main thread; a
     * URL still downloading isn't cached yet, so a second call before it finishes starts another
     * download.
     */
    public void preloadImages() {
        Log.i("INFO", "Preload Images...");

        // optString returns an empty string for a missing key, which the checks below treat as
        // nothing to load.
        String puzzleGameBackgroundImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
        String puzzleGameTitleImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        String puzzleGamePiece1RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
        String puzzleGamePiece2RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
        String puzzleGamePiece3RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
        String puzzleGamePiece4RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
        String puzzleGamePiece5RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
        String puzzleGamePiece6RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");

        if (!puzzleGameBackgroundImageUrl.isEmpty() && puzzleGameBackgroundImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGameBackgroundImageUrl) == null) {
            new DownloadBitmapTask().execute(puzzleGameBackgroundImageUrl);
        }

        if (!puzzleGameTitleImageUrl.isEmpty() && puzzleGameTitleImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGameTitleImageUrl) == null) {
            new DownloadBitmapTask().execute(puzzleGameTitleImageUrl);
        }

        if (!puzzleGamePiece1RetinaImageUrl.isEmpty() && puzzleGamePiece1RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece1RetinaImageUrl) == null) {
            new DownloadBitmapTask().execute(puzzleGamePiece1RetinaImageUrl);
        }

        if (!puzzleGamePiece2RetinaImageUrl.isEmpty() && puzzleGamePiece2RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece2RetinaImageUrl) == null) {
            new DownloadBitmapTask().execute(puzzleGamePiece2RetinaImageUrl);
        }

        if (!puzzleGamePiece3RetinaImageUrl.isEmpty() && puzzleGamePiece3RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece3RetinaImageUrl) == null) {
            new DownloadBitmapTask().execute(puzzleGamePiece3RetinaImageUrl);
        }

        if (!puzzleGamePiece4RetinaImageUrl.isEmpty() && puzzleGamePiece4RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece4RetinaImageUrl) == null) {
            new DownloadBitmapTask().execute(puzzleGamePiece4RetinaImageUrl);
        }

        if (!puzzleGamePiece5RetinaImageUrl.isEmpty() && puzzleGamePiece5RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece5RetinaImageUrl) == null) {
            new DownloadBitmapTask().execute(puzzleGamePiece5RetinaImageUrl);
        }

        if (!puzzleGamePiece6RetinaImageUrl.isEmpty() && puzzleGamePiece6RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece6RetinaImageUrl) == null) {
            new DownloadBitmapTask().execute(puzzleGamePiece6RetinaImageUrl);
        }
    }

    /**
     * Logs each activity lifecycle step under the activity's class name and keeps no state.
     */
    private static final class AppManagerActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.i("INFO", "App Manager Lifecycle... Activity Created [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Started [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Resumed [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Paused [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Stopped [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.i("INFO", "App Manager Lifecycle... Activity Save Instance State [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Destroyed [" + activity.getLocalClassName() + "]");
        }
    }

    /**
     * Downloads one URL per instance: doInBackground runs on a worker thread and onPostExecute on
     * the main thread. imageUrl is set in the first and read in the second, so each task must be
     * executed once with exactly one URL.
     */
    private class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {
        private String imageUrl;

        @Override
        protected Bitmap doInBackground(String... params) {
            imageUrl = params[0];

            Bitmap downloadedBitmap = null;

            try {
                // The finally closes the stream even when decoding throws; any exception, such as
                // a malformed URL or network failure, is logged and yields null.
                InputStream inputStream = new URL(imageUrl).openStream();
                try {
                    // decodeStream returns null when the data isn't a decodable image.
                    downloadedBitmap = BitmapFactory.decodeStream(inputStream);
                } finally {
                    inputStream.close();
                }
            } catch (Exception exception) {
                Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
            }

            return downloadedBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap downloadedBitmap) {
            Log.i("INFO", "Saving Bitmap to Cache from URL [" + imageUrl + "]");

            // A null result leaves the cache untouched, so a later preloadImages call will try
            // that URL again.
            if (downloadedBitmap != null) {
                bitmapCache.put(imageUrl, downloadedBitmap);
            }
        }
    }

    /**
     * Turns each received push into a broadcast with the action below and no extras; receivers
     * learn that a push arrived but get none of its payload from this intent.
     */
    class PushNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {
            Log.i("INFO", "Received OneSignal Push Notification... App in Focus [" + notification.isAppInFocus + "], Payload [" + notification.payload.rawPayload + "]");

            Intent pushNotificationReceivedIntent = new Intent();
            pushNotificationReceivedIntent.setAction("com.valvazo.Autowash.PUSH_NOTIFICATION_RECEIVED");
            sendBroadcast(pushNotificationReceivedIntent);
        }
    }
}
