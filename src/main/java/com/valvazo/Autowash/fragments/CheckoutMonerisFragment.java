/*
 * Runs the checkout screen for the app-wide shopping cart. It lists the cart items with add and
 * remove controls, splits the order total between the stored account balance and a card charge,
 * and sends the pay action either to a card-payment screen or straight to order completion.
 * onViewCreated wires the views and click handlers, then calls refreshView. Cart changes, an
 * accepted referral code and a completed order each call refreshView again. The amount fields that
 * refreshView writes are the shared state later read by the pay handler, executeCreditCardPayment,
 * saveOrderDetails and processSuccessfulPayment. Network calls go through the app-wide Volley
 * queue, and the inner adapter edits AppManager's cart list directly.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.ShoppingCartItem;
import com.valvazo.Autowash.utilities.ShoppingCartItemOptionValue;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the platform android.app.Fragment. It expects arguments MENU_ITEM_TITLE,
 * INCLUDE_BACK_BUTTON, FRAGMENT_ID and a serialized HashMap under BUNDLE_PARAMETERS_MAP. The
 * handlers cast getActivity() to both TabsActivity and BaseActivity, so the host must be castable
 * to each.
 */
public class CheckoutMonerisFragment extends Fragment {
    
    /**
     * Host context, captured on attach and set to null in onDetach. Dialogs and the list adapter
     * are built from it, and the validation callbacks treat null here as a sign that the fragment
     * has detached.
     */
    Context context;
    
    FrameLayout frameLayout;
    TextView pickupLocationText;
    TextView informationMessage;
    TextView referralCode;
    ImageView enterReferralCodeButton;
    ListView listView;
    TextView totalAmount;
    Button payButton;

    /**
     * Replaced by a new instance on every refreshView. Each instance is bound to AppManager's cart
     * list object itself.
     */
    ShoppingCartItemArrayAdapter shoppingCartItemArrayAdapter;

    /**
     * Parsed from appContent's balance.balanceAmount on each refresh; it is 0 when that string is
     * empty.
     */
    double accountBalanceDollars;
    /**
     * Balance left after this order, derived in refreshView. It differs from accountBalanceDollars
     * only when some balance is consumed. That difference drives the "Use ... Balance" label, the
     * pay dialogs and the balance update after a purchase.
     */
    double accountBalanceDollarsUpdated;
    /**
     * Sum of every cart entry (base price plus option prices, times quantity), added up in whole
     * cents and then turned back into dollars.
     */
    double shoppingCartTotalAmountDollars;
    /**
     * Amount left for the card. With a positive minimum, refreshView leaves this at zero when the
     * balance covers the order, and otherwise at getMinimumChargeAmount() or more.
     */
    double creditCardChargeAmountDollars;
    /**
     * Set only when the server accepts a code in validateReferralCode, so null means no code. A
     * non-null value goes to the payment screen, or to processReferralCodePurchase after a
     * balance-only order.
     */
    String referralCodeValue = null;

    /**
     * Both attach overloads lead into the same single assignment. Whichever one the platform
     * version calls, and however often, context ends up holding the host.
     */
    @Override
    public void onAttach( Context context ) {
        super.onAttach(context);
        Log.i("INFO", "Inside CheckoutMonerisFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach( Activity context ) {
        super.onAttach(context);
        Log.i("INFO", "Inside CheckoutMonerisFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext( Context context ) {
        this.context = context;    
    }    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CheckoutMonerisFragment onCreate...");
    }

    @Override
    public View onCreateView( LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutMonerisFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_checkout_moneris, container, false);
    }

    /**
     * Wires every view and handler, then calls refreshView for the first totals. A missing styles
     * object or viewBackgroundImageUrl throws JSONException from the opening lines. The catch at
     * the end then skips all the later setup, so no click handler is attached and refreshView
     * never runs.
     */
    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        Log.i("INFO", "Inside CheckoutMonerisFragment onViewCreated...");
        
        try {

            String sViewBackgroundImageUrl;
            JSONObject oJsonObjectStyles;

            oJsonObjectStyles = AppManager.getInstance().appContent.getJSONObject("styles");
            sViewBackgroundImageUrl = oJsonObjectStyles.getString("viewBackgroundImageUrl");

            final String backgroundImageUrl = sViewBackgroundImageUrl;
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_checkout_moneris_container);

