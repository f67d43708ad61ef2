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
import android.graphics.Color;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.onesignal.OneSignal;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Car Wash Membership Club - Add Billing (Stripe) Fragment...
public class CarWashMemberClubAddBillingStripeFragment extends Fragment {
    /**
     * The receiver is created and registered in onStart and unregistered in onStop, so it is live
     * only while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    Button registerButton;
    /**
     * Both codes stay null until the matching validate call returns error=false. Only non-null
     * values are redeemed after a successful payment.
     */
    String referralCodeValue = null, couponCodeValue = null;
    Context context;
    FrameLayout frameLayout;
    ImageView enterReferralCodeButton, selectPaymentMethodButton, enterCouponCodeButton;
    TextView referralCode, stripeCardInputCompleteButton, cardName, couponCode;

    // Context Object...
    @Override
    public void onAttach(Context context) {
        // Both onAttach overloads store the context through onAttachToContext, so it is set
        // whichever one the platform version calls. Dialogs and the Stripe object read it.
        super.onAttach(context);

        // Log event...
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    // Context Object...
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        // Log event...
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    // Context Event Handler...
    private void onAttachToContext(Context context) {
        // Set member class variable...
        this.context = context;
    }

    // Creation Object...
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Log event...
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreate...");
    }

    // UI Creation Object...
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Log event...
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreateView...");

