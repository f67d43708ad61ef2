/*
 * Lets a user check in at a car wash by testing one device location fix against the configured
 * sites. onViewCreated styles the screen from AppManager content, builds a LocationListener and
 * wires three buttons. Check In runs requestCurrentLocation, which verifies the fine-location
 * permission, location services and high-accuracy mode before asking the network and GPS providers
 * for updates. The first fix is compared with the open sites in order. A site within 300 m
 * switches the view to a Yes/No confirmation, saves a changed location id and tells the host
 * activity to reload; otherwise an alert appears and refreshView restores the Check In state. Yes
 * then opens the service-selection fragment with the matched site's name and image URL.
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
import android.view.View.OnClickListener;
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
 * The host activity must be both a BaseActivity and a TabsActivity, because the location listener
 * and the Yes button cast getActivity() to each.
 */
public class CarWashFleetCheckInFragment extends Fragment
{
	/*
	** Members / Properties
	*/
    Context context;
	/**
	 * Root container that receives the loaded background image, blurred or not, once Picasso
	 * finishes.
	 */
	FrameLayout frameLayout;
	/**
	 * locationNoticeText, locationImage, userConfirmationText, yesButton and noButton make up the
	 * confirmation state shown after a site match; checkInButton and infoMessageText make up the
	 * idle state that refreshView restores.
	 */
	TextView locationNoticeText;
	ImageView locationImage;
	TextView userConfirmationText;
	Button checkInButton;
	Button yesButton;
	Button noButton;
	TextView infoMessageText;
	
	/**
	 * Name and image URL of the last matched site, written by the location listener and read by
	 * the Yes button; both stay null until a fix lands within 300 m of a site, and each later
	 * match overwrites them.
	 */
	String locationName;
	String locationImageUrl;

	/*
	** Location Manager Related Objects
	*/
	LocationManager locationManager;
	/**
	 * Created in onViewCreated and registered with both providers by requestCurrentLocation; it
	 * unregisters itself after its first fix, and onDetach unregisters it as well so later
	 * callbacks do not reach a detached fragment.
	 */
	LocationListener locationListener;

	/*
	** Lifecycle
	*/
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

		Log.i("INFO", "Inside CarWashFleetCheckInFragment onAttach(Context)...");

		// Both attach overloads funnel into the same helper, so the context field is set whichever
		// one the platform calls.
		onAttachToContext(context);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
		
		Log.i("INFO", "Inside CarWashFleetCheckInFragment onAttach(Activity)...");
		
