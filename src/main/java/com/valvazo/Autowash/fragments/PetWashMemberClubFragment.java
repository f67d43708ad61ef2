/*
 * Shows the pet wash member club screen and decides where the user goes next. A user who is not
 * logged in is sent to the AccountOverview screen, with the screen texts to show and this screen's
 * own id, title and back-button flag. A logged-in user whose app content marks the membership as
 * purchased ("Y") goes straight to PetWashMemberClubSummary. Otherwise the screen renders the
 * logo, invitation text and colors, disables CONTINUE and asks for an app content refresh. The
 * receiver, registered in onStart and unregistered in onStop, answers a matching content-received
 * broadcast through checkPurchasedStatus, which navigates away or enables CONTINUE.
 */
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

public class PetWashMemberClubFragment extends Fragment {


    /**
     * Set on attach and cleared in onDetach; Picasso uses it to load the logo.
     */
    Context context;

    /**
     * Kept in a field so onStop unregisters the same instance that onStart registered.
     */
    BroadcastReceiver broadcastReceiver;

    FrameLayout frameLayout;

    /**
     * Assigned only in the logged-in branch of onViewCreated, and read again by
     * checkPurchasedStatus when a refresh broadcast arrives.
     */
    Button continueButton;


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Both onAttach overrides lead to onAttachToContext, so the context is stored whichever
     * callback the platform delivers. If both run, the field is simply assigned twice.
     */
    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }


    @Override
    public void onStart()
    {
        super.onStart();

        Log.i("INFO", "Inside PetWashMemberClubFragment onStart...");

        // Only the content-received action is let through, and onReceive checks that action again
        // before reading the source extra.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new PetWashMemberClubFragmentReceiver(this);

        // Registered on the host activity, so getActivity() must be non-null here, which holds
        // while the fragment is started.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log.i("INFO", "Inside PetWashMemberClubFragment onStop...");

        // Pairs with the registration in onStart, so broadcasts stop reaching this fragment once
        // it is no longer started.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside PetWashMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i("INFO", "Inside PetWashMemberClubFragment onCreateView...");

        View rootView = inflater.inflate(R.layout.fragment_pet_wash_member_club, container, false);

        return rootView;
    }


    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

        Log.i("INFO", "Inside PetWashMemberClubFragment onViewCreated...");

        AppManager appManager = AppManager.getInstance();

        SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        boolean loggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

        // Requires an arguments bundle; these three values describe this screen as the caller
        // opened it.
        String currentFragmentId = getArguments().getString("FRAGMENT_ID");
        String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // The login state comes from the shared preferences flag, which defaults to false when it
        // was never written.
        if (!loggedIn) {

            // Not logged in, so go to Account Overview instead
            HashMap<String, String> parametersMap = new HashMap<String, String>();
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
            // The parameters map holds only strings, so the boolean is stored as "Y" or "N".
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (currentIncludeBackButton ? "Y" : "N"));

            // Pass the text that the Account Overview fragment need
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean pet experience.");

            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");


            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);
        }
        else {

            // Looked up only here, so continueButton stays null when the user is not logged in.
            continueButton = (Button)rootView.findViewById(R.id.button_pet_wash_member_club_continue);

            // Get Car Wash Membership Purchased value from application content
            final String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");

            Log.i("INFO", "Pet Wash Membership Purchased [" + sPurchasedPetWashMembership + "]");

            // If purchased Membership, then go to Pet Wash Member Club Summary
            //  otherwise stay here with CONTINUE disabled until the content is refreshed
            if (sPurchasedPetWashMembership.equals("Y")) {
                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
            } else {
                // Stays disabled until checkPurchasedStatus runs after a broadcast whose source
                // matches the refresh request made next.
                continueButton.setEnabled(false);

                // Refresh app content; the receiver then checks the purchased status again
                ((BaseActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_PET_WASH_MEMBERSHIP_REFRESH");

                // Get Car Wash Logo Image URL Location and render
                String sAppLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

                ImageView appLogoImage = (ImageView) rootView.findViewById(R.id.img_pet_wash_member_club_app_logo);
                // Picasso loads the image asynchronously into the view, so the rest of the setup
                // does not wait for it.
                Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

                // The invitation text comes from the same carwashmembership object as the
                // purchased flag and the logo URL.
                String sInvitationText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("petWashMemberClubInvitationText");

                TextView invitationText = (TextView) rootView.findViewById(R.id.text_pet_wash_member_club_overview);
                invitationText.setText(sInvitationText);


                // Add On-Click Listener for Continue Button
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed CONTINUE...");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        if (sPurchasedPetWashMembership.equals("Y")) {
                            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
                        } else {
                            HashMap<String, String> parametersMap = new HashMap<String, String>();
                            // Tells the select-plan screen which fragment it was opened from.
                            parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_FRAGMENT_ID", "PetWashMemberClub");
                            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, parametersMap);
                        }
                    }
                });

                // Both colors are read from the styles object; optString gives an empty string
                // when a key is absent, and the checks below skip empty values.
                String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

                TextView membershipTitle = (TextView)rootView.findViewById(R.id.text_pet_wash_member_club_title);
                TextView membershipOverview = (TextView)rootView.findViewById(R.id.text_pet_wash_member_club_overview);

                // If the carWashMembershipTextColor is an rgb value, then set the title and description text 's text color using this value
                if (!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
                    int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);

                    membershipTitle.setTextColor(textColor);
                    membershipOverview.setTextColor(textColor);
                }

                // If the carWashMembershipButtonColor is an rgb value, then set the button color using this value
                if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
                    // The same "rgb" test guards the button color; otherwise the button keeps its
                    // layout background.
                    int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);

                    GradientDrawable backgroundDrawable = new GradientDrawable();

                    // An 8 dp corner radius is converted to pixels, so the rounding looks the same
                    // on every screen density.
                    backgroundDrawable.setCornerRadius((float) AppManager.getInstance().getPixelValueFromDpValue(8));
                    backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                    backgroundDrawable.setColor(buttonColor);

                    // Replaces the whole background with this rounded rectangle filled with the
                    // configured color.
                    continueButton.setBackground(backgroundDrawable);
                }

            }

        }


    }


    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside PetWashMemberClubFragment onDetach...");

        super.onDetach();
        // Clearing the field drops the reference to the context once the fragment leaves its host.
        context = null;
    }


    /**
     * Re-reads the purchased flag from the refreshed app content rather than using the value
     * captured in onViewCreated. If it is "Y" the user moves to the summary; any other value
     * enables CONTINUE.
     */
    private void checkPurchasedStatus() {
        AppManager appManager = AppManager.getInstance();

        String sPurchasedPetWashMembership = appManager.appContent.optJSONObject("carwashmembership").optString("purchased");

        Log.i("INFO", "Check Purchased Status... Purchased [" + sPurchasedPetWashMembership +"]");

        // If purchased Membership, then go to Pet Wash Member Club Summary otherwise enable CONTINUE
        if (sPurchasedPetWashMembership.equals("Y")) {
            ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
        }
        else {
            continueButton.setEnabled(true);
        }
    }


    // Broadcast Receiver
    public class PetWashMemberClubFragmentReceiver extends BroadcastReceiver {

        /**
         * Holds the fragment whose checkPurchasedStatus is called, passed in by onStart.
         */
        private PetWashMemberClubFragment fragment = null;

        public PetWashMemberClubFragmentReceiver(PetWashMemberClubFragment theFragment) {
            fragment = theFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "PetWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // The source extra tells which request triggered the content load.
                String sSource = intent.getExtras().getString("com.valvazo.Autowash.SOURCE");

                // Content refreshes started for other sources are ignored, so only the request
                // made by this screen changes the button or the navigation.
                if (sSource.equals("com.valvazo.Autowash.SOURCE_PET_WASH_MEMBERSHIP_REFRESH")) {
                    fragment.checkPurchasedStatus();
                }
            }
        }
    }


}
