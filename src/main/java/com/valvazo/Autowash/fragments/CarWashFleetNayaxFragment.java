/*
 * Runs a fleet-account wash purchase on a Nayax-equipped machine: it shows the chosen program and
 * price, and its activate button posts a notify request to the wash portal. A modal dialog then
 * reports progress. Once the notify response carries a transaction id, a Timer polls the status
 * service every 1.5 seconds. Each status reply is mapped to dialog text on the UI thread until a
 * final step stops the timer. The dialog views, the transaction id and the exitScreen flag are
 * fields shared by the click handlers, the Volley listeners and the timer's calls. Closing the
 * dialog either leaves for the check-in screen or re-enables activation.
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
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashFleetNayaxFragment extends Fragment {

    /**
     * Set on attach and cleared on detach; the dialog builder uses it, so the dialog can only be
     * built while attached.
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * Set each time the status dialog is built. The notify and status listeners write to these
     * views, so the dialog must exist before any response arrives.
     */
    TextView transactionStatus;
    ProgressBar progressBar;
    Button activateMachineButton;
    Button closeDialogButton;

    /**
     * Empty until a notify response without error supplies an id. The polling timer is started
     * only after that, so each status request carries the id.
     */
    String nayaxTransactionId = "";
    Timer timer;
    /**
     * True once the transaction reaches a final state or the notify service reports an error. The
     * close button then leaves the screen instead of re-enabling activation.
     */
    boolean exitScreen = false;
    /**
     * Holds the button label from before "Processing..." so that closing a failed attempt can put
     * it back.
     */
    CharSequence activateButtonText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashFleetNayaxFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both overloads route to the same helper so the context is captured whichever one the
     * platform calls. A repeated call only overwrites the field with the same host.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashFleetNayaxFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashFleetNayaxFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashFleetNayaxFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_fleet_nayax, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashServicesNayaxFragment onViewCreated...");

        try {
            // The arguments bundle must hold this map, or the cast and the lookups fail before any
            // view is set up. A JSONException from the app content below skips the remaining
            // setup, including the activate listener.
            HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            final String sProgramName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME");
            final String sProgramPrice = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE");
            final String sNayaxMachineId = parametersMap.get("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID");
            // optString gives an empty string when the key is absent, so the price then shows with
            // no symbol.
            final String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
            Log.i("INFO","Program Name [" + sProgramName + "], Price [" + sProgramPrice + "], Nayax ID [" + sNayaxMachineId + "]");

            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_nayax_container);
            // The background loads asynchronously; frameLayout is assigned before this call
            // because the callback sets its background.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO","Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur is on when the setting is empty or missing, since optString returns "",
                    // or exactly "Y". Any other value, such as "N", uses the image as loaded.
                    if(sViewBackgroundImageBlur == null || sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                        try {
                            final ImageView blurredBackgroundImage = backgroundImage;
                            Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy and scaling it back up by 4 cuts the
                            // pixels the blur must process by 16. Example: 1080x1920 becomes
                            // 270x480, is blurred, and returns to 1080x1920. Int truncation can
                            // drop up to 3 pixels per side, e.g. 1081 wide becomes 270, then 1080.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);
                            blurredBackgroundImage.setImageBitmap(bitmap);
                            frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                        } catch (OutOfMemoryError exception) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }}

                @Override
                public void onError() {
                    Log.i("INFO","Failed to Load Background Image with Picasso...");
                }
            });

            String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");
            ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
            Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

            TextView programNameTop = (TextView)view.findViewById(R.id.text_car_wash_fleet_program_name);
            TextView programNameBottom = (TextView)view.findViewById(R.id.text_car_wash_services_item_description);
            programNameTop.setText(sProgramName);
            programNameBottom.setText(sProgramName);

            TextView paymentAmount = (TextView)view.findViewById(R.id.text_car_wash_fleet_payment_amount);
            // The symbol and price are joined as given, e.g. "$" and "12.50" give "$12.50 (Charged
            // to Account)".
            paymentAmount.setText(sCurrencySymbol + sProgramPrice + " (Charged to Account)");

            activateMachineButton = (Button)view.findViewById(R.id.button_activate_nayax_machine);
            activateMachineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO","Pressed ACTIVATE");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    activateButtonText = activateMachineButton.getText();
                    activateMachineButton.setText("Processing...");
                    // Disabled before the request so a second tap can't send a second activation.
                    // It is enabled again only when the dialog of a failed request is closed.
                    activateMachineButton.setEnabled(false);
                    notifyNayax();
                }
            });
        } catch(JSONException exception) {
            Log.e("ERROR","Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashServicesNayaxFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashServicesNayaxFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashServicesNayaxFragment onDetach...");

        super.onDetach();
        context = null;

        // Stop status check timer if it is running
        stopStatusCheckTimer();
    }

    /**
     * Builds and shows the progress dialog and stores its views in fields for the listeners to
     * update. The dialog can't be cancelled by back or an outside touch, so only the close button,
     * shown once an outcome is known, dismisses it.
     */
    private void displayTransactionStatusDialog() {
        Log.i("INFO","Display Transaction Status Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(dialogView);
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        transactionStatus = (TextView) dialogView.findViewById(R.id.nayax_transaction_status_description);
        progressBar = (ProgressBar)dialogView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button) dialogView.findViewById(R.id.button_nayax_transaction_status_close);
        // Hidden while the request is pending; each path that ends the attempt makes it visible.
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO","Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss the dialog
                transactionStatusDialog.dismiss();

                // We can exit the screen if necessary
                if(exitScreen) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                } else {
                    activateMachineButton.setText(activateButtonText);
                    activateMachineButton.setEnabled(true);
                }
            }
        });
        transactionStatusDialog.show();
    }

    /**
     * Starts polling only when no timer exists, so a second call does not start a second poller.
     * The first status request goes out 1.5 seconds after scheduling and then every 1.5 seconds.
     * Each tick sends a new request without waiting for the previous reply.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO","Setup Status Check Timer");

        if(timer == null) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    /**
     * Cancelling and nulling lets a later setup create a fresh timer, since a cancelled Timer
     * cannot be scheduled again. Calling this with no timer does nothing.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO","Stop Status Check Timer");

        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Timer ticks don't run on the UI thread, so the view updates are posted to it. The update is
     * skipped when the fragment has no activity, for example after detach.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO","Process Transaction Status Update");

        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("INFO","UI Thread Run Method");

                    String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
                    // Steps are compared as exact strings. NOTIFY_SENT and AUTHORIZATION_RECEIVED
                    // only change the text and keep polling. Each other listed step is final and
                    // stops the timer. An unlisted or missing step changes nothing, so polling
                    // continues.
                    String sCurrentStep = jsonResponse.optString("currentStep");
                    if(sCurrentStep.equals("NOTIFY_SENT")) {
                        transactionStatus.setText("Contacting Machine...");
                    } else if(sCurrentStep.equals("AUTHORIZATION_RECEIVED")) {
                        transactionStatus.setText("Please refer to the machine and select your item(s)...");
                    } else if(sCurrentStep.equals("SETTLEMENT_RECEIVED")) {
                        exitScreen = true;
                        String sChargeAmount = jsonResponse.optString("chargeAmount");
                        // Example: a chargeAmount of "7.5" is formatted with two decimals as
                        // "7.50". Locale.US keeps a dot as the decimal separator whatever the
                        // device locale is.
                        String sPurchaseDescription = "Thank you for your purchase! Total amount charged to your company's fleet account is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + ".";
                        transactionStatus.setText(sPurchaseDescription);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        ((TabsActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        stopStatusCheckTimer();
                    } else if(sCurrentStep.equals("CANCEL_RECEIVED")) {
                        exitScreen = true;
                        String sPurchaseDescription = "Transaction cancelled...";
                        transactionStatus.setText(sPurchaseDescription);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    } else if(sCurrentStep.equals("REFUND_RECEIVED")) {
                        exitScreen = true;
                        String sPurchaseDescription = "Transaction refunded...";
                        transactionStatus.setText(sPurchaseDescription);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    } else if(sCurrentStep.equals("SALE_RECEIVED")) {
                        exitScreen = true;
                        String sChargeAmount = jsonResponse.optString("chargeAmount");
                        String sPurchaseDescription = "Thank you for your purchase! Total amount charged to your company's fleet account is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + ".";
                        transactionStatus.setText(sPurchaseDescription);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        ((TabsActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        stopStatusCheckTimer();
                    } else if(sCurrentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {
                        exitScreen = true;
                        String sPurchaseDescription = "Thank you for your purchase!";
                        transactionStatus.setText(sPurchaseDescription);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    }
                }
            });
        }
    }

    /**
     * Builds the dialog first, because the listeners below write to its views. It then posts the
     * machine, program, location, user and local date to the notify service. Only a reply without
     * error that carries a transactionId moves on to status polling.
     */
    private void notifyNayax() {
        Log.i("INFO","Notify Nayax");

        displayTransactionStatusDialog();

        // Get parameters
        HashMap<String,String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sNayaxMachineId = parametersMap.get("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID");
        String sCarWashProgramId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID");
        // Only the device's local calendar date is sent, with no time of day.
        String sCurrentDateTimeLocal = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Get required name-value pairs
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing preference is sent as an empty string rather than being omitted.
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID","");
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS","");

        // Invoke web service and receive the response
        String webServiceUrl = "https://www.washportal.example/ws/nayax/notifyfleet.php";
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("locationid", locationId);
        postParameters.put("email", emailAddress);
        postParameters.put("nayaxid", sNayaxMachineId);
        postParameters.put("programid", sCarWashProgramId);
        postParameters.put("localtime", sCurrentDateTimeLocal);
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO","Web Service Response (Notify Nayax) = [" + jsonResponse.toString() + "]");

                try {
                    // Parse JSON response
                    boolean error = jsonResponse.getBoolean("error");
                    // A reported error is shown as the service's own message and ends the attempt,
                    // so closing the dialog leaves the screen.
                    if(error) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        transactionStatus.setText(sErrorMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        exitScreen = true;
                    } else {
                        String sTransactionId = jsonResponse.getString("transactionId");
                        nayaxTransactionId = sTransactionId;

                        // Begin checking status of transaction
                        if(getActivity() != null) {
                            setupStatusCheckTimer();
                        }
                    }

                } catch(JSONException exception) {
                    Log.i("INFO","Error Parsing JSON (Notify Nayax)... Message [" + exception.getMessage() + "]");
                    String sErrorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";
                    transactionStatus.setText(sErrorMessage);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no response was received (e.g. no connection or timeout)
                Log.i("INFO","Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");
                // No reply, or an HTTP error, is handled like a malformed reply: generic text, and
                // activation can be retried after closing.
                String sErrorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";
                transactionStatus.setText(sErrorMessage);
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };
        // Passing a JSON body makes Volley send this as a POST with the map as a JSON object.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);
        // A negative retry count means DefaultRetryPolicy never retries, so a failed notify is not
        // sent a second time to the machine.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO","Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Posts the stored transaction id to the status service. Successful replies go to
     * processTransactionStatusUpdate.
     */
    private void getTransactionStatus() {
        Log.i("INFO","Get Transaction Status");

        // Invoke web service and receive the response
        String webServiceUrl = "https://www.washportal.example/ws/nayax/gettransactionstatus.php";
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("id", nayaxTransactionId);
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO","Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");
                processTransactionStatusUpdate(jsonResponse);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");
            }
        };
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO","Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
