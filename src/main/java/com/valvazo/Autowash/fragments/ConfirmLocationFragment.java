/*
 * Shows the sites listed in the shared app content, sorted by distance from the device, and lets
 * the user pick one and save it as the stored location id. onViewCreated sets a background image
 * that may be blurred, reads the saved id and registers a one-shot LocationListener. It then fills
 * the list through refreshView, which runs again once a location fix arrives. Tapping a row sets
 * selectedLocationId, which the adapter reads to place the checkmark. Pressing Save writes the id
 * to shared preferences, clearing the cart first after confirmation when it has items, and then
 * shows the menu.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmLocationFragment extends Fragment {

    /**
     * Set by onAttach and cleared in onDetach; the location callback checks it for null so it
     * never rebuilds the list for a detached fragment. Dialogs and the adapter also use it.
     */
    Context context;
    /**
     * One list instance for the fragment's lifetime: refreshView clears and refills it, and each
     * adapter wraps this same object.
     */
    ArrayList<LocationItem> locations = new ArrayList<>();
    /**
     * Null means nothing is chosen. It starts as the saved id, changes on row taps, and is read by
     * the Save handler and by the adapter for the checkmark.
     */
    String selectedLocationId;
    Button saveButton;
    FrameLayout frameLayout;
    ListView listView;
    TextView informationMessage;
    /**
     * Stays null until the first fix; while null, every row gets the 10000000 meter placeholder
     * distance and shows no distance.
     */
    Location userCurrentLocation = null;
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * On platforms with the Context overload, the framework's default implementation also calls
     * the Activity overload, so the helper can run twice with the same object. Assigning the same
     * reference twice changes nothing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ConfirmLocationFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ConfirmLocationFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place both onAttach overloads store the host context.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ConfirmLocationFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ConfirmLocationFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_confirm_location, container, false);
        return view;
    }

    @TargetApi(21)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ConfirmLocationFragment onViewCreated...");
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        // This view is never added to the layout. It only serves as Picasso's target so its
        // drawable can be copied into the frame's background once loading succeeds.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_confirm_location_container);
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                final String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                // Blurs when the flag is empty or exactly "Y". Any other value, for example "N",
                // uses the image unblurred.
                if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                    try {
                        // This is the same ImageView object, not a copy, so setImageBitmap
                        // replaces the loaded drawable. If the error comes before that line, the
                        // catch block still finds the original drawable.
                        ImageView blurredBackgroundImage = backgroundImage;
                        Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();
                        // Blurs a quarter-size copy and scales it back up by 4, so the blur works
                        // on fewer pixels and is spread when enlarged. For example, 1080x1920
                        // becomes 270x480 and then 1080x1920 again. Integer truncation can shave
                        // pixels: a width of 1081 becomes 270 and then 1080.
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                        bitmap = AppManager.getInstance().blurImage(bitmap);
                        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4, bitmap.getHeight() * 4, false);
                        blurredBackgroundImage.setImageBitmap(bitmap);
                        frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                    } catch (java.lang.OutOfMemoryError e) {
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                } else {
                    frameLayout.setBackground(backgroundImage.getDrawable());
                }
            }

            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_confirm_location_title);
        // Requires the arguments bundle set by whoever created the fragment; MENU_ITEM_TITLE
        // supplies the toolbar text.
        toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

        ImageView backButton = (ImageView) view.findViewById(R.id.img_confirm_location_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                displayPreviousView();
            }
        });
        // A missing INCLUDE_BACK_BUTTON key reads as false, so the back button is hidden.
        final int visibilityBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE;
        backButton.setVisibility(visibilityBackButton);

        informationMessage = (TextView) view.findViewById(R.id.text_confirm_location_information_message);

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The empty default marks "nothing saved" and is turned into null on the next line, so the
        // rest of the code only tests for null.
        final String favoriteLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        selectedLocationId = favoriteLocationId.isEmpty() ? null : favoriteLocationId;

        // Save starts enabled only when a saved location exists; otherwise the first row tap
        // enables it.
        boolean saveButtonEnabled = selectedLocationId != null ? true : false;
        Drawable saveButtonBackground;
        // The one-argument getDrawable is used below API 21, and the theme-aware two-argument form
        // from 21 on.
        if (Build.VERSION.SDK_INT < 21) {
            saveButtonBackground = context.getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            saveButtonBackground = context.getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        if (saveButtonEnabled) {
            if (Build.VERSION.SDK_INT < 21) {
                saveButtonBackground = context.getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                saveButtonBackground = context.getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        saveButton = (Button) view.findViewById(R.id.button_save);
        saveButton.setEnabled(saveButtonEnabled);
        saveButton.setBackground(saveButtonBackground);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed SAVE");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Saving only happens for a selection that differs from the id read when the view
                // was built. Pressing Save with no change, or with nothing chosen, behaves like
                // Back.
                if (selectedLocationId != null && !selectedLocationId.equals(favoriteLocationId)) {
                    // A non-empty cart needs confirmation. "No" returns to the previous screen
                    // without saving. "Yes" empties the cart before storing the new location and
                    // opening the menu.
                    if (AppManager.getInstance().shoppingCartItems.size() > 0) {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Are You Sure?");
                        alertDialog.setMessage("Please confirm you'd like to change your pickup location. If you do change your pickup location, your order will need to be reset due to menu variations across our locations.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayPreviousView();
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AppManager.getInstance().shoppingCartItems.clear();
                                saveUpdatedLocation();
                                displayMenuView();
                            }
                        });
                        alertDialog.show();
                    } else {
                        // With an empty cart, the new location is stored and the menu opens with
                        // no prompt.
                        saveUpdatedLocation();
                        displayMenuView();
                    }
                } else {
                    displayPreviousView();
                }
            }
        });

        // The system service is taken from the AppManager singleton, so the manager does not
        // depend on the fragment's own context.
        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");
                // Keeps only the first fix. Unregistering stops both the network and GPS requests
                // made in requestCurrentLocation, so whichever provider answers first decides the
                // distances.
                userCurrentLocation = location;
                locationManager.removeUpdates(locationListener);
                // The callback can still arrive after onDetach nulled the context; refreshView
                // passes that context to the adapter, so it is skipped then.
                if (context == null) {
                    return;
                }
                refreshView();
            }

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
        // The field belongs to the fragment instance. If the view is rebuilt while the fragment
        // lives, a fix already received is reused and no new request is made.
        if (userCurrentLocation == null) {
            requestCurrentLocation();
        }

        // listView must be assigned before refreshView runs. Location callbacks are delivered
        // later on the main looper, so the listener can only call refreshView after this method
        // returns.
        listView = (ListView) view.findViewById(R.id.listview_locations_confirm);
        // Builds the list immediately, before any fix, so sites appear at once without distances.
        refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside ConfirmLocationFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside ConfirmLocationFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Stops updates when the view goes away, so a pending request cannot keep calling a
        // listener bound to discarded views.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ConfirmLocationFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * commit writes synchronously, so the new id is stored before the calls that follow run.
     */
    private void saveUpdatedLocation() {

        Log.i("INFO", "Save Updated Location");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.valvazo.Autowash.KEY_LOCATION_ID", selectedLocationId);
        editor.commit();

        String stripePublishableKey = AppManager.getInstance().getStripePublishableKey();
        // The Stripe customer step runs only when a publishable key is configured (non-empty).
        if (!stripePublishableKey.isEmpty()) {
            AppManager.getInstance().createStripeCustomerId();
        }

        ((TabsActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_MENU_REFRESH");
    }

    private void displayPreviousView() {
        // Returns to whichever screen opened this one, using the fragment id, title and
        // back-button flag stored in BUNDLE_PARAMETERS_MAP. The map is passed on unchanged.
        HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPreviousFragmentId = bundleParametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID");
        String sPreviousMenuItemTitle = bundleParametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE");
        // Only the exact text "Y" gives the previous screen a back button; a missing key or any
        // other value gives none.
        boolean bPreviousIncludeBackButton = "Y".equals(bundleParametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON"));
        ((TabsActivity) getActivity()).displayFragment(sPreviousFragmentId, sPreviousMenuItemTitle, bPreviousIncludeBackButton, bundleParametersMap);
    }

    private void displayMenuView() {
        // Falls back to "Menu" when no entry has id "menu". If several match, the last one's
        // featureName wins because the loop does not stop early.
        String sMenuFragmentTitle = "Menu";
        JSONArray jsonMenuItems = AppManager.getInstance().menuItems;
        for (int menuItemIndex = 0; menuItemIndex < jsonMenuItems.length(); menuItemIndex++) {
            JSONObject jsonMenuItem = jsonMenuItems.optJSONObject(menuItemIndex);
            if (jsonMenuItem.optString("id").equals("menu")) {
                sMenuFragmentTitle = jsonMenuItem.optString("featureName");
            }
        }
        ((TabsActivity) getActivity()).displayFragment("Menu", sMenuFragmentTitle, false, null);
    }

    private void refreshView() {

        Log.i("INFO", "Refresh View");

        // Rebuilds every item from the app content each time, so distances computed before the fix
        // are replaced, not merged.
        locations.clear();
        JSONArray jsonLocations = AppManager.getInstance().appContent.optJSONArray("locations");
        for (int locationIndex = 0; locationIndex < jsonLocations.length(); locationIndex++) {
            JSONObject jsonLocation = jsonLocations.optJSONObject(locationIndex);
            // Placeholder for an unknown distance. The adapter tests for this exact value to hide
            // the distance, and sorting puts such rows after every measured one.
            float distanceToSiteLocationMeters = 10000000;
            String sLocationLatitude = jsonLocation.optString("latitude");
            String sLocationLongitude = jsonLocation.optString("longitude");
            // optString turns a missing value into an empty string and a JSON null into the text
            // "null", so both cases are rejected. Coordinates must be present and a fix must exist
            // before a real distance is computed.
            if (!sLocationLatitude.isEmpty() && !sLocationLongitude.isEmpty() && !"null".equals(sLocationLatitude) && !"null".equals(sLocationLongitude) && userCurrentLocation != null) {
                // The provider name does not matter here; the object only carries coordinates for
                // distanceTo, which returns meters.
                Location siteLocation = new Location("");
                siteLocation.setLatitude(Double.valueOf(sLocationLatitude));
                siteLocation.setLongitude(Double.valueOf(sLocationLongitude));
                distanceToSiteLocationMeters = userCurrentLocation.distanceTo(siteLocation);
            }
            locations.add(new LocationItem(jsonLocation.optString("locationId"), jsonLocation.optString("locationName"), jsonLocation.optString("address"), jsonLocation.optString("phoneNumber"), jsonLocation.optString("comingSoon"), distanceToSiteLocationMeters));
        }
        // Nearest first. Before any fix, every item has the same placeholder, and because
        // Collections.sort is stable the JSON order is kept.
        Collections.sort(locations);

        // A new adapter over the same list each time; the row listeners reach it again through
        // listView.getAdapter().
        LocationArrayAdapter locationArrayAdapter = new LocationArrayAdapter(context, R.layout.list_row_location_item, locations);
        listView.setAdapter(locationArrayAdapter);
        locationArrayAdapter.notifyDataSetChanged();
        // The information message appears only when the content lists no sites at all.
        int informationMessageVisibility = locations.isEmpty() ? View.VISIBLE : View.GONE;
        informationMessage.setVisibility(informationMessageVisibility);
    }

    @TargetApi(23)
    private void requestCurrentLocation() {

        Log.i("INFO", "Request Current Location");

        // Starts true because below API 23 permissions are granted at install time.
        boolean isLocationAccessFineGranted = true;
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(AppManager.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            isLocationAccessFineGranted = false;
        }

        boolean isLocationServicesAvailable = isLocationServicesAvailable();
        boolean isHighAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();
        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + isLocationAccessFineGranted + "], Location Services Available [" + isLocationServicesAvailable + "], High Accuracy Location Mode Enabled [" + isHighAccuracyLocationModeEnabled + "]");
        if (isLocationAccessFineGranted) {
            if (isLocationServicesAvailable) {
                if (isHighAccuracyLocationModeEnabled) {
                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    Log.i("INFO", "Requesting Location...");
                } else {
                    displayLocationModeHighAccuracyAlert();
                }
            } else {
                displayLocationServicesAvailableAlert();
            }
        } else {
            String permissions[] = {android.Manifest.permission.ACCESS_FINE_LOCATION};
            // If the user denies the prompt, nothing else happens and the list keeps showing no
            // distances.
            requestPermissions(permissions, 10000);
        }
    }

    /**
     * From API 19 on, it reads LOCATION_MODE. If that setting is missing, locationMode stays 0,
     * the value of LOCATION_MODE_OFF, so services count as unavailable. Older releases count
     * services as available when the allowed-providers string is non-empty.
     */
    private boolean isLocationServicesAvailable() {

        boolean isLocationServicesAvailable;

        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            isLocationServicesAvailable = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            isLocationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "Location Services Available [" + isLocationServicesAvailable + "]");
        return isLocationServicesAvailable;
    }

    /**
     * From API 19 on, only LOCATION_MODE_HIGH_ACCURACY passes, so battery-saving or sensors-only
     * mode passes the availability check but fails this one and shows the high-accuracy alert.
     * Below 19, the test matches the availability check, so any allowed provider passes.
     */
    private boolean isHighAccuracyLocationModeEnabled() {

        boolean isHighAccuracyLocationModeEnabled;

        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            // The not-OFF test adds nothing, since HIGH_ACCURACY already differs from OFF.
            isHighAccuracyLocationModeEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF) && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            isHighAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + isHighAccuracyLocationModeEnabled + "]");
        return isHighAccuracyLocationModeEnabled;
    }

    /**
     * The OK button only dismisses the dialog and changes no setting; the list stays usable
     * without distances.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to see what locations are closest to you, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Shown when location services are on but not in high-accuracy mode; like the other alert, it
     * only dismisses.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to see what locations are closest to you, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");
        // Reacts only to the code used in requestCurrentLocation and only to a grant of the first
        // permission. An empty result array, which comes from a cancelled prompt, is ignored.
        if (requestCode == 10000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                // Rechecks the location settings after the grant, so a disabled setting still
                // leads to the matching alert rather than a request.
                requestCurrentLocation();
            }
        }
    }

    /**
     * One row's data. Fields come straight from optString, so missing values are empty strings
     * rather than null.
     */
    public class LocationItem implements Comparable<LocationItem> {

        private String locationId;
        private String locationName;
        private String address;
        private String phoneNumber;
        private String comingSoon;
        /**
         * Holds the float from refreshView widened to double. 10000000 converts exactly, so the
         * adapter's equality test with it still works.
         */
        private double distanceMeters;

        public LocationItem(String locationId, String locationName, String address, String phoneNumber, String comingSoon, double distanceMeters) {
            this.locationId = locationId;
            this.locationName = locationName;
            this.address = address;
            this.phoneNumber = phoneNumber;
            this.comingSoon = comingSoon;
            this.distanceMeters = distanceMeters;
        }

        public String getLocationId() {
            return locationId;
        }

        public String getLocationName() {
            return locationName;
        }

        public String getAddress() {
            return address;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getComingSoon() {
            return comingSoon;
        }

        public double getDistanceMeters() {
            return distanceMeters;
        }

        @Override
        public int compareTo(LocationItem otherLocation) {
            // Orders nearest first. Distances are compared exactly, including fractions of a meter.
            return Double.compare(this.distanceMeters, otherLocation.getDistanceMeters());
        }
    }

    /**
     * Builds each row from the shared list and reads the fragment's selectedLocationId and
     * saveButton directly, which is why it is an inner class.
     */
    public class LocationArrayAdapter extends ArrayAdapter<LocationItem> {
        private final Context context;
        private final int resourceId;
        private final List<LocationItem> values;

        public LocationArrayAdapter(Context context, int resourceId, List<LocationItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @TargetApi(21)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused, so each row is
            // rebuilt from scratch whenever the data set changes.
            LayoutInflater inflater = (LayoutInflater) AppManager.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            final LocationItem locationItem = values.get(position);

            final String sLocationId = locationItem.getLocationId();
            final String sLocationName = locationItem.getLocationName();
            // Address and phone count as absent when null or the literal text "null", and their
            // views are then removed from the layout.
            final String sAddress = locationItem.getAddress() != null && !"null".equals(locationItem.getAddress()) ? locationItem.getAddress() : null;
            final String sPhoneNumber = locationItem.getPhoneNumber() != null && !"null".equals(locationItem.getPhoneNumber()) ? locationItem.getPhoneNumber() : null;
            final String sComingSoon = locationItem.getComingSoon();
            double distanceMeters = locationItem.getDistanceMeters();

            TextView locationName = (TextView) rowView.findViewById(R.id.text_location_name);
            locationName.setText(sLocationName);

            TextView locationAddress = (TextView) rowView.findViewById(R.id.text_location_address);
            if (sAddress != null) {
                locationAddress.setVisibility(View.VISIBLE);
                locationAddress.setText(sAddress);
                // Coming-soon rows show the address in a darker color; other rows use grey.
                locationAddress.setTextColor(sComingSoon.equals("Y") ? Color.rgb(20, 24, 35) : Color.rgb(145, 151, 163));
            } else {
                locationAddress.setVisibility(View.GONE);
            }

            TextView locationPhoneNumber = (TextView) rowView.findViewById(R.id.text_location_phone_number);
            if (sPhoneNumber != null) {
                locationPhoneNumber.setVisibility(View.VISIBLE);
                locationPhoneNumber.setText(sPhoneNumber);
            } else {
                locationPhoneNumber.setVisibility(View.GONE);
            }

            TextView locationDistance = (TextView) rowView.findViewById(R.id.text_location_distance);
            // Shown only for a measured distance. Meters are converted at 0.000621371 miles each;
            // for example, 2500 m gives 1.553, printed as "1.6 Miles". Locale.US keeps the decimal
            // point independent of the device language.
            if (distanceMeters != 10000000) {
                locationDistance.setVisibility(View.VISIBLE);
                final String sDistanceMiles = String.format(Locale.US, "%.1f", 0.000621371 * distanceMeters);
                locationDistance.setText(sDistanceMiles + " Miles");
            } else {
                locationDistance.setVisibility(View.GONE);
            }

            ImageView selectedIcon = (ImageView) rowView.findViewById(R.id.image_location_selected_checkmark);
            // INVISIBLE rather than GONE keeps the checkmark's space, so rows line up whether or
            // not they are selected.
            if (selectedLocationId != null && selectedLocationId.equals(sLocationId)) {
                selectedIcon.setVisibility(View.VISIBLE);
            } else {
                selectedIcon.setVisibility(View.INVISIBLE);
            }

            ImageView chevron = (ImageView) rowView.findViewById(R.id.image_location_row_chevron);
            chevron.setVisibility(View.GONE);

            TextView comingSoon = (TextView) rowView.findViewById(R.id.text_location_coming_soon);
            // comingSoon is never null because optString returns an empty string. Only non-"Y"
            // rows get a click listener, so a coming-soon site cannot be selected.
            if (sComingSoon.equals("Y")) {
                comingSoon.setVisibility(View.VISIBLE);
                Drawable rowBackground;
                if (Build.VERSION.SDK_INT < 21) {
                    rowBackground = getContext().getResources().getDrawable(R.drawable.background_view_location_item_container_coming_soon);
                } else {
                    rowBackground = getContext().getResources().getDrawable(R.drawable.background_view_location_item_container_coming_soon, null);
                }
                rowView.setBackground(rowBackground);
            } else {
                comingSoon.setVisibility(View.GONE);
                rowView.setBackground(Build.VERSION.SDK_INT < 21 ? getContext().getResources().getDrawable(R.drawable.background_view_location_item_container) : getContext().getResources().getDrawable(R.drawable.background_view_location_item_container, null));
                rowView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Log.i("INFO", "Selected Location ID [" + sLocationId + "]");
                        // Updates the fragment-wide selection. The Save button's enabled look is
                        // set only on the first tap that enables it, and notifyDataSetChanged
                        // redraws every row so the checkmark moves to this one.
                        selectedLocationId = sLocationId;
                        if (!saveButton.isEnabled()) {
                            saveButton.setEnabled(true);
                            Drawable drawable = Build.VERSION.SDK_INT < 21 ? getContext().getResources().getDrawable(R.drawable.button_process_payment_enabled) : getContext().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                            saveButton.setBackground(drawable);
                        }
                        LocationArrayAdapter locationArrayAdapter = (LocationArrayAdapter) listView.getAdapter();
                        locationArrayAdapter.notifyDataSetChanged();
                    }
                });
            }

            return rowView;
        }
    }
}
