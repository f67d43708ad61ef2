package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSignInFragment extends Fragment {

    Context context;
    Button signInButton;
    ProgressBar spinner;
    FrameLayout frameLayout;
    EditText emailAddress;
    EditText password;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside AccountSignInFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside AccountSignInFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside AccountSignInFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountSignUpFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_account_sign_in, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountSignInFragment onViewCreated...");

        // Set the background color.
        FrameLayout viewContainer = (FrameLayout) view.findViewById(R.id.fragment_account_sign_in_container);
        viewContainer.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        // Set the title.
        TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_account_sign_in_title);
        // These reads assume the fragment was created with arguments holding "MENU_ITEM_TITLE" and
        // a serializable HashMap under "BUNDLE_PARAMETERS_MAP". Without them the map lookups below
        // throw.
        toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

        // Get the parameters map/dictionary containing parameters set during initialization.
        HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Set the Account Sign-In description.
        TextView pageDescription = (TextView) view.findViewById(R.id.text_sign_in_description);
        pageDescription.setText(parametersMap.get("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION"));

        // Add the tap gesture recognizer for the back button.
        ImageView backButton = (ImageView) view.findViewById(R.id.img_account_sign_in_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                // Play a sound effect.
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Get the parameters map/dictionary containing parameters set during initialization.
                HashMap <String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                // Display the Account Overview fragment.
                boolean preLoginIncludeBackButton = "Y".equals(parametersMap.get("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON"));
                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton,parametersMap);
            }
        });
        // getBoolean returns false for a missing key, so the back button is hidden unless the
        // caller asked for it.
        backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

        // Add the tap gesture recognizer for the "Forgot Your Password?" button.
        Button forgotPasswordButton = (Button) view.findViewById(R.id.button_forgot_password);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed FORGOT YOUR PASSWORD!");
                // Play a sound effect.
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Get the parameters map/dictionary containing parameters set during initialization.
                HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                // Display the Reset Password fragment.
                ((TabsActivity)getActivity()).displayFragment("ResetPassword", "Reset Your Password", true, parametersMap);
            }
        });

        // Get access to the email address and password fields.
        emailAddress = (EditText) view.findViewById(R.id.account_sign_in_input_email_address);
        password = (EditText) view.findViewById(R.id.account_sign_in_input_password);

        // Initialize their background colors.
        ((GradientDrawable)emailAddress.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        ((GradientDrawable)password.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        // Get a reference to the progress spinner and hide it.
        spinner = (ProgressBar) view.findViewById(R.id.progress_spinner_sign_in);
        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so showing it later
        // does not shift the other views.
        spinner.setVisibility(View.INVISIBLE);

        // Add the tap gesture recognizer for the Sign In button.
        signInButton = (Button) view.findViewById(R.id.button_account_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SIGN IN!");
                // Play a sound effect.
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Annnnddd do it.
                signInButtonPressed();
            }
        });
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside AccountSignInFragment onDetach...");
        super.onDetach();
        // context is non-null only while attached. The wiggle animation and the error dialog read
        // it, so they rely on the fragment still being attached.
        this.context = null;
    }

    public void signInButtonPressed() {
        Log.i("INFO", "Sign In Button Pressed");

        // Create the wiggle to be used in case of mistakes.
        Animation wiggleAnimation = AnimationUtils.loadAnimation(this.context, R.anim.animation_wiggle);

        // Verify the entered email address.
        String emailAddress = this.emailAddress.getText().toString();
        // The email is checked first. When it fails, only the envelope wiggles and the password is
        // not examined on this press.
        if (!((TabsActivity)getActivity()).isValidEmail(emailAddress)) {
            // Wiggle the envelope icon.
            ImageView envelopeIcon = (ImageView) getView().findViewById(R.id.img_sign_in_email);
            envelopeIcon.startAnimation(wiggleAnimation);
        } else {
            // Get the password.
            String password = this.password.getText().toString();
            // Passwords of four characters or more pass the local check; three or fewer only
            // wiggle the padlock and send nothing.
            if (password.length() < 4) {
                // Wiggle the padlock icon.
                ImageView lockIcon = (ImageView) getView().findViewById(R.id.img_sign_in_password);
                lockIcon.startAnimation(wiggleAnimation);
            } else {
                // Show the progress spinner.
                spinner.setVisibility(View.VISIBLE);

                // Disable the sign-in button.
                signInButton.setEnabled(false);

                // Invoke the account sign-in service.
                accountSignIn(emailAddress, password);
            }
        }
    }

    public void accountSignIn(String emailAddress, String password) {
        Log.i("INFO", "Account Sign In... Email Address [" + emailAddress + "]");

        // Get the app's shared preferences.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Get the unique ID assigned to this device.
        String deviceId = sharedPreferences.getString("com.valvazo.Autowash.KEY_DEVICE_ID", "");

        // Get the current location's ID.
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Prepare all parameters for the web service call.
        String webServiceUrl = "https://www.carwash-service.example/ws/mobile/accountsignin.php";
        // The map becomes the JSON body. deviceId and locationId are sent as empty strings when
        // they were never stored in preferences.
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", "YOUR_APP_ID");  // Unique ID for the app.
        postParameters.put("deviceid", deviceId);  // Unique ID for the device.
        postParameters.put("email", emailAddress);  // User's email address.
        postParameters.put("password", password);  // User's password.
        postParameters.put("locationid", locationId);  // Current location's ID.

        // Handler for the JSON response that is triggered on completion of the web service request.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Account Sign In) = [" + response.toString() + "]");

                // Hide the spinner.
                spinner.setVisibility(View.INVISIBLE);

                // Enable the sign-in button.
                signInButton.setEnabled(true);

                try {
                    // Check for errors.
                    boolean error = response.getBoolean("error");
                    if (error) {
                        // Get the error message.
                        String sErrorMessage = response.getString("errorMessage");

                        // And handle it!
                        handleAccountSignInError("Oops!", sErrorMessage);
                    } else {
                        // Parse the fields returned.
                        String sFirstName = response.optString("firstName");
                        if (sFirstName.isEmpty())
                            sFirstName = "Your First Name";

                        // Persist the login state and user details in shared preferences.
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The login state is written with commit(), which is synchronous, before
                        // the next fragment is displayed, so that fragment already reads the user
                        // as logged in.
                        editor.putBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", true);
                        editor.putBoolean("com.valvazo.Autowash.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                        editor.putString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", emailAddress);
                        editor.putString("com.valvazo.Autowash.KEY_USER_FIRST_NAME", sFirstName);
                        editor.commit();

                        // Get the parameters map/dictionary from the fragment arguments.
                        HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                        // Display the pre-login fragment.
                        String preLoginFragmentId = parametersMap.get("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID");
                        String preLoginMenuItemTitle = parametersMap.get("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE");
                        // Only the exact string "Y" turns the back button on; a missing key or any
                        // other value leaves it off.
                        boolean preLoginIncludeBackButton = "Y".equals(parametersMap.get("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON"));
                        if (getActivity() != null)
                            ((TabsActivity)getActivity()).displayFragment(preLoginFragmentId, preLoginMenuItemTitle, preLoginIncludeBackButton, parametersMap);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Account Sign In)... Message [" + e.getMessage() + "]");
                    handleAccountSignInError("Oops!", "An error occurred during the login process, please try again or contact our support team.");
                }
            }
        };

        // Handler for errors that may occur when invoking the web service.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Account Sign In)... Error Message [" + error.getMessage() + "]");
                spinner.setVisibility(View.INVISIBLE);
                signInButton.setEnabled(true);
                handleAccountSignInError("Oops!", "An error occurred during the login process, please try again or contact our support team.");
            }
        };

        // Send the web service request (default timeout, no retries).
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        // Each sign-in is a fresh POST whose answer depends on the current credentials, so the
        // response is never answered from or stored in Volley's cache.
        httpRequest.setShouldCache(false);
        // The default timeout and a retry count of -1 make Volley send the request once. A second
        // attempt is never queued, so a failed or stalled sign-in surfaces through the error
        // listener.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    public void handleAccountSignInError(String errorTitle, String errorMessage) {
        Log.i("INFO", "Handle Account Sign In Error... Title [" + errorTitle + "], Message [" + errorMessage + "]");

        if (this.context == null)
            return;

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle(errorTitle);
        alertDialog.setMessage(errorMessage);
        // The only button just dismisses, so after an error the user stays on this screen with the
        // entered values intact.
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
