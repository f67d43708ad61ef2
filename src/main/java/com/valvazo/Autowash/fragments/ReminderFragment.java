/*
 * Shows the signed-in user's appointment reminders and lets them add, edit and delete them through
 * a remote web service. When the shared preferences show no logged-in user, onViewCreated hands
 * over to the account overview screen; otherwise it sets up an optionally blurred background, the
 * header, the back and add buttons, then calls getAppointments. Add, edit and delete each go out
 * as an HTTP GET on the shared Volley queue, and every reply, success or failure, calls
 * getAppointments again, whose response is stored in jsonAppointments and turned into rows by
 * refreshAppointments and the inner adapter. Add and edit both pass through displayDateTimePicker
 * and selectedDateTime, which relies on sDaysPrior having been read in onViewCreated.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * All screen setup happens in onViewCreated, so getArguments() must already hold FRAGMENT_ID,
 * MENU_ITEM_TITLE and INCLUDE_BACK_BUTTON when the view is created, or the calls on it throw.
 */
public class ReminderFragment extends Fragment {

    // Overall General Parameters
	Context context;

    // Fragment Variables
    ArrayList<ReminderItem> appointmentList = new ArrayList<ReminderItem>();
    /**
     * Shared by getAppointments, refreshAppointments and displayReminderErrorMessage; it is hidden
     * at the start of each fetch and shown again only for an empty list or a failure.
     */
    TextView errorMessage;
    /**
     * Visible from the start of each fetch until one of the two response listeners runs.
     */
    RelativeLayout loadingOverlay;
    /**
     * Last array returned by the appointments service; refreshAppointments reads it, so it must be
     * set before that method runs.
     */
    JSONArray jsonAppointments;
    /**
     * Receives the background drawable; assigned only in the logged-in branch of onViewCreated.
     */
    FrameLayout frameLayout;
    /**
     * Kept as text from the app content and parsed only when an appointment is saved in
     * selectedDateTime.
     */
    String sDaysPrior;

