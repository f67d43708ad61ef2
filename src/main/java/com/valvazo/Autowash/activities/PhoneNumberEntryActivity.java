package com.valvazo.Autowash.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class PhoneNumberEntryActivity extends BaseActivity {

    ImageView countryFlag;
    TextView phoneCountryCode;
    EditText phoneNumber;
    TextView phoneNumberFormatted;
    Button nextButton;
    /**
     * Field initializers run when the activity is constructed, before onCreate, so AppManager must
     * already hold app content with an "app" object by then. An empty countryCode falls back to
     * "us".
     */
    String selectedCountryCode = (AppManager.getInstance().appContent.optJSONObject("app").optString("countryCode").isEmpty() ? "us" : AppManager.getInstance().appContent.optJSONObject("app").optString("countryCode") );
    /**
     * An empty phoneCountryCode falls back to "+1".
     */
    String selectedPhoneCountryCode = (AppManager.getInstance().appContent.optJSONObject("app").optString("phoneCountryCode").isEmpty() ? "+1" : AppManager.getInstance().appContent.optJSONObject("app").optString("phoneCountryCode") );
    /**
     * Number of characters the Next check requires, unless an intent extra supplies a nonzero
     * length.
     */
    int selectedPhoneNumberLength = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number_entry);

        Log.i("", "Inside PhoneNumberEntryActivity onCreate...");

        // Set background color using app setting
        RelativeLayout viewContainer = (RelativeLayout) findViewById(R.id.activity_phone_number_entry);
        viewContainer.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);


        // Get Country Code, Phone Number Country Code and Phone Number Length if passed as parameters -- otherwise defaulted in properties above
        selectedCountryCode = (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("com.valvazo.Autowash.KEY_SELECTED_COUNTRY_CODE") != null ? getIntent().getExtras().getString("com.valvazo.Autowash.KEY_SELECTED_COUNTRY_CODE") : selectedCountryCode);
        selectedPhoneCountryCode = (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("com.valvazo.Autowash.KEY_SELECTED_PHONE_NUMBER_COUNTRY_CODE") != null ? getIntent().getExtras().getString("com.valvazo.Autowash.KEY_SELECTED_PHONE_NUMBER_COUNTRY_CODE") : selectedPhoneCountryCode);
        // getInt returns 0 for a missing key, so 0 is treated as "not passed" and the current
        // length is kept. A length of 0 can therefore never be selected this way.
        selectedPhoneNumberLength = (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getInt("com.valvazo.Autowash.KEY_SELECTED_PHONE_NUMBER_LENGTH") != 0 ? getIntent().getExtras().getInt("com.valvazo.Autowash.KEY_SELECTED_PHONE_NUMBER_LENGTH") : selectedPhoneNumberLength);


        // Get input/text/etc. views
        countryFlag = (ImageView) findViewById(R.id.img_country_flag);
        phoneCountryCode = (TextView) findViewById(R.id.text_phone_number_country_code);
        phoneNumber = (EditText) findViewById(R.id.input_phone_number);
        phoneNumberFormatted = (TextView) findViewById(R.id.text_phone_number_formatted);
        nextButton = (Button) findViewById(R.id.button_next);


        // Bring up the keyboard so the user knows to enter their phone number
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is only a request, and the system may decline to show the keyboard.
        inputMethodManager.showSoftInput(phoneNumber, InputMethodManager.SHOW_IMPLICIT);
        phoneNumber.requestFocus();


        // Handle updates to the phone number input field
        phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The formatted result goes to a separate TextView while the input keeps the raw
                // text. Writing it back into phoneNumber would fire this watcher again.
                String sPhoneNumberFormatted = getFormattedPhoneNumber();
                phoneNumberFormatted.setText(sPhoneNumberFormatted);
            }
        });



        // On-Click listeners for handling user interaction
        countryFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Tapped Country Flag");
                displayCountryCodes();
            }
        });

        phoneCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Tapped Phone Country Code");
                displayCountryCodes();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Separators typed by the user, such as "-" or spaces inside the number, are
                // removed before the length is counted.
                String sPhoneNumber = getUnformattedPhoneNumber();

                Log.i("INFO", "Pressed NEXT... Selected Country Code [" + selectedCountryCode + "], Selected Phone Country Code [" + selectedPhoneCountryCode + "], Phone Number [" + sPhoneNumber + "]");

                // Validate user has the expected number of digits in their phone number
                if (sPhoneNumber.length() == selectedPhoneNumberLength) {
                    sendSmsVerificationCode();
                } else { // Wrong number of digits
                    handleSendSmsError("Oops!", "Please double check the length of your phone number before clicking Next.");
                }
            }
        });


        // Refresh the view components (flag, phone country/dialing code)
        refreshView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("INFO", "Inside PhoneNumberEntryActivity onStart...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO", "Inside PhoneNumberEntryActivity onResume...");
    }

    @Override
    protected void onStop() {
        Log.i("INFO", "Inside PhoneNumberEntryActivity onStop...");
        super.onStop();
    }

    private void refreshView() {
        Log.i("INFO", "Refresh View");

        // Display the new country flag
        String sFlagImageFile = "flag_" + selectedCountryCode; // Flag drawables are named with the flag_ prefix
        // getIdentifier returns 0 when no drawable of that name exists. For "us" it looks up
        // "flag_us".
        int imageResourceId = getResources().getIdentifier(sFlagImageFile, "drawable", getPackageName());
        countryFlag.setImageResource(imageResourceId);

        // Display the new country code
        phoneCountryCode.setText(selectedPhoneCountryCode);
    }

    /**
     * Builds the display text from the digits left after stripping separators. For countries
     * without a rule, and for lengths outside a rule's ranges, the trimmed text is returned as
     * typed. Example for "us": "5551234567" -> "(555) 123-4567".
     */
    private String getFormattedPhoneNumber() {
        // Just pass through if no formatting implemented yet
        String sPhoneNumberFormatted = phoneNumber.getText().toString().trim();

        // Unformat the current number so we start clean
        String sPhoneNumber = getUnformattedPhoneNumber();

        // Apply Country/Regions-specific formatting rules

        // US/Canada Format: XXX-XXX-XXXX -- apply the following rules:
        //  1-3 digits: (XXX), 4-6 digits: (XXX) XXX, 7 digits or more: (XXX) XXX-XXXX
        if (selectedCountryCode.equals("us") || selectedCountryCode.equals("ca")) {

            // Examples: "55" -> "(55)", "55512" -> "(555) 12".
            if (sPhoneNumber.length() >= 1 && sPhoneNumber.length() <= 3) {
                sPhoneNumberFormatted = "(" + sPhoneNumber + ")";
            }
            else if (sPhoneNumber.length() >= 4 && sPhoneNumber.length() <= 6) {
                sPhoneNumberFormatted = "(" + sPhoneNumber.substring(0, 3) + ") " + sPhoneNumber.substring(3);
            }
            else if (sPhoneNumber.length() >= 7) {
                // Digits past the tenth stay in the last group, e.g. "555123456789" -> "(555)
                // 123-456789".
                sPhoneNumberFormatted = "(" + sPhoneNumber.substring(0, 3) + ") " + sPhoneNumber.substring(3, 6) + "-" + sPhoneNumber.substring(6);
            }
        }
        // Australia Format: (0415) XXX XXX
        else if (selectedCountryCode.equals("au")) {

            // Probably not realistic, but implement rules like the US
            if (sPhoneNumber.length() >= 2 && sPhoneNumber.length() <= 5) {
                sPhoneNumberFormatted = sPhoneNumber.substring(0, 1) + " " + sPhoneNumber.substring(1);
            }
            else if (sPhoneNumber.length() >= 6) {
                sPhoneNumberFormatted = sPhoneNumber.substring(0, 1) + " " + sPhoneNumber.substring(1, 4) + " " + sPhoneNumber.substring(4);
            }
        }
        // UK Format: 01632 X XXXX or 07700 XXXXXX
        else if (selectedCountryCode.equals("gb")) {
            // Fewer than five digits are left as typed. Example: "07700900" -> "0770 0900".
            if (sPhoneNumber.length() >= 5) {
                sPhoneNumberFormatted = sPhoneNumber.substring(0, 4) + " " + sPhoneNumber.substring(4);
            }
        }
        // Ireland Format: X XXX XXXX or XX XXX XXXX
        else if (selectedCountryCode.equals("ie")) {

            // Probably not realistic, but implement rules like US
            if (sPhoneNumber.length() >= 3 && sPhoneNumber.length() <= 5) {
                sPhoneNumberFormatted = sPhoneNumber.substring(0, 2) + " " + sPhoneNumber.substring(2);
            }
            else if (sPhoneNumber.length() >= 6) {
                sPhoneNumberFormatted = sPhoneNumber.substring(0, 2) + " " + sPhoneNumber.substring(2, 5) + " " + sPhoneNumber.substring(5);
            }
        }
        // TODO -- Phone Formatting for remaining countries (code above contains just a start)

        Log.i("INFO", "Get Formatted Number... Unformatted [" + sPhoneNumber + "], Formatted [" + sPhoneNumberFormatted + "]");
        return sPhoneNumberFormatted;
    }

    /**
     * Only "(", ")", "-", "+" and spaces are removed. Any other character stays and is treated
     * like a digit by the formatting rules.
     */
    private String getUnformattedPhoneNumber() {
        // Strip characters used for formatting
        String sPhoneNumberUnformatted =  phoneNumber.getText().toString().trim().replace("(", "").replace(")", "").replace("-", "").replace("+", "").replace(" ", "");
        return sPhoneNumberUnformatted;
    }

    /**
     * Sends the current selection under the same three keys that onCreate reads back.
     */
    private void displayCountryCodes() {
        Log.i("INFO", "Display Country Codes");

        // Launch the Phone Number Country Codes Activity passing through the selected country and phone country code parameters
        Intent countryIntent = new Intent(this, PhoneNumberCountryCodesActivity.class);
        countryIntent.putExtra("com.valvazo.Autowash.KEY_SELECTED_COUNTRY_CODE", selectedCountryCode);
        countryIntent.putExtra("com.valvazo.Autowash.KEY_SELECTED_PHONE_NUMBER_COUNTRY_CODE", selectedPhoneCountryCode);
        countryIntent.putExtra("com.valvazo.Autowash.KEY_SELECTED_PHONE_NUMBER_LENGTH", selectedPhoneNumberLength);
        startActivity(countryIntent);
    }

    private void displaySmsVerificationView() {
        Log.i("INFO", "Display SMS Verification View");

        // Launch the Phone Verify Activity passing through the user's phone number with country code
        Intent smsVerifyIntent = new Intent(this, PhoneNumberVerifyActivity.class);
        // Built from the field text with surrounding whitespace and separators stripped. For
        // example, "+1" and "5551234567" give "+15551234567". PhoneNumberVerifyActivity posts this
        // string as "phone".
        smsVerifyIntent.putExtra("com.valvazo.Autowash.KEY_USER_PHONE_NUMBER", selectedPhoneCountryCode + getUnformattedPhoneNumber());
        startActivity(smsVerifyIntent);
    }

    /**
     * Shows a dialog whose only button dismisses it and changes no other state.
     */
    private void handleSendSmsError(String errorTitle, String errorMessage) {
        Log.i("INFO", "Handle Send SMS Error... Title [" + errorTitle + "], Message [" + errorMessage + "]");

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

    /**
     * Called from Next only after the length check passes. Next stays disabled until one of the
     * two listeners runs, and both listeners enable it again.
     */
    public void sendSmsVerificationCode() {

        // Get information needed to send SMS message with code
        String sPhoneNumber = getUnformattedPhoneNumber();

        Log.i("INFO", "Send SMS Verification Code... Phone Number [" + sPhoneNumber + "]");

        // Disable the button until we receive a web service notification that the SMS code is sent so user can't keep trying to resend
        nextButton.setEnabled(false);

        // Get the Device Id
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Empty string when no device id has been stored yet.
        String deviceId = sharedPreferences.getString("com.valvazo.Autowash.KEY_DEVICE_ID", "");

        // Invoke web service to send the SMS message with the generated verification code
        String webServiceUrl = "https://www.onboarding-service.example/ws/mobile/smscodesend.php";
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("deviceid", deviceId);
        // The posted number is the country code plus the stripped digits, e.g. "+1" +
        // "5551234567".
        postParameters.put("phone", selectedPhoneCountryCode + sPhoneNumber);

        // Invoke the web service through Volley
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Send SMS Verification Code) = [" + response.toString() + "]");

                // Re-enabled before parsing, so every outcome, including a malformed response,
                // leaves Next usable.
                nextButton.setEnabled(true);

                // getBoolean throws when "error" is missing or not a boolean. getString throws
                // when "error" is true but "errorMessage" is missing. Both cases end in the
                // generic message below.
                try {
                    // Web service returns "error" flag and optional "errorMessage"
                    boolean error = response.getBoolean("error");

                    if (error) {
                        String sErrorMessage = response.getString("errorMessage");
                        handleSendSmsError("Oops!", sErrorMessage);
                    }
                    else {
                        // Launch phone verification view, the code was sent via SMS to the user's mobile phone
                        displaySmsVerificationView();
                    }
                }
                catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Send SMS Verification Code)... Message [" + exception.getMessage() + "]");
                    handleSendSmsError("Oops!", "An error occurred sending your phone verification code, please try again or contact our support team.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Send SMS Verification Code)... Error Message [" + error.getMessage() + "]");

                // Enable the button
                nextButton.setEnabled(true);

                // Present user with this message if not connecting to web service successfully
                handleSendSmsError("Oops!", "An error occurred sending your phone verification code, please try again or contact our support team.");
            }
        };

        // With a non-null JSON body and no explicit method, Volley sends a POST. Volley delivers
        // the listeners on the main thread, so they can update views directly.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        // Keeps Volley from answering this request with a cached response.
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

}
