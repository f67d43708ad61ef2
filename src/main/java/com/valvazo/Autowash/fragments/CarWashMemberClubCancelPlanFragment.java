/*
 * Runs the screen where a member cancels a car wash plan for one vehicle. It reads the vehicle and
 * plan details from a string map in the fragment arguments. The user first enters the account
 * email in a dialog; it must match the stored user email, ignoring case, and then be confirmed.
 * Only then does refreshView enable the cancel button. The button sends a request to the
 * cancellation web service, and a successful reply clears the active-subscription tag in OneSignal
 * and in shared preferences before moving on to the summary screen.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment needs a TabsActivity host for navigation and a BaseActivity host for email
 * validation, and it expects the arguments map set by the screen that opens it.
 */
public class CarWashMemberClubCancelPlanFragment extends Fragment {
    /**
     * The email row is kept as a field because refreshView rewrites its text and color each time
     * the verified email changes.
     */
    TextView accountEmail;
    ImageView accountEmailButton;
    /**
     * The cancel button is kept as a field because the click handler, refreshView and the success
     * alert all change its text, enabled state or background.
     */
    Button cancelPlanButton;
    /**
     * Set on attach and cleared in onDetach; the alert methods check for null so that replies
     * arriving after detach do not build dialogs.
     */
    Context context;
    /**
     * Stays null until the user confirms an email that matches the stored account email; while it
     * is null the cancel button stays disabled.
     */
    String verifiedAccountEmail = null;

     /**
      * When both onAttach overloads run, each stores the same context, so context is set before
      * onViewCreated loads animations or builds dialogs whichever overload the platform calls.
      */
     @Override
     public void onAttach(Context context) {
          super.onAttach(context);

          Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onAttach(Context)...");

          onAttachToContext(context);
     }

     @SuppressWarnings("deprecation")
     @Override
     public void onAttach(Activity context) {
          super.onAttach(context);

          Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onAttach(Activity)...");

          onAttachToContext(context);
     }

