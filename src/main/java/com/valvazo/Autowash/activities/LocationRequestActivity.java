/*
 * Asks the user to allow location-based features during onboarding and moves on to TabsActivity
 * through displayNextView, which also records onboarding as done. Pressing Yes checks, in order,
 * fine-location permission, location services, high-accuracy mode and Bluetooth. When all pass, it
 * configures the geofence off the main thread, starts BeaconManagerService and moves on. A missing
 * permission triggers a system request (code 10000) whose result repeats the other three checks.
 * Each other failure shows an alert that opens settings, and Bluetooth enabling is requested under
 * code 20000. AppManager's JSON content is written into the instance state and read back in
 * onCreate after recreation.
 */
package com.valvazo.Autowash.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.BeaconManagerService;
import com.valvazo.Autowash.utilities.Constants;
import com.valvazo.Autowash.utilities.GeofenceConfigurationManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationRequestActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_request);
		
		Log.i("", "Inside LocationRequestActivity onCreate...savedInstanceState is null [" + (savedInstanceState == null) + "]");
		
		// A non-null bundle means the activity is being recreated. Each AppManager field is
		// restored only if the singleton has lost it, so a live value is never overwritten by the
		// saved copy.
		if (null != savedInstanceState) {
			try {
				Log.i("INFO", "AppManager.appContent null [" + (AppManager.getInstance().appContent == null) + "], JSON_APP_CONTENT null [" + (savedInstanceState.getString("JSON_APP_CONTENT") == null) + "]");
				Log.i("INFO", "AppManager.menuItems null [" + (AppManager.getInstance().menuItems == null) + "], JSON_MENU_ITEMS null [" + (savedInstanceState.getString("JSON_MENU_ITEMS") == null) + "]");
				
				if (AppManager.getInstance().appContent == null && savedInstanceState.getString("JSON_APP_CONTENT") != null) AppManager.getInstance().appContent = new JSONObject(savedInstanceState.getString("JSON_APP_CONTENT"));
				if (AppManager.getInstance().menuItems == null && savedInstanceState.getString("JSON_MENU_ITEMS") != null) AppManager.getInstance().menuItems = new JSONArray(savedInstanceState.getString("JSON_MENU_ITEMS"));
			} catch (JSONException e) {
				Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
			}
		}
		
		RelativeLayout viewContainer = (RelativeLayout) findViewById(R.id.activity_location_request);
		viewContainer.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
		
		TextView locationRequestTitle = (TextView) findViewById (R.id.text_location_request_title);
		TextView locationRequestDescription = (TextView) findViewById (R.id.text_location_request_description);
		locationRequestTitle.setText("Location Verification");
		locationRequestDescription.setText("In order to activate some of our\ncar wash services in the app, we need\n" + "to verify when you are physically onsite.");
		
		// Same view as viewContainer, found again as a final local so the listener can use it.
		final RelativeLayout contentContainer = (RelativeLayout) findViewById(R.id.activity_location_request);
		final ImageView iconImage = (ImageView) findViewById(R.id.img_location_request);
		iconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// Size the icon to 60% of the container width once the layout is known
		contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override 
			public void onGlobalLayout() {
				
				// For a container 1080 px wide the icon becomes 648 by 648 px; the cast drops any
				// fraction.
				int width = (int)(contentContainer.getWidth() * 0.6);
				int height = width;
				
				Log.i("INFO", "Setting Image Dimensions... Width [" + width +"], Height [" + height + "]... Parent Width [" + contentContainer.getWidth() + "], Height [" + contentContainer.getHeight() + "]");
				
				iconImage.getLayoutParams().width = width;
				iconImage.getLayoutParams().height = height;
				iconImage.requestLayout();

				// Removing the listener makes the sizing run once. Left registered, it would run
				// again on every layout pass, including the one requestLayout triggers.
				contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.i("", "Inside LocationRequestActivity onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");
		
		// 20000 is the code used when the Bluetooth enable screen is started from
		// displayEnableBluetoothAlert.
		if (requestCode == 20000) {
			
			// Only a granted Bluetooth request sets up the geofence and beacon service; any result
			// then proceeds to TabsActivity.
			if (resultCode == RESULT_OK) {
				// AsyncTask.execute runs the geofence setup on a background thread, so it can
				// still be running after the service starts and the next screen opens.
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
				    	GeofenceConfigurationManager.getInstance().configureGeofence();
					}
				});
		    	getApplicationContext().startService(new Intent(getApplicationContext(), BeaconManagerService.class));
			}
			
			displayNextView();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		
		Log.i("INFO", "Inside LocationRequestActivity onSaveInstanceState...");
		
		// Serialized with toString and parsed back in onCreate. A null field is not saved, and
		// onCreate then leaves it null.
		if (null != AppManager.getInstance().appContent) saveInstanceState.putString("JSON_APP_CONTENT", AppManager.getInstance().appContent.toString());
		if (null != AppManager.getInstance().menuItems) saveInstanceState.putString("JSON_MENU_ITEMS", AppManager.getInstance().menuItems.toString());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		Log.i("INFO", "Inside LocationRequestActivity onRestoreInstanceState...");
	}

	/**
	 * Declining skips every check and service start but still marks onboarding complete.
	 */
	public void noButtonPressed(View view) {
		Log.i("INFO", "Pressed NO!");
		
		view.playSoundEffect(SoundEffectConstants.CLICK);
		
		displayNextView();
	}
	
	public void yesButtonPressed(View view) {
		Log.i("INFO", "Pressed YES!");

		view.playSoundEffect(SoundEffectConstants.CLICK);
		
		boolean bluetoothEnabled = false;
		boolean locationAccessGranted = false;
		boolean locationServicesAvailable = false;
		boolean highAccuracyLocationModeEnabled = false;
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	
		if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) bluetoothEnabled = true;
		// Below Android 6.0 (M) runtime permissions do not exist, so access is treated as granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))) locationAccessGranted = true;
		locationServicesAvailable = isLocationServicesAvailable();
		highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();
		
		Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + locationAccessGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "], Bluetooth Enabled [" + bluetoothEnabled + "]");
		
		// Only the first failing condition is reported. After the user fixes it in settings,
		// nothing in this class rechecks until Yes is pressed again.
		if (true == locationAccessGranted) {
			
			if (true == locationServicesAvailable) {
			
				if (true == highAccuracyLocationModeEnabled) {
					
					if (true == bluetoothEnabled) {
						AsyncTask.execute(new Runnable() {
							@Override
							public void run() {
						    	GeofenceConfigurationManager.getInstance().configureGeofence();
							}
						});
				    	getApplicationContext().startService(new Intent(getApplicationContext(), BeaconManagerService.class));
						
						displayNextView();
					} else {
						displayEnableBluetoothAlert();
					}
				} else {
					displayLocationModeHighAccuracyAlert();
				}
			} else {
				displayLocationServicesAvailableAlert();
			}
			
		} else {
			// The result arrives in onRequestPermissionsResult with the same code 10000.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 10000);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		Log.i("INFO", "Got Request Permission Result");
		
		if (requestCode == 10000) {
			// An empty result array, such as from an interrupted request, counts as a denial. A
			// denial still moves on to the next screen.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				
				Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
				
				// Same chain as yesButtonPressed without the permission test, which the grant has
				// just answered.
				boolean bluetoothEnabled = false;
				boolean locationServicesAvailable = false;
				boolean highAccuracyLocationModeEnabled = false;
				final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			
				if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) bluetoothEnabled = true;				
				locationServicesAvailable = isLocationServicesAvailable();
				highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();
				
				if (true == locationServicesAvailable) {
				
					if (true == highAccuracyLocationModeEnabled) {
						
						if (true == bluetoothEnabled) {
							AsyncTask.execute(new Runnable() {
								@Override
								public void run() {
							    	GeofenceConfigurationManager.getInstance().configureGeofence();
								}
							});
					    	getApplicationContext().startService(new Intent(getApplicationContext(), BeaconManagerService.class));
							
							displayNextView();
						} else {
							displayEnableBluetoothAlert();
						}
					} else {
						displayLocationModeHighAccuracyAlert();
					}
				} else {
					displayLocationServicesAvailableAlert();
				}
			} else {
				Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");
				
				displayNextView();
			}
		}
	}

	/**
	 * The flag is written with commit, which saves synchronously before TabsActivity starts, so
	 * LoadingActivity later reads it as true and skips WelcomeActivity. This activity is not
	 * finished here.
	 */
	public void displayNextView() {
		Log.i("INFO", "Display Next View...");
		
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("com.valvazo.Autowash.KEY_USER_COMPLETED_ONBOARDING", true);
		editor.commit();       		
		
		Intent intent = new Intent(LocationRequestActivity.this, TabsActivity.class);
		startActivity(intent);
	}	
	
	public boolean isLocationServicesAvailable() {
	    boolean availability = false;
	    int locationMode = 0;
	    
	    // LOCATION_MODE exists from KitKat (API 19); older versions only expose the list of
	    // allowed providers.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	         try {
	                locationMode = Settings.Secure.getInt( getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE );
	                
   	            	Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
	         } catch ( Settings.SettingNotFoundException e) {
	        	 Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
	         }

	         // If the setting is missing, locationMode keeps its initial 0, which equals
	         // LOCATION_MODE_OFF, so the result is false.
	         availability = ( locationMode != Settings.Secure.LOCATION_MODE_OFF ) ? true : false;
	    } else {
	         String locationProviders = Settings.Secure.getString( getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED );
	         
	         Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
	         
	         // Any allowed provider, such as network alone, counts as available.
	         availability = !TextUtils.isEmpty(locationProviders);
	    }
	    
      	Log.i("INFO", "Location Services Available [" + availability + "]");

	    return availability;
	}

	public boolean isHighAccuracyLocationModeEnabled() {
	    boolean highAccuracyLocationModeEnabled = false;
	    int locationMode = 0;
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	         try {
	                locationMode = Settings.Secure.getInt( getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE );
	                
	            	Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
	         } catch ( Settings.SettingNotFoundException e) {
	                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
	         }

	         // True only for LOCATION_MODE_HIGH_ACCURACY; battery-saving and device-only modes
	         // return false.
	         if (locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) highAccuracyLocationModeEnabled = true;
	    } else {
	         String locationProviders = Settings.Secure.getString( getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED );
	         
	         Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
	         
	         // Before KitKat there is no mode setting, so this answer matches
	         // isLocationServicesAvailable: any allowed provider counts as high accuracy.
	         highAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
	    }
	    
      	Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

	    return highAccuracyLocationModeEnabled;
	}
	
	/**
	 * Shown when location is fully off; OK dismisses the dialog and opens the system location
	 * source settings.
	 */
	public void displayLocationServicesAvailableAlert() {
		Log.i("INFO", "Display Location Services Available Alert...");

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Turn on Location Services");
		alertDialog.setMessage("In order to receive our location-based deals and rewards when you are nearby or determine the closest location to you, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
				
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alertDialog.show();
	}
	
	/**
	 * Shown when location is on but not in high-accuracy mode; it opens the same settings screen
	 * as the location-services alert.
	 */
	public void displayLocationModeHighAccuracyAlert() {
		Log.i("INFO", "Display Location Mode High Accuracy Alert...");

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Set Location Mode to High Accuracy");
		alertDialog.setMessage("In order to receive our location-based deals and rewards when you are nearby or determine the closest location to you, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();			
				
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alertDialog.show();
	}
	
	public void displayEnableBluetoothAlert() {
		Log.i("INFO", "Display Enable Bluetooth Alert...");

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Enable Bluetooth to Earn Rewards");
		alertDialog.setMessage("In order to receive our location-based deals and rewards when you are nearby or determine the closest location to you, please \"Allow\" Bluetooth services for this app.");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
				
				Intent settingsIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// resolveActivity returns null when no activity handles the enable request.
				// Onboarding then continues without Bluetooth instead of waiting for a result.
				if (null != settingsIntent.resolveActivity(getPackageManager())) {
					// The result comes back to onActivityResult under 20000.
					startActivityForResult(settingsIntent, 20000);
				} else {
					displayNextView();
				}
			}
		});
		alertDialog.show();
	}
}
