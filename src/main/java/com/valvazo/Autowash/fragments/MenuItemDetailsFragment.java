/*
 * Shows the details screen for one menu item and lets the user add it to the shared shopping cart.
 * onViewCreated reads the category id, item id and serialized chosen option values from the
 * argument map. It then searches the app content JSON held by AppManager for that item and its
 * assigned options and builds one tappable row per option. Tapping a row hands the argument map to
 * TabsActivity to open the option picker. The add-to-cart button checks required options against
 * selectedMenuItemOptionValues, appends a ShoppingCartItem to AppManager.shoppingCartItems and
 * calls refreshView; comments entered in a dialog go into sVerifiedOrderComments and travel with
 * that cart item.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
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
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.MenuItemOptionValue;
import com.valvazo.Autowash.utilities.ShoppingCartItem;
import com.valvazo.Autowash.utilities.ShoppingCartItemOptionValue;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemDetailsFragment extends Fragment {

    /**
     * Set by onAttachToContext and set to null again in onDetach; the Picasso request, option
     * rows, dialogs and vibrator lookup all use it, so that code needs the fragment to be
     * attached.
     */
    Context context;
    /**
     * Kept in a field because the Picasso callback runs after onViewCreated has returned and must
     * still reach the container whose background it replaces.
     */
    FrameLayout frameLayout;

    /**
     * Rebuilt by onViewCreated in the order of the item's assignedOptions array; the add-to-cart
     * listener reads it later to find required options.
     */
    ArrayList<MenuItemOption> menuItemOptions = new ArrayList<>();

    /**
     * Compared by exact string equality with optString results from the menu JSON, so a null id
     * here never matches any category or item.
     */
    String sSelectedMenuCategoryId = null,
           sSelectedMenuItemId = null;

    /**
     * Assigned in onViewCreated; refreshView and the comments dialog write into them later, so
     * neither may run before these lookups have happened.
     */
    TextView shoppingCartItemCountLabel,
             pickupLocationText,
             textViewComments;

    /**
     * Null until the user saves a non-empty comment; null is shown as "No special requests" and
     * sent to the cart as an empty string. It is not put into any argument map passed to other
     * screens.
     */
    String sVerifiedOrderComments = null;

    /**
     * Replaced in onViewCreated with the values deserialized from the arguments; a value belongs
     * to an option when category id, item id and option id all match.
     */
    ArrayList<MenuItemOptionValue> selectedMenuItemOptionValues = new ArrayList<>();

    /**
     * Holds one option assigned to the displayed item. required and multiSelect stay as the raw
     * JSON strings; only required is compared, against "Y".
     */
    public class MenuItemOption {
        private String categoryId,
                       itemId,
                       optionId,
                       title,
                       required,
                       multiSelect;
        /**
         * Category and item ids come from the selected ids rather than the option JSON, which lets
         * rows and saved values be matched on all three ids.
         */
        public MenuItemOption(String categoryId, String itemId, String optionId, String title, String required, String multiSelect) {
            this.categoryId = categoryId;
            this.itemId = itemId;
            this.optionId = optionId;
            this.title = title;
            this.required = required;
            this.multiSelect = multiSelect;
        }
        public String getCategoryId() {
            return categoryId;
        }
        public String getItemId() {
            return itemId;
        }
        public String getOptionId() {
            return optionId;
        }
        public String getTitle() {
            return title;
        }
        public String getRequired() {
            return required;
        }
        public String getMultiSelect() {
            return multiSelect;
        }
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so state must come
     * from the arguments Bundle, not constructor parameters.
     */
    public MenuItemDetailsFragment() {}

    /**
     * API 23 and later deliver the Context overload; older platforms call the Activity overload
     * below. Both store the host through onAttachToContext.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside MenuItemDetailsFragment onAttach(Context)...");
        onAttachToContext(activity);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside MenuItemDetailsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Only place the context field is assigned a non-null value.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside MenuItemDetailsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MenuItemDetailsFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_menu_item_details, container, false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MenuItemDetailsFragment onViewCreated...");

        // All setup sits in one try block: a JSONException from any getJSONObject, getJSONArray or
        // getString call skips every step after it and is only logged.
        try {
            // Load the background image.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout; it only serves as Picasso's target so
            // its drawable can become the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_menu_item_details_container);
            // Picasso loads asynchronously, so the background is set later in onSuccess while the
            // rest of this method keeps going.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur is applied when viewBackgroundImageBlur is missing or empty, or when it
                    // equals "Y"; any other value shows the image as loaded.
                    if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                        try {
                            // Load the image into a bitmap.
                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Scale the bitmap down for better performance.
                            float scaleWidth = (float) (bitmap.getWidth() * 0.25);
                            float scaleHeight = (float) (bitmap.getHeight() * 0.25);
                            // Blurring a quarter-size copy costs far less work. Example: 1080x1920
                            // becomes 270x480 and is scaled back to 1080x1920 after blurring. The
                            // int casts truncate, so 1081 wide gives 270 and then 1080.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) scaleWidth, (int) scaleHeight, false);
                            //Blur the bitmap.
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            // Scale the bitmap up after blurring it.
                            float scaleWidth2 = (float) (bitmap.getWidth() * 4.0);
                            float scaleHeight2 = (float) (bitmap.getHeight() * 4.0);
                            // Filter false skips bilinear filtering on the upscale; the blur
                            // already softens the image.
                            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int) scaleWidth2, (int) scaleHeight2, false);
                            // Set the blurred and scaled up bitmap to the background image view.
                            backgroundImage.setImageBitmap(newBitmap);
                            // The drawable read here wraps newBitmap because setImageBitmap ran
                            // just before.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            // If memory runs out before setImageBitmap, the ImageView still holds
                            // Picasso's original drawable, so the unblurred image becomes the
                            // background.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    // On failure no background is set and the layout's own background stays.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Read parameters from the Bundle that the fragment receives.
            final HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            // The Bundle must carry a String-to-String HashMap under BUNDLE_PARAMETERS_MAP; the
            // cast and these lookups assume it is present.
            sSelectedMenuCategoryId = bundleParametersMap.get("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID");
            sSelectedMenuItemId = bundleParametersMap.get("com.valvazo.Autowash.KEY_MENU_ITEM_ID");
            // A missing serialized value is turned into an empty string before being deserialized
            // and logged.
            String serializedMenuItemOptionValues = bundleParametersMap.get("com.valvazo.Autowash.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES") == null ? "" : bundleParametersMap.get("com.valvazo.Autowash.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES");
            Log.i("INFO", "Serialized Menu Item Option Values ["+ serializedMenuItemOptionValues +"]");
            // The resulting list feeds both the option row summaries and the required-option
            // check.
            selectedMenuItemOptionValues = AppManager.getInstance().deserializeMenuItemOptionValues(serializedMenuItemOptionValues);

            // Set up event handling for the top view toolbar.
            final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            // Title and back-button flag come from plain Bundle entries, not the map; the cart and
            // location listeners forward them as strings ("Y" or "N") so those screens can rebuild
            // this one.
            final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            TextView labelTitle = (TextView) view.findViewById(R.id.top_toolbar_menu_item_details_title);
            labelTitle.setText(currentMenuItemTitle);
            ImageView labelBackButton = (ImageView) view.findViewById(R.id.img_menu_item_details_back_button);
            // Back passes the same argument map to the MenuItems screen, so it receives the
            // category and item ids unchanged.
            labelBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("MenuItems", bundleParametersMap.get("com.valvazo.Autowash.KEY_MENU_ITEM_TITLE"), true, bundleParametersMap);
                }
            });
            // A hidden back button keeps its listener but cannot be tapped.
            labelBackButton.setVisibility((currentIncludeBackButton) ? View.VISIBLE : View.GONE);
            RelativeLayout labelShoppingCartButtonContainer = (RelativeLayout) view.findViewById(R.id.container_menu_item_details_shopping_cart);
            shoppingCartItemCountLabel = (TextView) view.findViewById(R.id.text_shopping_cart_item_count);
            ImageView labelShoppingCartButton = (ImageView) view.findViewById(R.id.img_menu_item_details_shopping_cart);
            // Builds a new map instead of reusing bundleParametersMap, recording this screen as
            // the previous one plus the ids and selections needed to return here.
            labelShoppingCartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed SHOPPING CART");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    // Pass the current state on to the shopping cart fragment.
                    HashMap<String, String> parametersHashMap = new HashMap<String, String>();
                    parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_FRAGMENT_ID", "MenuItemDetails");
                    parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE", currentMenuItemTitle);
                    parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", (currentIncludeBackButton) ? "Y" : "N");
                    parametersHashMap.put("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID", bundleParametersMap.get("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID"));
                    parametersHashMap.put("com.valvazo.Autowash.KEY_MENU_ITEM_ID", bundleParametersMap.get("com.valvazo.Autowash.KEY_MENU_ITEM_ID"));
                    parametersHashMap.put("com.valvazo.Autowash.KEY_MENU_ITEM_TITLE", bundleParametersMap.get("com.valvazo.Autowash.KEY_MENU_ITEM_TITLE"));
                    parametersHashMap.put("com.valvazo.Autowash.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES", (bundleParametersMap.get("com.valvazo.Autowash.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES") == null) ? "" : bundleParametersMap.get("com.valvazo.Autowash.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES"));
                    ((TabsActivity)getActivity()).displayFragment("ShoppingCart", "My Basket", true, parametersHashMap);
                }
            });
            // The cart button and its badge are hidden when getStripePublishableKey returns an
            // empty string.
            labelShoppingCartButtonContainer.setVisibility((AppManager.getInstance().getStripePublishableKey().isEmpty()) ? View.GONE : View.VISIBLE);
            RelativeLayout labelPickupLocationButtonContainer = (RelativeLayout) view.findViewById(R.id.button_pickup_location);
            pickupLocationText = (TextView) view.findViewById(R.id.text_pickup_location);
            // Same hand-off as the cart button, but with CONFIRM_LOCATION-prefixed keys, so the
            // location screen's return data stays separate from the cart's.
            labelPickupLocationButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed PICKUP LOCATION");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    // Pass the current state on to the confirm location fragment.
                    HashMap<String, String> parametersHashMap = new HashMap<String, String>();
                    parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "MenuItemDetails");
                    parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
                    parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", (currentIncludeBackButton) ? "Y" : "N");
                    parametersHashMap.put("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID", bundleParametersMap.get("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID"));
                    parametersHashMap.put("com.valvazo.Autowash.KEY_MENU_ITEM_ID", bundleParametersMap.get("com.valvazo.Autowash.KEY_MENU_ITEM_ID"));
                    parametersHashMap.put("com.valvazo.Autowash.KEY_MENU_ITEM_TITLE", bundleParametersMap.get("com.valvazo.Autowash.KEY_MENU_ITEM_TITLE"));
                    parametersHashMap.put("com.valvazo.Autowash.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES", (bundleParametersMap.get("com.valvazo.Autowash.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES") == null) ? "" : bundleParametersMap.get("com.valvazo.Autowash.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES"));
                    ((TabsActivity)getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, parametersHashMap);
                }
            });

            // Pull JSON content saved into a local variable.
            JSONArray jsonMenuCategories;
            JSONObject jsonMenuCategory;
            JSONArray jsonMenuItems;
            JSONObject jsonMenuItem;
            JSONArray jsonAssignedOptions;
            String sMenuItemImageUrl = null,
                    sMenuItemTitle = null,
                    sMenuItemDescription = null,
                    sMenuItemPrice = null;
            boolean menuItemCommentsEnabled = false;
            String sAssignedOptionId;
            JSONArray jsonMenuOptions;
            JSONObject jsonMenuOption;
            // Cleared so that running onViewCreated again on the same instance does not append
            // duplicate options.
            menuItemOptions.clear();

            // Nested search: categories, then items in the matching category, then each assigned
            // option id against the global menuOptions array. No loop breaks on a match, so
            // repeated ids overwrite the item fields and add more options.
            jsonMenuCategories = AppManager.getInstance().appContent.getJSONArray("menu");
            // Loop through the JSON menu contents for the categories.
            for (int i = 0; i < jsonMenuCategories.length(); i++) {

                jsonMenuCategory = jsonMenuCategories.getJSONObject(i);
                // optString returns "" for a missing categoryId, so equals never meets null here.
                String sMenuCategoryId = jsonMenuCategory.optString("categoryId");

                // If this is the current menu category, process all items, else skip.
                if (sMenuCategoryId.equals(sSelectedMenuCategoryId)) {

                    // Get the array of menu items for the current category.
                    jsonMenuItems = jsonMenuCategory.getJSONArray("menuItems");

                    // Loop through the JSON menu contents for the items under each category.
                    for (int j = 0; j < jsonMenuItems.length(); j++) {

                        jsonMenuItem = jsonMenuItems.getJSONObject(j);
                        String sMenuItemId = jsonMenuItem.optString("itemId");

                        // If this is the current menu item, process, else skip.
                        if (sMenuItemId.equals(sSelectedMenuItemId)) {
                            sMenuItemImageUrl = jsonMenuItem.optString("imageUrl");
                            sMenuItemTitle = jsonMenuItem.optString("title");
                            sMenuItemDescription = jsonMenuItem.optString("description");
                            sMenuItemPrice = jsonMenuItem.optString("price");
                            // Comments are enabled only by the exact string "Y"; "y" or a missing
                            // value disables them.
                            menuItemCommentsEnabled = jsonMenuItem.optString("commentsEnabled").equals("Y") ? true : false;
                            // getJSONArray throws when the matched item has no assignedOptions,
                            // which skips the rest of the setup through the catch below.
                            jsonAssignedOptions = jsonMenuItem.getJSONArray("assignedOptions");
                            for (int m = 0; m < jsonAssignedOptions.length(); m++) {

                                sAssignedOptionId = jsonAssignedOptions.getString(m);
                                // Re-read for each assigned id; every pass scans the full
                                // menuOptions array, so work grows as assigned options times
                                // defined options.
                                jsonMenuOptions = AppManager.getInstance().appContent.getJSONArray("menuOptions");
                                for (int k = 0; k < jsonMenuOptions.length(); k++) {

                                    jsonMenuOption = jsonMenuOptions.getJSONObject(k);
                                    String sMenuOptionsId = jsonMenuOption.optString("optionId");
                                    // An assigned id with no matching option adds nothing; an id
                                    // defined twice in menuOptions adds two rows.
                                    if (sMenuOptionsId.equals(sAssignedOptionId)) {
                                        menuItemOptions.add(new MenuItemOption(
                                                sSelectedMenuCategoryId,
                                                sSelectedMenuItemId,
                                                jsonMenuOption.optString("optionId"),
                                                jsonMenuOption.optString("title"),
                                                jsonMenuOption.optString("required"),
                                                jsonMenuOption.optString("multiSelect")));
                                    }

                                }

                            }
                        }

                    }

                }

            }

            // The symbol is put directly in front of the price text, e.g. "$" and "4.50" give
            // "$4.50".
            String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

            ImageView imageViewMenuItemImage = (ImageView) view.findViewById(R.id.img_menu_item_icon);
            imageViewMenuItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Rounds the item image's corners by 5dp without cropping it to an oval.
            Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(5).oval(false).build();
            Picasso.with(context).load(sMenuItemImageUrl).transform(transformation).into(imageViewMenuItemImage);
            TextView labelMenuItemTitle = (TextView) view.findViewById(R.id.text_menu_item_title);
            labelMenuItemTitle.setText(sMenuItemTitle);
            TextView labelMenuItemDescription = (TextView) view.findViewById(R.id.text_menu_item_description);
            labelMenuItemDescription.setText(sMenuItemDescription);
            TextView labelMenuItemPrice = (TextView) view.findViewById(R.id.text_menu_item_price);
            labelMenuItemPrice.setText(sCurrencySymbol + sMenuItemPrice);
            // The price label shows only when the price parses to more than zero, so "0" or "0.00"
            // hides it.
            labelMenuItemPrice.setVisibility((sMenuItemPrice != null && Double.parseDouble(sMenuItemPrice) > (double) 0.0f) ? View.VISIBLE : View.GONE);

            // One visibility value drives the separator, title and container, so the whole options
            // section appears or disappears together.
            int optionsVisibility = (menuItemOptions.isEmpty()) ? View.GONE : View.VISIBLE;
            View separatorLineOptions = view.findViewById(R.id.separator_line_options);
            separatorLineOptions.setVisibility(optionsVisibility);
            TextView textViewOptionsTitle = (TextView) view.findViewById(R.id.text_menu_item_options_title);
            textViewOptionsTitle.setVisibility(optionsVisibility);
            final LinearLayout linearLayoutOptionsContainer = (LinearLayout) view.findViewById(R.id.container_options_list);
            linearLayoutOptionsContainer.setVisibility(optionsVisibility);
            if (menuItemOptions.size() > 0) {
                // Removes rows from any earlier build, plus any children the layout declared,
                // before adding fresh ones.
                linearLayoutOptionsContainer.removeAllViews();
                for (final MenuItemOption menuItemOption : menuItemOptions) {

                    // Each row is a RelativeLayout: title at top left, selection summary under it,
                    // chevron at the right and vertically centred.
                    RelativeLayout relativeLayoutOptionRow = new RelativeLayout(context);
                    Drawable drawableBackground;
                    // getDrawable(int, Theme) exists only from Lollipop, so older versions use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        drawableBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.background_menu_item_option);
                    } else {
                        drawableBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.background_menu_item_option, null);
                    }
                    // Converts 12dp padding, 6dp top and bottom margins and a 25dp chevron to
                    // pixels for the current screen density.
                    int padding = AppManager.getInstance().getPixelValueFromDpValue(12),
                        marginTopBottom = AppManager.getInstance().getPixelValueFromDpValue(6),
                        chevronImageSize = AppManager.getInstance().getPixelValueFromDpValue(25);
                    // Height 0 with weight 1 lets the container's weight distribution size the
                    // row.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
                    layoutParams.setMargins(0, marginTopBottom, 0, marginTopBottom);
                    relativeLayoutOptionRow.setLayoutParams(layoutParams);
                    relativeLayoutOptionRow.setBackground(drawableBackground);
                    relativeLayoutOptionRow.setPadding(padding, padding, padding, padding);
                    relativeLayoutOptionRow.setClickable(true);
                    // Writes this option's id into bundleParametersMap itself, the same map that
                    // back and later row taps pass on, so it keeps whichever option was tapped
                    // last. A null serialized value is stored as "" before the map goes to the
                    // option picker.
                    relativeLayoutOptionRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.playSoundEffect(SoundEffectConstants.CLICK);
                            String sMenuItemOptionTitle = menuItemOption.getTitle();
                            String sMenuItemOptionId = menuItemOption.getOptionId();
                            bundleParametersMap.put("com.valvazo.Autowash.KEY_MENU_ITEM_OPTION_ID", sMenuItemOptionId);
                            String serializedMenuItemOptionValues = (bundleParametersMap.get("com.valvazo.Autowash.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES") == null) ? "" : bundleParametersMap.get("com.valvazo.Autowash.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES");
                            bundleParametersMap.put("com.valvazo.Autowash.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES", serializedMenuItemOptionValues);
                            Log.i("INFO", "Selected Option ID ["+ menuItemOption.getOptionId() +"], Option Title ["+ menuItemOption.getTitle() +"], Serialized Option Values ["+ serializedMenuItemOptionValues +"]");
                            ((TabsActivity)getActivity()).displayFragment("MenuItemOptions", sMenuItemOptionTitle, true, bundleParametersMap);
                        }
                    });

                    // A generated id lets the selection text be placed BELOW the title within the
                    // same RelativeLayout.
                    int optionTitleTextViewId = View.generateViewId();
                    TextView textViewOptionTitle = new TextView(context);
                    textViewOptionTitle.setText(menuItemOption.getTitle());
                    textViewOptionTitle.setPadding(0, 0, 0, 0);
                    textViewOptionTitle.setAllCaps(false);
                    textViewOptionTitle.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                    textViewOptionTitle.setTextSize(18.0F);
                    textViewOptionTitle.setTextColor(Color.rgb(50, 50, 50));
                    textViewOptionTitle.setBackgroundColor(Color.TRANSPARENT);
                    RelativeLayout.LayoutParams optionTitleRelativeSLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    optionTitleRelativeSLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    textViewOptionTitle.setLayoutParams(optionTitleRelativeSLayoutParams);
                    textViewOptionTitle.setId(optionTitleTextViewId);

                    ArrayList<String> optionUserSelections = new ArrayList<>();
                    String sUserSelections;
                    // Collects the titles of saved values whose three ids match this option, each
                    // with a bullet prefix. Two values "Wax" and "Dry" give two bullet lines
                    // joined by a newline.
                    for (MenuItemOptionValue menuItemOptionValue : selectedMenuItemOptionValues) {
                        Log.i("INFO", "Option Value Title ["+ menuItemOptionValue.getTitle() +"]");
                        if (menuItemOption.getCategoryId().equals(menuItemOptionValue.getCategoryId()) &&
                                menuItemOption.getItemId().equals(menuItemOptionValue.getItemId()) &&
                                menuItemOption.getOptionId().equals(menuItemOptionValue.getOptionId())) {
                            optionUserSelections.add("\u2022 " + menuItemOptionValue.getTitle());
                        }
                    }
                    if (optionUserSelections.isEmpty()) {
                        // With no matching saved value, the row shows "No extras" instead of an
                        // empty line.
                        sUserSelections = "No extras";
                    } else {
                        sUserSelections = TextUtils.join("\n", optionUserSelections);
                    }
                    TextView textViewOptionUserSelection = new TextView(context);
                    textViewOptionUserSelection.setText(sUserSelections);
                    textViewOptionUserSelection.setPadding(0, 0, 0, 0);
                    textViewOptionUserSelection.setAllCaps(false);
                    textViewOptionUserSelection.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                    textViewOptionUserSelection.setTextSize(15.0F);
                    textViewOptionUserSelection.setTextColor(Color.rgb(150, 0, 0));
                    textViewOptionUserSelection.setBackgroundColor(Color.TRANSPARENT);
                    RelativeLayout.LayoutParams optionSelectionRelativeSLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    optionSelectionRelativeSLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    optionSelectionRelativeSLayoutParams.addRule(RelativeLayout.BELOW, optionTitleTextViewId);
                    // 3dp gap between the option title and the selections listed under it.
                    optionSelectionRelativeSLayoutParams.setMargins(0, AppManager.getInstance().getPixelValueFromDpValue(3), 0, 0);
                    textViewOptionUserSelection.setLayoutParams(optionSelectionRelativeSLayoutParams);

                    ImageView imageViewOptionGoTo = new ImageView(context);
                    Drawable drawableOptionGoTo;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        drawableOptionGoTo = AppManager.getInstance().getResources().getDrawable(R.drawable.chevron_forward);
                    } else {
                        drawableOptionGoTo = AppManager.getInstance().getResources().getDrawable(R.drawable.chevron_forward, null);
                    }
                    imageViewOptionGoTo.setImageDrawable(drawableOptionGoTo);
                    imageViewOptionGoTo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageViewOptionGoTo.setColorFilter(Color.rgb(50, 50, 50));
                    // The chevron is a fixed 25dp square; CENTER_INSIDE shrinks the drawable to
                    // fit without cropping it.
                    RelativeLayout.LayoutParams optionGoToRelativeLayoutParams = new RelativeLayout.LayoutParams(chevronImageSize, chevronImageSize);
                    optionGoToRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    optionGoToRelativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    imageViewOptionGoTo.setLayoutParams(optionGoToRelativeLayoutParams);

                    relativeLayoutOptionRow.addView(textViewOptionTitle);
                    relativeLayoutOptionRow.addView(textViewOptionUserSelection);
                    relativeLayoutOptionRow.addView(imageViewOptionGoTo);
                    // Rows are added in the order of menuItemOptions, which follows
                    // assignedOptions.
                    linearLayoutOptionsContainer.addView(relativeLayoutOptionRow);
                }
            }

            // The comments separator, title, edit button and text share one visibility based on
            // the item's commentsEnabled flag.
            int commentsVisibility = (menuItemCommentsEnabled) ? View.VISIBLE : View.GONE;
            View separatorLineComments = view.findViewById(R.id.separator_line_menu_item_comments);
            separatorLineComments.setVisibility(commentsVisibility);
            TextView textViewCommentsTitle = (TextView) view.findViewById(R.id.text_menu_item_comments_title);
            textViewCommentsTitle.setVisibility(commentsVisibility);
            TextView textViewCommentsEditButton = (TextView) view.findViewById(R.id.text_menu_item_comments_edit_button);
            textViewCommentsEditButton.setVisibility(commentsVisibility);
            textViewCommentsEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed EDIT COMMENTS Button");
                    displayEditOrderCommentsDialog();
                }
            });
            textViewComments = (TextView) view.findViewById(R.id.text_menu_item_comments);
            textViewComments.setVisibility(commentsVisibility);
            // A newly built view shows the placeholder until a comment has been saved in this
            // fragment instance.
            String orderCommentsText = (sVerifiedOrderComments == null) ? "No special requests" : sVerifiedOrderComments;
            textViewComments.setText(orderCommentsText);

            // Final copies let the anonymous listener capture the item fields; the originals are
            // reassigned inside the loop and so cannot be captured.
            final String sCopyMenuItemImageUrl = sMenuItemImageUrl,
                         sCopyMenuItemTitle = sMenuItemTitle,
                         sCopyMenuItemDescription = sMenuItemDescription,
                         sCopyMenuItemPrice = sMenuItemPrice;
            Button buttonAddToCart = (Button) view.findViewById(R.id.button_add_to_cart);
            buttonAddToCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed ADD TO CART Button");

                    // For each option whose required is "Y", looks for any saved value with
                    // matching ids. The loop stops at the first option with none, so the alert
                    // names only that first option in row order.
                    boolean bRequiredOptionMissing = false;
                    String sMissingOptionTitle = "";
                    for (MenuItemOption menuItemOption : menuItemOptions) {
                        if (menuItemOption.getRequired().equals("Y")) {
                            boolean bFoundOptionValue = false;
                            for (MenuItemOptionValue menuItemOptionValue : selectedMenuItemOptionValues) {
                                if (menuItemOptionValue.getCategoryId().equals(menuItemOption.getCategoryId()) &&
                                        menuItemOptionValue.getItemId().equals(menuItemOption.getItemId()) &&
                                        menuItemOptionValue.getOptionId().equals(menuItemOption.getOptionId())){
                                    bFoundOptionValue = true;
                                }
                            }
                            if (! bFoundOptionValue) {
                                bRequiredOptionMissing = true;
                                sMissingOptionTitle = menuItemOption.getTitle();
                                break;
                            }
                        }
                    }

                    if (bRequiredOptionMissing) {
                        // The alert replaces the add step; the cart is left unchanged.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Oops!");
                        alertDialog.setMessage("You first need to select a \""+ sMissingOptionTitle +"\" before you can add this item to your basket :)");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    } else {
                        // Copies only title and price of each value, and takes every entry in
                        // selectedMenuItemOptionValues whatever its ids.
                        ArrayList<ShoppingCartItemOptionValue> shoppingCartItemOptionValues = new ArrayList<ShoppingCartItemOptionValue>();
                        for (MenuItemOptionValue menuItemOptionValue : selectedMenuItemOptionValues) {
                            ShoppingCartItemOptionValue shoppingCartItemOptionValue = new ShoppingCartItemOptionValue(menuItemOptionValue.getTitle(), menuItemOptionValue.getPrice());
                            shoppingCartItemOptionValues.add(shoppingCartItemOptionValue);
                        }

                        // Without saved comments the cart item gets an empty string, not null.
                        String sOrderComments = (sVerifiedOrderComments == null) ? "" : sVerifiedOrderComments;

                        ShoppingCartItem shoppingCartItem = new ShoppingCartItem(sCopyMenuItemImageUrl, sCopyMenuItemTitle, sCopyMenuItemDescription, sCopyMenuItemPrice, sOrderComments, shoppingCartItemOptionValues);
                        // Appends to the cart list shared through AppManager; each successful tap
                        // adds a separate entry, so two taps give two cart items.
                        AppManager.getInstance().shoppingCartItems.add(shoppingCartItem);
                        // Updates the badge so the new count shows right away.
                        refreshView();

                        // Vibrate device.
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        // VibrationEffect exists from API 26, so older versions use the deprecated
                        // vibrate(long); both vibrate for 200 ms.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            vibrator.vibrate(200);
                        } else {
                            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                        }
                    }
                }
            });

            // Runs once after shoppingCartItemCountLabel and pickupLocationText are assigned,
            // filling the badge and location label for the first time.
            refreshView();

        } catch (JSONException e) {
            // Only JSONException is caught here; other runtime exceptions raised during setup
            // propagate to the caller.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MenuItemDetailsFragment onDetach...");
        super.onDetach();
        // Any listener that runs after detaching will see a null context.
        context = null;
    }

    /**
     * Badge text is the cart size and is hidden at zero. The location label shows "[...]" when the
     * favourite location name is empty. Called at the end of setup and after each add to cart.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        shoppingCartItemCountLabel.setText(String.valueOf(AppManager.getInstance().shoppingCartItems.size()));
        shoppingCartItemCountLabel.setVisibility((AppManager.getInstance().shoppingCartItems.size() > 0) ? View.VISIBLE : View.GONE);
        String sFavoriteLocationName = AppManager.getInstance().getFavoriteLocationName();
        String pickupLocationLabel = (sFavoriteLocationName.equals("")) ? "[...]" : sFavoriteLocationName;
        pickupLocationText.setText(pickupLocationLabel);
    }

    /**
     * Opens an edit dialog pre-filled with the saved comment. Cancel discards the text, and Done
     * saves non-empty trimmed text into sVerifiedOrderComments and the comments label.
     */
    private void displayEditOrderCommentsDialog() {
        Log.i("INFO", "Display Edit Order Comments Dialog");
        // getView is non-null only while this fragment's view exists, which holds while its edit
        // button can be tapped.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null root because the AlertDialog becomes the parent through setView.
        View dialogView = inflater.inflate(R.layout.dialog_menu_item_comments, null);
        alertDialog.setView(dialogView);

        final EditText inputComments = (EditText) dialogView.findViewById(R.id.input_menu_item_comments);
        if (sVerifiedOrderComments != null) {
            inputComments.setText(sVerifiedOrderComments);
        }

        final Button buttonCancel = (Button) dialogView.findViewById(R.id.button_menu_item_comments_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });
        Button buttonDone = (Button) dialogView.findViewById(R.id.button_menu_item_comments_done);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty; "  no foam " is saved as
                // "no foam".
                String sOrderComments = inputComments.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Order Comments [" + sOrderComments +"]");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Empty input keeps the edit dialog open and shows the alert on top of it, so a
                // saved comment cannot be cleared back to null here.
                if (sOrderComments.isEmpty()) {
                    displayInvalidOrderCommentsAlert();
                } else {
                    alertDialog.dismiss();
                    sVerifiedOrderComments = sOrderComments;
                    textViewComments.setText(sOrderComments);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * The alert's OK only closes the alert itself, leaving the edit dialog underneath for another
     * try.
     */
    private void displayInvalidOrderCommentsAlert() {
        Log.i("INFO", "Display Invalid Order Comments Alert");
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a brief, clear request for this order in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

}
