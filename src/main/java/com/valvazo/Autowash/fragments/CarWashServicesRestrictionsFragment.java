/*
 * Builds a screen that asks whether the vehicle carries accessories at risk in the wash, styled
 * from the shared content JSON held by AppManager. onViewCreated wires the whole screen in one
 * pass: a background image (optionally blurred), the logo, an optional restrictions image, a help
 * dialog, Yes/No buttons, colors and entry animations. Each answer button writes "Y" or "N" into
 * the parameters map it was given in its arguments and asks TabsActivity to show
 * CarWashServicesSelectProgram. The context captured on attach is used for Picasso, the dialog and
 * animations, and is cleared on detach.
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

/*
 * The Car Wash Services Restrictions Fragment asks the user whether the vehicle has
 * accessories that may be at risk in the wash, then continues to program selection
 * with the answer.
 */
public class CarWashServicesRestrictionsFragment extends Fragment
{
    /**
     * Set by either onAttach overload and nulled in onDetach, so it is only valid while the
     * fragment is attached.
     */
    Context context;

    /**
     * Kept as a field so the Picasso callback, which runs later, can set the layout's background.
     */
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashServicesRestrictionsFragment onAttach(Context)...");
        // Both overloads funnel into onAttachToContext, so the context is stored whichever one the
        // platform calls.
        onAttachToContext(context);
    }

    /*
     * Prior to API 23, onAttach was called with a parameter of type Activity
     * vs. type Context.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashServicesRestrictionsFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesRestrictionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesRestrictionsFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_services_restrictions, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesRestrictionsFragment onViewCreated...");

        // Every getJSONObject/getString below throws JSONException when a key is missing; the
        // catch at the end then skips all later setup, including the button listeners.
        try
        {
            /******************
             APP BACKGROUND
             ******************/

            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // An off-screen ImageView that Picasso loads into; its drawable is then copied onto
            // the frame layout as the background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_restrictions_container);
            // Use Picasso library to download and cache the app's background image.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    // If the background image should be blurred, add the blurred image as the
                    // background drawable for the frame layout.
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur is the default: it applies when viewBackgroundImageBlur is empty or
                    // "Y", and any other value such as "N" uses the plain image.
                    if ((sViewBackgroundImageBlur.isEmpty() ||
                            (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))))
                    {
                        try
                        {
                            // The cast relies on Picasso having set a BitmapDrawable on the target
                            // view by the time onSuccess runs.
                            Bitmap sourceBmp = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            // For efficiency reasons, we scale down the image before
                            // computing the blurring effect, then scale it back up.

                            // First resize the bitmap...
                            double imageScaleFactor = 0.25;
                            // The integer cast truncates, so a 1081 by 641 bitmap becomes 270 by
                            // 160 before blurring.
                            sourceBmp = Bitmap.createScaledBitmap(sourceBmp,
                                    (int) (sourceBmp.getWidth() * imageScaleFactor),
                                    (int) (sourceBmp.getHeight() * imageScaleFactor),
                                    false);

                            // Now blur the resized bitmap...
                            sourceBmp = AppManager.getInstance().blurImage(sourceBmp);

                            // Now re-size the resized bitmap back to the original size...
                            double imageRescaleFactor = 1 / imageScaleFactor;
                            // Scaling by 4 after truncation does not always restore the source
                            // size; the 270 by 160 bitmap comes back as 1080 by 640.
                            sourceBmp = Bitmap.createScaledBitmap(sourceBmp,
                                    (int) (sourceBmp.getWidth() * imageRescaleFactor),
                                    (int) (sourceBmp.getHeight() * imageRescaleFactor),
                                    false);

                            // The blurred bitmap replaces the image view's drawable, so the
                            // following line hands the blurred drawable to the frame layout.
                            backgroundImage.setImageBitmap(sourceBmp);
                            // The same drawable instance is shared by the image view and the frame
                            // layout background.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError e)
                        {
                            // The downscale, blur or upscale can each allocate a new bitmap; on
                            // failure the view still holds Picasso's unblurred image, which is
                            // used instead.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            // Reset the background image to the original unblurred image..
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else { frameLayout.setBackground(backgroundImage.getDrawable()); }
                }

                @Override
                public void onError()
                {
                    // On failure the frame layout keeps whatever background the layout file gave
                    // it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });


            /******************
               APP LOGO IMAGE
             ******************/

            final String sAppLogoImageUrl  = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");
            ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
            Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);


            /************************************
                REQUIREMENT-BASED VEHICLE LOOSE
                ACCESSORY RESTRICTION IMAGE URL
             ************************************/

            String sCarWashRestrictionsImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashRestrictionsImageUrl");
            // The image is loaded only when the URL is non-empty and contains "http" anywhere;
            // otherwise the layout's own image stays.
            if (!sCarWashRestrictionsImageUrl.isEmpty() && (sCarWashRestrictionsImageUrl.indexOf("http") >= 0))
            {
                Log.i("INFO", "Got Car Wash Restrictions Image URL [" + sCarWashRestrictionsImageUrl + "]");
                ImageView carWashRestrictionsImage = (ImageView) view.findViewById(R.id.img_car_wash_services_restrictions);
                carWashRestrictionsImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // NO_CACHE skips Picasso's memory cache, so the image is neither looked up in nor
                // stored in it.
                Picasso.with(view.getContext()).load(sCarWashRestrictionsImageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(carWashRestrictionsImage);
            }


            /********************************
                CLICK FOR HELP BUTTON EVENT
             ********************************/

            TextView clickForHelp = (TextView) view.findViewById(R.id.text_car_wash_services_restrictions_help);
            clickForHelp.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i("INFO","Pressed CLICK FOR HELP...");

                    // The ruler image is built on AppManager's context, while the dialog uses the
                    // fragment's attached context.
                    ImageView rulerImage = new ImageView(AppManager.getInstance());
                    rulerImage.setImageResource(R.drawable.ruler_6_inches);

                    // Uses the context field, so the dialog can only be built while the fragment
                    // is attached.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Vehicle Accessories Warning");
                    alertDialog.setMessage("Anything that exceeds 6 inches beyond the main body of the vehicle, including taller rear spoilers, are at risk.\n\nWhen in doubt, leave it out, otherwise you may be liable for damage to our wash equipment caused by vehicle accessories.");
                    alertDialog.setView(rulerImage);

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });


            /************************
                YES BUTTON EVENT
             ************************/

            final Button yesButton = (Button) view.findViewById(R.id.button_car_wash_services_restrictions_yes);
            yesButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i("INFO", "Pressed YES...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    // Requires the arguments to hold a HashMap under BUNDLE_PARAMETERS_MAP; the
                    // answer is added to that same map and the map is then passed on.
                    HashMap<String, String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    // The next screen reads this flag; Yes stores "Y" and No stores "N" under the
                    // same key.
                    parametersMap.put("com.valvazo.Autowash.KEY_CAR_WASH_SERVICES_HAS_RESTRICTIONS", "Y");
                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectProgram", "", false, parametersMap);
                }
            });


            /*************************
                NO BUTTON EVENT
             *************************/

            final Button noButton = (Button) view.findViewById(R.id.button_car_wash_services_restrictions_no);
            // Mirrors the Yes handler except for the stored value, so both lead to the same
            // program-selection screen.
            noButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i("INFO", "Pressed NO...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    HashMap<String, String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    parametersMap.put("com.valvazo.Autowash.KEY_CAR_WASH_SERVICES_HAS_RESTRICTIONS", "N");
                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectProgram", "", false, parametersMap);
                }
            });


            /*******************
                VEHICLE QUESTION
             *******************/

            TextView restrictionsQuestion = (TextView) view.findViewById(R.id.text_car_wash_services_restrictions_question);

            // Inspect carwash membership color in the app's content, store these colors
            // for use with various drawable elements.
            String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // A color is applied only when the string contains "rgb", which is the form
            // getColorWithRGB is given.
            if (!sCarWashMembershipTextColor.isEmpty() && (sCarWashMembershipTextColor.indexOf("rgb") >= 0))
            {
                int membershipTextColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
                restrictionsQuestion.setTextColor(membershipTextColor);
            }

            if (!sCarWashMembershipButtonColor.isEmpty() && (sCarWashMembershipButtonColor.indexOf("rgb") >= 0))
            {
                // The button color replaces both buttons' backgrounds; without it the layout's own
                // backgrounds remain.
                int membershipButtonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);

                // Create a rounded rectangle drawable for the button.
                GradientDrawable gDrawable = new GradientDrawable();
                // An 8 dp radius converted to pixels, so corner rounding looks the same across
                // screen densities.
                gDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gDrawable.setShape(GradientDrawable.RECTANGLE);
                gDrawable.setColor(membershipButtonColor);

                // Assign the rounded rectangle drawable to each button.
                yesButton.setBackground(gDrawable);
                // Both buttons share one GradientDrawable instance, so they share its state.
                noButton.setBackground(gDrawable);
            }


            /**************
                ANIMATIONS
             **************/

            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // Each Animation is loaded once and started on several views, so views given the same
            // animation move in step.
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            ImageView restrictionsImage = (ImageView) view.findViewById(R.id.img_car_wash_services_restrictions);

            // Attach specific animations to different elements.
            appLogoImage.startAnimation(slideInTopFadeInAnimation);
            restrictionsQuestion.startAnimation(slideInLeftFadeInAnimation);
            // Same view as the restrictions image loaded above, looked up again by its id.
            restrictionsImage.startAnimation(slideInLeftFadeInAnimation);
            clickForHelp.startAnimation(slideInLeftFadeInAnimation);
            yesButton.startAnimation(slideInBottomFadeInAnimation);
            noButton.startAnimation(slideInBottomFadeInAnimation);
        }
        catch (JSONException e)
        {
            // Reached when a required content key is missing; whatever was set up before the
            // failing lookup stays in place.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO","Inside CarWashServicesRestrictionsFragment onDetach...");
        super.onDetach();
        // Clearing the context stops the dialog, Picasso and animation code from holding a
        // detached activity.
        context = null;
    }
}
