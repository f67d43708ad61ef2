/*
 * Runs a member pet wash purchase on a vending machine. The screen shows the chosen program, and
 * tapping activate posts the purchase to a notify web service, then polls a status service until
 * the machine reports an end state. The notify reply carries a transaction id, which a timer sends
 * every 1.5 seconds. Each status reply is turned into text in a modal dialog built by
 * displayTransactionStatusDialog. The dialog views, the transaction id, the timer and the
 * exitScreen flag are fields shared by the click handlers, the Volley callbacks and the timer
 * thread. Closing the dialog either moves to the summary screen or re-enables the activate button,
 * depending on exitScreen.
 */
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

public class PetWashMemberClubNayaxFragment extends Fragment
{
  /**
   * Host context saved on attach and cleared on detach; used to build the dialog and to load the
   * logo.
   */
  Context context;

  /**
   * Id returned by the notify service; it stays empty until a notify succeeds, and every status
   * poll sends it as-is.
   */
  String nayaxTransactionId = "";
  /**
   * Non-null only while polling. setupStatusCheckTimer checks it so at most one timer runs, and
   * stopStatusCheckTimer resets it to null.
   */
  Timer timer;

  FrameLayout frameLayout;
  /**
   * Views inside the status dialog. They are assigned each time the dialog is built and then
   * updated by the notify and status callbacks.
   */
  ProgressBar progressBar;
  TextView transactionStatus;
  Button closeDialogButton;
  Button activateMachineButton;
  /**
   * Label the button had before it switched to the processing text; it is restored when the dialog
   * of a failed attempt is closed.
   */
  CharSequence activateButtonText;

  /**
   * Set once the purchase reaches an outcome, either a server-reported error or a final status. It
   * decides whether Close leaves the screen or lets the user try again.
   */
  boolean exitScreen = false;

