/*
 * Shows a list of events read from the shared app content, over a background image that is blurred
 * unless a style setting says otherwise. Each row has a title, an optional image and description,
 * a start time and a register button. onViewCreated builds the screen and fills the list through
 * refreshEventsList, which rebuilds EventItem objects from the "events" JSON array and hands them
 * to EventArrayAdapter. Pressing Register asks for confirmation; registerForEventVerification then
 * either posts at once through registerForEvent or, for a logged-out user, saves the event id and
 * opens the account screens so the registration resumes when this view is next created. A
 * successful registration asks for fresh content with an events-refresh tag, and the receiver
 * registered between onStart and onStop rebuilds the list when that tagged content arrives.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsFragment extends Fragment {

    /**
     * Holds the rows shown by the adapter; the same list object is passed to every new
     * EventArrayAdapter, so clearing and refilling it in refreshEventsList changes what the
     * adapter sees.
     */
    ArrayList<EventItem> events = new ArrayList<EventItem>();
    /**
     * Replaced with a new adapter on every refresh rather than reused.
     */
    EventArrayAdapter eventArrayAdapter;
    ListView listView;
    FrameLayout frameLayout;
    /**
     * Created in onStart and unregistered in onStop, so the list only reacts to content broadcasts
     * while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Set in onAttachToContext and set to null in onDetach; the alert helpers treat null here as
     * the sign that the fragment is gone and show nothing.
     */
    Context context;

    /**
     * Both onAttach overloads route to onAttachToContext, so the context is stored whichever one
     * the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside EventsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO","Inside EventsFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO","Inside EventsFragment onStart...");

        // Only this one action is listened for; the receiver further filters on the source extra,
        // so content fetched for other reasons does not rebuild the list.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // The receiver gets this fragment so it can call refreshEventsList on it directly.
        broadcastReceiver = new EventsFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO","Inside EventsFragment onStop...");
        // Pairs with the registration in onStart, unregistering the same receiver instance that
        // was registered there.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside EventsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside EventsFragment onCreateView...");

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_events, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside EventsFragment onViewCreated...");

        // A missing key read with getJSONObject or getString jumps to the catch at the end,
        // skipping all remaining setup: title, back button, list and pending registration.
        try {

            // Load Background Image

            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This image view is never added to the layout; it only serves as the target Picasso
            // loads into, and its drawable is then copied to the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_events_container);

            // The callback runs after the load finishes, so the background is set asynchronously
            // and only on success.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {

                    Log.i("INFO","Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // optString gives an empty string when the key is missing, which the test
                    // below treats the same as "Y".
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // If the "viewBackgroundImageBlur" setting is present and not equal to "Y" for yes then just use the image...
                    if (!sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y"))) {

                        // The condition reduces to "non-empty and not Y": a value such as "N"
                        // keeps the plain image here, while a missing or empty value and "Y" both
                        // fall through to the blurring branch.
                        frameLayout.setBackground(backgroundImage.getDrawable());

                    } else {

                    // Otherwise, blur the image and set it to the background...

                    try {

                        // Reads the loaded bitmap through the BitmapDrawable that Picasso put into
                        // the off-screen image view.
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) backgroundImage.getDrawable();
                        // Scaling by 0.25 then by 4.0 returns roughly the original size with
                        // truncation: 1000 by 600 goes to 250 by 150 and back to 1000 by 600,
                        // while 1001 by 601 also ends at 1000 by 600. Blurring at quarter size
                        // works on a sixteenth of the pixels.
                        Bitmap bitmapImage = bitmapDrawable.getBitmap();

                        // downscale it for better performance...
                        bitmapImage = Bitmap.createScaledBitmap(bitmapImage, (int)(bitmapImage.getWidth() * .25), (int)(bitmapImage.getHeight() * .25), false);
                        // blur it...
                        bitmapImage = AppManager.getInstance().blurImage(bitmapImage);
                        // then enlarge it to the original size...
                        bitmapImage = Bitmap.createScaledBitmap(bitmapImage, (int)(bitmapImage.getWidth() * 4.0), (int)(bitmapImage.getHeight() * 4.0), false);

                        // set the image to the blurred bitmap
                        backgroundImage.setImageBitmap(bitmapImage);

                        // Copies the blurred bitmap, now held by the off-screen image view, onto
                        // the container.
                        frameLayout.setBackground(backgroundImage.getDrawable());

                    } catch (OutOfMemoryError e) {
                        // Running out of memory falls back to the image view's current drawable,
                        // which is still the unblurred image when the failure came during scaling
                        // or blurring.
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }

                    }

                }

                @Override
                public void onError() {
                    // A failed load only logs, so the container keeps the background its layout
                    // gives it.
                    Log.i("INFO","Failed to Load Background Image with Picasso...");
                }

            });

            // Title...

            TextView textViewTitle = (TextView)view.findViewById(R.id.top_toolbar_events_title);
            // MENU_ITEM_TITLE is also passed on in registerForEventVerification so the login flow
            // can reopen this screen with the same title.
            textViewTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));
            ImageView imageViewBackButton = (ImageView)view.findViewById(R.id.img_events_back_button);
            // The back button always opens the "More" fragment, with false for the back button
            // flag and no parameters.
            imageViewBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO","Pressed BACK");

                    // Play Sound...
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);

                }
            });

            // getBoolean returns false when the argument is missing, so the button stays hidden
            // unless the fragment's creator asked for it.
            final boolean bIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            int visibility = View.VISIBLE;
            if (!bIncludeBackButton) {
                visibility = View.GONE;
            }

            imageViewBackButton.setVisibility(visibility);

            // Event List

            listView = (ListView) view.findViewById(R.id.listview_events);
            // Fills the list from app content AppManager already holds; no request is made here.
            refreshEventsList();

            // User logged in && have a pending event registration?

            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // An empty default means no registration is waiting.
            String sPendingRegistrationEventId = sharedPreferences.getString("com.valvazo.Autowash.KEY_PENDING_REGISTRATION_EVENT_ID", "");
            boolean bUserLoggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

            // Resumes a registration saved by registerForEventVerification while the user was
            // logged out; it fires only when the login flag is true and an event id is stored.
            if (bUserLoggedIn == true && !sPendingRegistrationEventId.isEmpty()) {

                // registerForEvent only queues the request, so the stored id is cleared right
                // after, before any reply; a failed request is not retried from here, and the user
                // has to press Register again.
                registerForEvent(sPendingRegistrationEventId);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("com.valvazo.Autowash.KEY_PENDING_REGISTRATION_EVENT_ID", "");
                // commit writes synchronously, so the cleared id is stored before this method
                // returns.
                editor.commit();

            }

        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }

    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside EventsFragment onDetach...");
        super.onDetach();
        // Clearing the context after detach makes the alert helpers return early for replies that
        // arrive once the fragment is gone.
        context = null;
   }

    /**
     * A logged-in user goes straight to registerForEvent; otherwise the event id is saved as
     * pending and the account overview fragment opens.
     */
    private void registerForEventVerification(String eventId) {

        Log.i("INFO", "Register for Event Verification... Event ID [" + eventId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean bUserLoggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

        if (bUserLoggedIn == true) {

            registerForEvent(eventId);

        } else {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The saved id is picked up in onViewCreated when this fragment's view is next created
            // with the user logged in.
            editor.putString("com.valvazo.Autowash.KEY_PENDING_REGISTRATION_EVENT_ID", eventId);
            editor.commit();

            // These three values let the login screens reopen this fragment as it was; the boolean
            // is sent as "Y" or "N" because the map holds only strings.
            String sCurrentFragmentId = getArguments().getString("FRAGMENT_ID");
            String sCurrentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean isCurrentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");


            HashMap<String, String> parametersMap = new HashMap<String, String>();
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", sCurrentFragmentId);
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", sCurrentMenuItemTitle);
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", isCurrentIncludeBackButton ? "Y" : "N");
            // The remaining entries are titles and descriptions handed to the account screens for
            // this event flow.
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Event Registration");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Signing up for our events is simple\nusing our app, and we will also send\nyou a reminder the day before.");

            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Event Sign Up");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\ncan add you to the attendee list.");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto register for events.");

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", isCurrentIncludeBackButton, parametersMap);

        }

    }

    /**
     * Posts a registration for the given event id with the stored user email and location id, and
     * reports the outcome in an alert once the reply arrives on the listeners below.
     */
    public void registerForEvent(String eventId) {

        Log.i("INFO", "Register for Event... Event ID [" + eventId + "]");

        // Kept for the reply, which can arrive after the fragment is detached.
        final TabsActivity tabsActivity = (TabsActivity) getActivity();

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing email or location id is sent as an empty string rather than stopping the
        // request.
        String sAppUserEmail = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        String routeUrl = "https://ws.events.example/ws/mobile/registerevent.php";

        // The map becomes the JSON body of the request; with a non-null body, Volley's
        // JsonObjectRequest sends it as a POST.
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", sAppUserEmail);
        postParameters.put("eventid", eventId);
        postParameters.put("locationid", sLocationId);

        // Handle Response...

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO","Web Service Response (Register for Event) = [" + response.toString() + "]");

                try {

                    // If "error" is absent or not a boolean, getBoolean throws and the catch below
                    // shows the generic message; the same happens when an error reply lacks
                    // "errorMessage".
                    boolean bError = response.getBoolean("error");

                    if (bError) {

                        String sErrorMessage = response.getString("errorMessage");

                        displayEventRegistrationErrorAlert("Error", sErrorMessage);

                    } else {

                        // Requests app content tagged with the events-refresh source, the tag
                        // EventsFragmentReceiver checks before calling refreshEventsList, so the
                        // list is rebuilt from the new content.
                        tabsActivity.getAppContent("com.valvazo.Autowash.SOURCE_EVENTS_REFRESH");
                        displayEventRegistrationSuccessAlert();

                    }

                } catch (JSONException e) {
                    Log.i("INFO","Error Parsing JSON (Register for Event)... Message [" + e.getMessage() + "]");
                    displayEventRegistrationErrorAlert("Oops!", "An error occurred while trying to register you for this event, please try again or contact our support team.");
                }

            }

        };

        // Handle Error...

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and error statuses reported by Volley end here and show the
                // same generic message as a parse failure.
                Log.i("INFO","Error in Web Service Response (Register for Event)... Error Message [" + error.getMessage() + "]");
                displayEventRegistrationErrorAlert("Oops!", "An error occurred while trying to register you for this event, please try again or contact our support team.");
            }

        };

        // Create Request...

        JsonObjectRequest httpRequest = new JsonObjectRequest(routeUrl, new JSONObject(postParameters), responseListener, errorListener);

        // Do Not Cache It...

        httpRequest.setShouldCache(false);

        // Add Request to Queue...

        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // Done...

        Log.i("INFO", "Invoked Web Service at URL [" + routeUrl + "], Post Parameters [" + postParameters.toString() + "]");

    }

    /**
     * Builds one row per EventItem from the given layout resource; values is the fragment's events
     * list itself, not a copy.
     */
    public class EventArrayAdapter extends ArrayAdapter<EventItem> {

        private final Context context;
        private final int resourceId;
        private final List<EventItem> values;

        public EventArrayAdapter(Context context, int resourceId, List<EventItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Inflates a fresh row on every call without using convertView, and attaches its own click
         * and layout listeners to it.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(resourceId, parent, false);

            final EventItem eventItem = values.get(position);

            final String sEventId = eventItem.getId();
            String sEventTitle = eventItem.getTitle();
            // The literal text "null" is treated as no description, like a real null; an empty
            // description stays visible as empty text.
            String sEventDescription = null; if (eventItem.getDescription() != null && eventItem.getDescription().equals("null") == false) sEventDescription = eventItem.getDescription();
            // The image URL counts as absent when null, empty or the text "null", and the image
            // view is then hidden.
            final String sEventImageUrl = (eventItem.getImageUrl() != null && eventItem.getImageUrl().isEmpty() == false && eventItem.getImageUrl().equals("null") == false) ? eventItem.getImageUrl() : null;
            String sStartDateTimeUTC = eventItem.getStartDateTimeUTC();
            String sRegistered = eventItem.getRegistered();

            TextView eventTitle = (TextView) rowView.findViewById(R.id.text_event_title);
            eventTitle.setText(sEventTitle);

            final ImageView eventImage = (ImageView) rowView.findViewById(R.id.img_event_icon);

            if (sEventImageUrl != null) {

                eventImage.setVisibility(View.VISIBLE);
                eventImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Corners are rounded by 5 dp, not made oval, before Picasso puts the image in the
                // view.
                Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(5).oval(false).build();
                Picasso.with(context).load(sEventImageUrl).transform(transformation).into(eventImage);

            } else {
                eventImage.setVisibility(View.GONE);
            }

            TextView eventDescription = (TextView) rowView.findViewById(R.id.text_event_description);

            if (sEventDescription != null) {
                eventDescription.setVisibility(View.VISIBLE);
                eventDescription.setText(sEventDescription);
            } else {
                eventDescription.setVisibility(View.GONE);
            }

            TextView eventStartDateTime = (TextView) rowView.findViewById(R.id.text_event_start_date_time);
            // startDateTimeUTC must be decimal milliseconds since the epoch for Long.valueOf; the
            // result is formatted in the device's default time zone, so "0" shows as "1 January
            // 1970 at 12:00 AM" on a device set to UTC.
            DateFormat formatter = new SimpleDateFormat("d MMMM yyyy 'at' h:mm a");
            String sStartDateTime = formatter.format(new Date(Long.valueOf(sStartDateTimeUTC)));
            eventStartDateTime.setText("Starts on " + sStartDateTime);

            Button eventRegisterButton = (Button) rowView.findViewById(R.id.button_event_register);

            // Only the exact value "Y" counts as registered; anything else, including an empty
            // string, gives an active Register button.
            if ("Y".equals(sRegistered)) {
                eventRegisterButton.setText("You've Registered!");
                eventRegisterButton.setEnabled(false);
                eventRegisterButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_event_register_complete));
            } else {
                eventRegisterButton.setText("Register");
                eventRegisterButton.setEnabled(true);
                eventRegisterButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_event_register));
                eventRegisterButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed REGISTER!");

                        // Play Sound...
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // Uses the adapter's context, which is the fragment's context at the time
                        // refreshEventsList created the adapter.
                        AlertDialog dialog = new AlertDialog.Builder(context).create();

                        dialog.setTitle("Please Confirm");
                        dialog.setMessage("Would you like to register for this event?");
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Accepting goes through the login check in
                                // registerForEventVerification rather than straight to
                                // registerForEvent.
                                registerForEventVerification(sEventId);
                            }
                        });

                        dialog.show();

                    }

                });
            }

            // Force image size to a quarter of the parent width...

            rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    if (eventImage.getVisibility() == View.VISIBLE) {

                        // The row width is known only after layout, hence the global layout
                        // listener; a 1080 px wide row gives a square 270 by 270 image.
                        int width = (int)(rowView.getWidth() * 0.25);
                        int height = width;

                        Log.i("INFO", "Setting Image Dimensions... Width [" + width + "], Height [" + height + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");

                        eventImage.getLayoutParams().width = width;
                        eventImage.getLayoutParams().height = height;
                        eventImage.requestLayout();

                    }

                    // Removed after its first run, even when the image is hidden, so the
                    // requestLayout above does not call it again.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                }
            });

            // Done...

            return rowView;

        }
    }

    /**
     * Created and registered in onStart with a direct reference to the fragment whose list it
     * refreshes.
     */
    public class EventsFragmentReceiver extends BroadcastReceiver {

        private EventsFragment fragment = null;

        public EventsFragmentReceiver(EventsFragment theFragment) {
            super();
            fragment = theFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "EventsFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // Only content fetched with the events-refresh tag, as requested after a
                // successful registration, rebuilds the list.
                if (intent.getExtras().getString("com.valvazo.Autowash.SOURCE").equals("com.valvazo.Autowash.SOURCE_EVENTS_REFRESH")) {
                    fragment.refreshEventsList();
                }
            }
        }

    }

    /**
     * Replaces every item with fresh ones built from the "events" array of the shared app content,
     * then binds a new adapter; called from onViewCreated and from the receiver.
     */
    private void refreshEventsList() {

        Log.i("INFO", "Refresh Events List...");

        events.clear();

        JSONArray jsonEvents = AppManager.getInstance().appContent.optJSONArray("events");

        for (int eventIndex = 0; eventIndex < jsonEvents.length(); ++eventIndex) {

            // optString turns missing keys into empty strings, so every EventItem field is
            // non-null text and an item without "registered" is shown as not registered.
            JSONObject jsonEvent = jsonEvents.optJSONObject(eventIndex);

            events.add(new EventItem(
                    jsonEvent.optString("id"),
                    jsonEvent.optString("title"),
                    jsonEvent.optString("description"),
                    jsonEvent.optString("imageUrl"),
                    jsonEvent.optString("startDateTimeUTC"),
                    jsonEvent.optString("registered")));

        }

        // Needs the listView set in onViewCreated and the attached context, so it must not run
        // before the view is created.
        eventArrayAdapter = new EventArrayAdapter(context, R.layout.list_row_event_item, events);
        listView.setAdapter(eventArrayAdapter);

        eventArrayAdapter.notifyDataSetChanged();

    }

    /**
     * Holds one event's fields as text; registered is "Y" for a registered user, which the adapter
     * checks.
     */
    public class EventItem {

        private String id;
        private String title;
        private String description;
        private String imageUrl;
        private String startDateTimeUTC;
        private String registered;

        public EventItem(String id, String title, String description, String imageUrl, String startDateTimeUTC, String registered) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.startDateTimeUTC = startDateTimeUTC;
            this.registered = registered;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getStartDateTimeUTC() {
            return startDateTimeUTC;
        }

        public String getRegistered() {
            return registered;
        }

    }

    /**
     * Shows a one-button alert with the given title and message; registerForEvent uses it for
     * server errors, parse failures and network failures.
     */
    private void displayEventRegistrationErrorAlert(String errorTitle, String errorMessage) {

        Log.i("INFO", "Display Event Registration Error Alert... Title [" + errorTitle + "], Message [" + errorMessage + "]");

        // Nothing is shown once the fragment is detached, since context is cleared in onDetach.
        if (context == null) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(context).create();

        dialog.setTitle(errorTitle);
        dialog.setMessage(errorMessage);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Same guard and one-button layout as the error alert, with fixed success text; called right
     * after getAppContent is asked for fresh events.
     */
    private void displayEventRegistrationSuccessAlert() {

        Log.i("INFO", "Display Event Registration Success Alert...");

        if (context == null) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(context).create();

        dialog.setTitle("Registration Successful");
        dialog.setMessage("Thank you for signing up! You've been added to the attendee list, and we look forward to seeing you there!");
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }


}
