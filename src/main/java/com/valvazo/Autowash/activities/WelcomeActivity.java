/*
 * Shows the onboarding welcome screen using the app content JSON held in the AppManager singleton,
 * and sends the "get started" press to the next onboarding step. That singleton can be empty after
 * the activity is recreated. So onSaveInstanceState writes its content and menu JSON into the
 * bundle as strings, and onCreate parses them back before any view reads the content. onCreate
 * then fills in the icon and app name. Once the first layout pass has measured the root view, it
 * sizes the icon. getStartedButtonPressed picks the next activity from flags and the location
 * count in the same JSON.
 */
package com.valvazo.Autowash.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.Constants;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {

    ImageView appIcon;
    TextView appName;
    TextView welcomeGreetingLine1;
    TextView welcomeGreetingLine2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        Log.i("", "Inside WelcomeActivity onCreate...savedInstanceState is null [" + (savedInstanceState == null) + "]");


        // A bundle exists only when the activity is being recreated. Each field is restored only
        // if the singleton no longer holds it, so live data already present wins over the saved
        // copy.
        if (savedInstanceState != null) {
            try {

                Log.i("INFO", "AppManager.appContent null [" + (AppManager.getInstance().appContent == null) + "], JSON_APP_CONTENT null [" + (savedInstanceState.getString("JSON_APP_CONTENT") == null) + "]");
                Log.i("INFO", "AppManager.menuItems null [" + (AppManager.getInstance().menuItems == null) + "], JSON_MENU_ITEMS null [" + (savedInstanceState.getString("JSON_MENU_ITEMS") == null) + "]");


                if (AppManager.getInstance().appContent == null && savedInstanceState.getString("JSON_APP_CONTENT") != null) {
                    AppManager.getInstance().appContent = new JSONObject(savedInstanceState.getString("JSON_APP_CONTENT"));
                }

                if (AppManager.getInstance().menuItems == null && savedInstanceState.getString("JSON_MENU_ITEMS") != null) {
                    AppManager.getInstance().menuItems = new JSONArray(savedInstanceState.getString("JSON_MENU_ITEMS"));
                }

            }
            catch (JSONException e) {
                // A malformed saved string is only logged. A field parsed before the failure keeps
                // its new value, and the other stays as it was.
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        }


        RelativeLayout viewContainer = (RelativeLayout) findViewById(R.id.activity_welcome);
        viewContainer.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        String appIconUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("appIconImageUrl");

        appIcon = (ImageView) findViewById(R.id.img_appicon);
        appIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Corners are rounded to 50dp with an 8dp white border. oval(false) keeps the shape a
        // rounded rectangle rather than an ellipse.
        Transformation transformation = new RoundedTransformationBuilder()
                .borderColor(Color.WHITE)
                .borderWidthDp(8)
                .cornerRadiusDp(50)
                .oval(false)
                .build();

        Picasso
                .with(this)
                .load(appIconUrl)
                .transform(transformation)
                .into(appIcon);


        String appName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");

        this.appName = (TextView) findViewById(R.id.text_appname);
        this.appName.setText(appName);

        welcomeGreetingLine1 = (TextView) findViewById(R.id.text_welcome_greeting_line_1);
        welcomeGreetingLine2 = (TextView) findViewById(R.id.text_welcome_greeting_line_2);


        welcomeGreetingLine1.setText("Ready to experience the");
        welcomeGreetingLine2.setText("future of car washing?");



        // This is the same root view as viewContainer. It is final so the anonymous listener can
        // reach it.
        final RelativeLayout contentContainer = (RelativeLayout) findViewById(R.id.activity_welcome);
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Sizes are only known after layout, which is why this runs in a global layout
                // callback. For example, a 1080px-wide container gives 1080 * 0.4 = 432 after the
                // int cast, and the icon becomes 432x432.
                int imageWidth = (int)(contentContainer.getWidth() * 0.4);
                int imageHeight = imageWidth;

                Log.i("INFO", "Setting Image Dimensions... Width [" + imageWidth + "], Height [" + imageHeight + "]... Parent Width [" + contentContainer.getWidth() + "], Height [" + contentContainer.getHeight() + "]");

                appIcon.getLayoutParams().width = imageWidth;
                appIcon.getLayoutParams().height = imageHeight;
                appIcon.requestLayout();

                // Removing the listener makes the resize run once. Otherwise the requestLayout
                // above would trigger another layout pass that calls this again.
                contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });



    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("INFO", "Inside WelcomeActivity onSaveInstanceState...");

        // Each JSON value is stored as its string form under the keys onCreate reads. A null field
        // is skipped, so the bundle simply lacks that key.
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
        Log.i("INFO", "Inside WelcomeActivity onRestoreInstanceState...");
    }


    /**
     * Picks the next screen in this order: phone number entry when includeSmsVerification is "Y";
     * else favorite location choice when there is more than one location; else straight to the
     * tabs when skipLocationPermissionView is "Y"; otherwise the location permission request.
     */
    public void getStartedButtonPressed(View view) {

        Log.i("INFO", "Pressed GET STARTED!");
        view.playSoundEffect(AudioManager.FX_KEY_CLICK);


        String sIncludeSmsVerification = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeSmsVerification");

        // optString returns an empty string for a missing key. So an absent flag, or any value
        // other than exactly "Y", falls through to the location checks.
        if (!sIncludeSmsVerification.isEmpty() && sIncludeSmsVerification.equals("Y")) {
            Intent phoneNumberIntent = new Intent(this, PhoneNumberEntryActivity.class);
            startActivity(phoneNumberIntent);
        }
        else {

            int locationCount = AppManager.getInstance().appContent.optJSONArray("locations").length();
            Log.i("INFO", "Location Count [" + locationCount + "]");

            // With zero or one location there is nothing to choose. The flow goes on to the
            // permission step or skips it.
            if (locationCount > 1) {

                Intent favoriteLocationIntent = new Intent(this, FavoriteLocationActivity.class);
                startActivity(favoriteLocationIntent);
            }
            else {
                String skipLocationPermissionView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipLocationPermissionView");

                if ("Y".equals(skipLocationPermissionView)) {

                    // commit writes synchronously, so the completed-onboarding flag is stored
                    // before TabsActivity starts. Only this branch of the method sets the flag.
                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("com.valvazo.Autowash.KEY_USER_COMPLETED_ONBOARDING", true);
                    editor.commit();

                    Intent tabsIntent = new Intent(WelcomeActivity.this, TabsActivity.class);
                    startActivity(tabsIntent);
                }
                else {

                    Intent locationRequestIntent = new Intent(this, LocationRequestActivity.class);
                    startActivity(locationRequestIntent);
                }
            }
        }
    }

}
