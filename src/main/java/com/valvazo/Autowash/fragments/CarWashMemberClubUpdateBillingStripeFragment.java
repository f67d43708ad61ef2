/*
 * Shows the chosen membership plan and vehicle, lets the user pick a payment card, and submits a
 * subscription change to a web service. onViewCreated reads the plan and vehicle values from the
 * fragment arguments and wires the views. refreshView then works out the card label and whether
 * Register is enabled from three sources, in order: the card input widget, a card held in
 * AppManager, and the customer record kept in AppManager. Register either tokenizes a new card
 * through Stripe or reuses a source from that record, then calls subscribeCustomerUpdate. A
 * successful reply runs processSuccessfulPayment, which fires two follow-up requests, tags the
 * user, and moves on to the summary screen.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

public class CarWashMemberClubUpdateBillingStripeFragment extends Fragment {

    /**
     * View references are assigned in onViewCreated and read by refreshView,
     * toggleStripeCardInputContainer and the click handlers, so none of those may run before the
     * view has been created.
     */
    Button registerButton;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    FrameLayout frameLayout;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;
    /**
     * Set on attach and cleared on detach. Both dialog methods return early when it is null, so a
     * reply that arrives after the fragment has been detached shows nothing.
     */
    Context context;

    /**
     * Created in each onStart and unregistered in the matching onStop. Each start therefore
     * registers a new instance, and the field always holds the one that is currently registered.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * On newer platforms the framework's onAttach(Context) also calls onAttach(Activity) when the
     * host is an activity, so both overloads may run. They store the same object, so the repeat
     * does no harm.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment " +
                "onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * This is the only attach callback delivered on older platforms, so it must store the context
     * too.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment " +
                "onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Both attach overloads share this method, so the field is assigned in one place.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_update_billing_stripe,
                container, false);
    }

    /**
     * Reads every display value once from the arguments and captures them as final locals for the
     * listeners below. The plan ID captured here is the one sent when Register is pressed.
     */
    @Override
    public void onViewCreated(View mainView, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onViewCreated...");

        // The arguments must carry a HashMap under BUNDLE_PARAMETERS_MAP. If the bundle or the map
        // is missing, the get calls below throw a NullPointerException.
        Bundle bundle = getArguments();
        final HashMap<String, String> parametersMap =
                (HashMap<String, String>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sVehicleMake = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_MAKE");
        final String sVehicleModel =
                parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_MODEL");
        final String sVehicleColor =
                parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_COLOR");
        final String sLicensePlateNumber =
                parametersMap.get("com.valvazo.Autowash.KEY_LICENSE_PLATE_NUMBER");
        final String sPlanName =
                parametersMap.get("com.valvazo.Autowash.KEY_UPDATED_PLAN_NAME");
        final String sPlanMonthlyPrice =
                parametersMap.get("com.valvazo.Autowash.KEY_UPDATED_PLAN_MONTHLY_PRICE");
        final String sPlanId =
                parametersMap.get("com.valvazo.Autowash.KEY_UPDATED_PLAN_ID");

        ImageView backButton = (ImageView)
                mainView.findViewById(R.id.img_car_wash_member_club_update_billing_back_button);
        // Hands the same parametersMap back to the plan screen, so the vehicle and plan values
        // survive going back.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(0);
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubUpdatePlan",
                        "",
                        false,
                        parametersMap);
            }
        });

        TextView vehicleDescription = (TextView)
                mainView.findViewById(R.id.text_car_wash_membership_vehicle_description);
        // The plate is appended only when it is non-empty; for example, Make Model Red with plate
        // ABC123 shows as "Make Model Red (ABC123)". A null plate would throw here, so the map
        // must hold at least an empty string.
        vehicleDescription.setText(sLicensePlateNumber.isEmpty() ?
                sVehicleMake + " " + sVehicleModel + " " + sVehicleColor :
                sVehicleMake + " " + sVehicleModel + " " + sVehicleColor +
                        " (" + sLicensePlateNumber + ")");

        TextView planName = (TextView)
                mainView.findViewById(R.id.text_car_wash_membership_plan_name);
        planName.setText(sPlanName);

        // appContent must contain an "app" object, because optJSONObject returns null when it is
        // absent and the call chained onto it would then throw. A missing currencySymbol yields an
        // empty string.
        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString(
                "currencySymbol");
        TextView planMonthlyPrice = (TextView)
                mainView.findViewById(R.id.text_car_wash_membership_plan_amount);
        // Every ".00" is removed, so "19.00" with "$" shows "$19 Per Month" and "19.50" shows
        // "$19.50 Per Month".
        planMonthlyPrice.setText(sCurrencySymbol + "" +
                sPlanMonthlyPrice.replace(".00", "") + " Per Month");

        cardName = (TextView)
                mainView.findViewById(R.id.text_car_wash_membership_payment_method);
        // Tapping either the card label or the icon next to it shows or hides the same card entry
        // panel.
        cardName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(0);
                toggleStripeCardInputContainer();
            }
        });

        selectPaymentMethodButton = (ImageView)
                mainView.findViewById(R.id.img_select_payment_method);
        // The icon is tinted white whatever colours the drawable itself has.
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(0);
                toggleStripeCardInputContainer();
            }
        });

        stripeCardInputWidgetContainer = (RelativeLayout)
                mainView.findViewById(R.id.stripe_card_input_widget_container);
        // The card entry panel starts hidden; only the two toggles and the Done button change it.
        stripeCardInputWidgetContainer.setVisibility(View.GONE);

        stripeCardInputWidget = (CardInputWidget)
                mainView.findViewById(R.id.card_input_widget);
        // Every focus change or completed field relabels the Done button, so its text follows
        // whether the widget currently holds a usable card.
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

        stripeCardInputCompleteButton = (TextView)
                mainView.findViewById(R.id.text_stripe_card_widget_done);
        // Done always closes the panel. Tapping it with no valid card just cancels, because
        // refreshView then falls back to the stored card or the customer record.
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed DONE for Payment Method");
                InputMethodManager inputMethodManager =
                        (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Both checks are needed because hideSoftInputFromWindow needs the token of the
                // view that has focus, and there may be none.
                if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                            .getWindowToken(), 0);
                }
                stripeCardInputWidgetContainer.setVisibility(View.GONE);
                // A card already held in AppManager is never replaced here. Only the first
                // completed card is stored, although a card still in the widget keeps taking
                // precedence wherever the widget is checked first.
                if (stripeCardInputWidget.getCard() != null &&
                        AppManager.getInstance().creditDebitCard == null) {
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }
                refreshView();
            }
        });
        // Sets the first label, which reads Cancel because the widget starts empty.
        updateStripeCardInputCompleteButton();

        registerButton = (Button)
                mainView.findViewById(R.id.button_car_wash_member_club_register);
        // The button is disabled with "Processing..." before any work starts. Each error path
        // re-enables it through refreshView, and the success path replaces the text.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed REGISTER");
                view.playSoundEffect(0);
                registerButton.setText("Processing...");
                registerButton.setEnabled(false);

                // Create Stripe Card Object and get a Token ID

                if (stripeCardInputWidget.getCard() == null &&
                        AppManager.getInstance().creditDebitCard == null) {
                    // Process Payment for Existing Credit Debit Card (Token) from Stripe
                    if (AppManager.getInstance().stripeCustomer != null) {
                        // This branch runs only when neither the widget nor AppManager holds a new
                        // card, so the subscription reuses a source already on the customer
                        // record.
                        String stripeDefaultSource =
                                AppManager.getInstance().stripeCustomer.optString("default_source");
                        // A customer with no default_source falls back to the sources list. The
                        // loop keeps overwriting the value, so it ends with the ID of the last
                        // entry; with sources A and B, "B" is sent.
                        if (stripeDefaultSource.isEmpty() &&
                                AppManager.getInstance().stripeCustomer.
                                        optJSONObject("sources") != null &&
                                AppManager.getInstance().stripeCustomer.
                                        optJSONObject("sources").optJSONArray("data") != null) {
                            JSONArray jsonSources =
                                    AppManager.getInstance().stripeCustomer.
                                            optJSONObject("sources").optJSONArray("data");
                            for (int sourceIndex = 0; sourceIndex < jsonSources.length();
                                 sourceIndex++) {
                                JSONObject jsonSource = jsonSources.optJSONObject(sourceIndex);
                                stripeDefaultSource = jsonSource.optString("id");
                            }
                        }
                        // The same web call serves both branches. Here the value sent as the
                        // source is an existing source ID rather than a new token.
                        subscribeCustomerUpdate(stripeDefaultSource, sPlanId);
                    }
                } else {
                    // Process Payment for New Credit Debit Card (Token) from User's Current Input
                    try {
                        // Built from the context stored at attach. If the fragment has already
                        // been detached, this throws and the catch below takes over.
                        Stripe stripe = new Stripe(context,
                                AppManager.getInstance().getStripePublishableKey());
                        // The widget card comes before the card held in AppManager, so a card
                        // typed in after an earlier Done is the one charged.
                        stripe.createToken(
                                stripeCardInputWidget.getCard() != null ?
                                        stripeCardInputWidget.getCard() :
                                        AppManager.getInstance().creditDebitCard,
                                new TokenCallback() {
                                    // The token is handed to the subscription call, which
                                    // re-enables the button only on failure.
                                    public void onSuccess(Token token) {
                                        String tokenId = token.getId();
                                        Log.i("INFO", "Got Stripe Token (REGISTER Button)...");
                                        subscribeCustomerUpdate(tokenId, sPlanId);
                                    }
                                    // Tokenization failures show Stripe's own message inside the
                                    // fixed text, then refreshView restores the Register button.
                                    public void onError(Exception error) {
                                        displayChargeProcessingError("The following error occurred " +
                                                "when processing your payment: " +
                                                error.getLocalizedMessage() + ". Please try " +
                                                "again or contact support if the error continues.");
                                        refreshView();
                                    }
                                });
                    } catch (Exception exception) {
                        // Catches failures raised synchronously while building the Stripe client
                        // or starting tokenization, and shows the same kind of error as the web
                        // failures.
                        displayChargeProcessingError("An unexpected error occurred when " +
                                "processing your payment request. Please try again or " +
                                "contact support if the error continues.");
                        refreshView();
                    }
                }
            }
        });

        // Sets the first card label and Register state from whatever AppManager already holds
        // before the customer record is reloaded.
        refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStart...");
        super.onStart();
        // Listens for the customer-loaded broadcast so the card label updates once the record
        // arrives.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        broadcastReceiver = new CarWashMemberClubUpdateBillingStripeFragmentReceiver(this);
        // The receiver is registered before stripeGetCustomer is called, so a broadcast sent as
        // soon as the record is loaded cannot be missed.
        this.getActivity().registerReceiver(broadcastReceiver, intentFilter);
        ((BaseActivity) this.getActivity()).stripeGetCustomer();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStop...");
        super.onStop();
        // Pairs with the registration in onStart; without it, a receiver holding this fragment
        // would stay registered after the fragment stopped.
        this.getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onDetach...");
        super.onDetach();
        // Clearing the context makes later dialog calls return early instead of building a dialog
        // on a detached host.
        context = null;
    }

    /**
     * Recomputes the card label, its colour and the Register state from scratch on each call,
     * starting from a disabled default, so the method can run repeatedly from any callback. It
     * also resets the button text, which clears "Processing..." after a failure.
     */
    @TargetApi(21)
    private void refreshView() {
        Log.i("", "Refresh View...");

        // A missing "styles" object makes this chain throw, so appContent must contain one.
        String sActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").
                optString("carWashMembershipActionButtonColor");

        String creditCardName = "Please select a card";
        boolean registerButtonEnabled = false;
        // The overload that takes a theme exists only from API 21, hence the version check on
        // every drawable lookup in this method.
        Drawable registerButtonBackground = Build.VERSION.SDK_INT < 21 ?
                AppManager.getInstance().getResources().getDrawable(
                        R.drawable.button_process_payment_disabled) :
                AppManager.getInstance().getResources().getDrawable(
                        R.drawable.button_process_payment_disabled, null);
        // Yellow marks that no card is selected; the branches below switch it to white once a card
        // is known.
        int paymentMethodTextColor = Color.rgb(255, 255, 0);
        // Uses the same priority as the Register handler (widget card, then stored card, then
        // customer record), so the label names the card that Register would use.
        if (stripeCardInputWidget.getCard() == null &&
                AppManager.getInstance().creditDebitCard == null) {
            // Check the Stripe Customer for an Existing Credit Debit Card (Token)
            if (AppManager.getInstance().stripeCustomer != null) {
                String stripeDefaultSource =
                        AppManager.getInstance().stripeCustomer.optString("default_source");
                String cardBrand = null;
                String cardLast4 = null;
                // Unlike the Register handler, this reads the sources list even when
                // default_source is set, because brand and last4 come only from the list entries.
                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") !=
                        null && AppManager.getInstance().stripeCustomer.
                        optJSONObject("sources").optJSONArray("data") != null) {
                    JSONArray jsonSources =
                            AppManager.getInstance().stripeCustomer.
                                    optJSONObject("sources").optJSONArray("data");
                    // The loop stops at the entry whose ID equals default_source. If none matches,
                    // brand and last4 are left from the last entry, so that card is shown; for
                    // example, with sources A and B and no default, B is named.
                    for (int sourceIndex = 0; sourceIndex < jsonSources.length();
                         sourceIndex++) {
                        JSONObject jsonSource = jsonSources.optJSONObject(sourceIndex);
                        cardBrand = jsonSource.optString("brand");
                        cardLast4 = jsonSource.optString("last4");
                        if (jsonSource.optString("id") != null &&
                                jsonSource.optString("id").equals(stripeDefaultSource)) {
                            break;
                        }
                    }
                    // optString returns an empty string rather than null, so these are null only
                    // when the list was empty. An empty list leaves the disabled defaults in
                    // place.
                    if (cardBrand != null && cardLast4 != null) {
                        creditCardName = cardBrand + " (**** " + cardLast4 + ")";
                        registerButtonEnabled = true;
                        registerButtonBackground = Build.VERSION.SDK_INT < 21 ?
                                AppManager.getInstance().getResources().getDrawable(
                                        R.drawable.button_process_payment_enabled) :
                                AppManager.getInstance().getResources().getDrawable(
                                        R.drawable.button_process_payment_enabled, null);
                        // A configured colour is used only when the string contains "rgb". It then
                        // replaces the enabled drawable with a rectangle of that colour and
                        // corners of 8 dp; any other value keeps the enabled drawable.
                        if (!sActionButtonColor.isEmpty() && sActionButtonColor.indexOf("rgb") >= 0){
                            int buttonColor =
                                    AppManager.getInstance().getColorWithRGB(sActionButtonColor);
                            GradientDrawable backgroundDrawable = new GradientDrawable();
                            backgroundDrawable.setCornerRadius(
                                    AppManager.getInstance().getPixelValueFromDpValue(8));
                            backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                            backgroundDrawable.setColor(buttonColor);
                            registerButtonBackground = backgroundDrawable;
                        }
                        paymentMethodTextColor = Color.rgb(255, 255, 255);
                    }
                }
            }
        } else {
            // Refresh View with New Credit Debit Card from Input Widget
            creditCardName = stripeCardInputWidget.getCard() != null ?
                    stripeCardInputWidget.getCard().getBrand() + " (**** " +
                            stripeCardInputWidget.getCard().getLast4() + ")" :
                    AppManager.getInstance().creditDebitCard.getBrand() + " (**** " +
                            AppManager.getInstance().creditDebitCard.getLast4() + ")";
            // A card from the widget or from AppManager is always enough to enable Register,
            // without consulting the customer record.
            registerButtonEnabled = true;
            registerButtonBackground = Build.VERSION.SDK_INT < 21 ?
                    AppManager.getInstance().getResources().getDrawable(
                            R.drawable.button_process_payment_enabled) :
                    AppManager.getInstance().getResources().getDrawable(
                            R.drawable.button_process_payment_enabled, null);
            if (!sActionButtonColor.isEmpty() && sActionButtonColor.indexOf("rgb") >= 0){
                int buttonColor =
                        AppManager.getInstance().getColorWithRGB(sActionButtonColor);
                GradientDrawable backgroundDrawable = new GradientDrawable();
                backgroundDrawable.setCornerRadius(
                        AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(buttonColor);
                registerButtonBackground = backgroundDrawable;
            }
            paymentMethodTextColor = Color.rgb(255, 255, 255);
        }
        // Applied after both branches, so the label, its colour and the button state are updated
        // together in one place.
        cardName.setText(creditCardName);
        cardName.setTextColor(paymentMethodTextColor);

        registerButton.setText("Register");
        registerButton.setEnabled(registerButtonEnabled);
        registerButton.setBackground(registerButtonBackground);
    }

    /**
     * Swaps the panel between GONE and VISIBLE; INVISIBLE is treated as shown and becomes GONE.
     * refreshView follows so the label matches the current card.
     */
    private void toggleStripeCardInputContainer() {
        int visibilityStripeCardInputContainer = View.GONE;
        int currentVisibilityStripeCardInputContainer =
                stripeCardInputWidgetContainer.getVisibility();
        if (currentVisibilityStripeCardInputContainer == View.GONE) {
            visibilityStripeCardInputContainer = View.VISIBLE;
        }
        stripeCardInputWidgetContainer.setVisibility(visibilityStripeCardInputContainer);
        refreshView();
    }

    private void updateStripeCardInputCompleteButton() {
        // getCard yields null until the widget holds a complete, valid card, so the button reads
        // Cancel in grey until then and Save Card in red afterwards.
        String buttonText = stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel";
        int buttonTextColor = stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) :
                Color.rgb(150, 150, 150);
        stripeCardInputCompleteButton.setText(buttonText);
        stripeCardInputCompleteButton.setTextColor(buttonTextColor);
    }

    private void displayChargeProcessingError(String errorMessage) {
        Log.i("INFO", "Display Charge Processing Error... " +
                "Message [" + errorMessage + "]");
        // Requests can complete after detach; with no context the message is only logged.
        if (context == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface alertDialogClicked, int button) {
                        alertDialogClicked.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Runs only after the subscription call reports no error. The follow-up requests, the tag and
     * the preference are all handled before the context check, so they happen even if the fragment
     * has been detached.
     */
    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");
        registerButton.setText("Payment Successful");

        // Removes only the first hyphen of the UUID string and keeps 10 characters. For example,
        // "1b4e28ba-2fa1-..." becomes "1B4E28BA2F", which joins the first two groups.
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst(
                "-","").substring(0, 10).toUpperCase();
        Bundle bundle = getArguments();
        final HashMap<String, String> parametersMap =
                (HashMap<String, String>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sPlanId =
                parametersMap.get("com.valvazo.Autowash.KEY_UPDATED_PLAN_ID");
        final String sPlanName =
                parametersMap.get("com.valvazo.Autowash.KEY_UPDATED_PLAN_NAME");

        // Both requests are queued without waiting for each other or for their replies. Their
        // results are only logged, so a failure in either does not change what the user sees.
        saveSubscriptionOrderDetailsUpdate(orderReferenceId, sPlanId);
        saveVehiclePlan();

        // Send OneSignal Tag Notification Indicating the User is Now an Active Subscriber

        try {
            // The tag is sent to OneSignal, and the same value is also recorded in the preference
            // written below.
            JSONObject oneSignalTags = new JSONObject();
            oneSignalTags.put("activeSubscription", "Y");
            OneSignal.sendTags(oneSignalTags);
        } catch (JSONException exception) {
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... " +
                    "Message [" + exception.getMessage() + "]");
        }

        final SharedPreferences sharedPreferences =
                AppManager.getInstance().getSharedPreferences(
                        "com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.valvazo.Autowash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        // commit writes synchronously, so the flag is on disk before the dialog is shown.
        editor.commit();

        if (context == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Update Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully " +
                "processed, and you are now subscribed to " + sPlanName + ". Your order ID is " +
                orderReferenceId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface alertDialogClicked, int button) {
                        alertDialogClicked.dismiss();
                        // Navigation happens only after OK is pressed, so the order ID stays
                        // visible until the user dismisses the dialog.
                        displayNextView();
                    }
                });
        alertDialog.show();
    }

    /**
     * Passes null parameters, so the summary screen gets no plan or vehicle values from here.
     */
    public void displayNextView() {
        Log.i("INFO", "Display Next View...");
        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary","",false,null);
    }

    /**
     * The email and location ID come from shared preferences and default to empty strings when
     * absent. The reply decides between the error dialog and processSuccessfulPayment.
     */
    private void subscribeCustomerUpdate(String stripeTokenId, String subscriptionPlanId) {
        Log.i("INFO","Subscribe Customer Update... " +
                "Subscription Plan ID [" + subscriptionPlanId + "]");

        final SharedPreferences sharedPreferences =
                AppManager.getInstance().getSharedPreferences(
                        "com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String emailAddress =
                sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        final String locationId =
                sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        final String webServiceUrl =
                "https://api.example/ws/mobile/stripesubscribecustomerupdate.php";
        // The map is turned into the JSON body of the request.
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("source", stripeTokenId);
        postParameters.put("planid", subscriptionPlanId);
        postParameters.put("locationid", locationId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" +
                        jsonResponse.toString() + "]");
                try {
                    // getBoolean and getString throw when the key is missing or has the wrong
                    // type, which sends a malformed reply to the catch below and its generic
                    // message.
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                        // Restores the Register button, which was disabled when the click started.
                        refreshView();
                    } else {
                        processSuccessfulPayment();
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... " +
                            "Message [" + exception.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when " +
                            "processing your payment. Please try again or contact support if " +
                            "the error continues.");
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no response arrived (e.g. timeout, no connection)
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... " +
                        "Error Message [" + error.getMessage() + "], " +
                        "Network Response Status Code [" +
                        (error.networkResponse != null ? error.networkResponse.statusCode : "") + "], " +
                        "Raw Data [" +
                        (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");
                // Any network or HTTP failure shows the same generic message and re-enables
                // Register through refreshView.
                displayChargeProcessingError("An unexpected error occurred when " +
                        "processing your payment. Please try again or contact support if " +
                        "the error continues.");
                refreshView();
            }
        };

        // A JsonObjectRequest built with a body sends it as a POST. The reply arrives on the main
        // thread, where the listeners can update the views directly.
        JsonObjectRequest httpRequest =
                new JsonObjectRequest(
                        webServiceUrl, new JSONObject(postParameters), responseListener,
                        errorListener);
        // Response caching is turned off, so each attempt goes to the server.
        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Records the order ID generated in processSuccessfulPayment along with the plan, the location
     * and the discount value taken from the arguments.
     */
    private void saveSubscriptionOrderDetailsUpdate(String orderReferenceId,
                                                    String subscriptionPlanId) {
        Log.i("INFO", "Save Subscription Order Details Update... " +
                "Order Reference ID [" + orderReferenceId + "], " +
                "Subscription Plan ID [" + subscriptionPlanId + "]");

        final SharedPreferences sharedPreferences =
                AppManager.getInstance().getSharedPreferences(
                        "com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String emailAddress =
                sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        final String locationId =
                sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        final String webServiceUrl =
                "https://api.example/ws/mobile/savesubscriptiondetailsupdate.php";
        Map<String, String> postParameters = new HashMap<String, String>();
        // Reads the arguments again rather than using the captured map. If the key is missing, the
        // value is null and ends up as a null entry in the body.
        String sDiscountPlan =
                ((HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP"))
                        .get("com.valvazo.Autowash.KEY_DISCOUNTED_PLANS");
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("orderid", orderReferenceId);
        postParameters.put("planid", subscriptionPlanId);
        postParameters.put("locationid", locationId);
        postParameters.put("discount", sDiscountPlan);

        // The reply is only logged, because the user has already been told the update succeeded.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" +
                        jsonResponse.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... " +
                        "Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest httpRequest =
                new JsonObjectRequest(
                        webServiceUrl, new JSONObject(postParameters), responseListener,
                        errorListener);
        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl +
                "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Sends the vehicle and the new plan for the saved email address. The values come straight
     * from the fragment arguments, so they match what the screen displayed.
     */
    private void saveVehiclePlan() {
        Log.i("INFO","Save Vehicle Plan");

        final SharedPreferences sharedPreferences =
                AppManager.getInstance().getSharedPreferences(
                        "com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String emailAddress =
                sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        final String webServiceUrl =
                "https://api.example/ws/mobile/savevehicleplan.php";
        Map<String, String> postParameters = new HashMap<String, String>();
        // getArguments must still hold the map at this point; this runs on the success path, after
        // the network reply.
        HashMap<String, String> parametersMap =
                (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehicleMake = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_MAKE");
        String sVehicleModel = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_MODEL");
        String sVehicleColor = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_COLOR");
        String sPlanId = parametersMap.get("com.valvazo.Autowash.KEY_UPDATED_PLAN_ID");
        String sPlanName = parametersMap.get("com.valvazo.Autowash.KEY_UPDATED_PLAN_NAME");
        String sVehicleId = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_ID");
        String sDiscountPlan = parametersMap.get("com.valvazo.Autowash.KEY_DISCOUNTED_PLANS");
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("make", sVehicleMake);
        postParameters.put("model", sVehicleModel);
        postParameters.put("color", sVehicleColor);
        postParameters.put("planid", sPlanId);
        postParameters.put("planname", sPlanName);
        postParameters.put("vehicleid", sVehicleId);
        postParameters.put("discount", sDiscountPlan);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Save Vehicle Plan) = [" +
                        jsonResponse.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Vehicle Plan)... " +
                        "Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest httpRequest =
                new JsonObjectRequest(
                        webServiceUrl, new JSONObject(postParameters), responseListener,
                        errorListener);
        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO","Invoked Web Service at URL [" + webServiceUrl + "], " +
                "Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * An inner class that also holds an explicit reference to the fragment it refreshes.
     */
    public class CarWashMemberClubUpdateBillingStripeFragmentReceiver
            extends BroadcastReceiver {
        private CarWashMemberClubUpdateBillingStripeFragment fragment = null;
        public CarWashMemberClubUpdateBillingStripeFragmentReceiver(
                CarWashMemberClubUpdateBillingStripeFragment theFragment){
            fragment = theFragment;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("","CarWashMemberClubUpdateBillingStripeFragmentReceiver Got " +
                    "Intent Action [" + intent.getAction() + "]");
            // Only the customer-loaded action triggers a refresh; with an updated record in
            // AppManager, refreshView can now name the saved card.
            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                fragment.refreshView();
            }
        }
    }
}
