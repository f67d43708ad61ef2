/*
 * Builds the "more" menu screen: a list of overflow features read from the app's JSON menu
 * definition plus fixed entries, shown over a background image that may be blurred. onAttach
 * stores the host Context in a field. onViewCreated then reads AppManager's appContent and
 * menuItems to fill the menuItems list, and the inner adapter turns each MenuItem into a row.
 * Tapping a row does one of three things: asks the hosting TabsActivity to show the item's
 * fragment, opens the review prompt, or starts an email share chooser. onDetach clears the stored
 * Context.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.AppStoreReviewManager;
import com.valvazo.Autowash.utilities.Constants;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends Fragment {

    // Code fields
    ArrayList<MenuItem> menuItems = new ArrayList<>();
    /**
     * Set in onAttach and cleared in onDetach. onViewCreated uses it to build the adapter and the
     * review manager, so it is only valid between those two callbacks.
     */
    Context context;
    /**
     * Container whose background receives the loaded, possibly blurred, image. It is assigned in
     * onViewCreated before the Picasso load starts, so the success callback can use it.
     */
    FrameLayout frameLayout;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // ----------------------------------- define inner class -----------------------------------
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public class MoreMenuItemArrayAdapter extends ArrayAdapter<MenuItem> {

        private final Context context;
        private final int resourceId;
        /**
         * When built in onViewCreated this is the fragment's own menuItems list, so the rows drawn
         * here match the positions the click handler reads.
         */
        private final List<MenuItem> values;

        public MoreMenuItemArrayAdapter(Context context, int resource, List<MenuItem> values) {
            super(context, resource, values);

            this.context = context;
            this.resourceId = resource;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on every call and convertView is ignored, so each row's
            // icon, title and chevron are set up from scratch here.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            ///////////////////////////////////////////////////////////////////////////////////////
            // load menu entry's icon
            ///////////////////////////////////////////////////////////////////////////////////////

            MenuItem menuItem = values.get(position);

            ImageView menuItemIcon = (ImageView) rowView.findViewById(R.id.img_more_menu_item_icon);

            // Any URL containing "http" is loaded remotely and cropped to fill. Otherwise the menu
            // item id is used as a drawable resource name, e.g. id "settings" looks up a drawable
            // named settings; getIdentifier yields 0 when no such drawable exists.
            if ((menuItem.getImageUrl() != null) && (menuItem.getImageUrl().indexOf("http") >= 0)) {
                menuItemIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // getContext() here is the ArrayAdapter's own context, not the fragment's context
                // field.
                Picasso.with(getContext()).load(menuItem.getImageUrl()).into(menuItemIcon);
            } else {
                int imageResourceId = context.getResources().getIdentifier(menuItem.getMenuItemId(), "drawable", context.getPackageName());
                menuItemIcon.setImageResource(imageResourceId);
            }

            // Change the icon tint
            menuItemIcon.setColorFilter(Color.rgb(80, 80, 80));

            ///////////////////////////////////////////////////////////////////////////////////////
            //load menu entry's title
            ///////////////////////////////////////////////////////////////////////////////////////

            TextView menuItemTitle = (TextView) rowView.findViewById(R.id.text_more_menu_item_title);
            menuItemTitle.setText(menuItem.getMenuItemName());

            // Change the chevron tint
            ImageView menuItemChevron = (ImageView) rowView.findViewById(R.id.img_more_menu_item_chevron);
            menuItemChevron.setColorFilter(Color.rgb(160, 160, 160));

            return rowView;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // -------------------------------- Override System Methods ---------------------------------
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MoreFragment onAttach(Context)...");
        // Both attach overloads funnel into onAttachToContext, so the Context is stored whichever
        // one the platform calls. If both run, the same field is simply set twice.
        onAttachToContext(context);
    }

    /**
     * Deprecated in API 23
     * but must support here for downwards compatibility
     *
     * @param context
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MoreFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    /**
     * This can be any Context since Context is the superclass of Activity
     *
     * @param context
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside MoreFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside MoreFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside MoreFragment onViewCreated...");

        try {
            // getJSONObject and getString throw JSONException when styles or this URL is absent.
            // That jumps to the catch at the end and skips the title, the list and the click
            // handler as well.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_more_container);
            // Picasso loads asynchronously. The container background is set only in onSuccess, and
            // onError leaves the layout's own background in place.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Now lets decide if we want to blur this background image...
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Load image in without blurring it (an empty setting blurs)
                    if ((!sViewBackgroundImageBlur.isEmpty()) && ((sViewBackgroundImageBlur.isEmpty()) || (!sViewBackgroundImageBlur.equals("Y")))) {
                        // Use the standard background as no blurring required...
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    } else {
                        // Reached when the blur setting is empty or exactly "Y"; any other
                        // non-empty value takes the plain branch above.
                        try {
                            // The cast expects Picasso to have supplied a BitmapDrawable. The
                            // bitmap is shrunk to a quarter, blurred, then enlarged fourfold. For
                            // example, 1000x800 becomes 250x200 and then 1000x800 again, while
                            // 1001x803 truncates to 250x200 and comes back as 1000x800.
                            Bitmap image = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            // Scale the image to reduce processing time...
                            image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * 0.25), (int) (image.getHeight() * 0.25), false);

                            // Blur the image...
                            image = AppManager.getInstance().blurImage(image);

                            // Now scale the image back up...
                            image = Bitmap.createScaledBitmap(image, image.getWidth() * 4, image.getHeight() * 4, false);

                            // Now display the image...
                            backgroundImage.setImageBitmap(image);

                            // And set it as the background...
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } catch (java.lang.OutOfMemoryError exception) {
                            // Blurring creates extra bitmaps, so running out of memory falls back
                            // to the unblurred drawable rather than leaving no background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");

                            // if an error occurred, just use the standard background
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }

                @Override
                public void onError() {

                    Log.i("INFO", "Failed to Load Background Image with Picasso...");

                }
            });

            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_more_title);
            // The title comes from the fragment arguments under MENU_ITEM_TITLE, so whoever shows
            // this fragment must supply that argument.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Obtain the reference to the listview in which we will display the more menu items
            ListView listView = (ListView) view.findViewById(R.id.listview_more);

            // Clear the menuItems array, then populate it with menuItems that are defined
            menuItems.clear();

            // Shared JSON array whose first three entries belong to the tab bar. Only entries from
            // index 3 on become rows here, so an array of three or fewer entries adds no
            // configured rows.
            JSONArray jsonMenuItems = AppManager.getInstance().menuItems;

            // Skip the first three, as they should be part of the tab bar menu definition
            // Start at postion 3 for the more menu definition
            for (int menuItemIndex = 3; menuItemIndex < jsonMenuItems.length(); menuItemIndex++) {
                JSONObject menuItem = jsonMenuItems.optJSONObject(menuItemIndex);

                String fragmentId;

                // Because they refer to Contact & Locations differently...
                if (menuItem.optString("fragmentId").equals("Contact")) {
                    // Contact entries are routed to the Locations screen.
                    fragmentId = "Locations";
                } else {
                    fragmentId = menuItem.optString("fragmentId");
                }

                // Modify here for menu items which are specific to different payment processors
                if (("Balance".equals(fragmentId)) || ("GiftCard".equals(fragmentId)) || ("NayaxMachines".equals(fragmentId)) ) {
                    // Only these three features get a processor suffix, e.g. Balance under STRIPE
                    // becomes BalanceStripe. A processor other than the three checked leaves the
                    // id unchanged.
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
                        fragmentId = fragmentId + "Stripe";
                    }
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX){
                        fragmentId = fragmentId + "Realex";
                    }
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS){
                        fragmentId = fragmentId + "Moneris";
                    }
                }

                // Builds the fully qualified class name from the app package, e.g. package +
                // ".fragments.BalanceStripeFragment" for the case above.
                String fragmentClassName = (getActivity().getPackageName() + ".fragments" + "." + fragmentId + "Fragment");

                try {
                    // This only checks that the class can be loaded. Any failure logs the name and
                    // drops the entry, so a configured feature without a matching fragment class
                    // does not appear in the list.
                    Class.forName(fragmentClassName);
                } catch (Exception e) {
                    Log.e("ERROR", "-----------------------\nMissing Fragment Class [" + fragmentClassName + "]\n-----------------------");

                    continue;
                }

                // If we get here, then the fragment class does exist and it should be okay to display the menu
                menuItems.add(new MenuItem(menuItem.optString("id"), menuItem.optString("featureName"), fragmentId, menuItem.optString("imageUrl")));
            }

            // So lets now check to see if the client have an option set in the appContent that indicates the menu item name should be in all caps
            // Note - this will only be for non configured menu items
            String sMenuItemTitleAllCaps = AppManager.getInstance().appContent.optJSONObject("styles").optString("menuItemTitleAllCaps");
            // Only the exact value "Y" switches the fixed titles below to upper case. Configured
            // items keep the names from the JSON.
            boolean menuItemTitleAllCaps = ((sMenuItemTitleAllCaps != null) && ("Y".equals(sMenuItemTitleAllCaps))) ? true : false;

            // Default the defaults to Title Case
            String sCarWashUsageItemTitle = (menuItemTitleAllCaps) ? "USAGE HISTORY" : "Usage History";
            String sMessageItemTitle = (menuItemTitleAllCaps) ? "MESSAGES" : "Messages";
            String sRateAppItemTitle = (menuItemTitleAllCaps) ? "RATE THIS APP" : "Rate This App";
            String sTellFriendItemTitle = (menuItemTitleAllCaps) ? "TELL A FRIEND" : "Tell a Friend";
            String sSettingsItemTitle = (menuItemTitleAllCaps) ? "SETTINGS" : "Settings";

            // Should we include the car wash usage menu item in the more menu?
            String sIncludeCarWashUsage = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeCarWashUsage");

            // The usage row is added only when includeCarWashUsage is exactly "Y"; it always
            // precedes the fixed rows that follow.
            if (sIncludeCarWashUsage.equals("Y")) {
                menuItems.add(new MenuItem("carwashusage", sCarWashUsageItemTitle, "CarWashUsage", null));
            }

            // Core menu items that are always in the more menu
            menuItems.add(new MenuItem("messages", sMessageItemTitle, "Messages", null));
            // Rate and tell-a-friend carry no fragment id. The click handler uses that null to
            // route them to the menu item id checks instead of displayFragment.
            menuItems.add(new MenuItem("rate", sRateAppItemTitle, null, null));
            menuItems.add(new MenuItem("tellfriend", sTellFriendItemTitle, null, null));
            menuItems.add(new MenuItem("settings", sSettingsItemTitle, "Settings", null));

            // Pull settings from app content
            final String appName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");
            final String appStoreUrl = AppManager.getInstance().appContent.getJSONObject("app").getString("appStoreUrl");
            final String googlePlayStoreUrl = AppManager.getInstance().appContent.getJSONObject("app").getString("googlePlayStoreUrl");

            // Constructed once per view creation and reused for every rate tap.
            final AppStoreReviewManager appStoreReviewManager = new AppStoreReviewManager(this, context);

            // The adapter receives menuItems itself, so the displayed rows and the click positions
            // refer to the same list.
            MoreMenuItemArrayAdapter moreMenuItemArrayAdapter = new MoreMenuItemArrayAdapter(context, R.layout.list_row_more_menu_item, menuItems);

            listView.setAdapter(moreMenuItemArrayAdapter);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.i("INFO", "Selected Item [" + position + "], Fragment [" + menuItems.get(position).getFragmentId() + "], Title [" + menuItems.get(position).getMenuItemName() + "]");

                    // Click the sound effect for the button press
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    String sFragmentId = menuItems.get(position).getFragmentId();
                    String sMenuItemId = menuItems.get(position).getMenuItemId();

                    // A non-null fragment id takes precedence over the menu item id. The host
                    // activity must be a TabsActivity for this cast to succeed.
                    if (sFragmentId != null) {
                        // If we have a fragmentId, then load the appropriate fragment...
                        ((TabsActivity) getActivity()).displayFragment(sFragmentId, menuItems.get(position).getMenuItemName(), true, null);
                    } else if (sMenuItemId.equals("rate")) {
                        // Rate
                        appStoreReviewManager.displayAppStoreRatingsPrompt();
                    } else if (sMenuItemId.equals("tellfriend")) {
                        // Share
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/email");

                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appName + " App");
                        // Html.fromHtml turns the markup into styled text with links to both store
                        // URLs. The subject line is the app name followed by " App".
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("<br />Check out this great new app I'm using:" +
                                "<br /><br /><strong>iOS</strong> - <a href='" + appStoreUrl + "'>" + appStoreUrl + "</a>" +
                                "<br /><br /><strong>Android</strong> - <a href='" + googlePlayStoreUrl + "'>" + googlePlayStoreUrl + "</a>"));

                        // The chooser lets the user pick any app that handles the send intent.
                        startActivity(Intent.createChooser(emailIntent, "Send Email"));
                    }
                }
            });
        } catch (JSONException exception) {
            // Logs and stops, so anything not yet set up in onViewCreated stays unset for this
            // view.
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MoreFragment onDetach...");

        super.onDetach();

        // The stored Context stays null until the next onAttach sets it again.
        context = null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // ---------------------------------- Class Inner Objects -----------------------------------
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public class MenuItem {

        private String menuItemId;
        private String menuItemName;
        private String fragmentId;
        private String imageUrl;

        /**
         * Plain value holder for one row. A null fragmentId marks an action row handled by its
         * menu item id, and a null or non-http imageUrl makes the adapter look up a drawable named
         * after menuItemId.
         */
        public MenuItem(String menuItemId, String menuItemName, String fragmentId, String imageUrl) {
            this.menuItemId = menuItemId;
            this.menuItemName = menuItemName;
            this.fragmentId = fragmentId;
            this.imageUrl = imageUrl;
        }

        public String getMenuItemId() {
            return menuItemId;
        }

        public String getMenuItemName() {
            return menuItemName;
        }

        public String getFragmentId() {
            return fragmentId;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
