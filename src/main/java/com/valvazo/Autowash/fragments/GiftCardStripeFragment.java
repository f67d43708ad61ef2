/*
 * Lets a logged-in user buy an eGift card for another person's email. Payment can come from a card
 * typed into a Stripe card widget, a card already held on the AppManager singleton, the stored
 * Stripe customer's source, or Android Pay. onViewCreated sends logged-out users to the account
 * screen; otherwise it builds and wires the view. Every later change funnels through refreshView,
 * which redraws the amount buttons, labels and pay button from the selected amount, bonus and
 * confirmed recipient. A Stripe token or source id goes to executeChargeGiftCard, whose success
 * runs processSuccessfulPayment and then saveOrderDetails.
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
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.net.TokenParser;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own connection and failure listener for the GoogleApiClient built in onViewCreated.
 * Those three callbacks only log, so no payment step waits on them.
 */
public class GiftCardStripeFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created fresh in each onStart and unregistered in onStop, so a registration never outlives
     * the started fragment.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Built only for logged-in users in onViewCreated and null otherwise, which is why onStart and
     * onStop test it before connecting or disconnecting.
     */
    GoogleApiClient googleApiClient;
    /**
     * Set by the isReadyToPay callback. When true, refreshView shows the Android Pay container and
     * hides the card pay button, card title, card name and payment-method icon.
     */
    boolean androidPayEnabled;

    /**
     * Request codes that come back into onActivityResult. The masked-wallet code is given to the
     * WalletFragment and the full-wallet code to loadFullWallet, and onActivityResult branches on
     * them to chain the two steps.
     */
    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;

    FrameLayout frameLayout;
    CardInputWidget stripeCardInputWidget;
    RelativeLayout stripeCardInputWidgetContainer;
    TextView stripeCardInputCompleteButton;
    Button payButton;
    TextView recipientEmail;
    ImageView selectRecipientButton;
    TextView paymentAmount;
    TextView cardName;
    TextView cardTitle;
    ImageView selectPaymentMethodButton;
    FrameLayout androidPayButtonContainer;
    HorizontalScrollView giftAmountButtonScrollview;
    LinearLayout giftAmountButtonContainer;

    /**
     * Null until the user confirms an address in the recipient dialog. refreshView keeps the pay
     * button disabled while it is null, and executeChargeGiftCard sends it as the recipient.
     */
    String verifiedRecipientEmail = null;
    /**
     * Decimal string taken from the configured amount list, such as "25.00", or null before any
     * amount button is tapped. The pay paths convert it to cents and fall back to "0" when it is
     * null.
     */
    String selectedGiftAmount = null;
    /**
     * An empty string, never null, means no bonus, so callers can call isEmpty on it. Both web
     * service calls send "0" in that case.
     */
    String selectedBonusAmount = "";

    /**
     * Held between attach and detach. onDetach sets it to null, and refreshView and the error and
     * order alerts return early on null, so callbacks arriving after detach do not touch a missing
     * context.
     */
    Context context;

    /**
     * Newer platforms call this overload and older ones call the Activity overload below. Both
     * route to onAttachToContext, so context is set whichever one runs; if both run, the same
     * value is simply stored twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside GiftCardStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside GiftCardStripeFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    /**
     * Single place where context is stored, shared by both attach overloads.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside GiftCardStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside GiftCardStripeFragment onCreateView...");

        // Inflates without attaching to the container because the fragment framework adds the
        // returned view itself. All lookups and wiring wait for onViewCreated.
        View view = inflater.inflate(R.layout.fragment_gift_card_stripe, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside GiftCardStripeFragment onViewCreated...");

        try {

            // Login state comes from the same private preferences file that onStart and the web
            // service calls read for the user's email and location id.
            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userLoggedIn = prefs.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

            // The arguments bundle must be present and carry these three entries. A missing bundle
            // would fail here, and only JSONException is caught below.
            String currentFragmentId = getArguments().getString("FRAGMENT_ID");
            String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // If user not logged in, redirect to Account Overview screen...
            if(!userLoggedIn) {
                // The map holds only strings, so the back-button flag travels as "Y" or "N". The
                // pre-login keys pass this screen's id, title and flag on to the account flow, and
                // the other entries supply its titles and descriptions.
                HashMap<String,String> replaceFragmentParameters = new HashMap<String,String>();
                replaceFragmentParameters.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
                replaceFragmentParameters.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
                replaceFragmentParameters.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (currentIncludeBackButton == true ? "Y" : "N"));
                replaceFragmentParameters.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your eGift Account");
                replaceFragmentParameters.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to send\nelectronic gift cards\nat your convenience.");
                replaceFragmentParameters.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                replaceFragmentParameters.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your gift receipts.");
                replaceFragmentParameters.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto send a gift card now.");

                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, replaceFragmentParameters);
            }
            else {

                // Registers the Wallet API for the production environment with the light theme.
                // The client is connected later, in onStart, which runs after this method.
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                                .setTheme(WalletConstants.THEME_LIGHT)
                                .build())
                        .build();

                // Lists the six card networks accepted for the readiness check. The same client
                // answers asynchronously through the callback below.
                final IsReadyToPayRequest request = IsReadyToPayRequest.newBuilder()
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.MASTERCARD)
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.VISA)
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.AMEX)
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.DISCOVER)
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.JCB)
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.INTERAC)
                        .build();

                // The callback runs after setup has finished, so everything it touches (the
                // container, the pay button and the labels) has already been looked up.
                Wallet.Payments.isReadyToPay(googleApiClient, request).setResultCallback(new ResultCallback<BooleanResult>() {

                    @Override
                    public void onResult(BooleanResult result) {
                        Log.i("INFO", "Android Pay Check Complete...");

                        // Reset first, so a failed status or a false answer leaves Android Pay off
                        // and the card path stays in place.
                        androidPayEnabled = false;

                        if (result.getStatus().isSuccess()) {
                            if (result.getValue() == true) {

                                boolean androidPayDisabled = false;
                                // A styles flag of "Y" overrides device readiness. Any other
                                // value, including the empty string optString returns for a
                                // missing key, leaves Android Pay available.
                                String sAndroidPayDisabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("androidPayDisabled");
                                if(sAndroidPayDisabled != null && sAndroidPayDisabled.equals("Y")) {
                                    androidPayDisabled = true;
                                }

                                Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabled + "]");
                                if(androidPayDisabled == false) {
                                    androidPayEnabled = true;
                                    // The wallet button is placed in its container before
                                    // refreshView makes that container visible and hides the card
                                    // controls.
                                    createAndroidPayButton();
                                    refreshView();
                                }

                            } else {
                                Log.i("INFO", "Android Pay is NOT Enabled!");
                            }
                        }

                    }
                });

            // Add background image to FrameLayout container
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // A throwaway ImageView is the Picasso target. Once loaded, its drawable (blurred or
            // not) is copied onto the FrameLayout background; the ImageView itself is never added
            // to the layout.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_gift_card_stripe_container);

            // Load background image with Picasso and Store in ImageView
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {

                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            // How the blur choice comes out of the condition below. An empty value
                            // fails the first test, so it blurs. "Y" passes the first test but
                            // fails the bracketed one, so it also blurs. Any other non-empty
                            // value, such as "N", skips the blur.
                            String sViewBackgroundImageBlur = AppManager.getInstance()
                                    .appContent.optJSONObject("styles")
                                    .optString("viewBackgroundImageBlur");

                            // Skip Blur
                            if (!sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y"))) {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                            else { // Blur

                                try {

                                    // The loaded drawable is cast to BitmapDrawable so its bitmap
                                    // can be scaled.
                                    Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                                    // Scale the image for blur to work correctly...
                                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                                    // Blurring a quarter-size copy and scaling it back up by four
                                    // keeps the blur work small. For example, 1000x800 becomes
                                    // 250x200, is blurred, and returns to 1000x800. Sizes not
                                    // divisible by four lose a few pixels to int truncation: 1001
                                    // wide comes back as 1000.
                                    bitmap = AppManager.getInstance().blurImage(bitmap);
                                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);

                                    // The ImageView's bitmap is swapped first, so the same
                                    // getDrawable call serves both this branch and the
                                    // out-of-memory fallback.
                                    backgroundImage.setImageBitmap(bitmap);
                                    frameLayout.setBackground(backgroundImage.getDrawable());

                                } catch (OutOfMemoryError oome) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");
                                    // If memory runs out at any step before the swap, the
                                    // ImageView still holds the unblurred image, and that is used
                                    // as the background.
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }

                            }
                        }

                        @Override
                        public void onError() {
                            // On failure the container simply keeps the background from its
                            // layout.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");

                        }
                    });

            RelativeLayout giftCardContainer = (RelativeLayout) view.findViewById(R.id.gift_card_container);

            // Set gradient on Gift Card background
            String sVirtualCardGradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientTopColor");
            String sVirtualCardGradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientBottomColor");

            // Both colours must be non-empty and contain "rgb" before getColorWithRGB parses them.
            // Otherwise the card keeps the background from its layout.
            if (!sVirtualCardGradientTopColor.isEmpty() && (sVirtualCardGradientTopColor.indexOf("rgb") >= 0) && !sVirtualCardGradientBottomColor.isEmpty() && (sVirtualCardGradientBottomColor.indexOf("rgb") >= 0)) {

                int virtualCardGradientTopColor = AppManager.getInstance().getColorWithRGB(sVirtualCardGradientTopColor);
                int virtualCardGradientBottomColor = AppManager.getInstance().getColorWithRGB(sVirtualCardGradientBottomColor);

                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{virtualCardGradientTopColor, virtualCardGradientBottomColor});
                // The 8 dp corner radius is converted to pixels, so the rounding matches across
                // screen densities.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                giftCardContainer.setBackground(gradientDrawable);
            }

            // The card face shows the app name from the "app" section of the content JSON.
            String sAppName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");
            TextView appName = (TextView) view.findViewById(R.id.text_gift_card_app_name);
            appName.setText(sAppName);

            // Kept as fields because refreshView empties and refills the container on each call
            // and restores the scroll offset around that rebuild.
            giftAmountButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.gift_amount_buttons_scrollview);
            giftAmountButtonContainer = (LinearLayout) view.findViewById(R.id.gift_amount_buttons_container);

            recipientEmail = (TextView) view.findViewById(R.id.text_gift_card_recipient);
            // Tapping either the recipient text or its icon opens the same recipient dialog.
            recipientEmail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    enterRecipientEmailButtonPressed();
                }

            });

            selectRecipientButton = (ImageView) view.findViewById(R.id.img_select_recipient);
            selectRecipientButton.setColorFilter(Color.rgb(255, 255, 255));

            selectRecipientButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    enterRecipientEmailButtonPressed();
                }
            });


            paymentAmount = (TextView) view.findViewById(R.id.text_gift_card_stripe_payment_amount);
            cardTitle = (TextView) view.findViewById(R.id.text_gift_card_stripe_card_title);
            cardName = (TextView) view.findViewById(R.id.text_gift_card_stripe_payment_method);

            // Both the card name and its icon toggle the card widget panel, and the toggle then
            // redraws through refreshView.
            cardName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    toggleStripeCardInputContainer();
                }
            });

            selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));

            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    toggleStripeCardInputContainer();
                }
            });

            stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
            // The card widget panel starts hidden; toggleStripeCardInputContainer opens it.
            stripeCardInputWidgetContainer.setVisibility(View.GONE);

            stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
            // Each focus change and each completed field re-checks the Done button label, because
            // getCard stays null until the widget holds a complete, valid card.
            stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {

                public void onFocusChange(String focusField) {
                    Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");

                    updateStripeCardInputCompleteButton();
                }

                public void onCardComplete() {
                    Log.i("INFO", "Stripe Card Number Complete");
                    updateStripeCardInputCompleteButton();
                }

                public void onExpirationComplete() {
                    Log.i("INFO", "Stripe Expiration Date Complete");
                    updateStripeCardInputCompleteButton();
                }

                public void onCvcComplete() {
                    Log.i("INFO", "Stripe CVC Complete");
                    updateStripeCardInputCompleteButton();
                }

            });

            // Done (or Cancel) always hides the panel. Whether a card is kept depends only on what
            // getCard returns at that moment.
            stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Log.i("INFO", "Pressed DONE for Payment Method");

                    // The keyboard is hidden only when an activity and a focused view exist,
                    // because the window token comes from the focused view.
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }

                    stripeCardInputWidgetContainer.setVisibility(View.GONE);

                    // The widget's card is copied to the AppManager singleton only when none is
                    // held there yet, so this button never replaces a card kept earlier. The pay
                    // path still prefers the widget's card when the widget has one.
                    if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null)
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();

                    refreshView();
                }
            });

            // Run once at setup, so the button shows "Cancel" before the user types anything.
            updateStripeCardInputCompleteButton();


            // Three payment sources are chosen in order: the widget card, then the card held on
            // AppManager (both tokenized first), then the stored customer's source id.
            payButton = (Button) view.findViewById(R.id.button_gift_card_stripe_pay);
            payButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    Log.i("INFO", "Pressed PAY");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Disabling at once blocks repeated taps. The error paths call refreshView,
                    // which restores the label and the enabled state.
                    payButton.setText("Processing...");
                    payButton.setEnabled(false);

                    // The currency code from the app settings is passed unchanged to the charge
                    // call.
                    final String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

                    final String sTotalPrice = (selectedGiftAmount != null ? selectedGiftAmount : "0");

                    // Math.round absorbs floating-point error. "19.99" times 100 is just under
                    // 1999 as a double, which a plain cast would cut to 1998, while rounding gives
                    // 1999. "25.00" becomes 2500.
                    final int paymentAmountCents = (int)Math.round(Double.valueOf(sTotalPrice) * 100);

                    // No Stripe Card Input Widget and No Saved Card
                    // Saved Stripe Card Exists
                    // Employ Saved Stripe Card to Charge
                    if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {
                        // With no widget card and no held card, the stored Stripe customer's
                        // source is charged, but only when a customer record has been loaded.
                        if (AppManager.getInstance().stripeCustomer != null) {

                            // optString yields an empty string when default_source is missing, and
                            // that empty string triggers the fallback below.
                            String stripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                            // If no Stripe Default Source Found, fall back to the listed sources
                            if(stripeDefaultSource.isEmpty()
                                    && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null
                                    && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                                JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                                // Each pass overwrites the value, so the loop ends with the id of
                                // the last listed source. With an empty list the source stays
                                // empty.
                                for(int index=0; index<jsonSources.length(); index++) {
                                    stripeDefaultSource = jsonSources.optJSONObject(index).optString("id");
                                }
                            }

                            // A stored source id goes straight to the charge call, without
                            // creating a token.
                            executeChargeGiftCard(stripeDefaultSource, paymentAmountCents, sCurrencyCode);
                        }
                    } else { // Current Stripe Card Exists; Create Token
                        try {
                            // The widget's card takes precedence over the card held on AppManager.
                            // Token creation is asynchronous and reports through the callbacks
                            // below.
                            Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());

                            stripe.createToken(
                                    (stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard),
                                    new TokenCallback() {

                                        public void onSuccess(Token token) {
                                            String tokenId = token.getId();
                                            Log.i("INFO", "Got Stripe Token (PAY Button)... Token ID [" + tokenId + "]");

                                            // Execute Stripe Charge to Capture Payment...
                                            executeChargeGiftCard(tokenId, paymentAmountCents, sCurrencyCode);
                                        }

                                        // Token failures show the library's message and re-enable
                                        // the pay button through refreshView.
                                        public void onError(Exception error) {
                                            displayErrorAlert("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                            refreshView();
                                        }
                                    });
                        } catch (Exception jre) {

                            // Any exception while building the Stripe client or starting token
                            // creation lands here, and the button is restored the same way.
                            displayErrorAlert("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                            refreshView();
                        }
                    }
                }
            });

            // Looked up before the first refreshView, which sets its visibility.
            androidPayButtonContainer = (FrameLayout) view.findViewById(R.id.android_pay_button_container);

            // First render. selectedGiftAmount and verifiedRecipientEmail are still null, so the
            // pay button starts disabled even if a card is already known.
            refreshView();


            // The same left-slide animation object drives both the call-to-action text and the
            // amount scroller, so the two move together.
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            final RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.gift_card_stripe_bottom_container);
            TextView callToAction = (TextView) view.findViewById(R.id.text_gift_card_call_to_action);

            giftCardContainer.startAnimation(slideInTopFadeInAnimation);
            callToAction.startAnimation(slideInLeftFadeInAnimation);
            giftAmountButtonScrollview.startAnimation(slideInLeftFadeInAnimation);
            bottomContainer.startAnimation(slideInBottomFadeInAnimation);

            } // userLoggedIn
        } catch (JSONException jsone) {

            // A missing styles entry or background URL makes getJSONObject or getString throw, and
            // everything after that point in setup is skipped.
            Log.e("ERROR", "Exception Occurred... Message [" + jsone.getMessage() + "]");
        }
    }

    @Override
    public void onStart(){
        // Connects the client only if onViewCreated built it, which happens only for logged-in
        // users.
        Log.i("INFO", "Inside GiftCardStripeFragment onStart...");
        super.onStart();

        if (googleApiClient != null) {
            googleApiClient.connect();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        // A new receiver per start pairs with the unregister in onStop. Only the customer-received
        // action is in the filter.
        broadcastReceiver = new GiftCardStripeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, filter);

        // Only call if we have logged in...
        boolean bUserLogin = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

        // The customer fetch is requested only when logged in. When the customer-received action
        // is broadcast, the receiver calls refreshView, which can then name the stored card.
        if(bUserLogin)
            ((BaseActivity)getActivity()).stripeGetCustomer();
    }

    @Override
    public void onStop(){
        Log.i("INFO", "Inside GiftCardStripeFragment onStop...");
        super.onStop();

        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }

        // Must stay paired with the registration in onStart, because each start registers a new
        // receiver object.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside GiftCardStripeFragment onDetach...");
        super.onDetach();
        // Nulling context turns refreshView and the error and order alerts into no-ops for
        // callbacks that arrive after detach.
        context = null;
    }


    @Override
    // Handle Android Pay activity result...
    public  void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("INFO", "Inside GiftCardStripeFragment (Android Pay) onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");

        // Currency and amount are read from the current state here, not from the estimate given
        // when the wallet button was built. The cart therefore carries the amount selected when
        // the wallet result comes back.
        final String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        final String sTotalPrice = (selectedGiftAmount != null ? selectedGiftAmount : "0");

        final int paymentAmountCents = (int) Math.round(Double.valueOf(sTotalPrice) * 100);


        // First of two steps. The masked wallet supplies only a Google transaction id, which is
        // combined with a one-item cart to request the full wallet; that result comes back here
        // under the full-wallet code.
        if (requestCode == LOAD_MASKED_WALLET_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                MaskedWallet maskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");


                String appName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");

                String purchaseDescription = "Purchase " + appName + " eGift Card";

                Cart.Builder builder = Cart.newBuilder();
                // The line's unit price, line total and cart total all use the selected amount as
                // a decimal string with quantity one. For example, "25.00" fills all three.
                builder.addLineItem(LineItem.newBuilder().
                        setCurrencyCode(sCurrencyCode).
                        setQuantity("1").
                        setDescription(purchaseDescription).
                        setTotalPrice(sTotalPrice).
                        setUnitPrice(sTotalPrice).
                        build());
                builder.setCurrencyCode(sCurrencyCode);
                builder.setTotalPrice(sTotalPrice);

                final FullWalletRequest request = FullWalletRequest.newBuilder()
                        .setCart(builder.build())
                        .setGoogleTransactionId(maskedWallet.getGoogleTransactionId())
                        .build();

                Log.i("INFO", "Load Full Wallet... [" + request.toString() + "]");

                // The full wallet result comes back through onActivityResult with the full-wallet
                // request code.
                Wallet.Payments.loadFullWallet(googleApiClient, request, LOAD_FULL_WALLET_REQUEST_CODE);

            } else if (resultCode == Activity.RESULT_CANCELED) {

                Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");

            } else if (resultCode == WalletConstants.RESULT_ERROR) {

                Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");

                // Only RESULT_ERROR shows a message to the user; a cancel is only logged.
                Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == LOAD_FULL_WALLET_REQUEST_CODE) {
            // Second step. The full wallet's payment token is JSON produced under the Stripe
            // gateway parameters set in createAndroidPayButton. TokenParser reads it into a Stripe
            // token, whose id is charged just like a widget token.
            if (resultCode == Activity.RESULT_OK) {

                FullWallet fullWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");

                String tokenJSON = fullWallet.getPaymentMethodToken().getToken();

                Log.i("INFO", "Full Wallet... Got Token JSON [" + tokenJSON + "]");

                try {

                    Token token = TokenParser.parseToken(tokenJSON);

                    String tokenId = token.getId();
                    Log.i("INFO", "Got Stripe Token (Android Pay)... Token ID [" + tokenId + "]");

                    executeChargeGiftCard(tokenId, paymentAmountCents, sCurrencyCode);

                } catch (JSONException jsone) {
                    // A token that cannot be parsed is only logged: no charge is sent and no alert
                    // is shown.
                    Log.e("ERROR", "Exception Occurred... Message [" + jsone.getMessage() + "]");
                }
            }

        } else {
            // Any other request code gets the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("INFO", "Google API Client On Connected...");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("INFO", "Google API Client On Connection Suspended...");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("INFO", "Google API Client On Connection Failed... Error [" + result.getErrorMessage() + "]");
    }


    /**
     * Rebuilds the amount buttons and recomputes each label, colour and the pay button from the
     * current state. Each call replaces the previous result, so it can follow any change. It
     * starts from disabled defaults and enables paying only when a card is known and both an
     * amount and a confirmed recipient are set.
     */
    @TargetApi(21)
    private void refreshView(){
        Log.i("INFO", "Refresh View...");

        // Returns before touching any views or resources when the fragment is detached.
        if (context == null) {
            return;
        }

        // Defaults describe the empty state; the card branches below overwrite them once a card is
        // found.
        String sRecipientEmail = (verifiedRecipientEmail != null ? verifiedRecipientEmail : "Enter gift recipient email" );
        String creditCardName = "Please select a card";
        String payButtonText = "Pay";
        boolean payButtonEnabled = false;
        Drawable payButtonBackground;
        int paymentMethodTextColor;
        int recipientEmailTextColor;

        // The two-argument getDrawable exists only from API 21, so older versions use the
        // one-argument form. The same split repeats for each drawable below.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // Yellow marks a missing choice and white a completed one. The payment-method colour turns
        // white once a card is found.
        paymentMethodTextColor = Color.rgb(255, 255, 0);
        recipientEmailTextColor= (verifiedRecipientEmail != null ? Color.rgb(255, 255, 255) :Color.rgb(255, 255, 0));

        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        recipientEmail.setText(sRecipientEmail);
        recipientEmail.setTextColor(recipientEmailTextColor);


        // The scroll offset is saved before removeAllViews and restored after the rebuild, so
        // tapping an amount does not jump the list back to the start.
        int currentScrollX = giftAmountButtonScrollview.getScrollX();
        giftAmountButtonContainer.removeAllViews();

        int paddingPixels = AppManager.getInstance().getPixelValueFromDpValue(10);
        int leftRightMarginPixels = AppManager.getInstance().getPixelValueFromDpValue(5);

        // Each entry is an amount with an optional bonus after a plus, separated by commas. Runs
        // of two or three commas collapse to one before splitting. For example,
        // "10.00+2,,25.00+5,50.00" yields "10.00+2", "25.00+5" and "50.00".
        final String sGiftCardAmounts = AppManager.getInstance().appContent.optJSONObject("giftcard").optString("giftCardAmounts");

        String sGiftCardAmountsAdjusted = sGiftCardAmounts.replace(",,,", ",");
        sGiftCardAmountsAdjusted = sGiftCardAmountsAdjusted.replace(",,", ",");

        String[] giftCardAmounts = sGiftCardAmountsAdjusted.split(",");

        for(final String giftCardAmountExpression : giftCardAmounts) {

            String bonusAmount = "";

            // The bonus is the text after the last plus, taken only when something follows it.
            // "10.00+2" gives bonus "2", while "10.00+" gives no bonus.
            if(giftCardAmountExpression.lastIndexOf("+") >= 0 && (giftCardAmountExpression.lastIndexOf("+") + 1) < giftCardAmountExpression.length() ) {
                bonusAmount = giftCardAmountExpression.substring(giftCardAmountExpression.lastIndexOf("+") + 1);
            }

            String giftCardAmount = giftCardAmountExpression;
            // The amount is everything before the first plus, so "10.00+2" gives "10.00". An entry
            // without a plus is used whole.
            if(giftCardAmountExpression.indexOf("+") >= 0) {
                giftCardAmount = giftCardAmountExpression.substring(0, giftCardAmountExpression.indexOf("+"));
            }

            // Add gift amount button to container
            LinearLayout giftAmountButton = new LinearLayout(context);
            giftAmountButton.setOrientation(LinearLayout.VERTICAL);

            Drawable giftAmountButtonBackground;
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                giftAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
            }
            else {
                giftAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            }

            String sWalletButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("walletButtonColor");
            // The configured wallet colour tints the unselected background. A selected button then
            // swaps in the enabled drawable in place of this tinted one.
            if(!sWalletButtonColor.isEmpty() && (sWalletButtonColor.indexOf("rgb") >= 0)) {
                int walletButtonColor = AppManager.getInstance().getColorWithRGB(sWalletButtonColor);
                giftAmountButtonBackground.setColorFilter(walletButtonColor, PorterDuff.Mode.SRC_IN);
            }

            // Selection is an exact string match on the amount part, so "25.00" and "25" would
            // count as different.
            if(selectedGiftAmount != null && giftCardAmount.equals(selectedGiftAmount)) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    giftAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                } else {
                    giftAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }

            // Width is 300 raw pixels, not dp, with weight 1. Margins and padding come from dp
            // conversions.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            buttonParams.setMargins(leftRightMarginPixels, 0, leftRightMarginPixels, 0);

            giftAmountButton.setLayoutParams(buttonParams);
            giftAmountButton.setBackground(giftAmountButtonBackground);
            giftAmountButton.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
            giftAmountButton.setClickable(true);
            giftAmountButton.setGravity(Gravity.CENTER);

            // Copied into finals so each listener keeps its own amount and bonus. A tap stores
            // both and redraws, which moves the highlight.
            final String capturedGiftAmount = giftCardAmount;
            final String capturedBonusAmount = bonusAmount;

            giftAmountButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Log.i("INFO", "Selected Gift Amount [" + capturedGiftAmount + "], Bonus Amount [" + capturedBonusAmount + "]");

                    selectedGiftAmount = capturedGiftAmount;
                    selectedBonusAmount = capturedBonusAmount;

                    refreshView();
                }
            });


            // Gift amount text view
            TextView textViewGiftAmount = new TextView(context);
            // ".00" is removed for display, so "25.00" shows as the currency symbol followed by
            // 25, while "19.99" is shown unchanged.
            textViewGiftAmount.setText(sCurrencySymbol + giftCardAmount.replace(".00", ""));
            textViewGiftAmount.setPadding(0, 0, 0, 0);
            textViewGiftAmount.setAllCaps(false);
            textViewGiftAmount.setGravity(Gravity.CENTER);
            textViewGiftAmount.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            textViewGiftAmount.setTextSize(18f);
            textViewGiftAmount.setTextColor(Color.rgb(255, 255, 255));
            textViewGiftAmount.setBackgroundColor(0x00000000);
            textViewGiftAmount.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            giftAmountButton.addView(textViewGiftAmount);


            // Bonus amount text view
            if(!bonusAmount.isEmpty()) {
                // A second, smaller line appears only for entries with a bonus. For bonus "5" it
                // reads a plus, the currency symbol, 5 and FREE.
                TextView textViewBonusAmount = new TextView(context);
                textViewBonusAmount.setText("+ " + sCurrencySymbol + bonusAmount + " FREE");
                textViewBonusAmount.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                textViewBonusAmount.setAllCaps(false);
                textViewBonusAmount.setGravity(Gravity.CENTER);
                textViewBonusAmount.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                textViewBonusAmount.setTextSize(11f);
                textViewBonusAmount.setTextColor(Color.rgb(255, 255, 255));
                textViewBonusAmount.setBackgroundColor(0x00000000);
                textViewBonusAmount.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                giftAmountButton.addView(textViewBonusAmount);
            }

            // Buttons are appended in configuration order, so the scroller lists amounts as they
            // appear in the content string.
            giftAmountButtonContainer.addView(giftAmountButton);
        }

        giftAmountButtonScrollview.setScrollX(currentScrollX);

        int paymentAmountTextColor = Color.rgb(255, 255, 0);
        paymentAmountTextColor = (selectedGiftAmount != null ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0));

        String sGiftAmount = "Select gift amount above";

        if(selectedGiftAmount != null) {

            // Example with symbol "$", amount "25.00" and bonus "5": the label reads "$25 (+ $5
            // FREE for You!)". Without a bonus it reads just "$25".
            if(selectedBonusAmount.isEmpty()) {
                sGiftAmount = sCurrencySymbol + selectedGiftAmount.replace(".00", "");
            } else {
                sGiftAmount = sCurrencySymbol + selectedGiftAmount.replace(".00", "") + " (+ " + sCurrencySymbol + selectedBonusAmount + " FREE for You!)";
            }
        }

        // The amount line turns white once an amount is chosen and stays yellow otherwise.
        paymentAmount.setText(sGiftAmount);
        paymentAmount.setTextColor(paymentAmountTextColor);


        // No Stripe Card Input Widget and No Saved Card
        if(stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {

            // Saved Stripe Card Exists
            if (AppManager.getInstance().stripeCustomer != null) {

                // Searches the stored customer's sources for the card to describe. Brand and last
                // four are overwritten on each pass, and the loop stops at the default source, so
                // when no entry matches the default the last card's details remain.
                String stripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                String cardBrand = null;
                String cardLast4 = null;

                if(AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null
                        && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                    JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    for(int index=0; index<jsonSources.length(); index++) {

                        JSONObject jsonSource = jsonSources.optJSONObject(index);

                        cardBrand = jsonSource.optString("brand");
                        cardLast4 = jsonSource.optString("last4");

                        if(jsonSource.optString("id") != null && jsonSource.optString("id").equals(stripeDefaultSource)) {
                            break;
                        }
                    }


                    // An empty sources list leaves both values null, so no card is named and the
                    // pay button stays disabled.
                    if (cardBrand != null && cardLast4 != null) {
                        creditCardName = cardBrand + " (**** " + cardLast4 + ")";
                        payButtonText = "Pay with " + creditCardName;
                        paymentMethodTextColor = Color.rgb(255, 255, 255);

                        // Paying also needs an amount and a confirmed recipient, on top of a known
                        // card.
                        if (selectedGiftAmount != null && verifiedRecipientEmail != null) {
                            payButtonEnabled = true;
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                                payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                            } else {
                                payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                            }
                        }
                    }
                }
            }
        }
        else { // Stripe Card Input Widget with Card OR Saved Card

            // Prepopulate with input widget
            if(stripeCardInputWidget.getCard() != null) {
                // The widget card takes precedence for the label, matching the order the pay
                // button uses when it creates a token.
                creditCardName = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
            } else { // Prepopulate with saved card
                creditCardName = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            }

            // The button label repeats the card, e.g. "Pay with Visa (**** 4242)".
            payButtonText = "Pay with " + creditCardName;
            paymentMethodTextColor = Color.rgb(255, 255, 255);

            if(selectedGiftAmount != null && verifiedRecipientEmail != null) {
                payButtonEnabled = true;
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                }
                else {
                    payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                }
            }
        }

        cardName.setText(creditCardName);
        cardName.setTextColor(paymentMethodTextColor);

        // Android Pay replaces the card controls entirely. The pay button's text, enabled state
        // and background are refreshed only on the card path.
        if (androidPayEnabled == true) {
            androidPayButtonContainer.setVisibility(View.VISIBLE);

            payButton.setVisibility(View.GONE);
            cardTitle.setVisibility(View.GONE);
            cardName.setVisibility(View.GONE);
            selectPaymentMethodButton.setVisibility(View.GONE);
        }
        else {
            androidPayButtonContainer.setVisibility(View.GONE);

            payButton.setVisibility(View.VISIBLE);
            cardTitle.setVisibility(View.VISIBLE);
            cardName.setVisibility(View.VISIBLE);
            selectPaymentMethodButton.setVisibility(View.VISIBLE);

            payButton.setText(payButtonText);
            payButton.setEnabled(payButtonEnabled);
            payButton.setBackground(payButtonBackground);
        }
    }

    /**
     * Flips the card panel between GONE and VISIBLE. Any state other than GONE, including
     * INVISIBLE, becomes GONE. Then it redraws.
     */
    private void toggleStripeCardInputContainer() {

        int visibilityStripeCardInputContainer = View.GONE;
        int currentVisibilityStripeCardInputContainer = stripeCardInputWidgetContainer.getVisibility();
        if(currentVisibilityStripeCardInputContainer == View.GONE) {
            visibilityStripeCardInputContainer = View.VISIBLE;
        }
        stripeCardInputWidgetContainer.setVisibility(visibilityStripeCardInputContainer);

        refreshView();
    }

    /**
     * Shows "Save Card" in dark red when the widget holds a complete card, and a grey "Cancel"
     * otherwise. The Done click handler hides the panel in both cases.
     */
    private void updateStripeCardInputCompleteButton() {

        String buttonText = (stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel");
        int buttonTextColor = (stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150));

        stripeCardInputCompleteButton.setText(buttonText);
        stripeCardInputCompleteButton.setTextColor(buttonTextColor);
    }


    /**
     * Builds a buy-button WalletFragment and places it in the Android Pay container. Its masked
     * wallet request asks for Stripe gateway tokenization with the app's publishable key, so the
     * later full wallet carries a Stripe token, and it tags the result with the masked-wallet
     * request code. The estimated total is the amount selected at creation time, or "0" if none;
     * the cart total is set later in onActivityResult.
     */
    private void createAndroidPayButton() {
        Log.i("", "Create Android Pay Button...");

        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(5)
                .setBuyButtonAppearance(5)
                .setBuyButtonWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .setFragmentStyle(walletFragmentStyle)
                .setTheme(WalletConstants.THEME_LIGHT)
                .setMode(WalletFragmentMode.BUY_BUTTON)
                .build();

        WalletFragment walletFragment = WalletFragment.newInstance(walletFragmentOptions);

        final String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        final String estimatedTotalPrice = (selectedGiftAmount != null ? selectedGiftAmount : "0");

        final MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder()
                .setPaymentMethodTokenizationParameters(
                        PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
                        .addParameter("gateway", "stripe")
                        .addParameter("stripe:publishableKey", AppManager.getInstance().getStripePublishableKey())
                        .addParameter("stripe:version", "4.1.4")
                        .build())
                .setMerchantName("Example Merchant")
                .setShippingAddressRequired(false)
                .setPhoneNumberRequired(false)

                .setEstimatedTotalPrice(estimatedTotalPrice)
                .setCurrencyCode(sCurrencyCode)

                .build();

        // Initialize the MaskedWalletRequest and specify its request code.
        WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(maskedWalletRequest)
                .setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE)
                .setAccountName("Example Merchant");

        walletFragment.initialize(startParamsBuilder.build());

        // Add the WalletFragment to the UI
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.android_pay_button_container, walletFragment, WALLET_FRAGMENT_TAG)
                .commit();
    }
    /**
     * Tag for the wallet fragment. replace swaps out any fragment already in the container, so
     * building the button again still leaves a single wallet fragment there.
     */
    static final String WALLET_FRAGMENT_TAG = "wallet_fragment";


    /**
     * Records the order and resets the form after a successful charge. saveOrderDetails must run
     * before the fields are cleared, because it reads selectedGiftAmount and selectedBonusAmount
     * while building its request. Clearing first would post a null amount and a zero bonus.
     */
    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");

        payButton.setText("Payment Successful");

        // The first hyphen of a random UUID is removed and the first ten characters are kept in
        // upper case. For example, "3f2a8c1e-7b4d-..." becomes "3F2A8C1E7B". The id is sent with
        // the order and shown to the user afterwards.
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();
        String purchaseDescription = "Purchase eGift Card";

        saveOrderDetails(orderReferenceId, 1, purchaseDescription);

        // Clear Memory Objects and Refresh View...
        verifiedRecipientEmail = null;
        selectedGiftAmount = null;
        selectedBonusAmount = "";
        refreshView();
    }

    /**
     * Shows a single-button dialog. When detached it returns silently, so errors arriving after
     * the user has left are only logged.
     */
    private void displayErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Error Alert... Message [" + errorMessage + "]");

        if (context == null) {
            return;
        }

        // Building the dialog needs the attached context, which is why the null check comes first.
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

    /**
     * Shown only after the order details call succeeds, with the reference id the user can quote.
     */
    private void displayOrderCompleteAlert(String orderReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");

        if (context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ". Your recipient has also been notified of your gift by email!");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }


    /**
     * Opens the recipient dialog, prefilled with any confirmed address. Done trims the input and
     * checks, in order: empty or invalid by BaseActivity.isValidEmail, then equal to the logged-in
     * user's stored email, and only then asks for confirmation. Yes closes both dialogs, stores
     * the address and redraws.
     */
    private void enterRecipientEmailButtonPressed() {
        Log.i("INFO", "Enter Recipient Email Button Pressed");

        // Play click sound effect
        View rootView = getView();
        // The click sound plays on the fragment's root view because the tapped view is not passed
        // in.
        rootView.playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Inflated with a null parent because the dialog supplies its own window.
        View alertDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_gift_card_recipient, null);
        alertDialog.setView(alertDialogView);

        // Prefilling lets the user edit the confirmed address rather than retype it.
        final EditText recipientEmailInput = (EditText) alertDialogView.findViewById(R.id.input_gift_card_recipient_email);
        if (verifiedRecipientEmail != null) {
            recipientEmailInput.setText(verifiedRecipientEmail);
        }

        Button cancelButton = (Button) alertDialogView.findViewById(R.id.button_gift_card_recipient_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed Cancel");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button) alertDialogView.findViewById(R.id.button_gift_card_recipient_done);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String sRecipientEmail = recipientEmailInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Recipient Email [" + sRecipientEmail + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // An empty default for the stored email means the self-check never matches an
                // empty input, and empty input is rejected first anyway.
                String emailAddress = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

                // The self-check is an exact, case-sensitive match against the stored login email,
                // made only after the format check has passed.
                if(sRecipientEmail.isEmpty() || !((BaseActivity)getActivity()).isValidEmail(sRecipientEmail)) {
                    displayInvalidRecipientEmailAlert();
                }
                else if(sRecipientEmail.equals(emailAddress)) {
                    displaySendToSelfAlert();
                }
                else {

                    // A second dialog asks for confirmation, because the address is where the gift
                    // is delivered.
                    AlertDialog confirmationDialog = new AlertDialog.Builder(context).create();

                    confirmationDialog.setTitle("Is This Email Correct?");
                    confirmationDialog.setMessage("Please confirm that\n\n\"" + sRecipientEmail + "\"\n\nis the correct email address of the recipient for this eGift card, since they will receive their eGift card at this address.");

                    confirmationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    confirmationDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            alertDialog.dismiss();

                            // Only a confirmed address is stored. Choosing No dismisses just the
                            // confirmation, leaving the entry dialog open for edits.
                            verifiedRecipientEmail = sRecipientEmail;
                            refreshView();
                        }
                    });

                    confirmationDialog.show();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Appears over the entry dialog, which stays open so the address can be corrected.
     */
    private void displayInvalidRecipientEmailAlert() {
        Log.i("INFO", "Display Invalid Recipient Email Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid email address for the gift card recipient in order to save it.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Like the invalid-address alert, this leaves the entry dialog open.
     */
    private void displaySendToSelfAlert() {
        Log.i("INFO", "Display Send to Self Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Gift cards cannot be sent to yourself, only to others. Please visit the 'Wallet' screen in the app to add money and bonus amounts to your own account.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }


    /**
     * Holds the fragment explicitly and redraws it when the customer-received action arrives.
     * refreshView's own context check covers a broadcast after detach.
     */
    public class GiftCardStripeFragmentReceiver extends BroadcastReceiver {
        private GiftCardStripeFragment fragment = null;

        public GiftCardStripeFragmentReceiver(GiftCardStripeFragment theFragment) {
            fragment= theFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.i("", "GiftCardStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Any other action is ignored.
            if (action.equals("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                fragment.refreshView();
            }
        }
    }

    // Initiate Web Service Execute Charge Gift Card
    private void executeChargeGiftCard(final String stripeTokenId, final int paymentAmountCents, final String currencyCode) {
        // Posts the charge as JSON. The amount goes in integer cents while the bonus goes as the
        // raw configured string, e.g. amount "2500" with bonus "5". Email and location come from
        // preferences and the recipient from the confirmed field, all read at call time.
        Log.i("INFO", "Execute Charge Gift Card... Token ID [" + stripeTokenId + "]");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String emailAddress = prefs.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        final String locationId = prefs.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        String webServiceUrl = "https://webservice.example/ws/mobile/stripechargecustomergiftcard.php";
        Map<String,String> postParameters = new HashMap<String, String>();

        // An empty bonus is sent as "0", so the field always has a value.
        String bonus = (selectedBonusAmount.isEmpty() ? "0" : selectedBonusAmount);

        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("source", stripeTokenId);
        postParameters.put("amount", String.valueOf(paymentAmountCents));
        postParameters.put("bonus", bonus);
        postParameters.put("currencycode", currencyCode);
        postParameters.put("locationid", locationId);
        postParameters.put("recipient", verifiedRecipientEmail);

        // A reply with error true shows the server's errorMessage and redraws to re-enable paying.
        // Error false runs processSuccessfulPayment. A reply without a boolean error field is
        // handled as a parsing failure.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Execute Charge Gift Card) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");

                    if(error) {
                        String sErrorMessage = response.getString("errorMessage");
                        displayErrorAlert(sErrorMessage);
                        refreshView();
                    }
                    else {
                        processSuccessfulPayment();
                    }
                }
                catch(JSONException jsone) {

                    Log.i("INFO", "Error Parsing JSON (Execute Charge Gift Card)... Message [" + jsone.getMessage()+ "]");

                    displayErrorAlert("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        // Network-level failures show a generic alert and redraw, so the user can try again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No network response on timeouts or connection failures
                Log.i("INFO", "Error in Web Service Response (Execute Charge Gift Card)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") + "], Raw Data [" + (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");

                displayErrorAlert("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        // With a non-null JSON body, this Volley constructor sends a POST with the map as its JSON
        // object body.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);

        // Caching is turned off, so a payment response is never served from Volley's cache.
        httpRequest.setShouldCache(false);

        int DEFAULT_TIMEOUT = 0;
        RetryPolicy policy = new DefaultRetryPolicy(DEFAULT_TIMEOUT,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        httpRequest.setRetryPolicy(policy);

        // Queued on the app-wide request queue held by AppManager. Volley delivers responses on
        // the main thread, where the listeners update views.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }


    // Initiate Web Service Save Order Details
    private void saveOrderDetails(final String orderReferenceId, final int itemCount, final String orderDescription) {
        // Posts the order record after a successful charge. Unlike the charge, the amounts are the
        // decimal string from selectedGiftAmount, sent as both charge and order amount, e.g.
        // "25.00".
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String emailAddress = prefs.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        final String locationId = prefs.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        String webServiceUrl = "https://webservice.example/ws/mobile/saveorderdetails.php";
        Map<String,String> postParameters = new HashMap<String, String>();

        // Same empty-to-"0" rule for the bonus as the charge call.
        String bonus = (selectedBonusAmount.isEmpty() ? "0" : selectedBonusAmount);

        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("orderid", orderReferenceId);

        postParameters.put("chargeamount", selectedGiftAmount);
        postParameters.put("orderamount", selectedGiftAmount);
        postParameters.put("bonus", bonus);
        postParameters.put("itemcount", String.valueOf(itemCount));
        postParameters.put("description", orderDescription);
        postParameters.put("locationid", locationId);

        // Send as JSON array...
        JSONArray orderItems = new JSONArray();
        // Order items form a JSON array turned into a string, so the body carries a string field
        // such as [{"itemquantity":"1","itemtitle":"Purchase eGift Card"}] rather than a nested
        // array.
        Map<String,String> orderItemMap = new HashMap<String, String>();
        orderItemMap.put("itemquantity", String.valueOf(itemCount));
        orderItemMap.put("itemtitle", orderDescription);
        JSONObject orderItem = new JSONObject(orderItemMap);
        orderItems.put(orderItem);

        postParameters.put("orderitems", orderItems.toString());


        // Success opens the order-complete alert, and each failure alert names the reference id so
        // the order can be traced. The view is not redrawn here, because processSuccessfulPayment
        // has already reset it.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");

                    if(error) {
                        String sErrorMessage = response.getString("errorMessage");
                        displayErrorAlert(sErrorMessage);
                    }
                    else {
                        displayOrderCompleteAlert(orderReferenceId);
                    }
                }
                catch(JSONException jsone) {

                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + jsone.getMessage()+ "]");

                    displayErrorAlert("An unexpected error occurred when processing your payment. Please contact us at support@vendor.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");

                displayErrorAlert("An unexpected error occurred when processing your payment. Please contact us at support@vendor.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
            }
        };

        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);

        // No retry policy is set on this request, so Volley's default applies, unlike the charge
        // call.
        httpRequest.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

}
