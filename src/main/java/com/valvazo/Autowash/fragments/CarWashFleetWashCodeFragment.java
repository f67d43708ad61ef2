/*
 * Shows a fleet car wash code, with an optional barcode image, and lets the customer confirm the
 * wash is done. onViewCreated styles the screen, then either restores a code saved in shared
 * preferences or asks the web service for a new one with getCarWashCodeFleet. A successful
 * response updates the fields that refreshView draws and saves the code and program selection
 * under the same preference keys that resetStoredParameters later clears. onStart and onStop raise
 * the screen brightness while the screen is visible and then put it back.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class CarWashFleetWashCodeFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach, so it is only non-null while the
     * fragment is attached; image loads, dialogs and animations all use it.
     */
    Context context = null;

    FrameLayout frameLayout;
    TextView programName, washCodeValue;
    ImageView barcodeImageView;
    Button finishedButton;

    /**
     * Text shown in the wash code view; it holds a dotted placeholder until a restored or freshly
     * fetched code replaces it.
     */
    String sWashCode;
    String sBarcodeValue;
    /**
     * Filled first from the fragment arguments, replaced by the stored values when a saved wash
     * code exists, and written back to preferences when a new code arrives.
     */
    String sCarWashServiceId, sCarWashProgramId, sCarWashProgramName;

    /**
     * Window brightness saved in onStart so that onStop can restore it after this screen forces
     * full brightness.
     */
    float currentScreenBrightness;


    /**
     * Both onAttach overloads pass to the same helper, so context is set whichever one the
     * platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreateView...");

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_fleet_wash_code, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onViewCreated...");

        try {

            // getJSONObject and getString throw JSONException when a key is missing, which jumps
            // to the catch at the end and skips all later setup, including the button listener and
            // the wash code request.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // This ImageView is never added to the layout; it only receives the Picasso download
            // so its drawable can be copied onto the frame background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_wash_code_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Only a non-empty value other than "Y" uses the image unblurred; "Y" or an
                    // empty value both take the blur branch below.
                    if (!sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y"))) {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                    else {

                        try {

                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            // Blurring a quarter-size copy and scaling it back up keeps the blur
                            // cheap; a 1001x800 image becomes 250x200 and returns as 1000x800,
                            // because each cast to int truncates.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);

                            backgroundImage.setImageBitmap(bitmap);

                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } catch (OutOfMemoryError exception) {

                            // The original download is still in backgroundImage because
                            // setImageBitmap has not run yet, so the unblurred image is used
                            // instead.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }

                public void onError() {
                    // On failure the frame keeps whatever background the layout gives it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");

            ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);

            Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

            programName = (TextView) view.findViewById(R.id.text_car_wash_fleet_program_name);

            sWashCode = ".....";
            sBarcodeValue = "";

            // The selection arrives as a serialized map under one bundle key; when the map is
            // absent, the three fields stay null unless stored values restore them.
            HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            if (parametersMap != null) {
                sCarWashServiceId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID");
                sCarWashProgramId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID");
                sCarWashProgramName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME");
            }

            // This preference file and these keys are the ones written by the response listener
            // and cleared by resetStoredParameters.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            String washCode = sharedPreferences.getString("com.valvazo.Autowash.KEY_WASH_CODE_FLEET", "");
            String barcodeValue = sharedPreferences.getString("com.valvazo.Autowash.KEY_WASH_BARCODE_FLEET", "");
            String selectedServiceId = sharedPreferences.getString("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", "");
            String selectedProgramId = sharedPreferences.getString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", "");
            String selectedProgramName = sharedPreferences.getString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", "");

            // A code that was fetched but not yet marked finished takes priority over the
            // arguments, so reopening the screen shows the same code instead of requesting another
            // one.
            if (!washCode.isEmpty()) {

                Log.i("INFO", "Restoring Wash Code View... Wash Code [" + washCode + "], Program ID [" + selectedProgramId + "], Program Name [" + selectedProgramName + "]");

                sWashCode = washCode;
                sBarcodeValue = barcodeValue;
                sCarWashServiceId = selectedServiceId;
                sCarWashProgramId = selectedProgramId;
                sCarWashProgramName = selectedProgramName;
            }

            washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_fleet_wash_code);
            barcodeImageView = (ImageView) view.findViewById(R.id.img_car_wash_fleet_barcode);

            TextView instructionsText = (TextView) view.findViewById(R.id.text_car_wash_fleet_instructions);

            String sWashCodeSource = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeSource");

            // For the "drb" source the instructions mention scanning and the code text drops to
            // 10dp, converted to pixels because the size is set in COMPLEX_UNIT_PX.
            if (!sWashCodeSource.isEmpty() && "drb".equals(sWashCodeSource)) {
                instructionsText.setText("Scan or enter this wash code at the kiosk");
                washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(10));
            }

            finishedButton = (Button) view.findViewById(R.id.button_car_wash_fleet_finished);

            finishedButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    Log.i("INFO", "Pressed FINISHED...");

                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // The vacuum program skips the confirmation dialog and returns to check-in
                    // right away.
                    if (sCarWashProgramId.equals("vacuum")) {
                        resetStoredParameters();
                        ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                    }
                    else {

                        // The dialog is built on the attached context, which is non-null while the
                        // button is visible.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                        String alertTitle = "Finished Your Wash?";
                        String alertMessage = "Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.";

                        alertDialog.setTitle(alertTitle);
                        alertDialog.setMessage(alertMessage);

                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                // The stored values are cleared before navigating, so the next
                                // visit finds no saved code and requests a new one.
                                resetStoredParameters();

                                ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                            }
                        });

                        alertDialog.show();
                    }

                }

            });

            // Refresh View
            refreshView();

            // refreshView has already shown the restored code or the placeholder; a request goes
            // out only when nothing was restored.
            if (washCode.isEmpty()) {
                // Get Wash Code
                getCarWashCodeFleet(sCarWashProgramId, sCarWashServiceId);
            }

            // Style and Animate View
            // ---
            TextView thankYou = (TextView) view.findViewById(R.id.text_car_wash_fleet_thank_you);
            // This is the same view as instructionsText above, looked up again so that it can be
            // colored and animated.
            TextView instructions = (TextView) view.findViewById(R.id.text_car_wash_fleet_instructions);

            String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Colors are applied only when the style string contains "rgb"; AppManager turns that
            // string into a color int.
            if (!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {

                int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);

                thankYou.setTextColor(textColor);
                programName.setTextColor(textColor);
                instructions.setTextColor(textColor);
                washCodeValue.setTextColor(textColor);
            }

            if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {

                int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);

                // The button gets an 8dp rounded rectangle in the configured color, which replaces
                // its default background.
                GradientDrawable backgroundDrawable = new GradientDrawable();
                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(buttonColor);

                finishedButton.setBackground(backgroundDrawable);
            }

            // Each Animation object is shared, so the three text views given the slide-in-left
            // animation move in step.
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            appLogoImage.startAnimation(slideInTopFadeInAnimation);

            thankYou.startAnimation(slideInLeftFadeInAnimation);
            programName.startAnimation(slideInLeftFadeInAnimation);
            instructions.startAnimation(slideInLeftFadeInAnimation);

            finishedButton.startAnimation(slideInBottomFadeInAnimation);
            // ---

        } catch (JSONException exception) {

            // Any missing required style or logo key ends setup here, and the exception is only
            // logged.
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }

    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStart...");

        super.onStart();

        // The window attributes object is changed in place and then reapplied, because changes to
        // it do not take effect until setAttributes is called.
        WindowManager.LayoutParams windowParameters = getActivity().getWindow().getAttributes();

        // Recording the value before any change lets onStop restore it even when this screen left
        // the brightness alone.
        currentScreenBrightness = windowParameters.screenBrightness;

        String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        // Full brightness is forced only when barcodes are turned on, which makes the displayed
        // barcode easier to scan.
        if (!sDisplayWashBarcode.isEmpty() && sDisplayWashBarcode.equals("Y")) {
            windowParameters.screenBrightness = 1.0f;
            getActivity().getWindow().setAttributes(windowParameters);
        }

    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStop...");

        super.onStop();

        WindowManager.LayoutParams windowParameters = getActivity().getWindow().getAttributes();

        // This is the brightness captured in onStart, reapplied whether or not onStart changed it.
        windowParameters.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(windowParameters);

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onDetach...");

        super.onDetach();

        // Clearing context lets a late web response see that the fragment is detached and fall
        // back to the activity in displayWashCodeErrorAlert.
        context = null;
    }


    /* PRIVATE METHODS */

    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        // Draws the current field values; it runs once at view creation and again each time a new
        // code arrives.
        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        // The barcode image loads only when the barcode flag is "Y" and a barcode value exists, so
        // a restored entry with an empty barcode shows the code text alone.
        if (!sDisplayWashBarcode.isEmpty() && sDisplayWashBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {

            // The barcode value goes straight into the query string of a remote image service that
            // renders it as a horizontal code39 image.
            String sBarcodeImageUrl = "https://www.washcodes.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=code39&sizefactor=5";

            Picasso.with(context).load(sBarcodeImageUrl).into(barcodeImageView);
        }

    }

    /**
     * Empties every key that a successful response writes, except the review prompt counter, so no
     * saved code is found on the next visit.
     */
    private void resetStoredParameters() {

        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_WASH_CODE_FLEET", "");
        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_WASH_BARCODE_FLEET", "");
        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", "");
        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", "");
        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", "");
        // commit writes synchronously, so the values are cleared before the check-in fragment is
        // shown.
        sharedPreferencesEditor.commit();

    }

    /**
     * Shows the message with two choices: Cancel returns to check-in, and Call Support opens the
     * dialer.
     */
    private void displayWashCodeErrorAlert(String errorMessage) {

        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        final Context dialogContext;

        // The alert can arrive after the fragment has detached and context was nulled. It then
        // falls back to the activity, and without one no alert can be shown.
        if (context == null) {

            if (getActivity() == null) {
                return;
            }
            else {
                dialogContext = getActivity();
            }
        }
        else {
            dialogContext = context;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(dialogContext).create();

        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();

                // Return to Car Wash Fleet Check-In
                ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Call Support", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();

                callSupport();
            }
        });

        alertDialog.show();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
     * user, so no call permission is needed.
     */
    private void callSupport() {

        Log.i("INFO", "Call Support...");

        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:555-010-0199"));
        startActivity(callIntent);
    }


    /* WEB SERVICE METHODS */

    private void getCarWashCodeFleet(String carWashProgramId, String carWashServiceId) {

        // The returned code and barcode are persisted together with the current program and
        // service fields, so these arguments should match those fields.
        Log.i("INFO", "Get Car Wash Code... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Only the local calendar date is sent, with no time of day, even though the parameter is
        // named localtime.
        @SuppressLint("SimpleDateFormat") DateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd");
        String sCurrentDateTimeLocal = dateFormatLocal.format(new Date());

        // The email goes through Uri.encode so characters such as @ and + survive the query
        // string; the location, program, service and date values are appended as they are.
        String webServiceUrl = "https://www.washcodes.example/ws/mobile/getcarwashcodefleet.php?appid=YOUR_APP_ID&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&programid=" + carWashProgramId + "&serviceid=" + carWashServiceId + "&localtime=" + sCurrentDateTimeLocal;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Get Car Wash Code Fleet) = [" + jsonResponse.toString() + "]");

                // Parse JSON object response
                try {
                    // If the error flag or any field read below is missing, getBoolean or
                    // getString throws, and the catch only logs it, so the user sees no alert and
                    // the placeholder stays.
                    boolean error = jsonResponse.getBoolean("error");

                    if (error) {

                        String errorMessage = jsonResponse.getString("errorMessage");
                        // The server's own message is shown, and its Cancel button leads back to
                        // check-in.
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else {

                        final String washCode = jsonResponse.getString("washCode");
                        final String barcodeValue = jsonResponse.getString("barcodeValue");

                        // With an activity, the update is posted to its UI thread; without one,
                        // the fields are still set and refreshView runs directly.
                        if (getActivity() != null) {

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    refreshView();
                                }
                            });
                        }
                        else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            refreshView();
                        }

                        // The code is saved after display so that a later onViewCreated restores
                        // it instead of fetching again.
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                        // Save Wash Code values to user preferences
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_WASH_CODE_FLEET", washCode);
                        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_WASH_BARCODE_FLEET", barcodeValue);
                        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);

                        // Each non-vacuum code received adds one to the review prompt interaction
                        // count; for example, a stored 2 becomes 3 in the same commit as the code.
                        if (!sCarWashProgramId.equals("vacuum")) {

                            int nYelpReviewPromptInteractionCount = sharedPreferences.getInt("com.valvazo.Autowash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);

                            nYelpReviewPromptInteractionCount++;

                            sharedPreferencesEditor.putInt("com.valvazo.Autowash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", nYelpReviewPromptInteractionCount);
                        }

                        sharedPreferencesEditor.commit();
                    }

                }
                catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {

                // This listener covers every Volley failure, including timeouts and non-JSON
                // responses.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Fleet)... Error Message [" + error.getMessage() + "]");

                // Network failures get a fixed generic message instead of the server's text.
                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";

                displayWashCodeErrorAlert(errorMessage);
            }
        };

        // Initiate HTTP Request
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        // With caching off, every request reaches the server, so a cached response never hands
        // back an old wash code.
        httpRequest.setShouldCache(false);
        // With a negative retry count Volley has no retry attempts left after the first send, so a
        // failed request goes straight to errorListener.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // The request runs asynchronously on the shared queue, so onViewCreated returns before
        // either listener is called.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

}
