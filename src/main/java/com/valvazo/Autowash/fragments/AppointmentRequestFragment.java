/*
 * Shows an appointment request form, lays a background image behind it, and posts the entered
 * details as JSON to a web service. onAttach stores the host context and onDetach clears it. The
 * asynchronous Picasso and Volley callbacks read that context and the fragment's view, so they
 * test for null before showing dialogs or touching fields. onViewCreated wires the toolbar title,
 * back button and send button from the arguments bundle and the layout. A valid click disables the
 * send button and calls sendAppointmentRequest, whose listeners end either in a success dialog
 * with cleared fields or in displayAppointmentRequestError.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentRequestFragment extends Fragment {

    /**
     * Host context used to build alert dialogs; it is non-null only between attach and detach,
     * which is why the network callbacks test it before use.
     */
    Context context;
    /**
     * Container whose background receives the loaded image; it is assigned in onViewCreated before
     * the Picasso load starts, so the load callback can use it.
     */
    FrameLayout frameLayout;

    /**
     * Both attach overloads route to onAttachToContext so the context is stored whichever one the
     * platform invokes; where the Context overload also calls the Activity one, the same host is
     * simply stored twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside AppointmentRequestFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside AppointmentRequestFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside AppointmentRequestFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AppointmentRequestFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_appointment_request, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside AppointmentRequestFragment onViewCreated...");

        // A JSONException from a missing "styles" object or image URL skips only the background
        // image. The title, the back button and both click listeners are still set.
        try {

            // load background image using Picasso
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout; it only receives Picasso's decoded
            // drawable, which is then handed to frameLayout as its background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_appointment_request_container);
            // The load is asynchronous, so onViewCreated goes on to set the title and listeners
            // before either callback runs.
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            // check if we need to blur the background image
                            String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                            // Blur is applied when the style value is missing or empty, or exactly
                            // "Y"; any other value, such as "N" or a lowercase "y", keeps the
                            // image sharp.
                            if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {

                                // blur the background image on a downscaled copy, then scale it back up
                                try {
                                    ImageView blurredBackgroundImage = backgroundImage;
                                    // The cast reads the bitmap behind the drawable Picasso has
                                    // just set on the holder view.
                                    Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();
                                    // The blur runs on a quarter-size copy; a 1000x750 image
                                    // becomes 250x187, because the int cast drops the .5.
                                    bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 0.25), (int)(bitmap.getHeight() * 0.25), false);
                                    bitmap = AppManager.getInstance().blurImage(bitmap);
                                    // Scaling by 4 brings the copy back near full size without
                                    // bilinear filtering; if blurImage keeps the dimensions, the
                                    // 250x187 copy becomes 1000x748.
                                    bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 4.0), (int)(bitmap.getHeight() * 4.0), false);
                                    blurredBackgroundImage.setImageBitmap(bitmap);
                                    // The blurred bitmap is written back into the holder ImageView
                                    // first, and its drawable then becomes the container
                                    // background.
                                    frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                                } catch (OutOfMemoryError exception) {

                                    // Any of the bitmap allocations above can run out of memory;
                                    // the fallback shows whatever image the holder still holds, so
                                    // the screen still gets a background.
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");

                                    // no blur applied (image is not blurred)
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }

                            } else {

                                // no blur applied (image is not blurred)
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }

                        }

                        @Override
                        public void onError() {
                            // On a failed load no background is set here, and the form stays
                            // usable.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

        } catch(JSONException exception) {

            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }

            // display the title for this view in the top toolbar
            final TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_appointment_request_title);
            // The fragment must be created with an arguments bundle holding MENU_ITEM_TITLE,
            // because getArguments() is dereferenced directly.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // handler for if user presses the 'Back' button
            final ImageView backButton = (ImageView) view.findViewById(R.id.img_appointment_request_back_button);
            // The click handler casts the host to TabsActivity to switch to the More view, so this
            // fragment only works inside a TabsActivity.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // show the 'More' view
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // getBoolean returns false when INCLUDE_BACK_BUTTON is absent, so the back button is
            // hidden unless the caller asks for it.
            backButton.setVisibility(((getArguments().getBoolean("INCLUDE_BACK_BUTTON")) ? View.VISIBLE : View.GONE));

            // handler for if user presses the 'Send Request' button
            final EditText nameInput = (EditText) view.findViewById(R.id.input_appointment_request_name);
            final EditText phoneNumberInput = (EditText) view.findViewById(R.id.input_appointment_request_phone_number);
            final EditText emailAddressInput = (EditText) view.findViewById(R.id.input_appointment_request_email_address);
            final EditText messageInput = (EditText) view.findViewById(R.id.input_appointment_request_message);
            // The message and preferred-time fields are optional: they are read and sent but never
            // validated.
            final EditText preferredAppointmentTimeInput = (EditText) view.findViewById(R.id.input_appointment_request_preferred_time);
            final Button sendRequestButton = (Button) view.findViewById(R.id.button_appointment_request_send_request);
            sendRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed SEND REQUEST");
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // validate the entries (name, phone number and email address required)
                    boolean nameError = (nameInput.getText().toString().length() < 2);
                    // Name and phone number need at least two characters, so "Al" passes while "A"
                    // or an empty field fails; spaces count because the text is not trimmed.
                    boolean phoneNumberError = (phoneNumberInput.getText().toString().length() < 2);
                    // The email check is delegated to the host TabsActivity.
                    boolean emailAddressError = !((TabsActivity) getActivity()).isValidEmail(emailAddressInput.getText().toString());
                    Log.i("INFO", "Name Error [" + nameError + "], Phone Number Error [" + phoneNumberError + "], Email Address Error [" + emailAddressError + "]");
                    // One dialog covers all three failures; the fields keep what was typed and no
                    // request is sent.
                    if (nameError || phoneNumberError || emailAddressError) {

                        // show an alert informing the user that the name, phone number and email address are required
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Oops!");
                        alertDialog.setMessage("Please be sure to fill in at least your name, phone number, and email address in order to send your request.");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                    } else {

                        // collect the entries and send the appointment request
                        String sName = nameInput.getText().toString();
                        String sPhoneNumber = phoneNumberInput.getText().toString();
                        String sEmailAddress = emailAddressInput.getText().toString();
                        String sMessage = messageInput.getText().toString();
                        String sPreferredAppointmentTime = preferredAppointmentTimeInput.getText().toString();

                        // disable the button to submit the request (to prevent duplicate requests being submitted)
                        Button sendRequestButton = (Button) view.findViewById(R.id.button_appointment_request_send_request);
                        // The clicked view is the send button itself, so the lookup above finds
                        // the same button; disabling it blocks a second tap while the request is
                        // in flight.
                        sendRequestButton.setEnabled(false);

                        // send the appointment request
                        sendAppointmentRequest(sName, sPhoneNumber, sEmailAddress, sMessage, sPreferredAppointmentTime);
                    }
                }
            });
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside AppointmentRequestFragment onDetach...");

        super.onDetach();
        // Cleared after the superclass detach so pending callbacks see null and skip their
        // dialogs.
        context = null;

    }

    /**
     * Builds a JSON POST from the form values plus the stored location id and queues it on the
     * shared Volley queue. It returns at once, and the result arrives later in one of the two
     * listeners below.
     */
    public void sendAppointmentRequest(String sName, String sPhoneNumber, String sEmailAddress, String sMessage, String sPreferredAppointmentTime) {

        Log.i("INFO", "Send Appointment Request... Name [" + sName + "], Phone Number [" + sPhoneNumber + "], Email Address [" + sEmailAddress + "], Message [" + sMessage + "], Preferred Time [" + sPreferredAppointmentTime + "]");

        // retrieve the current location id saved in the shared preferences
        String locationId = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // invokes a web service to send the appointment request
        String webServiceUrl = "https://www.appointments-service.example/ws/mobile/sendappointmentrequest.php";
        // locationid is sent as an empty string when no location id has been saved, because of the
        // getString default above.
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("name", sName);
        postParameters.put("phonenumber", sPhoneNumber);
        postParameters.put("emailaddress", sEmailAddress);
        postParameters.put("message", sMessage);
        postParameters.put("preferredtime", sPreferredAppointmentTime);
        postParameters.put("locationid", locationId);
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Send Appointment Request) = [" + jsonResponse.toString() + "]");

                try {

                    // getBoolean throws JSONException when "error" is missing or not a boolean;
                    // that lands in the catch below and shows the same failure dialog.
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {

                        Log.i("INFO", "Error Sending Appointment Request...");

                        displayAppointmentRequestError("Oops!", "An error occurred submitting your request, please call us directly to book your next appointment.");

                    } else {

                        // The reply can arrive after the user has left this screen; returning here
                        // skips clearing the fields and showing the dialog once the view or
                        // context is gone.
                        if (getView() == null || context == null) {
                            return;
                        }

                        // clear all input fields
                        final EditText nameInput = (EditText) getView().findViewById(R.id.input_appointment_request_name);
                        final EditText phoneNumberInput = (EditText) getView().findViewById(R.id.input_appointment_request_phone_number);
                        final EditText emailAddressInput = (EditText) getView().findViewById(R.id.input_appointment_request_email_address);
                        final EditText messageInput = (EditText) getView().findViewById(R.id.input_appointment_request_message);
                        final EditText preferredAppointmentTimeInput = (EditText) getView().findViewById(R.id.input_appointment_request_preferred_time);
                        // Fields are cleared only on success, so after an error the typed values
                        // stay on screen.
                        nameInput.setText("");
                        phoneNumberInput.setText("");
                        emailAddressInput.setText("");
                        messageInput.setText("");
                        preferredAppointmentTimeInput.setText("");

                        // show an alert informing the user that the request was submitted successfully
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Thank You!");
                        alertDialog.setMessage("We have received your appointment request and will be in touch with you shortly to arrange a specific date and time.");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }

                } catch(JSONException exception) {

                    Log.i("INFO", "Error Parsing JSON (Send Appointment Request)... Message [" + exception.getMessage() + "]");

                    displayAppointmentRequestError("Oops!", "An error occurred submitting your request, please call us directly to book your next appointment.");
                }
            }
        };
        // Network failures, timeouts, HTTP error codes and replies that are not valid JSON reach
        // this listener and show the shared failure message.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Send Appointment Request)... Error Message [" + error.getMessage() + "]");

                displayAppointmentRequestError("Oops!", "An error occurred submitting your request, please call us directly to book your next appointment.");
            }
        };
        // With a non-null body this Volley constructor sends a POST, and the map becomes a flat
        // JSON object such as {"name":"Al","locationid":""}.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        // Caching is off so each submission goes to the server instead of being answered from
        // Volley's cache.
        httpRequest.setShouldCache(false);
        // A retry count below zero means a timed-out request is reported through the error
        // listener rather than sent again.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request runs on the shared queue from AppManager; no reference to it is kept, so it
        // is not cancelled when the fragment detaches.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Shared by both failure paths in sendAppointmentRequest; it shows a one-button dialog and
     * changes no other state.
     */
    public void displayAppointmentRequestError(String errorTitle, String errorMessage) {

        Log.i("INFO", "Display Appointment Request Error... Title [" + errorTitle + "], Message [" + errorMessage + "]");

        // A dialog cannot be built without the host context, so after detach only the log line
        // above runs.
        if (context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(errorTitle);
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

}
