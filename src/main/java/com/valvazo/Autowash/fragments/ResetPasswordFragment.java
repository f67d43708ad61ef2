/*
 * Lets a user request a password reset by email and reports the outcome in an alert. The reset
 * button calls resetPasswordButtonPressed, which either wiggles the envelope icon for an invalid
 * address or shows the spinner, disables the button and calls resetPassword. resetPassword records
 * the submitted address and posts it as JSON; the response listener restores the controls, then
 * branches on the service's "error" flag to an error alert or a success alert whose OK returns to
 * Sign In. The arguments bundle supplies the toolbar title, whether to show the back button, and a
 * parameter map that both navigation paths hand back to the sign-in screen. Dialogs are skipped
 * when context is null, meaning the fragment has detached.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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

//
// ResetPasswordFragment
//
public class ResetPasswordFragment extends Fragment {
    /**
     * Assigned by both onAttach overloads and cleared in onDetach; the alert methods use null as
     * the detached signal.
     */
    Context context;
    FrameLayout frameLayout;
    EditText emailAddress;
    Button resetPasswordButton;
    ProgressBar spinner;
    /**
     * Address captured when the request is sent; the success alert shows it instead of reading the
     * field again.
     */
    String submittedEmailAddress;

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside ResetPasswordFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside ResetPasswordFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Shared by both onAttach overloads so the context is stored whichever one the platform calls.
     */
    private void onAttachToContext (Context context) {
        this.context = context;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ResetPasswordFragment onCreate...");
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ResetPasswordFragment onCreateView...");

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_reset_password, container, false);

        return view;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ResetPasswordFragment onViewCreated...");

        // Set view background color.
        //
        FrameLayout viewContainer = (FrameLayout) view.findViewById(R.id.fragment_reset_password_container);
        viewContainer.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        // Set top toolbar title text.
        //
        TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_reset_password_title);
        // The host must supply arguments; a missing title key yields null, which TextView shows as
        // empty text.
        toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

        //
        // BACK Button
        //
        ImageView backButton = (ImageView) view.findViewById(R.id.img_reset_password_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // The stored Serializable must be a HashMap or this cast throws
                // ClassCastException; it is passed back unchanged so sign-in gets the parameters
                // it supplied.
                HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                ((TabsActivity) getActivity()).displayFragment("AccountSignIn", "Sign In", true, parametersMap);
            }
        });

        // Hide or show back button as needed.
        //
        int backButtonVisibility = getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE;
        // getBoolean returns false when the key is absent, so the back button is hidden unless the
        // caller passes true.
        backButton.setVisibility(backButtonVisibility);

        // INPUT EMAIL ADDRESS
        //
        emailAddress = (EditText) view.findViewById(R.id.reset_password_input_email_address);
        // The cast requires the field's background to be a shape drawable; recoloring it makes the
        // field match the container's background.
        GradientDrawable emailAddressDrawable = (GradientDrawable) emailAddress.getBackground();
        emailAddressDrawable.setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        // PROGRESS SPINNER
        //
        spinner = (ProgressBar) view.findViewById(R.id.progress_spinner_reset_password);
        // INVISIBLE rather than GONE keeps the spinner's space, so the layout does not shift when
        // it appears.
        spinner.setVisibility(View.INVISIBLE);

        // RESET PASSWORD BUTTON
        //
        resetPasswordButton = (Button) view.findViewById(R.id.button_reset_password);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed RESET PASSWORD!");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                resetPasswordButtonPressed();
            }
        });
    }

    @Override
    public void onDetach () {
        Log.i("INFO", "Inside ResetPasswordFragment onDetach...");
        super.onDetach();
        context = null;
    }

    public void resetPasswordButtonPressed () {
        Log.i("INFO", "Reset Password Button Pressed");

        // Loaded before the check; this needs an attached context.
        Animation wiggleAnimation = AnimationUtils.loadAnimation(context, R.anim.animation_wiggle);

        String emailAddressInput = emailAddress.getText().toString();

        // Validation is delegated to the hosting TabsActivity; an invalid address sends no
        // request.
        if (!((TabsActivity) getActivity()).isValidEmail(emailAddressInput)) {
            // Email address field does not contain valid email address.
            ImageView envelope = (ImageView) getView().findViewById(R.id.img_reset_password_email);
            envelope.startAnimation(wiggleAnimation);
        }
        else {
            // Email address field contains valid email address.
            spinner.setVisibility(View.VISIBLE);
            // Disabling the button blocks repeat submissions until one of the listeners enables it
            // again.
            resetPasswordButton.setEnabled(false);
            resetPassword(emailAddressInput);
        }
    }

    public void resetPassword (String emailAddress) {
        Log.i("INFO", "Reset Password... Email Address [" + emailAddress + "]");
        submittedEmailAddress = emailAddress;

        String serviceUrl = "https://api.service.example/ws/mobile/resetpassword.php";
        Map<String, String> postParams = new HashMap<String, String>();
        // Sent as the JSON body fields "appid" and "email".
        postParams.put("appid", "YOUR_APP_ID");
        postParams.put("email", emailAddress);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Reset Password) = [" + jsonResponse.toString() + "]");

                // Both listeners restore the spinner and button before showing any alert, so the
                // form is usable again whatever the outcome.
                spinner.setVisibility(View.INVISIBLE);
                resetPasswordButton.setEnabled(true);

                try {
                    // getBoolean throws JSONException when "error" is missing or not a boolean
                    // (the strings "true" and "false" are accepted); a missing "errorMessage" also
                    // lands in the catch below.
                    boolean error = jsonResponse.getBoolean("error");

                    if (error) {
                        // Error received from web service.
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        handleResetPasswordError("Oops!", sErrorMessage);
                    } else {
                        // Success received from web service.
                        displayResetPasswordSuccessAlert();
                    }
                } catch (JSONException e) {
                    // JSON error.
                    Log.i("INFO", "Error Parsing JSON (Reset Password)... Message [" + e.getMessage() + "]");
                    // Parse failures show the same generic message as network errors.
                    handleResetPasswordError("Oops!", "An error occurred while resetting your password, please try again or contact our support team.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Reset Password)... Error Message [" + error.getMessage() + "]");

                spinner.setVisibility(View.INVISIBLE);
                resetPasswordButton.setEnabled(true);

                handleResetPasswordError("Oops!", "An error occurred while resetting your password, please try again or contact our support team.");
            }
        };

        // With a non-null body this Volley constructor sends a POST with the map serialized as a
        // JSON object.
        JsonObjectRequest httpJsonObjectRequest = new JsonObjectRequest(serviceUrl, new JSONObject(postParams), responseListener, errorListener);
        // Caching is off so every reset request actually reaches the server.
        httpJsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpJsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + serviceUrl + "], Post Parameters [" + postParams.toString() + "]");
    }

    public void handleResetPasswordError (String errorTitle, String errorMessage) {
        Log.i("INFO", "Handle Reset Password Error... Title [" + errorTitle +"], Message [" + errorMessage + "]");

        // Without an attached context no dialog can be built, so the error is only logged.
        if (context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(errorTitle);
        alertDialog.setMessage(errorMessage);
        // The neutral OK button only dismisses; the user stays on this screen to try again.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    public void displayResetPasswordSuccessAlert () {
        Log.i("INFO", "Display Reset Password Success Alert");

        // Uses the submitted value rather than the field. The field stays editable while
        // the request runs.
        String emailAddressInput = submittedEmailAddress;

        // Returning here also skips the navigation to Sign In that the OK button would trigger.
        if (context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Your Password is Reset");
        alertDialog.setMessage("Please check your email at " + emailAddressInput + " for a message from us with your new password and try to sign in again.");
        // OK dismisses, then shows the Sign In screen with the back button enabled and the
        // original parameter map.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Display Sign In view.
                HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                ((TabsActivity) getActivity()).displayFragment("AccountSignIn", "Sign In", true, parametersMap);
            }
        });

        alertDialog.show();
    }
}