     /**
      * The one place where context is assigned, shared by both attach paths.
      */
     private void onAttachToContext(Context context) {
          this.context = context;
     }

     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

          Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onCreate...");
     }

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          View rootView;

          Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onCreateView...");

          rootView = inflater.inflate(R.layout.fragment_car_wash_member_club_cancel_plan, container, false);

          return rootView;
     }

     @Override
     public void onViewCreated(View view, Bundle savedInstanceState) {
          Animation slideInLeftFadeInAnimation, slideInBottomFadeInAnimation;
          ImageView backButton;
          TextView vehicleDescription, planName, textCancelPlanOverview;
          RelativeLayout bottomContainer;
          HashMap<String, String> parametersMap;
          String sVehicleMake, sVehicleModel, sVehicleColor, sLicensePlateNumber, sPlanName;

          Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onViewCreated...");

          // The arguments must hold this serializable map; if it is missing, the lookups below
          // fail, and a null plate value would also fail at isEmpty.
          parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

          sVehicleMake = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_MAKE");
          sVehicleModel = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_MODEL");
          sVehicleColor = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_COLOR");
          sLicensePlateNumber = parametersMap.get("com.valvazo.Autowash.KEY_LICENSE_PLATE_NUMBER");
          sPlanName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_NAME");

          backButton = (ImageView)view.findViewById(R.id.img_car_wash_member_club_cancel_plan_back_button);
          backButton.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", false, parametersMap);
               }
          });

          vehicleDescription = (TextView)view.findViewById(R.id.text_car_wash_membership_vehicle_description);
          // Builds the label from make, model and color, and adds the plate in parentheses only if
          // it is not empty: Honda, Civic, Blue, ABC123 gives "Honda Civic Blue (ABC123)", and an
          // empty plate gives "Honda Civic Blue".
          vehicleDescription.setText(sLicensePlateNumber.isEmpty() ? sVehicleMake + " " + sVehicleModel + " " + sVehicleColor : sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")");

          planName = (TextView)view.findViewById(R.id.text_car_wash_membership_plan_name);
          planName.setText(sPlanName);

          accountEmail = (TextView)view.findViewById(R.id.text_car_wash_membership_email);
          // The email text and its chevron open the same email-entry dialog.
          accountEmail.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                    Log.i("INFO", "Pressed ACCOUNT EMAIL");
                    enterAccountEmailButtonPressed();
               }
          });

          accountEmailButton = (ImageView)view.findViewById(R.id.img_chevron_car_wash_membership_email);
          accountEmailButton.setColorFilter(Color.rgb(255, 255, 255));
          accountEmailButton.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                    Log.i("INFO", "Pressed ACCOUNT EMAIL");
                    enterAccountEmailButtonPressed();
               }
          });

          cancelPlanButton = (Button)view.findViewById(R.id.button_car_wash_member_club_cancel_plan);
          cancelPlanButton.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                    Log.i("INFO", "Pressed CANCEL PLAN");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Disabling the button before sending the request stops a second tap from
                    // sending a second request; refreshView later restores the label and enabled
                    // state if the request fails.
                    cancelPlanButton.setText("Processing...");
                    cancelPlanButton.setEnabled(false);

                    cancelVehiclePlan();
               }
          });

          // On first display no email is verified yet, so this shows the yellow "Enter account
          // email" prompt and a disabled cancel button.
          refreshView();

          // Slide in the overview text and the bottom container
          slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
          slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

          bottomContainer = (RelativeLayout)view.findViewById(R.id.car_wash_member_club_cancel_plan_bottom_container);
          textCancelPlanOverview = (TextView)view.findViewById(R.id.text_car_wash_member_club_cancel_plan_overview);

          // The overview text slides in from the left and the bottom container slides in from
          // below, both started as soon as the view is created.
          textCancelPlanOverview.startAnimation(slideInLeftFadeInAnimation);
          bottomContainer.startAnimation(slideInBottomFadeInAnimation);
     }

     @Override
     public void onStart() {
          Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onStart...");

          super.onStart();
     }

     @Override
     public void onStop() {
          Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onStop...");

          super.onStop();
     }

     @Override
     public void onDetach() {
          Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onDetach...");

          super.onDetach();
          // Cleared after super.onDetach so that later network callbacks see a null context and
          // skip showing dialogs.
          context = null;
     }

     @TargetApi(Build.VERSION_CODES.LOLLIPOP)
     private void refreshView() {
          String sAccountEmail;
          boolean cancelPlanButtonEnabled;
          Drawable cancelPlanButtonBackground;
          int accountEmailTextColor;

          Log.i("", "Refresh View...");

          cancelPlanButtonEnabled = false;

          sAccountEmail = verifiedAccountEmail != null ? verifiedAccountEmail : "Enter account email";
          // White text shows a verified email; yellow text marks the prompt that still needs
          // input.
          accountEmailTextColor = verifiedAccountEmail != null ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0);

          accountEmail.setText(sAccountEmail);
          accountEmail.setTextColor(accountEmailTextColor);

          cancelPlanButtonEnabled = verifiedAccountEmail != null;

          // Set appropriate background for cancel plan button
          if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
               // The disabled background is loaded first and replaced only when the button is
               // enabled, so the button always gets one of the two backgrounds.
               cancelPlanButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
          } else {
               cancelPlanButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
          }

          if (cancelPlanButtonEnabled) {
               if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    cancelPlanButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
               } else {
                    cancelPlanButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
               }
          }

          cancelPlanButton.setText("Cancel My Plan");
          cancelPlanButton.setEnabled(cancelPlanButtonEnabled);
          cancelPlanButton.setBackground(cancelPlanButtonBackground);
     }

     /**
      * Shows a custom dialog for typing the account email. Done validates the input and then asks
      * for a second confirmation; only the "Yes" in that second dialog sets verifiedAccountEmail.
      * Cancel closes the dialog without changing anything.
      */
     private void enterAccountEmailButtonPressed() {
          Log.i("INFO", "Enter Account Email Button Pressed");

          getView().playSoundEffect(SoundEffectConstants.CLICK);

          final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

          View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_cancel_plan_member_email, null);
          alertDialog.setView(dialogView);

          final EditText accountEmailInput = (EditText)dialogView.findViewById(R.id.input_cancel_plan_member_email);

          // Reopening the dialog after a successful verification pre-fills the email already
          // accepted.
          if (verifiedAccountEmail != null) {
               accountEmailInput.setText(verifiedAccountEmail);
          }

          Button cancelButton = (Button)dialogView.findViewById(R.id.button_cancel_plan_member_cancel);
          cancelButton.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                    Log.i("INFO", "Pressed Cancel");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    alertDialog.dismiss();
               }
          });

          Button doneButton = (Button)dialogView.findViewById(R.id.button_cancel_plan_member_done);
          doneButton.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                    SharedPreferences sharedPreferences;
                    String emailAddress;
                    // Trimmed so that surrounding spaces do not break the match against the stored
                    // email.
                    final String sAccountEmail = accountEmailInput.getText().toString().trim();

                    Log.i("INFO", "Pressed Done... Account Email [" + sAccountEmail + "]");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    // The stored email of the signed-in user; the typed email must equal it to be
                    // accepted.
                    emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

                    if (!sAccountEmail.isEmpty() && ((BaseActivity)getActivity()).isValidEmail(sAccountEmail)) {
                         if (sAccountEmail.toLowerCase().equals(emailAddress.toLowerCase())) {
                              // Get confirmation from user that email is correct
                              AlertDialog confirmationDialog = new AlertDialog.Builder(CarWashMemberClubCancelPlanFragment.this.context).create();
                              confirmationDialog.setTitle("Is This Email Correct?");
                              confirmationDialog.setMessage("Please confirm that\n\n\"" + sAccountEmail + "\"\n\nis the correct email address under which this membership account is registered.");
                              // "No" closes only the confirmation, leaving the entry dialog open
                              // so the user can correct the address.
                              confirmationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                   }
                              });

                              confirmationDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                                   // "Yes" closes both dialogs, records the confirmed email and
                                   // refreshes the view, which enables the cancel button.
                                   public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        alertDialog.dismiss();

                                        CarWashMemberClubCancelPlanFragment.this.verifiedAccountEmail = sAccountEmail;
                                        CarWashMemberClubCancelPlanFragment.this.refreshView();
                                   }
                              });

                              confirmationDialog.show();
                         } else {
                              displayInvalidAccountEmailAlert();
                         }
                    } else {
                         displayInvalidAccountEmailAlert();
                    }
               }
          });

          alertDialog.show();
     }

     /**
      * The same alert covers an empty entry, a malformed address and an address that does not
      * match the stored account email.
      */
     private void displayInvalidAccountEmailAlert() {
          Log.i("INFO", "Display Invalid Account Email Alert");

          AlertDialog alertDialog = new AlertDialog.Builder(context).create();
          alertDialog.setTitle("Oops!");
          alertDialog.setMessage("Please be sure to enter a valid email address that matches the one under which this membership account is registered.");
          alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
               }
          });

          alertDialog.show();
     }

     /**
      * Runs when the service reports no error. It marks the subscription inactive in OneSignal and
      * in shared preferences, then shows a summary and navigates away on OK.
      */
     private void displayCancelPlanSuccessAlert() {
          String sCancellationCompleteMessage;
          AlertDialog alertDialog;
          HashMap<String, String> parametersMap;
          String sPlanName, sVehicleMake, sVehicleModel, sVehicleColor, sLicensePlateNumber, sVehicleDescription;
          SharedPreferences sharedPreferences;
          SharedPreferences.Editor editor;

          Log.i("INFO", "Display Cancel Plan Success Alert");

          cancelPlanButton.setText("Cancellation Successful");

          // Send the active subscription indicator of this user to OneSignal
          try {
               JSONObject activeSubscriptionTagJSON;

               activeSubscriptionTagJSON = new JSONObject();
               // The tag value "N" matches the value written to shared preferences below, so the
               // local copy and the pushed tag agree.
               activeSubscriptionTagJSON.put("activeSubscription", "N");

               OneSignal.sendTags(activeSubscriptionTagJSON);
          } catch (JSONException exception) {
               // A JSON failure here only skips the OneSignal update; the preference write and the
               // alert still run.
               Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
          }

          sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
          editor = sharedPreferences.edit();
          editor.putString("com.valvazo.Autowash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "N");
          // commit writes synchronously, so the preference is stored before the alert is shown.
          editor.commit();
          // The tag and preference updates run even if the fragment has already detached; only the
          // dialog and the navigation are skipped.
          if (context == null) {
               return;
          }

          parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
          sVehicleMake = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_MAKE");
          sVehicleModel = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_MODEL");
          sVehicleColor = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_COLOR");
          sLicensePlateNumber = parametersMap.get("com.valvazo.Autowash.KEY_LICENSE_PLATE_NUMBER");
          // Rebuilds the same vehicle label as onViewCreated from the arguments map, so the
          // message reads, for example, "Your Gold plan for your Honda Civic Blue (ABC123) is now
          // cancelled and billing has stopped."
          sVehicleDescription = sLicensePlateNumber.isEmpty() ? sVehicleMake + " " + sVehicleModel + " " + sVehicleColor : sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")";
          sPlanName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_NAME");

          sCancellationCompleteMessage = "Your " + sPlanName + " plan for your " + sVehicleDescription + " is now cancelled and billing has stopped.";

          alertDialog = new AlertDialog.Builder(context).create();
          alertDialog.setTitle("Cancellation Complete!");
          alertDialog.setMessage(sCancellationCompleteMessage);
          alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Navigation happens only after the user acknowledges the alert, and it passes
                    // no parameters to the summary screen.
                    displayNextView();
               }
          });

          alertDialog.show();
     }

     /**
      * Shows a server or parsing error message; it does nothing if the fragment is no longer
      * attached.
      */
     private void displayErrorAlert(String errorMessage) {
          final AlertDialog alertDialog;

          Log.i("INFO", "Display Error Alert... Message [" + errorMessage + "]");
          if (context == null) {
               return;
          }

          alertDialog = new AlertDialog.Builder(context).create();
          alertDialog.setTitle("Error");
          alertDialog.setMessage(errorMessage);
          alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
               }
          });

          alertDialog.show();
     }

     /**
      * Replaces this screen with the member club summary through the TabsActivity host.
      */
     public void displayNextView() {
          Log.i("INFO", "Display Next View...");

          ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
     }

     /**
      * Sends the cancellation to the web service with the stored user email, the selected plan id
      * and the vehicle id. Its reply is handled asynchronously through the listeners built here.
      */
     private void cancelVehiclePlan() {
          Response.Listener<JSONObject> responseListener;
          Response.ErrorListener errorListener;
          JsonObjectRequest httpRequest;
          Map<String, String> postParameters;
          String sPlanId, sVehicleId, webServiceUrl, emailAddress;
          HashMap<String, String> parametersMap;
          SharedPreferences sharedPreferences;

          Log.i("INFO", "Cancel Vehicle Plan");

          sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
          // The request uses the stored email, which the verified entry matched ignoring case, so
          // the letter case sent is always the stored one.
          emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

          webServiceUrl = "https://www.carwash-portal.example/ws/mobile/cancelvehicleplan.php";
          postParameters = new HashMap<String, String>();

          parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
          // Plan and vehicle ids come from the same arguments map used for the labels, so the
          // request targets the plan and vehicle shown on screen.
          sPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");
          sVehicleId = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_ID");

          // Create post parameters map
          postParameters.put("appid", "YOUR_APP_ID");
          postParameters.put("email", emailAddress);
          postParameters.put("planid", sPlanId);
          postParameters.put("vehicleid", sVehicleId);

          responseListener = new Response.Listener<JSONObject>() {
               @Override
               public void onResponse(JSONObject jsonResponse) {
                    try {
                         boolean error;

                         Log.i("INFO", "Web Service Response (Cancel Vehicle Plan) = [" + jsonResponse.toString() + "]");

                         // The reply must carry a boolean "error", and when it is true, an
                         // "errorMessage" string; a missing key throws JSONException and leads to
                         // the generic error alert below.
                         error = jsonResponse.getBoolean("error");

                         if (error) {
                              String sErrorMessage;

                              // Display error message as an alert
                              sErrorMessage = jsonResponse.getString("errorMessage");
                              displayErrorAlert(sErrorMessage);

                              // Because verifiedAccountEmail is still set, this re-enables the
                              // button with its original label so the user can try again.
                              refreshView();

                         } else {
                              displayCancelPlanSuccessAlert();
                         }
                    } catch (JSONException exception) {
                         Log.i("INFO", "Error Parsing JSON (Cancel Vehicle Plan)... Message [" + exception.getMessage() + "]");

                         displayErrorAlert("An unexpected error occurred when processing your request. Please contact us at support@carwash-portal.example to resolve this issue.");
                         refreshView();
                    }
               }
          };

          // A transport-level failure shows no alert; it only logs and restores the button through
          // refreshView.
          errorListener = new Response.ErrorListener() {
               @Override
               public void onErrorResponse(VolleyError error) {
                    Log.i("INFO", "Error in Web Service Response (Cancel Vehicle Plan)... Error Message [" + error.getMessage() + "]");

                    refreshView();
               }
          };

          // Passing a non-null JSON body makes Volley send the request as a POST, with the
          // parameters map turned into a JSON object.
          httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
          // Turning off the cache makes each cancellation go to the server instead of reusing a
          // stored response.
          httpRequest.setShouldCache(false);
          httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

          // Access a global request queue through the singleton class
          AppManager.getInstance().httpRequestQueue.add(httpRequest);

          // The request is only queued at this point; the result reaches the listeners above later
          // on the main thread.
          Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
     }
}
