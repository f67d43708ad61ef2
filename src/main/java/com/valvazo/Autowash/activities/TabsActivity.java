/*
 * Hosts the app's bottom tab bar and the fragment shown above it. refreshView builds the bar from
 * the app content and menu items JSON held by the AppManager singleton and picks a default
 * fragment; if either JSON is missing it starts LoadingActivity instead. displayFragment creates
 * fragments by class name under the fragments package. The selected tab index is shared by the
 * click listener, getMenuButton and highlightSelectedTab to colour the buttons. Activity results,
 * left swipes and payment page outcomes are passed by reflection to whatever fragment is in the
 * container, and a receiver registered between onStart and onStop rebuilds the bar after a
 * location refresh.
 */
package com.valvazo.Autowash.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.Constants;
import com.valvazo.Autowash.utilities.RealexConsumerResponse;
import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManagerListener;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the payment page listener so the library reports back to the activity, which passes
 * each outcome on to the current fragment.
 */
public class TabsActivity extends BaseActivity implements HPPManagerListener<RealexConsumerResponse> {
    /**
     * Created anew in every onStart and unregistered in onStop, so its two refresh flags start
     * cleared each time the activity becomes visible.
     */
    BroadcastReceiver broadcastReceiver;

    LinearLayout bottomButtonBar;
    View separatorLine;

    /**
     * Button index of the highlighted tab. getMenuButton reads it while buttons are built, so
     * refreshView must set it before creating them. Home is 0, menu items follow from 1, and More
     * comes last.
     */
    Integer selectedTabIndex = 0;

	/**
	 * Tint for the selected tab's icon and label; notSelectedColor tints every other tab.
	 */
	int selectedColor = Color.rgb(150, 0, 0);
	int notSelectedColor = Color.rgb(80, 80, 80);

    /**
     * X positions of the last touch down and up, compared in dispatchTouchEvent to detect a
     * horizontal swipe.
     */
    private float touchDownX, touchUpX;

	/**
	 * Restores the saved JSON before refreshView runs, because refreshView reads both values from
	 * AppManager and opens LoadingActivity when either is null.
	 */
	@Override protected void onCreate(Bundle savedWebServiceJsonData) {
        super.onCreate(savedWebServiceJsonData);

        setContentView(R.layout.activity_tabs);

        Log.i("", "Inside TabsActivity onCreate... savedInstanceState is null [" + (savedWebServiceJsonData == null) + "]");

        if (savedWebServiceJsonData != null) {
            try {
                // the web service content json might not be loaded yet, so restore the saved json there
                Log.i("INFO", "AppManager.appContent null [" + (AppManager.getInstance().appContent == null) + "], JSON_APP_CONTENT null [" + (savedWebServiceJsonData.getString("JSON_APP_CONTENT") == null) + "]");
                Log.i("INFO", "AppManager.menuItems null [" + (AppManager.getInstance().menuItems == null) + "], JSON_MENU_ITEMS null [" + (savedWebServiceJsonData.getString("JSON_MENU_ITEMS") == null) + "]");

                // Saved copies are used only when the singleton has lost its value, for example
                // after the process was recreated, so a value fetched since then is kept.
                // getString returns null for an absent key, so a missing entry is skipped.
                if (AppManager.getInstance().appContent == null && savedWebServiceJsonData.getString("JSON_APP_CONTENT") != null) {
                    AppManager.getInstance().appContent = new JSONObject(savedWebServiceJsonData.getString("JSON_APP_CONTENT"));
                }
                if (AppManager.getInstance().menuItems == null && savedWebServiceJsonData.getString("JSON_MENU_ITEMS") != null) {
                    AppManager.getInstance().menuItems = new JSONArray(savedWebServiceJsonData.getString("JSON_MENU_ITEMS"));
                }
            } catch (JSONException jsonException) {
                // A parse failure stops the restore at that point, so a field not yet restored
                // stays null and refreshView will then open LoadingActivity.
                Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
            }
        }

        // Kept in fields because highlightSelectedTab and displayFragment use these views
        // directly.
        bottomButtonBar = (LinearLayout)findViewById(R.id.bottom_tabs_container);
        separatorLine = findViewById(R.id.separator_line_bottom_tabs);

        // Must come after both views are looked up, since refreshView clears the bar and
        // displayFragment toggles the visibility of both views.
        refreshView();
	}

