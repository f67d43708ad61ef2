/*
 * Builds the new-member welcome screen of the car wash membership flow from the app's JSON content
 * held by AppManager. The screen has a remote background image that is optionally blurred, a logo,
 * a welcome text, configurable text and button colors, and entry animations. onCreateView inflates
 * the layout, and onViewCreated fills it by reading every value from
 * AppManager.getInstance().appContent. The context field is set on attach and cleared on detach.
 * Tapping Continue calls swipeLeft, which asks the hosting TabsActivity to show the
 * CarWashMembershipCheckIn fragment.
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

import org.json.JSONException;

public class CarWashMembershipNewMemberFragment extends Fragment {

    /**
     * Host context, stored by onAttachToContext and reset to null in onDetach; the Picasso logo
     * load and AnimationUtils in onViewCreated read it.
     */
    Context context;

    /**
     * Container whose background receives the loaded image; it is a field because the Picasso
     * callback sets that background after onViewCreated has returned.
     */
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms deliver only this Activity overload and newer ones the Context overload,
     * possibly both; either way the same context is stored, so a second call changes nothing.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_membership_new_member, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onViewCreated...");
        // Any JSONException from a required key (getJSONObject/getString) ends the rest of the
        // setup. For example, a missing carWashLogoImageUrl leaves the welcome text, button
        // listener, colors and animations unset, while the background load already started still
        // completes.
        try {
            // Background Image
            String sViewBackgroundImageUrl;
            final String backgroundImageUrl;
            sViewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            backgroundImageUrl = sViewBackgroundImageUrl;
            // Off-screen ImageView used only as Picasso's target; it is never added to the layout,
            // and its drawable is moved to frameLayout's background once loading succeeds.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_new_member_container);
            Picasso.with(view.getContext()).load(sViewBackgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    // optString yields "" when the key is absent, so a missing
                    // viewBackgroundImageBlur still blurs; only a value other than "Y", such as
                    // "N", skips the blur.
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur unless a value other than "Y" is configured
                    if (sViewBackgroundImageBlur.isEmpty() || sViewBackgroundImageBlur.equals("Y")) {
                        // Wrap the Bitmap transformation with a try-catch block to catch exceptions specifically for OutOfMemoryErrors
                        try {
                            // Scale down the Bitmap size for better performance
                            Bitmap temporaryBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Both dimensions are truncated to int. For example, 1081x1920 becomes
                            // 270x480 and then 1080x1920 after the later 4.0 scale, so the result
                            // can be a few pixels off the source size.
                            temporaryBitmap = Bitmap.createScaledBitmap(temporaryBitmap, (int) (temporaryBitmap.getWidth() * 0.25), (int) (temporaryBitmap.getHeight() * 0.25), false);
                            // Blur the scaled-down Bitmap
                            temporaryBitmap = AppManager.getInstance().blurImage(temporaryBitmap);
                            // Now scale back up to the original size
                            temporaryBitmap = Bitmap.createScaledBitmap(temporaryBitmap, (int) (temporaryBitmap.getWidth() * 4.0), (int) (temporaryBitmap.getHeight() * 4.0), false);
                            // The blurred bitmap replaces the target's drawable, so getDrawable on
                            // the next line hands the blurred version to the container.
                            backgroundImage.setImageBitmap(temporaryBitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError e) {
                            // setImageBitmap runs only after scaling and blurring succeed, so the
                            // target still holds Picasso's unblurred image, which becomes the
                            // background instead.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    // On failure the container keeps whatever background the layout defines.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });
            // App Logo
            String sCarWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView imgAppLogo = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
            // Loads asynchronously into the layout's logo view; the stored context is non-null
            // here because onViewCreated runs between onAttach and onDetach.
            Picasso.with(context).load(sCarWashLogoImageUrl).into(imgAppLogo);
            // Welcome Text
            String sNewMemberWelcome = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashNewMemberWelcome");
            TextView txtNewMemberWelcome = (TextView) view.findViewById(R.id.text_car_wash_membership_new_member_welcome);
            txtNewMemberWelcome.setText(sNewMemberWelcome);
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
                // Colors apply only when the string contains "rgb", which getColorWithRGB converts
                // to an int; a value such as "#FF0000" or an absent key leaves the layout's text
                // color.
                color = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
                txtNewMemberWelcome.setTextColor(color);
            }
            // Set Button Colors as per JSON Content...
            if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int color;
                color = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
                // Provide GradientDrawable to the Button
                GradientDrawable gradientDrawable = new GradientDrawable();
                // Rounded rectangle with an 8 dp radius, converted to pixels by AppManager and
                // filled with the configured color; it replaces the button's whole background
                // drawable.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(color);
                btnContinue.setBackground(gradientDrawable);
            }
            // Apply animation to UI elements
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
            // The logo enters from the top, the text from the left and the button from the bottom,
            // each paired with the fade-in named by its anim resource.
            imgAppLogo.startAnimation(slideInTopFadeInAnimation);
            txtNewMemberWelcome.startAnimation(slideInLeftFadeInAnimation);
            btnContinue.startAnimation(slideInBottomFadeInAnimation);
        } catch (JSONException e) {
            // The error is only logged; steps before the failing key stay applied and the rest of
            // the screen keeps its layout defaults.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment holds no reference to the host after detaching; any later read
        // of context sees null.
        context = null;
    }
    /**
     * Public entry for advancing the flow, also used by the Continue button; it requires a created
     * view for the click sound and a TabsActivity host for the cast.
     */
    public void swipeLeft() {
        Log.i("INFO", "Swipe Left... [" + this.toString() + "]");
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
    }
}