  // Lifecycle Methods
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Context)...");
    onAttachToContext(context);
  }

  /**
   * Older platforms call only this overload. On newer ones the super call in the Context overload
   * also reaches it, so the field may be set twice to the same host, which is harmless.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Activity)...");
    onAttachToContext(context);
  }

  private void onAttachToContext(Context context){
    this.context = context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreate...");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreateView...");
    // attachToRoot is false because the fragment machinery adds the returned view to the container
    // itself.
    View view = inflater.inflate(R.layout.fragment_pet_wash_member_club_nayax, container, false);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // The arguments must hold a HashMap under BUNDLE_PARAMETERS_MAP; without it, the lookups below
    // would throw before any view is set up.
    Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onViewCreated...");

    // get the started arguments
    HashMap<String,String> parametersMap = (HashMap<String,String>)this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

    // grab the values as well
    String sProgramName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME");
    String sProgramPrice = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE");
    String sNayaxMachineId = parametersMap.get("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID");

    Log.i("INFO", "Program Name [" + sProgramName + "], Price [" + sProgramPrice + "], Nayax ID [" + sNayaxMachineId + "]");

    // get the url to the default app logo image
    String sAppLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
    ImageView appLogoImage = (ImageView)view.findViewById(R.id.img_pet_wash_member_club_app_logo);
    // Picasso fetches the image off the main thread and sets it into the view when it arrives.
    Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

    // setup the program name and description
    TextView programNameTop = (TextView)view.findViewById(R.id.text_pet_wash_member_club_program_name);
    // The same program name fills both the header and the description slot.
    TextView programNameBottom = (TextView)view.findViewById(R.id.text_pet_wash_services_item_description);
    programNameTop.setText(sProgramName);
    programNameBottom.setText(sProgramName);

    // setup the activate machine button
    activateMachineButton = (Button)view.findViewById(R.id.button_activate_nayax_machine);
    activateMachineButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view) {
        Log.i("INFO", "Pressed ACTIVATE");
        view.playSoundEffect(SoundEffectConstants.CLICK);
        // The button stays disabled so a second tap cannot send a second notify for the same
        // purchase. It is enabled again only when the dialog of a failed request is closed.
        activateButtonText = activateMachineButton.getText();
        activateMachineButton.setText("Processing...");
        activateMachineButton.setEnabled(false);

        // notify nayax
        notifyNayax();
      }
    });
  }

  @Override
  public void onStart() {
    Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStart...");
    super.onStart();
  }

  @Override
  public void onStop() {
    Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStop...");
    super.onStop();
  }

  @Override
  public void onDetach() {
    Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onDetach...");
    super.onDetach();
    // Clearing the context and stopping the timer keeps polling from running after the fragment
    // has left its activity.
    context = null;

    // stop the timer
    stopStatusCheckTimer();
  }

  private void displayTransactionStatusDialog()
  {
    Log.i("INFO", "Display Transaction Status Dialog");
    // Called from notifyNayax before the request is queued, so the dialog and its view fields
    // exist by the time any callback touches them.
    getView().playSoundEffect(SoundEffectConstants.CLICK);
    final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();

    LayoutInflater layoutInflater = PetWashMemberClubNayaxFragment.this.getActivity().getLayoutInflater();
    View dialogView = layoutInflater.inflate(R.layout.dialog_nayax_transaction_status, null);
    transactionStatusDialog.setView(dialogView);
    // Back presses and outside taps cannot dismiss the dialog, so the Close button is the only way
    // out, and it stays hidden until a result arrives.
    transactionStatusDialog.setCancelable(false);
    transactionStatusDialog.setCanceledOnTouchOutside(false);

    // These fields are rebound to the new dialog's views on every call, so later callbacks always
    // update the latest dialog.
    transactionStatus = (TextView)dialogView.findViewById(R.id.nayax_transaction_status_description);
    progressBar = (ProgressBar)dialogView.findViewById(R.id.progress_spinner_nayax_transaction_status);
    progressBar.setVisibility(View.VISIBLE);
    closeDialogButton = (Button)dialogView.findViewById(R.id.button_nayax_transaction_status_close);
    closeDialogButton.setVisibility(View.GONE);
    closeDialogButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Log.i("INFO","Pressed CLOSE");
        view.playSoundEffect(SoundEffectConstants.CLICK);
        transactionStatusDialog.dismiss();

        // check exit screen flag
        if(exitScreen == true) {
          // display the appropriate fragment
          ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
        } else {
          // Failure paths that leave exitScreen false end up here, so the user can retry with the
          // original label.
          activateMachineButton.setText(activateButtonText);
          activateMachineButton.setEnabled(true);
        }
      }
    });

    transactionStatusDialog.show();
  }

  private void setupStatusCheckTimer()
  {
    Log.i("INFO", "Setup Status Check Timer");
    // The null check keeps a second call from starting another timer while one is active.
    if(timer == null) {
      // setup the timer
      timer = new java.util.Timer();
      // The task runs on the Timer's own background thread and only queues a Volley request. With
      // a 1500 ms delay and period, polls fire at 1.5, 3.0, 4.5 seconds and so on until the timer
      // is cancelled.
      TimerTask timerTask = new TimerTask() {
        @Override
        public void run()
        {
          // Get the transaction status
          getTransactionStatus();
        }
      };

      // check for status every 1.5 seconds
      timer.schedule(timerTask, 1500, 1500);
    }
  }

  private void stopStatusCheckTimer()
  {
    Log.i("INFO","Stop Status Check Timer");
    if(timer != null) {
      // cancel discards pending runs, but a run already in progress may still finish and queue one
      // more request.
      timer.cancel();
      timer = null;
    }
  }

  private void processTransactionStatusUpdate(final JSONObject jsonResponse)
  {
    Log.i("INFO","Process Transaction Status Update");
    // Skipped when the fragment is no longer attached, so a reply that arrives after leaving the
    // screen is dropped.
    if(getActivity() != null) {
      getActivity().runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          // optString returns an empty string when currentStep is missing. That matches no branch,
          // so the dialog stays as it is and polling continues.
          Log.i("INFO","UI Thread Run Method");

          // get the current step
          String sCurrentStep = jsonResponse.optString("currentStep");

          // parse the result to provide user feedback
          if (sCurrentStep.equals("NOTIFY_SENT")) {
            // NOTIFY_SENT and AUTHORIZATION_RECEIVED are intermediate steps: only the text changes
            // and the timer keeps polling.
            transactionStatus.setText("Contacting Machine...");
          } else if (sCurrentStep.equals("AUTHORIZATION_RECEIVED")) {
            transactionStatus.setText("Please refer to the machine and select your item(s)...");
          } else if (sCurrentStep.equals("SETTLEMENT_RECEIVED")) {
            // Settlement and sale are final steps. They show the thank-you text, reveal Close, ask
            // the activity to reload content so the balance is current, and stop polling.
            exitScreen = true;
            String sPurchaseDescription = "Thank you for stopping by today. We look forward to seeing you soon!";
            transactionStatus.setText(sPurchaseDescription);
            progressBar.setVisibility(View.GONE);
            closeDialogButton.setVisibility(View.VISIBLE);
            ((TabsActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
            // stop the timer
            stopStatusCheckTimer();
          } else if (sCurrentStep.equals("CANCEL_RECEIVED")) {
            // Cancel and refund also end the flow but skip the balance refresh.
            exitScreen = true;
            transactionStatus.setText("Transaction cancelled...");
            progressBar.setVisibility(View.GONE);
            closeDialogButton.setVisibility(View.VISIBLE);
            // stop the timer
            stopStatusCheckTimer();
          } else if (sCurrentStep.equals("REFUND_RECEIVED")) {
            exitScreen = true;
            transactionStatus.setText("Transaction refunded...");
            progressBar.setVisibility(View.GONE);
            closeDialogButton.setVisibility(View.VISIBLE);
            // stop the timer
            stopStatusCheckTimer();
          } else if (sCurrentStep.equals("SALE_RECEIVED")) {
            exitScreen = true;
            String sPurchaseDescription = "Thank you for stopping by today. We look forward to seeing you soon!";
            transactionStatus.setText(sPurchaseDescription);
            progressBar.setVisibility(View.GONE);
            closeDialogButton.setVisibility(View.VISIBLE);
            ((TabsActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
            // stop the timer
            stopStatusCheckTimer();
          } else if (sCurrentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {
            // End of sale shows the thank-you text but, unlike settlement and sale, does not
            // request a balance refresh.
            exitScreen = true;
            transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
            progressBar.setVisibility(View.GONE);
            closeDialogButton.setVisibility(View.VISIBLE);
            // stop the timer
            stopStatusCheckTimer();
          }
        }
      });
    }
  }

  //
  // WEB SERVICE INVOCATION METHODS
  //

  private void notifyNayax()
  {
    // Runs on the activate click after the button is disabled. It opens the dialog first, then
    // posts the purchase once.
    Log.i("INFO", "Notify Nayax");
    // display progress indicator modal
    displayTransactionStatusDialog();

    // get the started arguments
    HashMap<String,String> parametersMap = (HashMap<String,String>)this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

    // grab the values as well
    String sNayaxMachineId = parametersMap.get("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID");
    String sWashProgramId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID");
    String sPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");
    String sPetId = parametersMap.get("com.valvazo.Autowash.KEY_PET_ID");

    // format the current date
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    // Only the calendar day, in the device's default time zone, is sent as localtime; the time of
    // day is not included.
    String sCurrentDateTimeLocal = simpleDateFormat.format(new Date());

    // get the location id and email address from shared preferences, if present
    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    // Missing preferences fall back to empty strings, which are posted as-is.
    String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
    String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

    // invoke the web service to notify the selected machine
    String webServiceUrl = "https://www.wash-service.example/ws/nayax/notifymemberpet.php";

    Map<String, String> postParameters = new HashMap<String, String>();
    postParameters.put("appid", "YOUR_APP_ID");
    postParameters.put("locationid", locationId);
    postParameters.put("email", emailAddress);
    postParameters.put("nayaxid", sNayaxMachineId);
    postParameters.put("programid", sWashProgramId);
    postParameters.put("localtime", sCurrentDateTimeLocal);
    postParameters.put("planid", sPlanId);
    postParameters.put("petid", sPetId);

    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse(JSONObject jsonResponse)
      {
        // Log response
        Log.i("INFO", "Web Service Response (Notify Nayax Pet) = [" + jsonResponse.toString() + "]");

        // getBoolean and getString throw JSONException when a key is missing or has the wrong
        // type, which sends control to the catch block below.
        try {
          // check if error was returned
          Boolean error = jsonResponse.getBoolean("error");
          if(error == true) {
            // parse and show the error message returned
            String sErrorMessage = jsonResponse.getString("errorMessage");
            transactionStatus.setText(sErrorMessage);
            progressBar.setVisibility(View.GONE);
            closeDialogButton.setVisibility(View.VISIBLE);
            // A server-reported error ends the attempt, so Close leaves the screen instead of
            // re-enabling the button.
            exitScreen = true;
          } else {
            // get the transaction id
            String sTransactionId = jsonResponse.getString("transactionId");
            // Stored before the timer starts, so the first poll 1.5 seconds later already carries
            // this id.
            nayaxTransactionId = sTransactionId;
            // setup the status check timer
            if(getActivity() != null) {
              setupStatusCheckTimer();
            }
          }

        } catch(JSONException exception) {
          // error in parsing JSON
          Log.i("INFO","Error Parsing JSON (Notify Nayax Pet)... Message [" + exception.getMessage() + "]");
          // A malformed reply leaves exitScreen false, so closing the dialog restores the button
          // for another try.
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
      public void onErrorResponse(VolleyError error)
      {
        // Log error
        Log.i("INFO","Error in Web Service Response (Notify Nayax Pet)... Error Message ["+error.getMessage()+"]");
        // Network or HTTP failures also leave exitScreen false, which allows a retry from the same
        // screen.
        String sErrorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";
        transactionStatus.setText(sErrorMessage);
        progressBar.setVisibility(View.GONE);
        closeDialogButton.setVisibility(View.VISIBLE);
      }
    };

    // Given a body object, Volley's JsonObjectRequest sends a POST with the map as its JSON body.
    JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
    // Caching is off so each reply reflects the server's current state. With a maximum retry count
    // of -1, the attempt counter of 1 after the first failure already exceeds it, so Volley never
    // resends.
    httpRequest.setShouldCache(false);
    // no timeout, no retries
    httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
    // The shared queue from AppManager sends the request, and Volley delivers both callbacks on
    // the main thread.
    AppManager.getInstance().httpRequestQueue.add(httpRequest);
    Log.i("INFO","Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
  }

  /**
   * Called from the timer thread every 1.5 seconds. Each call queues an independent request, so
   * slow replies may overlap with later polls.
   */
  private void getTransactionStatus()
  {
    Log.i("INFO","Get Transaction Status");
    // invoke the web service to get the status of the current transaction
    String webServiceUrl = "https://www.wash-service.example/ws/nayax/gettransactionstatus.php";

    Map<String, String> postParameters = new HashMap<String, String>();
    // The timer is started only after a notify has set this id, so polls carry the returned value.
    postParameters.put("id", nayaxTransactionId);

    // The reply goes straight to processTransactionStatusUpdate, which decides whether polling
    // stops.
    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse(JSONObject jsonResponse)
      {
        // Log response
        Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

        // process the status update
        processTransactionStatusUpdate(jsonResponse);
      }
    };

    // Poll failures are only logged. The timer keeps running, so the next tick simply tries again.
    Response.ErrorListener errorListener = new Response.ErrorListener()
    {
      @Override
      public void onErrorResponse(VolleyError error)
      {
        // Log error
        if (error.networkResponse != null) {
          // The raw body is decoded with the platform default charset, for logging only.
          Log.i("INFO","Error in Web Service Response (Get Transaction Status)... Error Message ["+error.getMessage()+"], Network Response Status Code [" + error.networkResponse.statusCode +"], Raw Data ["+new String(error.networkResponse.data)+"]");
        } else {
          Log.i("INFO","Error in Web Service Response (Get Transaction Status)... Error Message ["+error.getMessage()+"]");
        }
      }
    };

    JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
    // Uses the same caching and retry settings as the notify request; the next timer tick stands
    // in for a retry.
    httpRequest.setShouldCache(false);
    // no timeout, no retries
    httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
    AppManager.getInstance().httpRequestQueue.add(httpRequest);
    Log.i("INFO","Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
  }
}
