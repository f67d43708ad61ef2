/*
 * Runs a checkout screen that lists the shared shopping cart, splits the order between an account
 * balance and a card charge, and takes payment through Stripe from a typed card, a stored card or
 * an Android Pay wallet. onViewCreated wires the views and starts an Android Pay readiness check.
 * onStart connects the Google API client and asks the activity for the Stripe customer, whose
 * arrival broadcast triggers refreshView. refreshView writes the totals into fields that the pay
 * button, onActivityResult and the web service calls read later. After a successful charge the
 * order is saved, balance and referral are updated and the cart is emptied.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.ShoppingCartItem;
import com.valvazo.Autowash.utilities.ShoppingCartItemOptionValue;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.WalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentMode;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.net.TokenParser;
import com.stripe.android.view.CardInputWidget;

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
 * Acts as both the connection callback and the failure listener of googleApiClient; all three of
 * those callbacks only write to the log.
 */
public class CheckoutStripeFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Host context stored on attach and set to null in onDetach. Dialogs, the adapter and Stripe
     * are all built from it, and displayChargeProcessingError checks it for null because network
     * callbacks can finish after the fragment has detached.
     */
    Context context;
    /**
     * Receiver created anew in every onStart and unregistered in onStop, so each start/stop pair
     * registers and removes one instance.
     */
    BroadcastReceiver broadcastReceiver;

    RelativeLayout stripeCardInputWidgetContainer;
    FrameLayout frameLayout;
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;
    Button payButton;
    FrameLayout androidPayButtonContainer;
    ShoppingCartItemArrayAdapter shoppingCartItemArrayAdapter;
    ListView listView;
    TextView totalAmount;
    TextView informationMessage;
    TextView cardName;
    TextView cardTitle;
    RelativeLayout processingOverlay;
    TextView pickupLocationText;
    TextView referralCode;
    ImageView enterReferralCodeButton;
    ImageView selectPaymentMethodButton;

    /**
     * Cart total in dollars, derived by refreshView from per-item cent sums; the pay dialogs and
     * saveOrderDetails read it.
     */
    double shoppingCartTotalAmountDollars;
    /**
     * Amount to charge to a card after the account balance is applied, set by refreshView. Zero
     * means the balance covers the whole order, and onActivityResult and executeCreditCardPayment
     * convert it to whole cents.
     */
    double creditCardChargeAmountDollars;
    /**
     * Balance read from appContent on each refresh, taken as 0.0 when the balance text is empty.
     */
    double accountBalanceDollars;
    /**
     * Balance left after this order, as computed by refreshView. Whenever it differs from
     * accountBalanceDollars, the difference is the amount taken from the balance, and
     * processSuccessfulPayment sends the new value to the activity.
     */
    double accountBalanceDollarsUpdated;

    /**
     * True only after isReadyToPay succeeds with a true value and the styles flag does not disable
     * Android Pay; refreshView uses it to swap the pay button for the Android Pay container.
     */
    boolean androidPayEnabled;
    /**
     * Built in onViewCreated, connected in onStart and disconnected in onStop; every Wallet call
     * in this class goes through it.
     */
    GoogleApiClient googleApiClient;

    /**
     * Request codes that route Wallet results back into onActivityResult: the masked wallet code
     * is handed to the buy button, and the full wallet code to loadFullWallet.
     */
    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;
    /**
     * Tag under which the Android Pay buy button fragment replaces the contents of its container.
     */
    static final String WALLET_FRAGMENT_TAG = "wallet_fragment";

    /**
     * Referral code accepted by the server. It stays null until validateReferralCode succeeds and
     * is used only after a successful payment.
     */
    String referralCodeValue = null;

    /**
     * Forwards the Stripe customer broadcast to refreshView, so the saved card label and pay
     * button reflect the customer the activity has just fetched.
     */
    public class CheckoutFragmentReceiver extends BroadcastReceiver {
        private CheckoutStripeFragment fragment = null;

        public CheckoutFragmentReceiver(CheckoutStripeFragment theFragment) {
            fragment = theFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CheckoutFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The filter set up in onStart admits only this action, and the check keeps any other
            // action from triggering a refresh.
            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                fragment.refreshView();
            }
        }
    }

    /**
     * Newer attach entry point; both overloads route into onAttachToContext, so context is set
     * whichever one the platform invokes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CheckoutStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older attach entry point for platforms that deliver an Activity.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CheckoutStripeFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CheckoutStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutStripeFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_checkout_stripe, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutStripeFragment onViewCreated...");

        // The try block catches JSONException from the required styles lookups in the logged-in
        // branch. If one of them throws, the rest of the view setup, including the closing
        // refreshView, is skipped.
        try {
            // Initialize Android Pay Google API client.
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                            .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                            .setTheme(WalletConstants.THEME_LIGHT)
                            .build())
                    .build();

            // Check if Android Pay is available.
            IsReadyToPayRequest isReadyToPayRequest = IsReadyToPayRequest.newBuilder()
                    .addAllowedCardNetwork(WalletConstants.CardNetwork.MASTERCARD)
                    .addAllowedCardNetwork(WalletConstants.CardNetwork.VISA)
                    .addAllowedCardNetwork(WalletConstants.CardNetwork.AMEX)
                    .addAllowedCardNetwork(WalletConstants.CardNetwork.DISCOVER)
                    .addAllowedCardNetwork(WalletConstants.CardNetwork.JCB)
                    .addAllowedCardNetwork(WalletConstants.CardNetwork.INTERAC)
                    .build();

            // Asks Wallet whether the device can pay with any of the listed card networks. The
            // answer arrives asynchronously, so the first refreshView runs with androidPayEnabled
            // still false, and the callback refreshes again once Android Pay is enabled.
            Wallet.Payments.isReadyToPay(googleApiClient, isReadyToPayRequest)
                    .setResultCallback(new ResultCallback<BooleanResult>() {
                        @Override
                        public void onResult(BooleanResult booleanResult) {
                            Log.i("INFO", "Android Pay Check Complete...");
                            // Cleared first so that a failed status, a false answer or the styles
                            // override all leave Android Pay disabled.
                            androidPayEnabled = false;

                            if (booleanResult.getStatus().isSuccess()) {
                                if (booleanResult.getValue()) {
                                    boolean androidPayDisabledFlag = false;

                                    // A styles value of exactly Y turns Android Pay off even on a
                                    // ready device; a missing key gives an empty string and leaves
                                    // it on.
                                    String sAndroidPayDisabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("androidPayDisabled");
                                    if (sAndroidPayDisabled != null && "Y".equals(sAndroidPayDisabled)) {
                                        androidPayDisabledFlag = true;
                                    }

                                    Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabledFlag + "]");
                                    if (!androidPayDisabledFlag) {
                                        androidPayEnabled = true;

                                        // Create the Android Pay button.
                                        createAndroidPayButton();
                                        // The button must exist before the refresh makes its
                                        // container visible; refreshView then shows it in place of
                                        // the pay button unless the balance alone covers a
                                        // non-empty cart.
                                        refreshView();
                                    }
                                }
                            }
                        }
                    });

            // Get the fragment argument parameters.
            HashMap<String, String> bundleParametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            // Get shared preferences object to store application state.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // Users who are not logged in are sent to the account overview instead of seeing
            // checkout. The fragment id, title and back-button flag are saved under pre-login keys
            // so that screen can return here.
            boolean loggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);
            String currentFragmentId = getArguments().getString("FRAGMENT_ID");
            String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // In this branch no view is looked up and refreshView is not called, so the view
            // fields stay null.
            if (!loggedIn) {
                // Set parameters.
                HashMap<String, String> parametersMap = new HashMap<>();
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");
                // The previous-navigation keys are copied from this fragment's own arguments, so
                // the chain back to earlier screens survives the detour through sign-in.
                parametersMap.put("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID", bundleParametersMap.get("com.valvazo.Autowash.KEY_MENU_CATEGORY_ID"));
                parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_FRAGMENT_ID", bundleParametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_FRAGMENT_ID"));
                parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE", bundleParametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE"));
                parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", bundleParametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON"));

                // These texts tailor the account overview, sign-up and sign-in screens to the
                // checkout context.
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Secure Checkout");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "View your shopping cart and\npurchase items with one tap\nthrough your secure account.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Create Account");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below to\nsecurely purchase your items.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto securely purchase your items.");

                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);
            }
            else {
                // Set the background image.
                JSONObject stylesJSON = AppManager.getInstance().appContent.getJSONObject("styles");
                // getString throws if the styles object has no background URL, which ends setup
                // through the catch at the end of the method.
                final String backgroundImageUrl = stylesJSON.getString("viewBackgroundImageUrl");
                final ImageView backgroundImage = new ImageView(view.getContext());

                frameLayout = (FrameLayout)view.findViewById(R.id.fragment_checkout_stripe_container);
                // Picasso loads into a detached ImageView only to obtain the bitmap. The callback
                // applies the result as the container's background, so the background appears once
                // the download completes.
                Picasso.with(view.getContext())
                        .load(backgroundImageUrl)
                        .into(backgroundImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                                String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                                // Set the background image, blurring if indicated.
                                if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                                    try {
                                        Drawable previousDrawable = backgroundImage.getDrawable();
                                        Bitmap originalBitmap = ((BitmapDrawable) previousDrawable).getBitmap();
                                        // The bitmap is shrunk to a quarter of each side before
                                        // blurring and enlarged four times afterwards, so the blur
                                        // works on a sixteenth of the pixels; for example,
                                        // 1080x1920 becomes 270x480 and then 1080x1920 again. The
                                        // cast expects Picasso to have set a BitmapDrawable.
                                        Bitmap blurredBitmap = Bitmap.createScaledBitmap(originalBitmap, (int)(originalBitmap.getWidth() * 0.25), (int)(originalBitmap.getHeight() * 0.25), false);
                                        blurredBitmap = AppManager.getInstance().blurImage(blurredBitmap);
                                        blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int)(blurredBitmap.getWidth() * 4.0), (int)(blurredBitmap.getHeight() * 4.0), false);
                                        backgroundImage.setImageBitmap(blurredBitmap);

                                        frameLayout.setBackground(backgroundImage.getDrawable());
                                    } catch (OutOfMemoryError exception) {
                                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                                        frameLayout.setBackground(backgroundImage.getDrawable());
                                    }
                                }
                                else {
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }

                            @Override
                            public void onError() {
                                Log.i("INFO", "Failed to Load Background Image with Picasso...");
                            }
                        });

                TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_checkout_title);
                toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

                ImageView backButton = (ImageView)view.findViewById(R.id.img_checkout_back_button);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed BACK");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // The back target depends on the styles flag. With pickup time disabled
                        // (Y) the cart screen is shown, otherwise the pickup time screen, and both
                        // receive the arguments this fragment received.
                        boolean pickupTimeDisabledFlag = false;
                        String sPickupTimeDisabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("pickupTimeDisabled");
                        if (sPickupTimeDisabled != null && "Y".equals(sPickupTimeDisabled)) {
                            pickupTimeDisabledFlag = true;
                        }

                        if (pickupTimeDisabledFlag) {
                            ((TabsActivity)getActivity()).displayFragment("ShoppingCart", "My Basket", true, bundleParametersMap);
                        }
                        else {
                            ((TabsActivity)getActivity()).displayFragment("PickupTime", "Set Pickup Time", true, bundleParametersMap);
                        }
                    }
                });
                // An INCLUDE_BACK_BUTTON of false removes the back arrow from the layout entirely
                // rather than leaving a gap.
                backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

                RelativeLayout pickupLocationButtonContainer = (RelativeLayout)view.findViewById(R.id.button_pickup_location);
                pickupLocationText = (TextView)view.findViewById(R.id.text_pickup_location);
                pickupLocationButtonContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed PICKUP LOCATION");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // Set parameters.
                        HashMap<String, String> parametersHashMap = bundleParametersMap;
                        parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "CheckoutStripe");
                        parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
                        parametersHashMap.put("com.valvazo.Autowash.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");

                        ((TabsActivity)getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, parametersHashMap);
                    }
                });

                processingOverlay = (RelativeLayout)view.findViewById(R.id.processing_overlay_checkout);
                // Hidden at start; executeCharge shows it while a charge request is in flight, and
                // both of its listeners hide it again.
                processingOverlay.setVisibility(RelativeLayout.GONE);

                informationMessage = (TextView)view.findViewById(R.id.text_checkout_information_message);

                referralCode = (TextView)view.findViewById(R.id.text_referral_code_value);
                // Tapping the code text and tapping the icon below open the same entry dialog.
                referralCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        enterReferralCodeButtonPressed();
                    }
                });

                enterReferralCodeButton = (ImageView)view.findViewById(R.id.img_enter_referral_code);
                enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
                enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        enterReferralCodeButtonPressed();
                    }
                });

                listView = (ListView)view.findViewById(R.id.listview_shopping_cart_items);
                totalAmount = (TextView)view.findViewById(R.id.text_checkout_total_amount);

                cardTitle = (TextView)view.findViewById(R.id.text_checkout_card_title);
                cardName = (TextView)view.findViewById(R.id.text_checkout_card_name);
                // The card name and the arrow icon both toggle the Stripe card entry panel.
                cardName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        toggleStripeCardInputContainer();
                    }
                });

                selectPaymentMethodButton = (ImageView)view.findViewById(R.id.img_select_payment_method);
                selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
                selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        toggleStripeCardInputContainer();
                    }
                });

                stripeCardInputWidgetContainer = (RelativeLayout)view.findViewById(R.id.stripe_card_input_widget_container);
                // The card entry panel starts hidden and is shown only through
                // toggleStripeCardInputContainer.
                stripeCardInputWidgetContainer.setVisibility(RelativeLayout.GONE);

                stripeCardInputWidget = (CardInputWidget)view.findViewById(R.id.card_input_widget);
                // Every field event relabels the Done button, so it switches between Cancel and
                // Save Card as soon as the widget starts or stops producing a card.
                stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
                    @Override
                    public void onFocusChange(String focusField) {
                        Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");
                        updateStripeCardInputCompleteButton();
                    }

                    @Override
                    public void onCardComplete() {
                        Log.i("INFO", "Stripe Card Number Complete");
                        updateStripeCardInputCompleteButton();
                    }

                    @Override
                    public void onExpirationComplete() {
                        Log.i("INFO", "Stripe Expiration Date Complete");
                        updateStripeCardInputCompleteButton();
                    }

                    @Override
                    public void onCvcComplete() {
                        Log.i("INFO", "Stripe CVC Complete");
                        updateStripeCardInputCompleteButton();
                    }
                });

                stripeCardInputCompleteButton = (TextView)view.findViewById(R.id.text_stripe_card_widget_done);
                stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed DONE");

                        // The keyboard opened by the card fields is dismissed before the panel
                        // hides.
                        InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (getActivity() != null) {
                            if (getActivity().getCurrentFocus() != null) {
                                inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                            }
                        }

                        stripeCardInputWidgetContainer.setVisibility(RelativeLayout.GONE);
                        // A card from the widget is copied into AppManager only when none is
                        // stored there yet, so a card stored earlier is kept. While the widget
                        // still holds a card, refreshView and executeCreditCardPayment prefer the
                        // widget's card over the stored one.
                        if (stripeCardInputWidget.getCard() != null) {
                            if (AppManager.getInstance().creditDebitCard == null) {
                                AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                            }
                        }
                        refreshView();
                    }
                });
                // Sets the initial label before any field event, which shows Cancel while the
                // widget is empty.
                updateStripeCardInputCompleteButton();

                payButton = (Button)view.findViewById(R.id.button_pay);
                payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed PAY");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

                        // A positive card amount goes to the card; otherwise the balance covers
                        // everything and processSuccessfulPayment runs with no charge at all. When
                        // part of the balance is used, the user sees the split first. For a 10.00
                        // order, a 9.80 balance and a 0.50 minimum, the dialog reports 9.50
                        // applied, 0.50 to pay and 0.30 left, and the card charge starts only
                        // after OK.
                        if (creditCardChargeAmountDollars > 0.0) {
                            if (accountBalanceDollars != accountBalanceDollarsUpdated) {
                                double accountBalanceDollarsUsed = accountBalanceDollars - accountBalanceDollarsUpdated;

                                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                alertDialog.setTitle("Congratulations!");
                                alertDialog.setMessage("We were able to apply " + sCurrencySymbol + String.format(Locale.US,"%.2f", accountBalanceDollarsUsed) + " from your account balance to this order. The remaining payment amount is " + sCurrencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + " and your new account balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".");
                                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        executeCreditCardPayment();
                                    }
                                });
                                alertDialog.show();
                            } else {
                                // When the balance is untouched, the charge starts without a
                                // dialog.
                                executeCreditCardPayment();
                            }
                        }
                        else {
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Congratulations!");
                            alertDialog.setMessage("Your account balance of " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " was enough to fully cover this " + sCurrencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars) + " order, so no additional payment is needed. Your new account balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".");
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Balance-only orders skip Stripe entirely and go straight to
                                    // the success path.
                                    processSuccessfulPayment();
                                }
                            });
                            alertDialog.show();
                        }
                    }
                });

                // Container that createAndroidPayButton fills with the wallet fragment;
                // refreshView toggles it against the pay button.
                androidPayButtonContainer = (FrameLayout)view.findViewById(R.id.android_pay_button_container);

                // First fill of cart, totals and card label; it runs again whenever the customer,
                // card, cart or referral code changes.
                refreshView();
            }

        } catch (JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CheckoutStripeFragment onStart...");

        super.onStart();

        // Connected here and disconnected in onStop, so the Wallet client is connected only
        // between start and stop.
        googleApiClient.connect();

        // Create the intent filter and register the broadcast receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        broadcastReceiver = new CheckoutStripeFragment.CheckoutFragmentReceiver(this);
        // Registered before stripeGetCustomer is called, so the receiver is already listening when
        // the customer-received broadcast can be sent.
        this.getActivity().registerReceiver(broadcastReceiver, filter);

        ((BaseActivity)getActivity()).stripeGetCustomer();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CheckoutStripeFragment onStop...");

        super.onStop();

        googleApiClient.disconnect();
        // Pairs with the registration made in onStart.
        this.getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CheckoutStripeFragment onDetach...");

        super.onDetach();

        // Cleared so that displayChargeProcessingError's null check can tell, in later network
        // callbacks, that the fragment is gone.
        context = null;
    }

    @Override
    public void onActivityResult(int actionCode, int responseCode, Intent data) {
        Log.i("INFO", "Inside CheckoutStripeFragment (Android Pay) onActivityResult... Request Code [" + actionCode + "], Result Code [" + responseCode + "]");

        // Cents are taken from the current charge amount with rounding. For example, 12.50 gives
        // 1250, and rounding rather than truncating keeps 0.29, whose product with 100 is slightly
        // below 29 as a double, from becoming 28. The value is used only for the full wallet
        // charge.
        int creditCardChargeAmountCents = (int)Math.round(creditCardChargeAmountDollars * 100.0);

        if (actionCode == LOAD_MASKED_WALLET_REQUEST_CODE) {
            if (responseCode == Activity.RESULT_OK) {
                Log.i("INFO", "Load Masked Wallet... RESULT_OK");

                // The masked wallet result carries the Google transaction id needed to request the
                // full wallet; no charge is made yet.
                MaskedWallet maskedWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
                String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

                // Get the shopping cart items.
                Cart.Builder cartBuilder = Cart.newBuilder();
                // Each cart entry becomes a line item whose unit price is the base price plus all
                // option prices, and whose total is that unit price times the quantity. For a 4.00
                // item with a 0.50 option and quantity 2, the unit price is 4.50 and the total
                // 9.00.
                for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {
                    double itemPrice = Double.parseDouble(shoppingCartItem.getPrice());
                    for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                        itemPrice += Double.parseDouble(shoppingCartItemOptionValue.getPrice());
                    }
                    String sUnitPrice = String.format(Locale.US, "%.2f", itemPrice);
                    itemPrice *= (double)shoppingCartItem.getItemQuantity();
                    String sTotalPrice = String.format(Locale.US, "%.2f", itemPrice);

                    LineItem lineItem = LineItem.newBuilder()
                            .setCurrencyCode(sCurrencyCode)
                            .setQuantity(String.valueOf(shoppingCartItem.getItemQuantity()))
                            .setDescription(shoppingCartItem.getDescription())
                            .setTotalPrice(sTotalPrice)
                            .setUnitPrice(sUnitPrice)
                            .build();
                    cartBuilder.addLineItem(lineItem);
                }

                cartBuilder.setCurrencyCode(sCurrencyCode);
                // The cart total is the card charge after the balance, not the full order total,
                // so the wallet is asked for the same amount that executeCharge will send.
                cartBuilder.setTotalPrice(String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));

                FullWalletRequest fullWalletRequest = FullWalletRequest.newBuilder()
                        .setCart(cartBuilder.build())
                        .setGoogleTransactionId(maskedWallet.getGoogleTransactionId())
                        .build();

                Log.i("INFO", "Load Full Wallet... [" + fullWalletRequest.toString() + "]");
                // The full wallet result comes back to this method under
                // LOAD_FULL_WALLET_REQUEST_CODE.
                Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, LOAD_FULL_WALLET_REQUEST_CODE);
            }
            else if (responseCode == Activity.RESULT_CANCELED) {
                Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");
            }
            else if (responseCode == WalletConstants.RESULT_ERROR) {
                Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");

                // Cancellation is silent; only a wallet error shows a toast.
                Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();
            }
        }
        else if (actionCode == LOAD_FULL_WALLET_REQUEST_CODE) {
            if (responseCode == Activity.RESULT_OK) {
                // With the Stripe gateway set in createAndroidPayButton, the full wallet's payment
                // token is Stripe token JSON. TokenParser turns it into a Token whose id is
                // charged. Result codes other than OK for the full wallet request do nothing here.
                FullWallet fullWallet = data.getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET);
                String tokenJSON = fullWallet.getPaymentMethodToken().getToken();

                Log.i("INFO", "Got Token JSON");
                Token token;
                try {
                    token = TokenParser.parseToken(tokenJSON);

                    String tokenId = token.getId();
                    executeCharge(tokenId, creditCardChargeAmountCents);
                } catch (JSONException jsonException) {
                    Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
                    // A token that fails to parse ends in an error dialog, and nothing is charged.
                    displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                }
            }
        }
        else {
            // Results with other request codes go to the default handling.
            super.onActivityResult(actionCode, responseCode, data);
        }
    }

    // Android Pay Google API Client Connected
    @Override
    public void onConnected(Bundle bundle) {
        Log.i("INFO", "Google API Client On Connected...");
    }

    // Android Pay Google API Client Connection Suspended
    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("INFO", "Google API Client On Connection Suspended...");
    }

    // Android Pay Google API Client Connection Failed
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("INFO", "Google API Client On Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");
    }

    // Refresh the user interface.
    @TargetApi(21)
    private void refreshView() {
        // Recomputes everything shown from the shared state in AppManager: cart rows, totals, the
        // balance/card split, the card label, the referral text and which payment control is
        // visible. It also writes the money fields that later payment steps read, so every change
        // to the cart, balance or card must be followed by a call here.
        Log.i("INFO", "Refresh View...");

        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        // The information message is shown only for an empty cart.
        informationMessage.setVisibility(AppManager.getInstance().shoppingCartItems.isEmpty() ? View.VISIBLE : View.GONE);

        // Pickup location text.
        String sPickupLocationName = AppManager.getInstance().getFavoriteLocationName();
        // An empty favourite location name is shown as a bracketed placeholder.
        sPickupLocationName = sPickupLocationName.equals("") ? "[...]" : sPickupLocationName;
        pickupLocationText.setText(sPickupLocationName);

        // Shopping cart listview.
        // ====================================================================================================
        // Capture the current scroll position so it can be scrolled back after refresh.
        int index = listView.getFirstVisiblePosition();
        // Remembers the first visible row and its pixel offset, because replacing the adapter
        // would otherwise jump back to the top. For example, row 3 scrolled 20 pixels under the
        // padding gives index 3 and top -20.
        View topView = listView.getChildAt(0);
        int top = (topView == null ? 0 : topView.getTop() - listView.getPaddingTop());

        // A new adapter wraps the shared cart list directly, so the quantity buttons in each row
        // change the same list the totals below are computed from.
        shoppingCartItemArrayAdapter = new ShoppingCartItemArrayAdapter(context, R.layout.list_row_shopping_cart_item, AppManager.getInstance().shoppingCartItems);
        listView.setAdapter(shoppingCartItemArrayAdapter);
        shoppingCartItemArrayAdapter.notifyDataSetChanged();

        // Set the scroll position back to the original position.
        listView.setSelectionFromTop(index, top);
        // ====================================================================================================

        // Calculate total amount.
        String sAccountBalanceDollars = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // An empty balance string counts as a zero balance.
        accountBalanceDollars = sAccountBalanceDollars.isEmpty() ? 0.0 : Double.valueOf(sAccountBalanceDollars);

        // Each entry's dollar amount is rounded to whole cents before summing, so the total
        // carries no float drift beyond one rounding per entry. A 4.00 item with a 0.50 option and
        // quantity 2 adds 900 cents.
        int shoppingCartTotalAmountCents = 0;
        for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {
            double itemPrice = Double.parseDouble(shoppingCartItem.getPrice());
            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                itemPrice += Double.parseDouble(shoppingCartItemOptionValue.getPrice());
            }
            itemPrice *= (double)shoppingCartItem.getItemQuantity();

            shoppingCartTotalAmountCents += (int)Math.round(itemPrice * 100.0);
        }
        shoppingCartTotalAmountDollars = shoppingCartTotalAmountCents / 100.0;

        // Get the minimum charge amount.
        double minimumChargeAmount = AppManager.getInstance().getMinimumChargeAmount();

        // Calculate the credit card charge amount.
        creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;

        // The split has three cases, using the minimum from AppManager. If the remainder after the
        // balance reaches the minimum, it is charged and the whole balance is used: an order of
        // 10.00 with a balance of 3.00 and a minimum of 0.50 charges 7.00 and leaves 0.00.
        if (creditCardChargeAmountDollars >= minimumChargeAmount) {
            creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;
            accountBalanceDollarsUpdated = 0.0;
        }
        else {
            // A positive remainder below the minimum is raised to the minimum, and only the rest
            // of the order comes from the balance: an order of 10.00 with a balance of 9.80
            // charges 0.50 and leaves 0.30.
            if ((creditCardChargeAmountDollars < minimumChargeAmount) && (creditCardChargeAmountDollars > 0.0)) {
                creditCardChargeAmountDollars = minimumChargeAmount;
                accountBalanceDollarsUpdated = accountBalanceDollars - (shoppingCartTotalAmountDollars - minimumChargeAmount);
            }
            else {
                // Otherwise the balance covers the order: an order of 10.00 with a balance of
                // 12.00 charges nothing and leaves 2.00. An empty cart also lands here when the
                // minimum is positive, charging 0.00 and leaving the balance as it was.
                creditCardChargeAmountDollars = 0.0;
                accountBalanceDollarsUpdated = accountBalanceDollars - shoppingCartTotalAmountDollars;
            }
        }

        // The balance note appears only when some balance is used. With a zero balance the first
        // case sets the new balance to 0.00, which equals the old one, so the plain total is
        // shown.
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
            double accountBalanceDollarsUsed = accountBalanceDollars - accountBalanceDollarsUpdated;
            totalAmount.setText(sCurrencySymbol + String.format(Locale.US,"%.2f", shoppingCartTotalAmountDollars) + " (Use " + sCurrencySymbol + String.format(Locale.US,"%.2f", accountBalanceDollarsUsed) + " Balance)");
        }
        else {
            totalAmount.setText(sCurrencySymbol + String.format(Locale.US,"%.2f", shoppingCartTotalAmountDollars));
        }

        Log.i("INFO", "Account Balance [" + accountBalanceDollars + "], Account Balance Updated [" + accountBalanceDollarsUpdated + "], Order Total [" + shoppingCartTotalAmountDollars + "], Credit Card Charge Amount [" + creditCardChargeAmountDollars + "]");

        // Determine whether the button should be enabled or disabled, and what color it should be, based on the amount of the purchase.
        String buttonTitle = "Buy";
        Drawable buttonDrawable;
        // Starts with the disabled background; getDrawable with a theme argument exists only from
        // API 21, hence the version check.
        if (Build.VERSION.SDK_INT < 21) {
            buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else {
            buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        String creditCardName = "Please select a card";

        // Android Pay is offered when the device supports it, except when a non-empty cart is
        // fully covered by the balance; in that case the pay button appears, labelled for a
        // balance purchase.
        boolean androidPayUsable = androidPayEnabled && !(!AppManager.getInstance().shoppingCartItems.isEmpty() && (creditCardChargeAmountDollars == 0.0));
        int creditInputWidgetContainerVisibility = (androidPayUsable ? RelativeLayout.GONE : RelativeLayout.VISIBLE);
        int androidPayButtonContainerVisibility = (androidPayUsable ? FrameLayout.VISIBLE : FrameLayout.GONE);

        // The card label comes from the widget card first, then from the card stored in
        // AppManager, and only when neither exists from the Stripe customer's saved sources.
        if ((stripeCardInputWidget.getCard() == null) && (AppManager.getInstance().creditDebitCard == null)) {
            if (AppManager.getInstance().stripeCustomer != null) {
                String stripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                String cardBrand = null;
                String cardLast4 = null;

                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) {
                    if (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                        JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                        // The loop stops at the source whose id equals default_source, leaving its
                        // brand and last4 in place; without a match, the last source in the list
                        // is described.
                        for (int sourceIndex = 0; sourceIndex < jsonSources.length(); sourceIndex++) {
                            JSONObject jsonSource = jsonSources.optJSONObject(sourceIndex);

                            cardBrand = jsonSource.optString("brand");
                            cardLast4 = jsonSource.optString("last4");

                            if (jsonSource.optString("id") != null && jsonSource.optString("id").equals(stripeDefaultSource)) {
                                break;
                            }
                        }

                        // The two values stay null only when the sources array is empty, which
                        // keeps the placeholder label.
                        if (cardBrand != null && cardLast4 != null) {
                            creditCardName = cardBrand + " (**** " + cardLast4 + ")";
                        }
                    }
                }
            }
        }
        else {
            // The widget's card is described before the stored card, matching the card
            // executeCreditCardPayment will tokenize.
            if (stripeCardInputWidget.getCard() != null) {
                creditCardName = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
            }
            else {
                creditCardName = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            }
        }

        // The placeholder text is compared literally here and below, so it must match its initial
        // value exactly; the placeholder is shown in yellow.
        int creditCardNameTextColor = "Please select a card".equals(creditCardName) ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);
        // The card title, name and arrow are hidden while Android Pay is available, or when the
        // balance alone pays a non-empty cart, since no card is needed then.
        int cardInfoElementsVisibility = ((androidPayEnabled || (!AppManager.getInstance().shoppingCartItems.isEmpty() && (creditCardChargeAmountDollars == 0.0))) ? TextView.GONE : TextView.VISIBLE);

        // The title tries a balance-only purchase first, then the chosen card, and stays Buy when
        // no card is known.
        if (!AppManager.getInstance().shoppingCartItems.isEmpty() && (creditCardChargeAmountDollars == 0.0)) {
            buttonTitle = "Buy Using Balance";
        }
        else {
            if (!"Please select a card".equals(creditCardName)) {
                buttonTitle = "Pay with " + creditCardName;
            }
        }

        // The button is enabled only for a non-empty cart whose title is not plain Buy, that is,
        // when the balance covers the order or a card is known.
        boolean buttonEnabled = (!AppManager.getInstance().shoppingCartItems.isEmpty() && !buttonTitle.equals("Buy"));
        if (buttonEnabled) {
            if (Build.VERSION.SDK_INT < 21) {
                buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {
                buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        // A null referral code shows an invitation in yellow; a validated code is shown in white.
        String sReferralCodeValue = (referralCodeValue == null) ? "Enter to save" : referralCodeValue;
        int referralCodeTextColor = (referralCodeValue == null ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255));

        referralCode.setText(sReferralCodeValue);
        referralCode.setTextColor(referralCodeTextColor);
        payButton.setText(buttonTitle);
        payButton.setEnabled(buttonEnabled);
        payButton.setBackground(buttonDrawable);

        cardName.setText(creditCardName);
        cardName.setTextColor(creditCardNameTextColor);

        cardTitle.setVisibility(cardInfoElementsVisibility);
        cardName.setVisibility(cardInfoElementsVisibility);
        selectPaymentMethodButton.setVisibility(cardInfoElementsVisibility);

        // The pay button and the Android Pay container are shown alternately: after a refresh,
        // exactly one of them is visible.
        payButton.setVisibility(creditInputWidgetContainerVisibility);
        androidPayButtonContainer.setVisibility(androidPayButtonContainerVisibility);
    }

    // Toggle the Stripe card info container.
    private void toggleStripeCardInputContainer() {
        // Flips the card entry panel between shown and hidden; any state other than GONE counts as
        // shown and becomes GONE.
        int currentVisibility = stripeCardInputWidgetContainer.getVisibility();
        int newVisibility = (currentVisibility == RelativeLayout.GONE ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
        stripeCardInputWidgetContainer.setVisibility(newVisibility);
        refreshView();
    }

    // Update the Stripe card input 'Done' button title.
    private void updateStripeCardInputCompleteButton() {
        // The widget yields no card until its fields form one, so the Done button reads Cancel in
        // grey until then and Save Card in red afterwards.
        String title = (stripeCardInputWidget.getCard() == null ? "Cancel" : "Save Card");
        int titleColor = (stripeCardInputWidget.getCard() == null ? Color.rgb(150, 150, 150) : Color.rgb(170, 0, 0));

        stripeCardInputCompleteButton.setText(title);
        stripeCardInputCompleteButton.setTextColor(titleColor);
    }

    // Enter referral code button pressed.  Allow user to enter a referral code.
    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");
        this.getView().playSoundEffect(SoundEffectConstants.CLICK);

        // The dialog uses a custom layout with its own Cancel and Done buttons instead of the
        // AlertDialog button slots, so each button dismisses the dialog itself.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);
        final View refDialogView = dialogView;

        alertDialog.setView(dialogView);

        // Set the 'CANCEL' button listener.
        Button cancelButton = (Button)dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        // Set the 'DONE' button listener.
        Button doneButton = (Button)dialogView.findViewById(R.id.button_referral_code_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input is read and trimmed when Done is tapped, so a code made only of spaces
                // counts as empty.
                final EditText referralCodeInput = (EditText) refDialogView.findViewById(R.id.input_referral_code);
                String referralCode = referralCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + referralCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();

                // Empty input shows a reminder; any other text is checked by the server before
                // referralCodeValue is set.
                if (referralCode.isEmpty()) {
                    displayMissingReferralCodeAlert();
                }
                else {
                    validateReferralCode(referralCode);
                }
            }
        });

        // Show the alert dialog.
        alertDialog.show();
    }

    // Execute the Stripe credit card payment.
    private void executeCreditCardPayment() {
        // Charges the card amount through one of three sources, in this order: the card in the
        // widget, the card stored in AppManager, or the Stripe customer's saved source. A card is
        // first turned into a Stripe token, while a saved source id is passed to executeCharge as
        // it is. With no card and no customer loaded, nothing is charged and no message appears.
        Log.i("INFO", "Execute Credit Card Payment");

        // The cents are rounded once here and captured for the token callback, so a refresh before
        // the callback fires does not change the amount charged.
        final int creditCardChargeAmountCents = (int)Math.round(creditCardChargeAmountDollars * 100.0);

        if ((stripeCardInputWidget.getCard() == null) && (AppManager.getInstance().creditDebitCard == null)) {
            if (AppManager.getInstance().stripeCustomer != null) {
                String stripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                // Without a default_source, the loop leaves the id of the last listed source as
                // the one to charge.
                if (stripeDefaultSource.isEmpty()) {
                    if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) {
                        if (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                            JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                            for (int sourceIndex = 0; sourceIndex < jsonSources.length(); sourceIndex++) {
                                JSONObject jsonSource = jsonSources.optJSONObject(sourceIndex);
                                stripeDefaultSource = jsonSource.optString("id");
                            }
                        }
                    }
                }
                executeCharge(stripeDefaultSource, creditCardChargeAmountCents);
            }
        }
        else {
            final int stripePaymentAmountCents = creditCardChargeAmountCents;

            try {
                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());

                // The widget's card takes priority over the stored card, matching the label
                // refreshView puts on the pay button.
                stripe.createToken((stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard, new TokenCallback() {
                    public void onSuccess(Token token) {
                        String tokenId = token.getId();
                        executeCharge(tokenId, stripePaymentAmountCents);
                    }

                    public void onError(Exception error) {
                        // Stripe's error message is embedded in the dialog text.
                        displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                    }
                });
            }
            catch (Exception exception) {
                // Any exception thrown before the callback is registered ends in the generic error
                // dialog.
                displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
            }
        }
    }

    // Create the Android Pay button.
    private void createAndroidPayButton() {
        // Builds the Android Pay buy button and places it in its container. The masked wallet
        // request asks the wallet to tokenize through the Stripe gateway with the app's
        // publishable key, requires no shipping address or phone number, and quotes the current
        // card charge as the estimated total. Tapping the button returns a masked wallet to
        // onActivityResult under LOAD_MASKED_WALLET_REQUEST_CODE.
        Log.i("INFO", "Create Android Pay Button...");

        // Button style that stretches the buy button to the container's width.
        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(5)
                .setBuyButtonAppearance(5)
                .setBuyButtonWidth(WalletFragmentStyle.Dimension.MATCH_PARENT);

        // The production environment and light theme match the options given to the Google API
        // client in onViewCreated.
        WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .setFragmentStyle(walletFragmentStyle)
                .setTheme(WalletConstants.THEME_LIGHT)
                .setMode(WalletFragmentMode.BUY_BUTTON)
                .build();

        WalletFragment walletFragment = WalletFragment.newInstance(walletFragmentOptions);

        // Get the currency code.
        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        // Create a MaskedWalletRequest that specifies your desired payment parameters.
        MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder()
                .setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
                        .addParameter("gateway", "stripe")
                        .addParameter("stripe:publishableKey", AppManager.getInstance().getStripePublishableKey())
                        .addParameter("stripe:version", "4.1.4")
                        .build())
                .setMerchantName("Example Merchant")
                .setShippingAddressRequired(false)
                .setPhoneNumberRequired(false)
                .setEstimatedTotalPrice(String.format(Locale.US,"%.2f", creditCardChargeAmountDollars))
                .setCurrencyCode(sCurrencyCode)
                .build();

        // The init params tie the request to LOAD_MASKED_WALLET_REQUEST_CODE, which is how
        // onActivityResult recognises the masked wallet result.
        WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(maskedWalletRequest)
                .setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE)
                .setAccountName("Example Merchant");
        walletFragment.initialize(startParamsBuilder.build());

        // replace swaps out any earlier wallet fragment in the container, so repeated calls leave
        // a single button.
        getFragmentManager().beginTransaction().replace(R.id.android_pay_button_container, walletFragment, WALLET_FRAGMENT_TAG).commit();
    }

    // Process a successful payment.
    private void processSuccessfulPayment() {
        // Finishes an order after a charge succeeds or the balance alone pays. The reference id is
        // the first ten characters of a random UUID with its first hyphen removed, upper-cased:
        // the eight hex digits of the first group plus two of the second, so an id starting
        // 1a2b3c4d-5e6f gives 1A2B3C4D5E.
        Log.i("INFO", "Process Successful Payment...");

        // Create the order reference ID and order description.
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        // The description lists each entry as quantity x title, with its options in brackets, for
        // example 2 x Wash (Wax, Dry), 1 x Vacuum; ampersands become the word and.
        ArrayList<String> itemTitles = new ArrayList<>();
        for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {
            ArrayList<String> orderItemOptions = new ArrayList<>();
            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                orderItemOptions.add(shoppingCartItemOptionValue.getTitle());
            }
            String optionsSuffix = (orderItemOptions.isEmpty() ? "" : " (" + TextUtils.join(", ", orderItemOptions) + ")");
            itemTitles.add(shoppingCartItem.getItemQuantity() + " x " + shoppingCartItem.getTitle() + optionsSuffix);
        }
        String orderDescription = TextUtils.join(", ", itemTitles).replace("&", "and");

        // Save the order details.
        saveOrderDetails(orderReferenceId, AppManager.getInstance().shoppingCartItems.size(), orderDescription);

        // Check if the account balance needs to be updated.
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
            ((BaseActivity)getActivity()).updateAccountBalance(String.format(Locale.US,"%.2f", accountBalanceDollarsUpdated));
        }

        // Check if there was a referral code entered.
        if (referralCodeValue != null) {
            // The referral is reported only now, after payment, with the code validated earlier.
            processReferralCodePurchase(referralCodeValue);
        }

        // Update the loyalty points balance.
        ((BaseActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        // Clear the shopping cart.
        AppManager.getInstance().shoppingCartItems.clear();
        // The save, balance update and referral report above read the cart and money fields before
        // they are overwritten here: clearing the cart and refreshing resets the totals to those
        // of an empty cart.
        refreshView();

        // Display order complete message.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".");

        // Dismissing the confirmation leaves checkout for the menu, with no back button.
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                ((TabsActivity)getActivity()).displayFragment("Menu", "Menu", false, null);
            }
        });

        alertDialog.show();
    }

    // Display a charge processing error.
    private void displayChargeProcessingError(String errorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");
        // Returns without a dialog once the fragment has detached, since no dialog can be built
        // without a context.
        if (context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    // Display a referral code error alert.
    private void displayReferralCodeErrorAlert(String errorMessage) {
        // Shows the server's message, or a generic one, when a referral code is rejected or cannot
        // be checked.
        Log.i("INFO", "Display Referral Code Error Alert [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    // Display a missing referral code alert.
    private void displayMissingReferralCodeAlert() {
        // Shown when Done is tapped with an empty referral code field.
        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    // Execute a charge via the Stripe payment gateway.
    private void executeCharge(final String stripeTokenId, final int stripePaymentAmountCents) {
        // Posts one charge to the charge web service with the user's email, the Stripe token or
        // source id, the amount in cents, the currency code and the location id from shared
        // preferences. The processing overlay covers the screen until either listener fires. A
        // response with error true shows the server's message and refreshes, a false error runs
        // processSuccessfulPayment, and a missing field or a network failure shows a generic
        // error.
        Log.i("INFO", "Execute Charge... Token ID [" + stripeTokenId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        String webServiceUrl = "https://api.example/ws/mobile/stripechargecustomer.php";
        Map<String, String> postParameters = new HashMap<>();
        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("source", stripeTokenId);
        // The amount is sent as a whole number of cents in text form, for example 700 for 7.00.
        postParameters.put("amount", String.valueOf(stripePaymentAmountCents));
        postParameters.put("currencycode", sCurrencyCode);
        postParameters.put("locationid", locationId);

        processingOverlay.setVisibility(RelativeLayout.VISIBLE);

        // Create response listeners.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Execute Charge) = [" + jsonResponse.toString() + "]");

                processingOverlay.setVisibility(RelativeLayout.GONE);

                try {
                    // getBoolean throws when error is missing, which lands in the catch and is
                    // handled like a failed charge.
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                        refreshView();
                    }
                    else {
                        // Process a successful payment.
                        processSuccessfulPayment();
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message [" + exception.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The status code and body are logged when the server replied; with no response at
                // all, they default to 0 and an empty string.
                int statusCode = (error.networkResponse == null ? 0 : error.networkResponse.statusCode);
                String rawData = (error.networkResponse == null || error.networkResponse.data == null ? "" : new String(error.networkResponse.data));
                Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
                processingOverlay.setVisibility(RelativeLayout.GONE);

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
            }
        };

        // Create request.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        // A non-null JSON body makes this Volley request a POST, and with caching off a stored
        // response is never reused.
        httpRequest.setShouldCache(false);
        // With a negative retry count, Volley gives up after the first attempt, so a charge
        // request that times out or fails is never sent a second time automatically.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    // Save the order details.
    private void saveOrderDetails(String orderId, int numItems, String orderDescription) {
        // Records the order on the server without waiting for the result: responses and errors are
        // only logged, so a failed save does not affect the success dialog. It must run before the
        // cart is cleared, because it reads the cart entries, creditCardChargeAmountDollars and
        // shoppingCartTotalAmountDollars.
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderId + "], Item Count [" + numItems + "], Order Description [" + orderDescription + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Create the web service input JSON object.
        String webServiceUrl = "https://api.example/ws/mobile/saveorderdetails.php";
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("orderid", orderId);
        // Both amounts are sent as two-decimal strings: chargeamount is what the card paid (0.00
        // for balance-only orders) and orderamount is the full cart total.
        postParameters.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        postParameters.put("orderamount", String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        postParameters.put("itemcount", String.valueOf(numItems));
        postParameters.put("description", orderDescription);
        postParameters.put("locationid", locationId);

        HashMap<String, String> bundleParametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The requested pickup time comes from the navigation arguments and is sent as an empty
        // string when absent.
        String sPickupTimeUTC = (bundleParametersMap.get("com.valvazo.Autowash.KEY_REQUESTED_PICKUP_TIME_UTC") == null ? "" : bundleParametersMap.get("com.valvazo.Autowash.KEY_REQUESTED_PICKUP_TIME_UTC"));
        postParameters.put("pickuptimeutc", sPickupTimeUTC);

        // Each cart entry becomes a JSON object of string fields with its options joined by
        // commas; the array is sent as a JSON string inside the body rather than as a nested
        // array.
        JSONArray orderItems = new JSONArray();
        for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {
            Map<String, String> orderItemMap = new HashMap<>();
            orderItemMap.put("itemimageurl", shoppingCartItem.getImageUrl());
            orderItemMap.put("itemquantity", String.valueOf(shoppingCartItem.getItemQuantity()));
            orderItemMap.put("itemtitle", shoppingCartItem.getTitle());
            orderItemMap.put("itemcomments", shoppingCartItem.getComments());

            ArrayList<String> orderItemOptions = new ArrayList<>();
            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                orderItemOptions.add(shoppingCartItemOptionValue.getTitle());
            }
            orderItemMap.put("itemoptions", TextUtils.join(", ", orderItemOptions));

            JSONObject orderItem = new JSONObject(orderItemMap);
            orderItems.put(orderItem);
        }
        postParameters.put("orderitems", orderItems.toString());

        // Create response listeners.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + jsonResponse.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Create request.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    // Validate a referral code.
    private void validateReferralCode(final String referralCode) {
        // Checks the code with the server through a GET request, with the email and code
        // URL-encoded. Only a response whose error flag is false stores the code and refreshes the
        // label. A true flag shows the server's message, and a missing flag or a network failure
        // shows a generic one.
        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String webServiceUrl = "https://api.example/ws/mobile/validatereferralcode.php?appid=YOUR_APP_ID&email=" + Uri.encode(emailAddress) + "&referralcode=" + Uri.encode(referralCode);

        // Create response listeners.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + jsonResponse.toString() + "]");

                try {
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String errorMessage = jsonResponse.getString("errorMessage");
                        displayReferralCodeErrorAlert(errorMessage);
                    }
                    else {
                        // Valid referral code entered.
                        referralCodeValue = referralCode;
                        // The refresh replaces the yellow invitation with the accepted code.
                        refreshView();
                    }
                } catch (JSONException exception) {
                    Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // Create request.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    // Process a referral code purchase.
    private void processReferralCodePurchase(final String referralCode) {
        // Tells the server that a purchase was made with the referral code. As with
        // saveOrderDetails, nothing waits on the result, and both outcomes are only logged.
        Log.i("INFO", "Process Referral Code Purchase [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        String webServiceUrl = "https://api.example/ws/mobile/processreferralcodepurchase.php?appid=YOUR_APP_ID&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&referralcode=" + Uri.encode(referralCode);

        // Create response listeners.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Process Referral Code Purchase) = [" + jsonResponse.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code Purchase)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Create request.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Renders each cart entry as a row with image, price, options, comments and plus/minus
     * buttons. It wraps AppManager's cart list itself, so the buttons edit the shared list and
     * then call the enclosing fragment's refreshView to rebuild the totals and rows.
     */
    public class ShoppingCartItemArrayAdapter extends ArrayAdapter<ShoppingCartItem> {
        private final Context context;
        private final int resourceId;
        private final List<ShoppingCartItem> values;

        public ShoppingCartItemArrayAdapter(Context context, int resource, List<ShoppingCartItem> values) {
            super(context, resource, values);
            this.context = context;
            this.resourceId = resource;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on each call, so every listener below works on this
            // position's item.
            final View rowView = inflater.inflate(resourceId, parent, false);

            final ShoppingCartItem shoppingCartItem = values.get(position);

            TextView shoppingCartItemTitle = (TextView)rowView.findViewById(R.id.text_shopping_cart_item_title);
            shoppingCartItemTitle.setText(shoppingCartItem.getTitle());

            final ImageView shoppingCartItemImage = (ImageView)rowView.findViewById(R.id.img_shopping_cart_item_icon);
            shoppingCartItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Set the rounded image.
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(5)
                    .oval(false)
                    .build();

            // Picasso loads the item image asynchronously, with 5 dp rounded corners.
            Picasso.with(context)
                    .load(shoppingCartItem.getImageUrl())
                    .transform(transformation)
                    .into(shoppingCartItemImage);

            TextView shoppingCartItemPrice = (TextView)rowView.findViewById(R.id.text_shopping_cart_item_price);
            String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
            String sTotalPrice = String.format(Locale.US,"%.2f", (shoppingCartItem.getItemQuantity() * Double.valueOf(shoppingCartItem.getPrice())));
            // When the quantity is above one, the row shows the line total and its breakdown: a
            // 3.00 price with quantity 2 and symbol $ gives $6.00 (2 x $3.00). Otherwise the row
            // shows the stored unit price text. The figure uses the base price only; option prices
            // are listed separately below.
            String sShoppingCartItemPrice = (shoppingCartItem.getItemQuantity() > 1 ? sCurrencySymbol + sTotalPrice + " (" + shoppingCartItem.getItemQuantity() + " x " + sCurrencySymbol + shoppingCartItem.getPrice() + ")" : sCurrencySymbol + shoppingCartItem.getPrice());
            shoppingCartItemPrice.setText(sShoppingCartItemPrice);
            // A base price of zero or less hides the price line.
            shoppingCartItemPrice.setVisibility(Double.valueOf(shoppingCartItem.getPrice()) > 0 ? RelativeLayout.VISIBLE : RelativeLayout.GONE);

            TextView selectedOptions = (TextView)rowView.findViewById(R.id.text_shopping_cart_item_options);
            ArrayList<String> optionUserSelections = new ArrayList<>();
            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                Log.i("INFO", "Option Value Title [" + shoppingCartItemOptionValue.getTitle() + "]");
                // Each option is shown as a bullet with its title and price, one per line.
                optionUserSelections.add("\u2022 " + shoppingCartItemOptionValue.getTitle() + " - " + sCurrencySymbol + shoppingCartItemOptionValue.getPrice());
            }

            if (optionUserSelections.isEmpty()) {
                selectedOptions.setVisibility(TextView.GONE);
            }
            else {
                selectedOptions.setVisibility(TextView.VISIBLE);
                selectedOptions.setText(TextUtils.join("\n", optionUserSelections));
            }

            TextView orderComments = (TextView)rowView.findViewById(R.id.text_shopping_cart_item_comments);
            orderComments.setText(shoppingCartItem.getComments());
            // Comments are shown only when they are non-empty.
            orderComments.setVisibility((shoppingCartItem.getComments().isEmpty()) ? View.GONE : View.VISIBLE);

            RelativeLayout addQuantityButton = (RelativeLayout)rowView.findViewById(R.id.button_increment_quantity);
            ImageView addQuantityImage = (ImageView)rowView.findViewById(R.id.img_increment_quantity);
            addQuantityImage.setColorFilter(Color.rgb(255, 255, 255));
            addQuantityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed ADD Quantity!");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Add a separate copy of the item to the shopping cart.
                    ArrayList<ShoppingCartItemOptionValue> duplicateShoppingCartItemOptionValues = new ArrayList<>();
                    // Plus adds a separate cart entry copied field by field, options included,
                    // instead of raising a count. Each copy becomes its own row and is priced on
                    // its own in refreshView.
                    for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                        duplicateShoppingCartItemOptionValues.add(new ShoppingCartItemOptionValue(new String(shoppingCartItemOptionValue.getTitle()), new String(shoppingCartItemOptionValue.getPrice())));
                    }
                    ShoppingCartItem duplicateShoppingCartItem = new ShoppingCartItem(new String(shoppingCartItem.getImageUrl()), new String(shoppingCartItem.getTitle()), new String(shoppingCartItem.getDescription()), new String(shoppingCartItem.getPrice()), new String(shoppingCartItem.getComments()), duplicateShoppingCartItemOptionValues);
                    AppManager.getInstance().shoppingCartItems.add(duplicateShoppingCartItem);

                    refreshView();
                }
            });

            RelativeLayout removeQuantityButton = (RelativeLayout)rowView.findViewById(R.id.button_decrement_quantity);
            ImageView removeQuantityImage = (ImageView)rowView.findViewById(R.id.img_decrement_quantity);
            removeQuantityImage.setColorFilter(Color.rgb(255, 255, 255));
            removeQuantityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed REMOVE Quantity!");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Minus removes this row's item from the shared list; List.remove(Object)
                    // removes the first element equal to it.
                    AppManager.getInstance().shoppingCartItems.remove(shoppingCartItem);

                    refreshView();
                }
            });

            // Size the image relative to the row width once laid out.
            ViewTreeObserver viewTreeObserver = rowView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout()
                {
                    // Once the row is laid out, the image is sized to a square a quarter of the
                    // row width, so a 1000-pixel row gives 250 x 250.
                    if (shoppingCartItemImage.getVisibility() == RelativeLayout.VISIBLE) {
                        int parentWidth = rowView.getWidth();

                        int imageWidth = (int)(parentWidth * 0.25);
                        int imageHeight = imageWidth;
                        Log.i("INFO", "Setting Image Dimensions... Width [" + imageWidth + "], Height [" + imageHeight + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");

                        shoppingCartItemImage.getLayoutParams().width = imageWidth;
                        shoppingCartItemImage.getLayoutParams().height = imageHeight;
                    }
                    // The listener removes itself so the sizing runs only on the first layout
                    // pass.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }
}
