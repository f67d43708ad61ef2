/*
 * Runs the check-in screen of the car wash membership flow. It styles the screen from the shared
 * app content JSON. When the user taps check in, it checks location permission and settings, asks
 * for location fixes and compares the first fix with each listed site whose comingSoon value is
 * "N". A site within 300 meters fills the confirmation widgets and, when it differs from the saved
 * site, is saved and triggers customer, tag and content updates; no match shows an apology and
 * resets the screen. refreshView is the idle state that setup, the No button and a failed match
 * return to, and the listener unregisters itself after its first fix.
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Widget references and the matched site's name and image URL are kept as fields because the
 * location listener and button handlers created in onViewCreated read and change them later.
 */
public class CarWashMembershipCheckInFragment extends Fragment {

    /**
     * Host context stored on attach and cleared in onDetach; dialogs and Picasso loads use it, so
     * it is null once the fragment is detached.
     */
    Context context;

    /**
     * Container whose background receives the loaded, possibly blurred, image.
     */
    FrameLayout frameLayout;

    /**
     * The notice, image, confirmation text and Yes/No buttons are shown only after a site match;
     * refreshView hides them again.
     */
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    /**
     * Entry point of the idle state; it is disabled while a location request is pending.
     */
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Both are created in onViewCreated; onDestroyView unregisters the listener from the manager.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Name and image URL of the last matched site, set by the listener and forwarded by the Yes
     * button; null until a match happens.
     */
    String locationName;
    String locationImageUrl;

