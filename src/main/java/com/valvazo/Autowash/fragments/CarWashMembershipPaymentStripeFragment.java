/*
 * Runs the membership payment screen and subscribes the user to the primary plan found in app
 * content. The user pays with a card, which comes from the Stripe widget, from the card saved in
 * AppManager, or from the fetched Stripe customer's sources, or else through an Android Pay buy
 * button. Both paths end in subscribeCustomer, which posts a token or source id with the plan id
 * to a web service. On success it saves the order, processes any saved coupon and referral codes,
 * tags the push profile and shows a confirmation. refreshView rebuilds the payment UI from this
 * shared state after each change.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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
import android.widget.ImageView;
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
import com.onesignal.OneSignal;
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
 * Keeps view references set up in onViewCreated, and the Android Pay flag and validated coupon and
 * referral codes that refreshView reads. It also holds the Google API client and broadcast
 * receiver, which live from onStart to onStop. The card and Stripe customer it reads are held in
 * AppManager, not here, so they outlast this fragment.
 */
public class CarWashMembershipPaymentStripeFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    // ************************************
    // Properties
    // ************************************
    Context context;
    /**
     * Holds the background image set by the Picasso callback in onViewCreated, either as loaded or
     * blurred.
     */
    FrameLayout frameLayout;
    TextView cardTitle;
    TextView cardName;
    FrameLayout androidPayButtonContainer;
    Button payButton;
    /**
     * Set to true only by the isReadyToPay callback, when the device can pay and the style
     * override does not turn it off. While true, refreshView shows the Android Pay container and
     * hides the card pay button, title, card name and selector.
     */
    boolean androidPayEnabled;
    ImageView selectPaymentMethodButton;
    RelativeLayout stripeCardInputWidgetContainer;
    /**
     * Its getCard() result takes precedence over AppManager.creditDebitCard, both in refreshView
     * and in the pay handler.
     */
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;
    GoogleApiClient googleApiClient;
    BroadcastReceiver broadcastReceiver;
    ImageView enterCouponCodeButton;
    TextView couponCode;
    /**
     * Stays null until the coupon web service accepts a code; null makes refreshView show the
     * "Enter to save" prompt. A non-null value is sent to processCouponCode after a successful
     * payment.
     */
    String couponCodeValue = null;
    ImageView enterReferralCodeButton;
    TextView referralCode;
    /**
     * Stays null until the referral web service accepts a code; after a successful payment a
     * non-null value is passed to processReferralCode.
     */
    String referralCodeValue = null;

    /**
     * Tag under which createAndroidPayButton places the WalletFragment in the Android Pay
     * container.
     */
    static final String WALLET_FRAGMENT_TAG = "wallet_fragment";

    /**
     * Request code passed to the WalletFragment; onActivityResult uses it to pick the
     * masked-wallet branch, which builds the cart and asks for the full wallet.
     */
    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
    /**
     * Request code given to loadFullWallet; onActivityResult uses it to pick the branch that
     * parses the Stripe token and subscribes the customer.
     */
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;

    // ************************************
    // Lifecycle
    // ************************************
    @Override
    public void onAttach(Context context) {

        // Both onAttach overloads store the context. The Activity overload is the only one older
        // platform versions call, so keeping both ensures context is set before onViewCreated uses
        // it.
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onAttach(Context)...");

        onAttachToContext(context);

    }


    /**
     * Platform versions that lack onAttach(Context) deliver attachment here instead, so the same
     * storing step is repeated.
     */
    @Override
    public void onAttach(Activity context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onAttach(Activity)...");

        onAttachToContext(context);

    }

    /**
     * Single place where context is set; onDetach clears it again, and
     * displayChargeProcessingError checks for that null.
     */
    private void onAttachToContext(Context context) {

        this.context = context;

    }

    /**
     * Does no setup beyond logging; all work waits for the view in onViewCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onCreate...");

    }

    /**
     * The inflated layout must contain every id that onViewCreated looks up, or the first missing
     * one causes a NullPointerException there.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onCreateView...");

        // Return the View Hierarchy
        return inflater.inflate(R.layout.fragment_car_wash_membership_payment_stripe, container, false);

    }

    /**
     * Wires the whole screen in a fixed order: Google API client and the Android Pay check,
     * background, logo, overview and price, then coupon, referral and card controls, the pay
     * button, a first refreshView, and finally the entry animations. refreshView needs payButton,
     * androidPayButtonContainer, couponCode and referralCode to be set, so the first call must
     * stay after all of them.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onViewCreated...");

        // Only JSONException is caught. A missing required key, such as
        // styles.viewBackgroundImageUrl or carwashmembership.carWashLogoImageUrl, stops the rest
        // of the setup: no listeners are attached, no refreshView runs and no animation starts.
        try {

            // Setup the Google API Client
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                            .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                            .setTheme(WalletConstants.THEME_LIGHT)
                            .build())
                    .build();

            // Determine Whether Android Pay is Enabled
            IsReadyToPayRequest isReadyToPayRequest = IsReadyToPayRequest.newBuilder()
                    .addAllowedCardNetwork(WalletConstants.CardNetwork.MASTERCARD)
                    .addAllowedCardNetwork(WalletConstants.CardNetwork.VISA)
                    .addAllowedCardNetwork(WalletConstants.CardNetwork.AMEX)
                    .addAllowedCardNetwork(WalletConstants.CardNetwork.DISCOVER)
                    .addAllowedCardNetwork(WalletConstants.CardNetwork.JCB)
                    .addAllowedCardNetwork(WalletConstants.CardNetwork.INTERAC)
                    .build();
            // The result arrives asynchronously, so the card UI from the first refreshView shows
            // until the callback may switch to Android Pay.
            Wallet.Payments.isReadyToPay(googleApiClient, isReadyToPayRequest).setResultCallback(
                    new ResultCallback<BooleanResult>() {
                        @Override
                        public void onResult(BooleanResult booleanResult) {

                            {

                                // Local override flag, separate from the field, so that a style
                                // override can veto a positive readiness result.
                                boolean androidPayDisabled = false;

                                Log.i("INFO", "Android Pay Check Complete...");

                                // Reset first, so that a failed status or a false value leaves the
                                // screen on the card path.
                                androidPayEnabled = false;
                                // Example: a successful status with value true and
                                // styles.androidPayDisabled = "Y" turns the override on; the field
                                // stays false and no buy button is created.
                                if (booleanResult.getStatus().isSuccess()) {

                                    // Value true means the device reports it can pay with at least
                                    // one of the six card networks listed in the request.
                                    if (booleanResult.getValue()) {

                                        // Check Style Overrides to see if Android Pay Should be Turned Off
                                        String sAndroidPayDisabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("androidPayDisabled");
                                        // optString returns "" for a missing key, so only the
                                        // exact string "Y" turns Android Pay off; "y" or "N" leave
                                        // it on.
                                        if (
                                                sAndroidPayDisabled != null &&
                                                        "Y".equals(sAndroidPayDisabled) == true) {
                                            androidPayDisabled = true;
                                        }

                                        Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabled + "]");

                                        // The buy button is created before refreshView, so the
                                        // container that refreshView then makes visible already
                                        // holds the WalletFragment.
                                        if (androidPayDisabled == false) {
                                            androidPayEnabled = true;
                                            createAndroidPayButton();
                                            refreshView();
                                        }

                                    } else {

                                        Log.i("INFO", "Android Pay is NOT Enabled!");

                                    }

                                }

                            }

                        }
                    }
            );

            // Setup Background
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout. It only gives Picasso a target, and its
            // drawable is then copied to frameLayout as background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            // Assigned before the Picasso call, since the callback below reads frameLayout when
            // the load finishes.
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_payment_container);
            // Loads asynchronously; if the load fails, onError only logs and the container keeps
            // its layout background.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Check Style Overrides to see if Background Image Should Be Blurred
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // The condition holds only when the value is non-empty and not "Y". Traced:
                    // "N" gives the unblurred image, while "Y" and a missing key ("") both take
                    // the blur branch.
                    if (
                            sViewBackgroundImageBlur.isEmpty() == false &&
                                    (sViewBackgroundImageBlur.isEmpty() == true ||
                                            sViewBackgroundImageBlur.equals("Y") == false)) {

                        // Sets the loaded drawable as it is, without scaling or blur.
                        frameLayout.setBackground(backgroundImage.getDrawable());

                    } else {

                        // Blur Background Image
                        try {

                            // Refers to the same ImageView instance, so setImageBitmap below also
                            // replaces backgroundImage's drawable; the OutOfMemoryError fallback
                            // may therefore show either the original or the new bitmap.
                            ImageView blurredBackgroundImage = backgroundImage;
                            Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy and scaling it back up keeps the blur
                            // cheaper in memory and time than blurring at full size.
                            float scale = 0.25f;
                            int width = (int) (bitmap.getWidth() * scale);
                            int height = (int) (bitmap.getHeight() * scale);

                            // Scaling down with filter false uses nearest-neighbour sampling; the
                            // blur that follows smooths out the stair-stepping.
                            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                            // blurImage runs on the small bitmap; its result is scaled back up
                            // from its own size below.
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            // 1/scale is 4, so a 1080×1920 source becomes 270×480 and, if the blur
                            // keeps that size, comes back to 1080×1920. Truncation can drop up to
                            // three pixels: a width of 1081 goes to 270 and then to 1080.
                            width = (int) (bitmap.getWidth() * (1 / scale));
                            height = (int) (bitmap.getHeight() * (1 / scale));
                            // Scaling back up without filtering leaves the result soft, since the
                            // data already went through the blur.
                            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                            blurredBackgroundImage.setImageBitmap(bitmap);


                            // The frame background now shows the blurred, full-size bitmap.
                            frameLayout.setBackground(blurredBackgroundImage.getDrawable());

                        } catch (OutOfMemoryError exception) {
                            // The bitmap copies above can exhaust the heap on large images, so
                            // this error is caught here instead of crashing the callback.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");

                            // Falls back to the image without blur, so the screen still gets a
                            // background.
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }

                    }

                }

                // Leaves the layout's own background in place; nothing is retried.
                @Override
                public void onError() {

                    Log.i("INFO", "Failed to Load Background Image with Picasso...");

                }
            });

            // Get the Car Wash Logo Image Resource URL from App Content
            String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");

            // Get a Reference to the App Logo Image Resource
            ImageView appLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_membership_app_logo);

            // Configure the Image
            Picasso.with(this.context).load(sAppLogoImageUrl).into(appLogoImage);

            // Get the Car Wash Payment Overview from the AppContent
            String sPaymentOverview = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashPaymentOverview");

            // Get a Reference to the Payment Overview Text View
            TextView paymentOverview = (TextView)view.findViewById(R.id.text_car_wash_membership_payment_overview);

            // Configure the Payment Overview Text View
            paymentOverview.setText(sPaymentOverview);

            // Get the Monthly Amount from the Subscriptions Array in App Content
            String sMonthlyAmount = "";
            // getJSONArray throws when "subscriptions" is missing, which ends the setup through
            // the outer catch.
            JSONArray jsonSubscriptions = AppManager.getInstance().appContent.getJSONArray("subscriptions");
            // The first entry with primaryPlan "Y" wins; later primary entries are ignored, and
            // with no primary entry the amount stays "".
            for (int subscriptionIndex = 0; subscriptionIndex < jsonSubscriptions.length(); subscriptionIndex++) {

                JSONObject jsonSubscription = jsonSubscriptions.getJSONObject(subscriptionIndex);

                // The same primary-plan lookup is repeated in the pay handler, onActivityResult,
                // createAndroidPayButton and processSuccessfulPayment, so the displayed price, the
                // cart total and the plan id charged all follow this rule.
                if ("Y".equals(jsonSubscription.optString("primaryPlan"))) {

                    sMonthlyAmount = jsonSubscription.optString("monthlyAmountUSD");

                    break;

                }

            }
            // Drops every ".00" only for display: "29.00" becomes "29" and "29.99" stays as it is.
            // The Android Pay cart uses the unstripped value.
            sMonthlyAmount = sMonthlyAmount.replace(".00", "");

            // Get a Reference to the Payment Amount Text View
            TextView paymentAmount = (TextView)view.findViewById(R.id.text_car_wash_membership_payment_amount);

            // Configure the Payment Amount Text View
            String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
            // Example: currencySymbol "$" and amount "29.00" display "$29 Per Month"; with no
            // primary plan the text is "$ Per Month".
            paymentAmount.setText(sCurrencySymbol + sMonthlyAmount + " Per Month");

            // Configure Coupon Code Text View
            this.couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
            // Tapping the shown code opens the same dialog as the edit icon, so a saved code can
            // be replaced by validating a new one.
            this.couponCode.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Play Click Sound
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Enter Coupon Code Button Pressed
                    enterCouponCodeButtonPressed();

                }

            });

            // Configure Enter Coupon Code Button
            this.enterCouponCodeButton = (ImageView)view.findViewById(R.id.img_enter_coupon_code);
            // Tints the icon white, the same color refreshView uses for set values.
            this.enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            this.enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Play Click Sound
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Enter Coupon Code Button Pressed
                    enterCouponCodeButtonPressed();

                }

            });

            // Configure Referral Code Text View
            this.referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
            // Like the coupon text, tapping the referral value reopens the entry dialog.
            this.referralCode.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Play Click Sound
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Enter Referral Code Button Pressed
                    enterReferralCodeButtonPressed();

                }

            });

            // Configure Enter Referral Code Button
            this.enterReferralCodeButton = (ImageView)view.findViewById(R.id.img_enter_referral_code);
            // White tint to match the other action icons on this screen.
            this.enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            this.enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Play Click Sound
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Enter Referral Code Button Pressed
                    enterReferralCodeButtonPressed();

                }

            });

            // Configure Card Title and Card Name Text Views
            cardTitle = (TextView)view.findViewById(R.id.text_car_wash_membership_card_title);
            // cardName doubles as a button: tapping it opens or closes the card entry panel, like
            // the selector icon.
            cardName = (TextView)view.findViewById(R.id.text_car_wash_membership_payment_method);
            // The click only toggles the panel; a card is stored when the panel's done button is
            // pressed.
            cardName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                    // Play Click Sound
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Handle the Tap
                    toggleStripeCardInputContainer();

                }
            });

            // Configure Select Payment Method Button
            selectPaymentMethodButton = (ImageView)view.findViewById(R.id.img_select_payment_method);
            // Tinted white so it matches the payment method text once a card is set.
            selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                    // Play Click Sound
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Handle the Tap
                    toggleStripeCardInputContainer();

                }
            });

            // Get a Reference to the Stripe Card Input Widget Container
            stripeCardInputWidgetContainer = (RelativeLayout)view.findViewById(R.id.stripe_card_input_widget_container);
            // The card entry panel starts hidden and is only shown through
            // toggleStripeCardInputContainer.
            stripeCardInputWidgetContainer.setVisibility(View.GONE);

            // Get a Reference to the Stripe Card Input Widget
            stripeCardInputWidget = (CardInputWidget)view.findViewById(R.id.card_input_widget);

            // Configure the Stripe Card Input Widget Listener
            stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
                // Each widget event re-evaluates the done button, so its label turns to "Save
                // Card" once getCard() yields a card.
                @Override
                public void onFocusChange(String focusField) {

                    Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");

                    // Focus changes also trigger the check, which catches edits that leave a field
                    // without a complete event.
                    updateStripeCardInputCompleteButton();

                }

                @Override
                public void onCardComplete() {

                    Log.i("INFO", "Stripe Card Number Complete");

                    // The card number is complete; getCard() may still be null until expiry and
                    // CVC are complete too.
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

            // Configure the Stripe Card Input Widget Done Button
            stripeCardInputCompleteButton = (TextView)view.findViewById(R.id.text_stripe_card_widget_done);
            // One button both saves and cancels: its label is set by
            // updateStripeCardInputCompleteButton, but the action is the same in both cases.
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed DONE for Payment Method");

                    // Hide On-Screen Keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                    // getCurrentFocus() is null when no view holds focus, and getActivity() is
                    // null after detach; both are checked so the keyboard call has a window token.
                    if (
                            getActivity() != null &&
                                    getActivity().getCurrentFocus() != null) {

                        // Flags 0 hide the keyboard whether it was opened by the user or by the
                        // app.
                        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                    }

                    // Hide the Stripe Card Input Widget Container
                    stripeCardInputWidgetContainer.setVisibility(View.GONE);

                    // Save the Card Entered (if any)
                    if (stripeCardInputWidget.getCard() != null &&
                            AppManager.getInstance().creditDebitCard == null) {

                        // A card is only stored when AppManager has none, so a later card does not
                        // replace it there. The widget's own card still takes precedence in
                        // refreshView and in the pay handler while the widget holds it.
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();

                    }

                    // Refresh the View
                    refreshView();

                }

            });

            // Update the Stripe Card Input Widget Done Button
            updateStripeCardInputCompleteButton();

            // Its text, enabled state and background are controlled by refreshView, except while a
            // payment is in flight.
            payButton = (Button)view.findViewById(R.id.button_car_wash_membership_pay);
            // Picks the card path or the saved-customer path and ends in subscribeCustomer. Every
            // failure calls refreshView to restore the button.
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The Android Pay path does not pass through here; refreshView hides this
                    // button whenever androidPayEnabled is true.
                    Log.i("INFO", "Pressed PAY");

                    // Play Click Sound
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Disable Pay Button & Update Text
                    payButton.setText("Processing...");
                    // Disabling stops a second tap from sending a second subscription. On failure
                    // refreshView restores the label and enabled state; on success
                    // processSuccessfulPayment changes the text and the button stays disabled.
                    payButton.setEnabled(false);

                    // Get the Stripe Subscription Plan ID
                    final String stripeSubscriptionPlanId;
                    // planId is reassigned in the loop, so it is copied into the final
                    // stripeSubscriptionPlanId that the anonymous TokenCallback captures. A
                    // non-final local could not be captured there.
                    String planId = "";
                    // Any exception, including a NullPointerException from missing
                    // "subscriptions", lands in the catch below. The catch shows a generic alert
                    // and calls refreshView.
                    try {

                        // Loop through the Subscription Plans
                        JSONArray jsonSubscriptions = AppManager.getInstance().appContent.optJSONArray("subscriptions");
                        // optJSONArray returns null for a missing key, so length() here throws
                        // into the catch instead of sending an empty plan id.
                        for (int subscriptionIndex = 0; subscriptionIndex < jsonSubscriptions.length(); subscriptionIndex++) {

                            // Get the JSON for this Subscription
                            JSONObject jsonSubscription = jsonSubscriptions.optJSONObject(subscriptionIndex);

                            // Check the Primary Plan Status of this Subscription
                            if ("Y".equals(jsonSubscription.optString("primaryPlan")) == true) {

                                // I found the Primary Plan

                                // Extract the Stripe Subscription Plan ID
                                planId = jsonSubscription.optString("stripeSubscriptionPlanId");

                                // Exit the Loop
                                break;

                            }

                        }

                        // Save the Stripe Subscription Plan ID
                        stripeSubscriptionPlanId = planId;

                        // A card from either source takes this path before the saved customer is
                        // considered, so a newly typed card is charged instead of the customer's
                        // stored source.
                        if (stripeCardInputWidget.getCard() != null ||
                                AppManager.getInstance().creditDebitCard != null) {

                            // Use Stripe to Create a Token
                            Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                            // Tokenizes with the publishable key from AppManager; the widget's
                            // card is used when present, else the saved card.
                            stripe.createToken(
                                    stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard,
                                    new TokenCallback() {
                                        // Only the token id, not the card, is sent to the web
                                        // service.
                                        public void onSuccess(Token token) {

                                            // Subscribe the Customer with the Token ID
                                            String tokenId = token.getId();

                                            Log.i("INFO", "Got Stripe Token (PAY Button)... Token ID [" + tokenId + "]");

                                            // stripeSubscriptionPlanId is "" when no plan is
                                            // marked primary; it is sent as it is.
                                            subscribeCustomer(tokenId, stripeSubscriptionPlanId);

                                        }

                                        // Tokenization failure shows the library's message inside
                                        // a fixed sentence, then refreshView re-enables the button
                                        // for another try.
                                        public void onError(Exception error) {

                                            // Display the Error
                                            displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");

                                            // Refresh View
                                            refreshView();

                                        }
                                    }
                            );

                        } else if (AppManager.getInstance().stripeCustomer != null) {

                            // Get the Stripe Customer's Default Source ID
                            String defaultSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");

                            // No Default Source, so Fall Back to the Stripe Customer's Source List
                            if (defaultSourceId.isEmpty() == true &&
                                    AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null &&
                                    AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                                // Get the List of Sources
                                JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                                // Use the ID of the Last Source in the List
                                for (int sourceIndex = 0; sourceIndex < jsonSources.length(); sourceIndex++) {

                                    // Each pass overwrites defaultSourceId, so after the loop it
                                    // holds the last source's id; with an empty list it stays ""
                                    // and is passed on as it is.
                                    JSONObject jsonSource = jsonSources.optJSONObject(sourceIndex);

                                    // optString gives "" for a source without "id", which would
                                    // become the value sent if that entry is last.
                                    defaultSourceId = jsonSource.optString("id");

                                }

                            }

                            // Subscribe the Customer using the Default Source
                            subscribeCustomer(defaultSourceId, stripeSubscriptionPlanId);

                        }

                    } catch (Exception exception) {

                        // Catch Any Unexpected Errors

                        // Display an Alert to Notify of Charge Processing Error
                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");

                        // Refresh View
                        refreshView();

                    }

                }
            });

            // Configure Android Pay Button Container
            androidPayButtonContainer = (FrameLayout) view.findViewById(R.id.android_pay_button_container);

            // First render with androidPayEnabled false; the isReadyToPay callback may switch the
            // UI later.
            refreshView();

            // Display Animations
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_top_fade_in);
            // Each animation is loaded as its own instance, so the three views animate separately.
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_bottom_fade_in);
            RelativeLayout bottomContainer = (RelativeLayout)view.findViewById(R.id.car_wash_membership_payment_bottom_container);

            // The logo, overview and bottom container enter from top, left and bottom
            // respectively.
            appLogoImage.startAnimation(slideInTopFadeInAnimation);
            paymentOverview.startAnimation(slideInLeftFadeInAnimation);
            bottomContainer.startAnimation(slideInBottomFadeInAnimation);

        } catch (JSONException exception) {

            // Setup that finished before the missing key stays in place; everything after it is
            // skipped.
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");

        }

    }

    /**
     * Order matters here: the API client connects, then the receiver is registered, then the
     * customer is requested. Registering first means that any broadcast of the customer action
     * that follows the request reaches refreshView.
     */
    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onStart...");

        // super.onStart runs before the fragment's own work, as the framework expects.
        super.onStart();

        // Connect the Google API Client
        googleApiClient.connect();

        // Create an Intent Filter
        IntentFilter filter = new IntentFilter();

        // Register the Intent Filter for the Stripe Customer Received
        filter.addAction("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        // Setup the Broadcast Receiver
        this.broadcastReceiver = new CarWashMembershipPaymentStripeFragmentReceiver(CarWashMembershipPaymentStripeFragment.this);

        // Register the Broadcast Receiver
        getActivity().registerReceiver(this.broadcastReceiver, filter);

        // Get the Latest Stripe Customer
        ((BaseActivity)getActivity()).stripeGetCustomer();

    }

    /**
     * Undoes onStart one to one. unregisterReceiver throws IllegalArgumentException for a receiver
     * that was never registered, so onStart and onStop must stay paired.
     */
    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onStop...");

        // After this, customer broadcasts no longer refresh the view until the next onStart.
        super.onStop();

        // Disconnect the Google API Client
        googleApiClient.disconnect();

        // Unregister the Broadcast Receiver
        getActivity().unregisterReceiver(this.broadcastReceiver);

    }



    /**
     * Clearing context here is what displayChargeProcessingError checks, so network callbacks that
     * arrive after detach show no dialog there.
     */
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onDetach...");

        super.onDetach();

        // Other methods that build dialogs or call getSystemService with context assume it is
        // still set.
        this.context = null;

    }

    /**
     * Handles the two Android Pay steps: the masked wallet (code 1000) leads to a full-wallet
     * request, and the full wallet (code 1001) yields the Stripe token to subscribe with. Other
     * request codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment (Android Pay) onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");

        // Reached after the user taps the WalletFragment buy button set up in
        // createAndroidPayButton.
        if (requestCode == LOAD_MASKED_WALLET_REQUEST_CODE) {

            // Only RESULT_OK carries a wallet; canceled and error results are handled separately
            // below, and any other code is ignored.
            if (resultCode == Activity.RESULT_OK) {

                // The masked wallet is needed here only for its Google transaction id, which links
                // the full-wallet request to this choice.
                MaskedWallet maskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");

                // Get the Monthly Amount from the Subscriptions Array in App Content
                String sMonthlyAmountDollars = "";
                // The primary-plan amount is looked up again; it is kept unstripped, for example
                // "29.00", because the cart needs a decimal price.
                JSONArray jsonSubscriptions = AppManager.getInstance().appContent.optJSONArray("subscriptions");
                for (int subscriptionIndex = 0; subscriptionIndex < jsonSubscriptions.length(); subscriptionIndex++) {

                    JSONObject jsonSubscription = jsonSubscriptions.optJSONObject(subscriptionIndex);

                    if ("Y".equals(jsonSubscription.optString("primaryPlan"))) {

                        sMonthlyAmountDollars = jsonSubscription.optString("monthlyAmountUSD");

                        break;

                    }

                }

                // Get the Car Wash Membership Program Name from the AppContent
                String sWashProgramName = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashMemberProgramName");

                // Get the Currency Code from the AppContent
                String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

                // Build the Cart to Generate the Token
                Cart.Builder cartBuilder = Cart.newBuilder();
                // A single line item with quantity "1" has unit price equal to total price, so the
                // line total equals the cart total.
                cartBuilder.addLineItem(
                        LineItem.newBuilder()
                                .setCurrencyCode(sCurrencyCode)
                                .setQuantity("1")
                                .setDescription(sWashProgramName)
                                .setTotalPrice(sMonthlyAmountDollars)
                                .setUnitPrice(sMonthlyAmountDollars)
                                .build()
                );
                // Cart currency and total repeat the line item's values, so the two always agree.
                cartBuilder.setCurrencyCode(sCurrencyCode);
                cartBuilder.setTotalPrice(sMonthlyAmountDollars);
                // Reusing the masked wallet's transaction id ties this request to the payment
                // method the user picked.
                FullWalletRequest fullWalletRequest = FullWalletRequest.newBuilder()
                        .setCart(cartBuilder.build())
                        .setGoogleTransactionId(maskedWallet.getGoogleTransactionId())
                        .build();

                // Logs the whole request, including cart and transaction id.
                Log.i("INFO", "Load Full Wallet... [" + fullWalletRequest.toString() + "]");

                // Request Full Wallet Token
                Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, LOAD_FULL_WALLET_REQUEST_CODE);

            } else if (resultCode == Activity.RESULT_CANCELED) {

                // The user backed out of the Android Pay sheet; no message is shown and the buy
                // button stays.
                Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");

            } else if (resultCode == WalletConstants.RESULT_ERROR) {

                // Only this error result produces a toast; the full-wallet branch shows nothing
                // for non-OK results.
                Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");

                // Uses the application instance from AppManager as the toast context, so the toast
                // does not depend on the fragment's context field.
                Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();

            }
        } else if (requestCode == LOAD_FULL_WALLET_REQUEST_CODE) {

            // Non-OK full-wallet results fall through silently: no toast, no alert and no
            // subscription request.
            if (resultCode == Activity.RESULT_OK) {

                // The full wallet's payment method token holds the gateway response produced by
                // the Stripe tokenization parameters set in createAndroidPayButton.
                FullWallet fullWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");
                // getToken() returns JSON text, which TokenParser turns into a Stripe Token below.
                String tokenJSON = fullWallet.getPaymentMethodToken().getToken();

                Log.i("INFO", "Full Wallet... Got Token JSON [" + tokenJSON + "]");

                try {

                    // A parse failure throws JSONException; the catch below only logs it, so the
                    // user sees no alert and nothing is charged.
                    Token token = TokenParser.parseToken(tokenJSON);

                    String tokenId = token.getId();

                    Log.i("INFO", "Got Stripe Token (Android Pay)... Token ID [" + tokenId + "]");

                    // Get the Stripe Subscription Plan ID and Subscribe the Customer
                    String planId = "";
                    // Same primary-plan rule as the pay button, so both payment paths subscribe to
                    // the same plan.
                    JSONArray jsonSubscriptions = AppManager.getInstance().appContent.optJSONArray("subscriptions");
                    for (int subscriptionIndex = 0; subscriptionIndex < jsonSubscriptions.length(); subscriptionIndex++) {

                        JSONObject jsonSubscription = jsonSubscriptions.optJSONObject(subscriptionIndex);

                        if ("Y".equals(jsonSubscription.optString("primaryPlan")) == true) {

                            planId = jsonSubscription.optString("stripeSubscriptionPlanId");

                            break;

                        }

                    }
                    // From here the Android Pay path shares subscribeCustomer's success and error
                    // handling with the card path.
                    subscribeCustomer(tokenId, planId);

                } catch (JSONException exception) {

                    // Logged only; the screen stays as it was.
                    Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");

                }

            }

        } else {

            // Lets results the fragment does not own reach the default handling.
            super.onActivityResult(requestCode, resultCode, data);

        }

    }

    /**
     * Connection events are only logged; requests built on googleApiClient do not wait for these
     * callbacks here.
     */
    @Override
    public void onConnected(Bundle bundle) {

        Log.i("", "Google API Client On Connected...");

    }

    /**
     * The int is the cause constant the client passes in; it is not used.
     */
    @Override
    public void onConnectionSuspended(int i) {

        Log.i("", "Google API Client On Connection Suspended...");

    }

    /**
     * A failure is only logged, and Android Pay calls that depend on the client may then fail.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        Log.i("", "Google API Client On Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");

    }

    // ************************************
    // Target Actions
    // ************************************

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void refreshView() {

        // Derives the whole payment UI from current state, with precedence widget card, then
        // AppManager.creditDebitCard, then the Stripe customer's sources. It starts from a
        // disabled "Pay" with a yellow "Please select a card" and upgrades these only when a card
        // is found. It is called after every change, so it must never assume a previous call ran.
        Log.i("", "Refresh View...");

        // Get the Action Button Color
        String sCarWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // Default label that remains when no card or usable customer source exists.
        String creditCardName = "Please select a card";
        String payButtonText = "Pay";
        boolean payButtonEnabled = false;
        Drawable payButtonBackground;
        // The two-argument getDrawable with a theme exists only from API 21, so older versions use
        // the deprecated one-argument form.
        if (android.os.Build.VERSION.SDK_INT < 21) {

            payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);

        } else {

            payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        }
        // Yellow marks a missing choice; the text turns white once a card is known.
        int paymentMethodTextColor = Color.rgb(255, 255, 0);

        // Either card source enables paying; the widget is checked first on each refresh.
        if (stripeCardInputWidget.getCard() != null ||
                AppManager.getInstance().creditDebitCard != null) {

            // Example: a Visa with last four 4242 yields "Visa (**** 4242)", and the button then
            // reads "Pay with Visa (**** 4242)".
            if (stripeCardInputWidget.getCard() != null) {

                creditCardName = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";

            } else {

                creditCardName = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";

            }
            // The button label repeats the card name, so the user sees which card will be charged.
            payButtonText = "Pay with " + creditCardName;
            payButtonEnabled = true;
            if (android.os.Build.VERSION.SDK_INT < 21) {

                payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);

            } else {

                payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            }
            // The style color is used only if it contains "rgb"; otherwise the enabled drawable
            // stays. getColorWithRGB is given the raw style string.
            if (
                    sCarWashMembershipActionButtonColor.isEmpty() == false &&
                            sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0) {

                // Builds a rectangle with rounded corners in the style color, replacing the
                // enabled drawable.
                int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);
                GradientDrawable backgroundDrawable = new GradientDrawable();
                // The 8 dp radius is converted to pixels, because GradientDrawable takes pixels.
                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(buttonColor);
                payButtonBackground = backgroundDrawable;

            }

            // A chosen card shows white, matching the set coupon and referral values.
            paymentMethodTextColor = Color.rgb(255, 255, 255);

        } else if (AppManager.getInstance().stripeCustomer != null) {

            // optString gives "" when the customer has no default_source, in which case no id
            // matches below.
            String defaultSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");

            // Check the Customer Has a Source List
            String defaultCardBrand = null;
            // Both stay null unless the source list has at least one entry; an empty list keeps
            // the button disabled.
            String defaultCardLast4 = null;
            // Customers without a "sources" object or its "data" array fall through with the
            // defaults, so the button stays disabled.
            if (
                    AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null &&
                            AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                // Find the Default Source's Brand and Last 4 (Otherwise the Last Source in the List)
                JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                // Brand and last4 are overwritten on each pass and the loop stops at the default
                // id. Example: sources A, B, C with default B show B; with no match, C is shown.
                for (int sourceIndex = 0; sourceIndex < jsonSources.length(); sourceIndex++) {

                    JSONObject jsonSource = jsonSources.optJSONObject(sourceIndex);

                    // optString returns "" for missing fields, so a source without brand shows as
                    // " (**** 1234)".
                    defaultCardBrand = jsonSource.optString("brand");
                    defaultCardLast4 = jsonSource.optString("last4");

                    // optString never returns null, so the null check always passes; only equality
                    // with defaultSourceId decides.
                    if (
                            jsonSource.optString("id") != null &&
                                    jsonSource.optString("id").equals(defaultSourceId)) {


                        // Leaving the loop keeps the matching source's brand and last4.
                        break;

                    }

                }

                // Verify the Brand and Last 4 Are Not Null
                if (
                        defaultCardBrand != null &&
                                defaultCardLast4 != null) {


                    // Same label and button styling as the card branch, so a stored customer
                    // source looks like a selected card.
                    creditCardName = defaultCardBrand + " (**** " + defaultCardLast4 + ")";
                    payButtonText = "Pay with " + creditCardName;
                    payButtonEnabled = true;
                    if (android.os.Build.VERSION.SDK_INT < 21) {

                        payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);

                    } else {

                        payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

                    }
                    if (
                            sCarWashMembershipActionButtonColor.isEmpty() == false &&
                                    sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0) {

                        int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);
                        GradientDrawable backgroundDrawable = new GradientDrawable();
                        backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                        backgroundDrawable.setColor(buttonColor);
                        payButtonBackground = backgroundDrawable;

                    }

                    paymentMethodTextColor = Color.rgb(255, 255, 255);

                }

            }

        }

        // The card name is set even when Android Pay hides it, so a later switch back shows
        // current text.
        cardName.setText(creditCardName);
        cardName.setTextColor(paymentMethodTextColor);

        // Update the Coupon Code UI
        String couponCodeDisplayValue = couponCodeValue == null ? "Enter to save" : couponCodeValue;
        // Example: before validation the field shows a yellow "Enter to save"; after a code is
        // accepted it shows the code in white.
        int couponCodeTextColor = couponCodeValue == null ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);
        this.couponCode.setText(couponCodeDisplayValue);
        this.couponCode.setTextColor(couponCodeTextColor);

        // Update the Referral Code UI
        String referralCodeDisplayValue = referralCodeValue == null ? "Enter to save" : referralCodeValue;
        // Same scheme as the coupon row, driven by referralCodeValue.
        int referralCodeTextColor = referralCodeValue == null ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);
        this.referralCode.setText(referralCodeDisplayValue);
        this.referralCode.setTextColor(referralCodeTextColor);

        // Update the Payment Method UI
        if (androidPayEnabled) {

            // While Android Pay is on, the card pay button and selectors are hidden and their text
            // and enabled state are left as they were.
            androidPayButtonContainer.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.GONE);
            cardTitle.setVisibility(View.GONE);
            cardName.setVisibility(View.GONE);
            selectPaymentMethodButton.setVisibility(View.GONE);

        } else {

            // The card path shows its controls and applies the label, enabled state and background
            // computed above.
            androidPayButtonContainer.setVisibility(View.GONE);
            payButton.setVisibility(View.VISIBLE);
            cardTitle.setVisibility(View.VISIBLE);
            cardName.setVisibility(View.VISIBLE);
            selectPaymentMethodButton.setVisibility(View.VISIBLE);

            // Applying all three together restores the button after a failed payment left it on
            // "Processing...".
            payButton.setText(payButtonText);
            payButton.setEnabled(payButtonEnabled);
            payButton.setBackground(payButtonBackground);

        }

    }

    /**
     * Flips the card entry panel between shown and hidden, then refreshes the card labels.
     */
    private void toggleStripeCardInputContainer() {

        // Toggle the Stripe Card Input Container Visibility
        int visibilityStripeCardInputContainer = View.GONE;
        // Any state other than GONE, including INVISIBLE, counts as shown and is set to GONE.
        int currentVisibilityStripeCardInputContainer = stripeCardInputWidgetContainer.getVisibility();
        // GONE becomes VISIBLE; everything else becomes GONE.
        if (currentVisibilityStripeCardInputContainer == View.GONE) {

            visibilityStripeCardInputContainer = View.VISIBLE;

        }
        stripeCardInputWidgetContainer.setVisibility(visibilityStripeCardInputContainer);

        // Refresh View
        refreshView();

    }

    /**
     * Labels the panel's done button from whether the widget yields a card; both labels share the
     * same click action.
     */
    private void updateStripeCardInputCompleteButton() {

        // Update Text
        String buttonText = "Cancel";
        // getCard() returns a card only when the widget has one to give; until then the button
        // reads "Cancel".
        if (stripeCardInputWidget.getCard() != null) {

            buttonText = "Save Card";

        }

        // Update Text Color
        int textColor = stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);

        stripeCardInputCompleteButton.setText(buttonText);
        stripeCardInputCompleteButton.setTextColor(textColor);

    }

    /**
     * Opens a custom dialog for a coupon code. An empty entry shows a reminder; any other entry
     * goes to validateCouponCode, which stores it only if the service accepts it.
     */
    private void enterCouponCodeButtonPressed() {

        Log.i("INFO", "Enter Coupon Code Pressed");

        // Play Click Sound
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Built with the fragment's stored context, so this needs the fragment to be attached.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because AlertDialog supplies the container when the view is
        // set.
        final View dialogView = inflater.inflate(R.layout.dialog_coupon_code, null);

        // The custom view replaces the default dialog content, so the buttons below come from the
        // layout.
        alertDialog.setView(dialogView);

        // Cancel only dismisses; couponCodeValue stays as it was.
        Button cancelButton = (Button)dialogView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed Cancel");

                // Play Click Sound
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss the Dialog
                alertDialog.dismiss();

            }

        });

        // The dialog is dismissed before validating, so a validation error appears as a new alert,
        // not inside this dialog.
        Button doneButton = (Button)dialogView.findViewById(R.id.button_coupon_code_done);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Looked up at click time from the dialog view, so it reads what was typed at that
                // moment.
                EditText couponCodeInput = (EditText)dialogView.findViewById(R.id.input_coupon_code);
                // Trimmed so that a code of spaces only counts as empty.
                String couponCode = couponCodeInput.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Coupon Code [" + couponCode + "]");

                // Play Click Sound
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss the Dialog
                alertDialog.dismiss();

                // Example: "  " trims to "" and shows the reminder alert, while " SAVE10 " is sent
                // as "SAVE10".
                if (couponCode.isEmpty()) {

                    // Display Missing Coupon Code Alert
                    displayMissingCouponCodeAlert();

                } else {

                    // Request Web Service to Determine if Coupon Code is Valid
                    validateCouponCode(couponCode);

                }

            }

        });

        // Display the Dialog
        alertDialog.show();

    }

    /**
     * Plain one-button alert; pressing OK returns to the payment screen without reopening the
     * coupon dialog.
     */
    private void displayMissingCouponCodeAlert() {

        Log.i("INFO", "Display Missing Coupon Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        alertDialog.show();

    }

    /**
     * Shows the text it is given, either the service's errorMessage or a fixed network message.
     */
    private void displayCouponCodeErrorAlert(String errorMessage) {

        Log.i("INFO", "Display Coupon Code Error Alert [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        alertDialog.show();

    }

    /**
     * Mirrors the coupon flow for referral codes: trims the entry, reminds on an empty one, and
     * validates any other.
     */
    private void enterReferralCodeButtonPressed() {

        Log.i("INFO", "Enter Referral Code Pressed");

        // Play Click Sound
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Needs the stored context, like the coupon dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_referral_code, null);

        alertDialog.setView(dialogView);

        Button cancelButton = (Button)dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed Cancel");

                // Play Click Sound
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss the Dialog
                alertDialog.dismiss();

            }

        });

        // The entry is validated only after the dialog is dismissed.
        Button doneButton = (Button)dialogView.findViewById(R.id.button_referral_code_done);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EditText referralCodeInput = (EditText)dialogView.findViewById(R.id.input_referral_code);
                // Trimmed so surrounding spaces do not reach the web service.
                String referralCode = referralCodeInput.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Referral Code [" + referralCode + "]");

                // Play Click Sound
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss the Dialog
                alertDialog.dismiss();

                // An empty referral code never reaches the network.
                if (referralCode.isEmpty()) {

                    // Display Missing Referral Code Alert
                    displayMissingReferralCodeAlert();

                } else {

                    // Request Web Service to Determine if Referral Code is Valid
                    validateReferralCode(referralCode);

                }

            }

        });

        // Display the Dialog
        alertDialog.show();

    }

    /**
     * Reminder alert for an empty referral code; it only dismisses itself.
     */
    private void displayMissingReferralCodeAlert() {

        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        alertDialog.show();

    }

    /**
     * Displays the referral service's message or a fixed network message.
     */
    private void displayReferralCodeErrorAlert(String errorMessage) {

        Log.i("INFO", "Display Referral Code Error Alert [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        alertDialog.show();

    }

    /**
     * Builds a WalletFragment in buy-button mode whose masked-wallet request asks for a Stripe
     * token, and puts it into the Android Pay container. Called from the isReadyToPay callback
     * only when Android Pay is enabled.
     */
    private void createAndroidPayButton() {

        Log.i("", "Create Android Pay Button...");

        // Configure the Wallet Fragment
        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(5)
                .setBuyButtonAppearance(5)
                .setBuyButtonWidth(WalletFragmentStyle.Dimension.MATCH_PARENT);
        // Environment and theme match the Wallet API options on googleApiClient.
        WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .setFragmentStyle(walletFragmentStyle)
                .setTheme(WalletConstants.THEME_LIGHT)
                .setMode(WalletFragmentMode.BUY_BUTTON)
                .build();
        // A new fragment is built on each call; the replace below swaps out any earlier one.
        WalletFragment walletFragment = WalletFragment.newInstance(walletFragmentOptions);

        // Get the Monthly Amount from the Subscriptions Array in App Content
        String sMonthlyAmountDollars = "";
        // The estimated total uses the raw primary-plan amount, the same value the full-wallet
        // cart later uses.
        JSONArray jsonSubscriptions = AppManager.getInstance().appContent.optJSONArray("subscriptions");
        for (int subscriptionIndex = 0; subscriptionIndex < jsonSubscriptions.length(); subscriptionIndex++) {

            JSONObject jsonSubscription = jsonSubscriptions.optJSONObject(subscriptionIndex);

            if ("Y".equals(jsonSubscription.optString("primaryPlan")) == true) {

                sMonthlyAmountDollars = jsonSubscription.optString("monthlyAmountUSD");

                break;

            }

        }

        // Get the Currency Code from the AppContent
        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        // Create the Masked Wallet Request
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
                .setEstimatedTotalPrice(sMonthlyAmountDollars)
                .setCurrencyCode(sCurrencyCode)
                .build();

        // Create Wallet Fragment Parameters
        WalletFragmentInitParams.Builder walletFragmentInitParamsBuilder = WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(maskedWalletRequest)
                .setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE)
                .setAccountName("Example Merchant");
        // Initialization attaches the masked-wallet request and its request code, which come back
        // through onActivityResult when the buy button is tapped.
        walletFragment.initialize(walletFragmentInitParamsBuilder.build());

        // Display the Wallet Fragment
        FragmentManager fragmentManager = getFragmentManager();
        // replace, not add, so a repeated call leaves a single WalletFragment in the container.
        fragmentManager.beginTransaction()
                .replace(R.id.android_pay_button_container, walletFragment, WALLET_FRAGMENT_TAG)
                .commit();

    }

    /**
     * Requires the host activity to be a TabsActivity; any other host fails the cast with
     * ClassCastException.
     */
    public void displayNextView() {

        Log.i("INFO", "Display Next View...");

        // Display the Car Wash Membership New Member Fragment
        ((TabsActivity)getActivity()).displayFragment("CarWashMembershipNewMember", "", false, null);

    }

    /**
     * Runs once the subscription service reports success. It starts the follow-up requests (order
     * details, then coupon and referral if set), sets the push tag and local flag, and shows the
     * confirmation. Only the dialog's OK button moves on to displayNextView.
     */
    private void processSuccessfulPayment() {

        Log.i("INFO", "Process Successful Payment...");

        // The button stays disabled from the pay handler; only its text changes. The order
        // reference below is the first ten characters of a random UUID with its first hyphen
        // removed, upper-cased. Example: "123e4567-e89b-…" becomes "123e4567e89b-…" and then
        // "123E4567E8".
        this.payButton.setText("Payment Successful");

        // Generate an Order Reference ID in Memory
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        // Get the Stripe Subscription Plan ID
        String planId = "";
        // The plan id is looked up again rather than passed in, using the same primary-plan rule
        // as when paying.
        JSONArray jsonSubscriptions = AppManager.getInstance().appContent.optJSONArray("subscriptions");
        for (int subscriptionIndex = 0; subscriptionIndex < jsonSubscriptions.length(); subscriptionIndex++) {

            JSONObject jsonSubscription = jsonSubscriptions.optJSONObject(subscriptionIndex);

            if ("Y".equals(jsonSubscription.optString("primaryPlan")) == true) {

                planId = jsonSubscription.optString("stripeSubscriptionPlanId");

                break;

            }

        }

        // Save Subscription Order Details
        saveSubscriptionOrderDetails(orderReferenceId, planId);

        // Process Coupon Code (if any)
        if (this.couponCodeValue != null) {

            // "N" is the only value passed as the processed flag; it goes into the URL unencoded.
            processCouponCode(this.couponCodeValue, "N");

        }

        // Process Referral Code (if any)
        if (this.referralCodeValue != null) {

            // Sent only when a referral code was accepted earlier on this screen.
            processReferralCode(this.referralCodeValue);

        }

        // Update One Signal Tag
        try {

            // Create JSON Object for Tags
            JSONObject tags = new JSONObject();

            // Marks the push profile as subscribed; a JSONException here is logged and the rest of
            // the method still runs.
            tags.put("activeSubscription", "Y");

            // Update the One Signal Tag
            OneSignal.sendTags(tags);

        } catch (JSONException exception) {

            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");

        }

        // Update Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The same flag is kept locally under its own preferences key.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.valvazo.Autowash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        // commit writes synchronously on the calling thread before the dialog is shown.
        editor.commit();

        // Display Alert Message to Confirm Transaction
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // Uses the stored context, so this assumes the fragment is still attached when the
        // subscribe response arrives.
        alertDialog.setTitle("Order Complete!");
        // The reference shown here is the same one sent to saveSubscriptionOrderDetails, so the
        // user and the service see one id.
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Navigation happens only when OK is pressed; dismissing the dialog any
                        // other way stays on this screen.
                        dialog.dismiss();

                        // Display the Next View
                        displayNextView();

                    }
                }
        );
        alertDialog.show();

    }

    /**
     * Shows payment errors for both payment paths. It returns without a dialog once onDetach has
     * cleared context, which can happen when a network or tokenization callback outlives the
     * fragment.
     */
    private void displayChargeProcessingError(String errorMessage) {

        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");
        // Logging happens before the check, so errors are still recorded after detach.
        if (context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        alertDialog.show();

    }

    /**
     * Non-static inner receiver registered in onStart. It holds the fragment so it can call the
     * private refreshView when the Stripe customer arrives.
     */
    public class CarWashMembershipPaymentStripeFragmentReceiver extends BroadcastReceiver {

        // ****************************
        // Properties
        // ****************************
        private CarWashMembershipPaymentStripeFragment fragment = null;

        // ****************************
        // Methods
        // ****************************
        public CarWashMembershipPaymentStripeFragmentReceiver(CarWashMembershipPaymentStripeFragment theFragment) {

            // The fragment is passed in explicitly, though the inner class also has an implicit
            // outer reference.
            super();

            // The reference is released only when the receiver itself is dropped; onStop creates
            // no new one, and onStart builds a new receiver each time.
            this.fragment = theFragment;

        }

        /**
         * Runs on the main thread, so refreshView can touch views directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // The action is logged before it is checked.
            Log.i("", "CarWashMembershipPaymentStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Validate the Action

            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {

                // Refresh the View
                this.fragment.refreshView();

            }

        }

    }

    /**
     * Posts the token or source id and plan id, with the user's email and location from shared
     * preferences, as a JSON body. A true "error" flag shows its message, a false one leads to
     * processSuccessfulPayment, and any parse or network failure shows a generic alert. Every
     * failure ends with refreshView to restore the pay button.
     */
    private void subscribeCustomer(String stripeTokenId, String stripeSubscriptionPlanId) {

        Log.i("INFO", "Subscribe Customer... Token ID [" + stripeTokenId + "], Subscription Plan ID [" + stripeSubscriptionPlanId + "]");

        // Get the User's Email Address and Location ID Saved in Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Defaults to "" when no email was saved, and that empty value is sent.
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        // Same "" default for a missing location id.
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Build the URL String for the Web Service
        String webServiceUrl = "https://www.backend.example/ws/mobile/stripesubscribecustomer.php";

        // Build the Web Request Parameters
        Map<String, String> postParametersMap = new HashMap<String, String>();
        // Volley's JsonObjectRequest with a non-null body and no method argument sends a POST, so
        // these fields travel in the body, not the URL.
        postParametersMap.put("appid", "YOUR_APP_ID");
        postParametersMap.put("email", emailAddress);
        // "source" carries either a fresh token id or a stored customer source id; both paths use
        // the same field.
        postParametersMap.put("source", stripeTokenId);
        // Empty when no plan is marked primary in app content.
        postParametersMap.put("planid", stripeSubscriptionPlanId);
        // Values are strings; new JSONObject(map) turns them into JSON string fields.
        postParametersMap.put("locationid", locationId);

        // Create the Response Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            // Volley delivers responses on the main thread, so UI calls here are allowed.
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                // getBoolean and getString throw when a key is missing, sending such replies to
                // the catch below.
                try {

                    // Get the Error Flag from the Response
                    boolean isError = response.getBoolean("error");

                    // Example: {"error":true,"errorMessage":"Card declined"} shows "Card declined"
                    // and re-enables the button; {"error":false} leads to
                    // processSuccessfulPayment.
                    if (isError) {

                        // Get the Error Message
                        String sErrorMessage = response.getString("errorMessage");

                        // The service's own text is shown as it is.
                        displayChargeProcessingError(sErrorMessage);

                        // Refresh View
                        refreshView();

                    } else {

                        // Process Successful Payment
                        processSuccessfulPayment();

                    }

                } catch (JSONException exception) {

                    // A reply without a boolean "error" or with error true but no "errorMessage"
                    // ends here.
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + exception.getMessage() + "]");

                    // Display Error Alert
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                    // Refresh View
                    refreshView();

                }

            }

        };

        // Create the Error Response Listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            // Covers network failures, timeouts and non-2xx statuses.
            @Override
            public void onErrorResponse(VolleyError error) {

                // Without a network response the status logs as -1 and the body as ""; otherwise
                // the body bytes are decoded with the platform default charset.
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : -1) + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");

                // Display Error Alert
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                // Refresh View
                refreshView();

            }

        };

        // Create the Request
        JsonObjectRequest httpRequest = new JsonObjectRequest(
                webServiceUrl,
                new JSONObject(postParametersMap),
                responseListener,
                errorListener
        );

        // Prevent HTTP Request Caching
        httpRequest.setShouldCache(false);

        // Prevent Automatic Retries
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Add the Request to the Volley Queue
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        // The request runs asynchronously; this log line is written right after queueing, before
        // any reply.
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParametersMap.toString() + "]");

    }

    /**
     * Records the order reference and plan for the user with discount "N". A reply only triggers
     * an app-content reload through the host BaseActivity, and failures are only logged. Nothing
     * here affects the confirmation dialog.
     */
    private void saveSubscriptionOrderDetails(String orderReferenceId, String stripeSubscriptionPlanId) {

        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + orderReferenceId + "], Subscription Plan ID [" + stripeSubscriptionPlanId + "]");

        // Get the User's Email Address and Location ID Saved in Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Same preference keys and "" defaults as subscribeCustomer, so both requests identify the
        // user the same way.
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Build the URL String for the Web Service
        String webServiceUrl = "https://www.backend.example/ws/mobile/savesubscriptiondetails.php";

        // Build the Web Request Parameters
        Map<String, String> postParametersMap = new HashMap<String, String>();
        // Sent as a JSON POST body, because the request below is built with a non-null JSON
        // object.
        postParametersMap.put("appid", "YOUR_APP_ID");
        postParametersMap.put("email", emailAddress);
        postParametersMap.put("orderid", orderReferenceId);
        postParametersMap.put("planid", stripeSubscriptionPlanId);
        postParametersMap.put("locationid", locationId);
        // This request always reports no discount; coupon handling goes through processCouponCode
        // separately.
        postParametersMap.put("discount", "N");

        // Create the Response Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            // Any reply, even one reporting an error, triggers the content reload; the body is not
            // inspected.
            @Override
            public void onResponse(JSONObject response) {

                // The reply body is only logged.
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");

                // Refresh the Content
                ((BaseActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");

            }

        };

        // Create the Error Response Listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            // The failure is only logged; the user already sees the order as complete.
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");

            }

        };

        // Create the Request
        JsonObjectRequest httpRequest = new JsonObjectRequest(
                webServiceUrl,
                new JSONObject(postParametersMap),
                responseListener,
                errorListener
        );

        // Prevent HTTP Request Caching
        httpRequest.setShouldCache(false);

        // Prevent Automatic Retries
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Add the Request to the Volley Queue
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        // Logs the posted fields right after queueing the request.
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParametersMap.toString() + "]");

    }

    /**
     * Sends a GET with app id, email and code in the query string. It stores the code in
     * couponCodeValue only on a reply whose "error" is false. Replies with an error, malformed
     * replies and network failures all end in displayCouponCodeErrorAlert.
     */
    private void validateCouponCode(final String couponCode) {

        Log.i("INFO", "Validate Coupon Code [" + couponCode + "]");

        // Get the User Email Address Saved in Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Defaults to "" when no email is saved, and that value is sent.
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        String webServiceUrl = "https://www.backend.example/ws/mobile/validatecouponcode.php"
                + "?appid=" + "YOUR_APP_ID"
                + "&email=" + Uri.encode(emailAddress)
                + "&couponcode=" + Uri.encode(couponCode);

        // Create the Response Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            // The response is delivered on the main thread, so refreshView can update views.
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

                try {

                    // Get the Error Flag from the Response
                    boolean isError = response.getBoolean("error");

                    // Example: {"error":false} stores the code and refreshes, so the row shows it
                    // in white; {"error":true,"errorMessage":"Expired"} shows "Expired" and keeps
                    // the old value.
                    if (isError) {

                        // Get the Error Message
                        String sErrorMessage = response.getString("errorMessage");

                        // Display an Alert to Notify of Coupon Code Error
                        displayCouponCodeErrorAlert(sErrorMessage);

                    } else {

                        // Save the Coupon Code
                        couponCodeValue = couponCode;

                        // Refresh the View
                        refreshView();

                    }

                } catch (JSONException exception) {

                    // A missing "error" or "errorMessage" lands here, and the earlier coupon value
                    // is kept.
                    Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");

                    // Display an Alert to Notify of Coupon Code Error
                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

                }

            }

        };

        // Create the Error Response Listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            // Network or HTTP failures show a fixed message, and couponCodeValue stays as it was.
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");

                // Display an Alert to Notify of Coupon Code Error
                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

            }

        };

        // Create the Request
        JsonObjectRequest httpRequest = new JsonObjectRequest(
                webServiceUrl,
                null,
                responseListener,
                errorListener
        );
        // A null body makes this a GET. Caching is off so each check reaches the service, and the
        // retry policy's -1 retry count means the first failure goes straight to errorListener.
        httpRequest.setShouldCache(false);

        // Prevent Automatic Retries
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Add the Request to the Volley Queue
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        // The full URL, including the encoded email and code, is logged.
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");

    }

    /**
     * Tells the service that the saved coupon was used with this subscription. The processed flag
     * is appended as given, without encoding. The reply and any failure are only logged, so this
     * never changes the UI.
     */
    private void processCouponCode(final String couponCode, final String isCouponCodeJustProcessed) {

        Log.i("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + isCouponCodeJustProcessed + "]");

        // Get Location ID and User Email Address Saved in Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Location and email fall back to "" when unset.
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Location, email and code are URL-encoded; the processed flag is appended raw, which
        // holds for the "N" passed by processSuccessfulPayment.
        String webServiceUrl = "https://www.backend.example/ws/mobile/processcouponcode.php"
                + "?appid=" + "YOUR_APP_ID"
                + "&locationid=" + Uri.encode(locationId)
                + "&email=" + Uri.encode(emailAddress)
                + "&couponcode=" + Uri.encode(couponCode)
                + "&processed=" + isCouponCodeJustProcessed;

        // Create the Response Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            // The reply is ignored beyond logging.
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");

            }

        };

        // Create the Error Response Listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            // Failure is only logged; the payment has already succeeded.
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");

            }

        };

        // Create the Request
        JsonObjectRequest httpRequest = new JsonObjectRequest(
                webServiceUrl,
                null,
                responseListener,
                errorListener
        );
        // Same GET, no-cache and no-retry setup as the other query-string requests.
        httpRequest.setShouldCache(false);

        // Prevent Automatic Retries
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Add the Request to the Volley Queue
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");

    }

    /**
     * Referral counterpart of validateCouponCode. It stores the code in referralCodeValue only
     * when the reply's "error" is false; every other outcome shows displayReferralCodeErrorAlert.
     */
    private void validateReferralCode(final String referralCode) {

        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

        // Get the User Email Address Saved in Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Email and referral code are URL-encoded as query values.
        String webServiceUrl = "https://www.backend.example/ws/mobile/validatereferralcode.php"
                + "?appid=" + "YOUR_APP_ID"
                + "&email=" + Uri.encode(emailAddress)
                + "&referralcode=" + Uri.encode(referralCode);

        // Create the Response Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            // Arrives on the main thread, so the field update and refreshView run where the views
            // live.
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try {

                    // Get the Error Flag from the Response
                    boolean isError = response.getBoolean("error");

                    // An error reply keeps the earlier referral value and shows the service's
                    // message.
                    if (isError) {

                        // Get the Error Message
                        String sErrorMessage = response.getString("errorMessage");

                        // Display an Alert to Notify of Referral Code Error
                        displayReferralCodeErrorAlert(sErrorMessage);

                    } else {

                        // Save the Referral Code
                        referralCodeValue = referralCode;

                        // Refresh the View
                        refreshView();

                    }

                } catch (JSONException exception) {

                    Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");

                    // Display an Alert to Notify of Referral Code Error
                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

                }

            }

        };

        // Create the Error Response Listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");

                // Display an Alert to Notify of Referral Code Error
                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

            }

        };

        // Create the Request
        JsonObjectRequest httpRequest = new JsonObjectRequest(
                webServiceUrl,
                null,
                responseListener,
                errorListener
        );
        // A GET with no caching, and no retry after the first failure.
        httpRequest.setShouldCache(false);

        // Prevent Automatic Retries
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Add the Request to the Volley Queue
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");

    }

    /**
     * Reports the saved referral code after a successful payment. It sends location, email and
     * code as encoded query values and only logs the reply or failure.
     */
    private void processReferralCode(final String referralCode) {

        Log.i("INFO", "Process Referral Code [" + referralCode + "]");

        // Get Location ID and User Email Address Saved in Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // All three user values go through Uri.encode before being appended.
        String webServiceUrl = "https://www.backend.example/ws/mobile/processreferralcode.php"
                + "?appid=" + "YOUR_APP_ID"
                + "&locationid=" + Uri.encode(locationId)
                + "&email=" + Uri.encode(emailAddress)
                + "&referralcode=" + Uri.encode(referralCode);

        // Create the Response Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            // The reply body is logged and otherwise ignored.
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");

            }

        };

        // Create the Error Response Listener
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            // Failure leaves no trace beyond the log.
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");

            }

        };

        // Create the Request
        JsonObjectRequest httpRequest = new JsonObjectRequest(
                webServiceUrl,
                null,
                responseListener,
                errorListener
        );
        // Same caching and retry setup as the coupon processing request.
        httpRequest.setShouldCache(false);

        // Prevent Automatic Retries
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Add the Request to the Volley Queue
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        // Logged after queueing; the reply arrives later through the listeners above.
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");

    }

}