	@Override protected void onStart() {
		super.onStart();

		Log.i("", "Inside TabsActivity onStart...");

        // Only the two payload actions are listened for; the receiver then filters further by the
        // source extra.
        IntentFilter narrowFilter = new IntentFilter();
        narrowFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_MENU_ITEMS_RECEIVED");
        narrowFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new TabsActivityReceiver(this);
        registerReceiver(broadcastReceiver, narrowFilter);

        // Runs on every start, but the hourly limit inside checkAppVersion keeps the prompt from
        // showing more often than that.
        this.checkAppVersion();
	}

    @Override protected void onStop() {
        Log.i("", "Inside TabsActivity onStop...");

        // Pairs with the registration in onStart, so the receiver exists only while the activity
        // is started.
        unregisterReceiver(broadcastReceiver);

        super.onStop();
    }

    @Override protected void onPause() {
        super.onPause();
        Log.i("INFO", "Inside TabsActivity onPause...");
    }

    @Override protected void onRestart() {
        super.onRestart();
        Log.i("INFO", "Inside TabsActivity onRestart...");
    }

    @Override protected void onResume() {
        super.onResume();
        Log.i("INFO", "Inside TabsActivity onResume...");
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        Log.i("INFO", "Inside TabsActivity onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "], Current Fragment [" + currentFragment.toString() + "]");

        try {
            // android.app.Fragment declares a public onActivityResult, so getMethod always
            // resolves at least the base version, and a fragment's override receives the result
            // instead. Any failure during lookup or invocation is caught and logged.
            Method onActivityResultMethod = currentFragment.getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
            Log.i("INFO", "Found Method [" + onActivityResultMethod.toString() + "]... Invoking It...");
            onActivityResultMethod.invoke(currentFragment, requestCode, resultCode, data);
        } catch (Exception e) {
            Log.e("ERROR", "Unable to Find Method [onActivityResult]");
        }
    }

	@Override protected void onSaveInstanceState(Bundle savedWebServiceJsonData) {
		super.onSaveInstanceState(savedWebServiceJsonData);

		Log.i("INFO", "Inside TabsActivity onSaveInstanceState...]");

		// Each JSON is stored as a string only when present, which is why onCreate checks both
		// keys before parsing.
		if (AppManager.getInstance().appContent != null) {
            savedWebServiceJsonData.putString("JSON_APP_CONTENT", AppManager.getInstance().appContent.toString());
        }
        if (AppManager.getInstance().menuItems != null) {
            savedWebServiceJsonData.putString("JSON_MENU_ITEMS", AppManager.getInstance().menuItems.toString());
        }
	}

    @Override protected void onRestoreInstanceState(Bundle savedWebServiceJsonData) {
        super.onRestoreInstanceState(savedWebServiceJsonData);

        Log.i("INFO", "Inside TabsActivity onRestoreInstanceState...");
    }

    @Override public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Only the horizontal distance between down and up counts; vertical movement and the time
        // between them are ignored.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = motionEvent.getX();
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            touchUpX = motionEvent.getX();
            // A positive delta means the finger moved left. For example, down at 500 and up at 250
            // gives 250, which is above the 200 pixel threshold, so swipeLeft is called. Rightward
            // swipes are not acted on.
            float deltaX = touchDownX - touchUpX;

