package com.valvazo.Autowash.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second onboarding step. It posts the SMS code together with the phone number passed in from
 * PhoneNumberEntryActivity and, on success, stores the number and picks the next screen.
 */
public class PhoneNumberVerifyActivity extends BaseActivity {

    EditText verificationCode;
    Button verifyButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number_verify);

        Log.i("", "Inside PhoneNumberVerifyActivity onCreate...");


        // Set background color using app setting
        RelativeLayout viewContainer = (RelativeLayout) findViewById(R.id.activity_phone_number_verify);
        viewContainer.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);


        // Bring up the keyboard so the user knows to enter their verification code
        verificationCode = (EditText) findViewById(R.id.input_phone_number_verification_code);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(verificationCode, InputMethodManager.SHOW_IMPLICIT);
        verificationCode.requestFocus();


        // On-Click listeners for handling user interaction
        verifyButton = (Button) findViewById(R.id.button_verify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sVerificationCode = verificationCode.getText().toString().trim();

                Log.i("INFO", "Pressed VERIFY... Verification Code Length [" + sVerificationCode.length() + "]");

                // Validate the verification code has 6 digits
                if (sVerificationCode.length() == 6) {
                    verifySmsCode();
                } else { // Wrong number of digits
                    displayError("Oops!", "Please double check the code you received before attempting to verify it.");
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("INFO", "Inside PhoneNumberVerifyActivity onStart...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO", "Inside PhoneNumberVerifyActivity onResume...");
    }

    @Override
    protected void onStop() {
        Log.i("INFO", "Inside PhoneNumberVerifyActivity onStop...");
        super.onStop();
    }

    private void displayError(String errorTitle, String errorMessage) {
        Log.i("INFO", "Display Error... Title [" + errorTitle + "], Message [" + errorMessage + "]");

        // Display alert dialog
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(errorTitle);
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void processSuccessfulVerification() {
        Log.i("INFO", "Process Successful Verification");

        // Phone number passed in from the phone number entry view
        String sPhoneNumber = getIntent().getExtras().getString("com.valvazo.Autowash.KEY_USER_PHONE_NUMBER");

        // Store the phone number inside Shared Preferences in case we need to refer to it later on
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.valvazo.Autowash.KEY_USER_PHONE_NUMBER", sPhoneNumber);
        // commit writes synchronously, so the stored number is in place before the next activity
        // starts.
        editor.commit();

        // Choose the next view based on the number of service locations and the style setting
        int locationCount = AppManager.getInstance().appContent.optJSONArray("locations").length();

        Log.i("INFO", "Location Count [" + locationCount + "]");

        if (locationCount > 1) { // Process through Favorite Location

            // Launch Favorite Location Activity
            Intent favoriteLocationIntent = new Intent(this, FavoriteLocationActivity.class);
            startActivity(favoriteLocationIntent);
        }
        else {
            // Check if skipping location permission requests
            String skipLocationPermissionView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipLocationPermissionView");
            // Only the exact value "Y" skips the permission screen. A missing setting reads as ""
            // and leads to LocationRequestActivity.
            if ("Y".equals(skipLocationPermissionView)) { // Skip location permissions request and launch main activity
                // Launch the TabsActivity as the next page in the app

                // Store onboarding complete in Shared Preferences
                editor.putBoolean("com.valvazo.Autowash.KEY_USER_COMPLETED_ONBOARDING", true);
                editor.commit();

                // Launch Tabs Activity to start interaction with app
                Intent tabsIntent = new Intent(this, TabsActivity.class);
                startActivity(tabsIntent);
            }
            else { // Launch location permissions request

                // Launch the Location Request Activity
                Intent locationRequestIntent = new Intent(this, LocationRequestActivity.class);
                startActivity(locationRequestIntent);
            }
        }
    }

    /**
     * Called from Verify only after the 6-character check passes. The button stays disabled until
     * one of the two listeners enables it again.
     */
    public void verifySmsCode() {

        // Get information needed to verify the SMS code
        String sVerificationCode = verificationCode.getText().toString().trim();
        String sPhoneNumber = getIntent().getExtras().getString("com.valvazo.Autowash.KEY_USER_PHONE_NUMBER");

        Log.i("INFO", "Verify SMS Code... Code Length [" + sVerificationCode.length() + "]");

        // Disable the button until we receive a web service response
        verifyButton.setEnabled(false);

        // Get the Device Id
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Empty string when no device id has been stored yet.
        String deviceId = sharedPreferences.getString("com.valvazo.Autowash.KEY_DEVICE_ID", "");

        // Invoke web service to verify the inputted SMS code
        String webServiceUrl = "https://www.onboarding-service.example/ws/mobile/smscodeverify.php";
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("deviceid", deviceId);
        postParameters.put("phone", sPhoneNumber);
        postParameters.put("code", sVerificationCode);

        // Invoke the web service through Volley
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Verify SMS Code) = [" + response.toString() + "]");

                // Re-enabled before parsing, so every outcome, including a malformed response,
                // leaves Verify usable.
                verifyButton.setEnabled(true);

                // A missing "error" flag, or a missing "errorMessage" when the flag is true,
                // throws and ends in the generic message below.
                try {
                    // Web service returns "error" flag and optional "errorMessage"
                    boolean error = response.getBoolean("error");

                    if (error) {
                        String sErrorMessage = response.getString("errorMessage");
                        displayError("Oops!", sErrorMessage);
                    }
                    else {
                        processSuccessfulVerification();
                    }
                }
                catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Verify SMS Code)... Message [" + exception.getMessage() + "]");
                    displayError("Oops!", "An error occurred verifying your code, please try again or contact our support team.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Verify SMS Code)... Error Message [" + error.getMessage() + "]");

                // Enable the button
                verifyButton.setEnabled(true);

                // Present user with this message if not connecting to web service successfully
                displayError("Oops!", "An error occurred verifying your code, please try again or contact our support team.");
            }
        };

        // With a non-null JSON body Volley sends a POST, and responses are delivered on the main
        // thread.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        // Keeps Volley from answering this request with a cached response.
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

}