    /**
     * Both attach overloads store the context, so it is set whichever one the platform calls.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMembershipCheckInFragment onAttach(Context)...");

        onAttachToContext(context);

    }

    @Override
    public void onAttach(Activity context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMembershipCheckInFragment onAttach(Activity)...");

        onAttachToContext(context);

    }

    private void onAttachToContext(Context context) {

        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMembershipCheckInFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipCheckInFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_car_wash_membership_check_in, container, false);

        return view;

    }

    /**
     * Builds all behaviour of the screen. The required JSON lookups run first, and a JSONException
     * from them ends the method before the listeners are attached.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipCheckInFragment onViewCreated...");

        try {

            //Set the Background Image of the View
            String sViewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Final copy so the Picasso callback can log the URL.
            final String backgroundImageUrl = sViewBackgroundImageUrl;

            // This image view is not added to any layout; it only receives Picasso's download so
            // that its drawable can become the container's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_check_in_container);

            // Loading is asynchronous, so the blur and background setup run later, in onSuccess.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    //Determine whether to blur the Background Image or not
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blurring is the default: an empty or missing setting blurs, "Y" blurs, and
                    // any other value such as "N" uses the image as loaded.
                    if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {

                        try {

                            Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            // Scaling to a quarter of each side lets the blur work on a sixteenth
                            // of the pixels. Integer truncation can trim a few pixels, e.g. 1003 x
                            // 801 becomes 250 x 200 and then 1000 x 800 after the times-four scale
                            // below.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 0.25), (int)(bitmap.getHeight() * 0.25), false);
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4, bitmap.getHeight() * 4, false);

                            // The blurred bitmap goes into the image view first so its drawable
                            // can be reused as the container background.
                            backgroundImage.setImageBitmap(bitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } catch (OutOfMemoryError exception) {

                            // An OutOfMemoryError from scaling or blurring falls back to whatever
                            // the image view holds, which is the unblurred download unless
                            // setImageBitmap already ran.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");

                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }

                    } else {

                        frameLayout.setBackground(backgroundImage.getDrawable());

                    }

                }

                @Override
                public void onError() {

                    // On failure the container keeps its layout background.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");

                }

            });

            //Load the App Logo Image
            String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");

            ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);

            // Loaded without a callback, so a failed load leaves the logo view as laid out.
            Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

            locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_membership_check_in_location_notice);
            locationImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_location);
            userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_membership_check_in_user_confirmation);

            checkInButton = (Button) view.findViewById(R.id.button_car_wash_membership_check_in);
            yesButton = (Button) view.findViewById(R.id.button_car_wash_membership_check_in_yes);
            noButton = (Button) view.findViewById(R.id.button_car_wash_membership_check_in_no);

            // All these lookups must precede the styling and listener code below, which use the
            // fields.
            infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_membership_check_in_info_message);

            //Set the Custom Styles of specific View Elements
            String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            // The color settings use opt lookups, so a missing key yields an empty string and the
            // layout colors stay.
            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            String sCarWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

            // A color is applied only when the value contains "rgb", e.g. "rgb(0,122,255)"; a
            // value like "#FF0000" leaves the layout color unchanged.
            if (!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {

                int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);

                locationNoticeText.setTextColor(textColor);
                userConfirmationText.setTextColor(textColor);

            }

            if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {

                int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);

                GradientDrawable backgroundDrawable = new GradientDrawable();
                // The 8 dp corner radius is converted to pixels for the current screen.
                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(buttonColor);

                // One drawable object is set as the background of both Yes and No.
                yesButton.setBackground(backgroundDrawable);
                noButton.setBackground(backgroundDrawable);

            }

            if (!sCarWashMembershipActionButtonColor.isEmpty() && sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0) {

                int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);

                GradientDrawable backgroundDrawable = new GradientDrawable();
                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(buttonColor);

                // The check-in button gets its own drawable built from the action color.
                checkInButton.setBackground(backgroundDrawable);

            }

            //Set the Location Manager and corresponding Location Changed Listener
            locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
            // The listener handles one fix per check-in: it looks for a nearby site, updates the
            // screen and app state, then unregisters itself at the end of onLocationChanged.
            locationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location currentLocation) {

                    Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + currentLocation.getLatitude() + "], Current Longitude [" + currentLocation.getLongitude() + "]");

                    // Stays null unless a site in range is found; the branches after the loop
                    // depend on that.
                    String currentLocationId = null;

                    JSONArray jsonLocations = AppManager.getInstance().appContent.optJSONArray("locations");

                    // Sites are tested in array order and the loop breaks at the first one in
                    // range, so when two sites lie within 300 meters the one listed earlier wins.
                    for (int locationCount = 0; locationCount < jsonLocations.length(); locationCount++) {

                        JSONObject jsonLocation = jsonLocations.optJSONObject(locationCount);

                        String sLocationLatitude = jsonLocation.optString("latitude");
                        String sLocationLongitude = jsonLocation.optString("longitude");
                        String sLocationImageUrl = jsonLocation.optString("locationImageUrl");
                        String sLocationId = jsonLocation.optString("locationId");
                        String sLocationName = jsonLocation.optString("locationName");
                        String sComingSoon = jsonLocation.optString("comingSoon");

                        // A site is tested only when both coordinates are non-empty and not the
                        // text "null", and its comingSoon value is exactly "N"; a missing
                        // comingSoon reads as empty and excludes the site.
                        if (sLocationLatitude != null && !sLocationLatitude.isEmpty() && !"null".equals(sLocationLatitude) && sLocationLongitude != null && !sLocationLongitude.isEmpty() && !"null".equals(sLocationLongitude) && sComingSoon.equals("N")) {

                            //Determine the distance from the Current Location to the Site Location
                            Location siteLocation = new Location("");
                            // The site Location carries only the parsed coordinates, which is all
                            // distanceTo needs.
                            siteLocation.setLatitude(Double.valueOf(sLocationLatitude));
                            siteLocation.setLongitude(Double.valueOf(sLocationLongitude));

                            // distanceTo returns meters for comparison with the 300 meter radius
                            // below; e.g. 250.4 qualifies and 300.1 does not.
                            float distanceToSiteLocation = currentLocation.distanceTo(siteLocation);

                            Log.i("INFO", "Distance from Current Location to Location [" + sLocationName + "] at Latitude [" + sLocationLatitude + "], Longitude [" + sLocationLongitude + "] is [" + distanceToSiteLocation + "] Meters");

                            if (distanceToSiteLocation <= 300) {

                                currentLocationId = sLocationId;

                                // Kept for the Yes button, which forwards them to the next screen.
                                locationName = sLocationName;
                                locationImageUrl = sLocationImageUrl;

                                Log.i("INFO", "Success! We Are Close to Location [" + sLocationName + "]...");

                                //Display the Location Notice and Ask for Verification
                                locationNoticeText.setVisibility(View.VISIBLE);
                                locationImage.setVisibility(View.VISIBLE);
                                userConfirmationText.setVisibility(View.VISIBLE);
                                yesButton.setVisibility(View.VISIBLE);
                                noButton.setVisibility(View.VISIBLE);
                                // In the matched state the check-in button is hidden and stays
                                // disabled until refreshView runs.
                                checkInButton.setVisibility(View.GONE);
                                infoMessageText.setVisibility(View.GONE);

                                // The placeholder shows while the site image downloads.
                                Picasso.with(context).load(sLocationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);

                                break;

                            }

                        }

                    }

                    // After a match, the heavier updates run only when the site id differs from
                    // the saved one, so checking in again at the same site skips them.
                    if (currentLocationId != null) {

                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                        // With no saved id, any matched id counts as new.
                        String savedLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

                        if (!savedLocationId.equals(currentLocationId)) {

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("com.valvazo.Autowash.KEY_LOCATION_ID", currentLocationId);
                            // commit writes synchronously, so the saved id is in place before the
                            // updates below start.
                            editor.commit();

                            //Create the Stripe Customer Id
                            String sStripePublishableKey = AppManager.getInstance().getStripePublishableKey();

                            // A customer id is created only when a publishable key is configured.
                            if (!sStripePublishableKey.isEmpty()) {

                                AppManager.getInstance().createStripeCustomerId();

                            }

                            //Create an Update One Signal Tags call
                            try {

                                JSONObject oneSignalTags = new JSONObject();
                                // The site id is sent to OneSignal as a tag; a JSONException here
                                // is only logged and the remaining updates still run.
                                oneSignalTags.put("locationId", currentLocationId);

                                OneSignal.sendTags(oneSignalTags);

                            } catch (JSONException exception) {

                                Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");

                            }

                            // The activity calls run only while the fragment is attached.
                            if (getActivity() != null) {

                            ((BaseActivity) getActivity()).saveLocationId(currentLocationId);

                            //Perform updates based on the new Location
                            ((BaseActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");

                            ((BaseActivity) getActivity()).getMenuItems("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");

                            ((BaseActivity) getActivity()).getPushNotificationHistory();

                            }

                        }

                    } else if (CarWashMembershipCheckInFragment.this.context != null || getActivity() != null) {

                        //Display an Informational Message
                        Context context = null;

                        // The stored context is preferred, with the activity as fallback; when
                        // both are null this whole branch, dialog and reset included, is skipped.
                        if (CarWashMembershipCheckInFragment.this.context != null) {

                            context = CarWashMembershipCheckInFragment.this.context;

                        } else {

                            context = getActivity();

                        }

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                            }

                        });
                        alertDialog.show();

                        // Returns to the idle state so the user can tap check in again.
                        refreshView();

                    }

                    //Once the location data has been received and is no longer needed, stop further updates
                    locationManager.removeUpdates(locationListener);

                }

                // Provider status and enable/disable callbacks are left empty; only location fixes
                // drive this screen.
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

            };

            // Check-in starts the permission and settings checks, which end in a location request
            // when all pass.
            checkInButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed CHECK IN...");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    requestCurrentLocation();

                }

            });

            yesButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed YES...");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Passes the matched site's name and image URL; the Yes button is visible only
                    // after a match has set them.
                    HashMap<String, String> parametersMap = new HashMap<>();
                    parametersMap.put("com.valvazo.Autowash.KEY_LOCATION_NAME", locationName);
                    parametersMap.put("com.valvazo.Autowash.KEY_LOCATION_IMAGE_URL", locationImageUrl);

                    ((TabsActivity) getActivity()).displayFragment("CarWashMembershipSelectService", "", false, parametersMap);

                }

            });

            noButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed NO...");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    //Display an Informational Message
                    AlertDialog alertDialog = new AlertDialog.Builder(CarWashMembershipCheckInFragment.this.context).create();

                    // No shows the same message as a failed match, then returns to the idle state.
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                        }

                    });
                    alertDialog.show();

                    refreshView();

                }

            });

            // The screen starts in the idle state, with the confirmation widgets hidden.
            refreshView();

            //Check Yelp Ratings and Reviews
            YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
            // Runs only after setup, with this fragment and the attached context.
            yelpReviewManager.checkDisplayYelpRatingsPrompt();

        } catch (JSONException exception) {

            // Reached when a required key ("styles" with "viewBackgroundImageUrl", or
            // "carwashmembership" with "carWashLogoImageUrl") is missing; everything after the
            // failing lookup is skipped, including the listeners and refreshView.
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");

        }

    }

    @Override
    public void onDestroyView() {

        // Unregistering here stops fixes from reaching a listener that updates widgets of a
        // destroyed view; the null checks cover an onViewCreated that stopped before creating
        // them.
        if (locationManager != null && locationListener != null) {

            locationManager.removeUpdates(locationListener);

        }

        super.onDestroyView();

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMembershipCheckInFragment onDetach...");

        super.onDetach();

        // Afterwards the listener and alerts see a null context.
        context = null;

    }

    /**
     * Idle state: only the check-in button and info message show, the button is enabled again and
     * both texts reset, undoing the pending-request and matched states alike.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        checkInButton.setEnabled(true);

        checkInButton.setText("Check In");
        infoMessageText.setText("Tap below when\nyou are ready\nto start your wash!");

    }

    /**
     * Three gates in order: runtime permission, location services, high accuracy mode. The first
     * that fails decides the outcome, and updates are requested only when all three pass.
     */
    @TargetApi(23)
    private void requestCurrentLocation() {

        Log.i("INFO", "Request Current Location...");

        //Check if we have permission to access the fine location
        boolean isPermissionGranted = true;

        // Runtime permission checks apply from API 23; below that the permission counts as
        // granted.
        if (Build.VERSION.SDK_INT >= 23) {

            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                isPermissionGranted = false;

            }

        }

