/*
 * Runs the membership check-in screen, which confirms the user is at a wash site before they pick
 * a service. Tapping Check In checks the location permission and location settings, then asks both
 * the network and GPS providers for fixes. The first fix from either provider is compared against
 * the configured sites. A site within 300 meters is shown with Yes/No buttons, and its id is
 * stored and reported to the host activity. Yes forwards the matched name and image to the
 * service-selection screen. onViewCreated must run before any check-in, because it creates the
 * views, the location manager and the listener that the other methods use.
 */
package com.valvazo.Autowash.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.YelpReviewManager;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PetWashMemberClubCheckInFragment extends Fragment {

    /* Declare Instance Fields */
    Context context;
    /**
     * Both are created in onViewCreated; updates are removed by the listener after its first fix
     * and again in onDetach, so no request outlives the fragment.
     */
    LocationManager locationManager;
    LocationListener locationListener;
    FrameLayout frameLayout;
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Written by the location listener when a site matches and read by the Yes handler; null until
     * a match has happened in this view.
     */
    String locationName;
    String locationImageUrl;

    /**
     * Both attach overloads store the same context, so whichever one the platform calls, the field
     * ends up set.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubCheckInFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubCheckInFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Kept for Picasso and the dialogs; onDetach sets it back to null, so code running after
     * detach cannot rely on it.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubCheckInFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i("INFO","Inside PetWashMemberClubCheckInFragment onCreateView...");
        // Passing false leaves attaching the view to the fragment manager, which adds the returned
        // view to the container itself.
        View v = inflater.inflate(R.layout.fragment_pet_wash_member_club_check_in, container, false);
        return v;
    }

    @Override
    public void onViewCreated(final View v, Bundle savedInstance) {

        Log.i("INFO","Inside PetWashMemberClubCheckInFragment onViewCreated...");

        /* Perform App Logo Setup */

        String sAppLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        // The logo URL comes from the "carwashmembership" object in the shared app content, which
        // must be loaded before this view is created.
        ImageView appLogoImage = (ImageView) v.findViewById(R.id.img_pet_wash_member_club_app_logo);

        Picasso.with(context)
                .load(sAppLogoImageUrl)
                .into(appLogoImage);

        /* Perform Member Club Check In View Setup */

        locationNoticeText = (TextView)v.findViewById(R.id.text_pet_wash_member_club_check_in_location_notice);
        locationImage = (ImageView) v.findViewById(R.id.img_pet_wash_member_club_location);
        userConfirmationText = (TextView)v.findViewById(R.id.text_pet_wash_member_club_check_in_user_confirmation);
        checkInButton = (Button)v.findViewById(R.id.button_pet_wash_member_club_check_in);
        yesButton = (Button)v.findViewById(R.id.button_pet_wash_member_club_check_in_yes);
        noButton = (Button)v.findViewById(R.id.button_pet_wash_member_club_check_in_no);
        infoMessageText = (TextView)v.findViewById(R.id.text_pet_wash_member_club_check_in_info_message);

        /* Configure the Styles */

        int textColor = 0;
        int buttonColor = 0;
        int actionButtonColor = 0;

        String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String sCarWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // Only values containing "rgb" are parsed; any other non-empty format is ignored and the
        // layout's own colors stay.
        if (!sCarWashMembershipTextColor.isEmpty()) {

            if (sCarWashMembershipTextColor.indexOf("rgb") >= 0) {

                textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
                locationNoticeText.setTextColor(textColor);
                userConfirmationText.setTextColor(textColor);

            }

        }

        if (!sCarWashMembershipButtonColor.isEmpty()) {

            if (sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {

                buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);

                // Builds a rectangle with 8 dp corners converted to pixels, so the rounding looks
                // the same on every screen density.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setColor(buttonColor);

                // Yes and No are given one shared drawable instance rather than one each.
                yesButton.setBackground(drawable);
                noButton.setBackground(drawable);

            }

        }

        // The Check In button gets its own color key, separate from the Yes/No buttons.
        if (!sCarWashMembershipActionButtonColor.isEmpty()) {

            if (sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0) {

                actionButtonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);

                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setColor(actionButtonColor);

                checkInButton.setBackground(drawable);

            }

        }

        /* Setup Location Manager and Location Listener */

        locationManager = (LocationManager)AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // Handles each fix while updates are active, but after the first one it removes itself, so
        // a single reading from whichever provider answers first decides the check-in.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                float distance = 0;

                /* Iterate Through Locations and Latitude/Longitude; if Distance within Threshold to User, then set Location ID */
                /* Allow a 300m Radius from the Site */

                String locationId = null;

                // Sites are checked in array order and the loop breaks on the first one within
                // range, so when two sites overlap, the earlier entry wins.
                JSONArray jsonLocations = AppManager.getInstance().appContent.optJSONArray("locations");
                for (int i = 0; i < jsonLocations.length(); i++) {

                    JSONObject jsonLocation = jsonLocations.optJSONObject(i);
                    String sLocationLatitude = jsonLocation.optString("latitude");
                    String sLocationLongitude = jsonLocation.optString("longitude");
                    String sLocationImageUrl = jsonLocation.optString("locationImageUrl");
                    String sLocationId = jsonLocation.optString("locationId");
                    String sLocationName = jsonLocation.optString("locationName");
                    String sComingSoon = jsonLocation.optString("comingSoon");

                    // Sites with no coordinates are skipped, including coordinates stored as the
                    // literal text "null" (what optString yields for a JSON null).
                    if (sLocationLatitude.isEmpty() || sLocationLongitude.isEmpty() || "null".equals(sLocationLatitude) || "null".equals(sLocationLongitude)) {

                        /* Make no changes */

                    } else {

                        // Only an exact "N" counts as open; a missing comingSoon key gives an
                        // empty string and the site is skipped.
                        if (sComingSoon.equals("N")) {

                            // The provider name is irrelevant here; this Location only holds the
                            // site's coordinates for distanceTo, so they must parse as decimal
                            // numbers.
                            Location siteLocation = new Location("");
                            siteLocation.setLatitude(Double.valueOf(sLocationLatitude));
                            siteLocation.setLongitude(Double.valueOf(sLocationLongitude));

                            // distanceTo returns meters, which matches the 300 threshold below.
                            distance = location.distanceTo(siteLocation);

                            Log.i("INFO", "Distance from Current Location to Location [" + sLocationName + "] at Latitude [" + sLocationLatitude + "], Longitude [" + sLocationLongitude + "] is [" + distance + "] Meters");

                            // For example, a fix 250 m from an open site matches and stops the
                            // search, while one at 320 m moves on to the next site.
                            if (distance <= 300) {
                                locationId = sLocationId;
                                locationName = sLocationName;
                                locationImageUrl = sLocationImageUrl;
                                Log.i("INFO", "Success! We Are Close to Location [" + sLocationName + "]...");

                                // Switches from the Check In layout to the confirmation layout;
                                // refreshView switches it back.
                                locationNoticeText.setVisibility(View.VISIBLE);
                                locationImage.setVisibility(View.VISIBLE);
                                userConfirmationText.setVisibility(View.VISIBLE);
                                yesButton.setVisibility(View.VISIBLE);
                                noButton.setVisibility(View.VISIBLE);
                                checkInButton.setVisibility(View.GONE);
                                infoMessageText.setVisibility(View.GONE);

                                Picasso.with(context)
                                        .load(sLocationImageUrl)
                                        .placeholder(R.drawable.car_wash_location_loading)
                                        .into(locationImage);

                                break;
                            }
                        }
                    }
                }

                // A non-null id means a match was found in the loop above; otherwise the user is
                // told they are too far away.
                if (locationId != null) {

                    /* Write to Shared Preferences */

                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    // When no id has been stored yet, the empty default differs from any non-empty
                    // site id, so the first check-in always takes the update path.
                    String sLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

                    // Checking in again at the stored site skips everything inside this block, so
                    // the customer creation, tag and activity reloads run only when the site
                    // changes. After the tag, the host activity is given the new id and asked to
                    // reload content, menu items and notification history.
                    if (!sLocationId.equals(locationId)) {

                        /* Only update shared preferences when there is a change in location */

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("com.valvazo.Autowash.KEY_LOCATION_ID", locationId);
                        // commit writes synchronously, so the new id is already stored when the
                        // activity calls below run.
                        editor.commit();

                        /* Create Customer with Stripe */

                        if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {

                            // A customer is created only when a publishable key is configured; an
                            // empty key skips the call.
                            AppManager.getInstance().createStripeCustomerId();

                        }

                        /* OneSignal Tag Location ID */

                        JSONObject jsonTags = new JSONObject();

                        try {

                            // Tags the push-notification user with the matched site so messages
                            // can target it; put only throws JSONException for invalid values,
                            // which is logged and ignored.
                            jsonTags.put("locationId", locationId);
                            OneSignal.sendTags(jsonTags);

                        } catch (JSONException ex) {

                            String exClassName = ex.getClass().getSimpleName();
                            Log.e("ERROR", "Exception [" + exClassName + "] Occurred... Message [" + ex.getMessage() + "]");

                        }

                        /* Save the location ID for later recall... */

                        ((BaseActivity) getActivity()).saveLocationId(locationId);
                        ((BaseActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_PET_WASH_MEMBERSHIP");
                        ((BaseActivity) getActivity()).getMenuItems("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_PET_WASH_MEMBERSHIP");
                        ((BaseActivity) getActivity()).getPushNotificationHistory();

                    }

                } else {

                    // No site was within range, so a dialog explains why and the screen is reset
                    // so the user can try again.
                    Context alertDialogContext = null;

                    /* Fall back to the Activity if the Context has been cleared */

                    if (context != null) {

                        alertDialogContext = context;

                    } else {

                        alertDialogContext = getActivity();

                    }

                    // Created from whichever context was chosen above; the builder needs a context
                    // to create the dialog.
                    AlertDialog alertDialog = new AlertDialog.Builder(alertDialogContext).create();

                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");

                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            /* Dismiss the dialog */

                            dialog.dismiss();

                        }

                    });

                    alertDialog.show();

                    // Re-enables Check In, which requestCurrentLocation disabled while waiting for
                    // the fix.
                    refreshView();

                }

                /* Stop requesting location updates */

                locationManager.removeUpdates(locationListener);

            }

            // These provider callbacks are unused; the flow reacts only to fixes.
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };

        /* Setup Button Click Listeners */

        checkInButton.setOnClickListener(new View.OnClickListener() {
            // Only starts the checks and the request; the outcome arrives later in the listener or
            // in onRequestPermissionsResult.
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CHECK IN...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                /* Request the location */

                requestCurrentLocation();

            }
        });

        // Yes is only visible after a match, so locationName and locationImageUrl hold the matched
        // site when this runs.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed YES...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Needs the fragment arguments to contain a serializable HashMap under this key,
                // and the host must be a TabsActivity; the site name and image are added to that
                // map before it is passed on.
                HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                parametersMap.put("com.valvazo.Autowash.KEY_LOCATION_NAME", locationName);
                parametersMap.put("com.valvazo.Autowash.KEY_LOCATION_IMAGE_URL", locationImageUrl);

                ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSelectService", "", false, parametersMap);

            }
        });

        // Declining shows the same too-far message and returns to the Check In state; the site id
        // stored in the listener is not rolled back.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed NO...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Uses the attached context directly, since a click can only happen while the view
                // is shown.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");

                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        /* Dismiss the dialog */

                        dialog.dismiss();

                    }

                });

                alertDialog.show();

                // Hides the confirmation views so another check-in can begin.
                refreshView();

            }
        });

        /* Configure the View by Setting Visibility and Resetting Buttons */

        refreshView();

        /* Check Whether to Display the Yelp Reviews Prompt */

        YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
        // Runs after setup, once the view is in its Check In state, and decides by itself whether
        // to show the review prompt.
        yelpReviewManager.checkDisplayYelpRatingsPrompt();

    }

    /**
     * Stops location updates before detaching so the listener cannot touch views or the activity
     * after the fragment leaves.
     */
    @Override
    public void onDetach() {

        Log.i("INFO","Inside PetWashMemberClubCheckInFragment onDetach...");
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        // The context is cleared only after the superclass detach completes.
        super.onDetach();
        context = null;

    }

    /**
     * Puts the screen in its starting state: only the Check In button and the info text show, and
     * the button is enabled with its default labels.
     */
    private void refreshView () {

        Log.i("INFO", "Refresh View...");

        /* Configure the View by Setting Visibility and Resetting Buttons */

        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        // Re-enabling matters because requestCurrentLocation disables the button while a fix is
        // pending.
        checkInButton.setEnabled(true);
        checkInButton.setText("Check In");
        infoMessageText.setText("Tap below when\nyou are ready\nto start your wash!");

    }

    /**
     * Runs the checks in a fixed order: permission first, then location services, then
     * high-accuracy mode. Only when all three pass are updates requested; each failure leads to
     * its own prompt.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestCurrentLocation () {

        Log.i("INFO", "Request Current Location...");

        // The defaults are overwritten below; on versions before Marshmallow, the permission
        // counts as granted at install time.
        boolean bFineLocationPermissionGranted = false;
        boolean bLocationServicesAvailable = false;
        boolean bHighAccuracyLocationModeEnabled = false;

        /* Check if Android version is Marshmallow or greater to see if permission to access fine location is needed */

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            // Checks against the application-wide context from AppManager, not the fragment's own
            // context.
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                bFineLocationPermissionGranted = false;

            } else {

                bFineLocationPermissionGranted = true;

            }

        } else {

            /* Otherwise, we already have default permission */

            bFineLocationPermissionGranted = true;

        }

        /* Check if Location Services are Enabled and High Accuracy Location Mode is Enabled */

        /* We only want to allow check-in when GPS provider is set to high accuracy... */

        bLocationServicesAvailable = isLocationServicesAvailable();
        // Both settings are read even when permission is missing, but they are only used when it
        // was granted.
        bHighAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + bFineLocationPermissionGranted + "], Location Services Available [" + bLocationServicesAvailable + "], High Accuracy Location Mode Enabled [" + bHighAccuracyLocationModeEnabled + "]");

        /* If Fine Location Permission has Been Granted and Location Services are on, Request Location */

        if (bFineLocationPermissionGranted) {

            if (bLocationServicesAvailable) {

                if (bHighAccuracyLocationModeEnabled) {

                    // Zero minimum time and distance ask for fixes as soon as possible; both
                    // providers share one listener, so the first to report is used.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    infoMessageText.setText("Requesting Location...");
                    // Disabling the button keeps repeated taps from stacking further requests
                    // until refreshView re-enables it.
                    checkInButton.setEnabled(false);

                } else {

                    displayLocationModeHighAccuracyAlert();

                }

            } else {

                displayLocationServicesAvailableAlert();

            }

        } else {

            /* Request access to fine location */

            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);

        }

    }

    /**
     * Reports whether any location source is on. From KitKat on, this reads the location mode; on
     * earlier versions, it reads the allowed-providers list.
     */
    private boolean isLocationServicesAvailable(){

        int locationMode = 0;
        String locationProviders;
        boolean isAvailable = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

            /* If build version is KitKat or greater, check Location Mode */

            try {

                // If the setting is missing, the exception is logged and locationMode stays 0.
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");

            } catch (Settings.SettingNotFoundException e){

                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");

            }

            // 0 is LOCATION_MODE_OFF, so a missing setting is treated as location turned off.
            isAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

        } else {

            // Before KitKat, any non-empty provider list counts as available.
            locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            isAvailable = !TextUtils.isEmpty(locationProviders);

        }

        Log.i("INFO", "Location Services Available [" + isAvailable + "]");

        return isAvailable;

    }

    /**
     * Checks for high-accuracy mode specifically, so battery-saving or device-only modes fail even
     * when location is on.
     */
    private boolean isHighAccuracyLocationModeEnabled(){

        int locationMode = 0;
        String locationProviders;
        boolean isHighAccuracy = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

            /* If build version is KitKat or greater, check Location Mode and ensure it is to HIGH ACCURACY */

            try {

                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");

            } catch (Settings.SettingNotFoundException e){

                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");

            }

            // Only LOCATION_MODE_HIGH_ACCURACY passes; a missing setting leaves 0 and fails.
            isHighAccuracy = (locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

        } else {

            locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            // Before KitKat there is no mode setting, so this uses the same provider-list test as
            // isLocationServicesAvailable, and any enabled provider counts.
            isHighAccuracy = !TextUtils.isEmpty(locationProviders);

        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + isHighAccuracy + "]");

        return isHighAccuracy;

    }

    /**
     * Shown when location is entirely off; OK opens the system location settings.
     */
    private void displayLocationServicesAvailableAlert () {

        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                /* Dismiss the dialog */

                dialog.dismiss();

                // Opens the system location settings so the user can enable location and come back
                // to check in again.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

            }

        });

        alertDialog.show();

    }

    /**
     * Shown when location is on but not in high-accuracy mode; OK also leads to the location
     * settings.
     */
    private void displayLocationModeHighAccuracyAlert () {

        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                /* Dismiss the dialog */

                dialog.dismiss();

                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

            }

        });

        alertDialog.show();

    }

    /**
     * Receives the answer to the permission request made with code 10000 in
     * requestCurrentLocation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        switch (requestCode) {

            // Must match the request code passed to requestPermissions; other codes are ignored.
            case 10000:
                // An empty results array, which can happen when the request is interrupted, is
                // treated as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                    // Runs the full check again, so the settings tests now happen with the
                    // permission granted.
                    requestCurrentLocation();

                } else {

                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                    /* Alert Fine Location Permission is needed to retrieve current location */

                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                    alertDialog.setTitle("Cannot Access Your Location");
                    alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");

                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            /* Dismiss the dialog */

                            dialog.dismiss();

                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                        }

                    });

                    alertDialog.show();
                }
        }
    }

}
