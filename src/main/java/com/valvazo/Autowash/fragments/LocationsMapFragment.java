/*
 * Shows a Google map in a child MapFragment, with one marker for each entry of the "locations"
 * JSON array held in AppManager's app content, and once the map has loaded moves the camera to a
 * box around all of them. onViewCreated sets the title from the "MENU_ITEM_TITLE" argument, wires
 * a back button that asks TabsActivity to show "Locations" again, and adds the map fragment. When
 * the map is ready it is stored in googleMapSaved, and requestCurrentLocation then checks the fine
 * location permission and device location settings. Depending on the result it turns on the
 * location dot, shows one of two alerts, or requests the permission with code 10000, whose result
 * comes back through onRequestPermissionsResult and reruns the same check. The context field, kept
 * between attach and detach, is what the alert dialogs are built from.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationsMapFragment extends Fragment {

    /**
     * Stored by both onAttach overloads and set to null in onDetach; the two alert methods build
     * their dialogs from it, so they depend on the fragment being attached when they run.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Stays null until onMapReady runs; requestCurrentLocation tests it before enabling the
     * location dot, because a permission result could in principle arrive while no map has been
     * stored.
     */
    GoogleMap googleMapSaved = null;

    /**
     * Some platform versions call the Context overload and others the Activity one; both hand off
     * to onAttachToContext, so the field is set whichever one runs, and a second call just
     * overwrites it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside LocationsMapFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside LocationsMapFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside LocationsMapFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside LocationsMapFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_locations_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside LocationsMapFragment onViewCreated...");

        TextView txtTitle = (TextView)view.findViewById(R.id.top_toolbar_locations_map_title);
        // The fragment must be created with arguments; getArguments() returning null, or a missing
        // title key, would break here rather than show an empty title.
        txtTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

        ImageView imgBackButton = (ImageView)view.findViewById(R.id.img_locations_map_back_button);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The parameter map is read only when the button is pressed, not when the view is
                // built; if "BUNDLE_PARAMETERS_MAP" is absent the get call below throws.
                HashMap<String, String> hashMapParameters = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                String menuItemTitle =
                        hashMapParameters.get("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE");
                // Only the exact string "Y" gives true; a missing key yields null, and
                // "Y".equals(null) is false, so the back button is then left out of the Locations
                // screen.
                boolean includeBackButton =
                        "Y"
                                .equals(hashMapParameters.get("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON")
                                );

                /*
                 * Return back to Locations screen
                 */
                ((TabsActivity)getActivity()).displayFragment(
                        "Locations",
                        menuItemTitle, includeBackButton,
                        null);
            }
        });

        /*
         * Get Google Map instance
         */
        MapFragment mapFragment = MapFragment.newInstance();
        // Not retaining the map fragment means it is rebuilt along with this fragment on a
        // configuration change instead of surviving on its own.
        mapFragment.setRetainInstance(false);
        // All map setup happens in this callback, because the GoogleMap object is only available
        // once the map fragment has created it.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                Log.i("INFO", "Map is Ready");

                // Saved before requestCurrentLocation runs, so the null check there passes and the
                // dot can be enabled straight away if every check succeeds.
                googleMapSaved = googleMap;
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(true);
                googleMap.getUiSettings().setZoomControlsEnabled(true);

                /*
                 * Attempt to display current location marker if available
                 */
                if (!googleMapSaved.isMyLocationEnabled()) {
                    // Runs only while the location layer is off, so a map that already shows the
                    // dot does not trigger the permission and settings checks again.
                    requestCurrentLocation();
                }

                /*
                 * Zoom map display to show all location markers
                 */
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // newLatLngBounds needs the map to know its own size, which is why this
                        // waits for onMapLoaded instead of running in onMapReady; the zero padding
                        // is made up for by the 10% margin in getMapBounds.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(getMapBounds(), 0));
                    }
                });

                /*
                 * Add location markers to map with just a default map marker with
                 * the location name set as the title of the map marker.
                 */
                JSONArray jsonLocations =
                        AppManager.getInstance().appContent.optJSONArray("locations");
                // optJSONArray returns null when "locations" is missing, which would throw on
                // length(); each entry also needs latitude and longitude strings that parse as
                // numbers, since a missing key gives "" and Double.valueOf throws.
                for (int i=0; i<jsonLocations.length(); i++) {
                    JSONObject jsonLocation = jsonLocations.optJSONObject(i);

                    String sLocationName = jsonLocation.optString("locationName");
                    String sLocationLatitude = jsonLocation.optString("latitude");
                    String sLocationLongitude = jsonLocation.optString("longitude");

                    /*
                     * Add location marker to the map
                     */
                    LatLng locationCoordinate = new LatLng(
                            Double.valueOf(sLocationLatitude), Double.valueOf(sLocationLongitude));
                    // Markers use the default icon with only the location name as title, so
                    // tapping one shows its name.
                    googleMap.addMarker(new MarkerOptions()
                            .position(locationCoordinate)
                            .title(sLocationName)
                    );
                }
            }
        });

        /*
         * Place the map fragment in the Google Map layout container
         */
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Using the child fragment manager ties the map's lifetime to this fragment; the replace
        // swaps out anything already in google_map_container, so re-creating the view does not
        // stack maps.
        fragmentTransaction.replace(R.id.google_map_container, mapFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside LocationsMapFragment onDetach...");
        super.onDetach();
        // Cleared after super.onDetach so nothing keeps the host once it is gone; any later alert
        // would be built from a null context.
        context = null;
    }

    /*
     * Get map bounds of all locations with a 10% border around edge of map window
     */
    private LatLngBounds getMapBounds() {
        // 1000.0 lies outside every valid latitude (±90) and longitude (±180) and marks "not yet
        // set"; with an empty array nothing replaces it, and both corners end up built from
        // 1000.0.
        double minLatitude = 1000.0;
        double minLongitude = 1000.0;
        double maxLatitude = 1000.0;
        double maxLongitude = 1000.0;

        JSONArray jsonLocations =
                AppManager.getInstance().appContent.optJSONArray("locations");
        for (int i=0; i<jsonLocations.length(); i++) {
            JSONObject jsonLocation = jsonLocations.optJSONObject(i);

            String sLocationLatitude = jsonLocation.optString("latitude");
            String sLocationLongitude = jsonLocation.optString("longitude");

            double locationLatitude = Double.valueOf(sLocationLatitude);
            double locationLongitude = Double.valueOf(sLocationLongitude);
            // The sentinel tests only pass on the first location, which seeds all four extremes,
            // so the comparisons below start from a real coordinate rather than from 1000.0.
            if (minLatitude == 1000.0) minLatitude = locationLatitude;
            if (minLongitude == 1000.0) minLongitude = locationLongitude;
            if (maxLatitude == 1000.0) maxLatitude = locationLatitude;
            if (maxLongitude == 1000.0) maxLongitude = locationLongitude;

            // For locations at (10, 20) and (12, 26), the loop ends with minimum latitude 10,
            // maximum 12, minimum longitude 20 and maximum 26.
            if (locationLatitude < minLatitude) minLatitude = locationLatitude;
            if (locationLongitude < minLongitude) minLongitude = locationLongitude;
            if (locationLatitude > maxLatitude) maxLatitude = locationLatitude;
            if (locationLongitude > maxLongitude) maxLongitude = locationLongitude;
        }

        // Continuing the example, the deltas are 2 and 6; a single location gives deltas of 0, so
        // the padding adds nothing and both corners are the same point.
        double deltaLatitude = maxLatitude - minLatitude;
        double deltaLongitude = maxLongitude - minLongitude;

        /*
         * Get 10% padding
         */
        minLatitude = minLatitude - (deltaLatitude * 0.1);
        // Ten percent of each delta moves each edge outward: 0.2 and 0.6 in the example, giving
        // the corners (9.8, 19.4) and (12.2, 26.6).
        minLongitude = minLongitude - (deltaLongitude * 0.1);
        maxLatitude = maxLatitude + (deltaLatitude * 0.1);
        maxLongitude = maxLongitude + (deltaLongitude * 0.1);

        Log.i("INFO", "Get Map Bounds... Southwest Corner ["+minLatitude+", "+minLongitude+"], " +
                "Northeast Corner ["+maxLatitude+", "+maxLongitude+"]");

        /*
         * Create LatLngBounds for Google Map
         * latlng 1: Southwest corner
         * latlng 2: Northeast corner
         */
        LatLngBounds latLngBounds = new LatLngBounds(
                new LatLng(minLatitude, minLongitude),
                new LatLng(maxLatitude, maxLongitude)
        );

        return latLngBounds;
    }

    /****************************************************************
     *
     * START OF CODE TO GET CURRENT LOCATION FOR USER
     *
     ****************************************************************/

    /*
     * Request permission and enable if granted to display current user
     * location dot on map, otherwise request user to enable the required
     * Location Services and Location Mode setting on the device.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location");
        // Starts as true because below Android 6.0 location permission is granted at install, so
        // on those versions only the settings checks below decide the outcome.
        boolean accessFineLocationGranted = true;

        /*
         * Check fine location permission for Android 6.0+ (API 23+)
         */
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The check uses the AppManager instance as its Context, so it does not depend on this
            // fragment's context field being set.
            int permissionCheck =
                    ContextCompat.checkSelfPermission(
                            AppManager.getInstance(), "android.permission.ACCESS_FINE_LOCATION");

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                accessFineLocationGranted = false;
            }
        }

        /*
         * Check if Location Services are enabled with High Accuracy setting
         */
        boolean bLocationServicesAvailable = isLocationServicesAvailable();
        // Both settings are read before branching, even when the missing permission means they are
        // not used.
        boolean bLocationModeAccuracyEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted ["+
                accessFineLocationGranted+"], Location Services Available ["+
                bLocationServicesAvailable+"], High Accuracy Location Mode Enabled ["+
                bLocationModeAccuracyEnabled+"]");
        // Checks run in order permission, then services, then high accuracy, so at most one alert
        // or one permission request results from a single call; on a permission request the flow
        // continues in onRequestPermissionsResult with code 10000.
        if (accessFineLocationGranted) {
            if (bLocationServicesAvailable) {
                if (bLocationModeAccuracyEnabled) {
                    /*
                     * Permission is granted
                     * Location Services and Location Mode setting is enabled,
                     * Enable showing current location dot on map
                     */
                    if (googleMapSaved != null) {
                        // Reached only when the permission is granted and the location mode is
                        // high accuracy, or on older versions when any provider is allowed.
                        googleMapSaved.setMyLocationEnabled(true);
                    }
                } else {
                    /*
                     * Show alert request to update Location Mode to High Accuracy
                     */
                    displayLocationModeHighAccuracyAlert();
                }
            } else {
                /*
                 * Show alert request to update Location Services and Location Mode
                 */
                displayLocationServicesAvailableAlert();
            }
        } else {
            /*
             * Request the permission
             */
            requestPermissions(new String[] { "android.permission.ACCESS_FINE_LOCATION" }, 10000);
        }
    }

    /*
     * Check if location services is available and enabled
     */
    private boolean isLocationServicesAvailable() {
        // Used only by requestCurrentLocation, where a false result leads to the Location Services
        // alert.
        boolean bFound = false;

        /*
         * Check if Location Mode is enabled
         */
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            /*
             * Check if Location Mode for Android 4.4+ (API 19+)
             */
            int locationMode = 0;
            // If the setting is not found, locationMode stays 0, the value of LOCATION_MODE_OFF,
            // so the failure is treated as location turned off.
            try {
                locationMode =
                        Settings.Secure.getInt(
                                AppManager.getInstance().getContentResolver(),
                                Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected ["+locationMode+"]");
            } catch (Settings.SettingNotFoundException e) {
                /*
                 * Error finding setting, default accuracy to off
                 */
                Log.e("ERROR", "Error Getting Location Mode ["+e.getMessage()+"]");
            }

            // Any mode other than off counts here, including battery saving, sensors only and high
            // accuracy; the stricter test is left to isHighAccuracyLocationModeEnabled.
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                /*
                 * Location Mode is enabled on the device
                 */
                bFound = true;
            }

        } else {
            /*
             * Android versions below 4.4 (API 19): check the allowed location providers
             */
            String locationProviders = Settings.Secure.getString(
                    AppManager.getInstance().getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED
            );
            Log.i("INFO", "Location Providers Found ["+locationProviders+"]");

            // Before API 19 the setting is a comma-separated list of providers; a null or empty
            // string means no provider is allowed and location is off.
            if (!TextUtils.isEmpty(locationProviders)) {
                /*
                 * Location Services is enabled on the device
                 */
                bFound = true;
            }
        }

        Log.i("INFO", "Location Services Available ["+bFound+"]");
        return bFound;
    }

    /*
     * Check if high accuracy location services are enabled
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean bFound = false;

        // Reads LOCATION_MODE a second time instead of sharing the value from
        // isLocationServicesAvailable, so the two checks each read the setting on their own.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            /*
             * Check if Location Mode is High Accuracy for Android 4.4+ (API 19+)
             */
            int locationMode = 0;
            try {
                locationMode =
                        Settings.Secure.getInt(
                                AppManager.getInstance().getContentResolver(),
                                Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected ["+locationMode+"]");
            } catch (Settings.SettingNotFoundException e) {
                /*
                 * Error finding setting, default accuracy to off
                 */
                Log.e("ERROR", "Error Getting Location Mode ["+e.getMessage()+"]");
            }
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                // Only the high accuracy mode sets true; battery saving and sensors-only modes
                // return false and lead to the high accuracy alert.
                if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
                    bFound = true;
            }
        } else {
            /*
             * Android versions below 4.4 (API 19): any allowed location provider counts
             */
            String locationProviders = Settings.Secure.getString(
                    AppManager.getInstance().getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED
            );
            Log.i("INFO", "Location Providers Found ["+locationProviders+"]");

            // On these older versions the result matches isLocationServicesAvailable, so the high
            // accuracy alert can only appear on API 19 and above.
            if (!TextUtils.isEmpty(locationProviders)) {
                /*
                 * Location providers are enabled on the device
                 */
                bFound = true;
            }
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled ["+bFound+"]");
        return bFound;
    }

    /*
     * Show alert request to turn on Location Services
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");
        // The variable holds the dialog itself rather than a builder; it is built from the context
        // field, so it needs an attached fragment, and the user has to change the setting and come
        // back to this screen.
        AlertDialog builder = new AlertDialog.Builder(context).create();

        builder.setTitle("Turn on Location Services");
        builder.setMessage(
                "In order to view your location on this map, please turn on Location Services " +
                "and change your Location Mode to \"High accuracy\" in Settings and return back "+
                "to this screen.");

        /*
         * Button OK
         */
        builder.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // OK only dismisses the dialog and nothing reruns the check, so the location dot appears
        // only after the screen is shown again and the map setup calls requestCurrentLocation once
        // more.
        builder.show();
    }

    /*
     * Show alert request to update Location Mode to High Accuracy
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");
        // Shown when location is on but not in high accuracy mode; like the other alert, it relies
        // on the user changing the setting and returning.
        AlertDialog builder = new AlertDialog.Builder(context).create();

        builder.setTitle("Set Location Mode to High Accuracy");
        builder.setMessage(
                "In order to view your location on this map, please change your Location Mode to "+
                "\"High accuracy\" in Settings and return back "+
                "to this screen.");

        /*
         * Button OK
         */
        builder.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    /*
     * Callback to receive the permission requested
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for any request code other than 10000 are ignored; an empty grantResults array,
        // which the platform gives when the request was interrupted, is treated the same as a
        // denial.
        Log.i("INFO", "Got Request Permission Result");
        /*
         * Check if the request permission is for Fine Location
         */
        if (requestCode == 10000) {
            /*
             * Check if the request permission is granted for Fine Location
             */
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                /*
                 * Permission was granted
                 */
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                // A grant reruns the full check, so a settings alert may still follow; a denial
                // does nothing and the map simply has no location dot.
                requestCurrentLocation();
            }
        }
    }

    /****************************************************************
     *
     * END OF CODE TO GET CURRENT LOCATION FOR USER
     *
     ****************************************************************/
}
