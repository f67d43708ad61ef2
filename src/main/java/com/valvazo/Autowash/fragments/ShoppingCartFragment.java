/*
 * Shows the signed-in user's shopping cart, which is held in the shared AppManager list, and moves
 * the user on through TabsActivity.displayFragment. onViewCreated first reads a login flag from
 * shared preferences. Without it, the fragment hands off to the account overview screen and copies
 * along the navigation parameters it received. Otherwise it loads a background image, wires the
 * back, pickup-location and continue buttons, and calls refreshView. refreshView rebuilds the
 * list, totals the cart in cents, splits the total between account balance and card charge, and
 * updates the labels and the continue button; the row adapter's add and remove buttons edit the
 * shared list and call refreshView again.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.valvazo.Autowash.utilities.Constants;
import com.valvazo.Autowash.utilities.ShoppingCartItem;
import com.valvazo.Autowash.utilities.ShoppingCartItemOptionValue;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ShoppingCartFragment extends Fragment {

    /**
     * Host context, set on attach and cleared in onDetach; refreshView passes it to each new row
     * adapter, which uses it for inflation and image loading.
     */
    Context context;

    FrameLayout frameLayout;

    TextView toolbarTitle;

    TextView pickupLocationText;

    ListView listView;

    /**
     * Balance parsed from the app content's "balance" object on each refreshView; an empty string
     * counts as 0.0.
     */
    double accountBalanceDollars;

    /**
     * Balance left after this order, as computed in refreshView; when it differs from
     * accountBalanceDollars, the total label shows how much balance is used.
     */
    double accountBalanceDollarsUpdated;

    /**
     * Amount left for the card after balance is applied; it is either 0.0, the payment processor's
     * minimum, or total minus balance.
     */
    double creditCardChargeAmountDollars;

    /**
     * Cart total in dollars, derived from a whole-cent sum so that per-item rounding does not
     * drift across items.
     */
    double shoppingCartTotalAmountDollars;

    TextView informationMessage;

    /**
     * Replaced with a new adapter on every refreshView rather than updated in place.
     */
    ShoppingCartItemArrayAdapter shoppingCartItemArrayAdapter;

    TextView totalAmount;

    Button continueButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside ShoppingCartFragment onAttach(Context)...");
        // Both attach overloads route to one helper, so context is stored whichever overload the
        // platform version calls.
        onAttachToContext(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        Log.i("INFO", "Inside ShoppingCartFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside ShoppingCartFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i("INFO", "Inside ShoppingCartFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_shopping_cart, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ShoppingCartFragment onViewCreated...");

        // The arguments bundle must carry this serialized map; the same map object is mutated by
        // the pickup-location handler and passed on to later fragments.
        final HashMap<String, String> bundleParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing key defaults to false, so a user with no saved flag is sent to the login flow.
        final boolean loggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);
        // Retrieve Bundle Parameters
        final String currentFragmentId = getArguments().getString("FRAGMENT_ID");
        final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // Logged-out path: builds a fresh map that records the current screen under the PRE_LOGIN
        // keys, forwards the menu item and previous-screen keys unchanged, and adds the headings
        // and descriptions for the account screens before showing "AccountOverview". No views are
        // wired and refreshView is not called on this path.
        if (!loggedIn) {

            HashMap<String, String> parametersMap = new HashMap<>();

            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (currentIncludeBackButton ? "Y" : "N"));
            parametersMap.put("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID", bundleParametersMap.get("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID"));
            parametersMap.put("com.valvazo.Autowash.KEY_MENU_ITEM_ID", bundleParametersMap.get("com.valvazo.Autowash.KEY_MENU_ITEM_ID"));
            parametersMap.put("com.valvazo.Autowash.KEY_MENU_ITEM_TITLE", bundleParametersMap.get("com.valvazo.Autowash.KEY_MENU_ITEM_TITLE"));
            parametersMap.put("com.valvazo.Autowash.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES", bundleParametersMap.get("com.valvazo.Autowash.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES"));
            parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_FRAGMENT_ID", bundleParametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_FRAGMENT_ID"));
            parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE", bundleParametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE"));
            parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", bundleParametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON"));
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Secure Checkout");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "View your shopping cart and\npurchase items with one tap\nthrough your secure account.");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Create Account");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below to\nsecurely purchase your items.".toString());
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto securely purchase your items.".toString());

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);

        } else {

            // Set Background Image
            JSONObject appContent = AppManager.getInstance().appContent;
            JSONObject appContentStyles = appContent.optJSONObject("styles");
            String viewBackgroundImageUrl = appContentStyles.optString("viewBackgroundImageUrl");
            final String backgroundImageUrl = viewBackgroundImageUrl;
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout =  (FrameLayout) view.findViewById(R.id.fragment_shopping_cart_container);
            // The image is loaded into a detached ImageView only to obtain its drawable; the
            // callback then puts that drawable on the frame layout as its background, and if
            // loading fails the frame keeps its existing background.
            Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Check if Background Image Blur is Set
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Reduces to "flag non-empty and not Y": an explicit other value shows the
                    // image unblurred, while an empty flag or "Y" both take the blur branch.
                    if (!sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y"))) {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    } else {
                        try {

                            // Apply Background Image Blur Effect
                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Blurs a quarter-size copy and scales it back up by four; for
                            // example, 1000x800 becomes 250x200 and returns to 1000x800, but the
                            // int truncation turns a 1001-pixel width into 250 and then 1000.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * .25), (int) (bitmap.getHeight() * .25), false);
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);
                            backgroundImage.setImageBitmap(bitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError exception) {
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

            toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_shopping_cart_title);

            ImageView backButton = (ImageView) view.findViewById(R.id.img_shopping_cart_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Return to Previous Menu Fragment
                    String previousFragment = bundleParametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_FRAGMENT_ID");
                    String previousMenuItemTitle = bundleParametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE");
                    // Only the exact string "Y" shows a back button on the previous screen; a
                    // missing value counts as no.
                    boolean previousIncludeBackButton = "Y".equals(bundleParametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON"));
                    ((TabsActivity) getActivity()).displayFragment(previousFragment, previousMenuItemTitle, previousIncludeBackButton, bundleParametersMap);
                }
            });
            // Same value as currentIncludeBackButton, read again from the arguments.
            backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            // Pickup Location Button
            RelativeLayout pickupLocationButtonContainer = (RelativeLayout) view.findViewById(R.id.button_pickup_location);
            pickupLocationText = (TextView) view.findViewById(R.id.text_pickup_location);
            pickupLocationButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed PICKUP LOCATION");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Pass Along Navigation Info to the Confirm Location Fragment
                    bundleParametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "ShoppingCart");
                    bundleParametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
                    bundleParametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", (currentIncludeBackButton ? "Y" : "N"));

                    ((TabsActivity) getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, bundleParametersMap);
                }
            });

            // Set Information Message
            informationMessage = (TextView) view.findViewById(R.id.text_shopping_cart_information_message);

            // Shopping Cart Items
            listView = (ListView) view.findViewById(R.id.listview_shopping_cart_items);

            // Total Amount
            totalAmount = (TextView) view.findViewById(R.id.text_shopping_cart_total_amount);

            // Continue Button
            continueButton = (Button) view.findViewById(R.id.button_continue);
            continueButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    Log.i("INFO", "Pressed CONTINUE");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    boolean pickupTimeDisabled = false;
                    // optString returns an empty string rather than null for a missing key, so
                    // only an explicit "Y" skips the pickup-time screen.
                    String sPickupTimeDisabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("pickupTimeDisabled");
                    if (null != sPickupTimeDisabled && "Y".equals(sPickupTimeDisabled)) {
                        pickupTimeDisabled = true;
                    }

                    // Launch Pickup Time Fragment or Process Payment Fragment
                    if (pickupTimeDisabled) {
                        // The checkout screen follows the compile-time payment processor: Stripe
                        // unless the constant is REALEX or MONERIS.
                        String checkoutFragmentId = "CheckoutStripe";
                        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
                            checkoutFragmentId = "CheckoutRealex";
                        }
                        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
                            checkoutFragmentId = "CheckoutMoneris";
                        }
                        ((TabsActivity) getActivity()).displayFragment(checkoutFragmentId, "Confirm Order", true, bundleParametersMap);
                    } else {
                        ((TabsActivity) getActivity()).displayFragment("PickupTime", "Set Pickup Time", true, bundleParametersMap);
                    }
                }
            });

            // Runs only after every view field above is assigned, because refreshView reads all of
            // them.
            refreshView();
        }
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside ShoppingCartFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside ShoppingCartFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside ShoppingCartFragment onDetach...");

        super.onDetach();

        // Cleared so the fragment keeps no reference to a detached host; refreshView must not run
        // after this point, since it builds an adapter from context.
        this.context = null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("deprecation")
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        // Read once here and reused in the total label; rows read it again themselves.
        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        // The count is the number of list entries, e.g. "Cart (3)" for three entries; each press
        // of a row's add button appends another entry.
        toolbarTitle.setText(currentMenuItemTitle + " (" + AppManager.getInstance().shoppingCartItems.size() + ")");

        // Set Text on Pickup Location Button
        String sFavoriteLocationName = AppManager.getInstance().getFavoriteLocationName();
        // Shows "[...]" as a placeholder when no favourite location name is set.
        String sPickupLocationText = (sFavoriteLocationName.equals("")) ? "[...]" : sFavoriteLocationName;
        pickupLocationText.setText(sPickupLocationText);

        // ----- Information Message -----

        int visibilityInformationMessage = View.GONE;
        // The information message is shown only when the cart is empty.
        if (AppManager.getInstance().shoppingCartItems.isEmpty()) {
            visibilityInformationMessage = View.VISIBLE;
        }
        informationMessage.setVisibility(visibilityInformationMessage);

        // ----- Update Shopping Cart Items -----

        // Save ListView Scroll Position
        int indexFirstVisibleListItem = listView.getFirstVisiblePosition();
        View viewListViewTopItem = listView.getChildAt(0);
        int topOffset = (viewListViewTopItem == null ? 0 : viewListViewTopItem.getTop() - listView.getPaddingTop());

        shoppingCartItemArrayAdapter = new ShoppingCartItemArrayAdapter(context, R.layout.list_row_shopping_cart_item, AppManager.getInstance().shoppingCartItems);
        listView.setAdapter(shoppingCartItemArrayAdapter);
        shoppingCartItemArrayAdapter.notifyDataSetChanged();

        // Restore ListView Scroll Position
        listView.setSelectionFromTop(indexFirstVisibleListItem, topOffset);

        // Calculate Account Balance
        String sAccountBalanceDollars = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // A non-numeric balance string makes Double.valueOf throw a NumberFormatException.
        accountBalanceDollars = (sAccountBalanceDollars.isEmpty()) ? 0.0 : Double.valueOf(sAccountBalanceDollars);

        // Calculate total amount
        int shoppingCartTotalAmountCents = 0;
        // Prices are strings, parsed per item; an unparseable price throws a
        // NumberFormatException. Each item is rounded to whole cents before summing, e.g. quantity
        // 2 at base "3.25" plus one option "0.50" gives 7.50, which adds 750 cents.
        for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {

            // Base Item Price
            double itemPrice = Double.parseDouble(shoppingCartItem.getPrice());

            // Add Additional Price of User Selected Options
            for (ShoppingCartItemOptionValue option : shoppingCartItem.getOptionValues()) {
                itemPrice += Double.parseDouble(option.getPrice());
            }

            // Multiply Item Price by Quantity
            double itemTotal = itemPrice;
            itemTotal = itemTotal * shoppingCartItem.getItemQuantity();

            // Add Item Total in Cents
            shoppingCartTotalAmountCents += (int) Math.round(itemTotal * 100);
        }
        shoppingCartTotalAmountDollars = shoppingCartTotalAmountCents / 100.0;

        // Determine Minimum Credit Card Charge Amount
        double minimumChargeAmount = .50;
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
            minimumChargeAmount = .10;
        }

        // Determine Order Totals
        creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;
        // Worked cases with a 0.50 minimum. First, total 10.00 and balance 3.00 give a 7.00 charge
        // and use all 3.00. Second, total 10.00 and balance 9.70 leave 0.30, below the minimum, so
        // the charge becomes 0.50 and 9.50 of balance is used, leaving 0.20. Third, total 5.00 and
        // balance 8.00 give no charge and use 5.00, leaving 3.00.
        if (creditCardChargeAmountDollars >= minimumChargeAmount) {

            // Use Entire Account Balance
            creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;
            accountBalanceDollarsUpdated = 0.0;
        } else if (creditCardChargeAmountDollars < minimumChargeAmount && creditCardChargeAmountDollars > 0) {

            // Use Just Enough Account Balance to Keep the Minimum Charge Amount
            creditCardChargeAmountDollars = minimumChargeAmount;
            accountBalanceDollarsUpdated = accountBalanceDollars - (shoppingCartTotalAmountDollars - minimumChargeAmount);
        } else {

            // Use Only Account Balance
            creditCardChargeAmountDollars = 0.0;
            accountBalanceDollarsUpdated = accountBalanceDollars - shoppingCartTotalAmountDollars;
        }

        // With a zero balance and a total of at least the minimum, the updated balance stays 0.0,
        // so the plain total is shown.
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {

            // Subtract to Find Amount Balance Used
            double accountBalanceDollarsUsed = accountBalanceDollars - accountBalanceDollarsUpdated;

            // For example, "$10.00 (Use $9.50 Balance)"; the figures are formatted with Locale.US
            // so the decimal separator is always a dot.
            totalAmount.setText(sCurrencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars) + " (Use " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUsed) + " Balance" + ")");
        } else {
            totalAmount.setText(sCurrencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        }

        Log.i("INFO", "Account Balance [" + accountBalanceDollars + "], Account Balance Updated [" + accountBalanceDollarsUpdated + "], Order Total [" + shoppingCartTotalAmountDollars + "], Credit Card Charge Amount [" + creditCardChargeAmountDollars + "]");

        // Enable/Disable Continue Button
        boolean continueButtonEnabled = (AppManager.getInstance().shoppingCartItems.size() > 0) ? true : false;
        Drawable continueButtonBackground = null;
        // Before Lollipop, only the deprecated single-argument getDrawable exists; from Lollipop
        // on, the overload with a null theme is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        if (continueButtonEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }
        continueButton.setEnabled(continueButtonEnabled);
        continueButton.setBackground(continueButtonBackground);
    }

    /**
     * Row adapter bound directly to AppManager's shared list; its add and remove handlers change
     * that list and rely on refreshView to rebuild the adapter and totals.
     */
    public class ShoppingCartItemArrayAdapter extends ArrayAdapter<ShoppingCartItem> {

        private final Context context;
        private final int resourceId;
        private final List<ShoppingCartItem> values;

        public ShoppingCartItemArrayAdapter(Context context, int resourceId, List<ShoppingCartItem> values) {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a fresh row on every call, so the listeners and the layout listener set
            // below belong to that row alone.
            final View rowView = inflater.inflate(resourceId, parent, false);

            final ShoppingCartItem shoppingCartItem = values.get(position);

            // Set Title
            TextView shoppingCartItemTitle = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_title);
            shoppingCartItemTitle.setText(shoppingCartItem.getTitle());

            // Set Icon
            final ImageView shoppingCartItemImage = (ImageView) rowView.findViewById(R.id.img_shopping_cart_item_icon);
            shoppingCartItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            float cornerRadiusDp = 5;
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(cornerRadiusDp)
                    .oval(false)
                    .build();
            // Loads the item image with 5dp rounded corners and no oval mask, cropped to fill the
            // image view.
            Picasso.with(context).load(shoppingCartItem.getImageUrl())
                    .transform(transformation)
                    .into(shoppingCartItemImage);

            // Set Price
            TextView shoppingCartItemPrice = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_price);
            String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
            // Uses the base price only; option prices are listed separately below. For example,
            // quantity 2 at "3.50" shows "$7.00 (2 x $3.50)", while quantity 1 shows the raw price
            // string after the symbol.
            String sTotalPrice = String.format(Locale.US, "%.2f", (shoppingCartItem.getItemQuantity() * Double.valueOf(shoppingCartItem.getPrice())));
            String sPriceLabel = (shoppingCartItem.getItemQuantity() > 1) ? sCurrencySymbol + sTotalPrice + " (" + shoppingCartItem.getItemQuantity() + " x " + sCurrencySymbol + shoppingCartItem.getPrice() + ")" : sCurrencySymbol + shoppingCartItem.getPrice();
            shoppingCartItemPrice.setText(sPriceLabel);
            // The price is hidden when the base price is zero or negative.
            int visibility = (Double.valueOf(shoppingCartItem.getPrice()) > 0) ? View.VISIBLE : View.GONE;
            shoppingCartItemPrice.setVisibility(visibility);

            // Set Selected Option (s)
            TextView selectedOptions = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_options);
            ArrayList<String> optionUserSelections = new ArrayList<>();
            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                Log.i("INFO", "Option Value Title [" + shoppingCartItemOptionValue.getTitle() + "]");
                // Each option becomes one bullet line, such as "• Title - $0.50", and the lines
                // are joined with newlines below.
                optionUserSelections.add("\u2022 " + shoppingCartItemOptionValue.getTitle() + " - " + sCurrencySymbol + shoppingCartItemOptionValue.getPrice());
            }
            if (optionUserSelections.isEmpty()) {
                selectedOptions.setVisibility(View.GONE);
            } else {
                selectedOptions.setVisibility(View.VISIBLE);
                selectedOptions.setText(TextUtils.join("\n", optionUserSelections));
            }

            // Set Order Comments
            TextView orderComments = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_comments);
            orderComments.setText(shoppingCartItem.getComments());
            // The comments line is hidden when the comment string is empty; a null comment would
            // fail here.
            visibility = (shoppingCartItem.getComments().isEmpty()) ? View.GONE : View.VISIBLE;
            orderComments.setVisibility(visibility);

            // Set Add Button
            final RelativeLayout addQuantityButton = (RelativeLayout) rowView.findViewById(R.id.button_increment_quantity);
            final ImageView addQuantityImage = (ImageView) rowView.findViewById(R.id.img_increment_quantity);
            addQuantityImage.setColorFilter(Color.rgb(255, 255, 255));
            addQuantityButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed ADD Quantity!");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Clone Shopping Cart Item Option Values
                    ArrayList<ShoppingCartItemOptionValue> duplicateShoppingCartItemOptionValues = new ArrayList<ShoppingCartItemOptionValue>();
                    for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                        duplicateShoppingCartItemOptionValues.add(new ShoppingCartItemOptionValue(new String(shoppingCartItemOptionValue.getTitle()), new String(shoppingCartItemOptionValue.getPrice())));
                    }

                    // Add Cloned Shopping Cart Item
                    ShoppingCartItem duplicateShoppingCartItem = new ShoppingCartItem(new String(shoppingCartItem.getImageUrl()), new String(shoppingCartItem.getTitle()), new String(shoppingCartItem.getDescription()), new String(shoppingCartItem.getPrice()), new String(shoppingCartItem.getComments()), duplicateShoppingCartItemOptionValues);
                    // Appends a separate list entry instead of changing this row's quantity field;
                    // how the new item's quantity is set depends on the ShoppingCartItem
                    // constructor.
                    AppManager.getInstance().shoppingCartItems.add(duplicateShoppingCartItem);

                    refreshView();
                }
            });

            // Set Remove Button
            final RelativeLayout removeQuantityButton = (RelativeLayout) rowView.findViewById(R.id.button_decrement_quantity);
            final ImageView removeQuantityImage = (ImageView) rowView.findViewById(R.id.img_decrement_quantity);
            removeQuantityImage.setColorFilter(Color.rgb(255, 255, 255));
            removeQuantityButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed REMOVE Quantity!");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // List.remove(Object) removes the first entry the list considers equal to this
                    // row's item, then refreshView recomputes the totals and the button state.
                    AppManager.getInstance().shoppingCartItems.remove(shoppingCartItem);
                    refreshView();
                }
            });

            // Override LayoutListener
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {

                    // Runs after the row is measured, so the row width is known. The image is made
                    // square at a quarter of that width, e.g. a 1080-pixel row gives a 270x270
                    // image.
                    if (shoppingCartItemImage.getVisibility() == View.VISIBLE) {

                        // Set Image Dimensions
                        int imageWidth = (int) (rowView.getWidth() * .25);
                        int imageHeight = imageWidth;
                        Log.i("INFO", "Setting Image Dimensions... Width [" + imageWidth + "], Height [" + imageHeight + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");

                        shoppingCartItemImage.getLayoutParams().width = imageWidth;
                        shoppingCartItemImage.getLayoutParams().height = imageHeight;
                    }

                    // Remove the OnGlobalLayout Listener Once it Has Fired
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }
}
