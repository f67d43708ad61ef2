/*
 * Works out which step of the car wash membership flow the user belongs on once the view exists,
 * then either hands off to another screen through the hosting TabsActivity or draws the first
 * onboarding page from the cached app content JSON. A user who is not logged in goes to an account
 * overview screen, with this screen's arguments saved so it can be restored later. A stored wash
 * code, a purchased flag of "Y", or completed onboarding each route elsewhere. Otherwise the
 * Continue button is disabled and an app content refresh is requested. The receiver registered
 * between onStart and onStop then calls checkPurchasedStatus when the refresh tagged with this
 * screen's source arrives.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipFragment extends Fragment
{
    /**
     * Set by both onAttach overloads and cleared in onDetach; the logo load and animation loading
     * in onViewCreated read it, so they depend on the fragment being attached.
     */
    Context context = null;
    FrameLayout frameLayout;
    /**
     * A new receiver is created on every onStart and the same instance is unregistered in onStop,
     * so each registration is paired with exactly one unregistration.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Assigned only on the logged-in path of onViewCreated; checkPurchasedStatus dereferences it,
     * so that method relies on onViewCreated having taken that path first.
     */
    Button continueButton;

    /**
     * The Context overload is the current lifecycle callback, and the deprecated Activity overload
     * below is kept alongside it; both store the same value, so context ends up set whichever one
     * the platform invokes.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Activity)...");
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

        Log.i("INFO", "Inside CarWashMembershipFragment onStart...");

        // The action added here must match the string onReceive compares against, or refresh
        // results would never reach checkPurchasedStatus.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new CarWashMembershipFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log.i("INFO", "Inside CarWashMembershipFragment onStop...");
        // Unregistering here balances the registration in onStart; without it the activity would
        // keep delivering broadcasts to a stopped fragment.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMembershipFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMembershipFragment onCreateView...");

        //Inflate the Fragment View
        View fragmentView = layoutInflater.inflate(R.layout.fragment_car_wash_membership, container, false);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMembershipFragment onViewCreated...");

        // getJSONObject, getString and getJSONArray throw JSONException when a key is missing from
        // appContent; the catch below only logs it, so the view is left partly configured from
        // wherever the exception occurred.
        try
        {
            //Get the Shared Preferences
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            //Get the Booleans for Login State
            boolean isUserLoggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

            //Retrieve Fragment ID from the Arguments
            String currentFragmentId = getArguments().getString("FRAGMENT_ID");

            //Retrieve Menu VIew Title from the Arguments
            String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");

            //Retrieve Flag for whether to include Toolbar Back Button from the Arguments
            boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // A logged-out user is redirected instead of seeing this screen; the saved fragment
            // id, title and back-button flag let the login flow return here afterwards.
            if (isUserLoggedIn == false)
            {
                //Do NOT allow the user to get here unless Logged In

                //Specify the Parameters
                HashMap<String, String> parametersMap = new HashMap<String, String>();
                //Store the Required Parameters
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
                // The map holds only strings, so the boolean is encoded as "Y" or "N" and has to
                // be decoded the same way by whoever reads the map.
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", ((currentIncludeBackButton == true) ? "Y" : "N"));
                //Store the Optional Parameters
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

                //Display the Account Overview Fragment
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);
            }
            else
            {
                //Initialize the button ... used by checkPurchasedStatus method and during initial configuration at the end of this method
                continueButton = (Button) view.findViewById(R.id.button_car_wash_membership_continue);

                //Retrieve wash code from preferences
                String washCode = sharedPreferences.getString("com.valvazo.Autowash.KEY_WASH_CODE", "");

                // A non-empty wash code means the membership has already been processed, so the
                // user skips straight to the wash code screen and nothing else here runs.
                if (washCode.isEmpty()  == false)
                {
                    //Car wash membership has already been processed.
                    //Open the View for Car Wash Membership Wash Code.
                    ((TabsActivity) getActivity()).displayFragment("CarWashMembershipWashCode", "", false, null);
                }
                else
                {
                    //Car wash membership has NOT been processed.
                    //Check if the user has purchased car wash membership.
                    String sPurchasedCarWashMembership = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("purchased");

                    Log.i("INFO", "Car Wash Membership Purchased [" + sPurchasedCarWashMembership + "]");

                    // optString yields "" for a missing key, so any value other than exactly "Y",
                    // including an absent flag, falls into the not-purchased path.
                    if (sPurchasedCarWashMembership.equals("Y"))
                    {
                        //Open the View for Car Wash Membership Check In.
                        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                    }
                    else
                    {
                        //Car wash membership has not been purchased.
                        //Disable the Continue button until the AppContent has been refreshed
                        continueButton.setEnabled(false);

                        //Reload the AppContent to see if the purchased status has been updated.
                        ((BaseActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");

                        //Check if the user has completed the car wash membership onboarding process.
                        boolean isUserCompletedCarWashMembershipOnboarding = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", false);

                        // The refresh above is requested before this check, so it is issued both
                        // when onboarding is shown here and when the user is routed to payment.
                        if (isUserCompletedCarWashMembershipOnboarding == false)
                        {
                            //Retrieve the Background Image URL
                            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

                            //Create a new ImageView for use by Picasso to load image
                            final ImageView backgroundImage = new ImageView(view.getContext());

                            //Set the Background Image into the Frame Layout
                            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_container);

                            // Picasso loads asynchronously into an ImageView that is never added
                            // to the layout; it serves only as a load target, and the callback
                            // copies its drawable into the frame layout's background.
                            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
                            {
                                @Override
                                public void onSuccess()
                                {
                                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                                    //Leave the image unblurred only when a blur setting other than "Y" is given
                                    if (sViewBackgroundImageBlur.isEmpty() == false && (sViewBackgroundImageBlur.isEmpty() == true || sViewBackgroundImageBlur.equals("Y") == false))
                                    {
                                        //Set the Background Image into the Frame Layout
                                        frameLayout.setBackground(backgroundImage.getDrawable());
                                    }
                                    else //Blur the Background Image
                                    {
                                        // The blur runs on a quarter-size copy and is then scaled
                                        // back up, which makes it far cheaper than blurring the
                                        // full-size bitmap.
                                        try
                                        {
                                            //Blur the Background Image
                                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                            //Scale Down
                                            double scaleDownFactor = 0.25;
                                            // A worked example: a 1080x1920 image becomes 270x480
                                            // here; after the blur, multiplying by 4 restores
                                            // 1080x1920. With a width of 1081, truncation gives
                                            // 270 and then 1080, so up to 3 pixels per dimension
                                            // can be lost.
                                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleDownFactor), (int) (bitmap.getHeight() * scaleDownFactor), false);
                                            //Blur
                                            bitmap = AppManager.getInstance().blurImage(bitmap);
                                            //Scale Up
                                            double scaleUpFactor = 1.0 / scaleDownFactor;
                                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleUpFactor), (int) (bitmap.getHeight() * scaleUpFactor), false);
                                            //Set the Blurred Background Bitmap into the ImageView
                                            backgroundImage.setImageBitmap(bitmap);
                                            //Set the ImageView into the FrameLayout
                                            frameLayout.setBackground(backgroundImage.getDrawable());
                                        }
                                        catch (OutOfMemoryError exception)
                                        {
                                            // If memory runs out while scaling or blurring, the
                                            // unblurred drawable still in the ImageView is used as
                                            // the background instead.
                                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");

                                            //Set the Background Image into the Frame Layout
                                            frameLayout.setBackground(backgroundImage.getDrawable());
                                        }
                                    }
                                }

                                @Override
                                public void onError()
                                {
                                    // On a failed load nothing is set, so the frame layout keeps
                                    // whatever background its layout defines.
                                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                                }
                            });

                            //Load the App Logo Image
                            final String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
                            final ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
                            // This load uses the attached context field rather than the view's
                            // context; the logo fills in asynchronously while its animation is
                            // already running.
                            Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

                            //Load Welcome Text 1
                            final String sWelcomeText1 = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashWelcomeText1");
                            final TextView welcomeText1 = (TextView) view.findViewById(R.id.text_car_wash_membership_welcome_1);
                            welcomeText1.setText(sWelcomeText1);

                            //Check the JSON Array of Subscriptions for the primary plan.  Then, select the pricing from the primary plan.
                            String sPricing = "";
                            // The first subscription whose primaryPlan is "Y" supplies the price;
                            // if none matches, sPricing stays "" and the text reads "Just " plus
                            // the currency symbol plus " Per Month" with no amount.
                            JSONArray jsonSubscriptions = AppManager.getInstance().appContent.getJSONArray("subscriptions");

                            for (int subscriptionIndex = 0; subscriptionIndex < jsonSubscriptions.length(); subscriptionIndex++)
                            {
                                JSONObject jsonSubscription = jsonSubscriptions.getJSONObject(subscriptionIndex);

                                // Comparing with "Y".equals keeps the check working when optString
                                // returns "" for a missing primaryPlan.
                                if ("Y".equals(jsonSubscription.optString("primaryPlan")) == true)
                                {
                                    sPricing = jsonSubscription.optString("monthlyAmountUSD");
                                    break;
                                }
                            }

                            //Strip off the ".00"
                            sPricing = sPricing.replace(".00", "");

                            //Load Pricing Text
                            TextView pricing = (TextView) view.findViewById(R.id.text_car_wash_membership_pricing);

                            String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

                            // For example, a currencySymbol of "$" and a monthlyAmountUSD of
                            // "29.00", trimmed above to "29", give "Just $29 Per Month"; a value
                            // of "29.50" keeps its decimals.
                            pricing.setText("Just " + sCurrencySymbol + sPricing + " Per Month");

                            //Initialize the continue button
                            continueButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View buttonView)
                                {
                                    Log.i("INFO", "Pressed CONTINUE...");

                                    //Slide to the Next View
                                    swipeLeft();
                                }
                            });

                            //Retrieve color settings
                            String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

                            //Set text color if present
                            if (sCarWashMembershipTextColor.isEmpty() == false && sCarWashMembershipTextColor.indexOf("rgb") >= 0)
                            {
                                int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
                                welcomeText1.setTextColor(textColor);
                            }

                            //Set button color if present
                            if (sCarWashMembershipButtonColor.isEmpty() == false && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
                                int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
                                GradientDrawable buttonDrawable = new GradientDrawable();
                                // The 8dp corner radius is converted to pixels, so the rounding
                                // looks the same across screen densities.
                                buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                                buttonDrawable.setShape(GradientDrawable.RECTANGLE);
                                buttonDrawable.setColor(buttonColor);
                                continueButton.setBackground(buttonDrawable);
                            }

                            //Load Animations
                            final Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                            // The left slide animation is loaded once and started on two views
                            // below, so the welcome text and the pricing text animate together.
                            final Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                            final Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                            //Start Animations on the Views
                            appLogoImage.startAnimation(slideInTopFadeInAnimation);
                            welcomeText1.startAnimation(slideInLeftFadeInAnimation);
                            pricing.startAnimation(slideInLeftFadeInAnimation);
                            continueButton.startAnimation(slideInBottomFadeInAnimation);
                        }
                        else {
                            //Open the View for Car Wash Membership Payment.
                            ((TabsActivity) getActivity()).displayFragment("CarWashMembershipPaymentStripe", "", false, null);
                        }
                    }
                }

            }
        }
        catch (JSONException exception)
        {
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMembershipFragment onDetach...");
        super.onDetach();

        // Clearing the reference means any later use of context, for example a Picasso or
        // animation call made after detach, sees null.
        this.context = null;
    }

    /**
     * Reached from the Continue click; getView() must be non-null for the click sound, so this
     * only works while the fragment's view exists.
     */
    public void swipeLeft()
    {
        //Log the event
        Log.i("INFO", "Swipe Left... [" + this.toString() + "]");

        //Add Sound to the View
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipOnboarding2", "", false, null);
    }

    /**
     * Called only from the receiver after the refresh requested in onViewCreated. A purchase of
     * "Y" moves the user on to check-in; otherwise it re-enables the Continue button that was
     * disabled while the refresh was pending.
     */
    private void checkPurchasedStatus()
    {
        String sPurchasedCarWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");

        Log.i("INFO", "Check Purchased Status... Purchased [" + sPurchasedCarWashMembership + "]");

        if (sPurchasedCarWashMembership.equals("Y"))
        {
            //Open the View for Car Wash Membership Check In.
            ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
        }
        else
        {
            continueButton.setEnabled(true);
        }
    }

    /**
     * Holds the fragment handed in at construction so that onReceive can call its private
     * checkPurchasedStatus.
     */
    public class CarWashMembershipFragmentReceiver extends BroadcastReceiver
    {
        private CarWashMembershipFragment fragment = null;

        public CarWashMembershipFragmentReceiver(CarWashMembershipFragment theFragment)
        {
            fragment = theFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("", "CarWashMembershipFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if(intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED") == true)
            {
                //Get the SOURCE From the Extras
                String sSource = intent.getExtras().getString("com.valvazo.Autowash.SOURCE");

                // The same action can be broadcast for refreshes requested by other screens; only
                // the source tag set by this fragment's getAppContent call triggers the
                // purchased-status check.
                if (sSource.equals("com.valvazo.Autowash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH") == true)
                {
                    fragment.checkPurchasedStatus();
                }
            }
        }
    }
}
