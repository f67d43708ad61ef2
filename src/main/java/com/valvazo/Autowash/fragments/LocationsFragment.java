/*
 * Lists the locations held in the shared AppManager content, nearest first, and hands the chosen
 * one to the hosting TabsActivity's Contact screen. When exactly one location is configured, it
 * skips the list and opens Contact at once. onViewCreated wires the toolbar, the buttons and a
 * Picasso-loaded background that may be blurred, then builds the list without distances and asks
 * for one location fix. The first fix is stored in userCurrentLocation, stops further updates and
 * calls refreshView, which rebuilds the LocationItem list, sorts it and binds a new
 * LocationArrayAdapter. Permission and location-mode checks, with their dialogs, run before any
 * update request, and a granted permission result runs the request again.
 */
package com.valvazo.Autowash.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the Fragment (View) for when the user views the Locations screen.
 */
public class LocationsFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach. The location listener checks it for null so that a
     * fix arriving after detach does not rebuild the list.
     */
    Context context;
    FrameLayout frameLayout;

    ListView listView;

    /**
     * Cleared and refilled by each refreshView call and handed to each new adapter, so its order
     * after sorting is the order of the rows on screen.
     */
    ArrayList<LocationItem> locations = new ArrayList<>();

    /**
     * Assigned in onViewCreated, together with locationListener. Both stay null until then, which
     * is why onDestroyView checks them before removing updates.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Kept on the fragment rather than on the view, so a fix survives view recreation.
     * onViewCreated requests a new fix only while this is still null, and it stays null until the
     * first onLocationChanged.
     */
    Location userCurrentLocation = null;


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside LocationsFragment onAttach(Context)...");

        // Both overloads store the same context, so it makes no difference which of them runs, or
        // whether both do.
        onAttachToContext(context);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity context) {

        super.onAttach(context);

        Log.i("INFO", "Inside LocationsFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    /**
     * The only place the context field is assigned a value; onDetach is the only place it is
     * cleared.
     */
    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside LocationsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside LocationsFragment onCreateView...");

        // Inflated without attaching; the container is passed only so the root gets the right
        // layout parameters.
        return inflater.inflate(R.layout.fragment_locations, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside LocationsFragment onViewCreated...");

        try {

            // getJSONArray throws JSONException when "locations" is missing. The catch at the end
            // logs it, and the view is then left without any of the setup below.
            int locationCount = AppManager.getInstance().appContent.getJSONArray("locations").length();

            // With one location the loop body runs once and returns, so this view never gets a
            // background, buttons, list or location request.
            if(locationCount == 1) {

                // If only a single Location exists, skip this Locations screen, and go right in to the Contact screen for this Location.

                JSONArray jsonLocations = AppManager.getInstance().appContent.getJSONArray("locations");

                for(int i=0; i<jsonLocations.length(); i++) {

                    JSONObject jsonLocation = jsonLocations.getJSONObject(i);

                    // The ID of this single Location.
                    String sLocationId = jsonLocation.optString("locationId");

                    // Generate and populate the data that needs to be passed in to the Contact screen for this Location.
                    HashMap<String, String> parametersMap = new HashMap<>();
                    // The incoming title and back-button flag are carried forward to the next
                    // screen. The boolean is written as "Y" or "N" because the map holds only
                    // strings.
                    parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE", getArguments().getString("MENU_ITEM_TITLE"));
                    parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", getArguments().getBoolean("INCLUDE_BACK_BUTTON")?"Y":"N");
                    parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_LOCATION_ID", sLocationId);

                    // Display the Contact screen with this Location's data.
                    ((TabsActivity)getActivity()).displayFragment("Contact", getArguments().getString("MENU_ITEM_TITLE"), false, parametersMap);

                    // Returning here ends setup, because the list screen is being replaced by
                    // Contact.
                    return;
                }
            }

            // getJSONObject and getString throw when "styles" or "viewBackgroundImageUrl" is
            // missing, and setup then ends before the toolbar and list are wired.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Never added to the layout. It serves only as Picasso's target, and its drawable is
            // later set as frameLayout's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_locations_container);
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {

                            Log.i("INFO", "Loaded Background Image with Picasso... URL ["+backgroundImageUrl+"]");

                            String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            // The first test alone decides the branch. The image stays sharp only
                            // when the value is non-empty and not "Y", so "N" keeps it sharp,
                            // while "Y", an empty value or a missing key all take the blur branch.
                            if((!sViewBackgroundImageBlur.isEmpty()) && (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.equals("Y")))) {

                                // Do not blur the image. Set the default image as the background image.

                                frameLayout.setBackground(backgroundImage.getDrawable());
                            } else {

                                // Do blur the image.

                                try {
                                    // Get the bitmap of the loaded image.
                                    Bitmap bmp = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                                    // Start by scaling down the bitmap to a quarter of the size.
                                    int nScaledWidth = (int) (bmp.getWidth() * 0.25);
                                    int nScaledHeight = (int) (bmp.getHeight() * 0.25);
                                    // Shrinking first makes the blur cheaper. For example,
                                    // 1000×750 becomes 250×187, because 0.25×750 = 187.5 is
                                    // truncated. A false filter argument skips bilinear filtering.
                                    bmp = Bitmap.createScaledBitmap(bmp, nScaledWidth, nScaledHeight, false);

                                    // Blur the bitmap.
                                    bmp = AppManager.getInstance().blurImage(bmp);

                                    // Scale up the final bitmap back up to full size.
                                    int nNewWidth = (int) (bmp.getWidth() * 4.00);
                                    int nNewHeight = (int) (bmp.getHeight() * 4.00);
                                    // Multiplying by 4 does not undo the truncation, so the
                                    // 1000×750 example comes back as 1000×748.
                                    bmp = Bitmap.createScaledBitmap(bmp, nNewWidth, nNewHeight, false);

                                    // Now set the scaled up blurred bitmap drawable as the background image.
                                    backgroundImage.setImageBitmap(bmp);

                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                } catch(OutOfMemoryError exception) {

                                    // An OutOfMemoryError from the scaling or blur steps happens
                                    // before setImageBitmap runs, so the ImageView still holds
                                    // Picasso's image and the fallback shows it unblurred.
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message ["+exception.getMessage()+"]");

                                    // Failed to blur the image. Set image as the background image.

                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                        }

                        @Override
                        public void onError() {

                            // On failure nothing is set, and the frame keeps whatever background
                            // the layout gives it.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_locations_title);
            // The title comes from the MENU_ITEM_TITLE argument, the same value that is passed on
            // to Contact and to the map screen.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            ImageView backButton = (ImageView)view.findViewById(R.id.img_locations_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Back always shows the More screen, whichever screen opened this one.
                    Log.i("INFO", "Pressed BACK");

                    // Play sound effect.
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // GONE rather than INVISIBLE, so the button takes no toolbar space. getBoolean returns
            // false when the argument is absent, which also hides it.
            backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON")?View.VISIBLE:View.GONE);

            ImageView locationsMapButton = (ImageView)view.findViewById(R.id.img_locations_map);
            locationsMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed LOCATIONS MAP");

                    // Play sound effect.
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap<String, String> parametersMap = new HashMap<>();
                    parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE", getArguments().getString("MENU_ITEM_TITLE"));
                    // Only the incoming title and back-button flag are passed; no location ID is
                    // set, unlike a row tap.
                    parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", getArguments().getBoolean("INCLUDE_BACK_BUTTON")?"Y":"N");

                    ((TabsActivity)getActivity()).displayFragment("LocationsMap", "Locations Map", true, parametersMap);
                }
            });

            // AppManager.getInstance() serves as the Context for system services and settings
            // reads throughout this class.
            locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location currentLocation) {

                    // This code will be run by 2 Providers, on GPS and on Network.
                    // onLocationChanged will be called by both of them, so be careful not to call the same code multiple times in here.

                    Log.i("INFO", "Location Manager New Location Received... Current Latitude ["+currentLocation.getLatitude()+"], Current Longitude ["+currentLocation.getLongitude()+"]");

                    // As soon as we determine the user's current location, we just stop the location updates. We only need 1 fresh location for this app.
                    userCurrentLocation = currentLocation;

                    // The same listener object is registered with both providers, so this single
                    // call stops updates from both after the first fix.
                    locationManager.removeUpdates(locationListener);

                    // refreshView builds its adapter from context, so it is skipped once onDetach
                    // has cleared the field.
                    if(context != null) refreshView();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override
                public void onProviderEnabled(String provider) {}
                @Override
                public void onProviderDisabled(String provider) {}
            };

            // This check keeps a recreated view from asking again when an earlier view already
            // received a fix.
            if(userCurrentLocation == null) {

                // The user's current location has not yet been determined.

                requestCurrentLocation();
            }

            listView = (ListView)view.findViewById(R.id.listview_locations);

            // Runs at once so the list appears before any fix. Without a fix every item gets the
            // same default distance, so all items compare equal. Collections.sort is stable, so
            // the rows then keep their JSON order.
            this.refreshView();

        } catch(JSONException exception) {

            Log.e("ERROR", "Exception Occurred... Message ["+exception.getMessage()+"]");
        }
    }

    @Override
    public void onDestroyView() {

        // Stop any pending location request; a new view requests again if no fix was received.
        if((locationManager != null) && (locationListener != null)) {

            locationManager.removeUpdates(locationListener);
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside LocationsFragment onDetach...");

        super.onDetach();

        // After this, the listener's null check keeps a late fix from calling refreshView.
        context = null;
    }


    private void refreshView() {

        Log.i("INFO", "Refresh View");

        // Clearing first keeps repeated refreshes, such as the first one plus the one after a fix,
        // from duplicating rows.
        locations.clear();

        // onViewCreated has already read the same key with getJSONArray before any call reaches
        // here.
        JSONArray jsonLocations = AppManager.getInstance().appContent.optJSONArray("locations");

        // Re-populate the Location data.

        for(int i=0; i<jsonLocations.length(); i++) {

            JSONObject jsonLocation = jsonLocations.optJSONObject(i);

            // The default distance to a Site Location if we cannot determine it. We make it a really large value, so that it sorts this Location accordingly.
            float distanceToSiteLocationMeters = 10000000;

            String sLocationLatitude = jsonLocation.optString("latitude");
            String sLocationLongitude = jsonLocation.optString("longitude");

            // All five tests must pass: both coordinates present, neither one the text "null"
            // (which optString gives for a JSON null), and a fix known. Otherwise the default
            // distance stays.
            if((!sLocationLatitude.isEmpty()) && (!sLocationLongitude.isEmpty()) && (!"null".equals(sLocationLatitude)) && (!"null".equals(sLocationLongitude)) && (userCurrentLocation != null)) {

                // A Location with an empty provider name is used only to hold coordinates for
                // distanceTo.
                Location siteLocation = new Location("");
                siteLocation.setLatitude(Double.valueOf(sLocationLatitude));
                siteLocation.setLongitude(Double.valueOf(sLocationLongitude));

                // distanceTo returns meters as a float, for example 2500.0 for a site 2.5 km away.
                // The default 10000000 is below 2^24, so a float holds it exactly and the
                // adapter's equality test still finds it after widening to double.
                distanceToSiteLocationMeters = userCurrentLocation.distanceTo(siteLocation);
            }

            // optString returns "" for absent keys, so comingSoon is always a non-null string and
            // the adapter can call equals on it.
            locations.add(new LocationItem(
                    jsonLocation.optString("locationId"),
                    jsonLocation.optString("locationName"),
                    jsonLocation.optString("address"),
                    jsonLocation.optString("phoneNumber"),
                    jsonLocation.optString("comingSoon"),
                    distanceToSiteLocationMeters));
        }

        // Sort the Locations based on their distance from the user's current location.
        Collections.sort(locations);

        // A new adapter over the same list is bound on every refresh, replacing the previous one.
        LocationArrayAdapter locationArrayAdapter = new LocationArrayAdapter(this.context, R.layout.list_row_location_item, locations);
        listView.setAdapter(locationArrayAdapter);

        locationArrayAdapter.notifyDataSetChanged();
    }

    /**
     * requestPermissions is reached only when the M-or-later branch finds the permission missing,
     * because earlier versions are treated as granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestCurrentLocation() {

        Log.i("INFO", "Request Current Location");

        boolean accessFineLocationPermissionGranted;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if(ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                accessFineLocationPermissionGranted = false;
            } else {

                accessFineLocationPermissionGranted = true;
            }
        } else {

            // Before M, permissions are granted at install time, so no runtime check applies.
            accessFineLocationPermissionGranted = true;
        }

        // Both settings are read even when the permission is missing; in that case their values
        // only feed the log line.
        final boolean locationServicesAvailable = isLocationServicesAvailable();

        final boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted ["+accessFineLocationPermissionGranted+"], Location Services Available ["+locationServicesAvailable+"], High Accuracy Location Mode Enabled ["+highAccuracyLocationModeEnabled+"]");

        if(accessFineLocationPermissionGranted) {

            if(locationServicesAvailable) {

                if(highAccuracyLocationModeEnabled) {

                    // minTime 0 and minDistance 0 ask for updates as often as the providers give
                    // them. The listener removes itself on the first update, from whichever
                    // provider answers first.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    Log.i("INFO", "Requesting Location...");
                } else {

                    // The checks run in order: permission, then services on, then high accuracy.
                    // Only the first failing check is reported, and neither alert branch retries
                    // on its own.
                    displayLocationModeHighAccuracyAlert();
                }
            } else {

                displayLocationServicesAvailableAlert();
            }
        } else {

            // The answer arrives in onRequestPermissionsResult under request code 10000, which
            // must match the case there.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    private boolean isLocationServicesAvailable() {

        boolean locationServicesAvailable;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // If the setting cannot be read, locationMode stays 0, the value of LOCATION_MODE_OFF,
            // so services count as off.
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected ["+locationMode+"]");

            } catch (Settings.SettingNotFoundException exception) {

                Log.e("ERROR", "Error Getting Location Mode ["+exception.getMessage()+"]");
            }

            if(locationMode != Settings.Secure.LOCATION_MODE_OFF) {

                locationServicesAvailable = true;
            } else {

                locationServicesAvailable = false;
            }
        } else {


            // Before KitKat this setting is a comma-separated list of enabled providers. Any
            // non-empty text counts as on, while null or "" counts as off.
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found ["+locationProviders+"]");

            if(!TextUtils.isEmpty(locationProviders)) {

                locationServicesAvailable = true;
            } else {

                locationServicesAvailable = false;
            }
        }

        Log.i("INFO", "Location Services Available ["+locationServicesAvailable+"]");

        return locationServicesAvailable;
    }

    private boolean isHighAccuracyLocationModeEnabled() {

        boolean highAccuracyLocationModeEnabled;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected ["+locationMode+"]");

            } catch (Settings.SettingNotFoundException exception) {

                Log.e("ERROR", "Error Getting Location Mode ["+exception.getMessage()+"]");
            }

            // The first test is implied by the second. Only LOCATION_MODE_HIGH_ACCURACY yields
            // true, so battery-saving and device-only modes both lead to the high-accuracy alert.
            if((locationMode != Settings.Secure.LOCATION_MODE_OFF) && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)) {

                highAccuracyLocationModeEnabled = true;
            } else {

                highAccuracyLocationModeEnabled = false;
            }

        } else {


            // With no mode setting before KitKat, this repeats the providers test from
            // isLocationServicesAvailable, so on those versions the two methods return the same
            // value.
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found ["+locationProviders+"]");

            if(!TextUtils.isEmpty(locationProviders)) {

                highAccuracyLocationModeEnabled = true;
            } else {

                highAccuracyLocationModeEnabled = false;
            }
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled ["+highAccuracyLocationModeEnabled+"]");

        return highAccuracyLocationModeEnabled;
    }

    private void displayLocationServicesAvailableAlert() {

        Log.i("INFO", "Display Location Services Available Alert...");

        // Built on the attached context. This method is reached only from requestCurrentLocation,
        // which runs from onViewCreated or from a permission result.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to see what locations are closest to you, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        // The button only dismisses. The fragment neither opens Settings nor watches for the
        // change, so the next request happens only when onViewCreated runs again with no fix
        // stored.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    private void displayLocationModeHighAccuracyAlert() {

        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        // Same flow as the services alert; only the title and message differ.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to see what locations are closest to you, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // If request is cancelled, the result arrays are empty.

        switch (requestCode) {
            // 10000 pairs with the requestPermissions call in requestCurrentLocation; any other
            // code passes through the switch with no effect.
            case 10000: {

                // A denial, or a cancelled request with empty arrays, does nothing more. The list
                // keeps JSON order without distances, and permission is asked again only on a
                // later onViewCreated while no fix is stored.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Retrying runs the full check chain again, so a settings alert can still
                    // follow a granted permission.
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                    // Permission was granted.
                    this.requestCurrentLocation();
                }
            }
        }
    }


    /**
     * Turns each LocationItem into a row showing name, address, phone, distance and coming-soon
     * state. Rows that are not coming soon open the Contact screen for their location.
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Get the view from XML.

            LayoutInflater inflater = (LayoutInflater) AppManager.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is ignored, so every getView call inflates a fresh row.
            View rowView = inflater.inflate(resourceId, parent, false);

            LocationItem locationItem = values.get(position);

            final String sLocationId = locationItem.getLocationId();
            String sLocationName = locationItem.getLocationName();
            // An address or phone number given as the text "null" is treated as absent, and its
            // view is hidden below.
            String sAddress = ((locationItem.getAddress()!=null) && (!"null".equals(locationItem.getAddress()))) ? locationItem.getAddress() : null;
            String sPhoneNumber = ((locationItem.getPhoneNumber()!=null) && (!"null".equals(locationItem.getPhoneNumber()))) ? locationItem.getPhoneNumber() : null;
            String sComingSoon = locationItem.getComingSoon();
            double distanceMeters = locationItem.getDistanceMeters();

            // Populate the Location Name.
            TextView locationName = (TextView)rowView.findViewById(R.id.text_location_name);
            locationName.setText(sLocationName);

            // Populate the Address.
            TextView locationAddress = (TextView)rowView.findViewById(R.id.text_location_address);
            if(sAddress != null) {
                locationAddress.setVisibility(View.VISIBLE);
                locationAddress.setText(sAddress);
                // Coming-soon rows get the darker rgb(20,24,35) address text, and other rows the
                // lighter grey rgb(145,151,163).
                locationAddress.setTextColor(sComingSoon.equals("Y") ? Color.rgb(20,24,35) : Color.rgb(145, 151, 163));
            } else {
                locationAddress.setVisibility(View.GONE);
            }

            // Populate the Phone Number.
            TextView locationPhoneNumber = (TextView)rowView.findViewById(R.id.text_location_phone_number);
            if(sPhoneNumber != null) {
                locationPhoneNumber.setVisibility(View.VISIBLE);
                locationPhoneNumber.setText(sPhoneNumber);
            } else {
                locationPhoneNumber.setVisibility(View.GONE);
            }

            // Populate the distance to this Location from the user's current location.
            TextView locationDistance = (TextView)rowView.findViewById(R.id.text_location_distance);
            // Compares exactly against the default set in refreshView, so rows without a fix or
            // without coordinates hide the distance.
            if(distanceMeters != 10000000) {
                locationDistance.setVisibility(View.VISIBLE);
                // 0.000621371 is miles per meter. For example, 2500 m gives 1.553, shown as "1.6
                // Miles". Locale.US keeps the decimal separator a period.
                String sDistanceMiles = String.format(Locale.US, "%.1f", 0.000621371*distanceMeters);
                locationDistance.setText(sDistanceMiles+" Miles");
            } else {
                locationDistance.setVisibility(View.GONE);
            }

            // Set the initial display of the selected checkmark image.
            ImageView selectedImage = (ImageView)rowView.findViewById(R.id.image_location_selected_checkmark);
            // Always hidden in this list; no code here shows it.
            selectedImage.setVisibility(View.GONE);

            // Set the initial display of the chevron image.
            ImageView chevron = (ImageView)rowView.findViewById(R.id.image_location_row_chevron);

            TextView comingSoon = (TextView)rowView.findViewById(R.id.text_location_coming_soon);
            // Coming-soon rows get no click listener, so they cannot be selected.
            if(sComingSoon.equals("Y")) {

                // Coming Soon
                chevron.setVisibility(View.GONE);
                comingSoon.setVisibility(View.VISIBLE);
                rowView.setBackground(ContextCompat.getDrawable(context, R.drawable.background_view_location_item_container_coming_soon));

            } else {

                // NOT Coming Soon
                chevron.setVisibility(View.VISIBLE);
                comingSoon.setVisibility(View.GONE);
                rowView.setBackground(ContextCompat.getDrawable(context, R.drawable.background_view_location_item_container));

                // sLocationId is final so this listener can capture it. Each row's listener sends
                // its own ID.
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Selected Location ID ["+sLocationId+"]");

                        // Play sound effect.
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // Passes true as displayFragment's third argument, where the
                        // single-location shortcut in onViewCreated passes false.
                        HashMap<String, String> parametersMap = new HashMap<String, String>();
                        parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE", getArguments().getString("MENU_ITEM_TITLE"));
                        parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", getArguments().getBoolean("INCLUDE_BACK_BUTTON")?"Y":"N");
                        parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_LOCATION_ID", sLocationId);

                        ((TabsActivity)getActivity()).displayFragment("Contact", getArguments().getString("MENU_ITEM_TITLE"), true, parametersMap);
                    }
                });
            }

            return rowView;
        }
    }


    /**
     * Holds one location's display strings and its distance from the user; compareTo orders items
     * by that distance for Collections.sort.
     */
    public class LocationItem implements Comparable<LocationItem> {

        private String locationId = null;
        private String locationName = null;
        private String address = null;
        private String phoneNumber = null;
        private String comingSoon = null;
        /**
         * Meters from the user's fix, or the 10000000 default from refreshView when no distance
         * could be computed.
         */
        private double distanceMeters;

        public LocationItem(String locationId, String locationName, String address, String phoneNumber, String comingSoon, double distanceMeters) {

            this.locationId = locationId;
            this.locationName = locationName;

            this.address = address;

            this.phoneNumber = phoneNumber;

            // The adapter treats only "Y" as coming soon; any other value, including "", is an
            // ordinary, selectable row.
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

            // Sorts nearest first. Distances are compared exactly, including fractions of a meter.
            // Sites with no known distance all share the 10000000 default and compare equal to
            // each other.
            return Double.compare(this.distanceMeters, otherLocation.getDistanceMeters());
        }
    }
}
