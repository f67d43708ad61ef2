package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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
 * Asks the server to activate the selected Nayax machine, then polls the transaction status every
 * 1.5 seconds until a final step arrives. Progress shows in a dialog that cannot be cancelled.
 */
public class CarWashMemberClubNayaxFragment extends Fragment {
    FrameLayout frameLayout;
    Button activateMachineButton;
    Button closeDialogButton;
    Context context;
    TextView transactionStatus;
    ProgressBar progressBar;
    /**
     * Null while no polling is scheduled, and non-null while a status check task is scheduled.
     */
    Timer timer;
    /**
     * Empty until the notify response supplies an id. Each status poll sends this value as "id".
     */
    String nayaxTransactionId = "";
    /**
     * Becomes true once an outcome is known, so the Close button then goes to the summary screen
     * instead of only dismissing the dialog.
     */
    boolean exitScreen = false;
    /**
     * The activate button's label as inflated, shown again when an activation attempt fails.
     */
    private CharSequence activateButtonLabel;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    /**
     * Both onAttach overloads route here. On newer API levels the framework's onAttach(Context)
     * also calls onAttach(Activity), so this can run twice with the same context, which is a
     * repeated assignment.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_nayax, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onViewCreated...");

        // Retrieve the program name, program price and Nayax machine ID passed in via the bundle object...
        @SuppressWarnings("unchecked") HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // A key absent from the map yields null. For the name, TextView.setText(null) shows empty
        // text.
        String sProgramName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME");
        String sProgramPrice = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE");
        final String sNayaxMachineId = parametersMap.get("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID");

        Log.i("INFO", "Program Name [" + sProgramName + "], Price [" + sProgramPrice + "], Nayax ID [" + sNayaxMachineId + "]");

        // Set the car wash logo image...
        String sAppLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView appLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

        // Set the program name in both the top and bottom text fields...
        TextView programNameTop = (TextView)view.findViewById(R.id.text_car_wash_member_club_program_name);
        TextView programNameBottom = (TextView)view.findViewById(R.id.text_car_wash_services_item_description);
        programNameTop.setText(sProgramName);
        programNameBottom.setText(sProgramName);

        // Initialize the activate machine button...
        activateMachineButton = (Button)view.findViewById(R.id.button_activate_nayax_machine);
        activateButtonLabel = activateMachineButton.getText();
        // The button is relabelled and disabled before notifyNayax runs, so a second tap cannot
        // send another activation while one is pending.
        activateMachineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed ACTIVATE");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Update button text and disable the button...
                activateMachineButton.setText("Processing...");
                activateMachineButton.setEnabled(false);

                notifyNayax();
            }
        });
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onDetach...");

        super.onDetach();

        // The timer is stopped after the context is cleared, so no further polls are queued once
        // the fragment has left its activity.
        this.context = null;

        // Stop the status check timer if our status check timer is running...
        stopStatusCheckTimer();
    }

    private void displayTransactionStatusDialog() {
        Log.i("INFO", "Display Transaction Status Dialog");

        // Get access to the root view so we can play a sound of the button press...
        View rootView = this.getView();
        rootView.playSoundEffect(SoundEffectConstants.CLICK);

        // Instantiate the AlertDialog.Builder object...
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog transactionStatusDialog = builder.create();
        View promptView = getActivity().getLayoutInflater().inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(promptView);
        // Back and outside touches cannot dismiss the dialog. Close is the only way out, and it
        // appears only after an outcome or an error.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        // Set reference to the transaction status text field,
        // the progress spinner and the close button...
        transactionStatus = (TextView)promptView.findViewById(R.id.nayax_transaction_status_description);

        // Get reference to the progress spinner...
        progressBar = (ProgressBar)promptView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        // These fields are reassigned for every dialog shown, so all callbacks update the most
        // recently displayed dialog.
        progressBar.setVisibility(View.VISIBLE);

        // Get button instance, hide it and assign OnClickListener...
        closeDialogButton = (Button)promptView.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                transactionStatusDialog.dismiss();

                // If we need to exit this screen as indicate by "exitScreen" variable,
                // re-direct to the Summary Screen...
                if (exitScreen == true) {
                    // Assumes the host activity is a TabsActivity; any other host fails this cast.
                    TabsActivity tabActivity = (TabsActivity)getActivity();
                    tabActivity.displayFragment("CarWashMemberClubSummary", "", false, null);
                } else {
                    // Let the user try the activation again...
                    activateMachineButton.setText(activateButtonLabel);
                    activateMachineButton.setEnabled(true);
                }
            }
        });

        // Display the dialog...
        transactionStatusDialog.show();
    }

    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        // The guard keeps a single timer, so a repeated successful notify response cannot start a
        // second, parallel poller.
        if (timer == null) {
            timer = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            // Create a status check Timer to periodically check the status of the selected machine.
            // The Timer will not invoke the task for 1.5 seconds and will invoke the task every 1.5 seconds thereafter...
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {
            // A cancelled Timer cannot be scheduled again. Nulling it lets setupStatusCheckTimer
            // create a fresh one.
            timer.cancel();
            timer = null;
        }
    }

    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        // A poll already in flight can answer after the fragment detaches. In that case
        // getActivity() is null and the update is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // optString returns "" when "currentStep" is missing. That matches no branch,
                    // so the dialog stays as it is and polling continues, as it does for any step
                    // not listed.
                    String sCurrentStep = jsonResponse.optString("currentStep");
                    String sPurchaseDescription = "";

                    // Determine status message based on current step...
                    if (sCurrentStep.equals("NOTIFY_SENT")) {
                        transactionStatus.setText("Contacting Machine...");
                    } else if (sCurrentStep.equals("AUTHORIZATION_RECEIVED")) {
                        transactionStatus.setText("Please refer to the machine and select your item(s)...");
                    } else if (sCurrentStep.equals("SETTLEMENT_RECEIVED")) {
                        // Update boolean flag indicating that we have been notified that the product has been purchased...
                        exitScreen = true;

                        sPurchaseDescription = "Thank you for stopping by today. We look forward to seeing you soon!";
                        transactionStatus.setText(sPurchaseDescription);
                        // Hide the progress spinner and display the "close" button...
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Initiate a call to update the user's account balance...
                        ((TabsActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Stop the status check timer since we finished the transaction...
                        stopStatusCheckTimer();
                    } else if (sCurrentStep.equals("CANCEL_RECEIVED")) {
                        // Update boolean flag indicating that we have been notified that the transaction was cancelled...
                        exitScreen = true;

                        transactionStatus.setText("Transaction cancelled...");
                        // Hide the progress spinner and display the "close" button...
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Stop the status check timer since we finished the transaction...
                        stopStatusCheckTimer();
                    } else if (sCurrentStep.equals("REFUND_RECEIVED")) {
                        // Update boolean flag indicating that we have been notified that the transaction was refunded...
                        exitScreen = true;

                        transactionStatus.setText("Transaction refunded...");
                        // Hide the progress spinner and display the "close" button...
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Stop the status check timer since we finished the transaction...
                        stopStatusCheckTimer();
                    } else if (sCurrentStep.equals("SALE_RECEIVED")) {
                        // Update boolean flag indicating that we have been notified that the product has been purchased...
                        exitScreen = true;

                        sPurchaseDescription = "Thank you for stopping by today. We look forward to seeing you soon!";
                        transactionStatus.setText(sPurchaseDescription);
                        // Hide the progress spinner and display the "close" button...
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Initiate a call to update the user's account balance...
                        ((TabsActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Stop the status check timer since we finished the transaction...
                        stopStatusCheckTimer();
                    } else if (sCurrentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {
                        // Update boolean flag indicating that we have been notified that the sale has ended...
                        exitScreen = true;

                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        // Hide the progress spinner and display the "close" button...
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Stop the status check timer since we finished the transaction...
                        stopStatusCheckTimer();
                    }
                }
            });
        }
    }

    private void notifyNayax() {
        Log.i("INFO", "Notify Nayax");

        // Display an alert dialog with status text...
        displayTransactionStatusDialog();

        // Retrieve the Nayax machine ID, program ID, plan ID and vehicle ID passed in via the bundle object...
        @SuppressWarnings("unchecked") HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sNayaxMachineId = parametersMap.get("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID");
        String sCarWashProgramId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID");
        String sPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");
        String sVehicleId = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_ID");

        // Get the current date in the format yyyy-MM-dd.
        // The current local device date will be sent to the web service...
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        String sCurrentDateTimeLocal = sdfDate.format(new Date());

        // Retrieve the user's location ID and email address...
        SharedPreferences appPrefs = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // When nothing is stored, an empty string is sent for location and email.
        String locationId = appPrefs.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = appPrefs.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        String webServiceUrl = "https://api.carwash-service.example/ws/nayax/notifymember.php";
        // These pairs become the JSON body. Volley's JsonObjectRequest sends a POST when the body
        // is non-null.
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("locationid", locationId);
        postParameters.put("email", emailAddress);
        postParameters.put("nayaxid", sNayaxMachineId);
        postParameters.put("programid", sCarWashProgramId);
        postParameters.put("localtime", sCurrentDateTimeLocal);
        postParameters.put("planid", sPlanId);
        postParameters.put("vehicleid", sVehicleId);

        // Define a Response.Listener and Response.ErrorListener object to handle the responses...
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Notify Nayax) = [" + jsonResponse.toString() + "]");

                try {
                    // getBoolean throws JSONException when "error" is missing or not a boolean,
                    // which falls through to the catch below.
                    boolean error = jsonResponse.getBoolean("error");

                    if (error == true) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");

                        transactionStatus.setText(sErrorMessage);
                        // Hide the progress spinner and display the "close" button...
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        // Update boolean flag indicating that we should exit this screen once the "close" button is pressed...
                        exitScreen = true;
                    } else {
                        // Polling starts only after the id is stored, so no status poll goes out
                        // with the initial empty id.
                        String sTransactionId = jsonResponse.getString("transactionId");
                        // Store the transaction id to be used with the status check calls...
                        nayaxTransactionId = sTransactionId;

                        // Start a timer to check the status of the machine...
                        if (getActivity() != null) {
                            setupStatusCheckTimer();
                        }
                    }
                } catch (JSONException e) {
                    // Both this path and a network error leave exitScreen unchanged, so Close
                    // dismisses the dialog, enables Activate again and the user stays on this screen.
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + e.getMessage() + "]");

                    String sErrorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";

                    transactionStatus.setText(sErrorMessage);
                    // Hide the progress spinner and display the "close" button...
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // No timer is started on this path, so a failed activation never begins polling.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No network response is available when the request fails before reaching the server...
                int statusCode = (error.networkResponse != null) ? error.networkResponse.statusCode : -1;
                String sRawData = (error.networkResponse != null) ? new String(error.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + sRawData + "]");

                String sErrorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";

                transactionStatus.setText(sErrorMessage);
                // Hide the progress spinner and display the "close" button...
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Construct a JsonObjectRequest object for receiving the server response as Json...
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);

        // Prevent response from caching...
        jsonObjectRequest.setShouldCache(false);
        // Set the retry policy for the web service request...
        // At this time, disable retries...
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        // Add the request to the RequestQueue...
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        // The transaction id from the notify response is the only parameter. The server's
        // "currentStep" in the reply drives the dialog.
        String webServiceUrl = "https://api.carwash-service.example/ws/nayax/gettransactionstatus.php";
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("id", nayaxTransactionId);

        // Define a Response.Listener and Response.ErrorListener object to handle the responses...
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                // Process the latest status information...
                processTransactionStatusUpdate(jsonResponse);
            }
        };

        // A failed poll is only logged. The timer keeps running, so the next tick asks again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No network response is available when the request fails before reaching the server...
                int statusCode = (error.networkResponse != null) ? error.networkResponse.statusCode : -1;
                String sRawData = (error.networkResponse != null) ? new String(error.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + sRawData + "]");
            }
        };

        // Construct a JsonObjectRequest object for receiving the server response as Json...
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);

        // Prevent response from caching...
        jsonObjectRequest.setShouldCache(false);
        // Set the retry policy for the web service request...
        // At this time, disable retries...
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        // Add the request to the RequestQueue...
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
