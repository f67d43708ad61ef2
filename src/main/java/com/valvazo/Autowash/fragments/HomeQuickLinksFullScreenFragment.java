/*
 * Builds a home screen from the shared app configuration in AppManager. It sets a downloaded
 * background that is blurred by default, the app name and slogan with an optional asset font, and
 * optional header or full-screen images. It also adds a list of menu items flagged as quick links,
 * a MORE button and, when a free reward is active, an alert. All of this runs in onViewCreated,
 * which needs the context stored by onAttach. Quick links are parsed into MenuItem objects and
 * drawn by MenuItemArrayAdapter. On a click they are handed to TabsActivity, which highlights a
 * tab and shows the chosen fragment.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeQuickLinksFullScreenFragment extends Fragment {

    /**
     * Host context captured on attach and cleared on detach. The asset font, the list adapter and
     * the reward dialog all read it, so those steps need the fragment to be attached.
     */
    Context context;
    /**
     * Root container whose background is set inside the Picasso callback, which may run after
     * onViewCreated has returned.
     */
    FrameLayout frameLayout;
    TextView appName;
    TextView appSlogan;
    ImageView homeViewImage;
    ImageView homeViewFullScreenImage;
    /**
     * Shared by the adapter and the click listener, so a row's position indexes straight into this
     * list. It is cleared before each rebuild so that recreating the view does not duplicate
     * entries.
     */
    ArrayList<MenuItem> quickLinkMenuItems = new ArrayList<MenuItem>();

    public HomeQuickLinksFullScreenFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onAttach(Context)...");

        // Both attach overloads route here, so the context is captured whichever one the platform
        // calls.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onAttach(Activity)...");

        onAttachToContext(context);
    }


    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onCreateView...");

        // Inflated without attaching to the container, because the fragment framework adds the
        // view itself. All wiring happens later in onViewCreated.
        return inflater.inflate(R.layout.fragment_home_quick_links_full_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onViewCreated...");

        // A missing required key read with getJSONObject or getString throws JSONException and
        // skips every later step. For example, a missing appName leaves the quick-link list, the
        // MORE button and the reward check unset.
        try {

            // Set view background image using Picasso library
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // Offscreen ImageView used only as a Picasso target. It is never added to the layout;
            // its drawable is copied onto the container's background in the callback.
            ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_home_quick_links_full_screen_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur is the default: an empty or missing flag blurs, "Y" blurs, and any
                    // other value such as "N" uses the downloaded image unchanged.
                    if(sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                        try {
                            ImageView blurredBackgroundImage = backgroundImage;
                            Bitmap bitmap = ((BitmapDrawable)blurredBackgroundImage.getDrawable()).getBitmap();
                            // The blur runs on a quarter-size copy, which is then scaled back up
                            // by 4. A 1080x1920 image becomes 270x480 and returns to 1080x1920,
                            // while a width of 1081 truncates to 270 and comes back as 1080.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 0.25), (int)(bitmap.getHeight() * 0.25), false);
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * (1/0.25)), (int)(bitmap.getHeight() * (1/0.25)), false);

                            // The blurred bitmap replaces the offscreen view's drawable, so the
                            // getDrawable call below hands the blurred version to the container.
                            blurredBackgroundImage.setImageBitmap(bitmap);

                            frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError exception) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                            // If scaling or blurring runs out of memory, the unblurred download is
                            // used so the screen still gets a background.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    // On failure the container keeps whatever background the layout defines.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // This local String shadows the appName field, so the TextView field is reached
            // through this.appName below.
            String appName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");
            this.appName = (TextView) view.findViewById(R.id.text_home_app_name);
            this.appName.setText(appName);

            String appNameFont = AppManager.getInstance().appContent.getJSONObject("styles").optString("appNameFont");
            String appNameFontFile = AppManager.getInstance().getFontFileName(appNameFont);
            // A null file name from getFontFileName keeps the default typeface. Otherwise the
            // named file is loaded from the assets fonts folder.
            if(appNameFontFile != null) {
                Typeface appNameTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + appNameFontFile);
                this.appName.setTypeface(appNameTypeface);
            }

            String appSlogan = AppManager.getInstance().appContent.getJSONObject("app").getString("slogan");
            this.appSlogan = (TextView) view.findViewById(R.id.text_home_app_slogan);
            this.appSlogan.setText(appSlogan);

            // Check for home view image
            String sHomeViewImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");
            homeViewImage = (ImageView) view.findViewById(R.id.img_home_view);
            homeViewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if(!sHomeViewImageUrl.isEmpty() && (sHomeViewImageUrl.indexOf("http") >= 0)) {
                Log.i("INFO", "Got Home View Image URL [" + sHomeViewImageUrl + "]");
                Picasso.with(view.getContext()).load(sHomeViewImageUrl).into(homeViewImage);
                // Hide app name and slogan
                RelativeLayout homeViewAppNameSloganContainer = (RelativeLayout) view.findViewById(R.id.container_app_name_slogan);
                homeViewAppNameSloganContainer.setVisibility(View.GONE);
            }

            // Set Full Screen Image
            String sHomeViewFullScreenImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewFullScreenImageUrl");
            homeViewFullScreenImage = (ImageView) view.findViewById(R.id.img_home_view_full_screen);
            homeViewFullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A full-screen image overrides the header image: it hides the name/slogan block and
            // the header image, then shows itself. Without one it is hidden and the header choices
            // above stand.
            if(!sHomeViewFullScreenImageUrl.isEmpty() && (sHomeViewFullScreenImageUrl.indexOf("http") >= 0)) {
                Log.i("INFO", "Got Home View Full Screen Image URL [" + sHomeViewFullScreenImageUrl + "]");
                Picasso.with(view.getContext()).load(sHomeViewFullScreenImageUrl).into(homeViewFullScreenImage);
                // Hide app name and slogan
                RelativeLayout homeViewAppNameSloganContainer = (RelativeLayout) view.findViewById(R.id.container_app_name_slogan);
                homeViewAppNameSloganContainer.setVisibility(View.GONE);
                // Hide home view image
                homeViewImage.setVisibility(View.GONE);
                // Show home view full screen image
                homeViewFullScreenImage.setVisibility(View.VISIBLE);
            }
            else {
                // Hide home view full screen image
                homeViewFullScreenImage.setVisibility(View.GONE);
            }

            // Initialize and populate the quick link menu items ListView with an ArrayAdapter
            ListView listView = (ListView) view.findViewById(R.id.listview_quick_links);
            quickLinkMenuItems.clear();
            JSONArray jsonMenuItems = AppManager.getInstance().menuItems;
            for(int menuItemIndex = 0; menuItemIndex < jsonMenuItems.length(); menuItemIndex++) {
                JSONObject jsonMenuItem = jsonMenuItems.optJSONObject(menuItemIndex);

                // Only entries whose quickLink is exactly "Y" become quick links. optString
                // returns an empty string for a missing key, so absent fields become empty text
                // rather than exceptions.
                if(jsonMenuItem.optString("quickLink").equals("Y")) {
                    quickLinkMenuItems.add(new MenuItem(
                            jsonMenuItem.optString("id"),
                            jsonMenuItem.optString("quickLinkName"),
                            jsonMenuItem.optString("featureName"),
                            jsonMenuItem.optString("quickLinkImageUrl"),
                            jsonMenuItem.optString("fragmentId")
                    ));
                }
            }

            // The adapter gets the same list object, so row positions stay aligned with
            // quickLinkMenuItems indices in the click listener.
            MenuItemArrayAdapter menuItemArrayAdapter = new MenuItemArrayAdapter(context, R.layout.list_row_quick_link, quickLinkMenuItems);
            listView.setAdapter(menuItemArrayAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Selected item
                    Log.i("INFO", "Selected Item [" + position + "], ID [" + quickLinkMenuItems.get(position).getId() + "], Feature Name [" + quickLinkMenuItems.get(position).getFeatureName() + "], Image URL [" + quickLinkMenuItems.get(position).getImageUrl() + "]");
                    // Play click sound
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // The id picks the tab that TabsActivity highlights. The fragment id and
                    // feature name select and title the fragment it displays.
                    String sMenuItemId = quickLinkMenuItems.get(position).getId();
                    String sFragmentId = quickLinkMenuItems.get(position).getFragmentId();
                    String sFeatureName = quickLinkMenuItems.get(position).getFeatureName();

                    // Have tab show as highlighted
                    ((TabsActivity) getActivity()).highlightSelectedTab(sMenuItemId);

                    // Show feature
                    ((TabsActivity) getActivity()).displayFragment(sFragmentId, sFeatureName, false, null);
                }
            });

            // MORE button
            Button moreButton = (Button) view.findViewById(R.id.button_quick_link_more);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed MORE Button");

                    // Check if menu item titles should show in all caps
                    String sMenuItemTitleAllCaps = AppManager.getInstance().appContent.optJSONObject("styles").optString("menuItemTitleAllCaps");
                    // Only an exact "Y" turns on capitals, so an empty or missing flag gives
                    // "More".
                    boolean menuItemTitleAllCaps = (sMenuItemTitleAllCaps != null && "Y".equals(sMenuItemTitleAllCaps)) ? true : false;

                    // This label goes in the same displayFragment argument where quick links pass
                    // their feature name.
                    String moreButtonLabel = menuItemTitleAllCaps ? "MORE" : "More";

                    // Have tab show as highlighted
                    ((TabsActivity) getActivity()).highlightSelectedTab("more");

                    // Show feature
                    ((TabsActivity) getActivity()).displayFragment("More", moreButtonLabel, false, null);
                }
            });

            // Check for Free Reward (if "active" is "Y") and display a message about how to claim the reward
            String freeRewardActive = AppManager.getInstance().appContent.getJSONObject("freereward").getString("active");
            // A missing freereward object or active key throws JSONException. Because this is read
            // last, every other part of the screen is already set up when that happens.
            if("Y".equals(freeRewardActive)) {
                String freeRewardTitle = AppManager.getInstance().appContent.getJSONObject("freereward").getString("title");
                // Determine the loyalty menu item title as it may not be just "Loyalty"
                String loyaltyMenuItemTitle = "Loyalty";
                // There is no break, so when several items use the Loyalty fragment the last one's
                // featureName wins. If none does, the default "Loyalty" stays.
                for (int menuItemIndex = 0; menuItemIndex < jsonMenuItems.length(); menuItemIndex++) {
                    JSONObject menuItem = jsonMenuItems.optJSONObject(menuItemIndex);
                    String sFragmentId = menuItem.optString("fragmentId");
                    if (sFragmentId.equals("Loyalty")) {
                        loyaltyMenuItemTitle = menuItem.optString("featureName");
                    }
                }

                // Shown every time the view is created while the reward is active. Its single OK
                // button only dismisses it.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Your Free Reward Is Waiting!");
                alertDialog.setMessage("Are you ready to redeem your " + freeRewardTitle + "?\n\nJust click on the \"" + loyaltyMenuItemTitle + "\" menu button for your instructions.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }

        }
        catch(JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onDetach...");
        super.onDetach();

        // After this, context is null, so anything that reads it once the fragment is detached
        // will see null.
        this.context = null;
    }

    /*********************************************************
     ** A custom Class for a MenuItem object
     */
    public class MenuItem {

        /**
         * Holder for one quick-link entry; with private fields and only getters, its values are
         * fixed at construction. As an inner class, each instance keeps a reference to the
         * enclosing fragment.
         */
        private String id;
        private String quickLinkName;
        private String featureName;
        private String imageUrl;
        private String fragmentId;

        /**
         * Its only caller passes values from optString, so missing JSON keys arrive as empty
         * strings rather than null.
         */
        public MenuItem(String id, String quickLinkName, String featureName, String imageUrl, String fragmentId) {
            Log.i("INFO", "Creating Menu Item... ID [" + id + "], Quick Link Name [" + quickLinkName + "], Feature Name [" + featureName + "], Image URL [" + imageUrl + "], Fragment ID [" + fragmentId + "]");
            this.id = id;
            this.quickLinkName = quickLinkName;
            this.featureName = featureName;
            this.imageUrl = imageUrl;
            this.fragmentId = fragmentId;
        }

        // Getter methods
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

    /*********************************************************
     ** A custom ArrayAdapter Class for Menu Item objects
     */
    public class MenuItemArrayAdapter extends ArrayAdapter<MenuItem> {

        /**
         * Adapter that renders each quick link as a row with a rounded icon and its name, reading
         * from the list passed to the constructor.
         */
        private final Context context;
        private final int resourceId;
        private final List<MenuItem> values;

        public MenuItemArrayAdapter(Context context, int resourceId, List<MenuItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and fills it from the item at the same position in
            // values.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            MenuItem menuItem = values.get(position);

            String sQuickLinkName = menuItem.getQuickLinkName();
            String sImageUrl = menuItem.getImageUrl();

            // Get the quick link image
            ImageView quickLinkImage = (ImageView) rowView.findViewById(R.id.img_quick_link_icon);
            // Rounded 5dp corners rather than an oval, applied by Picasso after the download
            // finishes.
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(5f)
                    .oval(false)
                    .build();
            // Picasso rejects an empty path, so an item with no image URL skips loading and keeps
            // the icon the row layout provides.
            if(!sImageUrl.isEmpty()) {
                Picasso.with(context).load(sImageUrl).transform(transformation).into(quickLinkImage);
            }

            // Set the quick link name
            TextView quickLinkName = (TextView) rowView.findViewById(R.id.text_quick_link_name);
            quickLinkName.setText(sQuickLinkName);

            return rowView;
        }

    }


}
