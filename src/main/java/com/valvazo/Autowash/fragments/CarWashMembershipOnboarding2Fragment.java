/*
 * Builds the second onboarding screen of the car wash membership flow from the JSON content in
 * AppManager. The screen has a remote background image that is optionally blurred, a logo, a
 * welcome text, the monthly price of the primary subscription plan, configurable colors and entry
 * animations. onCreateView inflates the layout and onViewCreated fills it; the context field is
 * set on attach and cleared on detach. The price line combines the first subscription marked as
 * primary with the app's currency symbol. Continue calls swipeLeft, which asks the hosting
 * TabsActivity to show the CarWashMembershipOnboarding3 fragment.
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
import android.view.Gravity;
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
import android.widget.Toast;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipOnboarding2Fragment extends Fragment {

    /**
     * Host context from onAttachToContext, null after onDetach; the logo load and animation
     * loading in onViewCreated read it.
     */
    Context context;

    /**
     * Target of the background image; it is a field because the Picasso callback assigns its
     * background after onViewCreated returns.
     */
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both onAttach overloads store the same context, so running both on newer platforms changes
     * nothing.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_membership_onboarding2, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onViewCreated...");
        try {
            // Background Image
            String sViewBackgroundImageUrl;
            final String backgroundImageUrl;
            // getJSONObject/getString throw when styles or viewBackgroundImageUrl is missing,
            // which skips the whole screen setup down to the catch block.
            sViewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            backgroundImageUrl = sViewBackgroundImageUrl;
            // Never attached to the hierarchy; it only receives Picasso's result so that the
            // drawable can be moved to frameLayout.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_onboarding2_container);
            Picasso.with(view.getContext()).load(sViewBackgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    // An absent key gives "" from optString and so still blurs; any value other
                    // than "Y" shows the image unblurred.
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur unless a value other than "Y" is configured
                    if (sViewBackgroundImageBlur.isEmpty() || sViewBackgroundImageBlur.equals("Y")) {
                        // Wrap the Bitmap transformation with a try-catch block to catch exceptions specifically for OutOfMemoryErrors
                        try {
                            // Scale down the Bitmap size for better performance
                            Bitmap temporaryBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Shrinking to a quarter makes the blur cheaper. With int truncation,
                            // 1080x1920 becomes 270x480 and returns to 1080x1920, but an image
                            // 1081 wide comes back 1080 wide.
                            temporaryBitmap = Bitmap.createScaledBitmap(temporaryBitmap, (int) (temporaryBitmap.getWidth() * 0.25), (int) (temporaryBitmap.getHeight() * 0.25), false);
                            // Blur the scaled-down Bitmap
                            temporaryBitmap = AppManager.getInstance().blurImage(temporaryBitmap);
                            // Now scale back up to the original size
                            temporaryBitmap = Bitmap.createScaledBitmap(temporaryBitmap, (int) (temporaryBitmap.getWidth() * 4.0), (int) (temporaryBitmap.getHeight() * 4.0), false);
                            backgroundImage.setImageBitmap(temporaryBitmap);
                            // Uses the blurred bitmap that was just set on the target view.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            // Falls back to the unblurred drawable, which is still on the target
                            // because setImageBitmap runs only after scaling and blurring succeed.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    // The container keeps its layout-defined background on failure.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });
            // App Logo
            String sCarWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView imgAppLogo = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
            // Asynchronous load; context is non-null here because onViewCreated runs while the
            // fragment is attached.
            Picasso.with(context).load(sCarWashLogoImageUrl).into(imgAppLogo);
            // Welcome Text 2
            String sWelcomeText2 = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashWelcomeText2");
            TextView txtWelcomeText2 = (TextView) view.findViewById(R.id.text_car_wash_membership_welcome_2);
            txtWelcomeText2.setText(sWelcomeText2);
            // Pricing of the primary plan
            String primaryPricing = "";
            // getJSONArray throws if subscriptions is absent, which ends setup before the price,
            // button listener, colors and animations.
            JSONArray jsonSubscriptionArray = AppManager.getInstance().appContent.getJSONArray("subscriptions");
            JSONObject jsonSubscription;
            // Takes the first entry whose primaryPlan is "Y" and ignores any later ones. If none
            // matches, primaryPricing stays "" and the text reads "Just " plus the symbol plus "
            // Per Month".
            for (int subscriptionIndex = 0; subscriptionIndex < jsonSubscriptionArray.length(); subscriptionIndex++) {
                jsonSubscription = jsonSubscriptionArray.getJSONObject(subscriptionIndex);
                if ("Y".equals(jsonSubscription.optString("primaryPlan"))) {
                    primaryPricing = jsonSubscription.optString("monthlyAmountUSD");
                    break;
                }
            }
            // Drops every ".00", so "19.00" becomes "19" while "19.99" is shown as is.
            primaryPricing = primaryPricing.replace(".00", "");
            TextView txtPricing = (TextView) view.findViewById(R.id.text_car_wash_membership_pricing);
            // A missing currencySymbol key gives "", which leaves the bare number.
            String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
            // For example, symbol "$" and amount "19.00" give "Just $19 Per Month".
            txtPricing.setText("Just "+ currencySymbol + primaryPricing + " Per Month");
            // Button
            Button btnContinue = (Button) view.findViewById(R.id.button_car_wash_membership_continue);
            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed CONTINUE...");
                    swipeLeft();
                }
            });
            // Styling
            String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // Set Text View Colors as per JSON Content...
            if (!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
                int color;
                // Only strings containing "rgb" are converted by getColorWithRGB, and other
                // formats keep the layout's color; only the welcome text is recolored here, not
                // the price text.
                color = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
                txtWelcomeText2.setTextColor(color);
            }
            // Set Button Colors as per JSON Content...
            if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int color;
                color = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
                // Provide GradientDrawable to the Button
                GradientDrawable gradientDrawable = new GradientDrawable();
                // Corner radius of 8 dp converted to pixels by AppManager; the drawable replaces
                // the button's background entirely.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(color);
                btnContinue.setBackground(gradientDrawable);
            }
            // Apply animation to UI elements
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
            imgAppLogo.startAnimation(slideInTopFadeInAnimation);
            txtWelcomeText2.startAnimation(slideInLeftFadeInAnimation);
            // Same Animation instance as the welcome text, so both views slide in together on one
            // timeline.
            txtPricing.startAnimation(slideInLeftFadeInAnimation);
            btnContinue.startAnimation(slideInBottomFadeInAnimation);
            // Swipe hint toast is prepared but not shown
            Toast toast = Toast.makeText(AppManager.getInstance(), "Swipe Left or Tap Continue", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER,0, 0);
        } catch (JSONException e) {
            // The error is only logged; steps before the failing key stay applied and the rest of
            // the screen keeps its layout defaults.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onDetach...");
        super.onDetach();
        // Released on detach so the fragment holds no reference to the host afterwards.
        context = null;
    }
    /**
     * Public, so it can be called other than from the button; it needs getView to be non-null for
     * the click sound and a TabsActivity host for the cast.
     */
    public void swipeLeft() {
        Log.i("INFO", "Swipe Left... [" + this.toString() + "]");
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipOnboarding3", "", false, null);
    }
}
