/*
 * Builds the home dashboard screen, mostly from the JSON app content and menu list held by
 * AppManager. It shows a background image (blurred unless turned off), an optional logo, and a
 * welcome line using the first name from shared preferences. It also shows a wallet balance tile,
 * a configurable right-hand summary tile, a two-column grid of quick-link images, and an optional
 * free-reward dialog, then starts the entry animations. Every tap casts the host activity to
 * TabsActivity, calls highlightSelectedTab, then calls displayFragment. The context field is set
 * by either onAttach overload and cleared in onDetach, and onViewCreated relies on it to build
 * views, the dialog and the animations.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every click handler casts getActivity() to TabsActivity, so this fragment has to be hosted by
 * that activity or a tap throws ClassCastException.
 */
public class HomeDashboardFragment extends Fragment {

    /**
     * Assigned in onAttachToContext and set to null in onDetach; onViewCreated uses it to build
     * the quick-link views, the alert dialog and the animations.
     */
    Context context;

    FrameLayout frameLayout;

    /**
     * Filled from the menu items flagged as quick links. It is cleared at the start of each fill,
     * so a recreated view does not add the same items again.
     */
    ArrayList<MenuItem> quickLinkMenuItems = new ArrayList<>();


    public HomeDashboardFragment() {
        // Required empty public constructor
    }

    /**
     * Newer platforms call this overload and older ones call the Activity overload, so both
     * forward to one helper and the field is set on every API level.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside HomeDashboardFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /*
     * Deprecated in API 23 but still necessary for pre-Marshmallow.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside HomeDashboardFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    /*
     * Called when the fragment attaches to the context.
     */
    private void onAttachToContext(Context context) {

        this.context = context;
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside HomeDashboardFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside HomeDashboardFragment onCreateView...");

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_home_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside HomeDashboardFragment onViewCreated...");

        // Used only to read the stored first name for the welcome line.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Load the background image

        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        final ImageView backgroundImage = new ImageView(view.getContext());

        // The loaded background is not shown in backgroundImage. That ImageView only receives the
        // bitmap, and its drawable is then set as this container's background.
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_home_dashboard_container);

