package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.utilities.AppManager;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen sets a background that is optionally blurred, the app name and slogan or a
 * replacement image, and an auto-rotating image carousel. It also shows a free reward prompt.
 */
public class HomeFragment extends Fragment implements ViewSwitcher.ViewFactory {

    Context context;

    ArrayList<Drawable> carouselDrawables = new ArrayList<Drawable>();
    ImageSwitcher carouselImages;
    TextView appName;
    TextView appSlogan;
    FrameLayout frameLayout;
    ImageView homeViewImage;
    ImageView homeViewFullScreenImage;

    /**
     * currentImageIndex is only read and written inside the UI-thread runnable, so timer ticks
     * never race on it.
     */
    int currentImageIndex = 0;
    int carouselImageCount = 0;

    Timer timer;

    /**
     * From API 23 the framework calls this overload and may also call the Activity one. Both store
     * the same reference, so running both is harmless.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside HomeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * This is the only attach callback before API 23, so the context must be captured here as
     * well.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside HomeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside HomeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside HomeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside HomeFragment onViewCreated...");

        try {
            String sViewBackgroundImageUrl;

            // getString throws if styles or viewBackgroundImageUrl is missing. That jumps to the
            // catch below and skips every label, image, carousel and reward step. The carousel
            // sizing listener after the catch still runs.
            sViewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // We need the loaded image in order to blur it, so we create an ImageView and use Picasso to get the image into it.
            // We can then blur the image once it's loaded and pass it as the FrameLayout background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            // The plan is to set the background image on this frame layout.
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_home_container);

            // Load the base image into the work image view.
            final String sBackgroundImageUrl = sViewBackgroundImageUrl;
            Picasso.with(view.getContext())
                    .load(sViewBackgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + sBackgroundImageUrl + "]");

                            // Check to see if we want the background image blurred
                            String sViewBackgroundImageBlur = "";
                            // opt calls are used here, so a missing flag reads as an empty string
                            // rather than throwing inside the callback.
                            sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            // The condition reduces to "non-empty and not Y", so only a non-empty
                            // value other than "Y" skips blurring. A missing or empty
                            // viewBackgroundImageBlur takes the blur path, just as "Y" does.
                            if (!sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y"))) {
                                // No blurring nor shrinking/scaling necessary; just show the damn image.
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                            else {
                                try {
                                    // Shrink the image, blur it, scale it and then apply the blurred image.
                                    ImageView workImage = backgroundImage;

                                    // Get the current image.
                                    BitmapDrawable workDrawable = (BitmapDrawable)workImage.getDrawable();
                                    Bitmap workBitmap = workDrawable.getBitmap();

                                    // Scale the image down.
                                    double scalePercent = 0.25;

                                    // Blurring a quarter-size copy is much cheaper than blurring
                                    // the full image. For example, 1080x1920 shrinks to 270x480,
                                    // and the casts truncate, so 1081 wide becomes 270.
                                    int workBitmapWidth = (int) (workBitmap.getWidth() * scalePercent);
                                    int workBitmapHeight = (int) (workBitmap.getHeight() * scalePercent);

                                    // Filtering is off, so the resize is nearest-neighbour. The
                                    // blur that follows smooths the result.
                                    Bitmap bitmap = Bitmap.createScaledBitmap(workBitmap, workBitmapWidth, workBitmapHeight, false);

                                    // Blur the image.
                                    bitmap = AppManager.getInstance().blurImage(bitmap);

                                    // scale the image back up.
                                    workBitmapWidth = (int) (bitmap.getWidth() * (1.0 / scalePercent));
                                    // Scaling back up by 4 restores the size only to a multiple of
                                    // 4. For example, 270x480 becomes 1080x1920, so a 1081-pixel
                                    // source comes back as 1080.
                                    workBitmapHeight = (int) (bitmap.getHeight() * (1.0 / scalePercent));

                                    bitmap = Bitmap.createScaledBitmap(bitmap, workBitmapWidth, workBitmapHeight, false);
                                    workImage.setImageBitmap(bitmap);

                                    frameLayout.setBackground(workImage.getDrawable());
                                }
                                catch (OutOfMemoryError oome) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                        }

                        @Override
                        public void onError() {
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            // Set the app name label
            String appName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");
            this.appName = (TextView)view.findViewById(R.id.text_home_app_name);
            this.appName.setText(appName);

            String appNameFont = "";
            appNameFont = AppManager.getInstance().appContent.getJSONObject("styles").optString("appNameFont");

            // Now use the font name to get the font file name
            String appNameFontFile = AppManager.getInstance().getFontFileName(appNameFont);
            // A null font file name keeps the layout's default typeface. The name is resolved
            // against the assets "fonts/" folder.
            if (appNameFontFile != null) {
                Typeface appNameTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + appNameFontFile);
                this.appName.setTypeface(appNameTypeface);
            }

            // Set the slogan label
            String slogan = AppManager.getInstance().appContent.getJSONObject("app").getString("slogan");
            this.appSlogan = (TextView)view.findViewById(R.id.text_home_app_slogan);
            this.appSlogan.setText(slogan);

            String sHomeViewImageUrl = "";
            sHomeViewImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");

            // Set the home view image
            this.homeViewImage = (ImageView)view.findViewById(R.id.img_home_view);
            homeViewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The URL must be non-empty and contain "http" somewhere. Any other value leaves the
            // default image and keeps the name and slogan bar visible.
            if (!sHomeViewImageUrl.isEmpty() && sHomeViewImageUrl.indexOf("http") >= 0) {
                Log.i("INFO","Got Home View Image URL [" + sHomeViewImageUrl + "]");

                // NO_CACHE makes Picasso neither read nor store this image in its memory cache, so
                // a changed image behind the same URL is fetched again.
                Picasso.with(view.getContext())
                        .load(sHomeViewImageUrl)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(homeViewImage);

                // Hide the app name and slogan since we have a home view image.
                final RelativeLayout appNameSloganBar = (RelativeLayout)view.findViewById(R.id.container_app_name_slogan);
                appNameSloganBar.setVisibility(View.GONE);
            }

            String sHomeViewFullScreenImageUrl = "";
            sHomeViewFullScreenImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewFullScreenImageUrl");

            // Set the home view full screen image
            this.homeViewFullScreenImage = (ImageView)view.findViewById(R.id.img_home_view_full_screen);
            homeViewFullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // A full-screen image replaces both the home image and the name and slogan bar. It
            // also suppresses the carousel further down.
            if (!sHomeViewFullScreenImageUrl.isEmpty() && sHomeViewFullScreenImageUrl.indexOf("http") >= 0) {
                Log.i("INFO","Got Home View Full Screen Image URL [" + sHomeViewFullScreenImageUrl + "]");

                Picasso.with(view.getContext())
                        .load(sHomeViewFullScreenImageUrl)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(homeViewFullScreenImage);

                // Hide the app name and slogan since we have a home view image.
                final RelativeLayout appNameSloganBar = (RelativeLayout)view.findViewById(R.id.container_app_name_slogan);
                appNameSloganBar.setVisibility(View.GONE);

                // Hide the home view image
                homeViewImage.setVisibility(View.GONE);

                // Show the full screen home view image
                homeViewFullScreenImage.setVisibility(View.VISIBLE);
            }
            else {
                // Make sure the full screen view (should not be visible by default) is hidden
                homeViewFullScreenImage.setVisibility(View.GONE);
            }

            // All the carousel images
            carouselDrawables.clear();

            this.carouselImages = (ImageSwitcher)view.findViewById(R.id.img_carousel_images);
            // The factory must be set before any setImageDrawable call, because the switcher has
            // no child views until then.
            this.carouselImages.setFactory(this);

            Animation in = AnimationUtils.loadAnimation(context,android.R.anim.slide_in_left);
            Animation out = AnimationUtils.loadAnimation(context,android.R.anim.slide_out_right);

            this.carouselImages.setInAnimation(in);
            this.carouselImages.setOutAnimation(out);

            // Only load the carousel images when the full screen home view image is hidden.
            if (homeViewFullScreenImage.getVisibility() == View.GONE) {
                String sIncludeCarouselImageBorder = "";
                sIncludeCarouselImageBorder = AppManager.getInstance().appContent.getJSONObject("styles").optString("includeCarouselImageBorder");

                Transformation transformation;

                // Only an exact "N" drops the border. Any other value, including a missing one,
                // gets a 2dp half-transparent white border. Both variants use 4dp rounded corners.
                if (sIncludeCarouselImageBorder.equals("N")) {
                    transformation = new RoundedTransformationBuilder()
                            .cornerRadiusDp(4)
                            .oval(false)
                            .build();
                }
                else {
                    transformation = new RoundedTransformationBuilder()
                            .borderColor(Color.argb(128, 255, 255, 255))
                            .borderWidthDp(2)
                            .cornerRadiusDp(4)
                            .oval(false)
                            .build();
                }

                // Get the carousel images
                JSONArray carouselImages = AppManager.getInstance().appContent.getJSONArray("carouselImages");

                // Get the count of images we have for this view
                carouselImageCount = 0;
                // The count is taken in a separate pass before any load starts. The completion
                // check needs the total before the first callback arrives.
                for (int i = 0; i < carouselImages.length(); i++) {
                    if (carouselImages.getJSONObject(i).getString("carouselId").equals("home")) {
                        carouselImageCount++;
                    }
                }

                // Pipe all our carousel images into the carousel image switcher
                for (int i = 0; i < carouselImages.length(); i++) {
                    JSONObject carouselImage = carouselImages.getJSONObject(i);
                    String carouselId = carouselImage.getString("carouselId");

                    // If this is a carousel image for this view, load it up.
                    if (carouselId.equals("home")) {
                        final String carouselImageUrl = carouselImage.getString("imageUrl");
                        final ImageView carouselImageView = new ImageView(view.getContext());
                        carouselImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        Picasso.with(view.getContext())
                                .load(carouselImageUrl)
                                .transform(transformation)
                                .into(carouselImageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        Log.i("INFO", "Loaded Carousel Image with Picasso...");
                                        // Drawables are collected in the order the loads finish,
                                        // not in JSON order. The carousel can therefore show
                                        // images in a different order than configured.
                                        checkCarouselImageLoadingCompletion(carouselImageView);
                                    }

                                    @Override
                                    public void onError() {
                                        Log.i("INFO", "Failed to Load Carousel Image with Picasso...");
                                        carouselImageCount--;
                                        checkCarouselImageLoadingCompletion(null);
                                    }
                                });
                    }
                }
            }

            // In addition to all our other FUN tasks, we display the Free Reward message when it's active on Home View
            String loyaltyMenuTitle = "Loyalty";
            String freeRewardActive = AppManager.getInstance().appContent.getJSONObject("freereward").getString("active");

            // getString throws if active is missing, which skips the dialog through the catch.
            // Only an exact "Y" shows it.
            if ("Y".equals(freeRewardActive)) {
                String freeRewardTitle = AppManager.getInstance().appContent.getJSONObject("freereward").getString("title");

                // We need to "access the fragment id and get the menu item title" for the "loyalty" fragment... damn
                JSONArray jsonMenuItems = AppManager.getInstance().menuItems;
                JSONObject jsonMenuItem;
                String fragmentId = "";
                // Every menu item is scanned and the last one with fragmentId "Loyalty" wins. If
                // none matches, the title stays "Loyalty".
                for (int i = 0; i < jsonMenuItems.length(); i++) {
                    jsonMenuItem = jsonMenuItems.optJSONObject(i);
                    fragmentId = jsonMenuItem.optString("fragmentId");

                    // If we found the Fragment id to compare with, check it up.
                    if (fragmentId.equals("Loyalty")) {
                        loyaltyMenuTitle = jsonMenuItem.optString("featureName");
                    }
                }

                // Set up the dialog message
                String freeRewardDialogTitle = "Your Free Reward Is Waiting!";
                String freeRewardDialogText = "Are you ready to redeem your " + freeRewardTitle + "?\n\n" +
                        "Just click on the \"" + loyaltyMenuTitle + "\" menu button for your instructions.";

                // Show an alert window
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                alertDialog.setTitle(freeRewardDialogTitle);
                alertDialog.setMessage(freeRewardDialogText);

                // OK Button
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
            }
        }
        catch (JSONException je) {
            Log.e("ERROR", "Exception Occurred... Message [" + je.getMessage() + "]");
        }

        // Now we need to set up the carousel image switcher's dimensions so our image renders correctly (carousel).
        // We use a ViewTreeObserver on the outer container (fragment_home_content_container) so that, once it is
        // rendered, we can obtain its bounds in order to establish a size for the image switcher (carousel) container.
        //
        // The width is the full container width or 80% of it, and the height is derived from the width
        // to keep a fixed aspect ratio.
        // Once the desired dimensions have been calculated, we can set the Image Switcher's LayoutParams
        //
        final RelativeLayout contentContainer = (RelativeLayout)view.findViewById(R.id.fragment_home_content_container);
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener (
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int imageSwitcherWidth;
                        int imageSwitcherHeight;

                        // Should the images extend the full width of the container?
                        String sFullWidthCarouselImages = AppManager.getInstance().appContent.optJSONObject("styles").optString("fullWidthCarouselImages");

                        if (sFullWidthCarouselImages.equals("Y")) {
                            imageSwitcherWidth = contentContainer.getWidth();
                        }
                        else {
                            // Any value other than "Y", including a missing one, uses 80% of the
                            // container width.
                            imageSwitcherWidth = (int) (contentContainer.getWidth() * .8);
                        }

                        // The height keeps a fixed ratio to the width of about 0.893. For example,
                        // a 1080-wide container at 80% gives 864 wide and 771 high, since 864 *
                        // 0.8928... = 771.4, truncated.
                        imageSwitcherHeight = (int) (imageSwitcherWidth * 0.8928571428571429);

                        Log.i("INFO", "Setting Image Switcher Dimensions... Width [" + imageSwitcherWidth + "], Height [" + imageSwitcherHeight + "]... Parent Width [" + contentContainer.getWidth() + "], Height [" + contentContainer.getHeight() + "]");

                        if (carouselImages != null) {
                            carouselImages.getLayoutParams().width = imageSwitcherWidth;
                            carouselImages.getLayoutParams().height = imageSwitcherHeight;
                            carouselImages.requestLayout();
                        }

                        // Only size the switcher once
                        contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    @Override
    public void onDestroyView() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside HomeFragment onDetach...");

        // Clear our timer as we no longer need it
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onDetach();

        // The context is cleared after super.onDetach() so no callback keeps the activity alive
        // through this field.
        context = null;
    }

    /**
     * The ImageSwitcher calls this factory for each child it needs. Every child fills the switcher
     * and fits the whole carousel image inside it.
     */
    @Override
    public View makeView() {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));

        return imageView;
    }

    /**
     * Each successful home carousel load lands here. The last one shows the first image and starts
     * a timer that advances every 3 seconds.
     */
    public void checkCarouselImageLoadingCompletion(ImageView carouselImageView) {
        Log.i("INFO","Checking Carousel Image Loading Completion...");

        if (carouselImageView != null) {
            carouselDrawables.add(carouselImageView.getDrawable());
        }

        // Rotation starts only when the number of collected drawables equals the home image count.
        // With zero home images no callback fires, so no timer starts.
        if (carouselImageCount > 0 && carouselDrawables.size() == carouselImageCount) {
            // Set up the first image
            updateCarouselImage();

            // Create a task
            timer = new Timer();

            TimerTask timerTask = new TimerTask() {
                // TimerTask runs on the timer's background thread. updateCarouselImage therefore
                // posts its view change to the UI thread.
                public void run() {
                    updateCarouselImage();
                }
            };

            // Fire the task (3 seconds [3000] delay, 3 seconds [3000] repeats),
            timer.schedule(timerTask, 3000, 3000);
        }
    }

    /**
     * This shows the drawable at currentImageIndex and then advances the index.
     */
    public void updateCarouselImage() {
        // After detach getActivity() is null, so ticks that fire late do nothing.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("INFO", "Update Carousel Image... Image Index [" + currentImageIndex + "]");

                    carouselImages.setImageDrawable(carouselDrawables.get(currentImageIndex));

                    // Advance the current image index
                    currentImageIndex++;

                    // If we have reached the end of the images, back up to the first
                    currentImageIndex = (currentImageIndex >= carouselImageCount) ? 0 : currentImageIndex;
                }
            });
        }
    }
}