        // Inflate layout for this fragment...
        return inflater.inflate(R.layout.fragment_car_wash_member_club_add_billing_stripe, container, false);
    }

    // UI View Complete Handler...
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Log event...
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onViewCreated...");

        // Get objects from the arguments bundle...
        @SuppressWarnings("unchecked") final HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // All values come from the map under BUNDLE_PARAMETERS_MAP. The plate entry must be
        // present, though it may be empty, because isEmpty() is called on it below. The same map
        // is read again in processSuccessfulPayment, saveSubscriptionOrderDetails and
        // saveVehiclePlan.
        String sVehicleMake = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_MAKE"), sVehicleModel = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_MODEL"), sVehicleColor = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_COLOR"), sLicensePlateNumber = parametersMap.get("com.valvazo.Autowash.KEY_LICENSE_PLATE_NUMBER"), sPlanName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_NAME"), sPlanMonthlyPrice = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_MONTHLY_PRICE"), sPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");

        // Back Button Pressed...
        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_add_billing_back_button);
        // Back passes the same parameters map object to the vehicle screen, so the entries read
        // here travel back with it.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Log event...
                Log.i("INFO", "Pressed BACK");

                // Play sound effect as feedback to user...
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Go back to previous fragment...
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubAddVehicle", "", false, parametersMap);
            }
        });

        // Vehicle Description View...
        TextView vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
        // Make Honda, model Civic, color Blue and plate ABC123 give "Honda Civic Blue (ABC123)".
        // An empty plate gives "Honda Civic Blue".
        String sVehicleDescriptionText = (sLicensePlateNumber.isEmpty()) ? sVehicleMake + " " + sVehicleModel + " " + sVehicleColor : sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")";
        vehicleDescription.setText(sVehicleDescriptionText);

        // Plan Name View...
        TextView planName = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_name);
        planName.setText(sPlanName);

        // Plan Amount View...
        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        TextView planMonthlyPrice = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_amount);
        // Symbol "$" with price "29.00" gives "$29 Per Month", while "29.50" gives "$29.50 Per
        // Month". replace() drops every ".00" in the string, not only a trailing one.
        String sPlanMonthlyPriceText = sCurrencySymbol + sPlanMonthlyPrice.replace(".00", "") + " Per Month";
        planMonthlyPrice.setText(sPlanMonthlyPriceText);

        // Referral Code Value Pressed...
        referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
        referralCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Play sound effect as feedback to user...
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Process enter referral pressed event...
                enterReferralCodeButtonPressed();
            }
        });

        // Enter Referral Code Button Pressed...
        enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
        // The icon is tinted white whatever color its drawable has.
        enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
        enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Play sound effect as feedback to user...
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Process enter referral pressed event...
                enterReferralCodeButtonPressed();
            }
        });

        // Coupon Code Value Pressed...
        couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
        couponCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Play sound effect as feedback to user...
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Process enter coupon pressed event...
                enterCouponCodeButtonPressed();
            }
        });

        // Enter Coupon Code Button Pressed...
        enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
        enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
        enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Play sound effect as feedback to user...
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Process enter coupon pressed event...
                enterCouponCodeButtonPressed();
            }
        });

        // Card Name Pressed...
        cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
        cardName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Log event...
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                // Play sound effect as feedback to user...
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Toggle the visibility of the Stripe Card Input Container...
                toggleStripeCardInputContainer();
            }
        });

        // Select Payment Method button Pressed...
        selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Log event...
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                // Play sound effect as feedback to user...
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Toggle the visibility of the Stripe Card Input Container...
                toggleStripeCardInputContainer();
            }
        });

        // Initialize the Stripe Card Input Container...
        stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
        // The container starts hidden. toggleStripeCardInputContainer() treats only GONE as
        // hidden, so visibility must switch between GONE and VISIBLE and never use INVISIBLE.
        stripeCardInputWidgetContainer.setVisibility(View.GONE);

        // Stripe Card Input view...
        stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
        // Every focus change or completion event re-evaluates the Save Card / Cancel label,
        // because getCard() can go from null to a card, or back, as fields are edited.
        stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
            // Invoked when the focus of the card input fields changes.
            public void onFocusChange(String focusField) {
                // Log event...
                Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");

                // Update the Stripe Card Input Complete button...
                updateStripeCardInputCompleteButton();
            }

            // Invoked when a user has successfully entered a full card number.
            public void onCardComplete() {
                // Log event...
                Log.i("INFO", "Stripe Card Number Complete");

                // Update the Stripe Card Input Complete button...
                updateStripeCardInputCompleteButton();
            }

            // Invoked when a user has fully entered a valid expiration date.
            public void onExpirationComplete() {
                // Log event...
                Log.i("INFO", "Stripe Expiration Date Complete");

                // Update the Stripe Card Input Complete button...
                updateStripeCardInputCompleteButton();
            }

            // Invoked when a user has fully entered a CVC code.
            public void onCvcComplete() {
                // Log event...
                Log.i("INFO", "Stripe CVC Complete");

                // Update the Stripe Card Input Complete button...
                updateStripeCardInputCompleteButton();
            }

        });

        // Stripe Card Input Complete button...
        this.stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
        // Done hides the keyboard and the container. It then stores the widget's card in
        // AppManager only when AppManager holds no card yet, so an already stored card is kept.
        // While the widget itself holds a valid card, that card still wins in refreshView() and on
        // register.
        this.stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Log event...
                Log.i("INFO", "Pressed DONE for Payment Method");

                // Hide the on-screen keyboard...
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // getCurrentFocus() returns null when no view has focus, and getActivity() returns
                // null once detached. Both are checked before the window token is taken.
                if ((getActivity() != null) && (getActivity().getCurrentFocus() != null))
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                // Hide the Stripe Card Input Container...
                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // Did the user specify a card?...
                if (stripeCardInputWidget.getCard() != null) {
                    // User specified a card...
                    // Does app already know the credit / debit card?
                    if (AppManager.getInstance().creditDebitCard == null)
                        // App does not know the credit / debit card...
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }

                // Refresh view so it knows what state - buttons are in...
                refreshView();
            }
        });

        // Update the Stripe Card Input Complete button...
        updateStripeCardInputCompleteButton();

        // Button - "REGISTER" Pressed...
        registerButton = (Button) view.findViewById(R.id.button_car_wash_member_club_register);
        // Cards are chosen in this order: the card in the widget, then the card kept in
        // AppManager, then a source saved on the Stripe customer. A new card is turned into a
        // token first, while a saved source is sent by id with no token step. When default_source
        // is blank, the loop below keeps the id of the last entry in sources.data. With three
        // saved sources, the third id is the one sent.
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Log event...
                Log.i("INFO", "Pressed REGISTER");

                // Play sound effect as feedback to user...
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Update Register button status during processing...
                registerButton.setText("Processing...");
                // The button is disabled before any Stripe or network work starts, so a second tap
                // cannot start a second subscription. Each failure path below calls refreshView(),
                // which puts back the "Register" text and the enabled state that fits the current
                // card.
                registerButton.setEnabled(false);

                // Did the user specify a card?...
                if ((stripeCardInputWidget.getCard() == null) && (AppManager.getInstance().creditDebitCard == null)) {
                    // User did not specify a card...
                    // Is a Stripe customer object available in AppManager?...
                    if (AppManager.getInstance().stripeCustomer != null) {
                        // Use a card already saved in the Stripe customer object...
                        // Get default source from Stripe customer object...
                        String stripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                        // Default source value is blank?...
                        if (stripeDefaultSource.isEmpty()) {
                            // Default source value is blank - check if user has any sources...
                            // Sources object exists?...
                            if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) {
                                // Sources object exists...
                                // Data array exists?...
                                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                                    // Data array exists...
                                    JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                                    // Loop through source objects...
                                    for (int sourceIndex = 0; sourceIndex < jsonSources.length(); sourceIndex++)
                                        // Get the source id...
                                        stripeDefaultSource = jsonSources.optJSONObject(sourceIndex).optString("id");
                                }
                            }
                        }

                        // Subscribe REST call...
                        subscribeCustomer(stripeDefaultSource, sPlanId);
                    }
                } else {
                    // User specified a new card...
                    try {
                        // Create the Stripe object...
                        Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());

                        // Create the token...
                        stripe.createToken((stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard, new TokenCallback() {
                            // The token id goes into the "source" field, the same field that
                            // carries a saved source id on the other path.
                            public void onSuccess(Token token) {
                                // Token was successfully received...
                                String stripeId = token.getId();

                                // Log event...
                                Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + stripeId + "]");

                                // Subscribe REST call...
                                subscribeCustomer(stripeId, sPlanId);
                            }

                            // A tokenization failure shows Stripe's message to the user, and
                            // refreshView() re-enables Register.
                            public void onError(Exception exception) {
                                // Notify user that an error occurred when trying to process their payment...
                                displayChargeProcessingError("The following error occurred when processing your payment: " + exception.getLocalizedMessage() + ". Please try again or contact support if the error continues.");

                                // Refresh view so it knows what state - buttons are in...
                                refreshView();
                            }
                        });
                    } catch (Exception exception) {
                        // Notify user that an error occurred when trying to process their payment...
                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");

                        // Refresh view so it knows what state - buttons are in...
                        refreshView();
                    }
                }
            }
        });

        // Refresh view so it knows what state - buttons are in...
        refreshView();
    }

    // Start Event Handler...
    @Override
    public void onStart() {
        // Log event...
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStart...");

        // The receiver is registered before stripeGetCustomer() is asked to fetch the customer. A
        // WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED broadcast sent after that fetch is therefore
        // already being listened for, and it triggers refreshView().
        super.onStart();

        // Create intent filter...
        IntentFilter intentFilter = new IntentFilter();
        // onReceive compares against this same action string, so the two strings must change
        // together.
        intentFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        // Create a new receiver for our intent...
        broadcastReceiver = new CarWashMemberClubAddBillingStripeFragmentReceiver(this);

        // Register our receiver for the requested intent...
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // Get Stripe Customer object from REST API...
        ((BaseActivity) getActivity()).stripeGetCustomer();
    }

    // Stop Event Handler...
    @Override
    public void onStop() {
        // Log event...
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStop...");

        // This matches the registration in onStart. A fresh receiver is made on every start, so
        // each start/stop pair registers and unregisters exactly one receiver.
        super.onStop();

        // Unregister our receiver...
        getActivity().unregisterReceiver(this.broadcastReceiver);
    }

    // Detach Event Handler...
    @Override
    public void onDetach() {
        // Log event...
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onDetach...");

        // After detach the context is null, so it holds a value only between attach and detach.
        super.onDetach();

        // Remove member class variable values...
        this.context = null;
    }

    /**
     * Class for handling our custom intents - WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED...
     */
    public class CarWashMemberClubAddBillingStripeFragmentReceiver extends BroadcastReceiver {
        private CarWashMemberClubAddBillingStripeFragment fragment = null;

        // Constructor...
        public CarWashMemberClubAddBillingStripeFragmentReceiver(CarWashMemberClubAddBillingStripeFragment theFragment) {
            // The receiver keeps the fragment it was made for and calls refreshView() on it when
            // the customer broadcast arrives.
            this.fragment = theFragment;
        }

        // Intent Handler...
        @Override
        public void onReceive(Context context, Intent intent) {
            // Log event...
            Log.i("", "CarWashMemberClubAddBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Handle WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED intent...
            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED"))
                this.fragment.refreshView();
        }
    }

    // Refresh view so it knows what state - buttons are in...
    @TargetApi(21)
    private void refreshView() {
        // Log event...
        Log.i("", "Refresh View...");

        // Get Button Color...
        String sActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // Work variables...
        String creditCardName = "Please select a card";
        // These defaults describe the no-card state: button disabled, disabled drawable, and a
        // yellow prompt. Each branch below overwrites all of them together once a card is found.
        boolean registerButtonEnabled = false;
        Drawable registerButtonBackground;
        // The getDrawable overload that takes a Theme exists only from API 21, so older devices
        // use the single-argument form. @TargetApi(21) on the method covers the guarded call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            registerButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        else
            registerButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        int paymentMethodTextColor = Color.rgb(255, 255, 0);

        // Did the user specify a card?...
        if ((stripeCardInputWidget.getCard() == null) && (AppManager.getInstance().creditDebitCard == null)) {
            // User did not specify a card...
            // Check if user has a card available...
            if (AppManager.getInstance().stripeCustomer != null) {
                // User has stripe customer object available...
                // Declare variables for loop...
                String stripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source"), stripeSourceBrand = null, stripeSourceLast4 = null;

                // Sources object exists?...
                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) {
                    // Sources object exists...
                    // Data array exists?...
                    if (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                        // Data array exists...
                        JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                        // Loop through source objects...
                        for (int sourceIndex = 0; sourceIndex < jsonSources.length(); sourceIndex++) {
                            // Get current source object...
                            JSONObject currentSource = jsonSources.optJSONObject(sourceIndex);

                            // Get brand and last_4 data...
                            stripeSourceBrand = currentSource.optString("brand");
                            // Brand and last4 are overwritten on every pass, and the loop stops at
                            // the entry whose id equals default_source, so that entry's card is
                            // the one shown. With no match, the last entry's values remain.
                            // optString returns "" rather than null for a missing key, so brand
                            // and last4 are still null below only when the data array is empty,
                            // and then the button stays disabled.
                            stripeSourceLast4 = currentSource.optString("last4");

                            // Default source?...
                            if ((currentSource.optString("id") != null) && currentSource.optString("id").equals(stripeDefaultSource))
                                break;
                        }

                        // Card details information was returned?...
                        if ((stripeSourceBrand != null) && (stripeSourceLast4 != null)) {
                            // Card details were returned from Stripe...
                            // Construct the card name string for use in view label...
                            creditCardName = stripeSourceBrand + " (**** " + stripeSourceLast4 + ")";

                            // Saved Stripe card is available...
                            registerButtonEnabled = true;

                            // Set background image for button...
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                                registerButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                            else
                                registerButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

                            // Button Color set?...
                            if (!sActionButtonColor.isEmpty()) {
                                // Button Color set...
                                // Is it an RGB color?...
                                if (sActionButtonColor.indexOf("rgb") >= 0) {
                                    // Is an RGB color...
                                    // Get the color...
                                    int buttonColor = AppManager.getInstance().getColorWithRGB(sActionButtonColor);

                                    // Create gradient drawable for background of button...
                                    GradientDrawable backgroundDrawable = new GradientDrawable();
                                    // Only a color string containing "rgb" replaces the enabled
                                    // drawable, with a flat rectangle in that color and 8 dp
                                    // corners converted to pixels. Any other non-empty value, or
                                    // an empty one, leaves the drawable resource in place.
                                    backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                                    backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                                    backgroundDrawable.setColor(buttonColor);

                                    // Set button drawable background...
                                    registerButtonBackground = backgroundDrawable;
                                }
                            }

                            // Set the color of the payment method text...
                            paymentMethodTextColor = Color.rgb(255, 255, 255);
                        }
                    }
                }
            }
        } else {
            // User specified a new card...

            // Get the card name string for use in view label...
            creditCardName = (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")" : AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";

            // Entered Stripe card is valid...
            registerButtonEnabled = true;

            // Set background image for button...
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                registerButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            else
                registerButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Button Color set?...
            if (!sActionButtonColor.isEmpty()) {
                // Button Color set...
                // Is it an RGB color?...
                if (sActionButtonColor.indexOf("rgb") >= 0) {
                    // Is an RGB color...
                    // Get the color...
                    int buttonColor = AppManager.getInstance().getColorWithRGB(sActionButtonColor);

                    // Create gradient drawable for background of button...
                    GradientDrawable backgroundDrawable = new GradientDrawable();
                    // The color override here follows the same rule as in the saved-card branch,
                    // so the two must change together.
                    backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                    backgroundDrawable.setColor(buttonColor);

                    // Set button drawable background...
                    registerButtonBackground = backgroundDrawable;
                }
            }

            // Set the color of the payment method text...
            paymentMethodTextColor = Color.rgb(255, 255, 255);
        }

        // Set the card name TextView text and color...
        cardName.setText(creditCardName);
        // The label is yellow while it reads "Please select a card" and white once it names a
        // card.
        cardName.setTextColor(paymentMethodTextColor);

        // Set value...
        String sCouponCode = (this.couponCodeValue == null) ? "Enter to save" : this.couponCodeValue;
        // A null code means none has passed server validation. The "Enter to save" prompt is then
        // shown in yellow, and a validated code is shown in white.
        int couponCodeTextColor = (this.couponCodeValue == null) ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);
        this.couponCode.setText(sCouponCode);
        this.couponCode.setTextColor(couponCodeTextColor);

        // Set value...
        String sReferralCode = (this.referralCodeValue == null) ? "Enter to save" : this.referralCodeValue;
        int referralCodeTextColor = (this.referralCodeValue == null) ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);
        this.referralCode.setText(sReferralCode);
        this.referralCode.setTextColor(referralCodeTextColor);

        // Set the Register button text, active state, and background...
        registerButton.setText("Register");
        // refreshView() is called on every return to idle. It replaces "Processing..." with
        // "Register" and enables the button only when a card was found above.
        registerButton.setEnabled(registerButtonEnabled);
        registerButton.setBackground(registerButtonBackground);
    }

    // Enter Referral Code button Pressed...
    private void enterReferralCodeButtonPressed() {
        // Log event...
        Log.i("INFO", "Enter Referral Code Pressed");

        // Play sound effect as feedback to user...
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Create AlertDialog...
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Display custom dialog layout instead...
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);
        // The dialog uses a custom layout inflated without a parent, so its own buttons stand in
        // for the stock ones and each must dismiss the dialog itself.
        alertDialog.setView(dialogView);

        // Cancel button ...
        Button cancelButton = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Log event...
                Log.i("INFO", "Pressed Cancel");

                // Play sound effect as feedback to user...
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Close the Alert Dialog...
                alertDialog.dismiss();
            }
        });

        // Done button...
        Button doneButton = (Button) dialogView.findViewById(R.id.button_referral_code_done);
        // The dialog closes before the check runs. An entry that is empty after trim shows a
        // separate "Oops!" alert, and the dialog must be reopened. A non-empty entry is stored
        // only once the server accepts it.
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Get reference to referral code edittext...
                EditText referralCode = (EditText) dialogView.findViewById(R.id.input_referral_code);

                // Get referral code...
                final String sReferralCode = referralCode.getText().toString().trim();

                // Log event...
                Log.i("INFO", "Pressed Done... Referral Code [" + sReferralCode + "]");

                // Play sound effect as feedback to user...
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Close the Alert Dialog...
                alertDialog.dismiss();

                // Missing referral code?...
                if (sReferralCode.isEmpty())
                    // Referral code is missing...
                    // Display missing referral code alert...
                    displayMissingReferralCodeAlert();
                else
                    // Referral code is present...
                    // Validate referral code...
                    validateReferralCode(sReferralCode);
            }
        });

        // Display the Alert Dialog...
        alertDialog.show();
    }

    // Display Missing Referral Code error alert...
    private void displayMissingReferralCodeAlert() {
        // Log event...
        Log.i("INFO", "Display Missing Referral Code Alert");

        // Create alert dialog...
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Set attributes...
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");

        // Set OK button...
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss dialog...
                dialog.dismiss();
            }
        });

        // Show the alert dialog...
        alertDialog.show();
    }

    // Display Referral Code error alert...
    private void displayReferralCodeErrorAlert(String message) {
        // Log event...
        Log.i("INFO", "Display Referral Code Error Alert [" + message + "]");

        // Create alert dialog...
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Set attributes...
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);

        // Set OK button...
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss dialog...
                dialog.dismiss();
            }
        });

        // Show the alert dialog...
        alertDialog.show();
    }

    // Enter Coupon Code button Pressed...
    private void enterCouponCodeButtonPressed() {
        // Log event...
        Log.i("INFO", "Enter Coupon Code Pressed");

        // Play sound effect as feedback to user...
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Create AlertDialog...
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Display custom dialog layout instead...
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon_code, null);
        // The coupon dialog follows the referral dialog's rules with its own layout and ids.
        alertDialog.setView(dialogView);

        // Cancel button ...
        Button cancelButton = (Button) dialogView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Log event...
                Log.i("INFO", "Pressed Cancel");

                // Play sound effect as feedback to user...
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Close the Alert Dialog...
                alertDialog.dismiss();
            }
        });

        // Done button...
        Button doneButton = (Button) dialogView.findViewById(R.id.button_coupon_code_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Get reference to coupon code edittext...
                EditText couponCode = (EditText) dialogView.findViewById(R.id.input_coupon_code);

                // Get coupon code...
                final String sCouponCode = couponCode.getText().toString().trim();

                // Log event...
                Log.i("INFO", "Pressed Done... Coupon Code [" + sCouponCode + "]");

                // Play sound effect as feedback to user...
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Close the Alert Dialog...
                alertDialog.dismiss();

                // Missing coupon code?...
                if (sCouponCode.isEmpty())
                    // Coupon code is missing...
                    // Display missing coupon code alert...
                    displayMissingCouponCodeAlert();
                else
                    // Coupon code is present...
                    // Validate coupon code...
                    validateCouponCode(sCouponCode);
            }
        });

        // Display the Alert Dialog...
        alertDialog.show();
    }

    // Display Missing Coupon Code error alert...
    private void displayMissingCouponCodeAlert() {
        // Log event...
        Log.i("INFO", "Display Missing Coupon Code Alert");

        // Create alert dialog...
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Set attributes...
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");

        // Set OK button...
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss dialog...
                dialog.dismiss();
            }
        });

        // Show the alert dialog...
        alertDialog.show();
    }

    // Display Coupon Code error alert...
    private void displayCouponCodeErrorAlert(String message) {
        // Log event...
        Log.i("INFO", "Display Coupon Code Error Alert [" + message + "]");

        // Create alert dialog...
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Set attributes...
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);

        // Set OK button...
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss dialog...
                dialog.dismiss();
            }
        });

        // Show the alert dialog...
        alertDialog.show();
    }

    // Toggle the visibility status of the Stripe Card Input Container...
    private void toggleStripeCardInputContainer() {
        // Work Variables...
        int newVisibilityStatus = View.GONE;

        // Get current visibility status...
        int currentVisibilityStatus = stripeCardInputWidgetContainer.getVisibility();

        // Was the container hidden prior to this event?...
        if (currentVisibilityStatus == View.GONE)
            // Container is hidden prior to this event...
            newVisibilityStatus = View.VISIBLE;

        // Change the visibility status of the container...
        stripeCardInputWidgetContainer.setVisibility(newVisibilityStatus);

        // Refresh view so it knows what state - buttons are in...
        refreshView();
    }

    // Update the Stripe Card Input Complete button...
    private void updateStripeCardInputCompleteButton() {
        // Work Variables...
        String buttonText;
        int buttonTextColor;

        // Did the user select a valid card?...
        if (stripeCardInputWidget.getCard() != null) {
            // User selected a valid card...
            buttonText = "Save Card";
            // getCard() yields a card only when the widget's fields pass its checks, so red "Save
            // Card" appears only for a complete card. Otherwise the same button reads "Cancel" in
            // grey.
            buttonTextColor = Color.rgb(170, 0, 0);
        } else {
            // User did not select a valid card...
            buttonText = "Cancel";
            buttonTextColor = Color.rgb(150, 150, 150);
        }

        // Update the Stripe Card Input Complete button...
        this.stripeCardInputCompleteButton.setText(buttonText);
        this.stripeCardInputCompleteButton.setTextColor(buttonTextColor);
    }


    // Display Charge Processing Error...
    private void displayChargeProcessingError(String message) {
        // Log event...
        Log.i("INFO", "Display Charge Processing Error... Message [" + message + "]");
        if (context == null) {
            return;
        }

        // Create alert dialog...
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Set attributes...
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);

        // Set OK button...
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss dialog...
                dialog.dismiss();
            }
        });

        // Show the alert dialog...
        alertDialog.show();
    }

    // Process Successful Payment...
    private void processSuccessfulPayment() {
        // Log event...
        Log.i("INFO", "Process Successful Payment...");

        // Update Register button...
        registerButton.setText("Payment Successful");

        // Generate an order identifier for reference...
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        // Get objects from the arguments bundle...
        @SuppressWarnings("unchecked") HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The plan id is read again from the arguments rather than passed in, so the arguments
        // must still hold the map when the subscribe response arrives.
        String sPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");

        // Save subscription order details...
        this.saveSubscriptionOrderDetails(orderReferenceId, sPlanId);

        // Save vehicle plan...
        this.saveVehiclePlan();

        // Coupon code present?...
        if (this.couponCodeValue != null)
            // Coupon code present...
            // Process coupon code...
            processCouponCode(this.couponCodeValue, "N");

        // Referral code present?...
        if (this.referralCodeValue != null)
            // Referral code present...
            // Process referral code...
            processReferralCode(this.referralCodeValue);

        // Create object to save One Signal tag...
        try {
            // Active Subscription Tag...
            JSONObject oneSignalTagsJson = new JSONObject();
            // The tag marks the device as subscribed. A JSONException here is only logged and does
            // not stop the rest of the success handling.
            oneSignalTagsJson.put("activeSubscription", "Y");

            // Set OneSignal tags...
            OneSignal.sendTags(oneSignalTagsJson);
        } catch (JSONException exception) {
            // Log event...
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }

        // Update equivalent values in SharedPreferences object...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // The same flag is mirrored in SharedPreferences. commit() writes synchronously, so the
        // value is stored before the dialog is shown.
        sharedPreferencesEditor.putString("com.valvazo.Autowash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        sharedPreferencesEditor.commit();

        // Display success message...
        String planName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_NAME");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Registration Complete!");
        // For the order id, a random UUID such as 3f2a9c1e-5b7d-... loses only its first hyphen,
        // which sits at index 8. Its first 10 characters are then all hex, 3f2a9c1e5b, which are
        // upper-cased to 3F2A9C1E5B. The same value is shown here and sent by
        // saveSubscriptionOrderDetails.
        String alertDialogMessage = "Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + planName + ". Your order ID is " + orderReferenceId + ".";
        alertDialog.setMessage(alertDialogMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            // The next screen is shown only after the user dismisses the success dialog. The
            // summary screen receives no parameters map.
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss dialog...
                dialog.dismiss();

                // Display next fragment...
                displayNextView();
            }
        });
        alertDialog.show();
    }

    /**
     * Display next fragment...
     */
    public void displayNextView() {
        // Log event...
        Log.i("INFO", "Display Next View...");

        // Move on to next fragment...
        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Validate referral code...
     *
     * @param referralCode string
     */
    private void validateReferralCode(final String referralCode) {
        // Log event...
        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

        // Get Email Address from shared preferences...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing email falls back to "" and is still sent as an empty parameter. Uri.encode
        // escapes both values for the query string.
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Web Service call constraints...
        String webServiceCallUrl = "https://www.carwash-services.example/ws/mobile/validatereferralcode.php?appid=YOUR_APP_ID&email=" + Uri.encode(sEmailAddress) + "&referralcode=" + Uri.encode(referralCode);

        // Web Service call - SUCCESS Handler...
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            // The response must carry a boolean "error". If it is missing or not a boolean,
            // getBoolean throws and the generic alert is shown. "errorMessage" is required when
            // error is true. The code is kept only when error is false.
            public void onResponse(JSONObject response) {
                // Log event...
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                // Parse JSON response...
                try {
                    // Extract data from response...
                    boolean error = response.getBoolean("error");

                    if (error) {
                        // There was an error...
                        String errorMessage = response.getString("errorMessage");

                        // Display referral error...
                        displayReferralCodeErrorAlert(errorMessage);
                    } else {
                        // No error...
                        // Set the referral code value...
                        referralCodeValue = referralCode;

                        // Update the view so it knows what state - labels are in...
                        refreshView();
                    }
                } catch (JSONException exception) {
                    // Log error...
                    Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");

                    // Display Web Services error...
                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        // Web Service call - ERROR Handler...
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Log event...
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");

                // Display Web Services error...
                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // Get Web Service call objects...
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceCallUrl, null, successListener, errorListener);

        // Invoke Web Service call...
        jsonObjectRequest.setShouldCache(false);
        // setShouldCache(false) sends every validation to the server instead of reusing an earlier
        // answer. No retry policy is set here, so the queue's default applies, unlike the
        // payment-related calls below.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log event...
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceCallUrl + "]");
    }

    // Validate coupon code...
    private void validateCouponCode(final String couponCode) {
        // Log event...
        Log.i("INFO", "Validate Coupon Code [" + couponCode + "]");

        // Get Email Address from shared preferences...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Web Service call constraints...
        String webServiceCallUrl = "https://www.carwash-services.example/ws/mobile/validatecouponcode.php?appid=YOUR_APP_ID&email=" + Uri.encode(sEmailAddress) + "&couponcode=" + Uri.encode(couponCode);

        // Web Service call - SUCCESS Handler...
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            // This follows the same contract as the referral check: a boolean "error", plus
            // "errorMessage" when it is true. The coupon is stored only on success.
            public void onResponse(JSONObject response) {
                // Log event...
                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

                // Parse JSON response...
                try {
                    // Extract data from response...
                    boolean error = response.getBoolean("error");

                    if (error) {
                        // There was an error...
                        String errorMessage = response.getString("errorMessage");

                        // Display coupon error...
                        displayCouponCodeErrorAlert(errorMessage);
                    } else {
                        // No error...
                        // Set the coupon code value...
                        couponCodeValue = couponCode;

                        // Update the view so it knows what state - labels are in...
                        refreshView();
                    }
                } catch (JSONException exception) {
                    // Log error...
                    Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");

                    // Display Web Services error...
                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        // Web Service call - ERROR Handler...
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Log event...
                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");

                // Display Web Services error...
                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // Get Web Service call objects...
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceCallUrl, null, successListener, errorListener);

        // Invoke Web Service call...
        jsonObjectRequest.setShouldCache(false);
        // Caching and retry behave the same as for the referral check.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log event...
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceCallUrl + "]");
    }

    // Subscribe Customer via REST API Call...
    private void subscribeCustomer(final String stripeTokenId, final String subscriptionPlanId) {
        // Log event...
        Log.i("INFO", "Subscribe Customer... Token ID [" + stripeTokenId + "], Subscription Plan ID [" + subscriptionPlanId + "]");

        // Get Email Address and Location ID from shared preferences...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        // The location id also falls back to "" when it has never been stored, and it is sent that
        // way.
        String sLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Web Service call constraints...
        String webServiceCallUrl = "https://www.carwash-services.example/ws/mobile/stripesubscribecustomer.php";
        // A non-null JSONObject body makes JsonObjectRequest send a POST with these fields as
        // JSON. The validate and process calls pass a null body and go out as GET with query
        // parameters. The "source" field carries either a fresh token id or a saved source id,
        // depending on the path taken on register.
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", sEmailAddress);
        postParameters.put("source", stripeTokenId);
        postParameters.put("planid", subscriptionPlanId);
        postParameters.put("locationid", sLocationId);

        // Web Service call - SUCCESS Handler...
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            // Only error=false leads to processSuccessfulPayment(). An error flag, a body without
            // a boolean "error", or a transport failure all end in an alert plus refreshView(),
            // which re-enables Register.
            public void onResponse(JSONObject jsonObj) {
                // Log event...
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + jsonObj.toString() + "]");

                // Parse JSON response...
                try {
                    // Extract data from response...
                    boolean error = jsonObj.getBoolean("error");

                    if (error) {
                        // There was an error...
                        String errorMessage = jsonObj.getString("errorMessage");

                        // Notify user that an error occurred when trying to process their payment...
                        displayChargeProcessingError(errorMessage);

                        // Refresh view so it knows what state - buttons are in...
                        refreshView();
                    } else
                        // Process successful payment...
                        processSuccessfulPayment();
                } catch (JSONException exception) {
                    // Log event...
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + exception.getMessage() + "]");

                    // Notify user that an error occurred when trying to process their payment...
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                    // Refresh view so it knows what state - buttons are in...
                    refreshView();
                }
            }
        };

        // Web Service call - ERROR Handler...
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // No network response is available for errors such as timeouts or lost connections...
                String statusCode = (error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "";
                // new String(byte[]) decodes the body with the platform default charset.
                String rawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "";

                // Log event...
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

                // Notify user that an error occurred when trying to process their payment...
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                // Refresh view so it knows what state - buttons are in...
                refreshView();
            }
        };

        // Get Web Service call objects...
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceCallUrl, new JSONObject(postParameters), successListener, errorListener);

        // Invoke Web Service call...
        jsonObjectRequest.setShouldCache(false);
        // An initial timeout of 0 and a retry count of -1 mean the queue never re-sends this
        // request. A slow or timed-out subscribe call is therefore not repeated, and the server
        // gets at most one subscribe per tap. With the URL-connection stack, a timeout of 0 means
        // no time limit.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log event...
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceCallUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    // Process Coupon Code...
    private void processCouponCode(final String couponCode, String processed) {
        // Log event...
        Log.i("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + processed + "]");

        // Get Location ID and Email Address from shared preferences...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Web Service call constraints...
        String webServiceCallUrl = "https://www.carwash-services.example/ws/mobile/processcouponcode.php?appid=YOUR_APP_ID&locationid=" + Uri.encode(sLocationId) + "&email=" + Uri.encode(sEmailAddress) + "&couponcode=" + Uri.encode(couponCode) + "&processed=" + processed;

        // Web Service call - SUCCESS Handler...
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            // Coupon and referral redemption, order details and the vehicle plan are sent without
            // waiting. Their responses and errors are only logged and never change the screen.
            public void onResponse(JSONObject response) {
                // Log event...
                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");
            }
        };

        // Web Service call - ERROR Handler...
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Log event...
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Get Web Service call objects...
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceCallUrl, null, successListener, errorListener);

        // Invoke Web Service call...
        jsonObjectRequest.setShouldCache(false);
        // This uses the same zero-timeout, no-retry policy as the subscribe call, so the queue
        // sends each redemption at most once.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log event...
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceCallUrl + "]");
    }

    // Process Referral Code...
    private void processReferralCode(final String referralCode) {
        // Log event...
        Log.i("INFO", "Process Referral Code [" + referralCode + "]");

        // Get Location ID and Email Address from shared preferences...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Web Service call constraints...
        String webServiceCallUrl = "https://www.carwash-services.example/ws/mobile/processreferralcode.php?appid=YOUR_APP_ID&locationid=" + Uri.encode(sLocationId) + "&email=" + Uri.encode(sEmailAddress) + "&referralcode=" + Uri.encode(referralCode);

        // Web Service call - SUCCESS Handler...
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                // Log event...
                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");
            }
        };

        // Web Service call - ERROR Handler...
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Log event...
                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Get Web Service call objects...
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceCallUrl, null, successListener, errorListener);

        // Invoke Web Service call...
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log event...
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceCallUrl + "]");
    }

    // Save Subscription Order Details...
    private void saveSubscriptionOrderDetails(String orderReferenceId, String subscriptionPlanId) {
        // Log event...
        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + orderReferenceId + "], Subscription Plan ID [" + subscriptionPlanId + "]");

        // Get Email Address and Location ID from shared preferences...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Web Service call constraints...
        String webServiceCallUrl = "https://www.carwash-services.example/ws/mobile/savesubscriptiondetails.php";
        Map<String, String> postParameters = new HashMap<>();
        @SuppressWarnings("unchecked") HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The discount comes from KEY_DISCOUNTED_PLANS in the arguments and is sent as read. get()
        // returns null when the entry is absent.
        String sDiscountPlan = parametersMap.get("com.valvazo.Autowash.KEY_DISCOUNTED_PLANS");
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", sEmailAddress);
        postParameters.put("orderid", orderReferenceId);
        postParameters.put("planid", subscriptionPlanId);
        postParameters.put("locationid", sLocationId);
        postParameters.put("discount", sDiscountPlan);

        // Web Service call - SUCCESS Handler...
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                // Log event...
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");

                ((BaseActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");
            }
        };

        // Web Service call - ERROR Handler...
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Log event...
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Get Web Service call objects...
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceCallUrl, new JSONObject(postParameters), successListener, errorListener);

        // Invoke Web Service call...
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log event...
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceCallUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    // Save Vehicle Plan...
    private void saveVehiclePlan() {
        // Log event...
        Log.i("INFO", "Save Vehicle Plan");

        // Get Email Address from shared preferences...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Web Service call constraints...
        String webServiceCallUrl = "https://www.carwash-services.example/ws/mobile/savevehicleplan.php";
        Map<String, String> postParameters = new HashMap<>();
        @SuppressWarnings("unchecked") HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // These use the same keys as onViewCreated, and the values are sent as read, with no
        // trimming.
        String sVehicleMake = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_MAKE"), sVehicleModel = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_MODEL"), sVehicleColor = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_COLOR"), sPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID"), sPlanName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_NAME"), sLicensePlateNumber = parametersMap.get("com.valvazo.Autowash.KEY_LICENSE_PLATE_NUMBER"), sDiscountPlan = parametersMap.get("com.valvazo.Autowash.KEY_DISCOUNTED_PLANS");
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", sEmailAddress);
        postParameters.put("make", sVehicleMake);
        postParameters.put("model", sVehicleModel);
        postParameters.put("color", sVehicleColor);
        postParameters.put("plate", sLicensePlateNumber);
        postParameters.put("planid", sPlanId);
        postParameters.put("planname", sPlanName);
        postParameters.put("discount", sDiscountPlan);

        // Web Service call - SUCCESS Handler...
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                // Log event...
                Log.i("INFO", "Web Service Response (Save Vehicle Plan) = [" + response.toString() + "]");
            }
        };

        // Web Service call - ERROR Handler...
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Log event...
                Log.i("INFO", "Error in Web Service Response (Save Vehicle Plan)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Get Web Service call objects...
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceCallUrl, new JSONObject(postParameters), successListener, errorListener);

        // Invoke Web Service call...
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log event...
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceCallUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
