/*
 * Shows a screen whose continue tap hands off to YelpReviewManager, with the same optionally
 * blurred Picasso background as the web-link screen. onViewCreated loads the background inside a
 * JSONException guard. Outside that guard it sets the toolbar title and back button from the
 * fragment arguments and wires the continue message. The includeYelpReviewFilter style flag
 * decides per tap whether the manager shows its ratings prompt or its review page. The context
 * stored in onAttach and cleared in onDetach is the one passed to the manager.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.YelpReviewManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONException;

public class YelpFragment extends Fragment {
    Context context;

    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside YelpFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call this Activity overload; both overloads store the context the same way.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside YelpFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside YelpFragment onCreate...");
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        Log.i("INFO", "Inside YelpFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_yelp, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside YelpFragment onViewCreated...");

        try {
            // A missing styles object or background URL throws JSONException. Only the background
            // setup is then skipped.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_yelp_container);

            // The callback runs later on the main thread, after onViewCreated has returned, so it
            // reaches the container through the frameLayout field.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // As on the web-link screen, only a non-empty flag other than Y keeps the
                    // image plain. An empty, missing or Y flag blurs it.
                    if ( !sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y")) ) {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                    else {
                        try {
                            ImageView blurredBackgroundImage = backgroundImage;
                            Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();

                            // Blur a quarter-size copy, then scale it back up
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            // For example, 800×450 shrinks to 200×112, because 112.5 truncates,
                            // and is scaled back to 800×448.
                            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4, bitmap.getHeight() * 4, false);

                            blurredBackgroundImage.setImageBitmap(bitmap);

                            frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                        } catch ( OutOfMemoryError exception ) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });
        }
        catch ( JSONException exception ) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }

            // This setup sits after the catch, so the title, back button and continue tap are
            // still wired even when the background configuration is missing.
            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_yelp_title);
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            ImageView backButton = (ImageView) view.findViewById(R.id.img_yelp_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");

                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // A missing INCLUDE_BACK_BUTTON argument reads as false and hides the button.
            backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            // One manager is created per view and reused by every continue tap. It receives the
            // context stored by onAttach.
            final YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);

            TextView continueMessage = (TextView) view.findViewById(R.id.text_yelp_continue_message);
            continueMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Tapped on Yelp Continue Button!");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // The null check keeps a missing styles object from throwing. In that case, as
                    // when styles lacks the key, the Y test fails and the review page opens
                    // directly.
                    if ( AppManager.getInstance().appContent.optJSONObject("styles") != null && AppManager.getInstance().appContent.optJSONObject("styles").optString("includeYelpReviewFilter").equals("Y") ) {
                        yelpReviewManager.displayYelpRatingsPrompt();
                    }
                    else {
                        yelpReviewManager.displayYelpReviewPage();
                    }
                }
            });
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside YelpFragment onDetach...");
        super.onDetach();
        // Dropping the reference means the fragment no longer holds the activity once detached.
        context = null;
    }
}
