/*
 * Builds the fourth membership onboarding screen from the shared JSON in
 * AppManager.getInstance().appContent. Its view setup mirrors the third screen: logo, welcome
 * text, primary-plan monthly price, optional "rgb" colors, entry animations, and an asynchronously
 * loaded background that the Picasso callback may blur. The context field is set by either
 * onAttach overload, used by the logo load and the animations, and nulled in onDetach. Continue
 * leads to swipeLeft, which stores an onboarding-completed flag in SharedPreferences and then asks
 * TabsActivity to show the Stripe payment fragment.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipOnboarding4Fragment extends Fragment {

	/**
	 * Host context, set on attach and nulled on detach, so uses of it depend on the fragment being
	 * attached.
	 */
	Context context;
	/**
	 * Held as a field so the asynchronous image callback can still reach the container after
	 * onViewCreated finishes.
	 */
	FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipOnboarding4Fragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call this Activity overload instead of the Context one; both store the
     * context the same way.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipOnboarding4Fragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipOnboarding4Fragment onCreate...");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipOnboarding4Fragment onCreateView...");

		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_car_wash_membership_onboarding4, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipOnboarding4Fragment onViewCreated...");
		// A missing required key makes a get call throw JSONException, which lands in the catch
		// below and abandons all remaining setup, including the Continue listener and the
		// animations.
		try {

            // Load View's Background Image with Picasso...
                String sViewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                final String backgroundImageUrl = sViewBackgroundImageUrl;
                // An off-screen ImageView acting only as the Picasso target. Its drawable is later
                // copied onto the container as its background.
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_membership_onboarding4_container);
                Picasso.with(view.getContext()).load(sViewBackgroundImageUrl).into(backgroundImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        // Check if Background Image Blur is Enabled...
                            String sViewBackgroundImageBlur = ((AppManager.getInstance().appContent.optJSONObject("styles")).optString("viewBackgroundImageBlur"));
                            // This condition is true only for a non-empty value other than "Y". An
                            // absent value, which optString returns as empty, and "Y" both go to
                            // the blur branch.
                            if (!sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y"))) {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            } else {
                                try {
                                    // This aliases backgroundImage rather than copying it, so the
                                    // later setImageBitmap changes the drawable that both names
                                    // see.
                                    ImageView blurredBackgroundImage = backgroundImage;
                                    BitmapDrawable backgroundImageDrawable = (BitmapDrawable)blurredBackgroundImage.getDrawable();
                                    Bitmap backgroundImageBitmap = backgroundImageDrawable.getBitmap();
                                    // Shrinks to a quarter before blurring, then enlarges by 4.
                                    // For example, 800x1200 goes to 200x300 and back to 800x1200,
                                    // while 1203 pixels tall truncates to 300 and returns as 1200.
                                    backgroundImageBitmap = Bitmap.createScaledBitmap(backgroundImageBitmap, (int)(backgroundImageBitmap.getWidth() * 0.25), (int)(backgroundImageBitmap.getHeight() * 0.25), false);
                                    backgroundImageBitmap = AppManager.getInstance().blurImage(backgroundImageBitmap);
                                    backgroundImageBitmap = Bitmap.createScaledBitmap(backgroundImageBitmap, (int)(backgroundImageBitmap.getWidth() * 4.0), (int)(backgroundImageBitmap.getHeight() * 4.0), false);
                                    blurredBackgroundImage.setImageBitmap(backgroundImageBitmap);
                                    frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                                } catch (OutOfMemoryError exception) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                    }

                    @Override
                    public void onError() {
                        // No background is set, so the container shows its layout default.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

            // Set Car Wash Membership Onboarding App's Logo Image...
                String sAppLogoImageUrl = (AppManager.getInstance().appContent.getJSONObject("carwashmembership")).getString("carWashLogoImageUrl");
                ImageView appLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_membership_app_logo);
                // Uses the context field from onAttach, not view.getContext().
                Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

            // Set Welcome Text 4...
                String sWelcomeText4 = (AppManager.getInstance().appContent.getJSONObject("carwashmembership")).getString("carWashWelcomeText4");
                TextView welcomeText4 = (TextView)view.findViewById(R.id.text_car_wash_membership_welcome_4);
                welcomeText4.setText(sWelcomeText4);

            // Set Pricing...
                String sPricing = "";
                // The loop takes the price from the first entry with primaryPlan "Y". Without such
                // an entry sPricing remains "", and the label reads only "Just " plus the symbol
                // plus " Per Month".
                JSONArray jsonSubscriptions = (AppManager.getInstance().appContent).getJSONArray("subscriptions");
                for (int subscriptionIndex = 0;  subscriptionIndex < jsonSubscriptions.length();  subscriptionIndex++) {
                    JSONObject jsonSubscription = jsonSubscriptions.getJSONObject(subscriptionIndex);
                    if ("Y".equals(jsonSubscription.optString("primaryPlan"))) {
                        sPricing = jsonSubscription.optString("monthlyAmountUSD");
                        break;
                    }
                }
                // Removes ".00" wherever it appears: "49.00" becomes "49" and "100.00" becomes
                // "100", while "49.99" is unchanged.
                sPricing = sPricing.replace(".00", "");
                TextView pricing = (TextView)view.findViewById(R.id.text_car_wash_membership_pricing);
                String sCurrencySymbol = (AppManager.getInstance().appContent.optJSONObject("app")).optString("currencySymbol");
                pricing.setText("Just " + sCurrencySymbol + sPricing + " Per Month");

            // Set OnClickListener on Continue Button...
                Button continueButton = (Button)view.findViewById(R.id.button_car_wash_membership_continue);
                continueButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed CONTINUE...");
                        swipeLeft();
                    }

                });

            // Set Car Wash Membership Onboarding Label/Text Color...
                String sCarWashMembershipTextColor = ((AppManager.getInstance().appContent).optJSONObject("styles")).optString("carWashMembershipTextColor");
                String sCarWashMembershipButtonColor = ((AppManager.getInstance().appContent).optJSONObject("styles")).optString("carWashMembershipButtonColor");
                // Colors are parsed by AppManager only when the value contains "rgb". The text
                // color reaches the welcome text alone; the price keeps its layout color.
                if (!sCarWashMembershipTextColor.isEmpty() && (sCarWashMembershipTextColor.indexOf("rgb") >= 0)) {
                    int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
                    welcomeText4.setTextColor(textColor);
                }

            // Set Continue Button Fill Color...
                if (!sCarWashMembershipButtonColor.isEmpty() && (sCarWashMembershipButtonColor.indexOf("rgb") >= 0)) {
                    int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
                    GradientDrawable backgroundDrawable = new GradientDrawable();
                    // Rounded corners of 8 dp, converted to pixels for GradientDrawable.
                    backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                    backgroundDrawable.setColor(buttonColor);
                    continueButton.setBackground(backgroundDrawable);
                }

            // Animate Views...
                Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
                appLogoImage.startAnimation(slideInTopFadeInAnimation);
                welcomeText4.startAnimation(slideInLeftFadeInAnimation);
                // Shares the same Animation object already started on welcomeText4, so the price
                // and the text animate together.
                pricing.startAnimation(slideInLeftFadeInAnimation);
                continueButton.startAnimation(slideInBottomFadeInAnimation);

        } catch (JSONException exception) {

            // Trap... JSONException

            // Log Error...
                Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");

        }

	}

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipOnboarding3Fragment onDetach...");
        super.onDetach();
        // Drops the host reference once the fragment is detached.
        this.context = null;
    }

	public void swipeLeft() {
		// Requires a live view, for the click sound, and a TabsActivity host, for the cast before
		// displayFragment.
		Log.i("INFO", "Swipe Left... [" + this.toString() + "]");
		
		// Play Key Click Sound Effect...
			this.getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Set Completed Car Wash Membership Onboarding Flag...
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // The completion flag is written before the payment screen appears, so it is true
            // whether or not payment is later finished.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("com.valvazo.Autowash.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", true);
            // commit writes synchronously on the calling thread and returns a success boolean,
            // which is ignored here.
            editor.commit();

        // Display Car Wash Membership Payment Stripe Fragment...
           ((TabsActivity)this.getActivity()).displayFragment("CarWashMembershipPaymentStripe", "", false, null);
	}
	
}
