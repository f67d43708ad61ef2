/*
 * Shows a pickup-time screen for a basket order: the user picks a time for today, within a
 * location's opening hours, on a seek bar and then moves on to a checkout screen. onViewCreated
 * reads the arguments, loads and may blur a background image, wires the back, pickup-location,
 * seek bar and continue controls, and then calls refreshView. refreshView builds today's pickup
 * window in the location's time zone from the app content's hours and stores its bounds in
 * requestedPickupTimeStartUTC and requestedPickupTimeEndUTC. The seek bar listener interpolates
 * between those bounds into requestedPickupTimeUTC. The continue button stays disabled until the
 * first seek bar change, so the time sent on continue comes from the seek bar.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.Constants;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

//----------------------------------------------------------------------------------------------------------------------------------------------
public class PickupTimeFragment extends Fragment
{
    //------------------------------------------------------------------------------------------------------------------------------------------

    Context                    context                              ;
    /**
     * Container whose background receives the downloaded image; it is assigned before the Picasso
     * request starts so the callback can use it.
     */
    FrameLayout                frameLayout                          ;
    /**
     * Starts false so the continue button begins disabled; only the first seek bar change sets it,
     * to true, and nothing here sets it back.
     */
    boolean                    continueButtonEnabled          = false;
    /**
     * Chosen pickup instant in epoch milliseconds; it stays 0 until the seek bar first changes and
     * is sent as a string on continue.
     */
    long                       requestedPickupTimeUTC         = 0    ;
    /**
     * Earliest pickup instant in epoch milliseconds; each refreshView call recomputes it and the
     * seek bar listener reads it.
     */
    long                       requestedPickupTimeStartUTC          ;
    /**
     * Latest pickup instant, which is today's closing time minus 10 minutes, set by refreshView.
     */
    long                       requestedPickupTimeEndUTC            ;
    TextView                   pickupLocationText                   ;
    TextView                   textPickupDateLocal                  ;
    TextView                   textPickupTimeLocal                  ;
    TextView                   textInformationMessage               ;
    SeekBar                    seekBarPickupTime                    ;
    TextView                   textPickupTimeLocalStart             ;
    TextView                   textPickupTimeLocalEnd               ;
    Button                     continueButton                       ;
    /**
     * Time zone id from the app content's contact object; every formatter here uses it, so dates
     * and times show in the location's zone rather than the device's, and an id that TimeZone does
     * not recognise yields GMT.
     */
    String                     sTimeZoneId                          ;

    //------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside PickupTimeFragment onAttach(Context)...");

        // Both onAttach overloads store the context through onAttachToContext; when both run, the
        // same object is stored twice.
        onAttachToContext(context);
    }

    //------------------------------------------------------------------------------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {

        super.onAttach(context) ;

        Log.i("INFO", "Inside PickupTimeFragment onAttach(Activity)...") ;

        onAttachToContext(context) ;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------

    private void onAttachToContext(Context context)
    {
        // refreshView reads drawables through this context, so it must be set before any refresh;
        // onDetach clears it.
        this.context = context;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside PickupTimeFragment onCreate...");
    }

    //------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i("INFO", "Inside PickupTimeFragment onCreateView...");

        // Inflated with attachToRoot false; the fragment machinery attaches the returned view to
        // the container.
        return inflater.inflate(R.layout.fragment_pickup_time, container, false);
    }

    //------------------------------------------------------------------------------------------------------------------------------------------

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside PickupTimeFragment onViewCreated...");

        // The serialized parameter map passed between screens; the back, location and continue
        // handlers all pass on this same object, and the location and continue handlers add keys
        // to it first.
        final HashMap<String,String> bundleParametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // MAINTENANCE: Set the Background Image

        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        // This ImageView is never added to the view tree; it only holds the downloaded image so
        // its drawable can become the frame's background.
        final ImageView backgroundImage = new ImageView(view.getContext());

        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_pickup_time_container);

        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

            @Override
            public void onSuccess() {

                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                // Blurs when the styles value is empty or exactly "Y"; any other value uses the
                // image unblurred.
                if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {

                    try {

                        // Same ImageView object as backgroundImage, not a copy, so setImageBitmap
                        // below also changes what backgroundImage holds.
                        ImageView blurredBackgroundImage = backgroundImage;

                        Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();

                        // Blurring a quarter-size copy and scaling it back up by 4 spreads the
                        // blur: a 1080x1920 image goes to 270x480 and back to 1080x1920, while a
                        // width of 1081 comes back as 1080 because the int cast truncates 270.25.
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);

                        bitmap = AppManager.getInstance().blurImage(bitmap);

                        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4, bitmap.getHeight() * 4, false);

                        blurredBackgroundImage.setImageBitmap(bitmap);

                        frameLayout.setBackground(blurredBackgroundImage.getDrawable());

                    } catch(OutOfMemoryError exception) {
                        // If memory runs out before setImageBitmap runs, the ImageView still holds
                        // the unblurred image, and that becomes the background.
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }

                } else {

                    frameLayout.setBackground(backgroundImage.getDrawable());
                }
            }

            @Override
            public void onError() {
                // On failure the frame keeps whatever background its layout gives it.
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // MAINTENANCE: Get the Time Zone ID

        sTimeZoneId =  AppManager.getInstance().appContent.optJSONObject("contact").optString("timeZoneId");

        // MAINTENANCE: Set the Menu Item Title

        final TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_pickup_time_title);

        // The same title is captured again below so the location screen can hand it back.
        toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

        // MAINTENANCE: Set Up the BACK Button Image

        ImageView backButton = (ImageView) view.findViewById(R.id.img_pickup_time_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed BACK");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("ShoppingCart","My Basket",true,bundleParametersMap);
            }
        });

        // GONE hides the button and also removes its space from the toolbar layout.
        backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

        // MAINTENANCE: Set the Pickup Location

        final RelativeLayout pickupLocationButtonContainer = (RelativeLayout) view.findViewById(R.id.button_pickup_location);

        pickupLocationText = (TextView) view.findViewById(R.id.text_pickup_location);

        final String currentMenuItemTitle    = getArguments().getString("MENU_ITEM_TITLE");
        // Captured as final locals so the click listener can store them; the flag is passed on as
        // "Y" or "N".
        final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        pickupLocationButtonContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed PICKUP LOCATION");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Not a copy: these puts also land in bundleParametersMap, so the keys stay there
                // when later screens receive the map.
                HashMap<String, String> parametersHashMap = bundleParametersMap;

                // These values tell ConfirmLocation which fragment, title and back-button setting
                // to return to; the basket's keys travel along for the way back.
                parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID",           "PickupTime");
                parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE",       currentMenuItemTitle);
                parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON",   currentIncludeBackButton ? "Y" : "N" );

                ((TabsActivity)getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, parametersHashMap);
            }
        });

        // MAINTENANCE: Set the Pickup Date/Time (Local)

        textPickupDateLocal = (TextView) view.findViewById(R.id.text_pickup_date_local);
        textPickupTimeLocal = (TextView) view.findViewById(R.id.text_pickup_time_local);

        textInformationMessage = (TextView) view.findViewById(R.id.text_pickup_time_information_message);

        seekBarPickupTime = (SeekBar) view.findViewById(R.id.seekbar_pickup_time);

        // Set before the listener is attached, so this call does not reach onProgressChanged.
        seekBarPickupTime.setProgress(0);

        seekBarPickupTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                 // MAINTENANCE: Set the Requested Pickup Time (Local)

                 Log.i("INFO", "Current Progress [" + progress + "]");

                 // The first change turns the continue button on; refreshView runs before the time
                 // is computed, so the start and end used below follow the current clock rather
                 // than the moment the view was created.
                 if (!continueButtonEnabled) {

                     continueButtonEnabled = true;

                     refreshView();
                 }

                 // Progress is read as a percentage, with 0 at the start and 100 at the end; for a
                 // window from 10:10 to 17:50 (27,600,000 ms), progress 50 adds 13,800,000 ms to
                 // the start, giving 14:00, shown as 2:00 PM.
                 double percentageTimeRange = (double)progress / 100.0;

                 requestedPickupTimeUTC = (long)((double) (requestedPickupTimeEndUTC - requestedPickupTimeStartUTC) * percentageTimeRange) + requestedPickupTimeStartUTC;

                 // Uses the device's default locale for the AM/PM text, but the location's time
                 // zone.
                 SimpleDateFormat dateFormatterTime = new SimpleDateFormat("h:mm a");

                 dateFormatterTime.setTimeZone(TimeZone.getTimeZone(sTimeZoneId));

                 String sRequestedPickupTime = dateFormatterTime.format(new Date(requestedPickupTimeUTC));

                 textPickupTimeLocal.setText(sRequestedPickupTime);
             }

             @Override
             public void onStartTrackingTouch(SeekBar seekBar) {}

             @Override
             public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        textPickupTimeLocalStart = (TextView) view.findViewById(R.id.text_pickup_time_local_start);
        textPickupTimeLocalEnd   = (TextView) view.findViewById(R.id.text_pickup_time_local_end);

        // MAINTENANCE: Set Up the Continue Button

        continueButton = (Button) view.findViewById(R.id.button_continue);

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CONTINUE");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Stored as the decimal string of epoch milliseconds because the map holds only
                // strings.
                bundleParametersMap.put("com.valvazo.Autowash.KEY_REQUESTED_PICKUP_TIME_UTC", String.valueOf(requestedPickupTimeUTC));

                // Stripe is the default; the two checks below replace it only when the configured
                // processor is Realex or Moneris.
                String checkoutFragmentId = "CheckoutStripe";

                if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX  ) { checkoutFragmentId = "CheckoutRealex";  }
                if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS ) { checkoutFragmentId = "CheckoutMoneris"; }

                ((TabsActivity)getActivity()).displayFragment(checkoutFragmentId,"Confirm Order", true, bundleParametersMap);
            }
        });

        // First refresh: continueButtonEnabled is still false here, so the button starts disabled
        // and shows the disabled drawable.
        refreshView();
    }

    //------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside PickupTimeFragment onStart...");

        super.onStart();
    }

    //------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside PickupTimeFragment onStop...");

        super.onStop();
    }

    //------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside PickupTimeFragment onDetach...");

        super.onDetach();

        // Cleared after detaching; refreshView must not run after this point because it
        // dereferences context.
        context = null;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------------

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void refreshView() {

        Log.i("INFO", "Refresh View");

        String sFavoriteLocationName = AppManager.getInstance().getFavoriteLocationName();

        // An empty favorite name shows a "[...]" placeholder instead.
        pickupLocationText.setText(sFavoriteLocationName.equals("") ? "[...]" : sFavoriteLocationName);

        Drawable continueButtonBackground;

        // getDrawable with a Theme argument exists only from Lollipop on, so older versions use
        // the one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            continueButtonBackground = context.getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            continueButtonBackground = context.getResources().getDrawable(R.drawable.button_process_payment_disabled,null);
        }

        // The disabled drawable is always loaded first and is replaced only when the button is
        // enabled.
        if (continueButtonEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                continueButtonBackground = context.getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                continueButtonBackground = context.getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        continueButton.setEnabled(continueButtonEnabled);
        continueButton.setBackground(continueButtonBackground);

        // The parse formatter and the day-of-week formatter are fixed to English, so "AM"/"PM"
        // parse and the day names match dayId; the two display formatters below follow the device
        // locale.
        SimpleDateFormat dateFormatterDate            = new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH);
        // Each opening and closing time from the hours data must fit the "hh:mm a" part after the
        // date, in the shape "09:00 AM".
        SimpleDateFormat dateFormatterDateTime        = new SimpleDateFormat("yyyy.MM.dd hh:mm a", Locale.ENGLISH);
        SimpleDateFormat dateFormatterDayOfWeek       = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        SimpleDateFormat dateFormatterDayOfWeekDate   = new SimpleDateFormat("EEEE, MMMM d, yyyy")   ;
        SimpleDateFormat dateFormatterTime            = new SimpleDateFormat("h:mm a")               ;

        // Formatting today's date and parsing the times in the same zone makes an opening of
        // "09:00 AM" mean 9:00 in the location's zone, whatever zone the device uses.
        dateFormatterDate.setTimeZone            (TimeZone.getTimeZone(sTimeZoneId));
        dateFormatterDateTime.setTimeZone        (TimeZone.getTimeZone(sTimeZoneId));
        dateFormatterDayOfWeek.setTimeZone       (TimeZone.getTimeZone(sTimeZoneId));
        dateFormatterDayOfWeekDate.setTimeZone   (TimeZone.getTimeZone(sTimeZoneId));
        dateFormatterTime.setTimeZone            (TimeZone.getTimeZone(sTimeZoneId));

        // MAINTENANCE: Set the Requested Pickup Date (Local) & Time (Local)

        Date currentDateTime = new Date();

        // The date shown is always today's date in the location's zone; the screen offers no other
        // day.
        String sCurrentDayOfWeekDate = dateFormatterDayOfWeekDate.format(currentDateTime);

        textPickupDateLocal.setText(sCurrentDayOfWeekDate);

        String sCurrentDayOfWeekLocal = dateFormatterDayOfWeek.format(currentDateTime);

        // REFERENCE: Determine the Opening and Closing Time for this Day of the Week

        JSONArray jsonHours = AppManager.getInstance().appContent.optJSONArray("hours");

        String sOpeningTime = "";
        String sClosingTime = "";

        for (int dayHoursIndex = 0; dayHoursIndex < jsonHours.length(); dayHoursIndex++) {

            JSONObject jsonDayHours  = jsonHours.optJSONObject(dayHoursIndex);

            String dayId = jsonDayHours.optString("dayId");

            // dayId must equal the weekday name exactly as "EEEE" formats it. That name is always
            // English, such as "Monday", whatever the device's default locale.
            // With no match, both times stay empty, the parse fails and the error message is
            // shown.
            if (dayId.equals(sCurrentDayOfWeekLocal)) {
                sOpeningTime = jsonDayHours.optString("openingTime");
                sClosingTime = jsonDayHours.optString("closingTime");
                break;
            }
        }

        // REFERENCE: Format today's Opening and Closing times

        String sCurrentDateLocal = dateFormatterDate.format(currentDateTime);

        // Each string is today's date, a space and the time, which matches the pattern of
        // dateFormatterDateTime.
        String sOpeningDateTime  = sCurrentDateLocal + " " + sOpeningTime;
        String sClosingDateTime  = sCurrentDateLocal + " " + sClosingTime;

        // REFERENCE: Convert the Opening and Closing Times to UTC

        Log.i("INFO", "Time Zone ID [" + sTimeZoneId + "], Opening Date/Time [" + sOpeningDateTime + "], Closing Date/Time [" + sClosingDateTime + "]");

        Date dateOpeningTime = null;
        Date dateClosingTime = null;

        try
        {
            // If the first parse fails both dates stay null; if only the second fails, the closing
            // date stays null; either way the error branch below runs.
            dateOpeningTime = dateFormatterDateTime.parse(sOpeningDateTime);
            dateClosingTime = dateFormatterDateTime.parse(sClosingDateTime);
        }
        catch (ParseException exception) {
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }

        if ((dateOpeningTime != null) && (dateClosingTime != null)) {

            String sLocationOpenTimeUTC  = String.valueOf(dateOpeningTime.getTime());
            String sLocationCloseTimeUTC = String.valueOf(dateClosingTime.getTime());

            // The earliest pickup is 10 minutes from now and 10 minutes after opening; the latest is 10 minutes before closing

            Calendar calendar = Calendar.getInstance();

            calendar.setTime(currentDateTime);

            // Calendar.add carries the 10 minutes across an hour or midnight; 10 minutes is also
            // the 600000 ms offset applied to the opening and closing times.
            calendar.add(Calendar.MINUTE, 10);

            long tenMinutesFromNowUTC = calendar.getTimeInMillis();

            requestedPickupTimeStartUTC = Long.valueOf(sLocationOpenTimeUTC) + 600000;

            // The later of the two wins: with opening at 09:00, the start is 09:10 (opening plus
            // 10) at 08:55, but 12:10 (now plus 10) at 12:00.
            if (requestedPickupTimeStartUTC < tenMinutesFromNowUTC) {
                requestedPickupTimeStartUTC = tenMinutesFromNowUTC;
            }

            // A closing time of 6:00 PM gives an end of 5:50 PM.
            requestedPickupTimeEndUTC = Long.valueOf(sLocationCloseTimeUTC) - 600000;

            // MAINTENANCE: Set the Requested Pickup Time Start (Local) and End (Local) otherwise hide it

            if (requestedPickupTimeStartUTC > requestedPickupTimeEndUTC) {

                // No window is left, for example at 17:45 with closing at 18:00, where the start
                // is 17:55 and the end 17:50; only visibility changes here, so the message keeps
                // the text it already has.
                textInformationMessage.setVisibility(View.VISIBLE);
                seekBarPickupTime.setVisibility(View.GONE);
                textPickupTimeLocalStart.setVisibility(View.GONE);
                textPickupTimeLocalEnd.setVisibility(View.GONE);

            } else {

                textInformationMessage.setVisibility(View.GONE);
                seekBarPickupTime.setVisibility(View.VISIBLE);
                textPickupTimeLocalStart.setVisibility(View.VISIBLE);
                textPickupTimeLocalEnd.setVisibility(View.VISIBLE);

                // The start and end labels use the same time format and zone as the seek bar's
                // readout.
                String sRequestedPickupTimeStart = dateFormatterTime.format(new Date(requestedPickupTimeStartUTC));
                String sRequestedPickupTimeEnd   = dateFormatterTime.format(new Date(requestedPickupTimeEndUTC  ));

                textPickupTimeLocalStart.setText(sRequestedPickupTimeStart);
                textPickupTimeLocalEnd  .setText(sRequestedPickupTimeEnd  );
            }

        } else {

            // Reached when today has no hours entry or a time fails to parse; the seek bar stays
            // hidden, so the continue button cannot be enabled.
            textInformationMessage.setVisibility(View.VISIBLE);
            seekBarPickupTime.setVisibility(View.GONE);
            textPickupTimeLocalStart.setVisibility(View.GONE);
            textPickupTimeLocalEnd.setVisibility(View.GONE);

            textInformationMessage.setText("Error loading the opening and closing times for this location. Please contact support to resolve this issue.");
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------
}