            // Picasso loads the image asynchronously into an ImageView that is never added to the
            // layout. That view only holds the drawable, which onSuccess turns into the container
            // background; if loading fails, the background is left unchanged.
            Picasso.with(view.getContext())
            .load(backgroundImageUrl)
            .into(backgroundImage, new Callback() {
                
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // The image is used as-is only when viewBackgroundImageBlur is non-empty and
                    // not "Y". An empty value and "Y" both take the blur path below.
                    if ( (!sViewBackgroundImageBlur.isEmpty()) &&
                            ((sViewBackgroundImageBlur.isEmpty()) || (!sViewBackgroundImageBlur.equals("Y"))) ) {

                        frameLayout.setBackground(backgroundImage.getDrawable());

                    } else {

                        try {

                            // Blurring runs on a quarter-size copy, which is then scaled back up
                            // by four. For example, 1080x1920 is blurred at 270x480 and returns to
                            // 1080x1920. The cast requires that Picasso set a BitmapDrawable.
                            Bitmap backgroundImageBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            backgroundImageBitmap = Bitmap.createScaledBitmap(backgroundImageBitmap, (int)(backgroundImageBitmap.getWidth() * 0.25), (int)(backgroundImageBitmap.getHeight() * 0.25), false);

                            backgroundImageBitmap = AppManager.getInstance().blurImage(backgroundImageBitmap);
                            backgroundImageBitmap = Bitmap.createScaledBitmap(backgroundImageBitmap, (int)(backgroundImageBitmap.getWidth() * 4.0), (int)(backgroundImageBitmap.getHeight() * 4.0), false);

                            backgroundImage.setImageBitmap(backgroundImageBitmap);

                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } catch ( OutOfMemoryError exception ) {
                            // When memory runs out before setImageBitmap, backgroundImage still
                            // holds the unblurred drawable, so that drawable becomes the
                            // background.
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

            TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_checkout_title);
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Parameters map that travels between the checkout screens. This fragment passes it to
            // the back, location and payment screens, and reads the requested pickup time from it
            // when an order is saved.
            final HashMap<String, String> bundleParametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            ImageView backButton = (ImageView)view.findViewById(R.id.img_checkout_back_button);

            backButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    boolean pickupTimeDisabled;
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    String sPickupTimeDisabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("pickupTimeDisabled");
                    // When pickupTimeDisabled is "Y", back goes straight to the basket screen. Any
                    // other value, including an empty one, goes to the pickup-time screen.
                    pickupTimeDisabled = ((sPickupTimeDisabled != null) && ("Y".equals(sPickupTimeDisabled)));

                    if ( pickupTimeDisabled ) {
                        ((TabsActivity)getActivity()).displayFragment("ShoppingCart", "My Basket", true, bundleParametersMap);
                    } else {
                        ((TabsActivity)getActivity()).displayFragment("PickupTime", "Set Pickup Time", true, bundleParametersMap);
                    }
                }

            });