            if (Math.abs(deltaX) > 200) {
                if (deltaX > 0) {
                    Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

                    if (currentFragment != null) {
                        Log.i("INFO", "Swipe Left Detected... Current Fragment [" + currentFragment.toString() + "], Delta X [" + deltaX + "]");

                        try {
                            // getMethod finds only a public swipeLeft with no parameters; a
                            // fragment without one just produces an error log.
                            Method onSwipeLeftMethod = currentFragment.getClass().getMethod("swipeLeft");
                            onSwipeLeftMethod.invoke(currentFragment);
                        } catch (Exception e) {
                            Log.e("ERROR", "Unable to Find Method [swipeLeft]");
                        }
                    }
                }
            }
        }

        // The event is always passed on, so a swipe never blocks the normal touch handling of the
        // views underneath.
        return super.dispatchTouchEvent(motionEvent);
    }


    // this gets called when the device is rotated
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.i("INFO", "Inside TabsActivity onConfigurationChanged... Orientation [" + newConfig.orientation + "] (ORIENTATION_LANDSCAPE = 2, ORIENTATION_PORTRAIT = 1)");
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        Log.i("INFO", "Inside TabsActivity onDestroy...");
    }



    // this is the Realex Merchant response
    @Override public void hppManagerCompletedWithResult(RealexConsumerResponse realexConsumerResponse) {
        // Each of the three payment callbacks looks up the fragment currently in the container and
        // calls its same-named public method by reflection. The fragment showing at that moment
        // handles the outcome; one without the method only produces an error log.
        Log.i("INFO", "[TabsActivity] Realex HPP Operation Succeeded! Response [" + realexConsumerResponse.toString() + "]");

        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        Log.i("INFO", "Current Fragment [" + currentFragment.toString() + "]");

        try {
            Method hppManagerCompletedWithResultMethod = currentFragment.getClass().getMethod("hppManagerCompletedWithResult", RealexConsumerResponse.class);
            hppManagerCompletedWithResultMethod.invoke(currentFragment, realexConsumerResponse);
        } catch (Exception e) {
            Log.e("ERROR", "Unable to Find Method [hppManagerCompletedWithResult]");
        }
    }

    // error with the process
    @Override public void hppManagerFailedWithError(HPPError hppError) {
        Log.i("INFO", "[TabsActivity] Realex HPP Operation Failed with Error... Error [" + hppError.getMessage() + "], Stack Trace [" + Log.getStackTraceString(hppError.getCause()) + "]");

        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        Log.i("INFO", "Current Fragment [" + currentFragment.toString() + "]");

        try {
            // The lookup matches the exact parameter type HPPError, so a fragment method declared
            // with another parameter type is not found.
            Method hppManagerFailedWithErrorMethod = currentFragment.getClass().getMethod("hppManagerFailedWithError", HPPError.class);
            hppManagerFailedWithErrorMethod.invoke(currentFragment, hppError);
        } catch (Exception e) {
            Log.e("ERROR", "Unable to Find Method [hppManagerFailedWithError]");
        }
    }

    // user cancelled the SDK
    @Override public void hppManagerCancelled() {
        Log.i("INFO", "[TabsActivity] Realex HPP Operation Was Cancelled");

        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        Log.i("INFO", "Current Fragment [" + currentFragment.toString() + "]");

        try {
            // Looked up with no parameters, matching the no-argument listener callback.
            Method hppManagerCancelledMethod = currentFragment.getClass().getMethod("hppManagerCancelled");
            hppManagerCancelledMethod.invoke(currentFragment);
        } catch (Exception e) {
            Log.e("ERROR", "Unable to Find Method [hppManagerCancelled]");
        }
    }



    private void checkAppVersion() {
        Log.i("", "Check App Version");

        // This preferences file keeps the time of the last update prompt across launches.
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Nothing is checked until the app content has loaded; the next onStart tries again.
        boolean appContentLoaded = AppManager.getInstance().appContent != null ? true : false;

        if (appContentLoaded) {
            // The running version is a fixed string here and is repeated in the dialog text below.
            String currentAppVersion = "2.0";
            String latestAppVersion = AppManager.getInstance().appContent.optJSONObject("app").optString("androidVersion");

            // Versions are compared as integers after the dots are removed and both are cut to the
            // shorter length. For example, current 2.0 becomes 20, latest 2.1.3 becomes 213 and
            // then 21, and since 20 < 21 the app counts as outdated.
            currentAppVersion = currentAppVersion.replace(".", "");
            latestAppVersion = latestAppVersion.replace(".", "");

            if (currentAppVersion.length() > latestAppVersion.length()) { currentAppVersion = currentAppVersion.substring(0, latestAppVersion.length()); }
            if (latestAppVersion.length() > currentAppVersion.length()) { latestAppVersion = latestAppVersion.substring(0, currentAppVersion.length()); }

            boolean appVersionOutdated = Integer.valueOf(currentAppVersion) < Integer.valueOf(latestAppVersion) ? true : false;
            String appName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");

            // Defaults to 0 when the user has never been prompted, so the first check always
            // passes the time condition.
            Long tsLong = prefs.getLong("com.valvazo.Autowash.KEY_TIMESTAMP_OF_LAST_UPDATE_PROMPT", 0);
            Long tsLongCurrent = new Date().getTime();

            Log.i("", "Current App Version [" + currentAppVersion + "], Latest App Version [" + latestAppVersion + "], Milliseconds Since Last Prompt [" + (tsLongCurrent - tsLong) + "], Version Outdated [" + appVersionOutdated + "]");

            // 3600000 ms is one hour, so while the app is outdated the prompt appears at most once
            // an hour.
            if (appVersionOutdated && tsLongCurrent - tsLong > 3600000) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("\"" + appName + "\" Is Out of Date");
                alertDialog.setMessage("You are currently running version 2.0 and the latest version is " + AppManager.getInstance().appContent.optJSONObject("app").optString("androidVersion") + ", so your app may not function as expected.\n\nPlease go to the Google Play Store and click the Update button.");
                // Only this OK button opens the store page, after dismissing the dialog; closing
                // the dialog any other way skips it.
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        displayGooglePlayStoreAppPage();
                    }
                });
                alertDialog.show();

                // The timestamp is saved as soon as the dialog is shown, not when OK is tapped, so
                // the hour counts from when the prompt is displayed.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("com.valvazo.Autowash.KEY_TIMESTAMP_OF_LAST_UPDATE_PROMPT", tsLongCurrent);
                editor.commit();
            }
        }
    }

    private void displayGooglePlayStoreAppPage() {
        // Reads the store URL from the app content on each call; the view intent opens it in
        // whatever app handles that URL.
        String googlePlayStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");

        Log.i("", "Display Google Play Store App Page... URL [" + googlePlayStoreUrl + "]");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(googlePlayStoreUrl));
        startActivity(intent);
    }

    /**
     * Rebuilds the whole bar from AppManager's JSON: a Home button, then up to three menu items
     * whose fragment class exists, then More, and finally shows the default fragment. It runs from
     * onCreate and again from the receiver after a location refresh.
     */
    private void refreshView() {
        boolean appContentLoaded = AppManager.getInstance().appContent != null ? true : false;
        boolean menuItemsLoaded = AppManager.getInstance().menuItems != null ? true : false;

        Log.i("", "Tab Activity Refresh View... App Content Loaded [" + appContentLoaded + "], Menu Items Loaded [" + menuItemsLoaded + "]");

        if (appContentLoaded && menuItemsLoaded) {
            // One listener serves every button; the MenuItem stored as each button's tag tells it
            // which feature to open.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override public void onClick(View view) {
                    
                    // getTag() returns the object we assigned (the menu item info)

					selectedTabIndex = ((MenuItem)view.getTag()).getButtonIndex();
                    String featureName = ((MenuItem)view.getTag()).getMenuItemName();
					String featureController = ((MenuItem)view.getTag()).getFragmentId();

                    Log.i("INFO", "Clicked Menu Item [" + selectedTabIndex + "], ID [" + ((MenuItem)view.getTag()).getMenuItemId() + "], Fragment ID [" + featureController + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

					LinearLayout bottomButtonBar = (LinearLayout) findViewById(R.id.bottom_tabs_container);

					// Recolours the bar by comparing each child's position with the clicked
					// button's index. It uses the image at child 0 and the label at child 1, as
					// getMenuButton builds them.
					for (int i = 0; i < bottomButtonBar.getChildCount(); i++) {
						LinearLayout buttonContainerLayout = (LinearLayout) bottomButtonBar.getChildAt(i);
						
						int buttonColor = selectedTabIndex == i ? selectedColor : notSelectedColor;

						ImageView buttonImageView = (ImageView) buttonContainerLayout.getChildAt(0);
						buttonImageView.setColorFilter(buttonColor);
						
						TextView buttonTextView = (TextView) buttonContainerLayout.getChildAt(1);
						buttonTextView.setTextColor(buttonColor);
					}

					// Tab switches always pass no back button and no parameters.
					displayFragment(featureController, featureName, false, null);
				}
			};






			// REMOVE BUTTONS - THIS METHOD IS CALLED AGAIN, SO REMOVE BUTTONS FIRST
			bottomButtonBar.removeAllViews();

            // Running button index: Home takes 0, each menu item considered adds one, and More
            // takes the next value after the loop.
            int menuItemCount = 0;

            String menuItemDefaultFeatureId = AppManager.getInstance().appContent.optJSONObject("styles").optString("defaultFeatureId");

            String menuItemDefaultFeatureControllerId = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeFragmentId");
            // optString gives an empty string for a missing key, so an absent or empty
            // homeFragmentId falls back to Home.
            menuItemDefaultFeatureControllerId = menuItemDefaultFeatureControllerId != null && !menuItemDefaultFeatureControllerId.isEmpty() ? menuItemDefaultFeatureControllerId : "Home";

            // the fragment shown first; the home fragment unless a default feature is configured
            String defaultFragmentId = menuItemDefaultFeatureControllerId;

            JSONArray menuItemsInfo = AppManager.getInstance().menuItems;

            // This first pass only picks the default fragment and tab, over the same first three
            // items as the button loop below. A match sets the tab to its index plus one because
            // Home holds index 0; for example, a match on the second menu item selects tab 2.
            for (int menuItemIndex = 0; menuItemIndex < menuItemsInfo.length() && menuItemIndex < 3; menuItemIndex++) {
                JSONObject menuItemInfo = menuItemsInfo.optJSONObject(menuItemIndex);

                // A Contact item opens the Locations fragment, the same mapping the button loop
                // applies.
                String featureController = menuItemInfo.optString("fragmentId").equals("Contact") ? "Locations" : menuItemInfo.optString("fragmentId");

                String menuItemId = menuItemInfo.optString("id");

                if (menuItemDefaultFeatureId != null && !menuItemDefaultFeatureId.isEmpty()) {
                    if (menuItemDefaultFeatureId.equals(menuItemId)) {
                        defaultFragmentId = featureController;

                        this.selectedTabIndex = menuItemIndex + 1;
                    }
                }
            }



            // A MENU BUTTON FOR THE HOME FRAGMENT (CUSTOM HOME SCREEN)
            boolean appTitleCaps = AppManager.getInstance().appContent.optJSONObject("styles").optString("menuItemTitleAllCaps") != null && "Y".equals(AppManager.getInstance().appContent.optJSONObject("styles").optString("menuItemTitleAllCaps")) ? true : false;
            // Labels are uppercased only when menuItemTitleAllCaps is exactly Y.
            String homeButtonName = appTitleCaps ? "HOME" : "Home";
            // Home has no image URL, so getMenuButton loads a local drawable named after its id.
            MenuItem menuItem = new MenuItem(menuItemCount, "home", homeButtonName, menuItemDefaultFeatureControllerId, null);

            LinearLayout menuItemButton = getMenuButton(menuItem);
            menuItemButton.setTag(menuItem);
            menuItemButton.setOnClickListener(clickListener);
            bottomButtonBar.addView(menuItemButton);



            for (int menuItemIndex = 0; menuItemIndex < menuItemsInfo.length() && menuItemIndex < 3; menuItemIndex++) {
                JSONObject menuItemInfo = menuItemsInfo.optJSONObject(menuItemIndex);

                // Incremented before the class check, so a skipped item still uses up a button
                // index.
                menuItemCount ++;

                Log.i("", "Menu Item... ID [" + menuItemInfo.optString("id") + "], NAME [" + menuItemInfo.optString("featureName") + "], FRAGMENT ID [" + menuItemInfo.optString("fragmentId") + "], IMAGE URL [" + menuItemInfo.optString("imageUrl") + "]");

                String featureController = menuItemInfo.optString("fragmentId").equals("Contact") ? "Locations" : menuItemInfo.optString("fragmentId");


                // USE THE FRAGMENT FOR THE CONFIGURED PAYMENT PROCESSOR
                if (featureController.equals("Balance") || featureController.equals("GiftCard") || featureController.equals("NayaxMachines")) {
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
                        featureController = featureController + "Stripe";
                    }
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
                        featureController = featureController + "Realex";
                    }
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
                        featureController = featureController + "Moneris";
                    }
                }


                // SKIP MENU ITEMS WHOSE FRAGMENT CLASS DOES NOT EXIST
                String classNameForController = this.getPackageName() + ".fragments." + featureController + "Fragment";
                try {
                    Class.forName(classNameForController);
                } catch (Exception e) {
                    Log.e("ERROR", "-----------------------\nMissing Fragment Class [" + classNameForController + "]\n-----------------------");
                    continue;
                }


                menuItem = new MenuItem(menuItemCount, menuItemInfo.optString("id"), menuItemInfo.optString("featureName"), featureController, menuItemInfo.optString("imageUrl"));

                menuItemButton = getMenuButton(menuItem);
                menuItemButton.setTag(menuItem);
                menuItemButton.setOnClickListener(clickListener);
                bottomButtonBar.addView(menuItemButton);
            }



            // A MENU BUTTON FOR THE MORE SCREEN
            menuItemCount ++;
            String ourMenuTabName = appTitleCaps ? "MORE" : "More";
            // More uses the fixed More fragment and, like Home, a local drawable named after its
            // id.
            menuItem = new MenuItem(menuItemCount, "more", ourMenuTabName, "More", null);

            menuItemButton = getMenuButton(menuItem);
            menuItemButton.setTag(menuItem);
            menuItemButton.setOnClickListener(clickListener);
            bottomButtonBar.addView(menuItemButton);



            // SET THE DEFAULT FRAGMENT TO display
            displayFragment(defaultFragmentId, "", false, null);
        } else {
            // Without both JSON payloads no bar is built, and LoadingActivity is started instead.
            Intent loadingActivityIntent = new Intent(this, LoadingActivity.class);
            startActivity(loadingActivityIntent);
        }
    }

    /**
     * Lets callers mark a tab by menu item id. Buttons are scanned in bar order and the matching
     * one is selected. If the scan reaches More without a match, More is selected instead; for
     * example, an id not in the bar highlights More. selectedTabIndex records the chosen button's
     * child position.
     */
    public void highlightSelectedTab(String selectedMenuItemId) {
        Log.i("INFO", "Highlight Selected Tab... Menu Item ID [" + selectedMenuItemId + "]");

        boolean matchingFragmentIdFound = false;

        for (int i = 0; i < bottomButtonBar.getChildCount(); i++) {
            LinearLayout buttonContainerLayout = (LinearLayout)bottomButtonBar.getChildAt(i);
            // Relies on every child having a MenuItem tag, which refreshView sets on each button
            // it adds.
            String menuItemId = ((MenuItem)buttonContainerLayout.getTag()).getMenuItemId();

            int buttonColor = notSelectedColor;

            if (selectedMenuItemId.equals(menuItemId) || (matchingFragmentIdFound == false && menuItemId.equals("more"))) {
                this.selectedTabIndex = i;
                buttonColor = selectedColor;
                matchingFragmentIdFound = true;
            }

            ImageView buttonImageView = (ImageView)buttonContainerLayout.getChildAt(0);
            buttonImageView.setColorFilter(buttonColor);

            TextView buttonTextView = (TextView) buttonContainerLayout.getChildAt(1);
            buttonTextView.setTextColor(buttonColor);
        }
    }

    /**
     * Replaces the container's fragment with a new instance of the class named after fragmentId,
     * passing the title, the back button flag and the parameter map in its arguments.
     */
    public void displayFragment(String fragmentId, String menuItemTitle, boolean includeBackButton, HashMap paramsMap) {
        Log.i("INFO", "Display Fragment [" + fragmentId + "], Title [" + menuItemTitle + "], Include Back Button [" + includeBackButton + "]");

        // Ids ending in FullScreen hide the tab bar and its separator; any other id shows them
        // again.
        int visibilityForBottomTabBar = fragmentId.endsWith("FullScreen") ? View.GONE : View.VISIBLE;

        separatorLine.setVisibility(visibilityForBottomTabBar);
        bottomButtonBar.setVisibility(visibilityForBottomTabBar);






        // USE THE FRAGMENT FOR THE CONFIGURED PAYMENT PROCESSOR
        if (fragmentId.equals("Balance") || fragmentId.equals("GiftCard") || fragmentId.equals("NayaxMachines")) {
            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
                fragmentId = fragmentId + "Stripe";
            }
            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
                fragmentId = fragmentId + "Realex";
            }
            if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
                fragmentId = fragmentId + "Moneris";
            }
        }


        // For example, Balance becomes Balance plus the processor's suffix, and the class name is
        // that id followed by Fragment under the fragments package.
        String classNameForController = this.getPackageName() + ".fragments." + fragmentId + "Fragment";
        try {
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_ID", fragmentId);
            bundle.putString("MENU_ITEM_TITLE", menuItemTitle);
            bundle.putBoolean("INCLUDE_BACK_BUTTON", includeBackButton);
            bundle.putSerializable("BUNDLE_PARAMETERS_MAP", paramsMap);

            Class<?> c = Class.forName(classNameForController);
            // newInstance needs a public no-argument constructor. A missing class or constructor,
            // or a class that is not a Fragment, lands in the catch block and the current fragment
            // stays on screen.
            Fragment newFragment = (Fragment)c.newInstance();
            newFragment.setArguments(bundle);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // The transaction is not added to the back stack, so Back does not return to the
            // previous fragment.
            transaction.replace(R.id.fragment_container, newFragment);
            transaction.commit();
        } catch (Exception e) {
            Log.e("ERROR", "Error Creating Class Instance for [" + menuItemTitle + "], Error [" + e.getLocalizedMessage() + "], Class Name [" + classNameForController + "]");
        }

    }

    /**
     * Builds one tab as a vertical layout with the icon at child 0 and the label at child 1, an
     * order the click listener and highlightSelectedTab depend on. The tint is the selected colour
     * only when the item's index equals selectedTabIndex at build time.
     */
    public LinearLayout getMenuButton(MenuItem menuItem) {
        int buttonColor = menuItem.getButtonIndex() == this.selectedTabIndex ? selectedColor : notSelectedColor;

        int horizontalPaddingPixels = AppManager.getInstance().getPixelValueFromDpValue(3);
        int verticalPaddingPixels = AppManager.getInstance().getPixelValueFromDpValue(4);

        int imageWidthHeightPixels = AppManager.getInstance().getPixelValueFromDpValue(30);

        LinearLayout menuButtonLayout = new LinearLayout(this);

        menuButtonLayout.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 splits the bar's width equally among the buttons.
        menuButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        menuButtonLayout.setBackgroundColor(Color.argb(204, 230, 230, 230)); // 204 = 20% TRANSPARENT
        menuButtonLayout.setPadding(horizontalPaddingPixels, (verticalPaddingPixels * 2), horizontalPaddingPixels, verticalPaddingPixels);
        menuButtonLayout.setClickable(true);
        menuButtonLayout.setGravity(Gravity.CENTER_HORIZONTAL);


        ImageView imageView = new ImageView(this);

        // No URL, or a URL without http, means a local drawable named after the menu item id.
        // getIdentifier returns 0 when no such drawable exists, which leaves the icon empty.
        if (menuItem.getImageUrl() == null || menuItem.getImageUrl().indexOf("http") < 0) {  // LOCAL IMAGE...
            int menuItemImageId = this.getResources().getIdentifier(menuItem.getMenuItemId(), "drawable", this.getPackageName());
            if (menuItemImageId != 0) {
                imageView.setImageResource(menuItemImageId);
            }
        } else {  // IMAGE URL...
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Picasso loads the remote image asynchronously, so the icon appears after the
            // download; the colour filter set below still tints it.
            Picasso.with(this).load(menuItem.getImageUrl()).into(imageView);
        }

        imageView.setColorFilter(buttonColor);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(imageWidthHeightPixels, imageWidthHeightPixels, 3));


        TextView textView = new TextView(this);

        textView.setText(menuItem.getMenuItemName());
        textView.setPadding(0, verticalPaddingPixels, 0, 0);
        textView.setAllCaps(false);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        textView.setTextSize(11);
        // Long labels stay on one line and end with an ellipsis.
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(buttonColor);
        textView.setBackgroundColor(0);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));


        menuButtonLayout.addView(imageView);
        menuButtonLayout.addView(textView);

        return menuButtonLayout;
    }



    /**
     * Immutable description of one tab, attached as the tag of its button so listeners can read
     * which feature it opens.
     */
    public class MenuItem {
        /**
         * Position value compared with selectedTabIndex when colouring the button.
         */
        private int buttonIndex;
        private String imageUrl;
        private String menuItemId, menuItemName, fragmentId;

        public MenuItem(int buttonIndex, String menuItemId, String menuItemName, String fragmentId, String imageUrl) {
            this.buttonIndex = buttonIndex;
            this.menuItemId = menuItemId;
            this.menuItemName = menuItemName;
            this.fragmentId = fragmentId;
            this.imageUrl = imageUrl;
        }

        public int getButtonIndex() {
            return buttonIndex;
        }

        public String getMenuItemId() {
            return menuItemId;
        }

        public String getMenuItemName() {
            return menuItemName;
        }

        public String getFragmentId() {
            return fragmentId;
        }

        public String getImageUrl() {
            return imageUrl;
        }

    }


    public class TabsActivityReceiver extends BroadcastReceiver {
        /**
         * Held so onReceive can call the activity's private refreshView; the two flags record
         * which payload of the current location refresh has arrived.
         */
        private TabsActivity activity = null;
        private boolean menuItemsRefreshed = false;
        private boolean appContentRefreshed = false;

        public TabsActivityReceiver(TabsActivity parentActivity) {
            this.activity = parentActivity;
        }

        @Override public void onReceive(Context context, Intent intent) {
            Log.i("", "TabsActivityReceiver Got Intent Action [" + intent.getAction() + "], Source [" + intent.getExtras().getString("com.valvazo.Autowash.SOURCE") + "]");

            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_MENU_ITEMS_RECEIVED") || intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // The view is rebuilt once both answers of the updated-location refresh are in,
                // whichever comes last; other sources of these actions are ignored.
                if (intent.getExtras().getString("com.valvazo.Autowash.SOURCE").equals("com.valvazo.Autowash.SOURCE_UPDATED_LOCATION_REFRESH")) {
                    // Any action other than the menu items one must be app content here, because
                    // the outer check admits only those two.
                    if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_MENU_ITEMS_RECEIVED")) menuItemsRefreshed = true;
                    else appContentRefreshed = true;
                    if (menuItemsRefreshed && appContentRefreshed) {
                        // Both flags are cleared before the rebuild, so the next pair of refresh
                        // payloads triggers another one; a repeated payload of one kind only sets
                        // its flag again.
                        menuItemsRefreshed = appContentRefreshed = false;
                        this.activity.refreshView();
                    }
                }
            }
        }
    }
}
