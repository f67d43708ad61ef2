/*
 * Shows the items of one menu category as a list, under a toolbar with a back button, a shopping
 * cart button with an item count and a pickup location button, over a background image.
 * onViewCreated reads the fragment arguments (a serializable parameter map, a title and a
 * back-button flag) and the shared app content from the AppManager singleton. It copies the items
 * of the chosen category into menuItems, and MenuItemsArrayAdapter renders rows from that same
 * list. Each button or row click builds a parameter map and hands it to
 * TabsActivity.displayFragment. refreshView runs last because it fills labels that onViewCreated
 * looks up first.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every navigation from here goes through the hosting TabsActivity, so the fragment must be shown
 * inside that activity or the casts in the click handlers fail.
 */
public class MenuItemsFragment extends Fragment {

    /**
     * Set on attach and cleared on detach, and passed to the adapter, so the list can only be
     * built while the fragment is attached.
     */
    Context context;
    FrameLayout frameLayout;
    TextView shoppingCartItemCountLabel, pickupLocationText;
    /**
     * The adapter and the row click listener both read this one list instance, so a row position
     * is also an index into this list.
     */
    ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
    /**
     * Taken from the parameter map in onViewCreated; only menu categories whose categoryId equals
     * it supply rows.
     */
    String sSelectedMenuCategoryId = null;

