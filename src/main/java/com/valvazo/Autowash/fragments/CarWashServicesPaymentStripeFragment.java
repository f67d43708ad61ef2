/*
 * Runs the checkout screen for one selected car wash program. It reads program and payment
 * settings from the fragment's argument map and works out how much of the price the stored account
 * balance and a validated coupon cover. The rest is charged through Stripe, using a card typed
 * into the widget or stored in AppManager, a source from the loaded customer record, or the
 * Android Pay wallet button. refreshView is the hub: every change to balance, coupon, card or
 * customer data calls it, and the pay flow and web service calls read the amount fields it sets. A
 * pay press runs executePayment, then executeCharge or preAuthorizeCharge, whose responses lead to
 * processSuccessfulPayment or processSuccessfulPreAuthorization, or to an error dialog plus
 * refreshView. When the activation method is "nayax", the fragment hands off to another screen at
 * once and builds no client, receiver or views.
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.net.TokenParser;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Google API client's connection callbacks only to log them. The client itself is
 * built in onViewCreated and is connected and disconnected in onStart and onStop.
 */
public class CarWashServicesPaymentStripeFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code given with the masked wallet request; onActivityResult matches it to turn the
     * user's wallet choice into a full wallet request.
     */
    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
    /**
     * Request code for loadFullWallet; the result carrying this code holds the payment token that
     * is passed on to executeCharge.
     */
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;
    /**
     * Tag for the wallet fragment that createAndroidPayButton puts in the button container;
     * replace() removes whatever fragment the container already held, so a repeat call still
     * leaves one button.
     */
    static final String WALLET_FRAGMENT_TAG = "wallet_fragment";

    /**
     * Set by both onAttach overloads and cleared in onDetach. Dialogs, the Stripe object and the
     * Google client are built from it, and the two display methods that test it for null skip
     * their dialog once the fragment has detached.
     */
    Context context;
    /**
     * Created and registered in onStart and unregistered in onStop, both only on the non-nayax
     * path, so registration and unregistration are guarded by the same test.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Built only in onViewCreated's non-nayax branch and left null on the nayax path, which is why
     * onStart and onStop test the activation method before touching it.
     */
    GoogleApiClient googleApiClient;
    /**
     * False until the isReadyToPay callback sees a ready result and finds no "Y" override in the
     * styles; refreshView then hides the regular pay button and card rows and shows the wallet
     * button container instead.
     */
    boolean androidPayEnabled;

    FrameLayout frameLayout;
    TextView paymentAmount;
    TextView cardName;
    TextView cardTitle;
    CardInputWidget stripeCardInputWidget;
    RelativeLayout stripeCardInputWidgetContainer;
    TextView stripeCardInputCompleteButton;
    ImageView enterReferralCodeButton;
    ImageView enterCouponCodeButton;
    ImageView selectPaymentMethodButton;
    Button payButton;
    FrameLayout androidPayButtonContainer;
    TextView referralCode;
    TextView couponCode;
    /**
     * Null until the server accepts a code in validateReferralCode. While null, refreshView shows
     * "Enter to save" in yellow, and processSuccessfulPayment and
     * processSuccessfulPreAuthorization report the code only once it is set.
     */
    String referralCodeValue = null;
    /**
     * Null until validateCouponCode gets an error-free response. While null, refreshView shows
     * "Enter to save" in yellow, and processSuccessfulPayment reports the coupon only when it is
     * set.
     */
    String couponCodeValue = null;
    /**
     * Price in dollars, recomputed by refreshView; the discount price replaces the list price when
     * the apply-discount flag is "Y".
     */
    double programPriceDollars;
    /**
     * Card part of the order, set by refreshView: zero when balance and coupon cover the order,
     * otherwise at least the minimum charge amount. executeCharge converts it to cents, and the
     * wallet requests and saveOrderDetails format it with two decimals.
     */
    double creditCardChargeAmountDollars;
    /**
     * Re-read from the app content's balance section on every refreshView; an empty balanceAmount
     * counts as 0.00.
     */
    double accountBalanceDollars = 0.00;
    /**
     * Projected balance once this order is paid, set by refreshView. Any difference from
     * accountBalanceDollars means the balance pays part of the order, and processSuccessfulPayment
     * sends this value to the activity as the new balance.
     */
    double accountBalanceDollarsUpdated;
    /**
     * Coupon discount in dollars, taken from the server's amountOff when a coupon validates and
     * subtracted from the price in refreshView.
     */
    double couponCodeAmountOffDollars = 0.00;

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment; every
     * input comes through the argument bundle instead.
     */
    public CarWashServicesPaymentStripeFragment()
    {
        // No code to execute
    } // End CarWashServicesPaymentStripeFragment constructor method

    /**
     * Forwards the customer-received broadcast to refreshView on the fragment it was built for, so
     * a customer record that loads after the screen opened updates the card label and the pay
     * button.
     */
    public class CarWashServicesPaymentStripeFragmentReceiver extends BroadcastReceiver
    {
        /**
         * Set once by the constructor; onReceive calls refreshView on it.
         */
        private CarWashServicesPaymentStripeFragment fragment = null;
        public CarWashServicesPaymentStripeFragmentReceiver(CarWashServicesPaymentStripeFragment theFragment)
        {
            // Assign fragment
            fragment = theFragment;
        } // End CarWashServicesPaymentStripeFragmentReceiver constructor method

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("", "CarWashServicesPaymentStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // The filter registered in onStart holds only this action, so this test matches every
            // intent that arrives, and each one leads to a refresh.
            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED"))
            {
                // Refresh view with new Stripe Customer object
                fragment.refreshView();
            }

        } // End onReceive method
    } // End CarWashServicesPaymentStripeFragmentReceiver class

    /**
     * Both onAttach overloads route to onAttachToContext, so the context field is set whichever
     * overload the platform calls; older platforms call only the Activity version below.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    } // End onAttach method

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    } // End onAttach method

    /**
     * Single place that stores the host context; when both overloads run, the second call stores
     * the same host again.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    } // End onAttachToContext method

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onCreate...");
    } // End onCreate method

    /**
     * Inflates with attachToRoot false because the framework adds the returned view to the
     * container itself; all wiring waits for onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_payment_stripe, container, false);
    } // End onCreateView method

    /**
     * Reads the argument map and either hands off to the nayax screen or builds the whole
     * checkout: the Google client and readiness check, background and logo images, the code and
     * card rows, the Stripe card widget, the pay button logic, an initial refreshView and the
     * entry animations. The map must hold non-null activation method, time-charge and hide-price
     * entries, because equals is called on those stored values.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onViewCreated...");

        // A JSONException from any getJSONObject or getString below jumps to the catch at the end
        // of the method and skips every setup step after the call that failed.
        try
        {
            // Retrieve HashMap parameters from bundle
            @SuppressWarnings("unchecked")
            final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            // Extract program information
            String sProgramName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME");
            // The raw price string is quoted as-is in the fully covered alerts further down;
            // refreshView parses the price again on its own.
            String sProgramPrice = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE");
            String sActivationMethod = parametersMap.get("com.valvazo.Autowash.KEY_ACTIVATION_METHOD");
            // A "Y" value only swaps the instruction text below for the pay-after-washing wording.
            String sTimeCharge = parametersMap.get("com.valvazo.Autowash.KEY_TIME_CHARGE");
            // A "Y" value only hides the total row; the amount is still computed and charged as
            // usual.
            String sHidePrice = parametersMap.get("com.valvazo.Autowash.KEY_HIDE_PRICE");
            Log.i("INFO", "Retrieved Payment Parameters for Program [" + sProgramName + "], Price [" + sProgramPrice + "], Activation Method [" + sActivationMethod + "]");

            // The nayax path shows another fragment with the same map and skips everything else
            // here; onStart and onStop repeat this test so they never touch the client or receiver
            // that only the else branch creates.
            if (sActivationMethod.equals("nayax"))
            {
                // Display Nayax Stripe fragment for collecting payment information
                ((TabsActivity)getActivity()).displayFragment("CarWashServicesNayaxStripe", "", false, parametersMap);
            }
            else
            {
                // Create Google API client
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                                .setTheme(WalletConstants.THEME_LIGHT)
                                .build())
                        .build();

                // Check if Android Pay is ready
                IsReadyToPayRequest allowedPaymentSources = IsReadyToPayRequest.newBuilder()
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.MASTERCARD)
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.VISA)
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.AMEX)
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.DISCOVER)
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.JCB)
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.INTERAC)
                        .build();

                // Asks whether the user can pay with any of the six card networks listed. The
                // answer arrives through onResult, and only a ready answer without the styles
                // override turns on androidPayEnabled, builds the wallet button and refreshes.
                Wallet.Payments.isReadyToPay(googleApiClient, allowedPaymentSources)
                        .setResultCallback(
                                new ResultCallback<BooleanResult>() {
                                    @Override
                                    public void onResult(BooleanResult result)
                                    {
                                        Log.i("INFO", "Android Pay Check Complete...");
                                        // Reset first, so a failed status or a not-ready answer
                                        // leaves the wallet button off.
                                        androidPayEnabled = false;
                                        // A failed status, such as one from a client that could
                                        // not connect, skips both inner branches, and only the
                                        // reset above takes effect.
                                        if (result.getStatus().isSuccess())
                                        {
                                            if (result.getValue())
                                            {
                                                boolean androidPayDisabled = false;
                                                // Only the exact string "Y" in
                                                // styles.androidPayDisabled turns the wallet button
                                                // off; any other value, including an empty one,
                                                // leaves it on.
                                                String sAndroidPayDisabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("androidPayDisabled");
                                                if ((sAndroidPayDisabled != null) && ("Y".equals(sAndroidPayDisabled)))
                                                {
                                                    // Set disabled override flag for Android Pay based on client configuration
                                                    androidPayDisabled = true;
                                                }

                                                // Android Pay is currently active
                                                Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabled + "]");
                                                if (!androidPayDisabled)
                                                {
                                                    // The flag is set before createAndroidPayButton and
                                                    // refreshView so that the refresh hides the pay
                                                    // button and card rows and shows the wallet
                                                    // container.
                                                    androidPayEnabled = true;
                                                    // The button's estimated total is taken from
                                                    // creditCardChargeAmountDollars as last computed by
                                                    // refreshView.
                                                    createAndroidPayButton();
                                                    refreshView();
                                                }
                                            }
                                            else
                                            {
                                                // NOT Ready to Pay with Android Pay
                                                Log.i("INFO", "Android Pay is NOT Enabled!");
                                            }
                                        }
                                    }
                                }
                        );

                // Display app background image, blurred if necessary
                final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                // This image view is never added to the layout; it only receives the downloaded
                // bitmap so that its drawable can become the container's background.
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_services_payment_container);
                // Picasso loads in the background. onSuccess runs once the bitmap sits in
                // backgroundImage; onError only logs, leaving the container's layout background.
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                    @Override
                    public void onSuccess()
                    {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                            // The image goes unblurred only when viewBackgroundImageBlur holds a
                            // non-empty value other than "Y"; both "Y" and an empty or missing
                            // setting (optString gives an empty string) take the blur path below.
                            if ( (!sViewBackgroundImageBlur.isEmpty()) && ((sViewBackgroundImageBlur.isEmpty()) || (!sViewBackgroundImageBlur.equals("Y"))) )
                            {
                                // Display background image with no blur
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                            else
                            {
                            // Attempt to apply blur to background image
                            try
                            {
                                // Blur background image
                                BitmapDrawable backgroundBitmapDrawable = (BitmapDrawable)backgroundImage.getDrawable();
                                // The cast expects the BitmapDrawable that Picasso set; the blur
                                // works on copies made from its bitmap.
                                Bitmap backgroundBitmap = backgroundBitmapDrawable.getBitmap();
                                // Blurs at a quarter of each dimension and scales back up, so only
                                // one sixteenth of the pixels go through blurImage. A 1080 x 1920
                                // image is blurred at 270 x 480 and restored to 1080 x 1920; the
                                // int casts truncate, so a 1001-pixel width comes back as 1000.
                                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, (int)(backgroundBitmap.getWidth() * 0.25), (int)(backgroundBitmap.getHeight() * 0.25), false);
                                backgroundBitmap = AppManager.getInstance().blurImage(backgroundBitmap);
                                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, (int)(backgroundBitmap.getWidth() * (1 / 0.25)), (int)(backgroundBitmap.getHeight() * (1 / 0.25)), false);
                                backgroundImage.setImageBitmap(backgroundBitmap);
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                            catch (OutOfMemoryError exception)
                            {
                                // Display original background image
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                                // If the scaling or blur runs out of memory, the drawable the
                                // image view holds at that point is still set as the background,
                                // so the screen keeps one.
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            } // End try-catch block
                            } // End if/else block
                    }

                    @Override
                    public void onError()
                    {
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    } // End onError method
                });

                // Load app logo image
                String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");
                ImageView appLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
                // Loaded without a callback, so a failed logo load is not reported here and the
                // view shows nothing.
                Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

                // Update instructions if payment at the end
                if (sTimeCharge.equals("Y"))
                {
                    // Changes the instructions only for time-charge programs; the hide-price and
                    // per-minute settings are handled elsewhere.
                    TextView instructionsText = (TextView)view.findViewById(R.id.text_car_wash_services_payment_overview);
                    instructionsText.setText("Once you finish washing, show your paper ticket to the cashier and push the pay button below!");
                } // End if block

                // Show selected program name
                TextView programName = (TextView)view.findViewById(R.id.text_car_wash_services_item_description);
                programName.setText(sProgramName);

                // Setup payment amount, if applicable
                paymentAmount = (TextView)view.findViewById(R.id.text_car_wash_services_payment_amount);
                RelativeLayout paymentAmountRow = (RelativeLayout)view.findViewById(R.id.car_wash_services_total_row);
                // Hiding the row does not change any amount; refreshView still writes the amount
                // text into the hidden row.
                paymentAmountRow.setVisibility( (sHidePrice.equals("Y")) ? View.GONE : View.VISIBLE);

                // Setup referral code container
                referralCode = (TextView)view.findViewById(R.id.text_referral_code_value);
                // The code text and the icon next to it both open the same entry dialog, so either
                // can be tapped.
                referralCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        enterReferralCodeButtonPressed();
                    }
                });
                enterReferralCodeButton = (ImageView)view.findViewById(R.id.img_enter_referral_code);
                // Tints the icon white whatever colour its image resource has.
                enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
                enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        enterReferralCodeButtonPressed();
                    }
                });

                // Setup coupon code container
                couponCode = (TextView)view.findViewById(R.id.text_coupon_code_value);
                couponCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        enterCouponCodeButtonPressed();
                    }
                });
                enterCouponCodeButton = (ImageView)view.findViewById(R.id.img_enter_coupon_code);
                enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
                enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        enterCouponCodeButtonPressed();
                    }
                });

                // Setup payment method container
                cardTitle = (TextView)view.findViewById(R.id.text_car_wash_services_card_title);
                cardName = (TextView)view.findViewById(R.id.text_car_wash_services_payment_method);
                // Tapping the card label or its icon shows or hides the card entry widget, and
                // each toggle also re-runs refreshView.
                cardName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        toggleStripeCardInputContainer();
                    }
                });
                selectPaymentMethodButton = (ImageView)view.findViewById(R.id.img_select_payment_method);
                selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
                selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        toggleStripeCardInputContainer();
                    }
                });
                // Default Stripe card input container to not display (GONE) to user
                stripeCardInputWidgetContainer = (RelativeLayout)view.findViewById(R.id.stripe_card_input_widget_container);
                // Starts hidden; toggleStripeCardInputContainer and the done button are the only
                // code that changes this container's visibility.
                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // Used to implement custom credit card form container
                stripeCardInputWidget = (CardInputWidget)view.findViewById(R.id.card_input_widget);
                // Every focus change and completion event re-labels the done button, so it reads
                // "Save Card" as soon as the widget holds a valid card and "Cancel" otherwise.
                stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
                    @Override
                    public void onFocusChange(String focusField)
                    {
                        Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");
                        updateStripeCardInputCompleteButton();
                    }

                    @Override
                    public void onCardComplete()
                    {
                        Log.i("INFO", "Stripe Card Number Complete");
                        updateStripeCardInputCompleteButton();
                    }

                    @Override
                    public void onExpirationComplete()
                    {
                        Log.i("INFO", "Stripe Expiration Date Complete");
                        updateStripeCardInputCompleteButton();
                    }

                    @Override
                    public void onCvcComplete()
                    {
                        Log.i("INFO", "Stripe CVC Complete");
                        updateStripeCardInputCompleteButton();
                    }
                });
                stripeCardInputCompleteButton = (TextView)view.findViewById(R.id.text_stripe_card_widget_done);
                // Works as both cancel and save: it always hides the keyboard and the widget and
                // refreshes, and it stores the card in AppManager only when the widget holds a
                // valid card and no card is stored yet.
                stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed DONE for Payment Method");
                        InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

                        // Hide keyboard if open
                        if ( (getActivity() != null) && (getActivity().getCurrentFocus() != null) )
                        {
                            // getCurrentFocus returns null when no view has focus, so the keyboard
                            // is hidden only when a focused view can supply a window token.
                            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                        }
                        // Hide Stripe card input container
                        stripeCardInputWidgetContainer.setVisibility(View.GONE);

                        // Save credit debit card, if available
                        if ((stripeCardInputWidget.getCard() != null) && (AppManager.getInstance().creditDebitCard == null))
                        {
                            // A card already stored stays in AppManager; a newer widget card still
                            // wins in refreshView and executePayment because both check the widget
                            // first.
                            AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                        }

                        // The refresh picks up the new card and enables the pay button with its
                        // brand and last four digits.
                        refreshView();
                    }
                });
                // Gives the done button its first label before any card event has fired.
                updateStripeCardInputCompleteButton();

                // Setup Android Pay button container
                androidPayButtonContainer = (FrameLayout)view.findViewById(R.id.android_pay_button_container);

                // Setup pay button
                payButton = (Button)view.findViewById(R.id.button_car_wash_services_pay);
                // Disables the button and shows "Processing..." before branching. Success paths
                // move to other screens, while every failure path calls refreshView, which sets
                // the label and enabled state again.
                payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view)
                    {
                        // Play sound effect and notify user pay button was pressed
                        Log.i("INFO", "Pressed Pay");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        payButton.setText("Processing...");
                        payButton.setEnabled(false);

                        // Get currency symbol
                        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

                        // Check if pre authorization amount non-zero, and display alert if necessary
                        String sPreAuthorizationAmount = parametersMap.get("com.valvazo.Autowash.KEY_PRE_AUTHORIZATION_AMOUNT");
                        // A positive pre-authorization amount takes priority over the balance and
                        // coupon checks and leads to executePayment(true). The entry must parse as
                        // a number, since Double.valueOf throws on null or non-numeric text.
                        if (Double.valueOf(sPreAuthorizationAmount) > 0.00)
                        {
                            String selectedProgramPrice = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE");
                            // Quotes the larger of the pre-authorization amount and the balance:
                            // with a pre-authorization of "20.00" and a balance of 25, the alert
                            // shows 25.00; with a balance of 8 it shows the raw string "20.00".
                            String authorizationAmountText = (Double.valueOf(sPreAuthorizationAmount) > accountBalanceDollars) ? sPreAuthorizationAmount : String.format(Locale.US, "%.2f", accountBalanceDollars);

                            // Display alert to notify user of pre authorization amount from price
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Pre-Authorization Notice");
                            alertDialog.setMessage("You will be pre-authorized up to " + sCurrencySymbol + authorizationAmountText + " to use this service. Your total amount due will be based on the amount of time you used.");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Dismiss alert and process charge as pre authorization
                                    dialog.dismiss();
                                    // Charging starts only when OK is pressed; the button stays
                                    // disabled until the payment succeeds or fails.
                                    executePayment(true);
                                }
                            }); // End dialog.setButton
                            alertDialog.show();
                        }
                        // Check if non-zero amount requiring credit card charge, and display alert if necessary
                        else if (creditCardChargeAmountDollars > 0.00)
                        {
                            // A changed projected balance means part of the balance pays for this
                            // order, so the user sees the split before the card is charged;
                            // otherwise the charge starts at once.
                            if (accountBalanceDollars != accountBalanceDollarsUpdated)
                            {
                                // Display alert to notify account balance was not enough to cover the order
                                double accountBalanceDollarsUsed = (accountBalanceDollars - accountBalanceDollarsUpdated);
                                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                alertDialog.setTitle("Congratulations!");
                                // Example: price 10.00, balance 9.80 and a minimum charge of 0.50
                                // give a card charge of 0.50 and a new balance of 0.30 from
                                // refreshView, so the used amount here is 9.80 - 0.30 = 9.50.
                                alertDialog.setMessage("We were able to apply " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUsed) + " from your account balance to this order. The remaining payment amount is " + sCurrencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + " " +
                                        "and your new account balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".");
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Dismiss alert and process credit card charge
                                        dialog.dismiss();
                                        // A full charge, not a pre-authorization.
                                        executePayment(false);
                                    }
                                }); // End dialog.setButton
                                alertDialog.show();

                            } // End if block
                            else
                            {
                                // Process credit card charge
                                executePayment(false);
                            } // End if/else block

                        } // End if block
                        // Display alert indicating account balance and coupon amount covered the order
                        else
                        {
                            // Display alert to notify account balance was enough to cover the order
                            boolean balanceUsed = (accountBalanceDollars != accountBalanceDollarsUpdated);
                            boolean couponUsed = (couponCodeAmountOffDollars > 0);
                            // Reached when no card charge remains. The message covers both balance
                            // and coupon, balance only, or coupon only; if neither was used, as
                            // with a zero price, it stays empty and the dialog shows only its
                            // title and button.
                            String sMessage = "";

                            if ((balanceUsed) && (couponUsed))
                            {
                                // BOTH Account balance and Coupon covered the order
                                double accountBalanceDollarsUsed = (accountBalanceDollars - accountBalanceDollarsUpdated);
                                // The order cost quoted here is the raw program price string from
                                // the map; the coupon and balance figures are the formatted fields
                                // that refreshView set.
                                sMessage = "The cost of this " + sCurrencySymbol + sProgramPrice + " order is fully covered by your " + sCurrencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " coupon and "
                                        + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUsed) + " from your wallet balance, so no additional payment is needed.";
                            } // End if block
                            else if (balanceUsed)
                            {
                                // Account Balance covered the order
                                sMessage = "Your account balance of " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " was enough to fully cover this " + sCurrencySymbol + sProgramPrice + " order, " +
                                        "so no additional payment is needed. Your new account balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                            } // End if block
                            else if (couponUsed)
                            {
                                // Coupon covered the order
                                sMessage = "The cost of this " + sCurrencySymbol + sProgramPrice + " order is fully covered by your " +
                                        sCurrencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " coupon, so no additional payment is needed.";
                            } // End if block

                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Congratulations!");
                            alertDialog.setMessage(sMessage);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Dismiss alert and process successful payment without any credit card charge
                                    dialog.dismiss();
                                    // No card is involved, so this goes straight to recording the
                                    // order without any charge call.
                                    processSuccessfulPayment();
                                }
                            }); // End dialog.setButton
                            alertDialog.show();

                        } // End if/else block
                    } // End onClick method
                });

                // Refresh view with initial values
                refreshView();

                // Animate key view elements to slide onto screen
                Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                RelativeLayout bottomContainer = (RelativeLayout)view.findViewById(R.id.car_wash_services_payment_bottom_container);
                TextView paymentOverview = (TextView)view.findViewById(R.id.text_car_wash_services_payment_overview);

                // Each of the three regions gets its own entry animation, started only after the
                // whole view is wired.
                appLogoImage.startAnimation(slideInTopFadeInAnimation);
                paymentOverview.startAnimation(slideInLeftFadeInAnimation);
                bottomContainer.startAnimation(slideInBottomFadeInAnimation);
            }
        }
        catch (JSONException exception)
        {
            // Exception occurred parsing JSON, log result
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        } // End try-catch block

    } // End onViewCreated method

    /**
     * Each time the fragment starts, it connects the wallet client, listens for the customer
     * broadcast and asks the activity to fetch the Stripe customer, in that order; onStop undoes
     * the first two.
     */
    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onStart...");
        super.onStart();

        // Retrieve HashMap parameters from bundle
        @SuppressWarnings("unchecked")
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sActivationMethod = parametersMap.get("com.valvazo.Autowash.KEY_ACTIVATION_METHOD");

        // Same test as onViewCreated: on the nayax path the client and receiver were never
        // created, so none of this runs.
        if (!sActivationMethod.equals("nayax"))
        {
            // Connect to Google API and register receiver for Stripe customer updates
            googleApiClient.connect();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
            broadcastReceiver = new CarWashServicesPaymentStripeFragment.CarWashServicesPaymentStripeFragmentReceiver(this);
            // Registered on the activity, so onStop must unregister through getActivity() as well.
            // When the broadcast arrives after stripeGetCustomer below, refreshView reads the
            // customer record from AppManager.
            getActivity().registerReceiver(broadcastReceiver, filter);

            // Invoke web service to check for saved Stripe payment methods for user
            ((BaseActivity)getActivity()).stripeGetCustomer();
        }
    } // End onStart method

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onStop...");
        super.onStop();

        // Retrieve HashMap parameters from bundle
        @SuppressWarnings("unchecked")
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sActivationMethod = parametersMap.get("com.valvazo.Autowash.KEY_ACTIVATION_METHOD");

        // Same test as onStart, so the disconnect and unregister mirror the connect and register
        // made there.
        if (!sActivationMethod.equals("nayax"))
        {
            // Disconnect from Google API
            googleApiClient.disconnect();
            // Uses the receiver instance that onStart created; each start creates a fresh one.
            getActivity().unregisterReceiver(broadcastReceiver);
        }
    } // End onStop method

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onDetach...");
        // From now on, late network callbacks that reach displayOrderCompleteAlert or
        // displayChargeProcessingError find a null context and return without showing a dialog.
        super.onDetach();

        // Clear context
        context = null;
    } // End onDetach method

    /**
     * Handles the two Android Pay steps: a masked wallet result becomes a full wallet request for
     * the same transaction, and a full wallet result yields a Stripe token that executeCharge
     * charges. Other request codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment (Android Pay) onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");

        // Retrieve selected program name
        String sProgramName = ((HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME");
        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // The cart uses the charge amount as it stands now, which can differ from the estimate
        // given when the wallet button was built if a coupon was applied since. Locale.US keeps a
        // dot as the decimal separator, so 7 becomes "7.00".
        String sChargeAmount = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);

        // Process result
        if (requestCode == LOAD_MASKED_WALLET_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Obtain masked wallet and create full wallet request
                MaskedWallet maskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                Cart.Builder cartBuilder = Cart.newBuilder();
                // One line item with quantity 1 whose unit and total price both equal the charge
                // amount, matching the cart total set just below.
                cartBuilder.addLineItem(LineItem.newBuilder().setCurrencyCode(sCurrencyCode).setQuantity("1").setDescription(sProgramName).setTotalPrice(sChargeAmount).setUnitPrice(sChargeAmount).build());
                cartBuilder.setCurrencyCode(sCurrencyCode);
                cartBuilder.setTotalPrice(sChargeAmount);
                // The Google transaction ID links the full wallet request to the masked wallet the
                // user just chose.
                FullWalletRequest fullWalletRequest = FullWalletRequest.newBuilder().setCart(cartBuilder.build()).setGoogleTransactionId(maskedWallet.getGoogleTransactionId()).build();
                Log.i("INFO", "Load Full Wallet... [" + fullWalletRequest.toString() + "]");

                // The result returns through onActivityResult with LOAD_FULL_WALLET_REQUEST_CODE.
                Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, LOAD_FULL_WALLET_REQUEST_CODE);
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                // Canceled
                Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");
            }
            else if (resultCode == WalletConstants.RESULT_ERROR)
            {
                // Error
                Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");
                // Only an error result shows a toast; a cancelled masked wallet is only logged.
                Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == LOAD_FULL_WALLET_REQUEST_CODE)
        {
            // Only RESULT_OK is handled for the full wallet; other results end here without a
            // message.
            if (resultCode == Activity.RESULT_OK)
            {
                // Get Android Pay credit card information
                FullWallet fullWallet = (FullWallet)data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");
                // Because createAndroidPayButton asks for Stripe gateway tokenization, this token
                // string is Stripe token JSON, which TokenParser turns into a token whose ID
                // becomes the charge source.
                String tokenJSON = fullWallet.getPaymentMethodToken().getToken();
                Log.i("INFO", "Full Wallet... Got Token JSON");

                // Send token to your server
                try
                {
                    // Parse token and use ID to process charge
                    com.stripe.android.model.Token token = TokenParser.parseToken(tokenJSON);
                    String tokenId = token.getId();
                    Log.i("INFO", "Got Stripe Token (Android Pay)...");
                    // Always a full charge: the wallet path never goes through preAuthorizeCharge.
                    executeCharge(tokenId);
                }
                catch (JSONException jsonException)
                {
                    // Exception occurred parsing JSON, log result
                    Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
                } // End try-catch block
            }
        }
        else super.onActivityResult(requestCode, resultCode, data);
    } // End onActivityResult method

    /**
     * The connection callbacks only log; no field or view depends on connection events.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        Log.i("", "Google API Client On Connected...");
    } // End onConnected method

    @Override
    public void onConnectionSuspended(int i)
    {
        Log.i("", "Google API Client On Connection Suspended...");
    } // End onConnectionSuspended method

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        Log.i("",  "Google API Client On Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");
    } // End onConnectionFailed method

    /**
     * Central recomputation. It reads the price, discount, per-minute and pre-authorization
     * entries plus the balance and styles, derives the card charge and projected balance, then
     * sets the amount label, code labels, card label and pay button state. It runs after every
     * change that can affect these, and the pay flow and web calls read the fields it sets.
     * TargetApi covers the API 21 calls behind the version checks.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");

        // Retrieve program price from bundle parameters and account balance from app content
        @SuppressWarnings("unchecked")
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sProgramPrice = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE");
        String sDiscountPrice = parametersMap.get("com.valvazo.Autowash.KEY_DISCOUNT_PRICE");
        String sApplyDiscount = parametersMap.get("com.valvazo.Autowash.KEY_APPLY_DISCOUNT");
        String sPerMinute = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PER_MINUTE");
        String sPreAuthorizationAmount = parametersMap.get("com.valvazo.Autowash.KEY_PRE_AUTHORIZATION_AMOUNT");
        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        String sCarWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // Get account balance and calculated updated account balance (if order was deducted against total balance)
        String sAccountBalanceDollars = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // Double.valueOf throws on a non-numeric balance; an empty value counts as zero.
        accountBalanceDollars = (!sAccountBalanceDollars.isEmpty()) ? Double.valueOf(sAccountBalanceDollars) : 0.00;
        programPriceDollars = ( (sProgramPrice != null) && (!sProgramPrice.isEmpty()) ) ? Double.valueOf(sProgramPrice) : 0.00;
        // The discount flag must be non-null; with "Y" the discount price replaces the list price,
        // so list 12.00 with discount 9.00 gives 9.00.
        programPriceDollars = ( (sApplyDiscount.equals("Y")) ) ? Double.valueOf(sDiscountPrice) : programPriceDollars;
        // Raw card amount before the minimum rule: a 10.00 price, 3.00 balance and 2.00 coupon
        // leave 5.00. The value goes negative when balance and coupon exceed the price.
        creditCardChargeAmountDollars = programPriceDollars - accountBalanceDollars - couponCodeAmountOffDollars;
        // The minimum comes from AppManager; the three branches below keep any positive card
        // charge at or above it.
        double minimumChargeAmount = AppManager.getInstance().getMinimumChargeAmount();

        // Ensure credit card charge amount is at or above minimum charge amount
        if (creditCardChargeAmountDollars >= minimumChargeAmount)
        {
            // Calculate total payment using full balance amount, coupon code amount off, and credit card amount
            creditCardChargeAmountDollars = programPriceDollars - accountBalanceDollars - couponCodeAmountOffDollars;
            // The whole balance is spent, so the projected balance is zero: a 10.00 price and 3.00
            // balance charge 7.00 and leave 0.00.
            accountBalanceDollarsUpdated = 0.00;
        }
        else if ((creditCardChargeAmountDollars < minimumChargeAmount) && (creditCardChargeAmountDollars > 0.00))
        {
            // Adjust payment and balance amounts to ensure credit card charge amount is at or above minimum credit card charge amount
            creditCardChargeAmountDollars = minimumChargeAmount;
            // A shortfall below the minimum is raised to the minimum, and only the balance needed
            // for the rest is taken: price 10.00, balance 9.80, no coupon and a minimum of 0.50
            // charge 0.50 and leave 9.80 - 9.50 = 0.30.
            accountBalanceDollarsUpdated = accountBalanceDollars - (programPriceDollars - minimumChargeAmount - couponCodeAmountOffDollars);
            // Clamped at zero so the projected balance cannot go below 0.00.
            accountBalanceDollarsUpdated = (accountBalanceDollarsUpdated < 0) ? 0.00 : accountBalanceDollarsUpdated;

        }
        else
        {
            // Account balance and/or coupon code covers purchase amount entirely
            creditCardChargeAmountDollars = 0.00;
            // A zero or negative remainder means balance and coupon cover the order. If the price
            // after the coupon is still positive, the balance pays it: price 10.00 and balance
            // 12.00 leave 2.00. If the coupon alone covers it, such as a 12.00 coupon on 10.00,
            // the balance is left as it was.
            if ((programPriceDollars - couponCodeAmountOffDollars) > 0)
            {
                accountBalanceDollarsUpdated = accountBalanceDollars - (programPriceDollars - couponCodeAmountOffDollars);
                accountBalanceDollarsUpdated = (accountBalanceDollarsUpdated < 0) ? 0.00 : accountBalanceDollarsUpdated;
            }
            else
            {
                accountBalanceDollarsUpdated = accountBalanceDollars;
            }
        } // End if/else block

        Log.i("INFO", "Account Balance [" + sAccountBalanceDollars + "], Account Balance Updated [" + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + "], Program Price [" + sProgramPrice + "], Credit Card Charge Amount ["
                + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + "], Coupon Amount Off [" + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + "]");

        // Determine status of account balance and coupon code usage, used for alerts / messages
        boolean balanceUsed = (accountBalanceDollars != accountBalanceDollarsUpdated);
        // balanceUsed compares the doubles exactly. With a zero balance, the first branch also
        // sets the projected balance to 0.00, so balanceUsed stays false.
        boolean couponUsed = (couponCodeAmountOffDollars > 0);

        // Determine (and format, if necessary) amount to display in paymentAmount
        String sItemAmount;
        // Strips ".00" for display, so "5.00" becomes "5" while "5.50" is left as is; per-minute
        // programs then read like "5 per minute". The per-minute flag and the chosen price entry
        // must be non-null.
        if (sApplyDiscount.equals("Y"))                 sItemAmount = sDiscountPrice.replace(".00", "");
        else                                            sItemAmount = sProgramPrice.replace(".00", "");

        if (sPerMinute.equals("Y"))           sItemAmount += " per minute";
        String paymentAmountText;

        // Determine/set paymentAmountText
        if (Double.valueOf(sPreAuthorizationAmount) > 0.00)
        {
            // Set paymentAmount text amount to indicate pre authorization amount
            double totalCreditApplied = accountBalanceDollars + couponCodeAmountOffDollars;
            // For pre-authorization the label shows the credit to be applied as balance plus
            // coupon: a 5.00 balance and a 2.00 coupon show "(Apply 7.00)" after the currency
            // symbol.
            if (totalCreditApplied > 0.00)  paymentAmountText = sCurrencySymbol + sItemAmount + " (Apply " + sCurrencySymbol + String.format(Locale.US, "%.2f", totalCreditApplied) + ")";
            else                            paymentAmountText = sCurrencySymbol + sItemAmount;
            paymentAmount.setText(paymentAmountText);
        }
        else
        {
            // Set paymentAmount text amount
            if ((balanceUsed) && (couponUsed))
                paymentAmount.setText(sCurrencySymbol + sItemAmount + " (Actual Charge " + sCurrencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + ")");
            else if (balanceUsed)
            {
                // The balance used is the stored minus the projected balance, such as 9.80 - 0.30
                // = 9.50.
                double accountBalanceDollarsUsed = (accountBalanceDollars - accountBalanceDollarsUpdated);
                paymentAmount.setText(sCurrencySymbol + sItemAmount + " (Use " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUsed) + " Balance)");
            }
            else if (couponUsed)
                paymentAmount.setText(sCurrencySymbol + sItemAmount + " (Use " + sCurrencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " Coupon)");
            else
                paymentAmount.setText(sCurrencySymbol + sItemAmount);

        } // End if/else block

        // Set/clear referral code value
        paymentAmountText = (referralCodeValue == null) ? "Enter to save" : referralCodeValue;
        // paymentAmountText is reused as a scratch string for the two code labels. Yellow marks a
        // missing code and white a saved one, the same colours the card label uses below.
        int referralCodeTextColor = (referralCodeValue == null) ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);
        referralCode.setText(paymentAmountText);
        referralCode.setTextColor(referralCodeTextColor);

        // Set/clear coupon code value
        paymentAmountText = (couponCodeValue == null) ? "Enter to save" : couponCodeValue;
        int couponCodeTextColor = (couponCodeValue == null) ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);
        couponCode.setText(paymentAmountText);
        couponCode.setTextColor(couponCodeTextColor);

        // Check if user has one or more payment methods saved
        String creditCardName = "Please select a card";
        String payButtonText = "Pay";
        // Defaults are a disabled "Pay" button and a yellow "Please select a card" label; only the
        // branches below that find a card or a covered order enable the button.
        boolean payButtonEnabled = false;
        // The one-argument getDrawable is used below API 21, where the theme-aware overload does
        // not exist.
        Drawable payButtonBackground = ( Build.VERSION.SDK_INT < 21 ) ?
                AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) :
                AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        int paymentMethodTextColor = Color.rgb(255, 255, 0);

        // A card is needed when the pre-authorization exceeds balance plus coupon, such as 20.00
        // against 5.00 + 3.00, or when any card charge remains. The same test decides the card
        // rows' visibility further down, so the two must stay in step.
        if ( ( (Double.valueOf(sPreAuthorizationAmount) > 0.00) && (Double.valueOf(sPreAuthorizationAmount) > (accountBalanceDollars + couponCodeAmountOffDollars)) ) || (creditCardChargeAmountDollars > 0.00) )
        {
            // With neither a valid widget card nor a stored card, the customer record fetched in
            // onStart is the only source for a card label. Until it arrives, the button stays
            // disabled, and the broadcast triggers another refresh once it does.
            if ((stripeCardInputWidget.getCard() == null) && (AppManager.getInstance().creditDebitCard == null))
            {
                // Not yet saved, check AppManager for any Stripe payment methods
                if (AppManager.getInstance().stripeCustomer != null)
                {
                    // optString returns an empty string when default_source is absent; no source
                    // id then matches, and the loop ends on the last source.
                    String stripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                    String cardBrand = null;
                    String cardLast4 = null;

                    // Check if payment sources exist
                    if ( (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) &&
                         (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) )
                    {
                        // Retrieve list of payment sources
                        JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                        // Stops at the source whose id equals the default; without a match, the
                        // brand and last four digits of the last entry remain. An empty data array
                        // leaves both null, so the label stays "Please select a card".
                        for (int sourceIndex = 0; sourceIndex < jsonSources.length(); sourceIndex++)
                        {
                            JSONObject jsonSource = jsonSources.optJSONObject(sourceIndex);
                            cardBrand = jsonSource.optString("brand");
                            cardLast4 = jsonSource.optString("last4");

                            // Check if source is default
                            if ( (jsonSource.optString("id") != null) && (jsonSource.optString("id").equals(stripeDefaultSource)) )   break;
                        } // End foreach loop

                        // Update credit card name
                        if ((cardBrand != null) && (cardLast4 != null))
                        {
                            // Builds a label of the form "<brand> (**** 1234)", reused in the
                            // button text as "Pay with ...".
                            creditCardName = cardBrand + " (**** " + cardLast4 + ")";
                            payButtonText = "Pay with " + creditCardName;
                            payButtonEnabled = true;
                            payButtonBackground = ( Build.VERSION.SDK_INT < 21 ) ?
                                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
                                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

                            // Override background for enabled button, if configured
                            if ( (!sCarWashMembershipActionButtonColor.isEmpty()) && (sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0) )
                            {
                                // The override applies only to values containing "rgb", which
                                // AppManager.getColorWithRGB turns into a colour for a rectangle
                                // with 8 dp corners; other values keep the enabled drawable
                                // resource.
                                int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);
                                GradientDrawable backgroundDrawable = new GradientDrawable();
                                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                                backgroundDrawable.setColor(buttonColor);
                                payButtonBackground = backgroundDrawable;
                            } // End if block

                            paymentMethodTextColor = Color.rgb(255, 255, 255);

                        } // End if block


                    } // End if block
                } // End if block

            }
            else
            {
                // Payment method saved, set credit card label and enable pay button
                creditCardName = (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")" :
                        AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
                // The widget card wins over the stored card, the same order executePayment uses
                // when it tokenizes.
                payButtonText = "Pay with " + creditCardName;
                payButtonEnabled = true;
                payButtonBackground = ( Build.VERSION.SDK_INT < 21 ) ?
                        AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
                        AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

                // Override background for enabled button, if configured
                if ( (!sCarWashMembershipActionButtonColor.isEmpty()) && (sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0) )
                {
                    int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);
                    GradientDrawable backgroundDrawable = new GradientDrawable();
                    backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                    backgroundDrawable.setColor(buttonColor);
                    payButtonBackground = backgroundDrawable;
                } // End if block

                paymentMethodTextColor = Color.rgb(255, 255, 255);

            } // End if/else block
        }
        else
        {
            // Entire order is fully covered by coupon, account balance, or both
            if ((balanceUsed) && (couponUsed))  payButtonText = "Use Coupon & Balance";
            else if (balanceUsed)               payButtonText = "Buy Using Balance";
            else if (couponUsed)                payButtonText = "Buy Using Coupon";
            // A fully covered order always enables the button; its label names what covers the
            // order and stays "Pay" when neither balance nor coupon was used.
            payButtonEnabled = true;
            payButtonBackground = ( Build.VERSION.SDK_INT < 21 ) ?
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Override background for enabled button, if configured
            if ( (!sCarWashMembershipActionButtonColor.isEmpty()) && (sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0) )
            {
                int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);
                GradientDrawable backgroundDrawable = new GradientDrawable();
                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(buttonColor);
                payButtonBackground = backgroundDrawable;
            } // End if block
        } // End if/else block

        // Update credit card name with text color
        cardName.setText(creditCardName);
        cardName.setTextColor(paymentMethodTextColor);

        // With the wallet button active, the regular pay button and card rows are hidden, and the
        // label, enabled state and background computed above are not applied.
        if (androidPayEnabled)
        {
            androidPayButtonContainer.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.GONE);
            cardTitle.setVisibility(View.GONE);
            cardName.setVisibility(View.GONE);
            selectPaymentMethodButton.setVisibility(View.GONE);
        }
        else
        {
            // Based on current account balance and program price, determine if pay button should be enabled (and display name of credit card)
            androidPayButtonContainer.setVisibility(View.GONE);
            payButton.setVisibility(View.VISIBLE);

            // Card rows show only when a card is needed, mirroring the test that chose the button
            // state above.
            int visibility = ( ( (Double.valueOf(sPreAuthorizationAmount) > 0.00) && (Double.valueOf(sPreAuthorizationAmount) > (accountBalanceDollars + couponCodeAmountOffDollars)) ) || (creditCardChargeAmountDollars > 0.00) ) ? View.VISIBLE : View.GONE;
            cardTitle.setVisibility(visibility);
            cardName.setVisibility(visibility);
            selectPaymentMethodButton.setVisibility(visibility);

            payButton.setText(payButtonText);
            payButton.setEnabled(payButtonEnabled);
            payButton.setBackground(payButtonBackground);

        } // End if/else block

    } // End refreshView method

    /**
     * Chooses the source in this order: the valid widget card, then the card stored in AppManager,
     * both tokenized with Stripe; otherwise the loaded customer's default source or, without one,
     * a source from its list. The ID then goes to preAuthorizeCharge or executeCharge depending on
     * preAuthorize. With no card and no customer loaded, nothing is sent and the button keeps its
     * "Processing..." state.
     */
    private void executePayment(boolean preAuthorize)
    {
        Log.i("INFO", "Execute Payment... Pre-Authorize [" + preAuthorize + "]");

        // Check if no saved credit card available
        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null)
        {
            // Not yet saved, check AppManager for any Stripe payment methods, and process charge for default source
            if (AppManager.getInstance().stripeCustomer != null)
            {
                String stripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                // An empty default_source means none is set; the loop below then keeps the id of
                // the last listed source, such as the second of two cards.
                if (stripeDefaultSource.isEmpty())
                {
                    // Does NOT have a default source, check if any sources exist
                    if ( (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) &&
                            (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) )
                    {
                        // Retrieve list of payment sources
                        JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                        for (int sourceIndex = 0; sourceIndex < jsonSources.length(); sourceIndex++)
                        {
                            // Use ID value as default source
                            JSONObject jsonSource = jsonSources.optJSONObject(sourceIndex);
                            stripeDefaultSource = jsonSource.optString("id");
                        } // End foreach loop
                    } // End if block

                } // End if block

                // Charge card (use specific method if pre authorization or full charge)
                if (preAuthorize)  preAuthorizeCharge(stripeDefaultSource);
                else               executeCharge(stripeDefaultSource);

            } // End if block
        }
        else // Process payment
        {
            // Catch any exceptions that may occur while creating the token
            try
            {
                // Create a Stripe object using the publishable key from App Manager
                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                // Tokenization completes through the callback: onSuccess passes the token ID on as
                // the charge source, and onError shows the message and calls refreshView to reset
                // the button.
                stripe.createToken(
                        (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard,
                        new TokenCallback()
                        {
                            public void onSuccess(Token token)
                            {
                                // Obtain Stripe token ID
                                String tokenId = token.getId();
                                Log.i("INFO", "Got Stripe Token (Pay Button)...");

                                // Send token to your server
                                if (preAuthorize)  preAuthorizeCharge(tokenId);
                                else               executeCharge(tokenId);
                            } // End onSuccess method

                            public void onError(Exception error)
                            {
                                // Show localized error message
                                displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                refreshView();
                            } // End onError method
                        }
                );

            }
            catch (Exception e)
            {
                // Show generic error
                displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                // Exceptions thrown while creating the Stripe object or starting the token request
                // land here, with a generic message and a refresh that resets the pay button.
                refreshView();
            } // End try-catch block

        } // End if/else block

    } // End executePayment method

    /**
     * Any state other than GONE, including INVISIBLE, becomes GONE, so repeated taps alternate
     * between shown and hidden, each followed by a refresh.
     */
    private void toggleStripeCardInputContainer()
    {
        // Toggle Stripe Card Input View container display (between VISIBLE and GONE)
        int visibilityStripeCardInputContainer = View.GONE;
        int currentVisibilityStripeCardInputContainer = stripeCardInputWidgetContainer.getVisibility();
        if (currentVisibilityStripeCardInputContainer == View.GONE)     visibilityStripeCardInputContainer = View.VISIBLE;
        stripeCardInputWidgetContainer.setVisibility(visibilityStripeCardInputContainer);

        // Refresh view
        refreshView();
    } // End toggleStripeCardInputContainer  method

    /**
     * getCard returns a card only once every widget field is valid, so the button reads "Save
     * Card" in dark red for a complete card and "Cancel" in grey otherwise.
     */
    private void updateStripeCardInputCompleteButton()
    {
        // Set button text and color
        String buttonText = (stripeCardInputWidget.getCard() != null) ? "Save Card" : "Cancel";
        int buttonTextColor = (stripeCardInputWidget.getCard() != null) ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);

        // Update UI
        stripeCardInputCompleteButton.setText(buttonText);
        stripeCardInputCompleteButton.setTextColor(buttonTextColor);
    } // End updateStripeCardInputCompleteButton method

    /**
     * Shows the referral dialog. Cancel only dismisses it; Done dismisses it, trims the input, and
     * either warns about an empty code or sends it to validateReferralCode.
     */
    private void enterReferralCodeButtonPressed()
    {
        Log.i("INFO", "Enter Referral Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Display dialog to notify user
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // Inflated with a null parent because the dialog supplies the window; the view is final so
        // the Done listener can read its input field.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);

        Button cancelButton = (Button)dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Dismiss alert
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            } // End onClick method
        });

        Button doneButton = (Button)dialogView.findViewById(R.id.button_referral_code_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Retreive the referral code input
                EditText referralCodeInput = (EditText)dialogView.findViewById(R.id.input_referral_code);

                // Check if value is valid
                String referralCode = referralCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + referralCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
                // Whitespace-only input trims to empty and gets the missing-code alert instead of
                // a server call.
                if (referralCode.isEmpty()) displayMissingReferralCodeAlert();
                else                        validateReferralCode(referralCode);
            } // End onClick method
        });

        alertDialog.show();
    } // End enterReferralCodeButtonPressed method

    /**
     * Shown instead of a server call when the trimmed referral input is empty; it changes no
     * field, so an earlier saved code stays in place.
     */
    private void displayMissingReferralCodeAlert()
    {
        Log.i("INFO", "Display Missing Referral Code Alert");
        // Display dialog to notify user
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                // Dismiss alert
                dialog.dismiss();
            } // End onClick method
        }); // End dialog.setButton
        alertDialog.show();

    } // End displayMissingReferralCodeAlert method

    /**
     * Shows either the server's errorMessage or a generic text after a parse or network failure,
     * in a dialog with a single OK button; referralCodeValue keeps whatever it held before.
     */
    private void displayReferralCodeErrorAlert(String errorMessage)
    {
        Log.i("INFO", "Display Referral Code Error Alert [" + errorMessage + "]");

        // Display dialog to notify user
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                // Dismiss alert
                dialog.dismiss();
            } // End onClick method
        }); // End dialog.setButton
        alertDialog.show();
    } // End displayReferralCodeErrorAlert method

    /**
     * Coupon version of the referral dialog: Cancel only dismisses it, and Done trims the input
     * and either warns about an empty code or sends it to validateCouponCode.
     */
    private void enterCouponCodeButtonPressed()
    {
        Log.i("INFO", "Enter Coupon Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Display dialog to notify user
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogView);

        Button cancelButton = (Button)dialogView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Dismiss alert
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            } // End onClick method
        });

        Button doneButton = (Button)dialogView.findViewById(R.id.button_coupon_code_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Retreive the coupon code input
                EditText couponCodeInput = (EditText)dialogView.findViewById(R.id.input_coupon_code);

                // Check if value is valid
                String couponCode = couponCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Coupon Code [" + couponCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
                // Whitespace-only input trims to empty and gets the missing-code alert instead of
                // a server call.
                if (couponCode.isEmpty()) displayMissingCouponCodeAlert();
                else                      validateCouponCode(couponCode);
            } // End onClick method
        });

        alertDialog.show();
    } // End enterCouponCodeButtonPressed method

    /**
     * Shown instead of a server call when the trimmed coupon input is empty; no field changes, so
     * an earlier coupon and its amount off remain.
     */
    private void displayMissingCouponCodeAlert()
    {
        Log.i("INFO", "Display Missing Coupon Code Alert");
        // Display dialog to notify user
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                // Dismiss alert
                dialog.dismiss();
            } // End onClick method
        }); // End dialog.setButton
        alertDialog.show();

    } // End displayMissingCouponCodeAlert method

    /**
     * Shows either the server's errorMessage or a generic text after a parse or network failure;
     * the coupon fields keep their previous values.
     */
    private void displayCouponCodeErrorAlert(String errorMessage)
    {
        Log.i("INFO", "Display Coupon Code Error Alert [" + errorMessage + "]");

        // Display dialog to notify user
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                // Dismiss alert
                dialog.dismiss();
            } // End onClick method
        }); // End dialog.setButton
        alertDialog.show();
    } // End displayCouponCodeErrorAlert method

    /**
     * Builds the wallet buy button in production mode and puts it in the button container. The
     * masked wallet request asks for Stripe gateway tokenization with the app's publishable key
     * and estimates the total from creditCardChargeAmountDollars. The user's choice comes back to
     * onActivityResult under LOAD_MASKED_WALLET_REQUEST_CODE.
     */
    private void createAndroidPayButton()
    {
        Log.i("", "Create Android Pay Button...");

        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(5)
                .setBuyButtonAppearance(5)
                .setBuyButtonWidth(WalletFragmentStyle.Dimension.MATCH_PARENT);

        // Dynamically create wallet fragment and container
        WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .setFragmentStyle(walletFragmentStyle)
                .setTheme(WalletConstants.THEME_LIGHT)
                .setMode(WalletFragmentMode.BUY_BUTTON)
                .build();
        WalletFragment walletFragment = WalletFragment.newInstance(walletFragmentOptions);

        // Get charge amount and currency code
        String sChargeAmount = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);
        // The estimate reflects the charge amount at the time of this call; onActivityResult
        // formats the then-current amount again for the final cart.
        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        // Build masked wallet request
        MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder()
                .setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
                        .addParameter("gateway", "stripe")
                        .addParameter("stripe:publishableKey", AppManager.getInstance().getStripePublishableKey())
                        .addParameter("stripe:version", "4.1.4")
                        .build())
                .setMerchantName("Sample Merchant")
                .setShippingAddressRequired(false)
                .setPhoneNumberRequired(false)
                .setEstimatedTotalPrice(sChargeAmount)
                .setCurrencyCode(sCurrencyCode)
                .build();

        // Set parameters for and then initialize wallet fragment
        WalletFragmentInitParams walletFragmentInitParams = WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(maskedWalletRequest)
                .setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE)
                .setAccountName("Sample Merchant")
                .build();
        // Gives the wallet fragment the masked request and the request code that onActivityResult
        // checks, before the transaction below adds it to the view.
        walletFragment.initialize(walletFragmentInitParams);

        // Add wallet fragment to view
        getFragmentManager().beginTransaction().replace(R.id.android_pay_button_container, walletFragment, WALLET_FRAGMENT_TAG).commit();
    } // End createAndroidPayButton method

    /**
     * Completes a charged or fully covered order: it sends the new balance to the activity when
     * balance was used, marks the button, creates an order reference and saves the order, whose
     * success alert leads to the next screen. The referral and coupon reports go out at the same
     * time and do not wait for the save.
     */
    private void processSuccessfulPayment()
    {
        Log.i("INFO", "Process Successful Payment...");

        // Update account balance, if it was used
        if (accountBalanceDollars != accountBalanceDollarsUpdated)
        {
            ((BaseActivity)getActivity()).updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        } // End if block

        // Update UI to reflect successful payment
        payButton.setText("Payment Successful");

        // Obtain random UUID for Order Reference ID, and save
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();
        // The reference is the UUID with its first hyphen removed, cut to ten characters and
        // upper-cased, so "1b4e28ba-2fa1-..." becomes "1B4E28BA2F".
        String sProgramName = ((HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME");
        // One item described by the program name; saveOrderDetails shows the completion alert once
        // the server confirms.
        saveOrderDetails(orderReferenceId, 1, sProgramName);

        // Process referral code, if necessary
        if (referralCodeValue != null)
        {
            processReferralCode(referralCodeValue);
        } // End if block

        // Process coupon code, if necessary
        if (couponCodeValue != null)
        {
            // The "Y" flag goes into the coupon call's query string as the processed value; the
            // call's result is only logged.
            processCouponCode(couponCodeValue, "Y");
        } // End if block

    } // End processSuccessfulPayment method

    /**
     * Pre-authorized orders report only the referral code and go straight to the wash code screen
     * with the transaction ID; this path makes no order-save call, no coupon call and no balance
     * update.
     */
    private void processSuccessfulPreAuthorization(String sTransactionId)
    {
        Log.i("INFO", "Process Successful Pre Authorization... Transaction ID [" + sTransactionId + "]");

        // Update UI to reflect successful pre authorization payment
        payButton.setText("Pre-Authorization Successful");

        // Process referral code, if necessary
        if (referralCodeValue != null)
        {
            processReferralCode(referralCodeValue);
        } // End if block

        // Display next view
        displayNextViewPreAuthorization(sTransactionId);
    } // End processSuccessfulPreAuthorization method

    /**
     * Builds the completion message, adding the scan instruction in attendant mode, and opens the
     * next screen only when OK is pressed; a null context after detach ends the method before any
     * dialog is built.
     */
    private void displayOrderCompleteAlert(final String orderReferenceId)
    {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");
        if (context == null)
        {
            return;
        }
        String sMessage = "Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".";

        // Display alert indicating successful order completion, determine message based on attendant mode true/false
        boolean attendantMode = ((HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.valvazo.Autowash.KEY_ACTIVATION_METHOD").equals("attendant");
        if (attendantMode)
        {
            sMessage =  "Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ". The attendant will scan your phone to verify your purchase.";
        } // End if block

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                // Dismiss alert and display next view
                dialog.dismiss();
                displayNextView(orderReferenceId);
            } // End onClick method
        }); // End dialog.setButton
        alertDialog.show();

    } // End displayOrderCompleteAlert method

    /**
     * Adds the order reference to the argument map under KEY_ORDER_REFERENCE_ID. In attendant mode
     * it shows the QR scanner and passes no parameters; otherwise it shows the wash code screen
     * with the map.
     */
    private void displayNextView(String orderReferenceId)
    {
        Log.i("INFO", "Display Next View...");

        // Add order reference ID to parameters
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.valvazo.Autowash.KEY_ORDER_REFERENCE_ID", orderReferenceId);

        // Check if currently in attendant mode
        boolean attendantMode = parametersMap.get("com.valvazo.Autowash.KEY_ACTIVATION_METHOD").equals("attendant");
        if (attendantMode)
        {
            // Display QR Code scanner as next view
            ((TabsActivity)getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
        }
        else
        {
            // Display wash code as next view (default)
            ((TabsActivity)getActivity()).displayFragment("CarWashServicesWashCode", "", false, parametersMap);
        } // End if/else block

    } // End displayNextView method

    /**
     * Puts the transaction ID into the argument map under KEY_TRANSACTION_ID and shows the wash
     * code screen with that map.
     */
    private void displayNextViewPreAuthorization(String sTransactionId)
    {
        // Display wash code as next view, passing the transaction ID
        Log.i("INFO", "Display Next View Pre Authorization...");
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.valvazo.Autowash.KEY_TRANSACTION_ID", sTransactionId);
        ((TabsActivity)getActivity()).displayFragment("CarWashServicesWashCode", "", false, parametersMap);

    } // End displayNextViewPreAuthorization method

    /**
     * Common error dialog for charge, pre-authorization, tokenization and order-save failures; it
     * returns without a dialog once onDetach has cleared the context.
     */
    private void displayChargeProcessingError(String errorMessage)
    {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");
        if (context == null)
        {
            return;
        }

        // Display dialog to notify user
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                // Dismiss alert
                dialog.dismiss();
            } // End onClick method
        }); // End dialog.setButton
        alertDialog.show();

    } // End displayChargeProcessingError method

    /**
     * Posts a charge with the user's email and location, the source ID or token, the amount in
     * cents and the currency code. A response with error true shows its errorMessage and
     * refreshes; otherwise processSuccessfulPayment runs. Parse and network failures show a
     * generic error and refresh.
     */
    private void executeCharge(String stripeTokenId)
    {
        String webServiceUrl;

        // Log result and get email address from shared preferences
        Log.i("INFO", "Execute Charge...");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Email and location come from the app's private shared preferences and are empty strings
        // when nothing has been saved.
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Get currency code and calculated charge amount
        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // Converts dollars to whole cents with rounding: 0.29 * 100 is 28.999999999999996 in
        // double arithmetic and rounds to 29, where a plain int cast would give 28.
        int paymentAmountCents = (int)Math.round(creditCardChargeAmountDollars * 100);

        // Specify web service URL to invoke and post parameters to include in HTTP request
        webServiceUrl = "https://www.vendor.example/ws/mobile/stripechargecustomer.php";

        // The map becomes the JSON body; because a body is given, Volley's JsonObjectRequest sends
        // the request as a POST.
        Map<String,String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("source", stripeTokenId);
        // Sent in cents as a string, so 12.34 dollars goes out as "1234".
        postParameters.put("amount", String.valueOf(paymentAmountCents));
        postParameters.put("currencycode", sCurrencyCode);
        postParameters.put("locationid", locationId);

        // Specify listener for response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                // Log successful response
                Log.i("INFO", "Web Service Response (Execute Charge) = [" + jsonResponse.toString() + "]");

                // A missing error field, or a missing errorMessage when error is true, throws
                // JSONException and is handled in the catch like a failed charge.
                try
                {
                    // Check if any error occurred
                    boolean error = jsonResponse.getBoolean("error");
                    if  (error)
                    {
                        // Error occurred, display message and refresh view
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                        // The refresh sets the pay button's label and enabled state again,
                        // replacing the "Processing..." state set by the pay click.
                        refreshView();
                    }
                    else
                    {
                        // Successfully executed charge, process payment
                        processSuccessfulPayment();
                    } // End if/else block

                }
                catch (JSONException exception)
                {
                    // Exception occurred parsing JSON, log result
                    Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message [" + exception.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                } // End try-catch block
            } // End onResponse method
        }; // End responseListener

        // Specify listener for error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Log error message in response (no network response on timeouts or connection errors)
                String statusCode = (error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "";
                // networkResponse is null on timeouts and connection errors, so the status and
                // body are logged only when present; the body bytes decode with the platform's
                // default charset.
                String rawData = ((error.networkResponse != null) && (error.networkResponse.data != null)) ? new String(error.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();

            } // End onErrorResponse method
        }; // End errorListener

        // Create JsonObjectRequest and add request to HTTP request queue
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        // Not cached, so a later identical request still reaches the server.
        httpRequest.setShouldCache(false);
        // With a maximum retry count of -1, Volley has no retry left after the first attempt, so a
        // failed or timed-out charge request is not sent again.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // Log web service invocation
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.keySet().toString() + "]");

    } // End executeCharge method

    /**
     * Posts a pre-authorization with the raw pre-authorization string, the balance and coupon
     * amounts, the currency and the program ID. Success passes the returned transactionId to
     * processSuccessfulPreAuthorization; failures show an error and refresh, as in executeCharge.
     */
    private void preAuthorizeCharge(String stripeTokenId)
    {
        // Log result and get email address from shared preferences
        Log.i("INFO", "Pre Authorize Charge...");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Get currency code and program ID
        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sProgramId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID");
        String sPreAuthorizationAmount = parametersMap.get("com.valvazo.Autowash.KEY_PRE_AUTHORIZATION_AMOUNT");

        // Specify web service URL to invoke and post parameters to include in HTTP request
        String webServiceUrl = "https://www.vendor.example/ws/mobile/stripechargecustomerpreauthorize.php";

        Map<String,String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("locationid", locationId);
        postParameters.put("email", emailAddress);
        postParameters.put("source", stripeTokenId);
        postParameters.put("preauthamount", sPreAuthorizationAmount);
        // String.valueOf on a double gives its shortest decimal form, such as "5.0" or "3.25",
        // unlike the two-decimal strings sent elsewhere; the pre-authorization amount goes out as
        // the map's own string in dollars, not cents.
        postParameters.put("balance", String.valueOf(accountBalanceDollars));
        postParameters.put("couponamount", String.valueOf(couponCodeAmountOffDollars));
        postParameters.put("currencycode", sCurrencyCode);
        postParameters.put("programid", sProgramId);

        // Specify listener for response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                // Log successful response
                Log.i("INFO", "Web Service Response (Pre Authorize Charge) = [" + jsonResponse.toString() + "]");

                try
                {
                    // Check if any error occurred
                    boolean error = jsonResponse.getBoolean("error");
                    if  (error)
                    {
                        // Error occurred, display message and refresh view
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                        refreshView();
                    }
                    else
                    {
                        // Successfully executed charge, process payment and obtained Transaction ID
                        String sTransactionId = jsonResponse.getString("transactionId");
                        // transactionId is required on success; if it is missing, the catch below
                        // shows the generic error.
                        processSuccessfulPreAuthorization(sTransactionId);
                    } // End if/else block

                }
                catch (JSONException exception)
                {
                    // Exception occurred parsing JSON, log result
                    Log.i("INFO", "Error Parsing JSON (Pre Authorize Charge)... Message [" + exception.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                } // End try-catch block
            } // End onResponse method
        }; // End responseListener

        // Specify listener for error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Log error message in response (no network response on timeouts or connection errors)
                String statusCode = (error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "";
                String rawData = ((error.networkResponse != null) && (error.networkResponse.data != null)) ? new String(error.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Pre Authorize Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();

            } // End onErrorResponse method
        }; // End errorListener

        // Create JsonObjectRequest and add request to HTTP request queue
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // Log web service invocation
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.keySet().toString() + "]");

    } // End preAuthorizeCharge method

    /**
     * Records the finished order with the reference ID, card charge, order amount, program and a
     * one-element item list. Success opens the completion alert; failures show a message that asks
     * the user to quote the reference ID.
     */
    private void saveOrderDetails(final String orderReferenceId, final int itemCount, final String orderDescription)
    {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");
        String webServiceUrl;

        // Retrieve shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sProgramPrice = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE");
        String sProgramId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID");
        String sDiscountPrice = parametersMap.get("com.valvazo.Autowash.KEY_DISCOUNT_PRICE");
        String sApplyDiscount = parametersMap.get("com.valvazo.Autowash.KEY_APPLY_DISCOUNT");
        // The order amount is the discount price string when the discount flag is "Y" and the list
        // price string otherwise, sent unformatted; chargeamount is the card part with two
        // decimals.
        String orderAmount = ( (sApplyDiscount.equals("Y")) ) ? sDiscountPrice : sProgramPrice;

        // Specify web service URL to invoke and post parameters to include in HTTP request
        webServiceUrl = "https://www.vendor.example/ws/mobile/saveorderdetails.php";

        Map<String,String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("orderid", orderReferenceId);
        postParameters.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        postParameters.put("orderamount", orderAmount);
        postParameters.put("itemcount", String.valueOf(itemCount));
        postParameters.put("description", orderDescription);
        postParameters.put("locationid", locationId);
        postParameters.put("programid", sProgramId);

        // Add orderItems to HTTP request
        JSONArray orderItems = new JSONArray();
        Map<String,String> orderItemMap = new HashMap<>();
        orderItemMap.put("itemquantity", String.valueOf(itemCount));
        orderItemMap.put("itemtitle", orderDescription);

        JSONObject orderItem = new JSONObject(orderItemMap);
        orderItems.put(orderItem);
        // The item list is turned into text and stored as one value, so orderitems reaches the
        // server as a string such as [{"itemquantity":"1","itemtitle":"..."}] rather than as a
        // nested array.
        postParameters.put("orderitems", orderItems.toString());

        // Specify listener for response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                // Log successful response
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + jsonResponse.toString() + "]");

                try
                {
                    // Check if any error occurred
                    boolean error = jsonResponse.getBoolean("error");
                    if  (error)
                    {
                        // Error occurred, display message
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        // Unlike the charge calls, this does not refresh: the charge step is
                        // already complete and the button keeps "Payment Successful".
                        displayChargeProcessingError(sErrorMessage);
                    }
                    else
                    {
                        // Order details saved, display order complete alert
                        displayOrderCompleteAlert(orderReferenceId);
                    } // End if/else block

                }
                catch (JSONException exception)
                {
                    // Exception occurred parsing JSON, log result
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + exception.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@vendor.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
                } // End try-catch block
            } // End onResponse method
        }; // End responseListener

        // Specify listener for error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Log error message in response
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@vendor.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");

            } // End onErrorResponse method
        }; // End errorListener

        // Create JsonObjectRequest and add request to HTTP request queue
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // Log web service invocation
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");

    } // End saveOrderDetails method

    /**
     * Checks the code with a GET request carrying the email and the code, both Uri-encoded. Only a
     * response with error false stores the code and refreshes, which turns its label white; the
     * code changes no amount.
     */
    private void validateReferralCode(final String referralCode)
    {
        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");
        // An empty email is sent when none is saved in shared preferences.
        String emailAddress = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Specify web service URL to invoke
        String webServiceUrl = "https://www.vendor.example/ws/mobile/validatereferralcode.php?appid=YOUR_APP_ID&email=" + Uri.encode(emailAddress) + "&referralcode=" + Uri.encode(referralCode);

        // Specify listener for response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                // Log successful response
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + jsonResponse.toString() + "]");

                try
                {
                    // Determine if error occurred
                    boolean error = jsonResponse.getBoolean("error");
                    if (error)
                    {
                        // Inform user of invalid referral code, display error message
                        String errorMessage = jsonResponse.getString("errorMessage");
                        displayReferralCodeErrorAlert(errorMessage);
                    }
                    else
                    {
                        // Store referral code
                        referralCodeValue = referralCode;
                        refreshView();
                    } // End if/else block

                }
                catch (JSONException jsonException)
                {
                    // Inform user of invalid referral code
                    Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

                } // End try-catch block

            } // End onResponse method
        }; // End responseListener

        // Specify listener for error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Inform user of invalid referral code and log error message
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

            } // End onErrorResponse method
        }; // End errorListener

        // Create JsonObjectRequest and add request to HTTP request queue
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        // A null body makes JsonObjectRequest a GET, so all data travels in the query string built
        // above.
        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // Log web service invocation
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");

    } // End validateReferralCode method

    /**
     * Reports a referral code after a successful payment or pre-authorization; both listeners only
     * log, so the outcome has no effect on the order or the screen.
     */
    private void processReferralCode(final String referralCode)
    {
        Log.i("INFO", "Process Referral Code [" + referralCode + "]");

        // Retrieve shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Specify web service URL to invoke
        String webServiceUrl = "https://www.vendor.example/ws/mobile/processreferralcodepurchase.php?appid=YOUR_APP_ID&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(emailAddress) + "&referralcode=" + Uri.encode(referralCode);

        // Specify listener for response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                // Log successful response
                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + jsonResponse.toString() + "]");

            } // End onResponse method
        }; // End responseListener

        // Specify listener for error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Log error message in response
                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");

            } // End onErrorResponse method
        }; // End errorListener

        // Create JsonObjectRequest and add request to HTTP request queue
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // Log web service invocation
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");

    } // End processReferralCode method

    /**
     * Same request pattern as validateReferralCode; on success it stores both the code and the
     * server's amountOff, and the refresh subtracts that amount from the price.
     */
    private void validateCouponCode(final String couponCode)
    {
        Log.i("INFO", "Validate Coupon Code [" + couponCode + "]");
        String emailAddress = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Specify web service URL to invoke
        String webServiceUrl = "https://www.vendor.example/ws/mobile/validatecouponcode.php?appid=YOUR_APP_ID&email=" + Uri.encode(emailAddress) + "&couponcode=" + Uri.encode(couponCode);

        // Specify listener for response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                // Log successful response
                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + jsonResponse.toString() + "]");

                try
                {
                    // Determine if error occurred
                    boolean error = jsonResponse.getBoolean("error");
                    if (error)
                    {
                        // Inform user of invalid coupon code, display error message
                        String errorMessage = jsonResponse.getString("errorMessage");
                        displayCouponCodeErrorAlert(errorMessage);
                    }
                    else
                    {
                        // Store coupon code
                        couponCodeValue = couponCode;

                        // Store coupon code amount off
                        String amountOffDollars = jsonResponse.getString("amountOff");
                        // A value of "2.50" becomes 2.5. Validating a second coupon replaces the
                        // first amount rather than adding to it.
                        couponCodeAmountOffDollars = Double.valueOf(amountOffDollars);

                        refreshView();
                    } // End if/else block

                }
                catch (JSONException jsonException)
                {
                    // Inform user of invalid coupon code
                    Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

                } // End try-catch block

            } // End onResponse method
        }; // End responseListener

        // Specify listener for error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Inform user of invalid coupon code and log error message
                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");
                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

            } // End onErrorResponse method
        }; // End errorListener

        // Create JsonObjectRequest and add request to HTTP request queue
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // Log web service invocation
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");

    } // End validateCouponCode method

    /**
     * Reports the coupon's use with location, email, code and the processed flag in the query
     * string. The flag is appended without encoding, and the only caller here passes the literal
     * "Y". Both listeners only log.
     */
    private void processCouponCode(final String couponCode, String alreadyProcessed)
    {
        Log.i("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + alreadyProcessed + "]");

        // Retrieve shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Specify web service URL to invoke
        String webServiceUrl = "https://www.vendor.example/ws/mobile/processcouponcode.php?appid=YOUR_APP_ID&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(emailAddress) + "&couponcode=" + Uri.encode(couponCode) + "&processed=" + alreadyProcessed;

        // Specify listener for response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                // Log successful response
                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + jsonResponse.toString() + "]");

            } // End onResponse method
        }; // End responseListener

        // Specify listener for error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Log error message in response
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");

            } // End onErrorResponse method
        }; // End errorListener

        // Create JsonObjectRequest and add request to HTTP request queue
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // Log web service invocation
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");

    } // End processCouponCode method

} // End CarWashServicesPaymentStripeFragment class