    // onAttach
    // --------
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ReminderFragment onAttach(Context)...");
        onAttachToContext(activity);
    }
    /**
     * Older platform levels call only this overload, so both versions route to onAttachToContext;
     * if both run, the same context is simply stored again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ReminderFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
    private void onAttachToContext(Context context) {

        // Used to build dialogs and the list adapter; onDetach clears it, and refreshAppointments
        // checks for null before drawing the list.
        this.context = context;

    }

    // onCreate
    // --------
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside ReminderFragment onCreate...");

    }

    // onCreateView
    // ------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ReminderFragment onCreateView...");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reminder, container, false);

        return view;

    }

    // onViewCreated
    // ----------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ReminderFragment onViewCreated...");

        // Only JSONException is caught: a missing styles or reminder entry in the app content logs
        // the error and skips every remaining step of this block.
        try {
            // Get Shared Preferences
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            // Determine if User Is Logged In
            boolean bLoggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);
            // getBoolean falls back to false, so a missing login flag is treated as logged out.
            if (!bLoggedIn) {

                // Display Account Overview Fragment
                final String currentFragmentId = this.getArguments().getString("FRAGMENT_ID");
                final String currentMenuItemTitle = this.getArguments().getString("MENU_ITEM_TITLE");
                final boolean currentIncludeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");

                // The map holds only strings, so the back-button flag is sent as Y or N; the three
                // current values go to displayFragment together with the texts for the account
                // screens.
                final HashMap<String,String> parametersMap = new HashMap<String,String>();
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (currentIncludeBackButton ? "Y" : "N"));
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Never Forget an Appointment");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our automatic reminder system\nto enter your future appointments\nand always get a reminder.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Your Reminders");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below to\nkeep your appointments secure.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your reminders.");

                ((TabsActivity)this.getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);

            }
            else {

                // Load Background Image
                final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                // This ImageView is never added to the layout; it only receives the decoded image
                // so its drawable can be copied onto the frame as a background.
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_reminder_container);

                // Display Background Image
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                    @Override
                    public void onSuccess() {

                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        // Determine if Image Should Be Blurred (Blurred When Unset or "Y")
						String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
						if (sViewBackgroundImageBlur.isEmpty() || sViewBackgroundImageBlur.equals("Y")) {

							// Scale Down Image to Prepare for Blurring
							try {
								Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
								// Blurring a quarter-size copy is less work; the integer casts
								// truncate, so a 1001 x 750 image becomes 250 x 187 and returns as
								// 1000 x 748 after the four-times upscale.
								Bitmap scaledDownBitmap = Bitmap.createScaledBitmap(bitmap, (int) ((double) bitmap.getWidth() * 0.25), (int) ((double) bitmap.getHeight() * 0.25), false);

								// Blur the Scaled Down Image
								Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledDownBitmap);

								// Scale Back Up Image
								Bitmap scaledBackUpBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int) ((double) blurredBitmap.getWidth() * 4.0), (int) ((double) blurredBitmap.getHeight() * 4.0), false);

								// Setting the blurred bitmap first means the getDrawable on the
								// next line hands the blurred version to the frame.
								backgroundImage.setImageBitmap(scaledBackUpBitmap);
								frameLayout.setBackground(backgroundImage.getDrawable());

							} catch (OutOfMemoryError e) {

								// The frame then gets whatever drawable the ImageView holds at
								// this point, the original image unless the blurred one was
								// already set.
								Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

								frameLayout.setBackground(backgroundImage.getDrawable());

							}

						}
						else {

								frameLayout.setBackground(backgroundImage.getDrawable());

						}

                    }

                    @Override
                    public void onError() {

                        // On failure nothing is assigned, so the frame keeps whatever background
                        // it already had.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");

                    }

                });

                // Display Header (off Fragment's Layout)
                TextView topToolbarText = (TextView) view.findViewById(R.id.top_toolbar_reminder_title);
                // getString returns null for a missing key, leaving the title empty.
                topToolbarText.setText(this.getArguments().getString("MENU_ITEM_TITLE"));

                // Setup Back Button (off Fragment's Layout)
                ImageView backButton = (ImageView) view.findViewById(R.id.img_reminder_back_button);
                // Always returns to the More screen with no back button and no parameters,
                // whichever screen opened this one.
                backButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed BACK");

                        // Simulate Click Sound
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // Display More Menu Item

                        ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);


                    }


                });
                // A missing flag reads as false, which hides the button.
                if (this.getArguments().getBoolean("INCLUDE_BACK_BUTTON")) {

                    // Display Back Button (off Fragment's Layout)
                    backButton.setVisibility(Button.VISIBLE);

                }
                else {

                    // Hide Back Button (off Fragment's Layout)
                    backButton.setVisibility(Button.GONE);

                }

                // Get Loading/Error Elements (off Fragment's Layout)
                errorMessage = (TextView) view.findViewById(R.id.text_reminder_error_message);
                // Both elements must be assigned before getAppointments, which changes their
                // visibility straight away.
                loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_reminder);

                // Retrieve Appointments
                getAppointments();

                // Setup Add Appointment Button (off Fragment's Layout)
                Button addAppointmentButton = (Button) view.findViewById(R.id.button_add_appointment);
                // Opens the picker at the current instant in add mode; the milliseconds are passed
                // as a string because the same method also accepts the stored timestamps of
                // existing rows.
                addAppointmentButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed ADD APPOINTMENT");

                        // Simulate Click Sound
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // Display Date Time Picker
                        displayDateTimePicker(String.valueOf(new Date().getTime()), false);

                    }


                });

                // Read after the first fetch is queued; it is used only once the user confirms a
                // date in the picker, after this method has returned.
                sDaysPrior = AppManager.getInstance().appContent.getJSONObject("reminder").getString("daysPrior");

            }

        } catch (JSONException e) {

            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

        }



    }

    // onDetach
    // --------
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside ReminderFragment onDetach...");

        super.onDetach();

        // Cleared so refreshAppointments skips drawing if a reply arrives after detaching.
        this.context = null;

    }

    /**
     * Reloads the whole list from the server; add, edit and delete all end here whether their own
     * request succeeded or failed, so the screen shows the server's list rather than applying
     * changes locally.
     */
    public void getAppointments() {

        Log.i("INFO", "Get Appointments");

        // Display Loading Animation, Hide Error Message (off Fragment's Layout)
        loadingOverlay.setVisibility(View.VISIBLE);
        errorMessage.setVisibility(View.GONE);

        // Get Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // An empty string is sent as the email when none is stored.
        final String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Define Web Service URL
        final String webServiceUrl = "https://www.appointments.example/ws/mobile/getappointments.php?appid=YOUR_APP_ID&email=" + Uri.encode(sEmailAddress);

        // Define Success Response Listener
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                Log.i("INFO", "Web Service Response (Get Appointments) = [" + response.toString() + "]");

                // Kept in a field so refreshAppointments can rebuild the rows from it without the
                // listener passing it along.
                jsonAppointments = response;

                // Hide Loading Animation (off Fragment's Layout)
                loadingOverlay.setVisibility(View.GONE);

                // Display Reminder Items
                refreshAppointments();

            }

        };

        // Define Error Response Listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Appointments)... Error Message [" + error.getMessage() + "]");

                // Hide Loading Animation (off Fragment's Layout)
                loadingOverlay.setVisibility(View.GONE);

                // Shown in place of the list; the previous adapter, if any, stays attached.
                displayReminderErrorMessage("Error Retrieving\nAppointment Reminders");

            }

        };

        // Define HTTP GET Request
        JsonArrayRequest httpRequest = new JsonArrayRequest(
                Request.Method.GET,
                webServiceUrl,
                null,
                responseListener,
                errorListener);
        // Caching is off so a reload after an add, edit or delete fetches fresh data instead of an
        // earlier stored response.
        httpRequest.setShouldCache(false);

        // Invoke HTTP GET Request
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // Log Web Service URL
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");

    }

    /**
     * Sends a new appointment as query parameters: the formatted date and time text for display,
     * plus the appointment and transmit instants in epoch milliseconds.
     */
    public void addAppointment(String sAppointmentDate, String sAppointmentTime, String sAppointmentDateTimeUTCMilliseconds, String sTransmitDateTimeUTCMilliseconds) {

        Log.i("INFO", "Add Appointment... Date [" + sAppointmentDate + "], Time [" + sAppointmentTime + "], Appointment Date/Time UTC [" + sAppointmentDateTimeUTCMilliseconds + "], Transmit Date/Time UTC [" + sTransmitDateTimeUTCMilliseconds + "]");

        // Get Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        // The millisecond values go into the URL without Uri.encode since they are digit strings
        // from String.valueOf; the text values are encoded, so the space in 2:30 PM becomes %20.
        final String sLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");


        // Define Web Service URL
        final String webServiceUrl = "https://www.appointments.example/ws/mobile/addappointment.php?appid=YOUR_APP_ID&email=" + Uri.encode(sEmailAddress) + "&appointmentdate=" + Uri.encode(sAppointmentDate) + "&appointmenttime=" + Uri.encode(sAppointmentTime) + "&appointmentdatetimeutc=" + sAppointmentDateTimeUTCMilliseconds + "&transmitdatetimeutc=" + sTransmitDateTimeUTCMilliseconds + "&locationid=" + Uri.encode(sLocationId);

        // Define Success Response Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // Either outcome reloads the list; a failed add is only logged, not shown to the
                // user.
                Log.i("INFO", "Web Service Response (Add Appointment) = [" + response.toString() + "]");

                // Refresh Appointments
                getAppointments();

            }

        };

        // Define Error Response Listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Add Appointment)... Error Message [" + error.getMessage() + "]");

                // Refresh Appointments
                getAppointments();

            }

        };

        // Define HTTP GET Request
        JsonObjectRequest httpRequest = new JsonObjectRequest(
                Request.Method.GET,
                webServiceUrl,
                null,
                responseListener,
                errorListener);
        httpRequest.setShouldCache(false);

        // Invoke HTTP GET Request
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // Log Web Service URL
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");

    }

    /**
     * Works like addAppointment but also sends the instant the row was loaded with as
     * initialappointmentdatetimeutc, next to the newly chosen values.
     */
    public void editAppointment(String sAppointmentDate, String sAppointmentTime, String sAppointmentDateTimeUTCMilliseconds, String sInitialAppointmentDateTimeUTCMilliseconds, String sTransmitDateTimeUTCMilliseconds) {

        Log.i("INFO", "Edit Appointment... Date [" + sAppointmentDate + "], Time [" + sAppointmentTime + "], Appointment Date/Time UTC [" + sAppointmentDateTimeUTCMilliseconds + ", Initial Appointment Date/Time UTC [" + sInitialAppointmentDateTimeUTCMilliseconds + "], Transmit Date/Time UTC [" + sTransmitDateTimeUTCMilliseconds + "]");

        // Get Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        final String sLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Define Web Service URL
        final String webServiceUrl = "https://www.appointments.example/ws/mobile/editappointment.php?appid=YOUR_APP_ID&email=" + Uri.encode(sEmailAddress) + "&initialappointmentdatetimeutc=" + sInitialAppointmentDateTimeUTCMilliseconds + "&transmitdatetimeutc=" + sTransmitDateTimeUTCMilliseconds + "&appointmentdatetimeutc=" + sAppointmentDateTimeUTCMilliseconds + "&appointmentdate=" + Uri.encode(sAppointmentDate) + "&appointmenttime=" + Uri.encode(sAppointmentTime) + "&locationid=" + Uri.encode(sLocationId);

        // Define Success Response Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // As with adding, success and failure both fall through to a full reload; nothing
                // in the local list is changed directly.
                Log.i("INFO", "Web Service Response (Edit Appointment) = [" + response.toString() + "]");

                // Refresh Appointments
                getAppointments();

            }

        };

        // Define Error Response Listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Edit Appointment)... Error Message [" + error.getMessage() + "]");

                // Refresh Appointments
                getAppointments();

            }

        };

        // Define HTTP GET Request
        JsonObjectRequest httpRequest = new JsonObjectRequest(
                Request.Method.GET,
                webServiceUrl,
                null,
                responseListener,
                errorListener);
        httpRequest.setShouldCache(false);

        // Invoke HTTP GET Request
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // Log Web Service URL
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");

    }

    /**
     * The appointment is named only by its stored instant string, appended unencoded, together
     * with the email, sent here under the userid parameter, and the location id.
     */
    public void deleteAppointment(final String sAppointmentDateTimeUTC) {

        Log.i("INFO", "Delete Appointment... Date/Time UTC [" + sAppointmentDateTimeUTC + "]");

        // Get Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        final String sLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Define Web Service URL
        final String webServiceUrl = "https://www.appointments.example/ws/mobile/deleteappointment.php?appid=YOUR_APP_ID&userid=" + Uri.encode(sEmailAddress) + "&datetimeutc=" + sAppointmentDateTimeUTC + "&locationid=" + Uri.encode(sLocationId);

        // Define Success Response Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // The deleted row disappears only when the reload returns without it.
                Log.i("INFO", "Web Service Response (Delete Appointment) = [" + response.toString() + "]");

                // Refresh Appointments
                getAppointments();

            }

        };

        // Define Error Response Listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed delete is only logged; the reload redraws the row if it still exists on
                // the server.
                Log.i("INFO", "Error in Web Service Response (Delete Appointment)... Error Message [" + error.getMessage() + "]");

                // Refresh Appointments
                getAppointments();

            }

        };

        // Define HTTP GET Request
        JsonObjectRequest httpRequest = new JsonObjectRequest(
                Request.Method.GET,
                webServiceUrl,
                null,
                responseListener,
                errorListener);
        httpRequest.setShouldCache(false);

        // Invoke HTTP GET Request
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // Log Web Service URL
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");

    }

    /**
     * Rebuilds appointmentList from jsonAppointments in server order, then attaches a new adapter;
     * jsonAppointments must be non-null here, and only the success listener calls this, right
     * after storing it.
     */
    public void refreshAppointments() {

        Log.i("INFO", "Refresh Appointments");

        try {

            // Load Appointment List
            appointmentList.clear();
            // Entries missing a key get empty strings from optString instead of failing; only an
            // element that is not an object throws JSONException.
            for (int iReminderIndex = 0; iReminderIndex < jsonAppointments.length(); iReminderIndex++) {

                JSONObject jsonReminder = jsonAppointments.getJSONObject(iReminderIndex);
                String appointmentDate = jsonReminder.optString("appointmentDate");
                String appointmentTime = jsonReminder.optString("appointmentTime");
                String appointmentDateTimeUTC = jsonReminder.optString("appointmentDateTimeUTC");

                // Add Appointment Item To List
                appointmentList.add(new ReminderItem(appointmentDate, appointmentTime, appointmentDateTimeUTC));

            }

            // Display List View
            if (getView() == null || context == null) {
                // The reply can arrive after the view is destroyed or the fragment detached; the
                // list is still rebuilt but nothing is drawn.
                return;
            }
            ListView listView = (ListView) getView().findViewById(R.id.listview_reminder);
            // A new adapter over the same list instance each time, so the rows match the latest
            // clear-and-fill.
            ReminderItemArrayAdapter itemArrayAdapter = new ReminderItemArrayAdapter(context, R.layout.list_row_reminder_item, appointmentList);
            listView.setAdapter(itemArrayAdapter);

            // Determine if Reminder List Is Empty
            if (appointmentList.isEmpty()) {

                // Display Appropriate Message
                displayReminderErrorMessage("No Appointments\nEntered");

            }

        } catch(JSONException e) {

            // A bad entry stops the loop before the adapter is set, so the partly filled list is
            // never displayed.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

            // Display Appropriate Message
            displayReminderErrorMessage("Error Retrieving\nAppointment Reminders");

        }

    }

    /**
     * getAppointments hides this text again at the start of the next fetch, so a message lasts
     * only until the next reload.
     */
    public void displayReminderErrorMessage(String sMessage) {

        Log.i("INFO", "Display Reminder Error Message [" + sMessage + "]");

        // Display Error Message (off Fragment's Layout)
        errorMessage.setText(sMessage);
        errorMessage.setVisibility(View.VISIBLE);

    }

    /**
     * Add and edit share this dialog: the initial instant seeds the pickers and, in edit mode, is
     * forwarded as the appointment's original value; the string must parse as a long or
     * Long.valueOf throws NumberFormatException.
     */
    public void displayDateTimePicker(final String sInitialAppointmentDateTimeUTC, final boolean bEditMode) {

        Log.i("INFO", "Display Date Time Picker... Initial Date [" + sInitialAppointmentDateTimeUTC + "], Edit Mode [" + bEditMode + "]");

        // Create Date Time Picker Dialog
        final AlertDialog alertDialog;
        // Needs the fragment to be attached, since context is null after onDetach.
        alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_date_time_picker, null);
        alertDialog.setView(dialogView);

        // Set Initial Date/Time
        Calendar cal = Calendar.getInstance();
        // The pickers show the instant in the device's default time zone, because
        // Calendar.getInstance uses it.
        cal.setTime(new Date(Long.valueOf(sInitialAppointmentDateTimeUTC)));
        final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_time_picker_date);
        // Calendar months start at 0, as DatePicker's do, so the month passes through unchanged.
        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.date_time_picker_time);
        // HOUR_OF_DAY runs from 0 to 23, matching the picker's hour field.
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

        // Set Cancel Button
        Button cancelButton = (Button) dialogView.findViewById(R.id.button_date_time_picker_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed CANCEL");

                // Simulate Click Sound
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Close Alert Dialog
                alertDialog.dismiss();

            }

        });

        // Set Done Button
        Button doneButton = (Button) dialogView.findViewById(R.id.button_date_time_picker_done);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed DONE");

                // Simulate Click Sound
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Get Selected Date/Time
                Calendar calendarSelectedDate = Calendar.getInstance();
                // Starting from Calendar.getInstance keeps the current seconds and milliseconds,
                // since only year through minute are overwritten; choosing 2:30 PM when the clock
                // reads 10:05:42.318 gives 2:30:42.318 PM.
                calendarSelectedDate.set(Calendar.YEAR, datePicker.getYear());
                calendarSelectedDate.set(Calendar.MONTH, datePicker.getMonth());
                calendarSelectedDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth() );
                calendarSelectedDate.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                calendarSelectedDate.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                final String sSelectedDateTimeUTC = String.valueOf(calendarSelectedDate.getTime().getTime());
                // Taken after the selection calendar was created, so choosing the current minute
                // comes out a few milliseconds earlier than this and is rejected unless both
                // readings fall in the same millisecond; an exactly equal instant passes the
                // strict comparison.
                final Date currentDateTime = new Date();

                // Close Alert Dialog
                alertDialog.dismiss();

                // Determine if the Selected Date Is Invalid (Should Be After the Current Date/Time)
                if (currentDateTime.getTime() > calendarSelectedDate.getTime().getTime()) {

                    // Display Error Dialog
                    AlertDialog alertDialogError = new AlertDialog.Builder(context).create();
                    // The picker is already dismissed, so after OK the user must press Add or Edit
                    // again to retry.
                    alertDialogError.setTitle("Invalid Date");
                    alertDialogError.setMessage("Appointment date must be in the future. Please enter the future appointment date.");
                    alertDialogError.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                        }

                    });
                    alertDialogError.show();

                }
                else {

                    // Invoke Selected Date/Time
                    selectedDateTime(sSelectedDateTimeUTC, sInitialAppointmentDateTimeUTC, bEditMode);

                }

            }

        });

        // Display Dialog
        alertDialog.show();

    }

    /**
     * Derives every value the server calls need from the chosen instant; sDaysPrior must hold a
     * whole number, else Integer.valueOf throws NumberFormatException.
     */
    public void selectedDateTime(String sSelectedDateTimeUTC, String sInitialAppointmentDateTimeUTC, boolean bEditMode) {

        Log.i("INFO", "Selected Date/Time... Selected Date/Time [" + sSelectedDateTimeUTC + "], Initial Date/Time [" + sInitialAppointmentDateTimeUTC + "], Edit Mode [" + bEditMode + "]");

        Date selectedDateTimeUTC = new Date(Long.valueOf(sSelectedDateTimeUTC));
        int daysPrior = Integer.valueOf(sDaysPrior);

        // Calculate Transmit Date/Time UTC
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDateTimeUTC);
        // Adding -daysPrior to DAY_OF_MONTH moves back by calendar days at the same clock time,
        // rolling across month and year ends; with daysPrior 2, a 2:30 PM appointment gives a
        // transmit instant two days earlier at 2:30 PM, and 0 leaves it equal.
        calendar.add(Calendar.DAY_OF_MONTH, -daysPrior);

        // Convert Date/Time to Strings
        String sAppointmentDate = (new SimpleDateFormat("d MMMM yyyy")).format(selectedDateTimeUTC);
        String sAppointmentTime = (new SimpleDateFormat("h:mm a")).format(selectedDateTimeUTC);
        // The raw milliseconds are sent unchanged, so the server receives exactly the instant
        // checked against the current time.
        String sAppointmentDateTimeUTCMilliseconds = sSelectedDateTimeUTC;
        String sTransmitDateTimeUTCMilliseconds = String.valueOf(calendar.getTime().getTime());

        if (bEditMode) {

            // Edit Appointment
            editAppointment(sAppointmentDate, sAppointmentTime, sAppointmentDateTimeUTCMilliseconds, sInitialAppointmentDateTimeUTC, sTransmitDateTimeUTCMilliseconds);

        }
        else {

            // Add Appointment
            addAppointment(sAppointmentDate, sAppointmentTime, sAppointmentDateTimeUTCMilliseconds, sTransmitDateTimeUTCMilliseconds);

        }

    }

    /**
     * Holds one row's strings exactly as optString returned them; appointmentDateTimeUTC is later
     * parsed as a long by the picker and sent as-is for deletion.
     */
    public class ReminderItem {

        // Class Variables
        private String appointmentDate;
        private String appointmentTime;
        private String appointmentDateTimeUTC;

        // Class Constructor
        public ReminderItem(String sAppointmentDate, String sAppointmentTime, String sAppointmentDateTimeUTC) {

            this.appointmentDate = sAppointmentDate;
            this.appointmentTime = sAppointmentTime;
            this.appointmentDateTimeUTC = sAppointmentDateTimeUTC;

        }

        // Class Methods
        // -------------
        public String getAppointmentDate() {

            return this.appointmentDate;

        }
        public String getAppointmentTime() {

            return this.appointmentTime;

        }
        public String getAppointmentDateTimeUTC() {

            return this.appointmentDateTimeUTC;

        }

    }

    /**
     * Builds each list row and wires its Edit and Delete actions to the outer fragment's methods.
     */
    public class ReminderItemArrayAdapter extends ArrayAdapter<ReminderItem> {

        private final Context context;
        private final int resourceId;
        /**
         * Same list instance as appointmentList, refilled by refreshAppointments.
         */
        private final List<ReminderItem> values;

        public ReminderItemArrayAdapter(Context context, int resourceId, List<ReminderItem> values) {

            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;

        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on each call rather than reusing the passed-in view, so the
            // listeners below always belong to a new row.
            View rowView = inflater.inflate(resourceId, parent, false);
            final ReminderItem reminderItem = values.get(position);

            // Get Reminder Item Values
            final String sAppointmentDate = reminderItem.getAppointmentDate();
            final String sAppointmentTime = reminderItem.getAppointmentTime();
            // Captured as final so each row's click handlers act on that row's appointment.
            final String sAppointmentDateTimeUTC = reminderItem.getAppointmentDateTimeUTC();

            // Log Reminder Item Values
            Log.i("INFO", "Created Reminder Item Row... Appointment Date [" + sAppointmentDate + "], Appointment Time [" + sAppointmentTime + "], Appointment Date/Time UTC [" + sAppointmentDateTimeUTC + "]");

            // Set Appointment Date
            TextView appointmentDate = (TextView) rowView.findViewById(R.id.text_reminder_appointment_date);
            appointmentDate.setText(sAppointmentDate);

            // Set Appointment Time
            TextView appointmentTime = (TextView) rowView.findViewById(R.id.text_reminder_appointment_time);
            appointmentTime.setText(sAppointmentTime);

            // Set Edit Button
            TextView editButton = (TextView) rowView.findViewById(R.id.text_reminder_edit);
            // Opens the picker at this appointment's stored instant in edit mode; the stored
            // string must be numeric for the picker to open.
            editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed EDIT");

                    // Display Date Time Picker
                    displayDateTimePicker(sAppointmentDateTimeUTC, true);

                }

            });

            // Set Delete Button
            TextView deleteButton = (TextView) rowView.findViewById(R.id.text_reminder_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed DELETE");

                    // Present Confirmation Dialog
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Confirm Deletion");
                    alertDialog.setMessage("Please confirm you would like to delete the reminder for your appointment on " + sAppointmentDate + " at " + sAppointmentTime);
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Close Alert Dialog
                            dialog.dismiss();

                        }

                    });
                    // Deletion runs only after Yes; No just closes the dialog and leaves the row
                    // untouched.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Close Alert Dialog
                            dialog.dismiss();

                            // Delete Reminder
                            deleteAppointment(sAppointmentDateTimeUTC);

                        }

                    });
                    alertDialog.show();

                }
            });

            return rowView;

        }

    }

}