            // The button appears only when the caller asked for it, but its click handler is
            // attached either way.
            if ( getArguments().getBoolean("INCLUDE_BACK_BUTTON") ) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
            }

            RelativeLayout pickupLocationButtonContainer = (RelativeLayout)view.findViewById(R.id.button_pickup_location);
            pickupLocationText = (TextView)view.findViewById(R.id.text_pickup_location);

            final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            pickupLocationButtonContainer.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed PICKUP LOCATION");
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    
                    // parametersHashMap is the same object as bundleParametersMap. The three keys
                    // added here therefore stay in the map that this fragment later hands to other
                    // screens. They carry this fragment's id, its title and its back-button flag
                    // ("Y" or "N") to the confirm-location screen.
                    HashMap<String, String> parametersHashMap = bundleParametersMap;
                    parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", getArguments().getString("FRAGMENT_ID"));
                    parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
                    parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", (currentIncludeBackButton ? "Y" : "N"));
                    ((TabsActivity)getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, parametersHashMap);
                }

            });

            informationMessage = (TextView)view.findViewById(R.id.text_checkout_information_message);

            referralCode = (TextView)view.findViewById(R.id.text_referral_code_value);

            // Tapping the code text and tapping the edit icon both open the same referral-code
            // dialog.
            referralCode.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            enterReferralCodeButton = (ImageView)view.findViewById(R.id.img_enter_referral_code);
            enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            listView = (ListView)view.findViewById(R.id.listview_shopping_cart_items);
            
            totalAmount = (TextView)view.findViewById(R.id.text_checkout_total_amount);
            payButton = (Button)view.findViewById(R.id.button_pay);

            payButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed PAY");
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

                    // There are three outcomes. A card charge with some balance applied shows an
                    // explanatory dialog, and its OK opens the card screen. A card charge with no
                    // balance applied opens the card screen at once. No card charge means the
                    // balance covers the order, which then completes locally after the dialog.
                    if ( creditCardChargeAmountDollars > 0 ) {

                        if ( accountBalanceDollars != accountBalanceDollarsUpdated ) {

                            // Worked example: a 20.00 order, a 19.50 balance and a 1.00 minimum
                            // give a 1.00 charge and a 0.50 remaining balance, so the dialog
                            // reports 19.00 as used.
                            double accountBalanceDollarsUsed = (accountBalanceDollars - accountBalanceDollarsUpdated);
                            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Congratulations!");
                            alertDialog.setMessage("We were able to apply " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUsed) + " from your account balance to this order. The remaining payment amount is " + sCurrencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + " and your new account balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    executeCreditCardPayment();
                                }

                            });

                            alertDialog.show();  

                        } else {
                            executeCreditCardPayment();
                        }

                    } else {

                        // refreshView disables the button for an empty cart, so this path runs for
                        // a non-empty cart that the balance fully covers. The card step is skipped
                        // entirely.
                        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Congratulations!");
                        alertDialog.setMessage("Your account balance of " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " was enough to fully cover this " + sCurrencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars) + " order, so no additional payment is needed. Your new account balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                processSuccessfulPayment();
                            }

                        });

                        alertDialog.show();  

                    }
                }
            });

            // Fills in the amount fields that the pay handler above depends on.
            refreshView();

        } catch ( JSONException exception ) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CheckoutMonerisFragment onStart...");
        super.onStart();

        // The customer record is requested through the activity only when AppManager has none
        // cached, so coming back to this screen does not fetch it again.
        if ( AppManager.getInstance().monerisCustomer == null ) {
            ((BaseActivity)getActivity()).monerisGetCustomer();
        }

    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CheckoutMonerisFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CheckoutMonerisFragment onDetach...");
        super.onDetach();
        // Nulling context here lets pending validation callbacks see that the fragment is gone.
        // The dialogs and refreshView need it to be non-null.
        context = null;
    }

    @TargetApi(21)
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        String sPickupLocationText;
        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        int visibilityInformationMessage;

        // An empty cart shows the information message instead of an empty list.
        if ( AppManager.getInstance().shoppingCartItems.isEmpty() ) {
            visibilityInformationMessage = View.VISIBLE;
        } else {
            visibilityInformationMessage = View.GONE;
        }

        informationMessage.setVisibility(visibilityInformationMessage);

        String sFavoriteLocationName = AppManager.getInstance().getFavoriteLocationName();

        // An empty favorite-location name is shown as "[...]".
        if ( sFavoriteLocationName.equals("") ) {
            sPickupLocationText = "[...]";
        } else {
            sPickupLocationText = sFavoriteLocationName;
        }

        pickupLocationText.setText(sPickupLocationText);

        // Save ListView scroll position
        int indexFirstVisibleListItem = listView.getFirstVisiblePosition();
        View viewListViewTopItem = listView.getChildAt(0);
        // topOffset keeps a partly scrolled first row in place, because setAdapter resets the
        // scroll position. For example, if row 3 is the first visible row and its top is 40 px
        // above the padding, the list returns to row 3 at -40.
        int topOffset = (viewListViewTopItem == null) ? 0 : (viewListViewTopItem.getTop() - listView.getPaddingTop());

        // A new adapter on each refresh rebuilds every row from the current cart contents.
        shoppingCartItemArrayAdapter = new ShoppingCartItemArrayAdapter(this.context, R.layout.list_row_shopping_cart_item, AppManager.getInstance().shoppingCartItems);
        listView.setAdapter(shoppingCartItemArrayAdapter);
        shoppingCartItemArrayAdapter.notifyDataSetChanged();

        // Restore ListView scroll position
        listView.setSelectionFromTop(indexFirstVisibleListItem, topOffset);

        String sAccountBalanceDollars;
        sAccountBalanceDollars = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // Double.valueOf throws NumberFormatException for any balance string that is non-empty but
        // not a number, and nothing here catches it.
        accountBalanceDollars = (sAccountBalanceDollars.isEmpty()) ? 0 : Double.valueOf(sAccountBalanceDollars);

        // The total is summed in whole cents, so each cart entry is rounded once. For example, a
        // 1.10 base price plus a 0.25 option at quantity 3 gives 4.05, which rounds to 405 cents.
        // An int holds about 21.4 million dollars in cents before it overflows.
        int shoppingCartTotalAmountCents = 0;

        for ( ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems ) {
            double itemPrice = Double.parseDouble(shoppingCartItem.getPrice());

            for ( ShoppingCartItemOptionValue value : shoppingCartItem.getOptionValues() ) {
                itemPrice += Double.parseDouble(value.getPrice());
            }

            itemPrice *= shoppingCartItem.getItemQuantity();
            shoppingCartTotalAmountCents += (int)(Math.round(itemPrice * 100.0));
        }

        // 405 cents becomes 4.05 dollars, so the displayed total matches the cent sum.
        shoppingCartTotalAmountDollars = shoppingCartTotalAmountCents / 100.0;
        double minimumChargeAmount = AppManager.getInstance().getMinimumChargeAmount();

        // Raw amount for the card before adjustment; it is negative when the balance exceeds the
        // total.
        creditCardChargeAmountDollars = (shoppingCartTotalAmountDollars - accountBalanceDollars);

        // For a 20.00 total, a 5.00 balance and a 1.00 minimum, this branch charges 15.00 and sets
        // the remaining balance to 0.00, because all of the balance is used.
        if ( creditCardChargeAmountDollars >= minimumChargeAmount ) {

            creditCardChargeAmountDollars = (shoppingCartTotalAmountDollars - accountBalanceDollars);
            accountBalanceDollarsUpdated = 0.0;

        } else if ( (creditCardChargeAmountDollars < minimumChargeAmount) && (creditCardChargeAmountDollars > 0.0) ) {

            // If the remainder is positive but below the minimum, the card pays the minimum and
            // the balance pays the rest. For example, a 20.00 total, a 19.50 balance and a 1.00
            // minimum give a 1.00 charge and a 0.50 remaining balance.
            creditCardChargeAmountDollars = minimumChargeAmount;
            accountBalanceDollarsUpdated = (accountBalanceDollars - (shoppingCartTotalAmountDollars - minimumChargeAmount));

        } else {

            // The balance covers the whole order here. For example, a 20.00 total with a 25.00
            // balance leaves nothing to charge and 5.00 remaining. With a positive minimum, an
            // empty cart lands here too and the balance stays unchanged.
            creditCardChargeAmountDollars = 0.0;
            accountBalanceDollarsUpdated = (accountBalanceDollars - shoppingCartTotalAmountDollars);

        }

        // The label mentions balance use only when the balance actually changes. A zero starting
        // balance takes the first branch above but still leaves the two values equal.
        if ( accountBalanceDollars != accountBalanceDollarsUpdated ) {

            double accountBalanceDollarsUsed = (accountBalanceDollars - accountBalanceDollarsUpdated);
            totalAmount.setText(sCurrencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars) + " (Use " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUsed) + " Balance)");

        } else {
            totalAmount.setText(sCurrencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        }

        Log.i("INFO", "Account Balance [" + accountBalanceDollars + "], Account Balance Updated [" + accountBalanceDollarsUpdated + "], Order Total [" + shoppingCartTotalAmountDollars + "], Credit Card Charge Amount [" + creditCardChargeAmountDollars + "]");

        String payButtonTitle;
        boolean payButtonEnabled;
        Drawable payButtonBackground;

        // The "Buy Using Balance" title appears only for a non-empty cart with nothing left to
        // charge.
        if ( (!AppManager.getInstance().shoppingCartItems.isEmpty()) && (creditCardChargeAmountDollars == 0.0) ) {
            payButtonTitle = "Buy Using Balance";
        } else {
            payButtonTitle = "Select Payment Method";
        }

        if (!AppManager.getInstance().shoppingCartItems.isEmpty() ) {
            payButtonEnabled = true;
        } else {
            payButtonEnabled = false;
        }

        // The disabled background is loaded first, then swapped for the enabled one when the cart
        // has items. API levels below 21 use the getDrawable overload that takes no theme.
        if ( Build.VERSION.SDK_INT < 21 ) {
            payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        if ( payButtonEnabled ) {

            if ( Build.VERSION.SDK_INT < 21 ) {
                payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

        }

        payButton.setText(payButtonTitle);
        payButton.setEnabled(payButtonEnabled);
        payButton.setBackground(payButtonBackground);

    }

    /**
     * Builds the referral dialog from the layout's own buttons rather than dialog buttons. Done
     * trims the input, closes the dialog, and then either warns that the code is empty or sends
     * the code for validation.
     */
    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");

        getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // The inflate root is null because setView attaches the view to the dialog.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);

        alertDialog.setView(dialogView);

        final Button cancelButton = (Button)dialogView.findViewById(R.id.button_referral_code_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }

        });
     
        final Button doneButton = (Button)dialogView.findViewById(R.id.button_referral_code_done);

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EditText referralCodeInput = (EditText)dialogView.findViewById(R.id.input_referral_code);
                String referralCode = referralCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + referralCode + "]");
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                alertDialog.dismiss();

                if ( referralCode.isEmpty() ) {
                    displayMissingReferralCodeAlert();
                } else {
                    validateReferralCode(referralCode);
                }

            }

        });

        alertDialog.show();

    }

    /**
     * Adds the amounts as two-decimal US-format strings, plus the accepted referral code or an
     * empty string, to the shared parameters map. It then opens the card screen named by
     * paymentFragmentId. The values come from the last refreshView, so that screen receives the
     * same figures the pay dialog showed.
     */
    private void executeCreditCardPayment() {
        Log.i("INFO", "Execute Credit Card Payment");

        HashMap<String, String> bundleParametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        bundleParametersMap.put("com.valvazo.Autowash.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        bundleParametersMap.put("com.valvazo.Autowash.KEY_SHOPPING_CART_TOTAL_AMOUNT_DOLLARS", String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        bundleParametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_BALANCE_DOLLARS", String.format(Locale.US, "%.2f", accountBalanceDollars));
        bundleParametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_BALANCE_DOLLARS_UPDATED", String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        bundleParametersMap.put("com.valvazo.Autowash.KEY_REFERRAL_CODE_VALUE", (referralCodeValue == null) ? "" : referralCodeValue);
        
        ((TabsActivity)getActivity()).displayFragment(paymentFragmentId(), "Payment Details", true, bundleParametersMap);
    }

    /** The screen that takes the card for this order. */
    protected String paymentFragmentId() {
        // Being protected, this can be overridden by a subclass to send the same amounts to a
        // different screen.
        return "CheckoutMonerisPayment";
    }

    /**
     * Completes a balance-only order: it records the order on the server, writes the new balance,
     * records any referral purchase, refreshes the loyalty content, empties the cart and shows a
     * reference id. saveOrderDetails must run before the cart is cleared and before refreshView,
     * because it reads both the cart and the amount fields that refreshView then recomputes for an
     * empty cart.
     */
    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");

        // The reference is the first ten characters of a random UUID after its first hyphen is
        // removed, in upper case. A UUID starting 3f2a9c1d-7b4e, for example, yields 3F2A9C1D7B.
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();
        final List<String> itemTitles = new ArrayList<String>();

        for ( ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems ) {

            final List<String> orderItemOptions = new ArrayList<String>();

            for ( ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues() ) {
                orderItemOptions.add(shoppingCartItemOptionValue.getTitle());
            }

            // Each entry reads like "2 x Wash (Wax, Dry)"; the parentheses are left out when the
            // item has no options.
            String itemOptionsText = (orderItemOptions.isEmpty() ? "" : " (" + TextUtils.join(", ", orderItemOptions) + ")");
            itemTitles.add(shoppingCartItem.getItemQuantity() + " x " + shoppingCartItem.getTitle() + itemOptionsText);

        }

        // Every "&" in the joined text becomes "and", so "Wash & Wax" is sent as "Wash and Wax".
        String orderDescription = TextUtils.join(", ", itemTitles).replace("&", "and");        
        saveOrderDetails(orderReferenceId, AppManager.getInstance().shoppingCartItems.size(), orderDescription);

        // The new balance is sent only when some balance was actually used.
        if ( accountBalanceDollars != accountBalanceDollarsUpdated ) {
            ((BaseActivity)getActivity()).updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        }

        // The code is recorded only if the server accepted it earlier in this fragment's life.
        if ( referralCodeValue != null ) {
            processReferralCodePurchase(referralCodeValue);
        }

        ((BaseActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        // The cart is cleared only after the order and loyalty requests have been queued.
        // refreshView then shows the empty state and disables the pay button.
        AppManager.getInstance().shoppingCartItems.clear();

        refreshView();

        // OK on this dialog opens the Menu screen with no parameters map.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Order Complete!");

        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((TabsActivity)getActivity()).displayFragment("Menu", "Menu", false, null);
            }

        });

        alertDialog.show();  

    }

    /**
     * Used both for an errorMessage returned by the server and for the generic network or parse
     * failure during validation.
     */
    private void displayReferralCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Referral Code Error Alert [" + errorMessage + "]");
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        alertDialog.show();  

    }

    private void displayMissingReferralCodeAlert() {
        Log.i("INFO", "Display Missing Referral Code Alert");
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        alertDialog.show();  

    }

    /**
     * Posts the order without waiting for a result: both listeners only log, so a failed save is
     * neither retried nor shown to the user. The email address and location id fall back to empty
     * strings when preferences do not hold them.
     */
    private void saveOrderDetails(final String orderReferenceId, final int itemCount, final String orderDescription) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        final String webServiceUrl = "https://www.vendor.example/ws/mobile/saveorderdetails.php";

        Map<String, String> postParameters = new HashMap<String, String>();

        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("orderid", orderReferenceId);
        // The charge and order amounts come from the last refreshView. This must therefore run
        // before processSuccessfulPayment clears the cart and refreshes.
        postParameters.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        postParameters.put("orderamount", String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        postParameters.put("itemcount", String.valueOf(itemCount));
        postParameters.put("description", orderDescription);
        postParameters.put("locationid", locationId);

        HashMap<String, String> bundleParametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String sPickupTimeUTC;

        // A missing pickup time is sent as an empty string rather than left out.
        if ( bundleParametersMap.get("com.valvazo.Autowash.KEY_REQUESTED_PICKUP_TIME_UTC") == null ) {
            sPickupTimeUTC = "";
        } else {
            sPickupTimeUTC = bundleParametersMap.get("com.valvazo.Autowash.KEY_REQUESTED_PICKUP_TIME_UTC");
        }

        postParameters.put("pickuptimeutc", sPickupTimeUTC);

        // Each cart entry becomes a JSON object of string fields, with its option titles joined by
        // ", ". The whole array is then stored as text, so orderitems arrives as a JSON string
        // inside the body, not as a nested array.
        JSONArray orderItems = new JSONArray();

        for ( ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems ) {

            Map<String, String> orderItemMap = new HashMap<String, String>();

            orderItemMap.put("itemimageurl", shoppingCartItem.getImageUrl());
            orderItemMap.put("itemquantity", String.valueOf(shoppingCartItem.getItemQuantity()));
            orderItemMap.put("itemtitle", shoppingCartItem.getTitle());
            orderItemMap.put("itemcomments", shoppingCartItem.getComments());

            final List<String> orderItemOptions = new ArrayList<String>();

            for ( ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues() ) {
                orderItemOptions.add(shoppingCartItemOptionValue.getTitle());
            }

            orderItemMap.put("itemoptions", TextUtils.join(", ", orderItemOptions));

            JSONObject orderItem = new JSONObject(orderItemMap);
            orderItems.put(orderItem);

        }

        postParameters.put("orderitems", orderItems.toString());

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + jsonResponse.toString() + "]");
            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse( VolleyError error ) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)..." + " Error Message [" + error.getMessage() + "]");
            }

        };

        // Because the body is non-null, Volley's JsonObjectRequest sends this JSON as a POST.
        // setShouldCache(false) keeps the response out of Volley's cache.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Sends the trimmed code and the stored email as URL-encoded query parameters. On success it
     * stores the code and refreshes; on failure it shows the server's errorMessage or a generic
     * message.
     */
    private void validateReferralCode(final String referralCode) {
        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

        String emailAddress = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        final String webServiceUrl = "https://www.vendor.example/ws/mobile/validatereferralcode.php?appid=YOUR_APP_ID&email=" + Uri.encode(emailAddress) + "&referralcode=" + Uri.encode(referralCode);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse( JSONObject jsonResponse ) {
                String errorMessage;
                boolean error;

                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + jsonResponse.toString() + "]");

                // Ignore the response if the fragment is no longer attached.
                if (context == null) {
                    return;
                }

                try {
                    // A response without "error", or one that reports an error without
                    // "errorMessage", throws JSONException and falls through to the generic alert.
                    error = jsonResponse.getBoolean("error");

                    if ( error ) {

                        errorMessage = jsonResponse.getString("errorMessage");
                        displayReferralCodeErrorAlert(errorMessage);

                    } else {

                        // Only a code the server accepted ever reaches referralCodeValue.
                        referralCodeValue = referralCode;
                        refreshView();

                    }

                } catch ( JSONException exception ) {
                    Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse( VolleyError error ) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)..." + " Error Message [" + error.getMessage() + "]");

                // Ignore the response if the fragment is no longer attached.
                if (context == null) {
                    return;
                }
                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }

        };

        // A null body makes Volley send this request as a GET.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Reports a balance-only purchase made with an accepted referral code, sending the location
     * id, email and code as encoded query parameters. The result is only logged.
     */
    private void processReferralCodePurchase(final String referralCode) {
        Log.i("INFO", "Process Referral Code Purchase [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        final String webServiceUrl = "https://www.vendor.example/ws/mobile/processreferralcodepurchase.php?appid=YOUR_APP_ID&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(emailAddress) + "&referralcode=" + Uri.encode(referralCode);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse( JSONObject jsonResponse ) {
                Log.i("INFO", "Web Service Response (Process Referral Code Purchase) = [" + jsonResponse.toString() + "]");
            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse( VolleyError error ) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code Purchase)..." + " Error Message [" + error.getMessage() + "]");
            }

        };

        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Renders the cart rows. As an inner class it calls the fragment's refreshView after each
     * quantity change, and that call replaces this adapter with a new one.
     */
    public class ShoppingCartItemArrayAdapter extends ArrayAdapter<ShoppingCartItem> {

        private final Context context;
        private final int resourceId;
        private final List<ShoppingCartItem> values;

        /**
         * values is the same list object passed to ArrayAdapter, here AppManager's cart. Edits
         * made by the quantity buttons are therefore seen by the next refresh.
         */
        public ShoppingCartItemArrayAdapter( Context context, int resourceId, List<ShoppingCartItem> values ) {

            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;

        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            // A new row is inflated on every call and convertView is not reused. Each row's
            // listeners and layout observer are therefore bound only to the item at this position.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(resourceId, parent, false);

            final ShoppingCartItem shoppingCartItem = values.get(position);

            TextView shoppingCartItemTitle = (TextView)rowView.findViewById(R.id.text_shopping_cart_item_title);
            shoppingCartItemTitle.setText(shoppingCartItem.getTitle());

            final ImageView shoppingCartItemImage = (ImageView)rowView.findViewById(R.id.img_shopping_cart_item_icon);
            shoppingCartItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Transformation transformation = new RoundedTransformationBuilder()
            .cornerRadiusDp(5)
            .oval(false)
            .build();

            Picasso.with(context)
            .load(shoppingCartItem.getImageUrl())
            .transform(transformation)
            .into(shoppingCartItemImage);

            TextView shoppingCartItemPrice = (TextView)rowView.findViewById(R.id.text_shopping_cart_item_price);

            String sPriceLabel;
            String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
            // The line total is quantity times the base price. For example, quantity 2 at "3.50"
            // shows 7.00 followed by "(2 x 3.50)", with the currency symbol before each amount. A
            // single item shows its price string exactly as stored.
            String sTotalPrice = String.format(Locale.US, "%.2f", (shoppingCartItem.getItemQuantity() * Double.valueOf(shoppingCartItem.getPrice())));

            if ( shoppingCartItem.getItemQuantity() > 1 ) {
                sPriceLabel = sCurrencySymbol + sTotalPrice + " (" + shoppingCartItem.getItemQuantity() + " x " + sCurrencySymbol + shoppingCartItem.getPrice() + ")";
            } else {
                sPriceLabel = sCurrencySymbol + shoppingCartItem.getPrice();
            }

            shoppingCartItemPrice.setText(sPriceLabel);

            int priceVisibility;
            // Items priced at zero or less hide the price line.
            priceVisibility = ((Double.valueOf(shoppingCartItem.getPrice()) > 0.0) ? View.VISIBLE : View.GONE);
            shoppingCartItemPrice.setVisibility(priceVisibility);

            TextView selectedOptions = (TextView)rowView.findViewById(R.id.text_shopping_cart_item_options);
            final ArrayList<String> optionUserSelections = new ArrayList<String>();

            // Each chosen option gets its own bullet line with its price, such as "• Wax - "
            // followed by the currency symbol and "2.00".
            for ( ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues() ) {
                Log.i("INFO", "Option Value Title [" + shoppingCartItemOptionValue.getTitle() + "]");
                optionUserSelections.add("\u2022 " + shoppingCartItemOptionValue.getTitle() + " - " + sCurrencySymbol + shoppingCartItemOptionValue.getPrice());
            }

            if ( optionUserSelections.isEmpty() ) {
                selectedOptions.setVisibility(View.GONE);
            } else {
                selectedOptions.setVisibility(View.VISIBLE);
                selectedOptions.setText(TextUtils.join("\n", optionUserSelections));
            }

            TextView orderComments = (TextView)rowView.findViewById(R.id.text_shopping_cart_item_comments);

            orderComments.setText(shoppingCartItem.getComments());
            // The comments line shows only when the comment string is non-empty.
            orderComments.setVisibility(shoppingCartItem.getComments().isEmpty() ? View.GONE : View.VISIBLE);

            RelativeLayout addQuantityButton = (RelativeLayout)rowView.findViewById(R.id.button_increment_quantity);
            ImageView addQuantityImage = (ImageView)rowView.findViewById(R.id.img_increment_quantity);
            addQuantityImage.setColorFilter(Color.rgb(255,255,255));

            addQuantityButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed ADD Quantity!");
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    // Adding quantity appends a separate cart entry built from new String copies,
                    // with its option values copied the same way, so the new entry shares no
                    // objects with the original.
                    final ArrayList<ShoppingCartItemOptionValue> duplicateShoppingCartItemOptionValues = new ArrayList<ShoppingCartItemOptionValue>();

                    for ( ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues() ) {
                        duplicateShoppingCartItemOptionValues.add(new ShoppingCartItemOptionValue(new String(shoppingCartItemOptionValue.getTitle()), new String(shoppingCartItemOptionValue.getPrice())));
                    }

                    ShoppingCartItem duplicateShoppingCartItem = new ShoppingCartItem(new String(shoppingCartItem.getImageUrl()), new String(shoppingCartItem.getTitle()), new String(shoppingCartItem.getDescription()), new String(shoppingCartItem.getPrice()), new String(shoppingCartItem.getComments()), duplicateShoppingCartItemOptionValues);

                    AppManager.getInstance().shoppingCartItems.add(duplicateShoppingCartItem);
                    refreshView();
                }

            });

            RelativeLayout removeQuantityButton = (RelativeLayout)rowView.findViewById(R.id.button_decrement_quantity);
            ImageView removeQuantityImage = (ImageView)rowView.findViewById(R.id.img_decrement_quantity);
            removeQuantityImage.setColorFilter(Color.rgb(255,255,255));

            removeQuantityButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed REMOVE Quantity!");
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    // List.remove(Object) drops the first entry that ShoppingCartItem's equals
                    // matches to this item; the screen is then recomputed.
                    AppManager.getInstance().shoppingCartItems.remove(shoppingCartItem);
                    refreshView();
                }

            });

            // Sizes the image once the row has a width, making it a square a quarter of the row's
            // width.
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                
                @Override
                public void onGlobalLayout() {

                    if ( shoppingCartItemImage.getVisibility() == View.VISIBLE ) {

                        // For example, a 400 px wide row gives a 100 x 100 px image.
                        int imageWidth = (int)(rowView.getWidth() * 0.25);
                        int imageHeight = imageWidth;

                        Log.i("INFO", "Setting Image Dimensions... Width [" + imageWidth + "], Height [" + imageHeight + "]" + "... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");

                        shoppingCartItemImage.getLayoutParams().width = imageWidth;
                        shoppingCartItemImage.getLayoutParams().height = imageHeight;
                        shoppingCartItemImage.requestLayout();

                    }

                    // The listener removes itself after its first run, so later layout passes do
                    // not resize the image again.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;

        }

    }

}
