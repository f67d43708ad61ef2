/*
 * Runs the account sign-up screen: onViewCreated fills the form from the fragment arguments and
 * from the app content held by AppManager, signUpButtonPressed checks the fields one by one, and
 * accountSignUp posts them through the shared Volley queue. A successful reply stores the login
 * state in shared preferences and asks TabsActivity to show the screen recorded before login,
 * while any failure ends in handleAccountSignUpError's alert. onViewCreated must run before a
 * press, because it sets the views and the last-name and birthday flags that the validation reads.
 * The context field is set on attach and cleared on detach, and the error path checks it before
 * showing a dialog.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.activities.TermsPrivacyActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSignUpFragment extends Fragment {

    /**
     * Only frameLayout is declared here and never assigned; spinner is shown while a sign-up
     * request is in flight and hidden again by both Volley listeners.
     */
    FrameLayout frameLayout;
    ProgressBar spinner;

    /**
     * Disabled when a request is sent and re-enabled by either listener, so a second tap cannot
     * post a duplicate sign-up while the first is pending.
     */
    Button signUpButton;

    /**
     * Set by whichever onAttach overload runs and nulled in onDetach, so code reached after
     * detach, such as handleAccountSignUpError, must check it for null.
     */
    Context context;

    EditText firstName;
    EditText lastName;
    EditText emailAddress;
    EditText birthday;
    EditText password;

    /**
     * Hold "Y" or another flag value; onViewCreated derives them from app content, and
     * signUpButtonPressed uses them to decide whether those inputs are read and validated.
     */
    String sLastNameRequired;
    String sIncludeBirthdayInput;

    /**
     * Lets the full-name question appear only once per fragment instance; after it has been shown,
     * a first name containing a space passes on the next press.
     */
    boolean firstNameAlertDisplayed = false;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside AccountSignUpFragment onAttach(Context)...");
        onAttachToContext(context );
    }

    /**
     * Both overloads route to onAttachToContext, so the field is filled whichever one the platform
     * calls.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside AccountSignUpFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside AccountSignUpFragment onCreate...");
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountSignUpFragment onCreateView...");

        // Create the view
        return inflater.inflate(R.layout.fragment_account_sign_up, container, false);
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside AccountSignUpFragment onViewCreated...");

        // Set the view background color
        FrameLayout viewContainer = (FrameLayout)view.findViewById(R.id.fragment_account_sign_up_container);
        viewContainer.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        // Set the top toolbar title
        TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_account_sign_up_title);
        // The arguments bundle must carry MENU_ITEM_TITLE, INCLUDE_BACK_BUTTON and
        // BUNDLE_PARAMETERS_MAP; a missing bundle throws here.
        toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

        // This map carries navigation state between screens and is handed back unchanged to
        // displayFragment on back or on success.
        HashMap<String,String> parametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Set the sign up description
        TextView pageDescription = (TextView)view.findViewById(R.id.text_sign_up_description);
        pageDescription.setText(parametersMap.get("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION"));

        // Back button...
        ImageView backButton = (ImageView)view.findViewById(R.id.img_account_sign_up_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                HashMap<String,String> parametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                // Only the exact value "Y" counts; a missing key or any other value gives false,
                // so the overview screen is shown without its own back button.
                boolean preLoginIncludeBackButton = "Y".equals(parametersMap.get("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON"));

                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, parametersMap);
            }
        });
        // getBoolean returns false for a missing key, so the back button is hidden unless the
        // caller asked for it.
        int visibilityBackButton = View.VISIBLE;
        if (!getArguments().getBoolean("INCLUDE_BACK_BUTTON")) {
            visibilityBackButton = View.GONE;
        }
        backButton.setVisibility(visibilityBackButton);

        // Terms & Privacy...
        Button termsPrivacyButton = (Button)view.findViewById(R.id.button_terms_privacy);
        termsPrivacyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed TERMS & PRIVACY!");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Uses the attached context field, which is only valid between onAttach and
                // onDetach.
                Intent termsPrivacyIntent = new Intent(context, TermsPrivacyActivity.class);
                startActivity(termsPrivacyIntent);
            }
        });

        // Get the input text elements
        firstName = (EditText)view.findViewById(R.id.account_sign_up_input_first_name);
        lastName = (EditText)view.findViewById(R.id.account_sign_up_input_last_name);
        emailAddress = (EditText)view.findViewById(R.id.account_sign_up_input_email_address);
        birthday = (EditText)view.findViewById(R.id.account_sign_up_input_birthday);
        password = (EditText)view.findViewById(R.id.account_sign_up_input_password);

        // Set the input text element background colors to match this view
        ((GradientDrawable) firstName.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        ((GradientDrawable) lastName.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        ((GradientDrawable) emailAddress.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        ((GradientDrawable) birthday.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        ((GradientDrawable) password.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        // Is last name required on sign up?
        JSONObject appObject = AppManager.getInstance().appContent.optJSONObject("app");

        // optString returns an empty string for a missing key, which maps to "N"; any value except
        // exactly "Y" (for example "y") hides the last-name field.
        sLastNameRequired = appObject.optString("lastNameRequired").isEmpty() ? "N" : appObject.optString("lastNameRequired");

        int lastNameInputVisibility = View.VISIBLE;
        if (!sLastNameRequired.equals("Y")) {
            lastNameInputVisibility = View.GONE;
        }

        LinearLayout lastNameContainer = (LinearLayout) view.findViewById(R.id.container_account_sign_up_input_last_name);
        View lineUnderLastName = view.findViewById(R.id.horizontal_line_account_sign_up_last_name);
        // The container and its divider line share one visibility so no stray separator is left
        // when the field is hidden.
        lastNameContainer.setVisibility(lastNameInputVisibility);
        lineUnderLastName.setVisibility(lastNameInputVisibility);

        // Do we show the birthday field or not?
        JSONObject stylesObject = AppManager.getInstance().appContent.optJSONObject("styles");

        // Same rule as for last name: a missing or empty includeBirthdayInput becomes "N", and
        // only "Y" shows the field.
        sIncludeBirthdayInput = stylesObject.optString("includeBirthdayInput").isEmpty() ? "N" : stylesObject.optString("includeBirthdayInput");

        int birthdayInputVisibility = View.VISIBLE;
        if (!sIncludeBirthdayInput.equals("Y")) {
            birthdayInputVisibility = View.GONE;
        }

        LinearLayout birthdayContainer = (LinearLayout) view.findViewById(R.id.container_account_sign_up_input_birthday);
        View lineUnderBirthday = view.findViewById(R.id.horizontal_line_birthday);
        birthdayContainer.setVisibility(birthdayInputVisibility);
        lineUnderBirthday.setVisibility(birthdayInputVisibility);

        spinner = (ProgressBar)view.findViewById(R.id.progress_spinner_sign_up);
        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so showing it later
        // does not shift other views.
        spinner.setVisibility(View.INVISIBLE);

        // Sign Up Button...
        signUpButton = (Button)view.findViewById(R.id.button_account_sign_up);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed SIGN UP!");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                signUpButtonPressed();
            }
        });
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside AccountSignUpFragment onDetach...");
        super.onDetach();

        context = null;
    }

    /**
     * Checks first name, optional last name, email, optional birthday and password in that order
     * and stops at the first failure. It wiggles the icon beside the bad field or shows a dialog,
     * and only when every check passes does it lock the button and hand the trimmed values to
     * accountSignUp.
     */
    public void signUpButtonPressed() {
        Log.i("INFO", "Sign Up Button Pressed");
        final Animation wiggleAnimation = AnimationUtils.loadAnimation(context, R.anim.animation_wiggle);

        String firstName = this.firstName.getText().toString().trim();
        // Measured after trimming: "Al" passes, while "A" or "  B " fails.
        if (firstName.length() < 2) {
            ImageView avatarIcon = (ImageView)getView().findViewById(R.id.img_sign_up_avatar);
            avatarIcon.startAnimation(wiggleAnimation);
        } else if (!firstNameAlertDisplayed && firstName.indexOf(" ") >= 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Quick Question...");
            alertDialog.setMessage("Is \"" + firstName + "\" your first name or your full name?  Please just enter your FIRST NAME :)");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            firstNameAlertDisplayed = true;
        } else {
            // Stays empty when last name is not required, so the request still sends a lastname
            // field holding an empty string.
            String lastName = "";
            if (sLastNameRequired.equals("Y")) {
                lastName = this.lastName.getText().toString().trim();
            }
            if (sLastNameRequired.equals("Y") && lastName.length() < 2) {
                ImageView avatarIconLastName = (ImageView) getView().findViewById(R.id.img_sign_up_avatar_last_name);
                avatarIconLastName.startAnimation(wiggleAnimation);
            } else {
                String emailAddress = this.emailAddress.getText().toString().trim();
                // The email rule lives in TabsActivity.isValidEmail, so the host activity must be
                // a TabsActivity or this cast throws.
                if (!((TabsActivity) getActivity()).isValidEmail(emailAddress)) {
                    ImageView envelopeIcon = (ImageView) getView().findViewById(R.id.img_sign_up_email);
                    envelopeIcon.startAnimation(wiggleAnimation);
                } else {
                    String sBirthday = "";
                    if (sIncludeBirthdayInput.equals("Y")) {
                        sBirthday = birthday.getText().toString().trim();
                    }
                    // Birthday is optional: empty passes, otherwise it must be exactly four
                    // digits, so "0512" passes while "512" or "05-12" fails; the check covers
                    // length and digits alone.
                    if (sIncludeBirthdayInput.equals("Y") && !sBirthday.isEmpty() && (sBirthday.length() != 4 || !sBirthday.matches("[0-9]+"))) {
                        ImageView birthdayCakeIcon = (ImageView) getView().findViewById(R.id.img_sign_up_birthday);
                        birthdayCakeIcon.startAnimation(wiggleAnimation);

                        // Explain the expected birthday format (MMDD)
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Oops!");
                        alertDialog.setMessage("Just enter four digits for the month and day of your birthday (MMDD), such as 0512 for May 12 or 0709 for July 9.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } else {

                        String password = this.password.getText().toString().trim();
                        // After trimming, a password needs at least four characters: "abcd"
                        // passes, "abc" fails.
                        if (password.length() < 4) {
                            ImageView lockIcon = (ImageView) getView().findViewById(R.id.img_sign_up_password);
                            lockIcon.startAnimation(wiggleAnimation);
                        } else {
                            // Both changes are undone in each listener, so the form unlocks
                            // whether the request succeeds, fails or returns bad JSON.
                            spinner.setVisibility(View.VISIBLE);
                            signUpButton.setEnabled(false);

                            accountSignUp(firstName, lastName, emailAddress, sBirthday, password);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns right after queuing the request; the outcome arrives later in the listeners, which
     * reuse the final parameters captured here to store the email and first name.
     */
    public void accountSignUp(final String firstName, final String lastName, final String emailAddress, final String sBirthday, final String password) {

        Log.i("INFO", "Account Sign Up... First Name [" + firstName + "], Last Name [" + lastName + "], Email Address [" + emailAddress + "], Birthday [" + sBirthday + "]");

        // Device id, location id and phone number default to an empty string when absent, so the
        // request is sent even if they were never stored.
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Bundle up the HTTP post parameters...
        final String deviceId = sharedPreferences.getString("com.valvazo.Autowash.KEY_DEVICE_ID", "");
        final String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        final String sPhoneNumber = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_PHONE_NUMBER", "");

        final String webServiceUrl =  "https://api.example/ws/mobile/accountsignup.php";
        // The map keys are the field names the web service expects; the map becomes the JSON
        // request body.
        final Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("deviceid", deviceId);
        postParameters.put("firstname", firstName);
        postParameters.put("lastname", lastName);
        postParameters.put("email", emailAddress);
        postParameters.put("birthday", sBirthday);
        postParameters.put("phone", sPhoneNumber);
        postParameters.put("password", password);
        postParameters.put("locationid", locationId);

        // Send the HTTP POST request
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                // Log the JSON response results and extract values...
                Log.i("INFO", "Web Service Response (Account Sign Up) = [" + jsonResponse.toString() + "]");

                // The UI is reset before parsing, so a malformed reply still re-enables the form.
                spinner.setVisibility(View.INVISIBLE);
                signUpButton.setEnabled(true);

                try {
                    // A missing or non-boolean "error" key throws JSONException, which falls to
                    // the generic message in the catch block.
                    boolean error = jsonResponse.getBoolean("error");
                    if (error == true) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        handleAccountSignUpError("Oops!", sErrorMessage);
                    } else {

                        // User account signed up successfully...
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", true);
                        editor.putBoolean("com.valvazo.Autowash.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                        editor.putString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", emailAddress);
                        editor.putString("com.valvazo.Autowash.KEY_USER_FIRST_NAME", firstName);
                        editor.commit();

                        // Return to the fragment shown before sign up...
                        HashMap<String,String> parametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        String preLoginFragmentId = parametersMap.get("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID");
                        String preLoginMenuItemTitle = parametersMap.get("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE");
                        boolean preLoginIncludeBackButton = "Y".equals(parametersMap.get("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON"));

                        // getActivity is null if the fragment detached while the request was
                        // pending; the preferences are still saved, but no navigation happens.
                        if (getActivity() != null) {
                            ((TabsActivity)getActivity()).displayFragment(preLoginFragmentId, preLoginMenuItemTitle, preLoginIncludeBackButton, parametersMap);
                        }
                    }
                } catch (JSONException jsonException) {
                    Log.i("INFO", "Error Parsing JSON (Account Sign Up)... Message [" + jsonException.getMessage() + "]");
                    handleAccountSignUpError("Oops!", "An error occurred during the signup process, please try again or contact our support team.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for network failures, timeouts and non-success HTTP statuses.
                Log.i("INFO", "Error in Web Service Response (Account Sign Up)... Error Message [" + error.getMessage() + "]");

                spinner.setVisibility(View.INVISIBLE);
                signUpButton.setEnabled(true);

                handleAccountSignUpError("Oops!", "An error occurred during the signup process, please try again or contact our support team.");
            }
        };
        // Passing a non-null JSON body makes this Volley constructor send a POST.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);

        // Set options for the JSON HTTP post request...
        httpRequest.setShouldCache(false);
        // With maxNumRetries of -1 no retry attempt remains, so a first failure goes straight to
        // the error listener.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Add the HTTP POST request to the singleton Volley HTTP request queue
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // Keep the password out of the log
        Map<String, String> loggedParameters = new HashMap<String, String>(postParameters);
        loggedParameters.remove("password");
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + loggedParameters.toString() + "]");
    }

    /**
     * Shows a single-button alert whose OK only dismisses it, and is used by both the server-error
     * and parse-error paths.
     */
    public void handleAccountSignUpError(String errorTitle, String errorMessage) {
        Log.i("INFO", "Handle Account Sign Up Error... Title [" + errorTitle+ "], Message [" + errorMessage + "]");
        // This uses the attached context, so nothing is shown if the fragment has already
        // detached when a listener calls it.
        if (context == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(errorTitle);
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
