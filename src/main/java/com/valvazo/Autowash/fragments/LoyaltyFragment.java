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
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/**
 * Shows the loyalty stamp card. A logged-out user is sent to the account overview, and a logged-in
 * user with an active free reward is sent to the redeem screen. Everyone else sees stamps, with
 * the count fetched from the loyalty web service.
 */
public class LoyaltyFragment extends Fragment {

    //instance variables
    Context context;
    String sLoyaltyMethod;
    FrameLayout frameLayout;
    BroadcastReceiver broadcastReceiver;



    @Override
    public void onAttach(Context context) {
        // On newer platforms, super.onAttach(Context) also calls onAttach(Activity). The context
        // is then stored twice, with the same reference.
        super.onAttach(context);
        Log.i("INFO", "Inside LoyaltyFragment onAttach(Context)...");

        this.onAttachToContext(context);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside LoyaltyFragment onAttach(Activity)...");

        this.onAttachToContext(context);
    }

    /**
     * Both onAttach overloads store the context here. Dialogs and stamp views are built with it.
     */
    private void onAttachToContext(Context context) {

        //store reference to context
        this.context = context;

    }

    @Override
    public void onStart() {
        // A new receiver is created on each start. onStop unregisters that same instance from the
        // same activity, so each registration is paired with one unregistration.
        super.onStart();
        Log.i("INFO", "Inside EventsFragment onStart...");

        //intent filter object
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valvazo.Autowash.APPLICATION_DID_BECOME_ACTIVE");
        intentFilter.addAction("com.valvazo.Autowash.PUSH_NOTIFICATION_RECEIVED");

        //initialize broadcast receiver
        broadcastReceiver = new LoyaltyFragment.LoyaltyFragmentReceiver(this);

        //register broadcast receiver
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        // This must run while getActivity() still returns the activity used to register in
        // onStart.
        super.onStop();
        Log.i("INFO", "Inside EventsFragment onStop...");

        //unregister broadcast receiver
        getActivity().unregisterReceiver(broadcastReceiver);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside LoyaltyFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside LoyaltyFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_loyalty, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside LoyaltyFragment onViewCreated...");

        // Any missing key in appContent throws JSONException and aborts the rest of the setup.
        // Views set up after the failing read keep their layout defaults.
        try {

            //get reference to shared preferences
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // A missing flag counts as logged out.
            boolean loggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

            //get fragment ID, menu item title and include back button from arguments
            String currentFragmentId = getArguments().getString("FRAGMENT_ID");
            String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            //if the user is not logged in
            if(!loggedIn) {

                //add fragment id and menu item title to map
                HashMap<String, String> parametersMap = new HashMap<String, String>();
                // These values let the account flow come back to this screen after login. The map
                // holds only strings, so the boolean travels as "Y" or "N".
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Rewards Are Waiting");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our rewards program to earn free\nstuff and get exclusive access to\nmembers only deals.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Rewards Sign Up");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                //launch account overview view controller
                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);

            } else {

                //check app content for free reward
                JSONObject jsonObj = AppManager.getInstance().appContent.getJSONObject("freereward");
                // A free reward takes priority over the stamp card. Only the exact value "Y"
                // counts as active. A missing "freereward" object or "active" key throws and
                // leaves the screen unset.
                String freeRewardActive = jsonObj.getString("active");

                //if the free reward is active
                if("Y".equals(freeRewardActive)) {

                    //add menu item title and include back button to map
                    HashMap<String, String> parametersMap = new HashMap<String, String>();
                    parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE", currentMenuItemTitle);
                    parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");

                    //launch redeem free reward view controller
                    ((TabsActivity)getActivity()).displayFragment("RedeemFreeReward", "Redeem Free Reward", false, parametersMap);

                } else {

                    //get reference to app content styles object
                    jsonObj = AppManager.getInstance().appContent.getJSONObject("styles");

                    //get style properties
                    final String backgroundImageUrl = jsonObj.getString("viewBackgroundImageUrl");

                    //view to load image into with picasso
                    final ImageView backgroundImage = new ImageView(view.getContext());

                    //get reference to background layout
                    frameLayout = (FrameLayout) view.findViewById(R.id.fragment_loyalty_container);

                    // Loading is asynchronous, and the callback runs after onViewCreated has
                    // returned. It writes to frameLayout, which must already be assigned, as it is
                    // just above.
                    Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                        @Override
                        public void onSuccess() {

                            // The test below comes down to this: a non-empty value other than "Y"
                            // sets the image unblurred. A missing key (optString gives "") or "Y"
                            // blurs it. Matching is exact, so "y" counts as not enabled.
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            //check app content for background image blur
                            String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            //if we find the view background image blur option and it is not enabled
                            if (sViewBackgroundImageBlur.isEmpty() == false && (sViewBackgroundImageBlur.isEmpty() || sViewBackgroundImageBlur.equals("Y") == false)) {
                                //set background of container layout
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            } else {

                                try {
                                    //get drawable from image view
                                    Drawable drawable = backgroundImage.getDrawable();
                                    // The drawable must be a BitmapDrawable for this cast. Only
                                    // OutOfMemoryError is handled below.
                                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

                                    //downscale bitmap scale factor
                                    double scaleFactor = 0.25;
                                    // The image is shrunk to a quarter before blurring, so the
                                    // blur works on a sixteenth of the pixels. For example,
                                    // 1080x1920 becomes 270x480. Casts truncate, so 1081 wide
                                    // becomes 270 and comes back as 1080. A side under 4 px
                                    // truncates to 0.
                                    int scaleWidth = (int) (bitmap.getWidth() * scaleFactor);
                                    int scaleHeight = (int) (bitmap.getHeight() * scaleFactor);

                                    //scale bitmap and blur
                                    bitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, false);
                                    bitmap = AppManager.getInstance().blurImage(bitmap);

                                    //immediately expand bitmap
                                    scaleFactor = 4;
                                    // Scaling back up by 4 restores roughly the original size:
                                    // 270x480 becomes 1080x1920. Filtering is off in both
                                    // scalings.
                                    scaleWidth = (int) (bitmap.getWidth() * scaleFactor);
                                    scaleHeight = (int) (bitmap.getHeight() * scaleFactor);
                                    bitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, false);

                                    //set source bitmap
                                    backgroundImage.setImageBitmap(bitmap);

                                    //set background of container layout
                                    frameLayout.setBackground(backgroundImage.getDrawable());

                                } catch (OutOfMemoryError exception) {
                                    // The image view still holds the drawable Picasso loaded, so
                                    // the fallback shows the unblurred image.
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");

                                    //use unblurred image
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                        }

                        @Override
                        public void onError() {
                            // On failure the container keeps the background from the layout.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

                    //set toolbar title
                    TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_loyalty_title);
                    // The title is read again from arguments and matches currentMenuItemTitle.
                    toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

                    //get reference to back button image view
                    ImageView backButton = (ImageView) view.findViewById(R.id.img_loyalty_back_button);

                    //set on click listener method
                    backButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            Log.i("INFO", "Pressed BACK");

                            view.playSoundEffect(SoundEffectConstants.CLICK);

                            //launch more view controller
                            ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                        }
                    });

                    //set visibility of back button
                    int visibilityBackButton;
                    // If the argument is absent, getBoolean gives false and the button is hidden.
                    if(getArguments().getBoolean("INCLUDE_BACK_BUTTON")) {
                        visibilityBackButton = View.VISIBLE;
                    } else {
                        visibilityBackButton = View.GONE;
                    }
                    backButton.setVisibility(visibilityBackButton);

                    //get offer description
                    String sOfferDescription = AppManager.getInstance().appContent.getJSONObject("loyalty").getString("offerDescription");

                    //get reference to offer description text view
                    TextView offerDescription = (TextView) view.findViewById(R.id.text_loyalty_offer_description);

                    //set offer description text
                    offerDescription.setText(sOfferDescription);

                    //get current stamp count
                    getLoyaltyStampCount();

                    //get reference to stamp me! button
                    Button stampMeButton = (Button) view.findViewById(R.id.button_stamp_me);

                    //set on click listener
                    stampMeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            Log.i("INFO", "Pressed STAMP ME!");

                            //do something in response to button press
                            stampMeButtonPressed();
                        }
                    });

                    //set loyalty method
                    sLoyaltyMethod = AppManager.getInstance().appContent.getJSONObject("loyalty").getString("method");

                    //set visibility based on loyalty method
                    int visibilityStampMeButton;
                    // sLoyaltyMethod is set only now, after getLoyaltyStampCount has queued its
                    // request. That order holds because Volley delivers the response later on the
                    // main thread, after this method returns, and refreshStampCard reads the field
                    // to decide whether stamps are clickable.
                    if("securitycode".equals(sLoyaltyMethod)) {
                        visibilityStampMeButton = View.VISIBLE;
                    } else {
                        visibilityStampMeButton = View.GONE;
                    }
                    stampMeButton.setVisibility(visibilityStampMeButton);

                    //get value of additional details from app content
                    String sAdditionalDetails = AppManager.getInstance().appContent.getJSONObject("loyalty").getString("additionalInfo").toString();

                    //get reference to additional details title and body text views
                    TextView additionalDetailsTitle = (TextView) view.findViewById(R.id.text_loyalty_additional_details_title);
                    // On a JSON null, getString returns the text "null". Both a JSON null and the
                    // literal string "null" hide the section. A missing key throws instead.
                    TextView additionalDetailsBody = (TextView) view.findViewById(R.id.text_loyalty_additional_details_body);

                    //if the value is valid
                    if("null".equals(sAdditionalDetails) == false) {

                        //set visibility of additional details title and body
                        additionalDetailsTitle.setVisibility(View.VISIBLE);
                        additionalDetailsBody.setVisibility(View.VISIBLE);

                        //set body text
                        additionalDetailsBody.setText(sAdditionalDetails);

                    } else {

                        //hide additional details title and body
                        additionalDetailsTitle.setVisibility(View.GONE);
                        additionalDetailsBody.setVisibility(View.GONE);
                    }

                    //get loyalty coupon end date from app content
                    String sEndDateUTC = AppManager.getInstance().appContent.getJSONObject("loyalty").getString("endDateUTC").toString();

                    //get reference to end date label
                    TextView endDateLabel = (TextView)view.findViewById(R.id.text_loyalty_end_date);

                    //if there is an end date
                    if("null".equals(sEndDateUTC) == false) {

                        //set visibility to visible
                        endDateLabel.setVisibility(View.VISIBLE);
                        endDateLabel.setVisibility(View.VISIBLE);

                        //convert milliseconds
                        String sEndDate;
                        // endDateUTC must be a decimal count of milliseconds since the epoch. The
                        // pattern gives the day without a leading zero, the full month name and a
                        // four-digit year. SimpleDateFormat uses the device's default locale and
                        // time zone, so the shown day follows local time, not UTC.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMMM yyyy");
                        sEndDate = simpleDateFormat.format(new Date(Long.valueOf(sEndDateUTC)));

                        //set end date label text
                        endDateLabel.setText("Ends on " + sEndDate);

                    } else {

                        //set visibility to gone
                        endDateLabel.setVisibility(View.GONE);
                        endDateLabel.setVisibility(View.GONE);
                    }
                }
            }

        } catch (JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.i("INFO", "Inside LoyaltyFragment onResume...");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("INFO", "Inside LoyaltyFragment onPause...");
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside LoyaltyFragment onDetach...");

        super.onDetach();
        // After detach, context is null. Dialog and stamp-building methods that run later would
        // get a null context.
        context = null;
    }


    //this method is called when the Stamp Me button is pressed
    public void stampMeButtonPressed() {
        // This requires the fragment to be attached with its view in place, because it uses
        // getView() and context.
        Log.i("INFO", "Stamp Me Button Pressed");

        //play system sound effect
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        //alert dialog initialized with context
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        //get layout inflater from activity
        LayoutInflater inflater = getActivity().getLayoutInflater();

        //inflate custom dialog layout
        final View dialogView = inflater.inflate(R.layout.dialog_loyalty_security_code, null);

        //add custom dialog view to alert dialog
        alertDialog.setView(dialogView);

        //get reference to cancel button
        Button cancelButton = (Button)dialogView.findViewById(R.id.button_loyalty_security_code_cancel);

        //on click listener
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");

                //play system sound effect
                view.playSoundEffect(SoundEffectConstants.CLICK);

                //dismiss alert dialog
                alertDialog.dismiss();
            }
        });

        //get reference to ok button
        Button okButton = (Button)dialogView.findViewById(R.id.button_loyalty_security_code_ok);

        //on click listener
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                //get security code
                EditText securityCodeInput = (EditText)dialogView.findViewById(R.id.input_loyalty_security_code);
                // Input is trimmed, so a code of only spaces counts as blank.
                String securityCode = securityCodeInput.getText().toString().trim();

                // The dialog is dismissed before validation, so the user must open it again to
                // retry.
                Log.i("INFO", "Pressed OK... Security Code [" + securityCode + "]");

                //play system sound effect
                view.playSoundEffect(SoundEffectConstants.CLICK);

                //dismiss alert dialog
                alertDialog.dismiss();

                //if the security code is blank
                if(securityCode.isEmpty()) {

                    //display missing security code alert dialog
                    displayMissingSecurityCodeAlert();

                } else {

                    //validate security code
                    validateSecurityCode(securityCode);
                }
            }
        });

        //show alert dialog
        alertDialog.show();
    }


    //this method is called when requesting the stamp count from the server
    public void getLoyaltyStampCount() {
        // The request is a GET, since the body argument is null. This method is called on first
        // display, after a successful code validation and on receiver broadcasts.
        Log.i("INFO", "Get Loyalty Stamp Count");

        //get shared preferences and logged in user's email address
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // With no stored email, the request is still sent with an empty email value.
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        //set web service URL (query values are URL-encoded)
        String webServiceUrl = "https://www.loyalty-service.example/ws/mobile/getstampcount.php?appid=YOUR_APP_ID&email=" + Uri.encode(emailAddress);

        //success listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Stamp Count) = [" + jsonResponse.toString() + "]");

                try {
                    //get current stamp count from response
                    int stampCount = jsonResponse.getInt("stampCount");

                    //refresh stamp card with count
                    refreshStampCard(stampCount);

                } catch (JSONException exception) {
                    // A response without an integer stampCount shows the same alert as a network
                    // failure.
                    Log.i("INFO", "Error Parsing JSON (Get Stamp Count)... Message [" + exception.getMessage() + "]");

                    //alert user to stamp loading error
                    displayStampLoadingAlert();
                }
            }
        };

        //error listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Stamp Count)... Error Message [" + error.getMessage() + "]");

                //alert user to stamp loading error
                displayStampLoadingAlert();
            }
        };

        //JSON object request
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        // Caching is off, so every call reaches the server and never returns a stale count.
        httpRequest.setShouldCache(false);

        //add request to queue
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }


    //this method is called when the stamp card needs refreshing with the new stamp count
    public void refreshStampCard(int stampCount) {
        Log.i("INFO", "Refresh Stamp Card... Count [" + stampCount + "]");

        // The response can arrive after the view is destroyed. In that case nothing is drawn and
        // no screen change happens.
        if(getView() != null) {

            //get reference to stamps container
            LinearLayout stampsContainer = (LinearLayout)getView().findViewById(R.id.container_loyalty_stamps);

            //get total stamps required from app content
            int totalStampsRequired = 0;
            // If the key is missing, totalStampsRequired stays 0. Then any count of 0 or more
            // opens the redeem screen. A non-numeric value makes Integer.valueOf throw
            // NumberFormatException, which this catch does not handle.
            try {

                //get total stamps required from app content
                totalStampsRequired = Integer.valueOf(AppManager.getInstance().appContent.getJSONObject("loyalty").getString("totalStampsRequired").toString());

            } catch (JSONException exception) {
                Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
            }

            //if the stamp count is greater than or equal total stamps required
            if (stampCount >= totalStampsRequired) {

                //launch redeem loyalty view controller
                ((TabsActivity)getActivity()).displayFragment("RedeemLoyalty", "Redeem Reward", false, null);

            } else {

                //remove all subviews from the stamps container
                stampsContainer.removeAllViews();

                //stamp and row Views
                TextView stamp;
                LinearLayout stampRow = null;
                String stampText;

                //object to hold drawable references
                Drawable background;

                //layout params
                LinearLayout.LayoutParams layoutParams;
                LinearLayout.LayoutParams rowLayoutParams;

                //padding spacing
                int paddingDp = 18;
                // The 18 dp padding is converted to pixels. Each stamp's diameter is a third of
                // the container width minus two paddings. For example, at 3 px per dp the padding
                // is 54 px, and a 1080 px container gives (1080 - 108) / 3 = 324 px. This needs
                // the container laid out, since getWidth() is 0 before layout.
                int stampPadding = AppManager.getInstance().getPixelValueFromDpValue(paddingDp);

                //three stamps per row, sized to fill the container width
                int stampDiameterPixels = (stampsContainer.getWidth() - (stampPadding * 2)) / 3;

                //iterate through loyalty stamps
                for (Integer stampIndex = 0; stampIndex < totalStampsRequired; stampIndex++) {

                    // The first stampCount stamps are drawn as collected and the rest as not
                    // collected.
                    if(stampIndex < stampCount) {
                        //selected background drawable reference
                        background = ContextCompat.getDrawable(context, R.drawable.background_stamp_selected);
                    } else {
                        //default background drawable reference
                        background = ContextCompat.getDrawable(context, R.drawable.background_stamp_not_selected);
                    }

                    Integer stampNumber = stampIndex + 1;
                    // Stamps go in rows of three. A new row starts at indices 0, 3, 6 and so on.
                    // Further down, a row is added to the container when it holds three stamps or
                    // the last stamp is placed, so 8 stamps give rows of 3, 3 and 2. Index 0
                    // always creates a row, so stampRow is never null when used.
                    if (stampIndex % 3 == 0) {
                        //initialize stamp row
                        stampRow = new LinearLayout(context);
                        stampRow.setOrientation(LinearLayout.HORIZONTAL);

                        //layout params for stamp row (wrap_content)
                        rowLayoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

                        //set layout params, margin and gravity
                        rowLayoutParams.setMargins(0, 0, 0, stampPadding);
                        stampRow.setLayoutParams(rowLayoutParams);
                        stampRow.setGravity(Gravity.CENTER_HORIZONTAL);
                    }

                    //default stamp number value
                    stampText = stampNumber.toString();

                    //if the stamp has been collected
                    if(stampIndex < stampCount) {
                        // Collected stamps show this glyph in place of their number.
                        stampText = "\u2605";
                    }

                    stamp = new TextView(context);
                    stamp.setText(stampText);
                    stamp.setAllCaps(false);
                    stamp.setGravity(Gravity.CENTER);
                    // setTextSize(float) treats 40 as scaled pixels, so the text grows with the
                    // user's font scale.
                    stamp.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

                    //text size, not using pixel value from dimension resource
                    stamp.setTextSize(40.0f);

                    //text colour
                    int red = 255;
                    int green = 255;
                    int blue = 255;
                    stamp.setTextColor(Color.rgb(red, green, blue));

                    //set background drawable
                    stamp.setBackground(background);

                    // Stamps are square. Each also gets half the padding on its left and right.
                    layoutParams = new LinearLayout.LayoutParams(
                            stampDiameterPixels,
                            stampDiameterPixels);

                    //layout margins
                    layoutParams.setMargins((int) (stampPadding * 0.5), 0, (int) (stampPadding * 0.5), 0);

                    //set layout params
                    stamp.setLayoutParams(layoutParams);

                    //set clickable
                    stamp.setClickable(true);

                    //if loyalty is currently based on security code
                    if ("securitycode".equals(sLoyaltyMethod)) {

                        //assign on click listener
                        stamp.setOnClickListener(new View.OnClickListener() {

                            // Stamps respond to taps only under the securitycode method, the same
                            // rule that shows the Stamp Me button.
                            @Override
                            public void onClick(View view) {
                                stampMeButtonPressed();
                            }
                        });
                    }

                    //add the stamp to the stamp row
                    stampRow.addView(stamp);

                    //if the stamp index + 1 is divisible by 3 or we are on the last stamp
                    if (((stampIndex + 1) % 3 == 0) || (stampIndex + 1 == totalStampsRequired)) {

                        //add the stamp row to the stamps container
                        stampsContainer.addView(stampRow);
                    }
                }
            }
        }
    }


    //this method is called when an alert is required for a stamp loading error
    public void displayStampLoadingAlert() {
        // Uses context, so this needs the fragment attached.
        Log.i("INFO", "Display Stamp Loading Alert");
        if(context == null) { return; }

        //alert dialog initialized with context
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        //set alert dialog title and message
        alertDialog.setTitle("Error");
        alertDialog.setMessage("An unexpected error occurred when loading your stamp card. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

        //alert dialog buttons
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                //dismiss alert dialog
                dialog.dismiss();
            }
        });

        //show alert dialog
        alertDialog.show();
    }


    //this method is called when an alert is required for a missing security code
    public void displayMissingSecurityCodeAlert() {
        Log.i("INFO", "Display Missing Security Code Alert");

        //alert dialog initialized with context
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        //set alert dialog title and message
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a security code in order to add a stamp.");

        //alert dialog buttons
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                //dismiss alert dialog
                dialog.dismiss();
            }
        });

        //show alert dialog
        alertDialog.show();
    }


    //this method is called when an alert is required for a security code error
    public void displaySecurityCodeErrorAlert(String errorMessage) {
        // errorMessage comes straight from the server reply or from a fixed text.
        Log.i("INFO", "Display Security Code Error Alert [" + errorMessage + "]");
        if(context == null) { return; }

        //alert dialog initialized with context
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        //set alert dialog title and message
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);

        //alert dialog buttons
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                //dismiss alert dialog
                dialog.dismiss();
            }
        });

        //show alert dialog
        alertDialog.show();
    }


    //this method is called when validating a loyalty security code
    public void validateSecurityCode(String securityCode) {
        Log.i("INFO", "Validate Security Code [" + securityCode + "]");

        //get shared preferences object
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Email and location ID default to empty strings when not stored, and are sent that way.
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        //set web service URL (query values are URL-encoded)
        String webServiceUrl = "https://www.loyalty-service.example/ws/mobile/validatestampcode.php?appid=YOUR_APP_ID&email=" + Uri.encode(emailAddress) + "&stampcode=" + Uri.encode(securityCode) + "&locationid=" + Uri.encode(locationId);

        //success listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Validate Security Code) = [" + jsonResponse.toString() + "]");

                // When error is false, the count is fetched again. If the new count reaches the
                // total, refreshStampCard opens the redeem screen.
                try {

                    //get error from response
                    boolean error = jsonResponse.getBoolean("error");

                    //if the response is an error
                    if(error) {

                        //get error message
                        String errorMessage = jsonResponse.getString("errorMessage");

                        //display security code error alert
                        displaySecurityCodeErrorAlert(errorMessage);

                    } else {

                        //refresh loyalty stamp count
                        getLoyaltyStampCount();
                    }

                } catch (JSONException exception) {
                    // A malformed reply is only logged, and the user sees no alert.
                    Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                }
            }
        };

        //error listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures show a fixed message, not the server's errorMessage.
                Log.i("INFO", "Error in Web Service Response (Validate Security Code)... Error Message [" + error.getMessage() + "]");

                //display security code error alert
                displaySecurityCodeErrorAlert("An unexpected error occurred when validating your security code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        //JSON object request
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        // Caching is off, so every validation is sent to the server.
        httpRequest.setShouldCache(false);

        //add request to queue
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }


//loyalty fragment receiver
    public class LoyaltyFragmentReceiver extends BroadcastReceiver {
        /**
         * Holds the fragment explicitly. Refreshes only happen between onStart and onStop, while
         * the receiver is registered.
         */
        private LoyaltyFragment fragment = null;

        public LoyaltyFragmentReceiver(LoyaltyFragment theFragment) {
            fragment = theFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both registered actions lead to the same refresh of the stamp count.
            Log.i("", "LoyaltyFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            //if the received intent is an application did become active notification or a push notification received notification
            if(intent.getAction().equals("com.valvazo.Autowash.APPLICATION_DID_BECOME_ACTIVE") || intent.getAction().equals("com.valvazo.Autowash.PUSH_NOTIFICATION_RECEIVED")) {

                //refresh loyalty stamp count
                fragment.getLoyaltyStampCount();
            }
        }
    }
}
