package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MailingListFragment extends Fragment {

    Context context;
    FrameLayout frameLayout;

    /**
     * On newer platforms, super.onAttach(Context) also calls onAttach(Activity), so
     * onAttachToContext can run twice. That is harmless because it only stores the same reference.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MailingListFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this overload, so the context must also be captured here.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MailingListFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside MailingListFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MailingListFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_mailing_list,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MailingListFragment onViewCreated...");

        // A missing key anywhere in this block throws JSONException and skips all later setup,
        // e.g. the sign-up button would get no label or listener. The background request is
        // already issued by then, so it still loads.
        try {
            // Get the URL for the image to use for the View background...
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Build the image to use for the View background...
            final ImageView backgroundImage = new ImageView(view.getContext());

            // Load the Background Image with Picasso and callback to add it to the place holder, then update whether it should be blurred...
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_mailing_list_container);
            // The ImageView is never added to the layout. It only receives the downloaded
            // drawable, which is then set as the FrameLayout background.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // Image loaded successfully...
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Get the setting for whether to blur the image...
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blurs when the setting is missing (optString gives an empty string) or
                    // exactly "Y". Any other value, including "y" or "N", shows the image
                    // unblurred.
                    if(sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                        // Blur the background image to use for this screen...
                        try {
                            // Get the image to blur...
                            ImageView imageToBlur = backgroundImage;
                            // Assumes Picasso set a BitmapDrawable on the view; any other drawable
                            // type makes this cast throw.
                            Bitmap image = ((BitmapDrawable)imageToBlur.getDrawable()).getBitmap();

                            // Scale down the image...
                            image = Bitmap.createScaledBitmap(image, (int)(image.getWidth()*0.25), (int)(image.getHeight()*0.25), false);

                            // Blur the scaled down image...
                            image = AppManager.getInstance().blurImage(image);

                            // Scale up the image...
                            image = Bitmap.createScaledBitmap(image, (int)(image.getWidth() * 4d), (int)(image.getHeight() * 4d), false);
                            imageToBlur.setImageBitmap(image);

                            // Set the background to the blurred image on the frame layout...
                            frameLayout.setBackground(imageToBlur.getDrawable());
                        } catch (OutOfMemoryError om) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + om.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        // Set the background to the image on the frame layout without blurring...
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    // On failure no background is set, so the layout keeps its own background.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Set the title in the top toolbar...
            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_mailing_list_title);
            // Requires arguments carrying MENU_ITEM_TITLE. getArguments() returning null would
            // throw here.
            toolbarTitle.setText(getArguments().getString(("MENU_ITEM_TITLE")));

            // Set whether to show the back button...
            ImageView backButton = (ImageView) view.findViewById(R.id.img_mailing_list_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");

                    // Play a sound to simulate a button tap...
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Show the MORE fragment...
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // If INCLUDE_BACK_BUTTON is absent, getBoolean returns false, so the button is hidden.
            backButton.setVisibility(getArguments().getBoolean(("INCLUDE_BACK_BUTTON"))? View.VISIBLE : View.GONE);

            // Get a reference to the view elements for when we display a successful MailChimp sign up...
            ScrollView mailingListSignUpContainer = (ScrollView) view.findViewById(R.id.mailing_list_sign_up_container);
            RelativeLayout mailingListSuccessContainer = (RelativeLayout) view.findViewById(R.id.mailing_list_success_container);

            // Get a reference to the Shared Preferences...
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            // Check the Shared Preferences for an indication that the MailChimp sign up was successfully completed...
            boolean successfulMailchimpEmailListSignUp = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_EMAIL_LIST_MAILCHIMP_SIGNUP_SUCCESSFUL", false);
            // The flag is written only after a successful response. Once it is set, this screen
            // shows the success message on every later visit and never the form.
            if(successfulMailchimpEmailListSignUp) {
                // Show the success message for the MailChimp sign up...
                mailingListSignUpContainer.setVisibility(View.GONE);
                mailingListSuccessContainer.setVisibility(View.VISIBLE);
            } else {
                // Show the form to sign up for the MailChimp email list...
                mailingListSignUpContainer.setVisibility(View.VISIBLE);
                mailingListSuccessContainer.setVisibility(View.GONE);

                // Get the mailing list description from the App Content JSON data...
                String sMailingListDescription = AppManager.getInstance().appContent.getJSONObject("mailinglist").getString("listDescription");

                // Handle populating the mailing list description...
                TextView listDescription = (TextView) view.findViewById(R.id.text_mailing_list_description);
                listDescription.setText(sMailingListDescription);

                // Get a reference to the First Name and Last Name input fields form the View...
                final EditText firstNameInput = (EditText) view.findViewById(R.id.input_mailing_list_first_name);
                final EditText lastNameInput = (EditText) view.findViewById(R.id.input_mailing_list_last_name);

                // If the App Content JSON data specify whether to include First and/or Last Name, then show/hide them accordingly...
                final String sIncludeFirstName = AppManager.getInstance().appContent.getJSONObject("mailinglist").getString("includeFirstName");
                final String sIncludeLastName = AppManager.getInstance().appContent.getJSONObject("mailinglist").getString("includeLastName");
                // Only the exact value "Y" shows a name field. The same strings decide below
                // whether the field is validated and sent.
                firstNameInput.setVisibility(((sIncludeFirstName.equals("Y"))? View.VISIBLE : View.GONE));
                lastNameInput.setVisibility(((sIncludeLastName.equals("Y"))? View.VISIBLE : View.GONE));

                // Get a reference to the Email Address input from the view...
                final EditText emailAddressInput = (EditText) view.findViewById(R.id.input_mailing_list_email_address);

                // Handle populating in the label for the Sign Up button from the App Content JSON data...
                String sSignUpButtonLabel = AppManager.getInstance().appContent.getJSONObject("mailinglist").getString("signupButtonLabel");
                Button signUpButton = (Button) view.findViewById(R.id.button_mailing_list_sign_up);
                signUpButton.setText(sSignUpButtonLabel);

                // Set an on click listener for the Sign Up button...
                signUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed SIGN ME UP");

                        // Play a sound to simulate a button tap...
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // Validate the information entered, show an error if any of the data is invalid...
                        boolean firstNameError = ((sIncludeFirstName.equals("Y")) && (firstNameInput.getText().toString().trim().length() < 2)) ? true : false;
                        boolean lastNameError = ((sIncludeLastName.equals("Y")) && (lastNameInput.getText().toString().trim().length() < 2)) ? true : false;
                        boolean emailAddressError = !((TabsActivity)getActivity()).isValidEmail(emailAddressInput.getText().toString().trim()) ? true : false;
                        Log.i("INFO", "First Name Error [" + firstNameError + "], Last Name Error [" + lastNameError + "], Email Address Error [" + emailAddressError + "]");
                        if(firstNameError || lastNameError || emailAddressError) {
                            // Show an error dialog...
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Oops!");
                            alertDialog.setMessage("Please be sure to fill in all of the fields correctly in order to sign up.");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();

                        } else {
                            // Set variables for the different pieces of information needed for the web service call, omitting any that should not be included...
                            String sFirstName = (sIncludeFirstName.equals("Y")) ? firstNameInput.getText().toString() : ("");
                            String sLastName = (sIncludeLastName.equals("Y")) ? lastNameInput.getText().toString() : ("");
                            String sEmailAddress = emailAddressInput.getText().toString();

                            // Disable the sign up button...
                            Button signUpButton = (Button) view.findViewById(R.id.button_mailing_list_sign_up);
                            // Stays disabled while the request is in flight, so a second tap
                            // cannot send a duplicate. Only handleMailchimpSubscriptionError
                            // re-enables it; on success the form is hidden instead.
                            signUpButton.setEnabled(false);

                            // Invoke the web service to subscribe this email address to the specified MailChimp email list...
                            addMailchimpSubscriber(sFirstName, sLastName, sEmailAddress);
                        }
                    }
                });
            }

        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MailingListFragment onDetach...");
        super.onDetach();
        // Clears the context set in onAttach. The dialogs in this class build on that field.
        context = null;
    }

    public void addMailchimpSubscriber(String sFirstName, String sLastName, String sEmailAddress) {
        /*
        * Call the web service in order to add the subscriber to the MailChimp email list.
        * */

        // Log this activity...
        Log.i("INFO", "Add Email Subscriber... First Name [" + sFirstName + "], Last Name [" + sLastName + "], Email Address [" + sEmailAddress + "]");

        // Get the Location Id from Shared Preferences...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // If no location id is stored, it is sent as an empty string.
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Invoke the web service to add the new subscriber to MailChimp...
        String webServiceUrl = "https://www.mobile-services.example/ws/mobile/addmailchimpsubscriber.php";
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("firstname", sFirstName);
        postParameters.put("lastname", sLastName);
        postParameters.put("email", sEmailAddress);
        postParameters.put("locationid", locationId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Add Mailchimp Subscriber) = [" + jsonResponse.toString() + "]");

                try {
                    // Check whether the service returned an error...

                    boolean error = ("Y".equals(jsonResponse.getString("error")))? true : false;
                    if(error) {
                        // Service returned an error, log it and display a message to the user...
                        Log.i("INFO", "Error Creating App User...");

                        handleMailchimpSubscriptionError("Oops!", "An error occurred during the signup process, please try again or contact our support team.");
                    } else {
                        // Service did not return an error...

                        // Get a reference to the Shared Preferences to store the sign up flag...
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        // Set a flag in the Shared Preferences that indicates the MailChimp sign up was successful...
                        editor.putBoolean("com.valvazo.Autowash.KEY_EMAIL_LIST_MAILCHIMP_SIGNUP_SUCCESSFUL", true);
                        // commit writes synchronously, so the flag is stored before the view
                        // switches to the success state. Its boolean result is not checked.
                        editor.commit();

                        if (getView() == null) {
                            return;
                        }

                        // Get a reference to the view elements for when we display a successful MailChimp sign up...
                        ScrollView mailingListSignUpContainer = (ScrollView) getView().findViewById(R.id.mailing_list_sign_up_container);
                        RelativeLayout mailingListSuccessContainer = (RelativeLayout) getView().findViewById(R.id.mailing_list_success_container);

                        // Show the success message for the MailChimp sign up...
                        mailingListSignUpContainer.setVisibility(View.GONE);
                        mailingListSuccessContainer.setVisibility(View.VISIBLE);
                    }
                } catch(JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Add Mailchimp Subscriber)... Message [" + exception.getMessage() + "]");

                    handleMailchimpSubscriptionError("Oops!", "An error occurred during the signup process, please try again or contact our support team.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Add Mailchimp Subscriber)... Error Message [" + error.getMessage() + "]");

                handleMailchimpSubscriptionError("Oops!", "An error occurred during the signup process, please try again or contact our support team.");
            }
        };
        // Passing a non-null JSON body without a method makes Volley send a POST with the
        // parameters as a JSON object, not as form fields.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, (new JSONObject(postParameters)), responseListener, errorListener);
        // Caching is off so that every sign-up attempt reaches the service.
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Called for service errors, unparseable responses and network failures alike. It re-enables
     * the sign-up button so the user can retry, then shows the given title and message.
     */
    public void handleMailchimpSubscriptionError(String errorTitle, String errorMessage) {
        Log.i("INFO", "Handle Mailchimp Subscription Error... Title [" + errorTitle + "], Message [" + errorMessage + "]");

        if (getView() == null || context == null) {
            return;
        }

        // Enable the sign up button...
        Button signUpButton = (Button) getView().findViewById(R.id.button_mailing_list_sign_up);
        signUpButton.setEnabled(true);

        // Show an error dialog...
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(errorTitle);
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
