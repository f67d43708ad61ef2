/*
 * Shows a member's car wash code for the chosen program. On view creation it either restores a
 * code saved in shared preferences or, when none is saved, asks a web service for one through the
 * shared Volley queue; refreshView then pushes the program name, code text and optional barcode
 * image into the views. The success listener saves the code and the selection under the same
 * preference keys that resetStoredParameters later blanks when the user finishes and goes back to
 * the summary fragment. onStart raises window brightness when barcodes are enabled, and onStop
 * writes back the value onStart saved.
 */
package com.valvazo.Autowash.fragments;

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
import android.view.SoundEffectConstants;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubWashCodeFragment extends Fragment {

    /**
     * Program name, program id and service id come from the fragment arguments or, when a saved
     * wash code exists, from shared preferences; the wash code listener writes them back under the
     * same keys.
     */
    String sCarWashProgramName;
    String sCarWashProgramId;
    String sCarWashServiceId;
    /**
     * Text shown as the code; it starts as a placeholder of dots until a restored or fetched code
     * replaces it.
     */
    String sWashCode;
    /**
     * Barcode payload; while empty, refreshView loads no barcode image.
     */
    String sBarcodeValue;
    ImageView barcodeImageView;
    TextView programName;
    TextView washCodeValue;
    Button finishedButton;
    FrameLayout frameLayout;
    /**
     * Set by both attach overloads and cleared in onDetach, so code that can run after detach,
     * such as the error alert, has to cope with null.
     */
    Context context;
    /**
     * Window brightness captured in onStart and written back in onStop.
     */
    float currentScreenBrightness;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_wash_code, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onViewCreated...");
        try {
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout; it only serves as a Picasso target
            // whose decoded drawable becomes the frame background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = view.findViewById(R.id.fragment_car_wash_member_club_wash_code_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur is applied when the setting is absent or exactly "Y"; any other value
                    // uses the image unblurred.
                    if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                        try {
                            Bitmap sourceImage = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // The blur runs on a quarter-size copy, which is then scaled back up
                            // fourfold; for example 1080x1920 blurs at 270x480 and returns at
                            // 1080x1920, while a width of 1081 truncates to 270 and comes back as
                            // 1080.
                            int scaledWidth = (int) (sourceImage.getWidth() * 0.25);
                            int scaledHeight = (int) (sourceImage.getHeight() * 0.25);
                            sourceImage = Bitmap.createScaledBitmap(sourceImage, scaledWidth, scaledHeight, false);
                            sourceImage = AppManager.getInstance().blurImage(sourceImage);
                            scaledWidth = (int) (sourceImage.getWidth() * 4.0);
                            scaledHeight = (int) (sourceImage.getHeight() * 4.0);
                            sourceImage = Bitmap.createScaledBitmap(sourceImage, scaledWidth, scaledHeight, false);
                            backgroundImage.setImageBitmap(sourceImage);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError error) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }

                }

                @Override
                public void onError() {
                    // On failure the frame keeps whatever background the layout gave it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
            Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

            programName = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
            // Placeholder shown until a saved or fetched code replaces it; the barcode stays empty
            // so no image is requested yet.
            sWashCode = ".....";
            sBarcodeValue = "";

            @SuppressWarnings("unchecked")
            HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            if (parametersMap != null) {
                sCarWashServiceId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID");
                sCarWashProgramId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID");
                sCarWashProgramName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME");
            }

            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String washCode = sharedPreferences.getString("com.valvazo.Autowash.KEY_WASH_CODE", "");
            String barcodeValue = sharedPreferences.getString("com.valvazo.Autowash.KEY_WASH_BARCODE", "");
            String selectedServiceId = sharedPreferences.getString("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", "");
            String selectedProgramId = sharedPreferences.getString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", "");
            String selectedProgramName = sharedPreferences.getString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", "");
            // A non-empty saved code means a code was issued and the user has not finished yet;
            // the saved values override the arguments so the same code is shown again when the
            // screen is revisited.
            if (!washCode.isEmpty()) {
                Log.i("INFO", "Restoring Wash Code View... Wash Code [" + washCode + "], Program ID [" + selectedProgramId + "], Program Name [" + selectedProgramName + "]");
                sWashCode = washCode;
                sBarcodeValue = barcodeValue;
                sCarWashServiceId = selectedServiceId;
                sCarWashProgramId = selectedProgramId;
                sCarWashProgramName = selectedProgramName;
            }

            washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_member_club_wash_code);
            barcodeImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_barcode);
            TextView instructionsText = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);
            String sWashCodeSource = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeSource");
            // With the source "drb" the instructions mention scanning and the code text shrinks to
            // 10dp, converted to pixels because the size is passed as COMPLEX_UNIT_PX.
            if (!sWashCodeSource.isEmpty() && "drb".equals(sWashCodeSource)) {
                instructionsText.setText("Scan or enter this wash code at the kiosk");
                washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(10));
            }
            finishedButton = (Button) view.findViewById(R.id.button_car_wash_member_club_finished);
            finishedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View finishedButtonView) {
                    Log.i("INFO", "Pressed FINISHED...");
                    finishedButtonView.playSoundEffect(SoundEffectConstants.CLICK);

                    //Vacuum programs go straight back to the summary without the confirmation dialog
                    if (sCarWashProgramId.equals("vacuum")) {
                        resetStoredParameters();
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                    } else {
                        // The dialog is built on the context field captured at attach time.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        String alertTitle = "Finished Your Wash?";
                        String alertMessage = "Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.";
                        alertDialog.setTitle(alertTitle);
                        alertDialog.setMessage(alertMessage);
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });
                        alertDialog.show();
                    }
                }
            });

            // The placeholder or restored code is shown first; a request is made only when nothing
            // was restored, so returning to this screen reuses the saved code instead of asking
            // for another.
            refreshView();
            if (washCode.isEmpty()) {
                getCarWashCode(sCarWashProgramId, sCarWashServiceId);
            }

            TextView thankYou = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);

            String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // Only values containing "rgb" are passed to getColorWithRGB; anything else keeps the
            // layout colors.
            if (!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
                int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
                thankYou.setTextColor(textColor);
                programName.setTextColor(textColor);
                instructionsText.setTextColor(textColor);
                washCodeValue.setTextColor(textColor);
            }
            if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
                // The button background becomes a rectangle with 8dp rounded corners filled with
                // the configured color.
                GradientDrawable backgroundDrawable = new GradientDrawable();
                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(buttonColor);
                finishedButton.setBackground(backgroundDrawable);
            }

            // The left slide animation object is shared by three views, so they animate in step.
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
            appLogoImage.startAnimation(slideInTopFadeInAnimation);
            thankYou.startAnimation(slideInLeftFadeInAnimation);
            programName.startAnimation(slideInLeftFadeInAnimation);
            instructionsText.startAnimation(slideInLeftFadeInAnimation);
            finishedButton.startAnimation(slideInBottomFadeInAnimation);
        } catch (JSONException exception) {
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStart...");
        super.onStart();
        WindowManager.LayoutParams windowParameters = getActivity().getWindow().getAttributes();
        currentScreenBrightness = windowParameters.screenBrightness;
        String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!sDisplayWashBarcode.isEmpty() && sDisplayWashBarcode.equals("Y")) {
            windowParameters.screenBrightness = 1;
            getActivity().getWindow().setAttributes(windowParameters);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStop...");
        super.onStop();
        WindowManager.LayoutParams windowParameters = getActivity().getWindow().getAttributes();
        windowParameters.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(windowParameters);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onDetach...");
        super.onDetach();
        // Clearing the field lets displayWashCodeErrorAlert detect detach and fall back to the
        // activity.
        context = null;
    }

    /**
     * Copies the current fields into the views, so it needs the view lookups done in onViewCreated
     * and must run on the UI thread. The barcode image loads only when barcodes are enabled and a
     * value exists; with the placeholder state nothing is requested.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);
        String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!sDisplayWashBarcode.isEmpty() && sDisplayWashBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {
            // The remote service draws the value as a horizontal code39 image sized by the query
            // parameters, and Picasso places it in the barcode view.
            String sBarcodeImageUrl = "https://www.washapp.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=code39&sizefactor=5";
            Picasso.with(barcodeImageView.getContext()).load(sBarcodeImageUrl).into(barcodeImageView);
        }
        Log.i("INFO", "Display Barcode [" + sDisplayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");
    }

    /**
     * Reached from the Yes button; it clears the saved code before switching to the summary so the
     * next visit requests a fresh one.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");
        resetStoredParameters();
        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Writes empty strings rather than removing the keys, and onViewCreated treats an empty wash
     * code as nothing saved; commit writes synchronously, so the cleared state exists before the
     * summary fragment loads.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters"    );
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_WASH_CODE", "");
        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_WASH_BARCODE", "");
        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", "");
        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", "");
        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", "");
        sharedPreferencesEditor.commit();
    }

    /**
     * Cancel returns to the summary only while still attached, and Call Support opens the dialer;
     * neither choice touches preferences, and since nothing was saved on failure, the next visit
     * requests a code again.
     */
    private void displayWashCodeErrorAlert(String message) {
        Log.i("INFO", "Display Wash Code Error Alert [" + message + "]");
        final Context alertContext;
        // The alert can fire after detach, so the context falls back from the fragment's context
        // to the activity, and no alert is shown when neither is available.
        if (context == null) {
            if (getActivity() == null) {
                Log.i("INFO", "Fragment Detached, Wash Code Error Alert Not Shown...");
                return;
            } else {
                alertContext = getActivity();
            }
        } else {
            alertContext = context;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getActivity() != null) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                }
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Call Support", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callSupport();
            }
        });
        alertDialog.show();
    }

    /**
     * ACTION_DIAL only pre-fills the dialer, so no call permission is needed and the user still
     * places the call.
     */
    private void callSupport() {
        Log.i("INFO", "Call Support...");
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:555-010-0199"));
        startActivity(callIntent);
    }

    /**
     * Collects the email and location from preferences, the program and service ids from its
     * parameters, and the plan and vehicle ids from the arguments into a query string, then queues
     * the request; the listeners run later and may find the fragment detached.
     */
    private void getCarWashCode(String carWashProgramId, String carWashServiceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId + "]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        // Only the date, in year-month-day form and the device's time zone, is sent as localtime.
        String sCurrentDateTimeLocal = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        @SuppressWarnings("unchecked")
        HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");
        String sVehicleId = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_ID");

        String webServiceUrl = "https://www.washapp.example/ws/mobile/getcarwashcodemember.php?" + "appid=" + "YOUR_APP_ID" + "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&programid=" + carWashProgramId +
                "&serviceid=" + carWashServiceId + "&localtime=" + sCurrentDateTimeLocal + "&planid=" + sPlanId + "&vehicleid=" + sVehicleId;

        Response.Listener<JSONObject> responseListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");
                try {
                    // When error is true, errorMessage goes to the alert; otherwise washCode and
                    // barcodeValue are both required, and a missing key throws a JSONException
                    // that is only logged, leaving the placeholder on screen.
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    } else {
                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");

                        // Volley normally delivers listeners on the main thread, so both branches
                        // update the views there; the branch without an activity updates the
                        // fields and views directly.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            refreshView();
                        }

                        // The code is saved together with the current selection so onViewCreated
                        // can restore the whole screen later; this runs whether or not the
                        // fragment is still attached.
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_WASH_CODE", washCode);
                        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_WASH_BARCODE", barcodeValue);
                        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);

                        //Vacuum programs don't count toward the review prompt interactions
                        if (!sCarWashProgramId.equals("vacuum")) {
                            // The counter defaults to 0, so the first issued non-vacuum code
                            // stores 1 and each later one adds one.
                            int yelpReviewPromptInteractionCount = sharedPreferences.getInt("com.valvazo.Autowash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            yelpReviewPromptInteractionCount += 1;
                            sharedPreferencesEditor.putInt("com.valvazo.Autowash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptInteractionCount);
                        }
                        // A single commit stores the code, the selection and the counter together.
                        sharedPreferencesEditor.commit();
                    }
                } catch (JSONException exception) {
                    Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener =  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // Passing a null body to this constructor makes it a GET request.
        final JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        // Caching is off, so every call reaches the server instead of reusing an earlier code.
        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        // The request runs asynchronously on the shared queue, so this method returns before
        // either listener fires.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

}
