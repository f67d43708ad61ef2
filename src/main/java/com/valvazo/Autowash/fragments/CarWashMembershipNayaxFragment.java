/*
 * Shows a selected program on a styled screen and, when Activate is pressed, asks a backend to
 * notify a Nayax machine, then follows the resulting transaction until it ends. onViewCreated
 * reads the program and machine from the argument map, loads the background and logo, and wires
 * the button to notifyNayax. notifyNayax opens a modal status dialog and posts the request; on
 * success it stores the transaction id and starts a Timer that calls getTransactionStatus every
 * 1.5 seconds. Each poll answer goes through processTransactionStatusUpdate on the UI thread,
 * which updates the dialog and, on a final step, stops the timer and sets exitScreen, which
 * decides what Close does.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends android.app.Fragment, so getActivity and getView return null once detached; several
 * callbacks below check getActivity before touching the host.
 */
public class CarWashMembershipNayaxFragment extends Fragment
{
    /**
     * Host context captured on attach and cleared on detach; the status dialog is built from it,
     * so the dialog can only be opened while attached.
     */
    Context context;
    /**
     * Polling timer; null means nothing is scheduled, which setupStatusCheckTimer relies on to
     * keep at most one timer running.
     */
    Timer timer;
    /**
     * Id returned by a successful notify call; it stays empty until then and is sent as the id of
     * every status poll.
     */
    String nayaxTransactionId = "";

    /**
     * Becomes true once the transaction reaches a final step or the backend reports an error;
     * Close then leaves for the check-in screen instead of re-enabling Activate.
     */
    boolean exitScreen = false;

