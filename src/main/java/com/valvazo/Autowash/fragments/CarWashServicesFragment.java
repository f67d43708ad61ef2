/*
 * Runs the check-in screen of the car wash services tab, deciding on entry whether to send the
 * user to sign-up, to a stored wash code, straight to service selection, or to a location
 * check-in. In the check-in case, onViewCreated binds and styles the views from the app content
 * JSON and builds a LocationListener that requestCurrentLocation registers once permission and the
 * device location mode pass. The first fix is compared against the open sites. A site within 300
 * metres is shown for the user to confirm with Yes or No, while no match shows an alert and
 * returns to the idle state through refreshView. The matched or only site's name and image URL are
 * held in two fields and passed to the service selection fragment. Moving to a different site also
 * saves its id and asks the host activity to reload its content.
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

public class CarWashServicesFragment extends Fragment {
    /**
     * Created only in the multi-location branch of onViewCreated and null otherwise, which is why
     * onDestroyView checks it before removing updates.
     */
    LocationManager locationManager;
    /**
     * Handles one fix per check-in: onLocationChanged unregisters it at the end, so each new tap
     * on check-in must register it again.
     */
    LocationListener locationListener;
    /**
     * Host context, set on attach and cleared on detach; the location callback checks it for null
     * before building a dialog because a fix can arrive after detach.
     */
    Context context;

    /**
     * Receives the background image, blurred or plain, once Picasso finishes loading it.
     */
    FrameLayout frameLayout;
    /**
     * These views are bound only when there is not exactly one location; refreshView and
     * displayLocationDetails switch them between the idle check-in state and the confirm-site
     * state.
     */
    ImageView locationImage;
    TextView locationNoticeText;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Site handed to service selection; filled from the only location when there is one, or from
     * the site matched by a location fix.
     */
    String locationName;
    String locationImageUrl;

    /**
     * Both attach overloads store the same context through onAttachToContext, so it does not
     * matter whether the platform calls one or both; older platform levels call only the Activity
     * overload.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Single place the context field is set, shared by both attach overloads.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesFragment onCreateView...");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_services, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesFragment onViewCreated...");

        try {
            // Login state and any pending wash code purchase both come from this one private
            // preferences file, read again on every view creation.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);

            boolean userLoggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

            // Arguments are read before the login check because the not-logged-in branch forwards
            // them; getBoolean gives false when the back-button flag is absent.
            String currentFragmentId = getArguments().getString("FRAGMENT_ID");
            String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // Not logged in: hand off to the account overview screen, passing this fragment's id,
            // title and back-button flag under pre-login keys, the flag as "Y" or "N" since the
            // map holds only strings, along with the texts that screen shows.
            if (!userLoggedIn) {
                HashMap<String, String> parametersMap = new HashMap<String, String>();

                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (currentIncludeBackButton ? "Y" : "N"));
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Start Washing Now");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your wash account and\nenjoy our convenient and hassle-free\nclean car experience.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Sign Up Now");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your wash account.");

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);
            }
            else {
                // The empty-string default makes a missing key behave like no purchase; a
                // non-empty stored purchase takes priority over check-in and opens the wash code
                // screen without a back button.
                String washCodePurchase = sharedPreferences.getString("com.valvazo.Autowash.KEY_WASH_CODE_PURCHASE", "");

                if (!washCodePurchase.isEmpty()) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, null);
                }
                else {
                    JSONArray locationsJSONArray = AppManager.getInstance().appContent.optJSONArray("locations");

                    // With exactly one location the check-in step is skipped and that location
                    // goes straight to service selection; zero or several locations fall through
                    // to the check-in UI below.
                    if (locationsJSONArray.length() == 1) {
                        JSONObject locationJSONObject = locationsJSONArray.optJSONObject(0);

                        String thisLocationName = locationJSONObject.optString("locationName");
                        String thisLocationImageUrl = locationJSONObject.optString("locationImageUrl");

                        locationName = thisLocationName;
                        locationImageUrl = thisLocationImageUrl;

                        displayCarWashServicesView();
                    }
                    else {
                        // getJSONObject and getString throw JSONException when the styles object
                        // or this URL is missing; the outer catch then ends setup here, leaving
                        // the views unbound and no listeners set.
                        String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                        // This ImageView is never added to the layout; it is only Picasso's
                        // target, so its drawable can become the container background.
                        ImageView backgroundImage = new ImageView(view.getContext());

                        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_container);

                        // Picasso loads asynchronously; the callback runs later, after the rest of
                        // this method has bound and styled the views.
                        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                                String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                                // Blur is the default: an empty or missing
                                // viewBackgroundImageBlur, or "Y", blurs the image, and any other
                                // value uses it as loaded.
                                if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                                    try {
                                        // Downscale to a quarter, blur, then scale up by four, so
                                        // the blur runs on a small bitmap; a 1200x800 image is
                                        // blurred at 300x200 and returns to 1200x800, while int
                                        // truncation trims odd sizes, e.g. 1202 wide becomes 300
                                        // and then 1200.
                                        BitmapDrawable drawable = (BitmapDrawable) backgroundImage.getDrawable();
                                        Bitmap bitmap = drawable.getBitmap();
                                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                                        bitmap = AppManager.getInstance().blurImage(bitmap);
                                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);
                                        backgroundImage.setImageBitmap(bitmap);

                                        // Read back from the ImageView after setImageBitmap, so
                                        // the background shows the blurred bitmap.
                                        frameLayout.setBackground(backgroundImage.getDrawable());
                                    }
                                    catch (OutOfMemoryError error) {
                                        // If the bitmap work runs out of memory before
                                        // setImageBitmap, the ImageView still holds the unblurred
                                        // image, so the background is set anyway.
                                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");

                                        frameLayout.setBackground(backgroundImage.getDrawable());
                                    }
                                }
                                else {
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }

                            @Override
                            public void onError() {
                                // On failure the container keeps whatever background the layout
                                // gives it.
                                Log.i("INFO", "Failed to Load Background Image with Picasso...");
                            }
                        });

                        // Also required: a missing carwashservices object or logo URL throws into
                        // the outer catch and skips all view binding below.
                        String appLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");
                        ImageView appLogoImage = view.findViewById(R.id.img_car_wash_services_app_logo);

                        Picasso.with(context).load(appLogoImageUrl).into(appLogoImage);

                        locationNoticeText = view.findViewById(R.id.text_car_wash_services_check_in_location_notice);
                        locationImage = (ImageView) view.findViewById(R.id.img_car_wash_services_location);
                        userConfirmationText = view.findViewById(R.id.text_car_wash_services_check_in_user_confirmation);
                        checkInButton = view.findViewById(R.id.button_car_wash_services_check_in);
                        yesButton = view.findViewById(R.id.button_car_wash_services_check_in_yes);
                        noButton = view.findViewById(R.id.button_car_wash_services_check_in_no);
                        infoMessageText = view.findViewById(R.id.text_car_wash_services_check_in_info_message);

                        // styles is known to exist here because getJSONObject succeeded above;
                        // optString gives an empty string for a missing colour.
                        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
                        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

                        // A colour is applied only when its string contains "rgb", the form passed
                        // to getColorWithRGB; any other value leaves the layout colour in place.
                        if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
                            int textColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

                            locationNoticeText.setTextColor(textColorValue);
                            userConfirmationText.setTextColor(textColorValue);
                        }

                        // Yes and No share one GradientDrawable instance with an 8dp corner
                        // radius, so the two buttons show the same background.
                        if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                            int buttonColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                            GradientDrawable backgroundDrawable = new GradientDrawable();

                            backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                            backgroundDrawable.setColor(buttonColorValue);

                            yesButton.setBackground(backgroundDrawable);
                            noButton.setBackground(backgroundDrawable);
                        }

                        // The check-in button gets its own drawable and colour, separate from the
                        // Yes/No pair.
                        if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
                            int buttonColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
                            GradientDrawable backgroundDrawable = new GradientDrawable();

                            backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                            backgroundDrawable.setColor(buttonColorValue);

                            checkInButton.setBackground(backgroundDrawable);
                        }

                        // Fetched through AppManager rather than the fragment context;
                        // context.LOCATION_SERVICE is the static Context constant reached through
                        // the field.
                        locationManager = (LocationManager) AppManager.getInstance().getSystemService(context.LOCATION_SERVICE);

                        locationListener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location currentLocation) {
                                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + currentLocation.getLatitude() + "], Current Longitude [" + currentLocation.getLongitude() + "]");

                                String currentLocationId = null;

                                // Re-read from the current app content on every fix, not taken
                                // from the array read when the view was built.
                                JSONArray locationsJSONArray = AppManager.getInstance().appContent.optJSONArray("locations");

                                for (int index = 0; index < locationsJSONArray.length(); index++) {
                                    JSONObject locationJSONObject = locationsJSONArray.optJSONObject(index);

                                    String locationLatitude = locationJSONObject.optString("latitude");
                                    String locationLongitude = locationJSONObject.optString("longitude");
                                    String locationId = locationJSONObject.optString("locationId");
                                    String thisLocationName = locationJSONObject.optString("locationName");
                                    String comingSoon = locationJSONObject.optString("comingSoon");
                                    String thisLocationImageUrl = locationJSONObject.optString("locationImageUrl");

                                    // A site qualifies only if both coordinates are present and
                                    // neither is the literal "null", which optString returns for a
                                    // JSON null, and comingSoon is exactly "N"; a missing
                                    // comingSoon is an empty string and excludes the site.
                                    if (locationLatitude != null && !locationLatitude.isEmpty() && !"null".equals(locationLatitude) && locationLongitude != null && !locationLongitude.isEmpty() && !"null".equals(locationLongitude) && comingSoon.equals("N")) {
                                        // The provider name is left empty; this Location only
                                        // carries coordinates for distanceTo, which returns
                                        // metres.
                                        Location siteLocation = new Location("");
                                        siteLocation.setLatitude(Double.valueOf(locationLatitude));
                                        siteLocation.setLongitude(Double.valueOf(locationLongitude));

                                        float distanceToSiteLocation = currentLocation.distanceTo(siteLocation);

                                        Log.i("INFO", "Distance from Current Location to Location [" + thisLocationName + "] at Latitude [" + locationLatitude + "], Longitude [" + locationLongitude + "] is [" + distanceToSiteLocation + "] Meters");

                                        float maximumDistanceMeters = 300;

                                        // The limit is inclusive: a fix 250 m from the first open
                                        // site matches it and ends the search, while a site at
                                        // 300.1 m does not match.
                                        if (distanceToSiteLocation <= maximumDistanceMeters) {
                                            // Name and image URL go into the fields now, so a
                                            // later Yes hands this same site to service selection.
                                            currentLocationId = locationId;

                                            locationName = thisLocationName;
                                            locationImageUrl = thisLocationImageUrl;

                                            Log.i("INFO", "Success! We Are Close to Location [" + thisLocationName + "]...");

                                            // Views may only be changed on the UI thread, so the
                                            // detail display is posted through the activity while
                                            // one is attached.
                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Log.i("INFO", "Inside Run Method...");

                                                        displayLocationDetails(thisLocationImageUrl);
                                                    }
                                                });
                                            }
                                            else {
                                                displayLocationDetails(thisLocationImageUrl);
                                            }

                                            break;
                                        }
                                    }
                                }

                                // Follow-up work runs only when the matched site differs from the
                                // stored id; checking in again at the stored site just shows its
                                // details.
                                if (currentLocationId != null) {
                                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
                                    String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

                                    if (!locationId.equals(currentLocationId)) {
                                        SharedPreferences.Editor editor = sharedPreferences.edit();

                                        editor.putString("com.valvazo.Autowash.KEY_LOCATION_ID", currentLocationId);
                                        // commit writes synchronously, so the new id is stored
                                        // before the follow-up calls below.
                                        editor.commit();

                                        // A Stripe customer is created only when a publishable key
                                        // is configured.
                                        if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                            AppManager.getInstance().createStripeCustomerId();
                                        }

                                        try {
                                            JSONObject tagsJsonObject = new JSONObject();

                                            tagsJsonObject.put("locationId", currentLocationId);

                                            // Tags the push user with the new location id; a
                                            // JSONException while building the tag object is only
                                            // logged and does not stop the activity updates below.
                                            OneSignal.sendTags(tagsJsonObject);
                                        }
                                        catch (JSONException exception) {
                                            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
                                        }

                                        // The host, cast to BaseActivity, saves the id and reloads
                                        // app content, menu items and push history for the new
                                        // site; all of this is skipped if the fragment is no
                                        // longer attached.
                                        if (getActivity() != null) {
                                            ((BaseActivity) getActivity()).saveLocationId(currentLocationId);
                                            ((BaseActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                                            ((BaseActivity) getActivity()).getMenuItems("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                                            ((BaseActivity) getActivity()).getPushNotificationHistory();
                                        }
                                    }
                                }
                                else {
                                    // No open site within range: show the alert unless detached,
                                    // then return to the idle state so the user can try again.
                                    if (context != null) {
                                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                                        alertDialog.setTitle("Sorry!");
                                        alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        alertDialog.show();
                                    }

                                    // refreshView re-enables the check-in button that
                                    // requestCurrentLocation disabled while waiting.
                                    refreshView();
                                }

                                // Unregisters from both providers after the first fix, whatever
                                // the outcome, so each check-in works from a single fix.
                                locationManager.removeUpdates(locationListener);
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {}

                            @Override
                            public void onProviderEnabled(String provider) {}

                            @Override
                            public void onProviderDisabled(String provider) {}
                        };

                        checkInButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i("INFO", "Pressed CHECK IN...");

                                view.playSoundEffect(SoundEffectConstants.CLICK);

                                // Starts the permission and location-mode checks; the button is
                                // disabled only if they pass and updates are requested.
                                requestCurrentLocation();
                            }
                        });

                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i("INFO", "Pressed YES...");

                                view.playSoundEffect(SoundEffectConstants.CLICK);

                                // Yes confirms the site shown by displayLocationDetails, whose
                                // name and URL the listener already stored in the fields.
                                displayCarWashServicesView();
                            }
                        });

                        noButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i("INFO", "Pressed NO...");

                                view.playSoundEffect(SoundEffectConstants.CLICK);

                                // No treats the match as wrong: it shows the same not-close-enough
                                // alert as a failed match and resets to check-in.
                                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                                alertDialog.setTitle("Sorry!");
                                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.show();

                                refreshView();
                            }
                        });

                        // Start in the idle check-in state before the rating prompt check runs.
                        refreshView();

                        (new YelpReviewManager(this, context)).checkDisplayYelpRatingsPrompt();
                    }
                }
            }
        }
        catch (JSONException exception) {
            // Only JSONException is caught; anything thrown before this point leaves the remaining
            // setup undone.
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDestroyView() {
        // Stops location updates when the view goes away, so no later fix reaches views of a
        // destroyed layout.
        super.onDestroyView();

        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesFragment onDetach...");
        super.onDetach();
        // Cleared after super so the listener's null check can tell that dialogs can no longer be
        // shown.
        context = null;
    }

    /**
     * Idle state: only the check-in button and info message are shown, and the button is
     * re-enabled and relabelled, undoing what requestCurrentLocation set while waiting for a fix.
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
     * Reads the two location fields at call time, so it must follow either the single-location
     * setup or a location match that filled them.
     */
    private void displayCarWashServicesView() {
        Log.i("INFO", "Display Car Wash Services View...");

        HashMap<String, String> parametersMap = new HashMap<String, String>();

        parametersMap.put("com.valvazo.Autowash.KEY_LOCATION_NAME", locationName);
        parametersMap.put("com.valvazo.Autowash.KEY_LOCATION_IMAGE_URL", locationImageUrl);

        ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectService", "", false, parametersMap);
    }

    /**
     * Confirm state, the inverse of refreshView: notice, site image, question and Yes/No are shown
     * and check-in and info are hidden; the placeholder shows while Picasso loads the site image.
     */
    private void displayLocationDetails(String thisLocationImageUrl) {
        Log.i("INFO", "Display Location Details...");

        locationNoticeText.setVisibility(View.VISIBLE);
        locationImage.setVisibility(View.VISIBLE);
        userConfirmationText.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);
        checkInButton.setVisibility(View.GONE);
        infoMessageText.setVisibility(View.GONE);

        Picasso.with(context).load(thisLocationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
    }

    /**
     * Check-in proceeds only when fine location permission is held, location services are on and
     * the mode is high accuracy, tested in that order, and each failing test leads to its own
     * prompt.
     */
    @TargetApi(23)
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location...");

        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        boolean permissionsGranted = false;
        boolean locationServicesAvailable = false;
        boolean locationModeHighAccuracy = false;

        // Before API 23 permissions are granted at install time, so only newer platforms need the
        // runtime check.
        if (Build.VERSION.SDK_INT >= 23) {
            permissionCheck = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
            }
            else {
                permissionsGranted = true;
            }
        }
        else {
            permissionsGranted = true;
        }

        locationServicesAvailable = isLocationServicesAvailable();
        locationModeHighAccuracy = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + permissionsGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + locationModeHighAccuracy + "]");

        if (permissionsGranted) {
            if (locationServicesAvailable) {
                if (locationModeHighAccuracy) {
                    // Registers with both network and GPS providers with no minimum time or
                    // distance, so whichever fix arrives first is handled; the listener then
                    // removes both registrations.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    infoMessageText.setText("Requesting Location...");
                    // Disabling the button stops repeated taps from registering again while a fix
                    // is pending; refreshView re-enables it.
                    checkInButton.setEnabled(false);
                }
                else {
                    displayLocationModeHighAccuracyAlert();
                }
            }
            else {
                displayLocationServicesAvailableAlert();
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= 23) {
                // This request code must match the one onRequestPermissionsResult checks, where a
                // grant retries this method.
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
            }
        }
    }

    /**
     * From API 19 it reads the location mode setting; before that, any non-empty allowed-providers
     * list counts as available.
     */
    private boolean isLocationServicesAvailable() {
        boolean locationServicesAvailable = false;

        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = 0;

            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            }
            catch (Settings.SettingNotFoundException exception) {
                Log.e("ERROR", "Error Getting Location Mode [" + exception.getMessage() + "]");
            }

            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                locationServicesAvailable = true;
            }
            else {
                locationServicesAvailable = false;
            }
        }
        else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            if (!TextUtils.isEmpty(locationProviders)) {
                locationServicesAvailable = true;
            }
            else {
                locationServicesAvailable = false;
            }
        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");

        return locationServicesAvailable;
    }

    /**
     * From API 19 only LOCATION_MODE_HIGH_ACCURACY gives true; before API 19 it applies the same
     * test as isLocationServicesAvailable, so any enabled provider passes.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean highAccuracyLocationModeEnabled = false;

        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = 0;

            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            }
            catch (Settings.SettingNotFoundException exception) {
                Log.e("ERROR", "Error Getting Location Mode [" + exception.getMessage() + "]");
            }

            if (locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                highAccuracyLocationModeEnabled = true;
            }
            else {
                highAccuracyLocationModeEnabled = false;
            }
        }
        else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            if (!TextUtils.isEmpty(locationProviders)) {
                highAccuracyLocationModeEnabled = true;
            }
            else {
                highAccuracyLocationModeEnabled = false;
            }
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        return highAccuracyLocationModeEnabled;
    }

    /**
     * OK dismisses and opens the system location settings; nothing here re-runs the check on
     * return, so the user must tap check in again.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * Same flow as the services alert: OK opens location settings and the user retries check-in
     * afterwards.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * An empty grantResults, as for an interrupted request, counts as denial; a grant retries
     * requestCurrentLocation, which now passes the permission test and goes on to the
     * location-mode checks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 10000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                requestCurrentLocation();
            }
            else {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // On denial the OK button opens location settings rather than asking for the
                // permission again; the next check-in tap requests it anew.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                alertDialog.show();
            }
        }
    }
}
