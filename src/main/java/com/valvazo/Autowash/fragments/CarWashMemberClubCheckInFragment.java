/*
 * Lets a member check in at a wash by taking one location fix and matching it against the sites
 * listed in the shared app content. Tapping Check In runs requestCurrentLocation, which checks
 * permission, location services and high-accuracy mode in that order, then registers one listener
 * on both the network and GPS providers. The listener scans the sites and either shows the
 * confirmation group or an alert. It then unregisters itself, so a single fix decides the outcome.
 * On a match with a site different from the stored one, it saves the new location id and has the
 * host activity reload content; Yes passes the matched site's name and image to the next screen,
 * and No resets the view.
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

public class CarWashMemberClubCheckInFragment extends Fragment
{
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult, so only this
	 * fragment's location request re-enters requestCurrentLocation.
	 */
	private final static int REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION = 10000;

	/**
	 * Set in onAttach and cleared in onDetach; the dialogs and Picasso loads read it, so they need
	 * the fragment to be attached.
	 */
	Context context;

	/**
	 * Bound in onViewCreated. refreshView and the listener switch between two groups: the
	 * confirmation group (notice, image, question, Yes, No) and the idle group (Check In button
	 * and info message).
	 */
	TextView locationNoticeText;
	ImageView locationImage;
	TextView userConfirmationText;
	Button checkInButton;
	Button yesButton;
	Button noButton;
	FrameLayout frameLayout;
	TextView infoMessageText;

	/**
	 * Both are created in onViewCreated and used by onDestroyView, so removeUpdates there relies
	 * on onViewCreated having run.
	 */
	LocationManager locationManager;
	LocationListener locationListener;

	/**
	 * Written only when the listener matches a site and read by the Yes button; they keep the last
	 * matched site's values and stay null before any match.
	 */
	String locationName;
	String locationImageUrl;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Context)...");

		// Both overloads store the context, so it is set whichever one the platform calls; if both
		// run, the second assignment repeats the first.
		onAttachToContext(context);
	}

	// Older API levels only call onAttach(Activity).
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Activity)...");

		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context)
	{
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreateView...");

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_car_wash_member_club_check_in, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onViewCreated...");

		// optJSONObject returns null when the key is absent, so this line requires the content to
		// hold a carwashmembership object.
		String sAppLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
		ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
		Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

		locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
		locationImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_location);
		userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
		checkInButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in);
		yesButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
		noButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_no);
		infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

		// Each style is applied only when its value contains "rgb"; any other form leaves the
		// layout's default color.
		String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
		String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
		String sCarWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

		// Set the text color.
		if(!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0)
		{
			int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);

			locationNoticeText.setTextColor(textColor);
			userConfirmationText.setTextColor(textColor);
		}

		// Set the button background color.
		if(!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0)
		{
			int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);

			// Yes and No share this single drawable with an 8 dp corner radius converted to
			// pixels; the check-in button gets its own below.
			GradientDrawable backgroundDrawable = new GradientDrawable();
			backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
			backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
			backgroundDrawable.setColor(buttonColor);

			yesButton.setBackground(backgroundDrawable);
			noButton.setBackground(backgroundDrawable);
		}

		// Set the action button background color.
		if(!sCarWashMembershipActionButtonColor.isEmpty() && sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0)
		{
			int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);

			GradientDrawable backgroundDrawable = new GradientDrawable();
			backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
			backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
			backgroundDrawable.setColor(buttonColor);

			checkInButton.setBackground(backgroundDrawable);
		}

		// Get the reference to LocationManager object.
		locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

		// Registered on both providers, so whichever delivers a fix first is the one evaluated;
		// removing updates at the end stops the other registration as well.
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location currentLocation)
			{
				Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + currentLocation.getLatitude() + "], Current Longitude [" + currentLocation.getLongitude() + "]");

				String currentLocationId = null;

				// The loop requires the content to contain a locations array.
				JSONArray jsonLocations = AppManager.getInstance().appContent.optJSONArray("locations");

				// Loop through the locations.
				for(int locationIndex = 0; locationIndex < jsonLocations.length(); locationIndex++)
				{
					JSONObject jsonLocation = jsonLocations.optJSONObject(locationIndex);
					String sLocationLatitude = jsonLocation.optString("latitude");
					String sLocationLongitude = jsonLocation.optString("longitude");
					String sLocationImageUrl = jsonLocation.optString("locationImageUrl");
					String sLocationId = jsonLocation.optString("locationId");
					String sLocationName = jsonLocation.optString("locationName");
					String sComingSoon = jsonLocation.optString("comingSoon");

					// Skips sites with empty coordinates or the literal text "null", and any site
					// whose comingSoon is not exactly "N"; the remaining coordinates must parse as
					// numbers for Double.valueOf.
					if(!TextUtils.isEmpty(sLocationLatitude) && !TextUtils.isEmpty(sLocationLongitude) && !"null".equals(sLocationLatitude) && !"null".equals(sLocationLongitude) && sComingSoon.equals("N"))
					{
						// The provider name is irrelevant here; only the coordinates are used by
						// distanceTo.
						Location siteLocation = new Location("");
						siteLocation.setLatitude(Double.valueOf(sLocationLatitude));
						siteLocation.setLongitude(Double.valueOf(sLocationLongitude));

						// Distance is in meters.
						float distanceToSiteLocation = currentLocation.distanceTo(siteLocation);

						Log.i("INFO", "Distance from Current Location to Location [" + sLocationName + "] at Latitude [" + sLocationLatitude + "], Longitude [" + sLocationLongitude + "] is [" + distanceToSiteLocation + "] Meters");

						// The first site in array order within 300 m wins because of the break,
						// not the nearest one. For example, with sites at 250 m and 40 m listed in
						// that order, the 250 m site is chosen.
						if(distanceToSiteLocation <= 300)
						{
							currentLocationId = sLocationId;
							locationName = sLocationName;
							locationImageUrl = sLocationImageUrl;

							Log.i("INFO", "Success! We Are Close to Location [" + sLocationName + "]...");

							// This is the reverse of refreshView: it shows the confirmation group
							// and hides the idle group, which also hides the disabled Check In
							// button.
							locationNoticeText.setVisibility(View.VISIBLE);
							locationImage.setVisibility(View.VISIBLE);
							userConfirmationText.setVisibility(View.VISIBLE);
							yesButton.setVisibility(View.VISIBLE);
							noButton.setVisibility(View.VISIBLE);

							checkInButton.setVisibility(View.GONE);
							infoMessageText.setVisibility(View.GONE);

							Picasso.with(context).load(sLocationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);

							break;
						}
					}
				}

				// A null id means no eligible site lay within 300 m of the fix.
				if(currentLocationId != null)
				{
					// The stored id decides whether this is a new site; checking in again at the
					// same site skips all of the reload work below and only shows the
					// confirmation.
					SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
					String sExistingLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

					// If the user came from a different location, setup the framework to display data associated with the current location.
					if(!sExistingLocationId.equals(currentLocationId))
					{
			    		SharedPreferences.Editor editor = sharedPreferences.edit();
			    		editor.putString("com.valvazo.Autowash.KEY_LOCATION_ID", currentLocationId);
			    		// commit writes synchronously, so the new id is stored before the Stripe
			    		// and content calls that follow.
			    		editor.commit();

						// If a Stripe key is configured, create a Stripe Customer ID.
						if(!AppManager.getInstance().getStripePublishableKey().isEmpty())
						{
							AppManager.getInstance().createStripeCustomerId();
						}

						try
						{
							// Set the OneSignal Tags.
							JSONObject oneSignalTags = new JSONObject();
							oneSignalTags.put("locationId", currentLocationId);

							// The locationId tag is sent only when the site changes, along with
							// the reload calls.
							OneSignal.sendTags(oneSignalTags);
						}
						catch(JSONException exception)
						{
							Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
						}

						// Refresh the app content for the new location.
						((BaseActivity)getActivity()).saveLocationId(currentLocationId);
						((BaseActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
						((BaseActivity)getActivity()).getMenuItems("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
						((BaseActivity)getActivity()).getPushNotificationHistory();
					}
				}
				else
				{
					// onDetach clears the field. onDestroyView removes this listener before that,
					// so the fallback to the activity is not normally reached.
					Context context = CarWashMemberClubCheckInFragment.this.context != null ? CarWashMemberClubCheckInFragment.this.context : getActivity();

					// The same message appears when the user taps No, so both paths end in the
					// same reset state.
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setTitle("Sorry!");
					alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					alertDialog.show();

					// This restores the idle group and re-enables Check In, which
					// requestCurrentLocation disabled while the fix was pending.
					refreshView();
				}

				// Stop listening for further location updates.
				locationManager.removeUpdates(locationListener);
			}

			// Provider status and enable or disable events are ignored; only a delivered fix ends
			// a pending request.
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}

			@Override
			public void onProviderEnabled(String provider)
			{
			}

			@Override
			public void onProviderDisabled(String provider)
			{
			}
		};

		checkInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Log.i("INFO", "Pressed CHECK IN...");

				view.playSoundEffect(SoundEffectConstants.CLICK);

				// Every tap starts the permission and settings checks again; the button is
				// disabled only once updates are registered.
				requestCurrentLocation();
			}
		});

		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Log.i("INFO", "Pressed YES...");

				view.playSoundEffect(SoundEffectConstants.CLICK);

				// The fragment must have been given arguments holding a HashMap under this key.
				// The matched site's name and image URL are added to that map before it is passed
				// to the select-service screen.
				HashMap<String, String> parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
				parametersMap.put("com.valvazo.Autowash.KEY_LOCATION_NAME", locationName);
				parametersMap.put("com.valvazo.Autowash.KEY_LOCATION_IMAGE_URL", locationImageUrl);

				((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectService", "", false, parametersMap);
			}
		});

		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Log.i("INFO", "Pressed NO...");

				view.playSoundEffect(SoundEffectConstants.CLICK);

				// Declining the match gives the same message as being out of range and returns to
				// the idle state without clearing the stored location id.
				AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
				alertDialog.setTitle("Sorry!");
				alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				alertDialog.show();

				refreshView();
			}
		});

		// This sets the initial idle state, since the layout's own visibility is overridden here.
		refreshView();

		// Display a Yelp Ratings prompt if needed.
		YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
		yelpReviewManager.checkDisplayYelpRatingsPrompt();
	}

	@Override
	public void onDestroyView()
	{
		// Stop any pending location request so no fix is delivered to a destroyed view.
		locationManager.removeUpdates(locationListener);

		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onDetach...");

		super.onDetach();

		// This runs after super.onDetach; dialogs built later with this field would receive a null
		// context, which is why the listener's else branch falls back to getActivity.
		this.context = null;
	}

	/**
	 * Returns the screen to idle. It also undoes the "Requesting Location..." text and the
	 * disabled button set by requestCurrentLocation.
	 */
	private void refreshView()
	{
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
	 * The checks run in a fixed order: permission, then location services, then high-accuracy
	 * mode, with only the first failing check acted on. When all pass, both providers are
	 * registered with a 0 ms interval and 0 m distance so a fix arrives as soon as either can
	 * supply one.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestCurrentLocation()
	{
		Log.i("INFO", "Request Current Location...");

		// Defaults to true because below Android M location permission is granted at install and
		// not checked at runtime.
		boolean accessFineLocationPermissionGranted = true;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				accessFineLocationPermissionGranted = false;
			}
		}

		// Both settings are read even when permission is missing, so the log line always shows all
		// three states.
		boolean locationServicesAvailable = isLocationServicesAvailable();

		boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

		Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + accessFineLocationPermissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

		if(accessFineLocationPermissionGranted)
		{
			if(locationServicesAvailable)
			{
				if(highAccuracyLocationModeEnabled)
				{
					// Register the listener with the Location Manager to receive location updates.
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

					// The button stays disabled until the listener either hides it on a match or
					// calls refreshView, which stops repeated taps from registering again.
					infoMessageText.setText("Requesting Location...");
					checkInButton.setEnabled(false);
				}
				else
				{
					displayLocationModeHighAccuracyAlert();
				}
			}
			else
			{
				displayLocationServicesAvailableAlert();
			}
		}
		else
		{
			// Request permission for accessing the current location.
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION);
		}
	}

	/**
	 * On API 19 and later, LOCATION_MODE_OFF is 0 and any other mode counts as available. A
	 * missing setting leaves locationMode at 0, so it is treated as off. Older releases instead
	 * check that the allowed-providers list is non-empty.
	 */
	private boolean isLocationServicesAvailable()
	{
		boolean locationServicesAvailable;

		if(Build.VERSION.SDK_INT >= 19)
		{
			int locationMode = 0;

			try
			{
				locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

				Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
			}
			catch(Settings.SettingNotFoundException e)
			{
				Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
			}

			if(locationMode != 0)
			{
				locationServicesAvailable = true;
			}
			else
			{
				locationServicesAvailable = false;
			}
		}
		else
		{
			String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

			Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

			if(!TextUtils.isEmpty(locationProviders))
			{
				locationServicesAvailable = true;
			}
			else
			{
				locationServicesAvailable = false;
			}
		}

		Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");

		return locationServicesAvailable;
	}

	/**
	 * On API 19 and later only LOCATION_MODE_HIGH_ACCURACY passes; for example, battery-saving
	 * mode is non-zero but fails, which leads to the high-accuracy alert. On older releases any
	 * allowed provider counts, so the result equals isLocationServicesAvailable.
	 */
	private boolean isHighAccuracyLocationModeEnabled()
	{
		boolean highAccuracyLocationModeEnabled;

		if(Build.VERSION.SDK_INT >= 19)
		{
			int locationMode = 0;

			try
			{
				locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

				Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
			}
			catch(Settings.SettingNotFoundException e)
			{
				Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
			}

			if(locationMode != 0 && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
			{
				highAccuracyLocationModeEnabled = true;
			}
			else
			{
				highAccuracyLocationModeEnabled = false;
			}
		}
		else
		{
			String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

			Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

			if(!TextUtils.isEmpty(locationProviders))
			{
				highAccuracyLocationModeEnabled = true;
			}
			else
			{
				highAccuracyLocationModeEnabled = false;
			}
		}

		Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

		return highAccuracyLocationModeEnabled;
	}

	/**
	 * OK opens the location source settings screen; nothing retries automatically, so the user
	 * must tap Check In again on return.
	 */
	private void displayLocationServicesAvailableAlert()
	{
		Log.i("INFO", "Display Location Services Available Alert...");

		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Turn on Location Services");
		alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alertDialog.show();
	}

	/**
	 * Shown only when services are on but the mode is not high accuracy; like the services alert,
	 * it sends the user to settings without retrying.
	 */
	private void displayLocationModeHighAccuracyAlert()
	{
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

	/**
	 * Results for other request codes are ignored. An empty grantResults array, as Android
	 * delivers when the request is interrupted, is treated as a denial. A grant re-enters
	 * requestCurrentLocation, which then rechecks services and mode before registering.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Log.i("INFO", "Got Request Permission Result");

		if(requestCode == REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION)
		{
			// Check if the ACCESS_FINE_LOCATION permission was granted.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

				requestCurrentLocation();
			}
			else
			{
				Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

				// The denial dialog also opens location source settings, and the user starts over
				// with Check In afterwards.
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle("Cannot Access Your Location");
				alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				alertDialog.show();
			}
		}
	}
}
