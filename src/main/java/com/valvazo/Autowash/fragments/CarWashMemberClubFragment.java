package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * Routes the user by state. Logged-out users go to the account overview with this screen saved as
 * the return target. Purchasers go to the summary. Everyone else sees the invitation, with
 * continue leading to plan selection.
 */
public class CarWashMemberClubFragment extends Fragment {

    Context context;
    Button continueButton;
    BroadcastReceiver broadcastReceiver;
    FrameLayout frameLayout;
    boolean refreshMissed;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Both overloads store the same value, so if the platform calls both, the second call only
     * repeats the assignment.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        // Set the context
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside CarWashMemberClubFragment onStart...");

        // Create the intent broadcast filter
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        // Create the broadcast receiver
        broadcastReceiver = new CarWashMemberClubFragmentReceiver(this);

        // The receiver is registered here and removed in onStop, so it only listens while the
        // screen is visible. A refresh that lands while the screen is stopped is missed, so a new
        // refresh is requested here if the screen stopped with the continue button disabled.
        getActivity().registerReceiver(broadcastReceiver, filter);

        if (refreshMissed) {
            refreshMissed = false;
            ((BaseActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside CarWashMemberClubFragment onStop...");

        // This must pair with the registration in onStart. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so neither call should move to another
        // lifecycle method alone.
        getActivity().unregisterReceiver(broadcastReceiver);

        if (continueButton != null && !continueButton.isEnabled()) {
            refreshMissed = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubFragment onViewCreated...");

        // Get a handle to the shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Determine if the user has logged in with an account
        boolean loggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

        // getArguments() must be non-null here. Both the not-logged-in redirect and the post-login
        // return rely on these three values.
        String currentFragmentId = getArguments().getString("FRAGMENT_ID");
        String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // Not logged in?
        if (!loggedIn) {
            // Create a map of key value pairs
            HashMap<String, String> parametersMap = new HashMap<String, String>();

            // The screen we want to go to
            // AFTER the login flow
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
            // The map holds only strings, so the boolean is stored as "Y" or "N".
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (currentIncludeBackButton ? "Y" : "N"));

            // Parameters to pass to the AccountOverview screen
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
            // The "\n" characters are line breaks kept in the text shown on the account screens.
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

            // Display the account overview screen
            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);
        }
        // Already logged in
        else {
            // *** SET UP SCREEN FIELDS ***

            // Get a handle to the continue button
            continueButton = (Button) view.findViewById(R.id.button_car_wash_member_club_continue);

            // The purchased flag determines whether we show the user the
            // membership summary or the offerings (settings)
            final String sPurchasedCarWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");

            // This value is captured once, when the view is created, and reused by the click
            // listener. Later changes reach the screen only through checkPurchasedStatus. A
            // missing "purchased" key gives an empty string, which counts as not purchased. A
            // missing "carwashmembership" object makes optJSONObject return null and the chain
            // throws.
            Log.i("INFO", "Car Wash Membership Purchased [" + sPurchasedCarWashMembership + "]");

            // Already purchased? Skip this screen and move user to CarWashMembershipSummary screen
            if (sPurchasedCarWashMembership.equals("Y")) {
                ((TabsActivity)CarWashMemberClubFragment.this.getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
            // User has not yet purchased...
            else {
                // Disable the continuation button until the refreshed
                // purchase status has been checked
                continueButton.setEnabled(false);

                // Get the current app content... we'll know if they purchased a plan
                // while in the middle of this phase
                ((BaseActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");

                // Get the app logo image url
                String sAppLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

                // Get a handle to the app's logo ImageView
                ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);

                // Load the app logo image from the url into the image view holder
                Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);


                // Get the car wash member club invitation text
                String sInvitationText = AppManager.getInstance().appContent.
                        optJSONObject("carwashmembership").
                        optString("carWashMemberClubInvitationText");

                // Get a handle to the overview text view
                TextView invitationText = (TextView) view.findViewById(R.id.text_car_wash_member_club_overview);

                // Set the text into the overview text view
                invitationText.setText(sInvitationText);


                // Set up a click listener on the continue button
                continueButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed CONTINUE...");

                        // Play the button click sound
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // *** NOTE: check the purchased flag to determine which screen we
                        // should now be on. If it is still N, we go to the setting screen.
                        // If Y, we go to the summary screen.

                        // Already purchased? Go to CarWashMembershipSummary screen
                        if (sPurchasedCarWashMembership.equals("Y")) {
                            ((TabsActivity)CarWashMemberClubFragment.this.getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                        }
                        // User has not yet purchased...
                        else {
                            // Create a map of key value pairs
                            HashMap<String, String> parametersMap = new HashMap<String, String>();

                            // Pass the identifier for the previous screen and the flag
                            parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClub");
                            // The plan selection screen is opened with discounted plans turned
                            // off, passed as the string "N".
                            parametersMap.put("com.valvazo.Autowash.KEY_DISCOUNTED_PLANS", "N");

                            ((TabsActivity)CarWashMemberClubFragment.this.getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
                        }
                    }
                });

                // Get the text color for the important UI text
                String sCarWashMembershipTextColor =
                        AppManager.getInstance().appContent.
                                optJSONObject("styles").
                                optString("carWashMembershipTextColor");

                // Get the button color for the button's background color
                String sCarWashMembershipButtonColor =
                        AppManager.getInstance().appContent.
                                optJSONObject("styles").
                                optString("carWashMembershipButtonColor");

                // Get a handle to the car wash member club title
                TextView membershipTitle = (TextView) view.findViewById(R.id.text_car_wash_member_club_title);

                // Get a handle to the car wash member club overview
                TextView membershipOverview = (TextView) view.findViewById(R.id.text_car_wash_member_club_overview);

                // Verify we have a car wash membership text color
                if ( (!sCarWashMembershipTextColor.isEmpty()) && (sCarWashMembershipTextColor.indexOf("rgb") >= 0) ) {

                    // Translate the color string into a number
                    int textColor =  AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);

                    // Set the color into the title text view
                    membershipTitle.setTextColor(textColor);

                    // Set the color into the overview text view
                    membershipOverview.setTextColor(textColor);
                }

                // Verify we have a car wash membership button color
                if ( (!sCarWashMembershipButtonColor.isEmpty()) && (sCarWashMembershipButtonColor.indexOf("rgb") >= 0) ) {

                    // Convert the color (text value) to a graphics color
                    int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);

                    // Set the background color of the button
                    GradientDrawable backgroundDrawable = new GradientDrawable();

                    // We use a "rounded" corner for button: 8 DP
                    backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));

                    // The background is built in code only when a configured "rgb" color exists.
                    // Otherwise the button keeps its layout background and corners.
                    backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                    backgroundDrawable.setColor(buttonColor);

                    // View.setBackground needs API level 16 or later.
                    continueButton.setBackground(backgroundDrawable);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubFragment onDetach...");
        super.onDetach();

        // The context is cleared on detach. Picasso uses it in onViewCreated, which always runs
        // while the fragment is attached.
        context = null;
    }

    /**
     * This runs once the refreshed content arrives. A flag that has turned "Y" moves the user to
     * the summary. Otherwise the continue button is enabled, which is the only place it is
     * re-enabled after onViewCreated disables it.
     */
    private void checkPurchasedStatus() {
        // *** NOTE: the purchased flag may have gone from 'N' to 'Y'
        // after the app content was refreshed.

        // Get the purchased flag...do they have a membership yet?
        String sPurchasedCarWashMembership =
                AppManager.getInstance().appContent.
                        optJSONObject("carwashmembership").
                        optString("purchased");

        Log.i("INFO", "Check Purchased Status... Purchased [" + sPurchasedCarWashMembership + "]");

        if (sPurchasedCarWashMembership.equals("Y")) {
            // Go to the CarWashMemberClubSummary screen
            ((TabsActivity)CarWashMemberClubFragment.this.getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
        }
        // Still have not purchased a membership
        else {
            // CONTINUATION UNLOCKED
            continueButton.setEnabled(true);
        }
    }

    /**
     * Listens for app content refreshes to re-check the membership purchase status
     */
    public class CarWashMemberClubFragmentReceiver extends BroadcastReceiver {

        private CarWashMemberClubFragment fragment = null;

        /**
         * The fragment is passed in and held explicitly, so onReceive can call back into this
         * screen's checkPurchasedStatus.
         */
        public CarWashMemberClubFragmentReceiver(CarWashMemberClubFragment theFragment) {
            fragment = theFragment;
        }

        /**
         * Only a content broadcast whose SOURCE extra matches the refresh requested in
         * onViewCreated triggers the re-check. Content refreshes from other screens are ignored.
         * The broadcast must carry that extra.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {

            Log.i("", "CarWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // APP CONTENT RECEIVED
            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                // Retrieve the bundle from the intent object
                Bundle bundle = intent.getExtras();

                // Get the source
                String sSource = bundle.getString("com.valvazo.Autowash.SOURCE");

                // APP CONTENT RECEIVED to refresh CarWashMembership info
                if (sSource.equals("com.valvazo.Autowash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH")) {

                    // Check the purchase status
                    fragment.checkPurchasedStatus();
                }
            }
        }
    }
}
