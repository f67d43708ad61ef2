/*
 * Shows a yes/no step in a car wash membership flow, styled from the shared appContent JSON held
 * by AppManager. Once the view exists, it loads a background image (optionally blurred), a logo
 * and a restrictions image with Picasso, and applies the configured text and button colors. It
 * also wires a help dialog and the YES and NO buttons, then starts the entry animations. Each
 * button writes Y or N into the parameter map passed in the fragment's arguments and asks
 * TabsActivity to show the next step. The context field is set on attach and cleared on detach,
 * and the dialog, logo load and animations all read it.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;

public class CarWashMembershipRestrictionsFragment extends Fragment {

    /**
     * Host context, valid only between onAttach and onDetach; the help dialog reads it at click
     * time, so it relies on the fragment still being attached.
     */
    Context context;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        // On API 23 and later the framework's onAttach(Context) itself calls onAttach(Activity)
        // when the host is an activity, so both overloads may run and store the same object.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipRestrictionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        // Older platforms only call this overload, so it must also record the context.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipRestrictionsFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipRestrictionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipRestrictionsFragment onCreateView...");
        // Create the View to Return.
        View viewToReturn = inflater.inflate(R.layout.fragment_car_wash_membership_restrictions, container, false);

        // Return the View.
        return viewToReturn;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipRestrictionsFragment onViewCreated...");
        try {
            // We need to Load a Background Image for this Fragment.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // Never added to the layout; it only serves as Picasso's target so its drawable can
            // later be reused as the FrameLayout background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            // Get the FrameLayout.
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_restrictions_container);

            // Load the Background Image.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    // Check if we want to Blur this Image.
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // The condition reduces to "non-empty and not Y", so a value of N keeps the
                    // plain image, while an empty value and Y both take the blur branch.
                    if ((sViewBackgroundImageBlur.isEmpty() == false) && (sViewBackgroundImageBlur.isEmpty() == true || sViewBackgroundImageBlur.equals("Y") == false)) {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                    else {
                        // Build the Drawable with the Blurred Bitmap.
                        try {
                            // Downscale, blur, then upscale the background.
                            ImageView blurSrcImageView = backgroundImage;
                            // Assumes Picasso delivered a drawable whose bitmap can be read
                            // directly; if the image view's drawable changes later, this is not
                            // affected because the bitmap is taken here once.
                            Bitmap bitmap = (((BitmapDrawable) blurSrcImageView.getDrawable()).getBitmap());
                            // Blurring a quarter-size copy is cheaper: a 1080x1920 image becomes
                            // 270x480, and int truncation means a width of 1081 gives 270 and
                            // returns as 1080 after the ×4 upscale.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(bitmap);
                            // Scaling back by 4 restores roughly the original size so the
                            // background fills the frame; filtering is off, which keeps the
                            // upscale fast.
                            blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * 4.0), (int) (blurredBitmap.getHeight() * 4.0), false);
                            blurSrcImageView.setImageBitmap(blurredBitmap);
                            // Build the Drawable.
                            frameLayout.setBackground(blurSrcImageView.getDrawable());
                        }
                        catch (OutOfMemoryError exception) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }

                @Override
                public void onError() {
                    // On failure the FrameLayout keeps whatever background the layout defines.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Uses getJSONObject/getString, so a missing carwashmembership section or logo key
            // throws JSONException and skips all remaining setup below.
            String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
            Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

            // Pull out the URL for the Car Wash Restrictions Image.
            String sCarWashRestrictionsImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashRestrictionsImageUrl");
            // Check for Image.
            if (sCarWashRestrictionsImageUrl.isEmpty() == false && sCarWashRestrictionsImageUrl.indexOf("http") >= 0) {
                // Print out that we found an Image URL.
                Log.i("INFO", "Got Car Wash Restrictions Image URL [" + sCarWashRestrictionsImageUrl + "]");
                // Load the Image Now.
                ImageView carWashRestrictionsImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_restrictions);
                carWashRestrictionsImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // MemoryPolicy.NO_CACHE skips Picasso's memory cache for this request, so each
                // time the view is created the image is fetched again rather than served from
                // memory.
                Picasso.with(view.getContext()).load(sCarWashRestrictionsImageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(carWashRestrictionsImage);
            }

            // Set the OnClickListener for CLICK FOR HELP.
            TextView clickForHelp = (TextView) view.findViewById(R.id.text_car_wash_membership_restrictions_help);
            clickForHelp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed CLICK FOR HELP...");
                    // Create the Ruler Image.
                    final ImageView rulerImage = new ImageView(AppManager.getInstance());
                    rulerImage.setImageResource(R.drawable.ruler_6_inches);
                    // Create the Alert Dialog.
                    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Vehicle Accessories Warning");
                    alertDialog.setMessage("Anything that exceeds 6 inches beyond the main body of the vehicle, including taller rear spoilers, are at risk.\n\nWhen in doubt, leave it out, otherwise you may be liable for damage to our wash equipment caused by vehicle accessories.");
                    // The ruler image is placed as the dialog's custom view, under the title and
                    // message.
                    alertDialog.setView(rulerImage);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The neutral button only closes the dialog; no state is changed.
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();
                }
            });

            // Set the OnClickListener for the YES Button.
            final Button yesButton = (Button) view.findViewById(R.id.button_car_wash_membership_restrictions_yes);
            yesButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed YES...");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Pull out the HashMap from the Bundle.
                    final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    // YES and NO write the same key and differ only in Y versus N, so the next
                    // step reads this one flag.
                    parametersMap.put("com.valvazo.Autowash.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS", "Y");
                    ((TabsActivity) getActivity()).displayFragment("CarWashMembershipSelectProgram", "", false, parametersMap);
                }
            });

            // Set the OnClickListener for the NO Button.
            final Button noButton = (Button) view.findViewById(R.id.button_car_wash_membership_restrictions_no);
            noButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed NO...");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Pull out the HashMap from the Bundle.
                    final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    // N records that the vehicle has no restrictions; navigation is otherwise
                    // identical to YES.
                    parametersMap.put("com.valvazo.Autowash.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS", "N");
                    ((TabsActivity) getActivity()).displayFragment("CarWashMembershipSelectProgram", "", false, parametersMap);
                }
            });

            // Get the TextView for the Question.
            final TextView restrictionsQuestion = (TextView) view.findViewById(R.id.text_car_wash_membership_restrictions_question);

            // Read in the Text Color, Button Color.
            String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Check for Text Color Value.
            if (sCarWashMembershipTextColor.isEmpty() == false && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
                int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
                // Set the Text Color.
                restrictionsQuestion.setTextColor(textColor);
            }

            // Check for Button Color Value.
            if (sCarWashMembershipButtonColor.isEmpty() == false && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
                // The same check as the text color applies; both buttons then share one rounded
                // rectangle of this color.
                int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
                // Set the Background Color of the Button.
                GradientDrawable gradientDrawable = new GradientDrawable();
                // An 8 dp radius is converted to pixels, so corners look the same across screen
                // densities.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonColor);
                yesButton.setBackground(gradientDrawable);
                // One GradientDrawable instance is set on both buttons.
                noButton.setBackground(gradientDrawable);
            }
            // Load the Animations.
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Get the References to the Views we need to animate.
            final ImageView restrictionsImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_restrictions);

            // Start the Animations.
            appLogoImage.startAnimation(slideInTopFadeInAnimation);
            restrictionsQuestion.startAnimation(slideInLeftFadeInAnimation);
            // The question, restrictions image and help text share one Animation object, so they
            // slide in together in step.
            restrictionsImage.startAnimation(slideInLeftFadeInAnimation);
            clickForHelp.startAnimation(slideInLeftFadeInAnimation);
            // Both buttons share the bottom slide-in so they enter together after the logo and
            // text start.
            yesButton.startAnimation(slideInBottomFadeInAnimation);
            noButton.startAnimation(slideInBottomFadeInAnimation);
        } catch (JSONException exception) {
            // Any JSONException ends setup at the failing call; views configured before it keep
            // their state and later listeners, colors and animations are not applied.
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipRestrictionsFragment onDetach...");
        super.onDetach();
        // Clearing the reference after detach keeps the fragment from holding its former host.
        this.context = null;
    }

}