    /**
     * Dialog widgets, reassigned each time displayTransactionStatusDialog builds a new dialog; the
     * notify and poll callbacks write to whichever dialog was opened last.
     */
    TextView transactionStatus;
    Button activateMachineButton;
    /**
     * Label saved just before Activate shows Processing, restored by Close when exitScreen is
     * still false.
     */
    CharSequence activateButtonText;
    Button closeDialogButton;
    ProgressBar progressBar;
    /**
     * Container that receives the loaded background image, blurred or not, as its background.
     */
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context ctx)
    {
        super.onAttach(ctx);

        Log.i("INFO","Inside CarWashMembershipNayaxFragment onAttach(Context)...");

        // Both attach variants funnel into the same helper, so context is set whether the platform
        // delivers the Context or the Activity callback.
        onAttachToContext(ctx);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO","Inside CarWashMembershipNayaxFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context ctx)
    {
        context = ctx;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO","Inside CarWashMembershipNayaxFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO","Inside CarWashMembershipNayaxFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_membership_nayax,container,false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO","Inside CarWashMembershipNayaxFragment onViewCreated...");

        try
        {
            // Requires arguments holding a HashMap under BUNDLE_PARAMETERS_MAP; any key absent
            // from that map comes back as null and is shown or logged as such.
            HashMap<String,String> parametersMap = (HashMap<String,String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            final String sProgramName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME");
            String sProgramPrice = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE");
            String sNayaxMachineId = parametersMap.get("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID");

            Log.i("INFO","Program Name [" + sProgramName + "], Price [" + sProgramPrice + "], Nayax ID [" + sNayaxMachineId + "]");

            // getJSONObject and getString throw when a key is absent, jumping to the catch at the
            // end and skipping every step after the throw, including wiring the Activate button.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Off-screen ImageView used only as Picasso's target; its drawable is later handed to
            // frameLayout as a background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_nayax_container);

            // Loading is asynchronous; the callback runs after onViewCreated returns, by which
            // time frameLayout has been assigned.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage,

                    new Callback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            Log.i("INFO","Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            // Retrieve the view background image blur indicator if present.
                            String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            // A missing indicator yields optString's empty default and so is
                            // blurred, as is Y; a value such as N, or any other non-empty text,
                            // renders the image unblurred.
                            if (!sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y")))
                            {
                                // Render the background image as-is (with no blur) if the blur indicator is present
                                // and is set to something other than "Y".

                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                            else
                            {
                                // Otherwise, blur the image.

                                try
                                {
                                    // Reads the bitmap that Picasso placed on the target view, so
                                    // it can be resized and blurred.
                                    BitmapDrawable bitmapDrawable = (BitmapDrawable) backgroundImage.getDrawable();
                                    Bitmap bitmap = bitmapDrawable.getBitmap();

                                    // Scale the image down by a factor of 0.25 before blurring.

                                    int scaledImageWidth = (int) (bitmap.getWidth() * 0.25);
                                    // Blurring a quarter-size copy keeps the work small: 1080 by
                                    // 1920 becomes 270 by 480, and the int cast truncates, so a
                                    // width of 1081 also becomes 270.
                                    int scaledImageHeight = (int) (bitmap.getHeight() * 0.25);

                                    // Passing false asks for resizing without bilinear filtering.
                                    bitmap = Bitmap.createScaledBitmap(bitmap, scaledImageWidth, scaledImageHeight, false);

                                    // The upscale below is based on the size blurImage returns, so
                                    // a 270 by 480 result is stretched back to 1080 by 1920.
                                    bitmap = AppManager.getInstance().blurImage(bitmap);

                                    // Scale the image back up by the same factor that it was scaled down.

                                    int scaledImageWidth2 = (int) (bitmap.getWidth() * 4.0);
                                    // Truncation on the way down is not undone: a 1081-pixel
                                    // source width comes back as 1080.
                                    int scaledImageHeight2 = (int) (bitmap.getHeight() * 4.0);

                                    bitmap = Bitmap.createScaledBitmap(bitmap, scaledImageWidth2, scaledImageHeight2, false);

                                    // The blurred bitmap replaces Picasso's image on the target,
                                    // so the same getDrawable call feeds the background in both
                                    // branches.
                                    backgroundImage.setImageBitmap(bitmap);
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                                catch (OutOfMemoryError ex)
                                {
                                    // Every allocation happens before setImageBitmap, so after an
                                    // OutOfMemoryError the target still holds the original image,
                                    // which becomes the unblurred background.
                                    Log.e("ERROR","OutOfMemoryError Occurred... Message [" + ex.getMessage() + "]");

                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                        }

                        @Override
                        public void onError()
                        {
                            // On failure the container keeps whatever background the layout gave
                            // it.
                            Log.i("INFO","Failed to Load Background Image with Picasso...");
                        }
                    });

            String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");

            ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
            // Loaded with the attach-time context and no callback; a failed load leaves the view
            // as inflated.
            Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

            TextView programNameTop = (TextView) view.findViewById(R.id.text_car_wash_membership_program_name);
            TextView programNameBottom = (TextView) view.findViewById(R.id.text_car_wash_services_item_description);
            programNameTop.setText(sProgramName);
            // The same program name fills both the heading and the item description.
            programNameBottom.setText(sProgramName);

            activateMachineButton = (Button) view.findViewById(R.id.button_activate_nayax_machine);
            activateMachineButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i("INFO","Pressed ACTIVATE");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // The button is disabled so a second tap cannot send a second notify. Closing
                    // the dialog after a failed notify re-enables it.
                    activateButtonText = activateMachineButton.getText();
                    activateMachineButton.setText("Processing...");
                    activateMachineButton.setEnabled(false);

                    // Control continues in notifyNayax, which opens the status dialog and posts
                    // the request.
                    notifyNayax();
                }
            });
        }
        catch (JSONException ex)
        {
            // Reached when a required content key is missing; the screen keeps only what was set
            // up before the throw.
            Log.e("ERROR","Exception Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    @Override
    public void onStart()
    {
        Log.i("INFO","Inside CarWashMembershipNayaxFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO","Inside CarWashMembershipNayaxFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO","Inside CarWashMembershipNayaxFragment onDetach...");

        super.onDetach();

        context = null;

        // Stopping the timer ends polling once the fragment leaves its host; a poll answer already
        // in flight is dropped by processTransactionStatusUpdate because getActivity is then null.
        stopStatusCheckTimer();
    }

    /**
     * Builds and shows a fresh modal dialog with a spinner and a hidden Close button, storing its
     * widgets in the fields the network callbacks update, so it must run before any of those
     * callbacks fire.
     */
    private void displayTransactionStatusDialog()
    {
        Log.i("INFO","Display Transaction Status Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Built from the attach-time context, so this needs the fragment attached.
        final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();

        View alertDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_nayax_transaction_status,null);

        transactionStatusDialog.setView(alertDialogView);
        // Neither back nor an outside tap closes it; the only way out is Close, which is shown
        // only after a failure or a final step.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        transactionStatus = (TextView) alertDialogView.findViewById(R.id.nayax_transaction_status_description);

        progressBar = (ProgressBar) alertDialogView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button) alertDialogView.findViewById(R.id.button_nayax_transaction_status_close);

        // NOTE: Initially make the close transaction status dialog button invisible.
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO","Pressed CLOSE");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                transactionStatusDialog.dismiss();

                // True means the flow ended through a final step or a backend error, so the user
                // leaves for check-in; otherwise the failure allows another try with the saved
                // label restored.
                if (exitScreen == true)
                {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn","", false, null);
                }
                else
                {
                    activateMachineButton.setText(activateButtonText);
                    activateMachineButton.setEnabled(true);
                }
            }
        });

        transactionStatusDialog.show();
    }

    /**
     * Starts polling only if no timer exists, so a repeated call cannot stack a second timer.
     */
    private void setupStatusCheckTimer()
    {
        Log.i("INFO","Setup Status Check Timer");

        if (timer == null)
        {
            timer = new Timer();

            TimerTask timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Runs on the Timer's background thread; it only enqueues a request, and the
                    // answer is handled later through processTransactionStatusUpdate.
                    getTransactionStatus();
                }
            };

            // First poll after 1.5 seconds, then at fixed delays of 1.5 seconds; each tick sends a
            // new request without waiting for earlier ones to answer.
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so the field is reset to null to let
     * setupStatusCheckTimer create a new one; with no timer this does nothing.
     */
    private void stopStatusCheckTimer()
    {
        Log.i("INFO","Stop Status Check Timer");

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Maps the currentStep field of a status answer onto the dialog. NOTIFY_SENT and
     * AUTHORIZATION_RECEIVED only change the text and leave polling on; the other five listed
     * steps hide the spinner, show Close, set exitScreen and stop the timer.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse)
    {
        Log.i("INFO","Process Transaction Status Update");

        // Skips the update once the fragment is detached, since the host activity is no longer
        // available.
        if (getActivity() != null)
        {
            // Switches to the UI thread because the dialog widgets may only be changed there.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.i("INFO", "UI Thread Run Method");

                    AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

                    // An absent field gives an empty string, which matches no branch, so nothing
                    // changes and the next poll tries again.
                    String sCurrentStep = jsonResponse.optString("currentStep");

                    if (sCurrentStep.equals("NOTIFY_SENT"))
                    {
                        transactionStatus.setText("Contacting Machine...");
                    }
                    else if (sCurrentStep.equals("AUTHORIZATION_RECEIVED"))
                    {
                        transactionStatus.setText("Please refer to the machine and select your item(s)...");
                    }
                    else if (sCurrentStep.equals("SETTLEMENT_RECEIVED"))
                    {
                        // Settlement and sale both request a balance refresh from the host; the
                        // sale-end step further down shows the same thanks without one.
                        exitScreen = true;

                        String sPurchaseDescription = "Thank you for stopping by today. We look forward to seeing you soon!";

                        transactionStatus.setText(sPurchaseDescription);

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Retrieve the latest account balance data from the remote web server and refresh the Account Balance tab.
                        ((TabsActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // If a later answer repeats this step after the timer is gone,
                        // stopStatusCheckTimer finds null and does nothing.
                        stopStatusCheckTimer();
                    }
                    else if (sCurrentStep.equals("CANCEL_RECEIVED"))
                    {
                        exitScreen = true;

                        transactionStatus.setText("Transaction cancelled...");

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();
                    }
                    else if (sCurrentStep.equals("REFUND_RECEIVED"))
                    {
                        exitScreen = true;

                        transactionStatus.setText("Transaction refunded...");

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();
                    }
                    else if (sCurrentStep.equals("SALE_RECEIVED"))
                    {
                        exitScreen = true;

                        String sPurchaseDescription = "Thank you for stopping by today. We look forward to seeing you soon!";

                        transactionStatus.setText(sPurchaseDescription);

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Retrieve the latest account balance data from the remote web server and refresh the Account Balance tab.
                        ((TabsActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();
                    }
                    else if (sCurrentStep.equals("SALE_END_NOTIFICATION_RECEIVED"))
                    {
                        // Same thanks text as a settlement or sale, but this step requests no
                        // balance refresh.
                        exitScreen = true;

                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();
                    }
                }
            });
        }
    }

    /**
     * Opens the status dialog before posting so its widgets exist when either callback writes to
     * them, then sends machine, service, program, location, user and date to the notify endpoint.
     * A successful answer stores the transaction id and starts polling; an error flag, malformed
     * answer or network failure shows a message and reveals Close.
     */
    private void notifyNayax()
    {
        Log.i("INFO","Notify Nayax");

        displayTransactionStatusDialog();

        // Reads the same argument map as onViewCreated; the service and program ids are taken only
        // here.
        HashMap<String,String> parametersMap = (HashMap<String,String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String sNayaxMachineId = parametersMap.get("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID");
        String sCarWashServiceId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID");
        String sCarWashProgramId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID");

        // Only the calendar date in year-month-day form is sent, formatted in the device's default
        // time zone.
        String sCurrentDateTimeLocal = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Location and email come from shared preferences and fall back to an empty string when
        // unset.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        String webServiceUrl = "https://www.carwash-backend.example/ws/nayax/notify.php";

        Map<String,String> postParametersMap = new HashMap<String,String>();
        postParametersMap.put("appid","YOUR_APP_ID");
        postParametersMap.put("locationid",locationId);
        postParametersMap.put("email",emailAddress);
        postParametersMap.put("nayaxid",sNayaxMachineId);
        postParametersMap.put("serviceid",sCarWashServiceId);
        postParametersMap.put("programid",sCarWashProgramId);
        postParametersMap.put("localtime",sCurrentDateTimeLocal);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                Log.i("INFO","Web Service Response (Notify Nayax) = [" + jsonResponse.toString() + "]");

                try
                {
                    // A missing "error" or "transactionId" throws and lands in the catch below.
                    // That path, like the network error path, leaves exitScreen false, so Close
                    // dismisses the dialog and re-enables Activate.
                    boolean error = jsonResponse.getBoolean("error");

                    // A backend-reported error counts as terminal, so Close leaves the screen
                    // rather than offering another try.
                    if (error)
                    {
                        String sErrorMessage = jsonResponse.getString("errorMessage");

                        transactionStatus.setText(sErrorMessage);

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Allow the screen to be exited if an error occurred.
                        exitScreen = true;
                    }
                    else
                    {
                        // Retrieve the Nayax transaction ID from the successful response.
                        String sTransactionId = jsonResponse.getString("transactionId");

                        // Set the local Nayax transaction ID from the successful response.
                        nayaxTransactionId = sTransactionId;

                        // Trigger the timer to periodically check the status of the transaction.
                        if (getActivity() != null)
                        {
                            // nayaxTransactionId is set just above, before the first tick 1.5
                            // seconds later needs it; a detached fragment starts no timer.
                            setupStatusCheckTimer();
                        }
                    }
                }
                catch (JSONException ex)
                {
                    Log.i("INFO","Error Parsing JSON (Notify Nayax)... Message [" + ex.getMessage() + "]");

                    String sErrorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";

                    transactionStatus.setText(sErrorMessage);

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                // No network response is present when the request failed before reaching the server.
                int statusCode = (volleyError.networkResponse != null) ? volleyError.networkResponse.statusCode : -1;
                // The raw body is decoded with the platform default charset and used only for
                // logging.
                String sRawData = (volleyError.networkResponse != null) ? new String(volleyError.networkResponse.data) : "";

                Log.i("INFO","Error in Web Service Response (Notify Nayax)... Error Message [" + volleyError.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + sRawData + "]");

                String sErrorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";

                transactionStatus.setText(sErrorMessage);

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Supplying a JSON body makes Volley send a POST whose body is the parameter map as a flat
        // JSON object.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParametersMap), responseListener, errorListener);
        // Caching is off so every call reaches the server.
        httpRequest.setShouldCache(false);

        // Zero initial timeout and a maximum retry count of -1; Volley allows another attempt only
        // while the retry count stays within that maximum, so a failed notify is never resent.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy
                (
                        0,
                        -1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));

        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO","Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParametersMap.toString() + "]");
    }


    /**
     * Posts the stored transaction id to the status endpoint and hands any JSON answer to
     * processTransactionStatusUpdate; called on every timer tick.
     */
    private void getTransactionStatus()
    {
        Log.i("INFO","Get Transaction Status");

        String webServiceUrl = "https://www.carwash-backend.example/ws/nayax/gettransactionstatus.php";

        Map<String,String> postParameters = new HashMap<String,String>();
        postParameters.put("id",nayaxTransactionId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                Log.i("INFO","Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                processTransactionStatusUpdate(jsonResponse);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                // No network response is present when the request failed before reaching the server.
                int statusCode = (volleyError.networkResponse != null) ? volleyError.networkResponse.statusCode : -1;
                String sRawData = (volleyError.networkResponse != null) ? new String(volleyError.networkResponse.data) : "";

                // Failures are only logged; the timer keeps running, so the next tick tries again
                // and the dialog keeps its current text.
                Log.i("INFO","Error in Web Service Response (Get Transaction Status)... Error Message [" + volleyError.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + sRawData + "]");
            }
        };

        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);

        // Same no-retry policy as the notify request; repetition comes from the timer instead.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy
                (
                    0,
                    -1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));

        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO","Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