    /**
     * Both onAttach overloads only store the context through onAttachToContext, so if both run for
     * one attach, the field ends up with the same value.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside MenuItemsFragment onAttach(Context)...");

        // Attach to Context
        onAttachToContext(context);
    }
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        Log.i("INFO", "Inside MenuItemsFragment onAttach(Activity)...");

        // Attach to Context
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside MenuItemsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MenuItemsFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_menu_items, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MenuItemsFragment onViewCreated...");

        // getJSONObject, getString and getJSONArray throw JSONException when a key is missing; the
        // catch at the end logs it, and the steps after the failing one (listeners, list rows,
        // refreshView) are then skipped.
        try {
            // Get App Content
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");  // Menu View Background Image URL
            // This ImageView is never added to the layout; it only serves as the Picasso target,
            // and its drawable then becomes the frame background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            // Load Frame Layout
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_menu_items_container);

            // Load Background Image
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                            // The blur runs when the viewBackgroundImageBlur flag is missing or
                            // empty, or exactly "Y"; any other value, such as "N", keeps the image
                            // sharp.
                            String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                                try {
                                    // Blur Background Imaage
                                    Bitmap bmp = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                                    // Blurring a quarter-size copy and scaling it back up keeps
                                    // the work small; a 1080x1920 image becomes 270x480, is
                                    // blurred, and returns as 1080x1920, while a 1001-pixel width
                                    // truncates to 250 and comes back as 1000.
                                    bmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * 0.25), (int)(bmp.getHeight() * 0.25), false);
                                    bmp = AppManager.getInstance().blurImage(bmp);
                                    bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * 4, bmp.getHeight() * 4, false);

                                    // Putting the blurred bitmap into the ImageView makes
                                    // getDrawable below return the blurred version.
                                    backgroundImage.setImageBitmap(bmp);

                                    // Set Bitmap as Background Image
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                } catch (OutOfMemoryError exception) {
                                    // If memory runs out before setImageBitmap, the ImageView
                                    // still holds the unblurred image, so that one becomes the
                                    // background.
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                                    // Set Bitmap as Background Image
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                            else {
                                // Set Bitmap as Background Image
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }

                        @Override
                        public void onError() {
                            // On a failed load the frame keeps whatever background the layout gave
                            // it.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            // The arguments must carry this serializable map; the cast is unchecked, and the map's
            // category id is reused by every navigation below.
            final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            // Set Top Toolbar Title
            final TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_menu_items_title);
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Set Top Toolbar BACK Button
            final ImageView backButton = (ImageView)view.findViewById(R.id.img_menu_items_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                // Before going back to the Menu fragment, this looks up the title from the
                // AppManager entry whose id is "menu", defaulting to "Menu"; if several entries
                // match, the last one wins. It passes false and no parameters, whereas the forward
                // navigations pass true and a map.
                public void onClick(View view) {

                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    String sMenuFragmentTitle = "Menu";

                    JSONArray jsonMenuItems = AppManager.getInstance().menuItems;

                    for (int menuItemIndex = 0; menuItemIndex < jsonMenuItems.length(); menuItemIndex++) {
                        JSONObject jsonMenuItem = jsonMenuItems.optJSONObject(menuItemIndex);

                        // Check ID
                        if (jsonMenuItem.optString("id").equals("menu")) {
                            sMenuFragmentTitle = jsonMenuItem.optString("featureName");
                        }
                    }

                    ((TabsActivity) getActivity()).displayFragment("Menu", sMenuFragmentTitle, false, null);
                }
            });
            int visibilityBackButton;
            if (getArguments().getBoolean("INCLUDE_BACK_BUTTON")) {
                visibilityBackButton = View.VISIBLE;
            }
            else {
                visibilityBackButton = View.GONE;
            }
            backButton.setVisibility(visibilityBackButton);

            RelativeLayout shoppingCartButtonContainer = (RelativeLayout)view.findViewById(R.id.container_menu_items_shopping_cart);

            final int visibilityShoppingCartButton;
            // The cart button is shown only when AppManager returns a non-empty publishable key.
            if (AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                visibilityShoppingCartButton = View.GONE;
            }
            else {
                visibilityShoppingCartButton = View.VISIBLE;
            }
            shoppingCartButtonContainer.setVisibility(visibilityShoppingCartButton);

            // Capture these values for when SHOPPING CART button is clicked...
            final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            shoppingCartItemCountLabel = (TextView)view.findViewById(R.id.text_shopping_cart_item_count);
            ImageView shoppingCartButton = (ImageView)view.findViewById(R.id.img_menu_items_shopping_cart);
            shoppingCartButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SHOPPING CART");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // The map records how to come back here (previous fragment id, this title,
                    // back button as "Y"/"N") plus the category id, so the cart screen can return
                    // to this same list.
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("com.valvazo.Autowash.KEY_PREVIOUS_FRAGMENT_ID", "MenuItems");
                    parameters.put("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE", currentMenuItemTitle);
                    parameters.put("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", ((currentIncludeBackButton) ? "Y" : "N"));
                    parameters.put("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID", parametersMap.get("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID"));
                    ((TabsActivity)getActivity()).displayFragment("ShoppingCart", "My Basket", true, parameters);
                }
            });

            RelativeLayout pickupLocationButtonContainer = (RelativeLayout)view.findViewById(R.id.button_pickup_location);
            pickupLocationText = (TextView)view.findViewById(R.id.text_pickup_location);

            pickupLocationButtonContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.i("INFO", "Pressed PICKUP LOCATION");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Same return information as the cart button, under the confirm-location keys,
                    // so the location screen can come back to this category.
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "MenuItems");
                    parameters.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
                    parameters.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", ((currentIncludeBackButton) ? "Y" : "N"));
                    parameters.put("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID", parametersMap.get("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID"));
                    ((TabsActivity)getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, parameters);
                }
            });

            // If the map has no category id this is null, and since optString never returns null,
            // no category matches and the list stays empty.
            sSelectedMenuCategoryId = parametersMap.get("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID");

            final ListView listView = (ListView)view.findViewById(R.id.listview_menu_items);

            // Refresh Menu Items
            menuItems.clear();

            JSONArray jsonMenuCategories = AppManager.getInstance().appContent.getJSONArray("menu");

            for (int menuCategoryIndex = 0; menuCategoryIndex < jsonMenuCategories.length(); menuCategoryIndex++) {
                JSONObject jsonMenuCategory = jsonMenuCategories.getJSONObject(menuCategoryIndex);

                // Check ID
                if (jsonMenuCategory.optString("categoryId").equals(sSelectedMenuCategoryId)) {

                    // Get Items...
                    JSONArray jsonMenuItems = jsonMenuCategory.getJSONArray("menuItems");

                    for (int menuItemIndex = 0; menuItemIndex < jsonMenuItems.length(); menuItemIndex++) {
                        JSONObject jsonMenuItem = jsonMenuItems.getJSONObject(menuItemIndex);

                        // optString turns missing keys into empty strings; the row's category id
                        // comes from the item object itself, not from the enclosing category.
                        menuItems.add(new MenuItem(jsonMenuItem.optString("categoryId"), jsonMenuItem.optString("itemId"), jsonMenuItem.optString("title"), jsonMenuItem.optString("imageUrl")));
                    }
                }
            }

            MenuItemsArrayAdapter menuItemsArrayAdapter = new MenuItemsArrayAdapter(context, R.layout.list_row_menu_item, menuItems);

            listView.setAdapter(menuItemsArrayAdapter);

            // The clicked position indexes menuItems directly because the adapter shows that same
            // list in order.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // ListView Clicked item index
                    Log.i("INFO", "Selected Item [" + position + "], Item ID [" + menuItems.get(position).getItemId() + "], Menu Item Title [" + menuItems.get(position).getTitle() + "]");

                    // Play sound...
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    String sMenuCategoryId, sMenuItemId;

                    sMenuCategoryId = menuItems.get(position).getCategoryId();
                    sMenuItemId = menuItems.get(position).getItemId();

                    HashMap<String, String> parametersMap = new HashMap<String, String>();

                    // Add parameters...
                    parametersMap.put("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID", sMenuCategoryId);
                    parametersMap.put("com.valvazo.Autowash.KEY_MENU_ITEM_ID", sMenuItemId);
                    // The details screen gets this list's title, so its toolbar shows the same
                    // heading.
                    parametersMap.put("com.valvazo.Autowash.KEY_MENU_ITEM_TITLE", getArguments().getString("MENU_ITEM_TITLE"));          // Set Top Toolbar Item Title to same as MenuItems title (parent)

                    // Display Menu Item Details Fragment...
                    ((TabsActivity) getActivity()).displayFragment("MenuItemDetails", "Item Details", true, parametersMap);
                }
            });

            // Refresh View...
            refreshView();
        }
        catch (JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MenuItemsFragment onDetach...");
        super.onDetach();

        // Cleared so the fragment holds no reference to the activity after it leaves.
        context = null;
    }

    /**
     * Reads the shared cart list and favorite location from AppManager: with 3 cart items the
     * label shows "3" and is visible, with 0 it is hidden; an empty location name is shown as
     * "[...]".
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Check if any items are in the shopping cart...
        final int visibilityShoppingCartItemCount;
        if (AppManager.getInstance().shoppingCartItems.size() > 0) {
            visibilityShoppingCartItemCount = View.VISIBLE;
        }
        else {
            visibilityShoppingCartItemCount = View.GONE;
        }
        shoppingCartItemCountLabel.setText(String.valueOf(AppManager.getInstance().shoppingCartItems.size()));
        shoppingCartItemCountLabel.setVisibility(visibilityShoppingCartItemCount);

        // Update Pickup Location Text
        String sFavoriteLocationName = AppManager.getInstance().getFavoriteLocationName();
        if (sFavoriteLocationName.equals("")) {
            sFavoriteLocationName = "[...]";
        }
        pickupLocationText.setText(sFavoriteLocationName);
    }

    /**
     * Keeps its own context, layout id and list references so getView can inflate rows and read
     * items by position.
     */
    public class MenuItemsArrayAdapter extends ArrayAdapter<MenuItem> {
        private final Context context;
        private final int resourceId;
        private final List<MenuItem> values;

