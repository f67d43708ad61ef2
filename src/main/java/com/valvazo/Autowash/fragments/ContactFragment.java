/*
 * Shows the contact details of one selected location, taken from the app content held by
 * AppManager: a background image that may be blurred, a map with a pin, tappable address, phone,
 * email and website rows, an hours row, and a button that makes the location the preferred one.
 * onAttach stores the context, onCreateView inflates the layout, and onViewCreated does the
 * wiring. It reads the location id from the argument bundle and looks it up in the "locations"
 * array. The preferred-location button writes that id into shared preferences, tags the device in
 * OneSignal and asks TabsActivity to reload content. refreshMakePreferredLocationButton then reads
 * the same preference key to set the button's label, enabled state and background.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state that onViewCreated sets up. locationId is the location on screen, and it is what
 * the preferred button saves and compares. frameLayout and the button are fields so the Picasso
 * callback and refreshMakePreferredLocationButton can reach them after onViewCreated returns.
 */
public class ContactFragment extends Fragment
{
    /**
     * Set by either onAttach overload and set back to null in onDetach. It is used for the Play
     * Services check, the map placeholder image and the button drawables, so those steps need the
     * fragment to be attached.
     */
    Context             context;
    FrameLayout         frameLayout;
    String              locationId;
    Button              makePreferredLocationButton;

