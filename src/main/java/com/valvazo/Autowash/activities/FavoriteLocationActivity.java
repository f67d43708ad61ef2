/*
 * Lets the user pick a favourite site from the locations in the shared app content, listed nearest
 * first once a device location fix arrives. onCreate restores cached JSON into the AppManager
 * singleton, sets up the continue button, and asks for one location fix. Each fix leads to
 * refreshView, which rebuilds LocationItem rows and hands them to a new LocationArrayAdapter; a
 * permission grant asks for the fix again. Tapping a row stores its id in selectedLocationId,
 * enables continue and redraws the list so the checkmark moves. Continue saves the id, starts
 * content refreshes and moves to the next onboarding screen.
 */
package com.valvazo.Autowash.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.utilities.AppManager;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteLocationActivity extends BaseActivity {

    /**
     * Cleared and refilled by each refreshView; the adapter is given this same list, not a copy.
     */
    ArrayList<LocationItem> locations = new ArrayList<LocationItem>();
    ListView listView;
    /**
     * Id of the tapped row, or null until a row is tapped. The adapter compares it with each row
     * to place the checkmark, and the continue handler saves it.
     */
    String selectedLocationId;
    Button continueButton;
    /**
     * Stays null until the first fix arrives; while it is null every row gets the placeholder
     * distance and the list keeps its JSON order.
     */
    Location userCurrentLocation = null;
    LocationManager locationManager;
    /**
     * Built in onCreate and reused in removeUpdates, so that stopping updates matches the same
     * listener that was registered.
     */
    LocationListener locationListener;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_location);

        Log.i("", "Inside FavoriteLocationActivity onCreate...savedInstanceState is null [" + (savedInstanceState == null) + "]");

        // A non-null bundle means the activity is being recreated, and the singleton may have lost
        // its JSON if the process was restarted. The strings written by onSaveInstanceState are
        // parsed back only into fields that are still null, so data already in memory is kept.
        if (savedInstanceState != null) {
            try {
                Log.i("INFO", "AppManager.appContent null [" + (AppManager.getInstance().appContent == null) + "]" +
                        ", JSON_APP_CONTENT null [" + (savedInstanceState.getString("JSON_APP_CONTENT") == null) + "]");
                Log.i("INFO", "AppManager.menuItems null [" + (AppManager.getInstance().menuItems == null) + "]" +
                        ", JSON_MENU_ITEMS null [" + (savedInstanceState.getString("JSON_MENU_ITEMS") == null) + "]");

                if ((AppManager.getInstance().appContent == null) && (savedInstanceState.getString("JSON_APP_CONTENT") != null)) {
                    AppManager.getInstance().appContent = new JSONObject(savedInstanceState.getString("JSON_APP_CONTENT"));
                }

                if ((AppManager.getInstance().menuItems == null) && (savedInstanceState.getString("JSON_MENU_ITEMS") != null)) {
                    AppManager.getInstance().menuItems = new JSONArray(savedInstanceState.getString("JSON_MENU_ITEMS"));
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        }

        selectedLocationId = null;

        continueButton = (Button) findViewById(R.id.button_favorite_location_continue);
        // Continue starts disabled, with the "no" background, until the first row click enables it
        // and swaps in the normal background.
        continueButton.setEnabled(false);

        Drawable buttonBackground;
        // The getDrawable overload that takes a theme exists from API 21; older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT < 21) {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_onboarding_no);
        }
        else {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_onboarding_no, null);
        }
        continueButton.setBackground(buttonBackground);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE!");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // commit writes synchronously, so the id is stored before the calls below and the
                // next screen run.
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("com.valvazo.Autowash.KEY_LOCATION_ID", selectedLocationId);
                editor.commit();

                String stripePublishableKey = AppManager.getInstance().getStripePublishableKey();
                // An empty publishable key means payments are off, so no customer id is created.
                boolean stripeEnabled = !stripePublishableKey.isEmpty();
                if (stripeEnabled) {
                    AppManager.getInstance().createStripeCustomerId();
                }

                try {
                    JSONObject tags = new JSONObject();
                    // Sends the chosen id to OneSignal as the locationId tag; a JSON error only
                    // skips the tag and the rest of the handler still runs.
                    tags.put("locationId", selectedLocationId);
                    OneSignal.sendTags(tags);
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                }

                // These requests are made only after the id has been committed to preferences and
                // passed to saveLocationId.
                saveLocationId(selectedLocationId);

                getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_REFRESH");
                getMenuItems("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_REFRESH");
                getPushNotificationHistory();

                // Reads the styles flag from appContent as currently held. Only the exact string
                // "Y" skips the location permission screen.
                String skip = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipLocationPermissionView");
                if ("Y".equals(skip)) {
                    // Reuses the same editor with a second commit. Onboarding is marked complete
                    // only on the skip path, because otherwise LocationRequestActivity comes next.
                    editor.putBoolean("com.valvazo.Autowash.KEY_USER_COMPLETED_ONBOARDING", true);
                    editor.commit();

                    Intent intent = new Intent(AppManager.getInstance(), TabsActivity.class);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(AppManager.getInstance(), LocationRequestActivity.class);
                    startActivity(intent);
                }
            }
        });

        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // Takes the first fix from whichever provider reports first, then unregisters from both
        // providers, so the list is re-sorted once.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");
                userCurrentLocation = location;
                locationManager.removeUpdates(locationListener);
                refreshView();
            }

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

        if (userCurrentLocation == null) {
            requestCurrentLocation();
        }

        listView = (ListView) findViewById(R.id.listview_locations_favorite);
        // Draws the list straight away with placeholder distances; it is drawn again when a fix
        // arrives.
        refreshView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.i("INFO", "Inside FavoriteLocationActivity onSaveInstanceState...");
        if (AppManager.getInstance().appContent != null) {
            outState.putString("JSON_APP_CONTENT", AppManager.getInstance().appContent.toString());
        }
        if (AppManager.getInstance().menuItems != null) {
            outState.putString("JSON_MENU_ITEMS", AppManager.getInstance().menuItems.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("INFO", "Inside FavoriteLocationActivity onRestoreInstanceState...");
    }

    @Override
    protected void onDestroy() {
        // Stops the location service from calling into a destroyed activity. This also runs when
        // updates were already removed after a fix.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    /**
     * For each entry in appContent's locations array, measures the distance in metres from the
     * current fix when both coordinates are present and a fix exists; otherwise it uses the
     * 10,000,000 placeholder that the adapter reads as unknown. The list is then sorted and a
     * fresh adapter is attached, which also redraws the checkmark.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        locations.clear();
        JSONArray jsonLocations = AppManager.getInstance().appContent.optJSONArray("locations");
        for (int i = 0; i < jsonLocations.length(); i++) {
            JSONObject location = jsonLocations.optJSONObject(i);

            // Placeholder for an unknown distance. The adapter hides the distance label on exactly
            // this value, and it sorts after any measured site nearer than 10,000 km.
            double distanceMeters = 10000000;
            String sLocationLatitude = location.optString("latitude");
            String sLocationLongitude = location.optString("longitude");
            // Both strings must be non-empty and must not be the text "null", which is how a JSON
            // null comes back through optString.
            if ((!sLocationLatitude.isEmpty()) && (!sLocationLongitude.isEmpty()) && (!"null".equals(sLocationLatitude)) && (!"null".equals(sLocationLongitude)) && (userCurrentLocation != null)) {
                // Only the coordinates are needed for distanceTo, so the provider name is left
                // empty.
                Location siteLocation = new Location("");
                siteLocation.setLatitude(Double.valueOf(sLocationLatitude));
                siteLocation.setLongitude(Double.valueOf(sLocationLongitude));
                distanceMeters = userCurrentLocation.distanceTo(siteLocation);
            }

            LocationItem locationItem = new LocationItem(
                    location.optString("locationId")
                    , location.optString("locationName")
                    , location.optString("address")
                    , location.optString("phoneNumber")
                    , location.optString("comingSoon")
                    , distanceMeters
            );
            locations.add(locationItem);
        }

        // Sorts ascending by distance. Collections.sort is stable, so with no fix every row has
        // the same placeholder and the JSON order is kept.
        Collections.sort(locations);

        // Each refresh wraps the same locations list in a new adapter.
        LocationArrayAdapter locationArrayAdapter = new LocationArrayAdapter(this, R.layout.list_row_location_item, locations);
        listView.setAdapter(locationArrayAdapter);
        locationArrayAdapter.notifyDataSetChanged();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location");

        boolean hasAccessFineLocationPermission = true;
        // Before API 23 the permission is granted at install, so the default of true stands.
        if (Build.VERSION.SDK_INT >= 23) {
            // check for permission
            hasAccessFineLocationPermission = (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationMode = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + hasAccessFineLocationPermission + "], Location Services Available ["
                + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationMode + "]");

        if (hasAccessFineLocationPermission) {
            if (locationServicesAvailable) {
                if (highAccuracyLocationMode) {
                    // Both providers share one listener with zero minimum time and distance. The
                    // first fix from either provider ends both requests in onLocationChanged.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    Log.i("INFO", "Requesting Location...");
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
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Find the Closest Location?");
            alertDialog.setMessage("We can show you the locations that are closest to you if you turn on location services for this app. Would you like to find the closest location?");
            // Declining leaves userCurrentLocation null, so every row keeps the placeholder
            // distance.
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    requestPermissions(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            10000
                    );
                }
            });
            alertDialog.show();
        }
    }

    /**
     * On KitKat and later, any location mode other than off counts as available; if the setting
     * cannot be read, the mode stays off and the result is false. Older devices count any
     * non-empty allowed-providers list as available.
     */
    private boolean isLocationServicesAvailable() {
        boolean locationServicesAvailable;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                // Get Location Mode Setting
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                locationServicesAvailable = true;
            } else {
                locationServicesAvailable = false;
            }
        }
        else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            if (!TextUtils.isEmpty(locationProviders)) {
                locationServicesAvailable = true;
            } else {
                locationServicesAvailable = false;
            }
        }
        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");

        return locationServicesAvailable;
    }

    /**
     * On KitKat and later, only LOCATION_MODE_HIGH_ACCURACY returns true, so battery-saving and
     * device-only modes give false and lead to the high accuracy alert. Older devices have no mode
     * setting, so any non-empty providers list is treated as high accuracy.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean highAccuracyLocationMode;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                // Get High Accuracy Setting
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            if ((locationMode != Settings.Secure.LOCATION_MODE_OFF) && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)) {
                highAccuracyLocationMode = true;
            } else {
                highAccuracyLocationMode = false;
            }
        }
        else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            if (!TextUtils.isEmpty(locationProviders)) {
                highAccuracyLocationMode = true;
            } else {
                highAccuracyLocationMode = false;
            }
        }
        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationMode + "]");

        return highAccuracyLocationMode;
    }

    /**
     * Shown when location services are off. It only informs the user and starts no location
     * request itself.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to see what locations are closest to you, please turn on Location Services and change your Location Mode to " +
                "\"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Shown when services are on but the mode is not high accuracy; dismissing it starts nothing.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to see what locations are closest to you, please change your Location Mode to " +
                "\"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        switch (requestCode) {
            case 10000: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                    requestCurrentLocation();
                }
            }
        }
    }

    /**
     * Holds one site's JSON fields plus its computed distance; every value is set once in the
     * constructor.
     */
    public class LocationItem implements Comparable<LocationItem> {
        private String locationId;
        private String locationName;
        private String address;
        private String phoneNumber;
        /**
         * Raw JSON text: "Y" marks a site that is not yet open, and any other value, including
         * empty, marks a normal site.
         */
        private String comingSoon;
        private double distanceMeters;

        public LocationItem(String locationId
                , String locationName
                , String address
                , String phoneNumber
                , String comingSoon
                , double distanceMeters) {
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
        public int compareTo(LocationItem candidate) {
            // Sorts ascending by metres. Distances are compared exactly, including fractions of a
            // metre.
            return Double.compare(this.distanceMeters, candidate.getDistanceMeters());
        }
    }

    /**
     * Builds each row from the shared list and reads selectedLocationId, continueButton and
     * listView from the enclosing activity.
     */
    public class LocationArrayAdapter extends ArrayAdapter<LocationItem> {
        private final Context context;
        private final int resourceId;
        private final List<LocationItem> values;

        public LocationArrayAdapter(Context context, int resource, List<LocationItem> objects) {
            super(context, resource, objects);

            this.context = context;
            this.resourceId = resource;
            // This is the activity's own locations list, so the refill in refreshView changes what
            // this adapter reads.
            this.values = objects;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each row's
            // visibility, background and listener are set from scratch.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            LocationItem locationItem = values.get(position);
            final String sLocationId = locationItem.getLocationId();
            String sLocationName;
            String sAddress;
            String sPhoneNumber;
            String sComingSoon;
            double distanceMeters;

            sLocationName = locationItem.getLocationName();

            sAddress = null;
            // A missing address comes back from optString as an empty string and is shown as an
            // empty visible line; only the text "null" hides the view.
            if ((locationItem.getAddress() != null) && (!"null".equals(locationItem.getAddress()))) {
                sAddress = locationItem.getAddress();
            }

            sPhoneNumber = null;
            if ((locationItem.getPhoneNumber() != null) && (!"null".equals(locationItem.getPhoneNumber()))) {
                sPhoneNumber = locationItem.getPhoneNumber();
            }

            sComingSoon = locationItem.getComingSoon();
            distanceMeters = locationItem.getDistanceMeters();

            TextView locationName = (TextView) rowView.findViewById(R.id.text_location_name);
            locationName.setText(sLocationName);

            TextView locationAddress = (TextView) rowView.findViewById(R.id.text_location_address);
            if (sAddress != null) {
                locationAddress.setVisibility(View.VISIBLE);
                locationAddress.setText(sAddress);
                // Coming-soon rows use the dark address colour on their own background; open rows
                // use grey.
                locationAddress.setTextColor(sComingSoon.equals("Y") ? Color.rgb(20, 24, 35) : Color.rgb(145, 151, 163));
            }
            else {
                locationAddress.setVisibility(View.GONE);
            }

            TextView locationPhoneNumber = (TextView) rowView.findViewById(R.id.text_location_phone_number);
            if (sPhoneNumber != null) {
                locationPhoneNumber.setVisibility(View.VISIBLE);
                locationPhoneNumber.setText(sPhoneNumber);
            }
            else {
                locationPhoneNumber.setVisibility(View.GONE);
            }

            TextView locationDistance = (TextView) rowView.findViewById(R.id.text_location_distance);
            // Only the exact placeholder value set in refreshView hides the label.
            if (distanceMeters != 10000000) {
                locationDistance.setVisibility(View.VISIBLE);

                // Converts metres to miles and rounds to one decimal with US formatting: 5000 m
                // gives 3.106855, shown as "3.1 Miles".
                double tempDistanceMiles = distanceMeters * .000621371;
                String sDistanceMiles = String.format(Locale.US, "%.1f", tempDistanceMiles);
                locationDistance.setText(sDistanceMiles + " Miles");
            }
            else {
                locationDistance.setVisibility(View.GONE);
            }

            ImageView selectedIcon = (ImageView) rowView.findViewById(R.id.image_location_selected_checkmark);
            // The checkmark uses INVISIBLE rather than GONE, so a row keeps the same layout
            // whether or not it is selected.
            if ((selectedLocationId != null) && (selectedLocationId.equals(sLocationId))) {
                selectedIcon.setVisibility(View.VISIBLE);
            }
            else {
                selectedIcon.setVisibility(View.INVISIBLE);
            }

            ImageView chevron = (ImageView) rowView.findViewById(R.id.image_location_row_chevron);
            chevron.setVisibility(View.GONE);

            TextView comingSoon = (TextView) rowView.findViewById(R.id.text_location_coming_soon);

            // optString never returns null, so this equals call is made on a string. Coming-soon
            // rows get no click listener and cannot be selected.
            if (sComingSoon.equals("Y")) {
                comingSoon.setVisibility(View.VISIBLE);

                Drawable rowBackground;
                if (Build.VERSION.SDK_INT < 21) {
                    rowBackground = getContext().getResources().getDrawable(R.drawable.background_view_location_item_container_coming_soon);
                }
                else {
                    rowBackground = getContext().getResources().getDrawable(R.drawable.background_view_location_item_container_coming_soon, null);
                }
                rowView.setBackground(rowBackground);
            }
            else {
                comingSoon.setVisibility(View.GONE);

                Drawable rowBackground;
                if (Build.VERSION.SDK_INT < 21) {
                    rowBackground = getContext().getResources().getDrawable(R.drawable.background_view_location_item_container);
                }
                else {
                    rowBackground = getContext().getResources().getDrawable(R.drawable.background_view_location_item_container, null);
                }
                rowView.setBackground(rowBackground);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Selected Location ID [" + sLocationId + "]");

                        // Stores the id in the activity field that the continue handler saves.
                        selectedLocationId = sLocationId;

                        // The button is enabled and restyled only on the first selection; later
                        // taps just move the checkmark.
                        if (!continueButton.isEnabled()) {
                            continueButton.setEnabled(true);

                            Drawable buttonBackground;
                            if (Build.VERSION.SDK_INT < 21) {
                                buttonBackground = getContext().getResources().getDrawable(R.drawable.button_onboarding);
                            }
                            else {
                                buttonBackground = getContext().getResources().getDrawable(R.drawable.button_onboarding, null);
                            }
                            continueButton.setBackground(buttonBackground);
                        }

                        // Redraws every row so the checkmark moves from the previous selection to
                        // this one.
                        LocationArrayAdapter dataAdapter = (LocationArrayAdapter) listView.getAdapter();
                        dataAdapter.notifyDataSetChanged();
                    }
                });
            }

            return rowView;
        }
    }
}