        // An empty URL becomes null because Picasso rejects an empty path string with
        // IllegalArgumentException, whereas a null path is accepted as a request with no image.
        Picasso.with(view.getContext()).load(backgroundImageUrl.isEmpty() ? null : backgroundImageUrl).into(backgroundImage, new Callback() {

            @Override
            public void onSuccess() {

                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                // The blur setting is read when the image finishes loading, not when the view is
                // built.
                String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                // Blurring happens when the flag is missing or empty, or is exactly "Y". Any other
                // value, such as "N" or "y", uses the image as it is.
                if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {

                    // Blur the image on a quarter-size copy, then scale it back up

                    try {
                        BitmapDrawable drawable = (BitmapDrawable) backgroundImage.getDrawable();
                        Bitmap bitmap = drawable.getBitmap();
                        // The blur runs on a quarter-size copy, which is cheaper and widens the
                        // blur once scaled back up. For example, 1080x1920 becomes 270x480 and
                        // returns to 1080x1920. Casting to int truncates, so a width of 1081
                        // becomes 270 and then 1080, and the result can be up to 3 pixels smaller
                        // per side.
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                        bitmap = AppManager.getInstance().blurImage(bitmap);
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);
                        backgroundImage.setImageBitmap(bitmap);

                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                    catch (OutOfMemoryError exception) {

                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");

                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                else {

                    // Simply set the background

                    frameLayout.setBackground(backgroundImage.getDrawable());
                }
            }

            @Override
            public void onError() {

                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }

        });

        // The logo is loaded only when the URL is non-empty and contains "http" somewhere.
        // Otherwise the ImageView keeps what the layout defines.
        String sHomeViewImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");

        ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_home_view_logo);

        appLogoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if (!sHomeViewImageUrl.isEmpty()) {

            if (sHomeViewImageUrl.indexOf("http") >= 0) {

                Log.i("INFO", "Got Home View Image URL [" + sHomeViewImageUrl + "]");

                Picasso.with(view.getContext()).load(sHomeViewImageUrl).into(appLogoImage);
            }
        }

        TextView welcomeMessage = (TextView) view.findViewById(R.id.text_home_welcome);

        // With the empty default the text is "Welcome!"; with a stored name it becomes "Welcome, "
        // plus the name plus "!".
        String sFirstName = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_FIRST_NAME", "");

        String sWelcomeMessage;

        if (sFirstName.isEmpty()) {
            sWelcomeMessage = "Welcome!";
        }
        else {
            sWelcomeMessage = "Welcome, " + sFirstName + "!";
        }

        welcomeMessage.setText(sWelcomeMessage);

        // Symbol and amount are joined with no separator, so "$" and "12.50" give "$12.50".
        // Missing keys contribute "", and the "app" and "balance" objects must exist.
        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        String sWalletBalance = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");

        TextView walletBalance = (TextView) view.findViewById(R.id.text_wallet_balance);

        walletBalance.setText(sCurrencySymbol + sWalletBalance);

        LinearLayout containerWalletSummary = (LinearLayout) view.findViewById(R.id.container_wallet_summary);

        // A wallet tap always highlights the "balance" tab and opens the "Balance" fragment with
        // that title; the IDs are fixed here rather than read from content.
        containerWalletSummary.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                Log.i("INFO", "Clicked Wallet Summary");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                String sFeatureNameLeft = "Balance";
                String sFragmentId = "Balance";

                ((TabsActivity) getActivity()).highlightSelectedTab("balance");
                ((TabsActivity) getActivity()).displayFragment(sFragmentId, sFeatureNameLeft, false, null);
            }
        });

        // The tile's menu ID defaults to "loyaltypoints", and a non-empty styles value replaces
        // it. The ID picks which tab is highlighted on tap.
        String sHomeSummaryRightMenuId = "loyaltypoints";

        if (!AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightMenuId").isEmpty()) {

            sHomeSummaryRightMenuId = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightMenuId");
        }

        // The loyalty balance is always read first, so the "loyaltypoints" object must exist even
        // when the tile shows referrals. Only the exact ID "referralcode" switches the number to
        // referralCount.
        String sSummaryRightTotal = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");

        if (sHomeSummaryRightMenuId.equals("referralcode")) {

            sSummaryRightTotal = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCount");
        }

        TextView summaryRightTotal = (TextView) view.findViewById(R.id.text_summary_right_total);

        summaryRightTotal.setText(sSummaryRightTotal);

        // An empty or missing description falls back to "Reward Points" whatever the tile shows.
        String sSummaryRightDescription = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightDescription");

        if (sSummaryRightDescription.isEmpty()) {

            sSummaryRightDescription = "Reward Points";
        }

        TextView summaryRightDescription = (TextView) view.findViewById(R.id.text_summary_right_description);

        summaryRightDescription.setText(sSummaryRightDescription);

        LinearLayout containerSummaryRight = (LinearLayout) view.findViewById(R.id.container_summary_right);

        // The menu ID variable is reassigned above, so the anonymous listener needs this final
        // copy. The value is fixed when the view is built.
        final String finalSummaryRightMenuId = sHomeSummaryRightMenuId;

        containerSummaryRight.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                Log.i("INFO", "Clicked Summary Right");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The fragment ID and title are read from appContent when the tap happens, each
                // falling back to the loyalty defaults when empty. Changes to appContent after the
                // view is built therefore apply here, but not to the highlighted tab.
                String sHomeSummaryRightFragmentId = "LoyaltyPoints";

                if (!AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightFragmentId").isEmpty()) {

                    sHomeSummaryRightFragmentId = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightFragmentId");
                }

                String sHomeSummaryRightMenuTitle = "Loyalty Points";

                if (!AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightMenuTitle").isEmpty()) {

                    sHomeSummaryRightMenuTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightMenuTitle");
                }

                ((TabsActivity) getActivity()).highlightSelectedTab(finalSummaryRightMenuId);
                ((TabsActivity) getActivity()).displayFragment(sHomeSummaryRightFragmentId, sHomeSummaryRightMenuTitle, false, null);
            }
        });

        quickLinkMenuItems.clear();

        // Each entry is expected to be a JSON object. A non-object entry makes optJSONObject
        // return null and the next line throws.
        JSONArray jsonMenuItems = AppManager.getInstance().menuItems;

        for (int menuItemIndex = 0; menuItemIndex < jsonMenuItems.length();  menuItemIndex++) {

            JSONObject jsonMenuItem = jsonMenuItems.optJSONObject(menuItemIndex);

            String sQuickLink = jsonMenuItem.optString("quickLink");

            // Only an exact "Y" marks a quick link, and the kept items stay in menu order.
            if (sQuickLink.equals("Y")) {

                // optString returns "" for missing keys, so every MenuItem field is non-null and
                // the isEmpty checks below need no null test.
                quickLinkMenuItems.add(new MenuItem(jsonMenuItem.optString("id"), jsonMenuItem.optString("quickLinkName"), jsonMenuItem.optString("featureName"), jsonMenuItem.optString("quickLinkImageUrl"), jsonMenuItem.optString("fragmentId")));
            }
        }

        LinearLayout quickLinksContainer = (LinearLayout) view.findViewById(R.id.container_quick_links);

        // Clears old rows so that building the view again does not add the grid a second time.
        quickLinksContainer.removeAllViews();

        // Loop through the quick links and create a row for each pair

        for (int menuItemIndex = 0; menuItemIndex < quickLinkMenuItems.size(); menuItemIndex++) {

            // Each pass builds one row from two items, because the index is also advanced inside
            // the loop. With 5 items the rows are (0,1), (2,3) and (4 with a filler).
            final MenuItem menuItemLeft = quickLinkMenuItems.get(menuItemIndex);

            // Create table row

            LinearLayout quickLinksRow = new LinearLayout(context);
            quickLinksRow.setOrientation(LinearLayout.HORIZONTAL);

            // The row spans the container width, and an 18dp bottom margin separates it from the
            // next row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);

            int bottomPaddingPixels = AppManager.getInstance().getPixelValueFromDpValue(18);

            layoutParams.setMargins(0, 0, 0, bottomPaddingPixels);
            quickLinksRow.setLayoutParams(layoutParams);

            // Create left-positioned quick link image

            ImageView imageViewLeftQuickLink = new ImageView(context);
            imageViewLeftQuickLink.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Zero width with weight 1 lets the left and right cells share the row equally.
            // adjustViewBounds lets the height follow the image aspect ratio.
            imageViewLeftQuickLink.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            imageViewLeftQuickLink.setAdjustViewBounds(true);

            // Same empty-to-null conversion as for the background, so an item with no image URL
            // leaves the cell empty instead of throwing.
            Picasso.with(context).load(menuItemLeft.getImageUrl().isEmpty() ? null : menuItemLeft.getImageUrl()).into(imageViewLeftQuickLink);

            imageViewLeftQuickLink.setClickable(true);

            // The listener captures this item, so each cell opens its own fragment and highlights
            // its own menu ID.
            imageViewLeftQuickLink.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    Log.i("INFO", "Selected Quick Link ID [" + menuItemLeft.getId() + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    String sMenuItemId = menuItemLeft.getId();
                    String sFragmentId = menuItemLeft.getFragmentId();
                    String sFeatureName = menuItemLeft.getFeatureName();

                    ((TabsActivity) getActivity()).highlightSelectedTab(sMenuItemId);
                    ((TabsActivity) getActivity()).displayFragment(sFragmentId, sFeatureName, false, null);
                }
            });

            quickLinksRow.addView(imageViewLeftQuickLink);

            // Add a space view

            View spacerView = new View(context);
            // A fixed 18dp gap with weight 0, so only the two image cells share the leftover
            // width.
            int spacerWidthPixels = AppManager.getInstance().getPixelValueFromDpValue(18);
            spacerView.setLayoutParams(new LinearLayout.LayoutParams(spacerWidthPixels, LinearLayout.LayoutParams.MATCH_PARENT, 0));
            spacerView.setBackgroundColor(Color.TRANSPARENT);
            quickLinksRow.addView(spacerView);

            // Next get the right menu item if present

            menuItemIndex++;

            // When the quick-link count is odd, the last row has no right item.
            if (menuItemIndex < quickLinkMenuItems.size()) {

                final MenuItem menuItemRight = quickLinkMenuItems.get(menuItemIndex);

                // Create right-positioned quick link image

                ImageView imageViewRightQuickLink = new ImageView(context);
                imageViewRightQuickLink.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageViewRightQuickLink.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                imageViewRightQuickLink.setAdjustViewBounds(true);

                Picasso.with(context).load(menuItemRight.getImageUrl().isEmpty() ? null : menuItemRight.getImageUrl()).into(imageViewRightQuickLink);

                imageViewRightQuickLink.setClickable(true);

                imageViewRightQuickLink.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        Log.i("INFO", "Selected Quick Link ID [" + menuItemRight.getId() + "]");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        String sMenuItemId = menuItemRight.getId();
                        String sFragmentId = menuItemRight.getFragmentId();
                        String sFeatureName = menuItemRight.getFeatureName();

                        ((TabsActivity) getActivity()).highlightSelectedTab(sMenuItemId);
                        ((TabsActivity) getActivity()).displayFragment(sFragmentId, sFeatureName, false, null);
                    }
                });

                quickLinksRow.addView(imageViewRightQuickLink);
            }
            else {

                // There is no menu item on the right, so simply add a filler

                View fillerView = new View(context);
                // The filler has the same weight as an image cell, which keeps a lone last image
                // at half width instead of stretching across the row.
                fillerView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                fillerView.setBackgroundColor(Color.TRANSPARENT);
                quickLinksRow.addView(fillerView);
            }

            // Add the table row

            quickLinksContainer.addView(quickLinksRow);
        }

        // Check to see if the free reward alert should be displayed

        String freeRewardActive = AppManager.getInstance().appContent.optJSONObject("freereward").optString("active");

        // The dialog appears every time the view is created while the flag is "Y", and the
        // "freereward" object must exist. The comparison is written with the literal first.
        if ("Y".equals(freeRewardActive)) {

            String freeRewardTitle = AppManager.getInstance().appContent.optJSONObject("freereward").optString("title");

            // This title is only for the message text. It defaults to "Loyalty" when no menu item
            // has that fragment ID.
            String loyaltyMenuItemTitle = "Loyalty";

            // The loop does not stop at a match, so if several items use the "Loyalty" fragment
            // ID, the last one's featureName is used.
            for (int menuItemIndex = 0; menuItemIndex < jsonMenuItems.length(); menuItemIndex++) {

                JSONObject menuItem = jsonMenuItems.optJSONObject(menuItemIndex);

                if (menuItem.optString("fragmentId").equals("Loyalty")) {

                    loyaltyMenuItemTitle = menuItem.optString("featureName");
                }
            }

            // Built with the attached context, so this runs only while the fragment is attached.
            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

            alertDialog.setTitle("Your Free Reward Is Waiting!");

            alertDialog.setMessage("Are you ready to redeem your " + freeRewardTitle + "?\n\nJust click on the \"" + loyaltyMenuItemTitle + "\" menu button for your instructions.");

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // The single neutral button just closes the dialog and leads nowhere.
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }

        // Handle animations

        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // This one Animation instance is started on both the welcome text and the summary
        // container, so the two slide in together.
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        LinearLayout summaryContainer = (LinearLayout) view.findViewById(R.id.container_summary);

        appLogoImage.startAnimation(slideInTopFadeInAnimation);
        welcomeMessage.startAnimation(slideInLeftFadeInAnimation);
        summaryContainer.startAnimation(slideInLeftFadeInAnimation);
        quickLinksContainer.startAnimation(slideInBottomFadeInAnimation);
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside HomeDashboardFragment onDetach...");

        // Clearing the field releases the activity reference once the fragment is detached.
        super.onDetach();

        context = null;
    }

    /**
     * Holds the strings taken from one quick-link menu entry; its fields are set once in the
     * constructor and only read afterwards. It is an inner, non-static class, so each instance
     * keeps a reference to its fragment.
     */
    public class MenuItem {

        private String id;
        private String quickLinkName;
        private String featureName;
        private String imageUrl;
        private String fragmentId;

        public MenuItem(String id, String quickLinkName, String featureName, String imageUrl, String fragmentId) {

            Log.i("INFO", "Creating Menu Item... ID [" + id + "], Quick Link Name [" + quickLinkName + "], Feature Name [" + featureName + "], Image URL [" + imageUrl + "], Fragment ID [" + fragmentId + "]");

            this.id = id;
            this.quickLinkName = quickLinkName;
            this.featureName = featureName;
            this.imageUrl = imageUrl;
            this.fragmentId = fragmentId;
        }

        public String getId() {

            return id;
        }

        public String getQuickLinkName() {

            return quickLinkName;
        }

        public String getFeatureName() {

            return featureName;
        }

        public String getImageUrl() {

            return imageUrl;
        }

        public String getFragmentId() {

            return fragmentId;
        }
    }
}