        //Check for Location Services enabled
        boolean isLocationServicesAvailable = isLocationServicesAvailable();

        //Check for Location Accuracy set to High or better
        boolean isHighAccuracyLocationMode = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + isPermissionGranted + "], Location Services Available [" + isLocationServicesAvailable + "], High Accuracy Location Mode Enabled [" + isHighAccuracyLocationMode + "]");

        // Missing permission leads to a request with code 10000, which onRequestPermissionsResult
        // matches before retrying this method.
        if (isPermissionGranted) {

            if (isLocationServicesAvailable) {

                if (isHighAccuracyLocationMode) {

                    // Network and GPS feed the same listener with zero minimum time and distance;
                    // whichever fix arrives first is judged, since the listener unregisters itself
                    // after one fix.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    infoMessageText.setText("Requesting Location...");

                    // Stays disabled until refreshView runs.
                    checkInButton.setEnabled(false);

                } else {

                    displayLocationModeHighAccuracyAlert();

                }

            } else {

                displayLocationServicesAvailableAlert();

            }

        } else {

            //Request permission
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 10000);

        }

    }

    private boolean isLocationServicesAvailable() {

        boolean isLocationServicesAvailable = false;

        // From API 19 the LOCATION_MODE setting is read; older versions check the allowed
        // providers list instead.
        if (Build.VERSION.SDK_INT >= 19) {

            // If the setting is absent, this default of 0 equals LOCATION_MODE_OFF, so services
            // count as off.
            int locationMode = 0;

            try {

                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");

            } catch (Settings.SettingNotFoundException exception) {

                Log.e("ERROR", "Error Getting Location Mode [" + exception.getMessage() + "]");

            }

            isLocationServicesAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

        } else {

            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            // Any listed provider counts as available; null or empty means none.
            isLocationServicesAvailable = !TextUtils.isEmpty(locationProviders);

        }

        Log.i("INFO", "Location Services Available [" + isLocationServicesAvailable + "]");

        return isLocationServicesAvailable;

    }

    private boolean isHighAccuracyLocationModeEnabled() {

        boolean isHighAccuracyLocationModeEnabled = false;

        if (Build.VERSION.SDK_INT >= 19) {

            int locationMode = 0;

            try {

                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");

            } catch (Settings.SettingNotFoundException exception) {

                Log.e("ERROR", "Error Getting Location Mode [" + exception.getMessage() + "]");

            }

            // Only LOCATION_MODE_HIGH_ACCURACY passes; battery saving and device-only modes fail,
            // and a missing setting reads as off.
            isHighAccuracyLocationModeEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

        } else {

            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            // Below API 19 there is no mode to inspect, so any enabled provider counts as high
            // accuracy, giving the same result as the services check.
            isHighAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);

        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + isHighAccuracyLocationModeEnabled + "]");

        return isHighAccuracyLocationModeEnabled;

    }

    /**
     * OK closes the dialog and opens the system location settings screen so the user can turn
     * services on.
     */
    private void displayLocationServicesAvailableAlert() {

        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

            }

        });
        alertDialog.show();

    }

    /**
     * Shown when services are on but the mode is not high accuracy; OK likewise opens the location
     * settings screen.
     */
    private void displayLocationModeHighAccuracyAlert() {

        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

            }

        });
        alertDialog.show();

    }

    //Called to get the result of the Permission Request
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // Only the request code used in requestCurrentLocation is handled.
        if (requestCode == 10000) {

            // An empty result array, as when the request is interrupted, counts as denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                // Granting re-runs the whole check, so the services and mode tests still apply
                // before any request.
                requestCurrentLocation();

            } else {

                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // Denial explains why location is needed and opens the location settings screen on
                // OK.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                    }

                });
                alertDialog.show();

            }

        }

    }

}
