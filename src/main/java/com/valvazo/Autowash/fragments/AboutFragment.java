/*
 * Displays the About page inside TabsActivity. It fills the page from the "about" and "styles"
 * sections of the AppManager content JSON, plus the title and back-button flag passed as fragment
 * arguments. The host context is captured on attach and cleared on detach. onViewCreated starts an
 * asynchronous Picasso load of the background into an ImageView that is never added to the layout.
 * When the load succeeds, the callback optionally blurs the bitmap and uses the resulting drawable
 * as the container background. The back button returns to the More fragment through the host
 * activity.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONException;

public class AboutFragment extends Fragment {

    Context context;

    FrameLayout frameLayout;


    public AboutFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside AboutFragment onAttach(Context)...");
        onAttachToContext(context);
    }


    /**
     * Older platforms call only this Activity overload. Both overloads funnel into
     * onAttachToContext, so context is set whichever one runs.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside AboutFragment onAttach(Activity)...");
        onAttachToContext(context);
    }


    private void onAttachToContext(Context context) {
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside AboutFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i("INFO", "Inside AboutFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AboutFragment onViewCreated...");

        // getJSONObject and getString throw when a key is missing, and the catch below then skips
        // every remaining step. So a missing background URL also leaves the title, back button and
        // about content unset.
        try {
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // This is an off-screen holder that Picasso loads into. Only its drawable is used
            // afterwards.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_about_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur is the default: an empty value (a missing key) or "Y" blurs the image,
                    // and any other value uses it as is.
                    if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                        try {
                            ImageView blurredBackgroundImage = backgroundImage;
                            final Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();
                            // The blur runs on a quarter-size copy, one sixteenth of the pixels.
                            // For example, a 1000x800 bitmap becomes 250x200 and is passed to
                            // blurImage. The result is then scaled by 4, so a same-size result
                            // comes back as 1000x800. Sides not divisible by 4 lose up to 3 pixels
                            // to int truncation.
                            Bitmap smallerBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);

                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(smallerBitmap);

                            Bitmap largerBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * 4.0), (int) (blurredBitmap.getHeight() * 4.0), false);

                            blurredBackgroundImage.setImageBitmap(largerBitmap);

                            frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError e) {
                            // If the scaled copies cannot be allocated, the container falls back
                            // to the unblurred loaded image.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                // On failure only a log line is written, and the container keeps the background
                // from its layout.
                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_about_title);
            // The caller supplies MENU_ITEM_TITLE and INCLUDE_BACK_BUTTON in the arguments. A
            // missing boolean reads as false, which hides the back button.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            ImageView backButton = (ImageView) view.findViewById(R.id.img_about_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(AudioManager.FX_KEY_CLICK);

                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });
            backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);


            String sAboutImageUrl = AppManager.getInstance().appContent.getJSONObject("about").getString("imageUrl");

            ImageView aboutImage = (ImageView) view.findViewById(R.id.img_about_image);
            // Uses the context stored on attach. It is cleared only in onDetach, so it is set
            // while this view is being built.
            Picasso.with(context).load(sAboutImageUrl).into(aboutImage);


            String sAboutTitle = AppManager.getInstance().appContent.getJSONObject("about").getString("title");

            TextView aboutTitle = (TextView) view.findViewById(R.id.text_about_title);
            aboutTitle.setText(sAboutTitle);

            String sAboutBody = AppManager.getInstance().appContent.getJSONObject("about").getString("body");

            TextView aboutBody = (TextView) view.findViewById(R.id.text_about_body);
            aboutBody.setText(sAboutBody);
        }
        catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside AboutFragment onDetach...");
        super.onDetach();
        // The reference is dropped so the fragment no longer holds the activity after detaching.
        context = null;
    }

}
