package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen. Which rows are shown depends on the logged-in flag in shared preferences and on
 * the loaded app content. refreshView applies that state again each time it runs, so it is called
 * both when the view is created and after signing out.
 */
public class SettingsFragment extends Fragment {
    // context
    Context context;

    // frame layout
    FrameLayout frameLayout;

    // account header container
    RelativeLayout accountHeaderContainer;

    // account header text views
    TextView firstName;
    TextView emailAddress;

    // row account sign up or sign in
    RelativeLayout rowSignUpSignIn;

    // row account phone number
    RelativeLayout rowPhoneNumber;
    TextView phoneNumber;

    // row update card
    RelativeLayout rowUpdateCard;

    // row change password
    RelativeLayout rowChangePassword;

    // row push notifications
    Switch pushNotificationsSwitch;

    // row text messages
    RelativeLayout rowTextMessages;
    Switch textMessagesSwitch;

    // row contact support
    RelativeLayout rowContactSupport;

    // button sign out
    Button signOutButton;

    /**
     * Both attach overloads store the same context, so the assignment is harmless if the platform
     * calls both of them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside SettingsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /*
     * Deprecated attach callback taking an Activity.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside SettingsFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    /**
     * The stored context is used to build the sign-out confirmation dialog. It is cleared again in
     * onDetach.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside SettingsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside SettingsFragment onCreateView...");

        // inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside SettingsFragment onViewCreated...");

        // set menu item title as the top toolbar text view text
        TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_settings_title);
        // This requires the fragment to have been given an arguments bundle. If the
        // MENU_ITEM_TITLE key is absent, the title is set from a null string.
        toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

        // back button
        ImageView backButton = (ImageView) view.findViewById(R.id.img_settings_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");

                // provide button click feedback
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // navigate to more fragment
                ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
            }
        });
        // getBoolean returns false when INCLUDE_BACK_BUTTON is absent, so the back button is
        // hidden unless the caller asks for it.
        backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

        // account header container
        accountHeaderContainer = (RelativeLayout) view.findViewById(R.id.settings_account_header_container);

        // account header text views
        firstName = (TextView) view.findViewById(R.id.text_settings_account_header_firstname);
        emailAddress = (TextView) view.findViewById(R.id.text_settings_account_header_email);

        // row sign up or sign in
        rowSignUpSignIn = (RelativeLayout) view.findViewById(R.id.settings_row_account_sign_up_sign_in);

        // row phone number
        rowPhoneNumber = (RelativeLayout) view.findViewById(R.id.settings_row_account_phone_number);
        phoneNumber = (TextView) view.findViewById(R.id.text_settings_account_phone_number);

        // row update card
        rowUpdateCard = (RelativeLayout) view.findViewById(R.id.settings_row_update_card);

        // row change password
        rowChangePassword = (RelativeLayout) view.findViewById(R.id.settings_row_change_password);

        // row push notifications
        pushNotificationsSwitch = (Switch) view.findViewById(R.id.switch_settings_row_push_notifications);

        // row text messages
        rowTextMessages = (RelativeLayout) view.findViewById(R.id.settings_row_text_messages);
        textMessagesSwitch = (Switch) view.findViewById(R.id.switch_settings_row_text_messages);

        // row contact support
        rowContactSupport = (RelativeLayout) view.findViewById(R.id.settings_row_contact_support);

        // button sign out
        signOutButton = (Button) view.findViewById(R.id.button_settings_sign_out);

        // set text for version text view
        TextView versionText = (TextView) view.findViewById(R.id.text_settings_version);
        String sVersion = "Version 2.0\nPowered by App Vendor";
        versionText.setText(sVersion);

        // refresh view
        refreshView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside SettingsFragment onDetach...");
        super.onDetach();
        // This drops the reference to the host, which is no longer valid after detach.
        context = null;
    }

    /**
     * Order matters here. commit writes the preferences synchronously, so the refreshView call
     * below already reads the logged-out flag and hides the account rows and the sign-out button.
     * The app content is reloaded only after that.
     */
    private void signOut() {
        Log.i("INFO", "Sign Out...");

        // clear user login values in shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);
        // Email and first name are overwritten with empty strings rather than removed, so the keys
        // stay present.
        editor.putString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        editor.putString("com.valvazo.Autowash.KEY_USER_FIRST_NAME", "");
        editor.commit();

        // refresh view
        refreshView();

        // refresh app content
        ((BaseActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_SIGN_OUT_REFRESH");
    }

    /**
     * This can run any number of times. Each call sets every row's visibility again, and calling
     * setOnClickListener replaces the listener left by the previous call. A JSONException (for
     * example, "settings" or one of its keys missing from the app content) skips every step after
     * the point where it is thrown. It is only logged.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        try {
            // get values from shared preferences; user login
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean loggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);
            String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

            // account header container
            if (loggedIn) {
                // logged in
                accountHeaderContainer.setVisibility(View.VISIBLE);
                // The "Welcome" default applies only when the key is absent. A stored empty
                // string, as written by signOut, is shown as empty.
                String sFirstName = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_FIRST_NAME", "Welcome");
                firstName.setText(sFirstName);
                emailAddress.setText(sEmailAddress);
            } else {
                // not logged in
                accountHeaderContainer.setVisibility(View.GONE);
            }

            if (loggedIn) {
                // logged in; sign up/sign in row hidden
                rowSignUpSignIn.setVisibility(View.GONE);

                // phone number row is hidden when app content styles include SMS verification
                JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
                String sIncludeSmsVerification = styles.optString("includeSmsVerification");
                // Only the exact value "Y" hides the phone row. optString returns "" when the key
                // is absent, so an absent flag shows the row.
                if (sIncludeSmsVerification.isEmpty() || !sIncludeSmsVerification.equals("Y")) {
                    // row phone number visible; add event handler for navigating to update phone number fragment
                    rowPhoneNumber.setVisibility(View.VISIBLE);

                    // text view value
                    JSONObject settings = AppManager.getInstance().appContent.getJSONObject("settings");
                    // getString throws when "settings" or "phoneNumber" is missing. A JSON null
                    // comes back as the string "null", which is why that text is treated the same
                    // as empty.
                    String sPhoneNumber = settings.getString("phoneNumber");
                    if (sPhoneNumber.isEmpty() || "null".equals(sPhoneNumber)) {
                        sPhoneNumber = "Enter Your Phone Number";
                    } else {
                        // For example, a stored value of 555-0100 is displayed as "Phone
                        // 555-0100".
                        sPhoneNumber = "Phone " + sPhoneNumber;
                    }
                    phoneNumber.setText(sPhoneNumber);

                    rowPhoneNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i("INFO", "Pressed PHONE NUMBER");

                            // provide button click feedback
                            view.playSoundEffect(SoundEffectConstants.CLICK);

                            // display update phone number fragment
                            ((TabsActivity) getActivity()).displayFragment("PhoneNumber", "Update Phone Number", true, null);
                        }
                    });
                } else {
                    // row phone number hidden in settings
                    rowPhoneNumber.setVisibility(View.GONE);
                }

                // row update card; show row and add event handler for navigating to update card fragment; only show if payment processor is stripe
                rowUpdateCard.setVisibility(Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE ? View.VISIBLE : View.GONE);
                rowUpdateCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed UPDATE CARD");

                        // provide button click feedback
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // display update card fragment
                        ((TabsActivity) getActivity()).displayFragment("UpdateCardStripe", "Update Card", true, null);
                    }
                });

                // row change password; show row and add event handler for navigating to change password fragment
                rowChangePassword.setVisibility(View.VISIBLE);
                rowChangePassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed CHANGE PASSWORD");

                        // provide button click feedback
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // display change password fragment
                        ((TabsActivity) getActivity()).displayFragment("ChangePassword", "Change Password", true, null);
                    }
                });
            } else {
                // not logged in, account header hidden, sign up or sign in row is only account row that is visible

                // sign up or sign in row; show row; add event handler for navigating to account overview fragment
                rowSignUpSignIn.setVisibility(View.VISIBLE);

                // rows phone number, update card and change password hidden in settings
                rowPhoneNumber.setVisibility(View.GONE);
                rowUpdateCard.setVisibility(View.GONE);
                rowChangePassword.setVisibility(View.GONE);

                // The current fragment's id, title and back-button flag are passed along so that
                // the account flow can return here after login.
                rowSignUpSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed SIGN UP or SIGN IN");

                        // provide button click feedback
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // get passed bundle arguments
                        String currentFragmentId = getArguments().getString("FRAGMENT_ID");
                        String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
                        boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

                        // create a map to contain the activity parameters
                        @SuppressWarnings("Convert2Diamond")
                        HashMap<String, String> parametersMap = new HashMap<String, String>();

                        // add current fragment information
                        parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
                        parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
                        // The map holds only strings, so the boolean flag is encoded as "Y" or
                        // "N".
                        parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (currentIncludeBackButton ? "Y" : "N"));

                        // add parameters for account overview
                        parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account");
                        parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create a free account for easy\naccess to premium features\nin our app.");

                        // add parameters for sign up
                        parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Sign Up");
                        parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below to\ncreate your account.");

                        // add parameters for sign in
                        parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

                        // display account overview fragment
                        ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);
                    }
                });
            }

            // row push notification; get enabled value from app content settings; add event handler for changing the value on server
            String sEnablePushNotifications = AppManager.getInstance().appContent.getJSONObject("settings").getString("enablePushNotifications");
            // This runs while no listener is attached, so setting the initial state does not
            // post an update to the server.
            pushNotificationsSwitch.setOnCheckedChangeListener(null);
            pushNotificationsSwitch.setChecked("Y".equals(sEnablePushNotifications));
            pushNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // update status of push notifications based on switch position
                    Log.i("INFO", "Push Notifications Enabled [" + isChecked + "]");
                    String sEnablePushNotifications = isChecked ? "Y" : "N";
                    // Every toggle posts to the server. Nothing here moves the switch back if the
                    // request fails.
                    updatePushNotificationSetting(sEnablePushNotifications);
                }
            });

            // row text messages; hidden
            rowTextMessages.setVisibility(View.GONE);

            // row contact support; open an email chooser
            rowContactSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed CONTACT SUPPORT");

                    // provide button click feedback
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // pre-populate support email application with recipient and message text

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);

                    // The intent does not have a URI, so declare the "text/email" MIME type
                    emailIntent.setType("text/email");

                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                    // The leading blank lines leave room for the user's message above the device
                    // details. The trailing "v2.0" is a literal that must be kept in step with the
                    // version text set in onViewCreated.
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v2.0");

                    // The chooser makes the user pick an app each time instead of using a saved
                    // default.
                    startActivity(Intent.createChooser(emailIntent, "Send Email"));
                }
            });

            if (loggedIn) {
                // button sign out; only show if user is logged in and when user presses sign out, log them out
                signOutButton.setVisibility(View.VISIBLE);
                signOutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed SIGN OUT");

                        // provide button click feedback
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // pop up a confirmation before signing out

                        // create alert dialog from builder for the context
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                        // set title for the alert dialog
                        alertDialog.setTitle("Sign Out?");

                        // add button for the alert dialog -- cancel or cancelButton
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // dismiss the alert dialog
                                        dialog.dismiss();
                                    }
                                });

                        // add button for the alert dialog -- Yes or okayButton
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // dismiss the alert dialog
                                        dialog.dismiss();

                                        // sign out
                                        signOut();
                                    }
                                });

                        // show the alert dialog
                        alertDialog.show();
                    }
                });
            } else {
                // button sign out; only show if user is logged in
                signOutButton.setVisibility(View.GONE);
            }
        } catch (JSONException exception) {
            // Only JSON errors are caught. The view is left as far as it got before the exception.
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    /**
     * Posts the push setting for this device, keyed by the stored device ID. If that ID was never
     * stored, an empty string is sent. The response must contain a boolean "error". If it is
     * false, the app content is reloaded so that the next refresh shows the server's value. If the
     * key is missing, the error is only logged and nothing is reloaded.
     */
    private void updatePushNotificationSetting(String sEnabled) {
        Log.i("INFO", "Update Push Notification Setting... Enabled [" + sEnabled + "]");

        // get values from shared preferences; device ID
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sDeviceId = sharedPreferences.getString("com.valvazo.Autowash.KEY_DEVICE_ID", "");

        // create URL string and post parameters for invoking web service to update the push notification setting
        String webServiceUrl = "https://www.appvendor.example/ws/mobile/updatepushnotificationsetting.php";
        @SuppressWarnings("Convert2Diamond")
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", "YOUR_APP_ID"); // append the app ID
        postParameters.put("deviceid", sDeviceId); // append the device ID
        postParameters.put("enabled", sEnabled); // append if push notifications are enabled

        // Listener called when the JSON response is returned successfully from the web service
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Update Push Notification Setting) = [" + jsonResponse.toString() + "]");

                // parse json response
                try {
                    // check if web service returned a error of true or false to indicate whether
                    // or not error occurred
                    boolean error = jsonResponse.getBoolean("error");

                    // if no error occurred refresh app content
                    if (!error && getActivity() != null) {
                        // refresh tabs activity app content
                        ((TabsActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATE_PUSH_NOTIFICATION_SETTING");
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Update Push Notification Setting)... Message [" + exception.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Push Notification Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        // The third parameter in the JsonObjectRequest constructor is the response Listener.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);

        // Turn caching off for the HTTP request that will be sent to the server
        boolean bUseCaching = false;
        // With caching off, every toggle reaches the server instead of being answered from
        // Volley's cache.
        httpRequest.setShouldCache(bUseCaching);

        // Add the request to the HTTP request queue. The request will run asynchronously
        // and the response back from the server will be handled by the response listener
        // defined earlier in this method.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // log the invocation of the web service
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Same request and response handling as the push setting, but keyed by the stored user email
     * address. The email is empty when no user is logged in.
     */
    private void updateTextMessageSetting(String sEnabled) {
        Log.i("INFO", "Update Text Message Setting... Enabled [" + sEnabled + "]");

        // get values from shared preferences; user login
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // create URL string and post parameters for invoking web service to update the text message setting
        String webServiceUrl = "https://www.appvendor.example/ws/mobile/updatetextmessagesetting.php";
        @SuppressWarnings("Convert2Diamond")
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", "YOUR_APP_ID"); // append the app ID
        postParameters.put("email", sEmailAddress); // append the email address from shared preferences
        postParameters.put("enabled", sEnabled); // append if text messages are enabled

        // Listener called when the JSON response is returned successfully from the web service
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Update Text Message Setting) = [" + jsonResponse.toString() + "]");

                // parse json response
                try {
                    // check if web service returned a error of true or false to indicate whether
                    // or not error occurred
                    boolean error = jsonResponse.getBoolean("error");

                    // if no error occurred refresh app content
                    if (!error) {
                        // refresh tabs activity app content
                        ((TabsActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATE_TEXT_MESSAGE_SETTING");
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Update Text Message Setting)... Message [" + exception.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Text Message Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        // The third parameter in the JsonObjectRequest constructor is the response Listener.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);

        // Turn caching off for the HTTP request that will be sent to the server
        boolean bUseCaching = false;
        httpRequest.setShouldCache(bUseCaching);

        // Add the request to the HTTP request queue. The request will run asynchronously
        // and the response back from the server will be handled by the response listener
        // defined earlier in this method.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // log the invocation of the web service
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
