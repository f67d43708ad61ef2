/*
 * Shows a fleet car wash screen that asks whether the vehicle has restrictions, styles it from the
 * JSON content held by AppManager, and passes the answer to the program selection screen. The
 * attach callbacks keep the host Context in a field, and onDetach clears it. onViewCreated, which
 * runs after onCreateView inflates the layout, does all the work: it loads a background (blurred
 * or plain), a logo and a restrictions image with Picasso, wires a help label and the YES and NO
 * buttons, applies optional colors and starts the entry animations. Each button puts a Y or N flag
 * into the parameters map from the fragment arguments and asks the TabsActivity host to show the
 * CarWashFleetSelectProgram fragment.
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

/**
 * The button handlers assume two things: the fragment arguments hold a HashMap under
 * BUNDLE_PARAMETERS_MAP, and the host is a TabsActivity, since they cast to both.
 */
public class CarWashFleetRestrictionsFragment extends Fragment {
    //**************************************************************************
    // Local Members
    //**************************************************************************
    Context context;
    /**
     * Kept as a field so the Picasso success callback can set the background on the container
     * found in onViewCreated, because that callback runs after onViewCreated has returned.
     */
    FrameLayout frameLayout;

    /**
     * Whichever onAttach overload the platform calls, the context ends up stored through
     * onAttachToContext, so the rest of the fragment sees the same field either way.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    /**
     * This is the only place the context field is set. The logo load, the help dialog and the
     * animation loading all read it, so they need the fragment to be attached.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //**************************************************************************
        // Inflate the layout for this fragment
        //**************************************************************************
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onCreateView...");
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_fleet_restrictions, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onViewCreated...");

        try {
            //**********************************************************************
            // Lookup the Background Image given the Image URL and apply it to the
            // Frame Layout Background
            //**********************************************************************
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout. It only serves as Picasso's target, so
            // the loaded bitmap can be read back and used as the frame's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            // The frame is looked up before the Picasso request starts, so the field is already
            // set when the success callback uses it.
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_restrictions_container);
            // The load is asynchronous. onSuccess runs later, when the target ImageView holds a
            // BitmapDrawable whose bitmap is then blurred or used as is. If the load fails,
            // onError only logs, and the frame keeps the background its layout gives it.
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage,
                            new Callback() {
                                @Override
                                public void onSuccess() {
                                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                                    // The blur flag is read again from the styles object at
                                    // callback time, and becomes an empty string when the key is
                                    // absent.
                                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                                    // Blurs when the flag is missing or exactly "Y". Any other
                                    // value, such as "N" or a lowercase "y", shows the image
                                    // unblurred.
                                    if(sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                                        // Scaling trace: a 1000 by 800 bitmap shrinks to 250 by
                                        // 200 and is blurred, then the result's size is multiplied
                                        // by four. If blurImage keeps the size, that gives 1000 by
                                        // 800 again. A 1001 width, however, truncates to 250
                                        // through the int cast and comes back as 1000.
                                        try {
                                            //***********************************************************
                                            // The Image has been loaded from the server and must be
                                            // Blurred based on the view Background Image Blur Flag
                                            //***********************************************************
                                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                                            // Resize the bitmap to 25% in order to blur the image faster
                                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);

                                            // Blur the image
                                            bitmap = AppManager.getInstance().blurImage(bitmap);

                                            // Scale the image back to original size
                                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);

                                            // Update the Bitmap used by the Image View
                                            backgroundImage.setImageBitmap(bitmap);
                                            // getDrawable is read after setImageBitmap, so it
                                            // returns the blurred drawable, and that is what the
                                            // frame shows.
                                            frameLayout.setBackground(backgroundImage.getDrawable());
                                        } catch (OutOfMemoryError e) {
                                            // When memory runs out before setImageBitmap is
                                            // reached, the ImageView still holds Picasso's
                                            // original bitmap, so that unblurred image becomes the
                                            // background instead.
                                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                                            // Just Display the Background Image without Blur
                                            frameLayout.setBackground(backgroundImage.getDrawable());
                                        }
                                    }
                                    else {
                                        //*******************************************
                                        // Just Display the Background image
                                        //*******************************************
                                        frameLayout.setBackground(backgroundImage.getDrawable());
                                    }
                                }

                                @Override
                                public void onError() {
                                    // No background is set on failure; the screen still works with
                                    // the layout's default.
                                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                                }
                            }
                    );

            //**********************************************************************
            // Initialize and Display the Car Wash App Logo Image
            //**********************************************************************
            String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").optString("carWashLogoImageUrl", null);
            ImageView appLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_fleet_app_logo);
            // This load uses the stored context field rather than the view's context, so it
            // depends on onAttach having run.
            Picasso.with(context)
                    .load(sAppLogoImageUrl)
                    .into(appLogoImage);

            //**********************************************************************
            // Get the URL of the Car Wash Restrictions Image and display it
            //**********************************************************************
            String sCarWashRestrictionsImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashRestrictionsImageUrl");
            // The restrictions image loads only when the URL is non-empty and contains http
            // somewhere in it. Otherwise the ImageView keeps what the layout gives it, yet it is
            // still animated further down.
            if(!sCarWashRestrictionsImageUrl.isEmpty() && sCarWashRestrictionsImageUrl.indexOf("http") >= 0) {
                Log.i("INFO", "Got Car Wash Restrictions Image URL [" + sCarWashRestrictionsImageUrl + "]");
                ImageView carWashRestrictionsImage = (ImageView) view.findViewById(R.id.img_car_wash_fleet_restrictions);
                carWashRestrictionsImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // NO_CACHE makes Picasso skip its memory cache for this request, so a changed
                // image at the same URL is fetched again rather than served from memory.
                Picasso.with(view.getContext())
                        .load(sCarWashRestrictionsImageUrl)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(carWashRestrictionsImage);
            }

            //**********************************************************************
            // Initialize and Initialize the Click For Help Label
            //**********************************************************************
            TextView clickForHelp = (TextView)view.findViewById(R.id.text_car_wash_fleet_restrictions_help);
            // The help dialog uses fixed text and a drawable resource; nothing from the JSON
            // content reaches it.
            clickForHelp.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i("INFO", "Pressed CLICK FOR HELP...");

                            //**********************************************************************
                            // Show a Ruler Image and Alert with Message on how to use it
                            //**********************************************************************
                            ImageView rulerImage = new ImageView(AppManager.getInstance());
                            rulerImage.setImageResource(R.drawable.ruler_6_inches);

                            // The builder takes the stored context field. A dialog needs an
                            // activity context for its window, which the attached host provides.
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Vehicle Accessories Warning");
                            alertDialog.setMessage("Anything that exceeds 6 inches beyond the main body of the vehicle, " +
                                    "including taller rear spoilers, are at risk.\n\n" +
                                    "When in doubt, leave it out, otherwise you may be liable for damage to our wash equipment caused by vehicle accessories.");
                            // The ruler image is shown as the dialog's custom view alongside the
                            // warning message.
                            alertDialog.setView(rulerImage);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The neutral OK button only dismisses the dialog; it records
                                    // no answer.
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    }
            );

            //**********************************************************************
            // Initialize the YES Button
            //**********************************************************************
            final Button yesButton = (Button)view.findViewById(R.id.button_car_wash_fleet_restrictions_yes);
            // Both answer handlers play the click sound themselves through playSoundEffect before
            // moving on.
            yesButton.setOnClickListener(
                new Button.OnClickListener(){
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed YES...");

                        //********************************************
                        // Generate a Button Click Sound
                        //********************************************
                        view.playSoundEffect(SoundEffectConstants.CLICK); // Play short "click" sound

                        //**************************************************************************************************
                        // Set the Restrictions parameter to Y b/c the array list provided on the Select Program screen
                        // will be based on the setting, then display the next screen in the flow: Select a Wash Program
                        //**************************************************************************************************
                        HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        // The flag is written into the map taken from the arguments, and that same
                        // map is then passed to displayFragment. This forwards every earlier flow
                        // parameter along with the new restrictions flag.
                        parametersMap.put("com.valvazo.Autowash.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS", "Y");
                        ((TabsActivity)getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parametersMap);
                    }
                }
            );

            //**********************************************************************
            // Initialize the NO Button
            //**********************************************************************
            final Button noButton = (Button)view.findViewById(R.id.button_car_wash_fleet_restrictions_no);
            noButton.setOnClickListener(
                new Button.OnClickListener(){
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed NO...");

                        //********************************************
                        // Generate a Button Click Sound
                        //********************************************
                        view.playSoundEffect(SoundEffectConstants.CLICK); // Play short "click" sound

                        //**************************************************************************************************
                        // Set the Restrictions parameter to N b/c the array list provided on the Select Program screen
                        // will be based on the setting, then display the next screen in the flow: Select a Wash Program
                        //**************************************************************************************************
                        HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        // N is the only difference from the YES handler. Because put overwrites
                        // the key, the map always carries a single restrictions value.
                        parametersMap.put("com.valvazo.Autowash.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS", "N");
                        ((TabsActivity)getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parametersMap);
                    }
                }
            );

            //**********************************************************************
            // Initialize Text and Button Colors if they are provided in the JSON Styles
            //**********************************************************************
            TextView restrictionsQuestion = (TextView)view.findViewById(R.id.text_car_wash_fleet_restrictions_question);

            // These keys are read from the styles object that was already fetched, so
            // optJSONObject returns it here. Missing keys become empty strings, and those skip the
            // color changes below.
            String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // A color is applied only when the string contains rgb. getColorWithRGB then turns it
            // into the int color for the question text.
            if(!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
                int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
                restrictionsQuestion.setTextColor(textColor);
            }

            // One GradientDrawable, with an 8 dp corner radius converted to pixels, becomes the
            // background of both buttons. The layout's button background is replaced only when a
            // button color is configured.
            if(!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonColor);
                yesButton.setBackground(gradientDrawable);
                noButton.setBackground(gradientDrawable);
            }

            //**********************************************************************
            //  Create Animations for the Page Elements
            //**********************************************************************
            // load the animations from the xml:
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // The animations load through the stored context field, so this step also needs the
            // fragment to be attached.
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // The view is looked up again because the earlier reference exists only inside the if
            // block. It is the same view by id, so it animates even when no restrictions URL was
            // loaded.
            ImageView restrictionsImage = (ImageView)view.findViewById(R.id.img_car_wash_fleet_restrictions);

            //**********************************************************************
            // Set the Animations for the Page Elements
            //**********************************************************************
            appLogoImage.startAnimation(slideInTopFadeInAnimation);
            // The question, restrictions image and help label start the same left-slide Animation
            // object, and both buttons share the bottom one, so each group moves in step.
            restrictionsQuestion.startAnimation(slideInLeftFadeInAnimation);
            restrictionsImage.startAnimation(slideInLeftFadeInAnimation);
            clickForHelp.startAnimation(slideInLeftFadeInAnimation);
            yesButton.startAnimation(slideInBottomFadeInAnimation);
            noButton.startAnimation(slideInBottomFadeInAnimation);
        } catch (JSONException e) {
            // Reaching here means a required object was missing: styles or carwashfleet, both
            // read with getJSONObject. Every
            // later step is then skipped, including the YES/NO listeners, colors and animations.
            // Optional keys use opt* so they fall back to empty strings instead of throwing.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onDetach...");
        super.onDetach();

        // Clearing the field releases the fragment's reference to the host Context; any code that
        // reads it must run while the fragment is attached.
        context = null;
    }
}