    /**
     * Both overloads go through onAttachToContext, so the context is stored whichever one the
     * platform calls. If both run, the same object is simply assigned twice.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside ContactFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Deprecated overload, used on platform levels that only deliver the Activity form of
     * onAttach.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside ContactFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    /**
     * Single place where the attached context is stored.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ContactFragment onCreate...");

    }

    /**
     * Passes false for attachToRoot because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside ContactFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    /**
     * Needs the arguments bundle to carry BUNDLE_PARAMETERS_MAP, MENU_ITEM_TITLE and
     * INCLUDE_BACK_BUTTON. Any JSONException from a getJSON* or getString call (a missing
     * "locations", "styles", "app" or "appName") jumps to the catch at the end. Everything after
     * the failing call is then left unwired.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside ContactFragment onViewCreated...");

        try {
            // Unchecked cast of the serialized map. The map carries the selected location id under
            // the KEY_SELECTED_LOCATION_ID key.
            HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            locationId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_LOCATION_ID");

            // The location count decides where Back navigates and whether the preferred button is
            // shown. The back listener captures it.
            int locationCount = AppManager.getInstance().appContent.getJSONArray("locations").length();

            // Set the Background Image based on the URL
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to a layout. It only receives the loaded bitmap so
            // that its drawable can become frameLayout's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_contact_container);
            // Picasso loads asynchronously and calls back on the main thread. The background is
            // set only inside the callback, so until the load finishes the container keeps the
            // background from its layout.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur is applied when the style value is empty (optString also returns empty
                    // for a missing key) or exactly "Y". Any other value, such as "N", uses the
                    // image unblurred.
                    if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y")))
                    {
                        try {
                            ImageView imageView = backgroundImage;
                            Bitmap image = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                            // The image is shrunk to a quarter, blurred, then scaled up by 4
                            // without filtering. For example, a 1001 by 2000 bitmap becomes 250 by
                            // 500 after the int truncation. The second step scales whatever
                            // blurImage returns by 4.
                            int width = (int) (image.getWidth() * 0.25);
                            int height = (int) (image.getHeight() * 0.25);
                            image = Bitmap.createScaledBitmap(image, width, height, false);

                            image = AppManager.getInstance().blurImage(image);

                            width = (int) (image.getWidth() * 4.0);
                            height = (int) (image.getHeight() * 4.0);
                            image = Bitmap.createScaledBitmap(image, width, height, false);

                            imageView.setImageBitmap(image);

                            frameLayout.setBackground(imageView.getDrawable());
                        }
                        catch (OutOfMemoryError exception)
                        {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Set the Title for the View
            final String appName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName").toString();
            TextView textView = (TextView) view.findViewById(R.id.top_toolbar_contact_title);
            textView.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Back Button
            ImageView backButton = (ImageView) view.findViewById(R.id.img_contact_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // NOTE: Go back to the Locations Fragment if the Brand/App has multiple locations...  Otherwise, go back to the More fragment
                    String fragmentId = (locationCount > 1 ? "Locations" : "More");
                    String tag = (locationCount > 1 ? "Locations" : "More");
                    ((TabsActivity)getActivity()).displayFragment(fragmentId, tag, false, null);
                }
            });
            // A missing INCLUDE_BACK_BUTTON key reads as false, so the button is then hidden.
            backButton.setVisibility((getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE));

            // Get the Latitude, Longitude, Address, Phone Number, Hours, Email, Web Address of the Selected Location...
            String         latitude = null,
                           longitude = null,
                           address = null,
                           phoneNumber = null,
                           hours = null,
                           emailAddress = null,
                           webAddress = null;

            // The loop stops at the first entry whose locationId string equals the selected one.
            // If none matches, all seven values stay Java null, and the coordinate check below
            // then hides the map.
            JSONArray jsonLocations = AppManager.getInstance().appContent.getJSONArray("locations");
            for (int ctr = 0; ctr < jsonLocations.length(); ctr++)
            {
                JSONObject jLocation = jsonLocations.getJSONObject(ctr);
                String sLocationId = jLocation.optString("locationId");
                if (sLocationId.equals(locationId))
                {
                    // optString gives the text "null" for a JSON null and "" for a missing key.
                    // The "null" checks below therefore hide a section only when the field is
                    // explicitly null. The map is also hidden when a coordinate is missing or empty.
                    latitude = jLocation.optString("latitude");
                    longitude = jLocation.optString("longitude");
                    address = jLocation.optString("address");
                    phoneNumber = jLocation.optString("phoneNumber");
                    hours = jLocation.optString("hours");
                    emailAddress = jLocation.optString("emailAddress");
                    webAddress = jLocation.optString("locationWebAddress");
                    break;
                }
            }

            // Final copies for use within the listeners
            final String    sLatitude = latitude,
                            sLongitude = longitude,
                            sAddress = address,
                            sPhoneNumber = phoneNumber,
                            sHours = hours,
                            sEmailAddress = emailAddress,
                            sWebAddress = webAddress;

            //------------------------------
            // Check the Google Play Services Status...
            //------------------------------
            boolean googlePlayServicesAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0 ? true : false);

            Log.i("INFO", "Google Play Services Available [" + googlePlayServicesAvailable + "]");

            //------------------------------
            // Initialize Google Maps
            //------------------------------
            final FrameLayout googleMapContainer = (FrameLayout) view.findViewById(R.id.google_map_container);
            if (googlePlayServicesAvailable)
            {
                Log.i("INFO", "Latitude [" + latitude + "], Longitude [" + longitude + "]");
                // For example, latitude "40.7" with longitude "" hides the map, and a JSON null
                // latitude read as the text "null" also hides it.
                if (latitude != null && longitude != null && !latitude.isEmpty() && !longitude.isEmpty()
                        && !"null".equals(latitude) && !"null".equals(longitude))
                {
                    googleMapContainer.setVisibility(View.VISIBLE);
                    // The MapFragment is a child fragment committed into google_map_container.
                    // getMapAsync later delivers the ready map to the callback below on the main
                    // thread.
                    MapFragment mMapFragment = MapFragment.newInstance();
                    FragmentTransaction mCurrentTransaction = getChildFragmentManager().beginTransaction();
                    mCurrentTransaction.replace(R.id.google_map_container, mMapFragment);
                    mCurrentTransaction.commit();
                    mMapFragment.setRetainInstance(false);
                    mMapFragment.getMapAsync(new OnMapReadyCallback()
                    {
                        @Override
                        public void onMapReady(GoogleMap googleMap)
                        {
                            Log.i("INFO", "Map is Ready");
                            // Both coordinate strings must parse as decimal numbers here. Text
                            // that passes the emptiness checks but is not numeric makes
                            // Double.valueOf throw inside this callback, which is outside the
                            // surrounding try.
                            LatLng mapCenterCoordinate = new LatLng(Double.valueOf(sLatitude), Double.valueOf(sLongitude));
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(mapCenterCoordinate)
                                    .zoom(15)
                                    .build();

                            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                            googleMap.moveCamera(cameraUpdate);
                            googleMap.addMarker(new MarkerOptions()
                                            .position(mapCenterCoordinate)
                                            .title(appName)
                            );
                            // Turns on the compass, the map toolbar and the zoom controls.
                            googleMap.getUiSettings().setCompassEnabled(true);
                            googleMap.getUiSettings().setMapToolbarEnabled(true);
                            googleMap.getUiSettings().setZoomControlsEnabled(true);
                        }
                    });
                }
                else {
                    googleMapContainer.setVisibility(View.GONE);
                }
            }
            else {
                // Without Play Services a static placeholder image fills the container. The
                // container's visibility is left as the layout defines it, and the coordinates are
                // not checked.
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.placeholder_map);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                googleMapContainer.addView(imageView);
            }

            // Address Container
            Log.i("INFO", "Address [" + sAddress + "]");
            RelativeLayout addressContainer = (RelativeLayout) view.findViewById(R.id.address_container);
            if (!"null".equals(sAddress))
            {
                addressContainer.setVisibility(View.VISIBLE);
                TextView addressTextView = (TextView) view.findViewById(R.id.text_address_body);
                addressTextView.setText(sAddress);
                addressContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed Address [" + sAddress + "]");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        try {
                            // URL-encodes the address so spaces and punctuation survive in the q
                            // parameter; for example "1 Main St" becomes "1+Main+St". The catch
                            // covers both the encoding exception and an activity that cannot be
                            // started.
                            String uri = "http://maps.google.com/?q=" + URLEncoder.encode(sAddress, "UTF-8");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(uri));
                            startActivity(intent);
                        } catch (Exception ex) {
                            Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
                        }
                    }
                });
            }
            else {
                addressContainer.setVisibility(View.GONE);
            }

            // Phone Number Container
            Log.i("INFO", "Phone Number [" + sPhoneNumber + "]");
            RelativeLayout phoneNumberContainer = (RelativeLayout) view.findViewById(R.id.phone_number_container);
            if (!"null".equals(sPhoneNumber))
            {
                phoneNumberContainer.setVisibility(View.VISIBLE);
                TextView phoneNumberTextView = (TextView) view.findViewById(R.id.text_phone_number_body);
                phoneNumberTextView.setText(sPhoneNumber);
                phoneNumberContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed Phone Number [" + sPhoneNumber + "]");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // ACTION_DIAL opens the dialer with the number already filled in. It does
                        // not place the call, so no call permission is involved.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + sPhoneNumber));
                        startActivity(callIntent);
                    }
                });
            }
            else {
                phoneNumberContainer.setVisibility(View.GONE);
            }

            // Hours Container
            Log.i("INFO", "Hours [" + sHours + "]");
            RelativeLayout hoursContainer = (RelativeLayout) view.findViewById(R.id.hours_container);
            // The hours row only displays text and has no click listener.
            if (!"null".equals(sHours))
            {
                hoursContainer.setVisibility(View.VISIBLE);
                TextView hoursTextView = (TextView) view.findViewById(R.id.text_hours_body);
                hoursTextView.setText(sHours);
            }
            else {
                hoursContainer.setVisibility(View.GONE);
            }

            // Email Container
            Log.i("INFO", "Email Address [" + sEmailAddress + "]");
            RelativeLayout emailContainer = (RelativeLayout) view.findViewById(R.id.email_container);
            if (!"null".equals(sEmailAddress))
            {
                emailContainer.setVisibility(View.VISIBLE);
                TextView emailTextView = (TextView) view.findViewById(R.id.text_email_body);
                emailTextView.setText(sEmailAddress);
                emailContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed Email [" + sEmailAddress + "]");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // EXTRA_EMAIL takes an array of recipients. The chooser lets the user pick
                        // which app sends the message.
                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/email");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {sEmailAddress});
                        startActivity(Intent.createChooser(emailIntent, "Send Email"));
                    }
                });
            }
            else {
                emailContainer.setVisibility(View.GONE);
            }

            // Website Container
            Log.i("INFO", "Web Address [" + sWebAddress + "]");
            RelativeLayout websiteContainer = (RelativeLayout) view.findViewById(R.id.website_container);
            if (!"null".equals(sWebAddress))
            {
                websiteContainer.setVisibility(View.VISIBLE);
                TextView websiteTextView = (TextView) view.findViewById(R.id.text_website_body);
                websiteTextView.setText(sWebAddress);
                websiteContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        String sWebAddressToUse = (sWebAddress.startsWith("http") ? sWebAddress : "http://" + sWebAddress);

                        Log.i("INFO", "Pressed Web Address [" + sWebAddressToUse + "]");

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(sWebAddressToUse));
                        startActivity(intent);
                    }
                });
            }
            else {
                websiteContainer.setVisibility(View.GONE);
            }

            // Make Preferred Location Button
            makePreferredLocationButton = (Button) view.findViewById(R.id.button_make_preferred_location);
            makePreferredLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Log.i("INFO", "Pressed MAKE PREFERRED LOCATION Button");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Store the Location ID of the currently selected location...
                    SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("com.valvazo.Autowash.KEY_LOCATION_ID", locationId);
                    editor.commit();

                    // Create the Stripe Customer ID if Stripe is enabled
                    String stripeKey = AppManager.getInstance().getStripePublishableKey();
                    // A Stripe customer is created only when a publishable key is configured. An
                    // empty key skips that step.
                    if (!stripeKey.isEmpty()) {
                        AppManager.getInstance().createStripeCustomerId();
                    }

                    // OneSignal... Send the location tag
                    try
                    {
                        // Tags the device in OneSignal with the chosen location id. A
                        // JSONException from put is logged and the reload steps below still run.
                        JSONObject tags = new JSONObject();
                        tags.put("locationId", locationId);
                        OneSignal.sendTags(tags);
                    }
                    catch(JSONException exception)
                    {
                        Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
                    }

                    // Reload the content for the new location
                    ((TabsActivity)getActivity()).saveLocationId(locationId);
                    ((TabsActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_REFRESH");
                    ((TabsActivity)getActivity()).getMenuItems("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_REFRESH");
                    ((TabsActivity)getActivity()).getPushNotificationHistory();

                    // Update the State of the Button
                    refreshMakePreferredLocationButton();
                }
            });

            // With exactly one location the button is hidden. With zero or more than one, it is
            // shown in the state that refreshMakePreferredLocationButton sets.
            if (locationCount == 1)
            {
                makePreferredLocationButton.setVisibility(View.GONE);
            }
            else {
                refreshMakePreferredLocationButton();
            }

        }
        catch(JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDetach()
    {
        // The context is cleared after super.onDetach. Any code that reads the field after this
        // point sees null.
        Log.i("INFO", "Inside ContactFragment onDetach...");
        super.onDetach();

        // dereference the context
        context = null;
    }

    //------------------------------
    // Refresh the Make Preferred Location Button
    //------------------------------
    private void refreshMakePreferredLocationButton()
    {
        Log.i("INFO", "Refresh Make Preferred Location Button");

        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        String preferredLocationId = sharedPref.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        if (preferredLocationId.equals(locationId))
        {
            makePreferredLocationButton.setText("This Is Your Preferred Location");
            makePreferredLocationButton.setEnabled(false);
            makePreferredLocationButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_onboarding_no));
        }
        else {
            makePreferredLocationButton.setText("Make This Preferred Location");
            makePreferredLocationButton.setEnabled(true);
            makePreferredLocationButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_onboarding));
        }
    }
}
