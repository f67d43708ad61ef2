/*
 * Builds the third membership onboarding screen from the shared JSON in
 * AppManager.getInstance().appContent. onViewCreated fills in the logo, the welcome text and the
 * primary-plan price, applies optional colors and starts the entry animations. It also loads a
 * background image asynchronously, and the load callback may blur that image before setting it on
 * the container. The context field is set by whichever onAttach overload runs and is cleared in
 * onDetach; the logo load and the animations use it, so they need the fragment attached. Pressing
 * Continue calls swipeLeft, which asks the hosting TabsActivity to show the fourth onboarding
 * fragment.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

public class CarWashMembershipOnboarding3Fragment extends Fragment {

	/**
	 * The attached context, valid only between onAttach and onDetach and null after detaching.
	 */
	Context context;
	/**
	 * Kept as a field because the Picasso callback sets the background on it after onViewCreated
	 * has already returned.
	 */
	FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipOnboarding3Fragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both overloads funnel into onAttachToContext, so the context field is set whichever one the
     * platform calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipOnboarding3Fragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashMembershipOnboarding3Fragment onCreate...");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMembershipOnboarding3Fragment onCreateView...");

		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_car_wash_membership_onboarding3, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMembershipOnboarding3Fragment onViewCreated...");
		// Each getJSONObject, getString and getJSONArray below throws JSONException when its key
		// is absent. That jumps to the catch and skips every later step, so a missing
		// subscriptions array also leaves Continue without a listener and the views unanimated.
		try {

            // Load View's Background Image with Picasso...
                String sViewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                final String backgroundImageUrl = sViewBackgroundImageUrl;
                // This ImageView is never added to the layout. It only serves as a Picasso target,
                // and its drawable is then reused as the container background.
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_membership_onboarding3_container);
                Picasso.with(view.getContext()).load(sViewBackgroundImageUrl).into(backgroundImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        // Check if Background Image Blur is Enabled...
                            String sViewBackgroundImageBlur = ((AppManager.getInstance().appContent.optJSONObject("styles")).optString("viewBackgroundImageBlur"));
                            // The unblurred image is used only when viewBackgroundImageBlur is
                            // present and is something other than "Y". A missing or empty value
                            // takes the blur path, just as "Y" does.
                            if (!sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y"))) {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            } else {
                                try {
                                    // This is the same ImageView object, not a copy, so setting
                                    // the blurred bitmap below replaces backgroundImage's drawable
                                    // too.
                                    ImageView blurredBackgroundImage = backgroundImage;
                                    BitmapDrawable backgroundImageDrawable = (BitmapDrawable)blurredBackgroundImage.getDrawable();
                                    Bitmap backgroundImageBitmap = backgroundImageDrawable.getBitmap();
                                    // Blurs at quarter size to reduce memory and work. A 1080x1920
                                    // bitmap becomes 270x480, is blurred by AppManager, then is
                                    // scaled by 4 back to 1080x1920. Odd sizes lose pixels to int
                                    // truncation: width 1081 gives 270 and comes back as 1080.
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
                        // The container then keeps whatever background its layout defines.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

            // Set Car Wash Membership Onboarding App's Logo Image...
                String sAppLogoImageUrl = (AppManager.getInstance().appContent.getJSONObject("carwashmembership")).getString("carWashLogoImageUrl");
                ImageView appLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_membership_app_logo);
                // Loads with the attached context field rather than the view's context.
                Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

            // Set Welcome Text 3...
                String sWelcomeText3 = (AppManager.getInstance().appContent.getJSONObject("carwashmembership")).getString("carWashWelcomeText3");
                TextView welcomeText3 = (TextView)view.findViewById(R.id.text_car_wash_membership_welcome_3);
                welcomeText3.setText(sWelcomeText3);

            // Set Pricing...
                String sPricing = "";
                // The first subscription whose primaryPlan is exactly "Y" supplies the price. If
                // none matches, or the array is empty, sPricing stays empty and the text shows
                // only the currency symbol.
                JSONArray jsonSubscriptions = (AppManager.getInstance().appContent).getJSONArray("subscriptions");
                for (int subscriptionIndex = 0;  subscriptionIndex < jsonSubscriptions.length();  subscriptionIndex++) {
                    JSONObject jsonSubscription = jsonSubscriptions.getJSONObject(subscriptionIndex);
                    if ("Y".equals(jsonSubscription.optString("primaryPlan"))) {
                        sPricing = jsonSubscription.optString("monthlyAmountUSD");
                        break;
                    }
                }
                // Drops whole-dollar cents: "29.00" becomes "29", while "29.50" stays as is.
                // replace acts on every occurrence of ".00", not only a trailing one.
                sPricing = sPricing.replace(".00", "");
                TextView pricing = (TextView)view.findViewById(R.id.text_car_wash_membership_pricing);
                String sCurrencySymbol = (AppManager.getInstance().appContent.optJSONObject("app")).optString("currencySymbol");
                // With currencySymbol "$" and monthlyAmountUSD "29.00", this shows "Just $29 Per
                // Month".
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
                // A color is applied only when the style string contains "rgb"; any other value
                // keeps the layout color. Only the welcome text is recolored here, not the price.
                if (!sCarWashMembershipTextColor.isEmpty() && (sCarWashMembershipTextColor.indexOf("rgb") >= 0)) {
                    int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
                    welcomeText3.setTextColor(textColor);
                }

            // Set Continue Button Fill Color...
                if (!sCarWashMembershipButtonColor.isEmpty() && (sCarWashMembershipButtonColor.indexOf("rgb") >= 0)) {
                    int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
                    GradientDrawable backgroundDrawable = new GradientDrawable();
                    // The 8 dp corner radius is converted to pixels by AppManager, because
                    // GradientDrawable takes pixel values.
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
                welcomeText3.startAnimation(slideInLeftFadeInAnimation);
                // One left-slide Animation instance is started on both the welcome text and the
                // price, so they share its timing.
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
        // Cleared so the fragment keeps no reference to the host after detaching.
        this.context = null;
    }

	/**
	 * Must be called while the fragment's view exists and its host is a TabsActivity. It plays the
	 * click sound on the root view, then asks the activity to display the fourth onboarding
	 * fragment.
	 */
	public void swipeLeft() {
		Log.i("INFO", "Swipe Left... [" + this.toString() + "]");
		
		// Play Key Click Sound Effect...
			this.getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Display Car Wash Membership Onboarding 4 Fragment...
            ((TabsActivity)this.getActivity()).displayFragment("CarWashMembershipOnboarding4", "", false, null);
	}

}