        public MenuItemsArrayAdapter(Context context, int resourceId, List<MenuItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row from resourceId and fills it from the item at this
            // position.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(resourceId, parent, false);

            // Get Values
            MenuItem menuItem = values.get(position);

            String sMenuItemTitle = menuItem.getTitle();
            String sMenuItemImageUrl = null;
            // A URL counts as absent when it is null, empty or the literal text "null", which
            // optString can give for a JSON null; absent images hide the icon.
            if (menuItem.getImageUrl() != null && !menuItem.getImageUrl().isEmpty() && !("null".equals(menuItem.getImageUrl()))) {
                sMenuItemImageUrl = menuItem.getImageUrl();
            }

            // Load Image
            final ImageView menuItemImage = (ImageView)rowView.findViewById(R.id.img_menu_item_icon);
            if (sMenuItemImageUrl != null) {
                menuItemImage.setVisibility(View.VISIBLE);
                menuItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Picasso applies this transformation to round the image corners by 5dp while
                // keeping it rectangular.
                Transformation transformation = new RoundedTransformationBuilder()
                        .cornerRadiusDp(5)
                        .oval(false)
                        .build();

                Picasso.with(getContext()).load(sMenuItemImageUrl).transform(transformation).into(menuItemImage);
            }
            else {
                menuItemImage.setVisibility(View.GONE);
            }

            // Insert Image & Title
            TextView menuItemTitle = (TextView) rowView.findViewById(R.id.text_menu_item_title);
            menuItemTitle.setText(sMenuItemTitle);

            ImageView menuItemChevron = (ImageView)rowView.findViewById(R.id.img_menu_item_chevron);
            // Tints the chevron a mid gray, rgb(160, 160, 160).
            menuItemChevron.setColorFilter(Color.rgb(160, 160, 160));

            // The row width is unknown until layout, so sizing waits for the first global layout:
            // a 720-pixel row gives a 180x180 icon.
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (menuItemImage.getVisibility() == View.VISIBLE) {
                        // Square image, a quarter of the row width
                        int childWidth = (int)(rowView.getWidth() * 0.25);
                        int childHeight = childWidth;

                        Log.i("INFO", "Setting Image Dimensions... Width [" + childWidth + "], Height [" + childHeight + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");

                        menuItemImage.getLayoutParams().width = childWidth;
                        menuItemImage.getLayoutParams().height = childHeight;
                        // Changing the layout params alone does not resize the view; requestLayout
                        // makes it measure again with the new size.
                        menuItemImage.requestLayout();
                    }

                    // Removing the listener makes the sizing run once per row, so the resize it
                    // triggers does not call it again.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }

    /**
     * Plain holder for one row's four strings; the constructor takes categoryId before itemId, the
     * reverse of the field order.
     */
    public class MenuItem {
        private String itemId;
        private String categoryId;
        private String title;
        private String imageUrl;

        public MenuItem(String categoryId, String itemId, String title, String imageUrl) {
            this.categoryId = categoryId;
            this.itemId = itemId;
            this.title = title;
            this.imageUrl = imageUrl;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public String getItemId() {
            return itemId;
        }

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