		onAttachToContext(activity);
    }

	/**
     * Stores the context this fragment is attached to,
     * shared by both onAttach variants
     */
    private void onAttachToContext(Context context)
    {
		// Used for Picasso loads and for building dialogs; onDetach sets it back to null.
		this.context = context;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.i("INFO", "Inside CarWashFleetCheckInFragment onCreate...");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashMembershipCheckInFragment onCreateView...");
		
		//Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_car_wash_fleet_check_in, container, false);
	}
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashFleetCheckInFragment onViewCreated...");
		
		// Any JSONException from the getJSONObject/getString calls below (a missing "styles",
		// "carwashmembership" or "carWashLogoImageUrl") jumps straight
		// to the catch. The button listeners, the location listener, refreshView() and the Yelp
		// prompt are then all skipped.
		try
		{
			/*
			** Is there a Background Image specified at the top level that we can use?
			*/
			final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl");
			// This ImageView is never added to the layout; it only serves as Picasso's target so
			// the loaded bitmap can be read back and copied onto frameLayout's background.
			final ImageView backgroundImage = new ImageView(view.getContext());
			frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_fleet_check_in_container);

			// With an empty URL no load starts and frameLayout keeps its existing background.
			if(!backgroundImageUrl.isEmpty())
			Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
			{
				@Override
				public void onSuccess()
				{
					Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
					
					String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
					// A missing or empty blur flag counts as Y, so blurring is on by default; any
					// other value, such as N, sets the unblurred image instead.
					if(sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y")))
					{
						try
						{
							/*
							** Set Background Blur
							*/
							Bitmap overlay = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
							// Blurring a quarter-size copy and scaling it back up 4x keeps the
							// blur cheap; a 1000x800 image becomes 250x200 and returns to
							// 1000x800, but int truncation can shrink odd sizes, e.g. 1001 wide
							// becomes 250 and then 1000.
							overlay = Bitmap.createScaledBitmap(overlay, (int)(overlay.getWidth()*0.25), (int)(overlay.getHeight()*0.25), false);
							
							overlay = AppManager.getInstance().blurImage(overlay);

							overlay = Bitmap.createScaledBitmap(overlay, (int)(overlay.getWidth()*4.0), (int)(overlay.getHeight()*4.0), false);
							backgroundImage.setImageBitmap(overlay);
							// The blurred bitmap goes onto the ImageView first, and its drawable
							// is then reused as the container background.
							frameLayout.setBackground(backgroundImage.getDrawable());
						}
						catch(OutOfMemoryError exception)
						{
							Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");

							// setImageBitmap has not run when memory runs out during scaling or
							// blurring, so the ImageView still holds the unblurred download, and
							// that becomes the background.
							frameLayout.setBackground(backgroundImage.getDrawable());
						}
					}
					else
					{
						frameLayout.setBackground(backgroundImage.getDrawable());
					}
				}

				@Override
				public void onError()
				{
					// On failure the background is left unchanged and nothing retries the load.
					Log.i("INFO", "Failed to Load Background Image with Picasso...");
				}
			});
			
			/*
			** Does our app support an App Logo image?
			*/
			String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
			ImageView appLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_fleet_app_logo);
			Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);
			
			/*
			** Initialize controls that may need to be used
			** when exception cases need to be displayed
			*/
			locationNoticeText = (TextView)view.findViewById(R.id.text_car_wash_fleet_check_in_location_notice);
			locationImage = (ImageView)view.findViewById(R.id.img_car_wash_fleet_location);
			userConfirmationText = (TextView)view.findViewById(R.id.text_car_wash_fleet_check_in_user_confirmation);
			checkInButton = (Button)view.findViewById(R.id.button_car_wash_fleet_check_in);
			yesButton = (Button)view.findViewById(R.id.button_car_wash_fleet_check_in_yes);
			noButton = (Button)view.findViewById(R.id.button_car_wash_fleet_check_in_no);
			infoMessageText = (TextView)view.findViewById(R.id.text_car_wash_fleet_check_in_info_message);
			
			/*
			** Setup Color Scheme
			*/
			String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
			String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
			String sCarWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
			
			// A color is applied only when its string contains rgb and is parsed by
			// AppManager.getColorWithRGB; any other format leaves the layout's own colors in
			// place.
			if(sCarWashMembershipTextColor.isEmpty() == false && sCarWashMembershipTextColor.indexOf("rgb") >= 0)
			{
				int iColorCarWashMembershipText = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
				locationNoticeText.setTextColor(iColorCarWashMembershipText);
				userConfirmationText.setTextColor(iColorCarWashMembershipText);
			}
			
			if(sCarWashMembershipButtonColor.isEmpty() == false && sCarWashMembershipButtonColor.indexOf("rgb") >= 0)
			{
				int iColorCarWashMembershipButton = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
				
				// One GradientDrawable with an 8 dp corner radius is shared by Yes and No, so a
				// later change to its color or shape shows on both buttons.
				GradientDrawable backgroundDrawable = new GradientDrawable();
				backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
				backgroundDrawable.setColor(iColorCarWashMembershipButton);
				yesButton.setBackground(backgroundDrawable);
				noButton.setBackground(backgroundDrawable);
			}
			
			if(sCarWashMembershipActionButtonColor.isEmpty() == false && sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0)
			{
				int iCarWashMembershipActionButton = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);
				
				GradientDrawable backgroundDrawable = new GradientDrawable();
				backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
				backgroundDrawable.setColor(iCarWashMembershipActionButton);
				checkInButton.setBackground(backgroundDrawable);
			}
			
			/*
			** Get a reference to the Location Manager
			** used to find the current location
			** when the user checks in
			*/
			locationManager = (LocationManager)AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
			
			// Check-in is decided from a single fix: whichever provider reports first is used, and
			// the listener removes itself at the end of onLocationChanged.
			locationListener = new LocationListener()
			{
				@Override
				public void onLocationChanged(Location currentLocation)
				{
					Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + currentLocation.getLatitude() + "], Current Longitude [" + currentLocation.getLongitude() + "]");
					
					/*
					** Prepare for Loop
					** Do we have any locations that we are co-located in? If so, we can
					** treat them as active locations!
					*/
					String currentLocationId = null;
					
					// Sites are tested in array order and the loop stops at the first one within
					// 300 m, so the chosen site is not necessarily the nearest; with sites at 250
					// m and then 40 m, the 250 m site wins.
					JSONArray jsonLocations = AppManager.getInstance().appContent.optJSONArray("locations");
					for(int locationIndex = 0; locationIndex < jsonLocations.length(); locationIndex++)
					{
						JSONObject jsonLocation = jsonLocations.optJSONObject(locationIndex);
						
						String sLocationLatitude = jsonLocation.optString("latitude");
						String sLocationLongitude = jsonLocation.optString("longitude");
						String sLocationImageUrl = jsonLocation.optString("locationImageUrl");
						String sLocationId = jsonLocation.optString("locationId");
						String sLocationName = jsonLocation.optString("locationName");
						String sComingSoon = jsonLocation.optString("comingSoon");
						
						// Only sites with both coordinates and comingSoon exactly N are
						// candidates; a missing comingSoon field yields an empty string and
						// excludes the site.
						if(!sLocationLatitude.isEmpty() && !sLocationLongitude.isEmpty() && sComingSoon.equals("N"))
						{
							// The provider name is irrelevant here; this Location only carries
							// coordinates for distanceTo.
							Location siteLocation = new Location("");
							siteLocation.setLatitude(Double.valueOf(sLocationLatitude));
							siteLocation.setLongitude(Double.valueOf(sLocationLongitude));
							
							float distanceToSiteLocation = currentLocation.distanceTo(siteLocation);  //Returns distance in meters
							Log.i("INFO", "Distance from Current Location to Location [" + sLocationName + "] at Latitude [" + sLocationLatitude + "], Longitude [" + sLocationLongitude + "] is [" + distanceToSiteLocation + "] Meters");
							// 300 m is an inclusive radius, so a fix exactly 300.0 m away still
							// matches.
							if(distanceToSiteLocation <= 300.0f)
							{
								currentLocationId = sLocationId;
								locationName = sLocationName;
								locationImageUrl = sLocationImageUrl;
								
								Log.i("INFO", "Success! We Are Close to Location [" + sLocationName + "]...");
								
								/*
								** Update View
								*/
								locationNoticeText.setVisibility(View.VISIBLE);
								// Together with the surrounding lines this shows the confirmation
								// views and hides Check In and the info text, the inverse of
								// refreshView.
								locationImage.setVisibility(View.VISIBLE);
								userConfirmationText.setVisibility(View.VISIBLE);
								yesButton.setVisibility(View.VISIBLE);
								noButton.setVisibility(View.VISIBLE);
								checkInButton.setVisibility(View.GONE);
								infoMessageText.setVisibility(View.GONE);
								
								/*
								** Download and Display the Location Image
								*/
								Picasso.with(context)
									.load(sLocationImageUrl)
									.placeholder(R.drawable.car_wash_location_loading)
									.into(locationImage);
								
								/*
								** Break-out of Loop
								*/
								break;
							}
						}
					}
					
					// When an id was found the confirmation views are already showing; the block
					// below only syncs app-wide state with the matched site.
					if(currentLocationId != null)
					{
						/*
						** Set Active Location Id
						*/
						SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
						// The empty default makes the first match on a fresh install count as a
						// change.
						String sActiveLocationId = preferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
						
						// Checking in again at the already saved site skips the save, the Stripe
						// and OneSignal calls and the activity reloads, though the confirmation
						// view still appears.
						if(!sActiveLocationId.equals(currentLocationId))
						{
							/*
							** Save Active Location Id
							*/
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("com.valvazo.Autowash.KEY_LOCATION_ID", currentLocationId);
							// commit writes synchronously, so the new id is stored before the host
							// activity starts reloading content below.
							editor.commit();
												
							/*
							** Create a new Stripe Customer Id for this location
							*/
							if(AppManager.getInstance().getStripePublishableKey().isEmpty() == false)
							{
								// Skipped when no publishable key is configured.
								AppManager.getInstance().createStripeCustomerId();
							}
							
							/*
							** Add Tags for this Location... to support custom broadcast messages
							** in OneSignal
							*/
							try
							{
								JSONObject jsonOneSignalTag = new JSONObject();
								jsonOneSignalTag.put("locationId", currentLocationId);
								OneSignal.sendTags(jsonOneSignalTag);
							}
							catch(JSONException exception)
							{
								Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
							}
							
							((BaseActivity)getActivity()).saveLocationId(currentLocationId);
							((BaseActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_CAR_WASH_FLEET");
							((BaseActivity)getActivity()).getMenuItems("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_CAR_WASH_FLEET");
							((BaseActivity)getActivity()).getPushNotificationHistory();
						}
					}
					else
					{
						/*
						** Display a message to the user to
						** advise them they are not close
						** enough to the wash
						*/
						Context currentContext = null;
						// context is cleared in onDetach(), which also removes this listener, so
						// the fallback to the host activity is not normally reached.
						if(context != null)
						{
							currentContext = context;
						}
						else
						{
							currentContext = getActivity();
						}
						
						// This alert and refreshView also run when the locations array is empty or
						// holds no open site with coordinates.
						AlertDialog alertDialog = new AlertDialog.Builder(currentContext).create();
						
						//Setting Dialog Title
						alertDialog.setTitle("Sorry!");
						
						//Setting Dialog Message
						alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
						
						alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								//Dismiss the message
								dialog.dismiss();
							}
						});
						
						//Showing Alert Message
						alertDialog.show();
						
						/*
						** refresh the view
						*/
						refreshView();
					}

					/*
					** Stop Listening for Location Updates
					*/
					locationManager.removeUpdates(locationListener);
				}

				// The provider callbacks are left empty, so if no provider ever reports a fix, the
				// button stays disabled showing Requesting Location.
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
			
			/*
			** Set Button Click Listeners
			*/
			checkInButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Log.i("INFO", "Pressed CHECK IN...");
					
					view.playSoundEffect(SoundEffectConstants.CLICK);
					
					// The button is disabled inside requestCurrentLocation only when updates are
					// actually requested; if an alert or permission prompt appears instead, it
					// stays enabled for another try.
					requestCurrentLocation();
				}
			});
			
			yesButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Log.i("INFO", "Pressed YES...");
					
					view.playSoundEffect(SoundEffectConstants.CLICK);
					
					/*
					** Navigate to the Car Wash Fleet Select Service screen
					** with the selected location's name and image
					*/
					HashMap<String, String> parametersMap = new HashMap<String, String>();
					// Yes is visible only after a match, so these values come from the site the
					// listener accepted.
					parametersMap.put("com.valvazo.Autowash.KEY_LOCATION_NAME", locationName);
					parametersMap.put("com.valvazo.Autowash.KEY_LOCATION_IMAGE_URL", locationImageUrl);
					((TabsActivity)getActivity()).displayFragment("CarWashFleetSelectService", "", false, parametersMap);
				}
			});
			
			noButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Declining shows the same message as the no-match alert and returns to the
					// Check In state; any location id already saved by the listener is left in
					// place.
					Log.i("INFO", "Pressed NO...");
					
					view.playSoundEffect(SoundEffectConstants.CLICK);
					
					/*
					** Display a message to the user to
					** advise them they are not close
					** enough to the wash
					*/
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					
					//Setting Dialog Title
					alertDialog.setTitle("Sorry!");
					
					//Setting Dialog Message
					alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
					
					alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							//Dismiss the message
							dialog.dismiss();
						}
					});
					
					//Showing Alert Message
					alertDialog.show();
					
					/*
					** refresh the view
					*/
					refreshView();
				}
			});
			
			/*
			** Position Controls on Screen
			*/
			refreshView();
			
			/*
			** Ask for Yelp Ratings
			*/
			YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
    		// Runs last, after the initial view state is set, and receives both the fragment and
    		// its context; whether a prompt actually appears is decided inside YelpReviewManager.
    		yelpReviewManager.checkDisplayYelpRatingsPrompt();
		}
		catch(JSONException exception)
		{
			// Only JSONException is caught; it is logged and the fragment stays on screen in
			// whatever state was reached.
			Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
		}
	}
	
	@Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashFleetCheckInFragment onDetach...");
		
		// Both are null when onViewCreated threw before assigning them, for example on a missing
		// carwashmembership section.
		if(locationManager != null && locationListener != null)
		{
			locationManager.removeUpdates(locationListener);
		}
		
        super.onDetach();
        
        // The No dialog, the settings alerts and the permission-denied alert build on this field
        // directly, so they rely on the fragment still being attached.
        context = null;
    }
	
	/**
	 * Returns the screen to its idle state. Called once from onViewCreated and again after every
	 * rejected or declined check-in, and it relies on the view lookups in onViewCreated having
	 * succeeded.
	 */
	private void refreshView()
	{
		Log.i("INFO", "Refresh View...");
		
		/*
		** Hide some controls that may NOT be
		** needed by default
		*/
		locationNoticeText.setVisibility(View.GONE);
		locationImage.setVisibility(View.GONE);
		userConfirmationText.setVisibility(View.GONE);
		yesButton.setVisibility(View.GONE);
		noButton.setVisibility(View.GONE);
		
		/*
		** Display Controls that are used
		** as the default
		*/
		checkInButton.setVisibility(View.VISIBLE);
		infoMessageText.setVisibility(View.VISIBLE);

		/*
		** Update Control Text/Labels
		*/
		checkInButton.setEnabled(true);
		checkInButton.setText("Check In");
		infoMessageText.setText("Tap below when\nyou are ready\nto start your wash!");
	}
	
	/**
	 * Checks run in a fixed order (permission, then location services, then high-accuracy mode),
	 * and only the first failing check is reported; with permission granted and services off, only
	 * the services alert shows even if the mode is also wrong.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestCurrentLocation()
	{
		Log.i("INFO", "Request Current Location...");
		
		// Below API 23 permissions are granted at install, so the flag stays true and no runtime
		// request is made.
		boolean bGrantedFineLocationPermission = true;
		if(Build.VERSION.SDK_INT >= 23)
		{
			int permissionCheck = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION);
			if(permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				bGrantedFineLocationPermission = false;
			}
		}
		
		boolean bIsLocationServicesAvailable = isLocationServicesAvailable();
		boolean bIsHighAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();
		
		Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + bGrantedFineLocationPermission + "], Location Services Available [" + bIsLocationServicesAvailable + "], High Accuracy Location Mode Enabled [" + bIsHighAccuracyLocationModeEnabled + "]");
		
		if(bGrantedFineLocationPermission)
		{
			if(bIsLocationServicesAvailable)
			{
				if(bIsHighAccuracyLocationModeEnabled)
				{
					/*
					** Request Location Updates from Network and GPS Providers
					** 1. GPS
					**    1a. Requires Access Fine Location Permissions
					** 2. Network
					**    2a. Requires Access Coarse Location Permissions
					*/
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
					// Zero minimum time and distance ask for fixes as soon as possible, and both
					// providers share the one listener.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
					
					/*
					** Update the UI
					*/
					infoMessageText.setText("Requesting Location...");
					// Disabled so a second tap cannot register the listener again while waiting;
					// refreshView re-enables it.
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
			// 10000 is the request code matched in onRequestPermissionsResult; this Fragment
			// requestPermissions call is an API 23 method, and this branch is only reached on 23
			// or later.
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
		}
	}
	
	private boolean isLocationServicesAvailable()
	{
		// From KitKat the LOCATION_MODE setting decides, and a missing setting is treated as off;
		// earlier releases count services as on when any provider is listed as allowed.
		boolean bIsLocationServicesAvailable = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			int locationMode = Settings.Secure.LOCATION_MODE_OFF;
			try
			{
				locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
				Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
			}
			catch(Settings.SettingNotFoundException exception)
			{
				Log.e("ERROR", "Error Getting Location Mode [" + exception.getMessage() + "]");
			}
			
			bIsLocationServicesAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
		}
		else
		{
			String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
			bIsLocationServicesAvailable = !TextUtils.isEmpty(locationProviders);
		}
		
		Log.i("INFO", "Location Services Available [" + bIsLocationServicesAvailable + "]");
		
		return bIsLocationServicesAvailable;
	}
	
	private boolean isHighAccuracyLocationModeEnabled()
	{
		// Requires exactly LOCATION_MODE_HIGH_ACCURACY, so battery-saving and sensors-only modes
		// return false; before KitKat there is no mode, and the same non-empty provider test as
		// isLocationServicesAvailable is used.
		boolean bIsHighAccuracyLocationModeEnabled = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			int locationMode = Settings.Secure.LOCATION_MODE_OFF;
			try
			{
				locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
				Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
			}
			catch(Settings.SettingNotFoundException exception)
			{
				Log.e("ERROR", "Error Getting Location Mode [" + exception.getMessage() + "]");
			}
			
			// The != OFF test is implied by the equality test and does not change the result.
			bIsHighAccuracyLocationModeEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		}
		else
		{
			String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
			bIsHighAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
		}
		
		Log.i("INFO", "High Accuracy Location Mode Enabled [" + bIsHighAccuracyLocationModeEnabled + "]");
		
		return bIsHighAccuracyLocationModeEnabled;
	}
	
	/**
	 * After OK the user is sent to the system location settings; nothing resumes on return, so
	 * Check In must be tapped again.
	 */
	private void displayLocationServicesAvailableAlert()
	{
		Log.i("INFO", "Display Location Services Available Alert...");
		
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		
		//Setting Dialog Title
		alertDialog.setTitle("Turn on Location Services");
		
		//Setting Dialog Message
		alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
		
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				//Dismiss the message
				dialog.dismiss();
				
				//Navigate to Location Services Settings screen
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		
		//Showing Alert Message
		alertDialog.show();
	}
	
	/**
	 * Shown only when location services are on but the mode is not high accuracy.
	 */
	private void displayLocationModeHighAccuracyAlert()
	{
		Log.i("INFO", "Display Location Mode High Accuracy Alert...");
		
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		
		//Setting Dialog Title
		alertDialog.setTitle("Set Location Mode to High Accuracy");
		
		//Setting Dialog Message
		alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
		
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				//Dismiss the message
				dialog.dismiss();
				
				//Navigate to Location Services Settings screen
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		
		//Showing Alert Message
		alertDialog.show();
	}

	/**
	 * Acts only on request code 10000 from requestCurrentLocation; any other code does nothing
	 * here.
	 */
	@Override
    public void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestId, permissions, grantResults);
		
		Log.i("INFO", "Got Request Permission Result");
		
		if(requestId == 10000)
        {
            // If request is cancelled, the result arrays are empty.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
				// Granting reruns the whole check, so the services and high-accuracy tests still
				// apply before updates are requested.
				Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
				
				requestCurrentLocation();
            }
			else
			{
				// On denial the button stays enabled, and OK opens the same location source
				// settings screen as the other alerts.
				Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");
				
				/*
				** Display an alert to the user informing them why we need
				** the fine location permission and advise them they can enable
				** it for our app in Settings
				*/
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				
				//Setting Dialog Title
				alertDialog.setTitle("Cannot Access Your Location");
				
				//Setting Dialog Message
				alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
				
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						//Dismiss the message
						dialog.dismiss();
						
						//Navigate to Location Services Settings screen
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				
				//Showing Alert Message
				alertDialog.show();
			}
		}
	}
}
