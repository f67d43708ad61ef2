/*
 * Runs the screen that moves the user whose email is stored in SharedPreferences onto a newly
 * chosen plan and pays for it through Stripe. The plan name, price and ID arrive in the fragment's
 * argument map. The card comes from one of three places: the Stripe card widget, a card saved
 * earlier in AppManager.creditDebitCard, or the Stripe customer record that the host activity
 * fetches in onStart and announces by broadcast. Register either turns a new card into a Stripe
 * token or picks a saved source ID, then posts it to the subscription web service. Only a success
 * reply leads to processSuccessfulPayment, which queues two follow-up requests, tags OneSignal,
 * shows the order ID and then opens the summary screen. refreshView derives the card label and
 * Register button state from the widget and the AppManager singleton, so the click handlers, error
 * paths and receiver call it after changing either.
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
import android.view.SoundEffectConstants;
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

public class PetWashMemberClubUpdateBillingStripeFragment
        extends Fragment
{
    /**
     * Created anew in each onStart and unregistered in onStop; unregisterReceiver needs the very
     * instance that was registered, so it is kept here between the two calls.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Host context set by either onAttach overload and cleared in onDetach; it is used for the
     * Stripe client, the keyboard service and dialogs, and displayChargeProcessingError returns
     * early while it is null.
     */
    Context context;
    /**
     * Serves both as the payment-method label and as a tap target; refreshView rewrites its text
     * and colour.
     */
    TextView cardName;
    /**
     * Shows "Processing..." and is disabled while a payment is in flight; refreshView restores the
     * "Register" label and decides whether the button is enabled.
     */
    Button registerButton;
    /**
     * getCard() on this widget yields null until the fields form a valid card; Register and
     * refreshView prefer a card from here over the one stored in AppManager.
     */
    CardInputWidget stripeCardInputWidget;
    /**
     * Hidden at start, toggled by the payment label and icon, and hidden again by the done button.
     */
    RelativeLayout stripeCardInputWidgetContainer;
    /**
     * Done/cancel control under the widget; its label and colour come from
     * updateStripeCardInputCompleteButton.
     */
    TextView stripeCardInputCompleteButton;
    ImageView selectPaymentMethodButton;
    FrameLayout frameLayout;

    // Lifecycle Methods ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttach(Context context)
    {
        // On newer platforms this overload runs and forwards to the Activity overload, while older
        // platforms call only the Activity one; both store the same object, so running both is
        // harmless.
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onAttach(Context)...");

        // Store the Context
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context)
    {
        // Deprecated overload kept so the context is still stored on platform versions that never
        // call onAttach(Context).
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onAttach(Activity)...");

        // Store the Context
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onCreateView...");
        // Inflates without attaching to the container, because the fragment manager adds the
        // returned view itself and attaching here too would add it twice.
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_update_billing_stripe, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onViewCreated...");

        // Retrieve the selected plan parameters
        final HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The argument map fetched above must exist and be a HashMap under BUNDLE_PARAMETERS_MAP,
        // or the cast or get throws; processSuccessfulPayment and savePetPlan read the same map
        // again, and Back hands it to the plan screen.
        String sPlanName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_NAME");
        String sPlanMonthlyPrice = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        String sPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");

        // Wire up the Back button listener
        ImageView backButton = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_update_billing_back_button);
        // Back returns to PetWashMemberClubUpdatePlan with the same parameter map, so the plan
        // values travel back unchanged; the host must be a TabsActivity for the cast to succeed.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubUpdatePlan", "", false, parametersMap);
            }
        });

        // Display selected plan info
        TextView planName = (TextView) view.findViewById(R.id.text_pet_wash_membership_plan_name);
        planName.setText(sPlanName);

        // Get currency info
        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        TextView planMonthlyPrice = (TextView) view.findViewById(R.id.text_pet_wash_membership_plan_amount);
        // Builds the price label: with symbol "$" and price "19.00" it reads "$19 Per Month",
        // while "19.50" is kept whole. appContent must hold an app object and the price entry must
        // be present, or this throws; a missing currencySymbol only gives an empty prefix.
        planMonthlyPrice.setText(sCurrencySymbol + sPlanMonthlyPrice.replace(".00", "") + " Per Month");

        // Wire-up the "Select Payment Method" label
        cardName = (TextView) view.findViewById(R.id.text_pet_wash_membership_payment_method);
        // The label and the icon below both toggle the card widget, so the row has two tap targets
        // with the same effect.
        cardName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                toggleStripeCardInputContainer();
            }
        });

        // Wire-up the "Select Payment Method" button
        selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
        // Tints the icon's pixels white through a colour filter, whatever colours the drawable
        // has.
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                toggleStripeCardInputContainer();
            }
        });

        // Initialize the Stripe Card Input Widget
        stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
        // Starts collapsed; the user opens it from the label or the icon.
        stripeCardInputWidgetContainer.setVisibility(View.GONE);
        stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
        // Each focus change or completed field re-evaluates the done button, since those are the
        // moments when getCard() may have changed from null to a card.
        stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener()
        {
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

        // Wire up the Stripe Credit Card Input Complete button
        stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closing the widget hides the keyboard first, then the container, then keeps the
                // entered card and rebuilds the label.
                Log.i("INFO", "Pressed DONE for Payment Method");

                // Hide the soft keyboard
                InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // hideSoftInputFromWindow needs a window token, which only a focused view in an
                // attached activity can supply; with no focus there is no keyboard to hide.
                if (getActivity() != null && getActivity().getCurrentFocus() != null)
                {
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                stripeCardInputWidgetContainer.setVisibility(View.GONE);
                // A card is copied into AppManager only when none is stored yet, so a second card
                // typed later is not saved there; it still wins while the widget holds it, because
                // refreshView and Register read the widget first.
                if ( (stripeCardInputWidget.getCard() != null) && (AppManager.getInstance().creditDebitCard == null) )
                {
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }
                // Rebuilds the label so the card's brand and last four digits appear and Register
                // becomes enabled.
                refreshView();
            }
        });

        // Sets the initial grey "Cancel" state, since the new widget holds no card yet.
        updateStripeCardInputCompleteButton();

        // Wire up the Register button listener
        registerButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_register);
        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed REGISTER");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Update the button status
                registerButton.setText("Processing...");
                // Disabling the button stops a second tap from starting a second charge; the token
                // and web-service failure paths end in refreshView, which resets the label and
                // enables the button again.
                registerButton.setEnabled(false);

                // Process the payment
                if ( (stripeCardInputWidget.getCard() == null) && (AppManager.getInstance().creditDebitCard == null) )
                {
                    // With neither a typed nor a stored card, payment uses a source saved on the
                    // Stripe customer record, which needs no new token; without a customer record
                    // no request is sent.
                    if (AppManager.getInstance().stripeCustomer != null)
                    {
                        // Get the Stripe source ID
                        String stripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                        // Without a default source, fall back to the last listed source ID
                        if ( (stripeDefaultSource.isEmpty()) && (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) && (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) )
                        {
                            // Stripe's default_source is used when present; otherwise this loop
                            // keeps overwriting the ID, so the last listed source is sent, e.g.
                            // sources with IDs a then b send b, and an empty list leaves the empty
                            // string.
                            JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                            for (int sourceIndex = 0; sourceIndex < jsonSources.length(); sourceIndex++)
                            {
                                stripeDefaultSource = jsonSources.optJSONObject(sourceIndex).optString("id");
                            }
                        }
                        // The saved source ID goes in the same parameter that a new card's token
                        // ID would use.
                        subscribeCustomerUpdate(stripeDefaultSource, sPlanId);
                    }
                }
                else
                {
                    // Create a Stripe token for the card
                    try
                    {
                        // The client uses the publishable key from AppManager and creates the
                        // token asynchronously. The card comes from the widget when it has one,
                        // otherwise from AppManager.creditDebitCard, which this branch guarantees
                        // to be non-null.
                        Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                        stripe.createToken(
                                ( (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard ),
                                new TokenCallback()
                                {
                                    public void onSuccess(Token token)
                                    {
                                        // Only the token ID is passed on; the web service receives
                                        // it as the payment source.
                                        String tokenId = token.getId();
                                        Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + tokenId + "]");
                                        subscribeCustomerUpdate(tokenId, sPlanId);
                                    }
                                    public void onError(Exception error)
                                    {
                                        // A tokenisation failure shows Stripe's localized message,
                                        // and refreshView puts the Register button back.
                                        displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                        refreshView();
                                    }
                                }
                                );
                    }
                    catch (Exception exception)
                    {
                        // Catches exceptions thrown synchronously while building the client or
                        // starting token creation; failures after that arrive through onError
                        // instead.
                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                        refreshView();
                    }
                }
            }
        });

        // Update the view
        refreshView();
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onStart...");
        super.onStart();

        // Register to receive intents that will be broadcast
        IntentFilter filter = new IntentFilter();
        // This action string must match the one the receiver checks in onReceive.
        filter.addAction("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        broadcastReceiver = new PetWashMemberClubUpdateBillingStripeFragmentReceiver(this);
        // The receiver is registered before stripeGetCustomer is called, so the broadcast for this
        // request cannot arrive while nobody is listening.
        getActivity().registerReceiver(broadcastReceiver, filter);

        // Get the latest customer details
        ((BaseActivity)getActivity()).stripeGetCustomer();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onStop...");
        // Pairs with the registration in onStart, using the same stored receiver instance.
        super.onStop();

        // Unregister the broadcast Receiver
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onDetach...");
        super.onDetach();
        // Clearing the context makes displayChargeProcessingError skip its dialog for replies that
        // arrive after the fragment has gone.
        this.context = null;
    }


    // Private Methods /////////////////////////////////////////////////////////////////////////////

    @TargetApi(21)
    private void refreshView()
    {
        // Prefers the widget card, then the stored card, then the customer record when deriving
        // the payment label, its colour and the Register button's state and background; this is
        // the only method that sets the button text back to "Register".
        Log.i("", "Refresh View...");

        // Read on each refresh; appContent must contain a styles object, and a missing colour key
        // gives an empty string, which keeps the drawable backgrounds.
        String sActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // Credit Card Name Wire Up
        String creditCardName   = "Please select a card";
        // The defaults describe the no-card case: placeholder text, disabled button, yellow label;
        // each branch below overrides them only when it finds a card.
        boolean registerButtonEnabled = false;
        Drawable registerButtonBackground = null;
        // getDrawable(int, Theme) exists only from API 21, so older devices use the deprecated
        // one-argument form; @TargetApi(21) keeps lint from flagging the newer call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            registerButtonBackground  = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else
        {
            registerButtonBackground  = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        int paymentMethodTextColor = Color.rgb(255, 255, 0);

        if ( (stripeCardInputWidget.getCard() == null) && (AppManager.getInstance().creditDebitCard == null) )
        {
            // Without a typed or stored card, the label comes from the customer record fetched in
            // onStart; until that arrives the defaults stay.
            if (AppManager.getInstance().stripeCustomer != null)
            {
                // Get the Stripe source ID
                String stripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                // Left null so that a missing or empty sources list keeps the disabled state.
                String cardBrand = null;
                String cardLast4 = null;

                // Try to find a card name, regardless of whether the default source ID populated
                if ( (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) && (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) )
                {
                    JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    // Each source's brand and last4 are taken in turn, and the loop stops at the
                    // source whose id equals default_source; if none matches, the last source's
                    // values remain. Example: default card_b with card_a (Visa, 1111) and card_b
                    // (MasterCard, 4444) shows "MasterCard (**** 4444)".
                    for (int sourceIndex = 0; sourceIndex < jsonSources.length(); sourceIndex++)
                    {
                        JSONObject jsonSource = jsonSources.optJSONObject(sourceIndex);

                        cardBrand = jsonSource.optString("brand");
                        cardLast4 = jsonSource.optString("last4");

                        // See if we found the default source ID
                        if ( (jsonSource.optString("id") != null) && (jsonSource.optString("id").equals(stripeDefaultSource)) )
                        {
                            break;
                        }
                    }
                    // optString returns an empty string rather than null for absent keys, so both
                    // values are non-null once any source has been visited; only an empty list
                    // leaves them null.
                    if ( (cardBrand != null) && (cardLast4 != null) )
                    {
                        creditCardName = cardBrand + " (**** " + cardLast4 + ")";
                        registerButtonEnabled = true;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        {
                            registerButtonBackground  = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                        }
                        else
                        {
                            registerButtonBackground  = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                        }
                        // A custom colour applies only when the style value is non-empty and
                        // contains "rgb". AppManager.getColorWithRGB turns it into a colour int,
                        // and the drawable resource is replaced by a rectangle whose corner radius
                        // is AppManager.getPixelValueFromDpValue(8).
                        if ( (!sActionButtonColor.isEmpty()) && (sActionButtonColor.indexOf("rgb") >= 0) )
                        {

                            int buttonColor = AppManager.getInstance().getColorWithRGB(sActionButtonColor);

                            GradientDrawable backgroundDrawable = new GradientDrawable();
                            backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                            backgroundDrawable.setColor(buttonColor);

                            registerButtonBackground = backgroundDrawable;
                        }
                        // White text marks a usable card; yellow stays for the placeholder.
                        paymentMethodTextColor = Color.rgb(255, 255, 255);
                    }
                }
            }
        }
        else
        {
            // The widget card is read before the stored one, matching the order Register uses, so
            // the label names the card that would be tokenised.
            if (stripeCardInputWidget.getCard() != null)
            {
                creditCardName = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
            }
            else
            {
                creditCardName = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            }
            // Any typed or stored card enables Register without consulting the customer record.
            registerButtonEnabled = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                registerButtonBackground  = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else
            {
                registerButtonBackground  = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            if ( (!sActionButtonColor.isEmpty()) && (sActionButtonColor.indexOf("rgb") >= 0) )
            {

                int buttonColor = AppManager.getInstance().getColorWithRGB(sActionButtonColor);

                GradientDrawable backgroundDrawable = new GradientDrawable();
                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(buttonColor);

                registerButtonBackground = backgroundDrawable;
            }
            paymentMethodTextColor = Color.rgb(255, 255, 255);
        }
        cardName.setText(creditCardName);
        cardName.setTextColor(paymentMethodTextColor);
        // Resetting the text here is how the failure paths undo the "Processing..." label that
        // Register set.
        registerButton.setText("Register");
        registerButton.setEnabled(registerButtonEnabled);


        // setBackground needs API 16 or later.
        registerButton.setBackground(registerButtonBackground);

    }


    private void toggleStripeCardInputContainer()
    {
        int visibilityStripeCardInputContainer = View.GONE;
        int currentVisibilityStripeCardInputContainer = stripeCardInputWidgetContainer.getVisibility();
        // GONE becomes VISIBLE, while VISIBLE or INVISIBLE becomes GONE.
        if (currentVisibilityStripeCardInputContainer == View.GONE)
        {
            visibilityStripeCardInputContainer = View.VISIBLE;
        }
        stripeCardInputWidgetContainer.setVisibility(visibilityStripeCardInputContainer);
        // Refreshing after the toggle picks up a card the widget may already hold.
        refreshView();
    }

    private void updateStripeCardInputCompleteButton()
    {
        // Shows "Cancel" in grey while the widget has no valid card and "Save Card" in red once
        // getCard() returns one; the same check runs twice, once for the text and once for the
        // colour.
        String buttonText = "Cancel";
        if (stripeCardInputWidget.getCard() != null)
        {
            buttonText = "Save Card";
        }

        int textColor = Color.rgb(150, 150, 150);
        if (stripeCardInputWidget.getCard() != null)
        {
            textColor = Color.rgb(170, 0, 0);
        }

        // Update the view
        stripeCardInputCompleteButton.setText(buttonText);
        stripeCardInputCompleteButton.setTextColor(textColor);
    }

    private void displayChargeProcessingError(String errorMessage)
    {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");
        // Replies can arrive after onDetach has cleared the context; an AlertDialog cannot be
        // built without one, so the message is then only logged.
        if (context == null)
        {
            return;
        }

        // Display an error message
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK only closes the dialog; the screen stays so the user can try again.
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    private void processSuccessfulPayment()
    {
        // Runs only after the subscription reply carries a false error flag. The order ID comes
        // from a random UUID: for 3f2a9c1e-7b4d-4e2a-9f10-5c6d7e8f9a0b the first hyphen is removed
        // and the first ten characters are upper-cased, giving 3F2A9C1E7B.
        Log.i("INFO", "Process Successful Payment...");

        // Update the button status
        registerButton.setText("Payment Successful");

        // Generate the order reference ID
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-","").substring(0, 10).toUpperCase();


        // The argument map is read again here rather than kept from onViewCreated; the plan ID
        // goes into the order record and the name into the success message.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");
        String sPlanName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_NAME");

        // Save the Order Details
        saveSubscriptionOrderDetailsUpdate(orderReferenceId, sPlanId);

        // Save the Pet Plan
        savePetPlan();

        // Update OneSignal
        try
        {
            // Sends the activeSubscription tag to OneSignal, and the same flag is stored in
            // SharedPreferences below.
            JSONObject oneSignalTags = new JSONObject();
            oneSignalTags.put("activeSubscription", "Y");
            OneSignal.sendTags(oneSignalTags);
        }
        catch (JSONException exception)
        {
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }

        // Update the Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.valvazo.Autowash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        // commit() writes synchronously, so the flag is stored before the dialog appears.
        editor.commit();

        // Display a success message
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // The order-details and pet-plan requests above are only queued, so this message appears
        // without waiting for them; their replies are only logged.
        alertDialog.setTitle("Update Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + sPlanName + ". Your order ID is " + orderReferenceId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // Navigation waits for OK, so the user sees the order ID before leaving.
                        displayNextView();
                    }
                });
        alertDialog.show();
    }

    public void displayNextView()
    {
        // Opens the summary screen with no parameters; the host must be a TabsActivity.
        Log.i("INFO", "Display Next View...");

        // Call the parent Activity to display the new Fragment
        ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
    }

    // Web Service Helpers /////////////////////////////////////////////////////////////////////////

    private void subscribeCustomerUpdate(String stripeTokenId, String subscriptionPlanId)
    {
        // stripeTokenId is either a fresh token ID from a typed card or a saved source ID from the
        // customer record; both reach the server the same way, as source.
        Log.i("INFO", "Subscribe Customer Update... Token ID [" + stripeTokenId + "], Subscription Plan ID [" + subscriptionPlanId + "]");

        // Retrieve email address and location ID from SharedPreferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences yield empty strings, which are sent as they are.
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Define the URL of the Web Service to invoke
        String webServiceUrl = "https://www.service-host.example/ws/mobile/stripesubscribecustomerupdate.php";

        // Define the Web Service post parameters using a Map
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("source", stripeTokenId);
        postParameters.put("planid", subscriptionPlanId);
        postParameters.put("locationid", locationId);


        // Define the Success and Error Listeners
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + jsonResponse.toString() + "]");

                try
                {
                    // Get data from JSON object
                    boolean error = jsonResponse.getBoolean("error");
                    if (error)
                    {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        // The server's own message is shown, then refreshView enables Register
                        // again for another attempt.
                        displayChargeProcessingError(sErrorMessage);
                        refreshView();
                    }
                    else
                    {
                        // Only this branch treats the subscription as changed and goes on to the
                        // follow-up requests.
                        processSuccessfulPayment();
                    }
                }
                catch (JSONException exception)
                {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + exception.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // No network response is available for timeouts and connection failures
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");
                // Transport and HTTP failures all get the same generic message and button reset.
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        // Define the Web Service invocation request
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);

        // Configure the request
        httpRequest.setShouldCache(false);
        // With a non-null JSON body, JsonObjectRequest sends a POST. Caching is off, and
        // DefaultRetryPolicy with -1 retries makes Volley stop after the first attempt, so it
        // never resends the subscription request.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Submit the request to the HTTP queue for subsequent execution
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    private void saveSubscriptionOrderDetailsUpdate(String orderReferenceId, String subscriptionPlanId)
    {
        // Records the order ID shown to the user together with the plan and location; nothing
        // waits on it, and its reply is only logged.
        Log.i("INFO", "Save Subscription Order Details Update... Order Reference ID [" + orderReferenceId + "], Subscription Plan ID [" + subscriptionPlanId + "]");

        // Retrieve email address and location ID from SharedPreferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Define the URL of the Web Service to invoke
        String webServiceUrl = "https://www.service-host.example/ws/mobile/savesubscriptiondetailsupdate.php";

        // Define the Web Service post parameters using a Map
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("orderid", orderReferenceId);
        postParameters.put("planid", subscriptionPlanId);
        postParameters.put("locationid", locationId);
        // discount is sent as the fixed value "N" from this screen.
        postParameters.put("discount", "N");

        // Define the Success and Error Listeners
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + jsonResponse.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Define the Web Service invocation request
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);

        // Configure the request
        httpRequest.setShouldCache(false);
        // Uses the same no-cache, single-attempt setup as the subscription request.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Submit the request to the HTTP queue for subsequent execution
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    private void savePetPlan()
    {
        // Links the new plan to the pet whose ID came in the argument map; like the order-details
        // call, its reply is only logged, and no order is kept between the two requests.
        Log.i("INFO", "Save Vehicle Plan");

        // Retrieve email address from SharedPreferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Define the URL of the Web Service to invoke
        String webServiceUrl = "https://www.service-host.example/ws/mobile/savepetplan.php";

        // Define the Web Service post parameters using a Map
        Map<String, String> postParameters = new HashMap<String, String>();

        // Plan and pet values are re-read from the fragment arguments, so they must still be
        // present when the payment succeeds.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");
        String sPlanName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_NAME");
        String sPetId = parametersMap.get("com.valvazo.Autowash.KEY_PET_ID");


        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("planid", sPlanId);
        postParameters.put("planname", sPlanName);
        postParameters.put("petid", sPetId);
        postParameters.put("discount", "N");



        // Define the Success and Error Listeners
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Save Pet Plan) = [" + jsonResponse.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Save Pet Plan)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Define the Web Service invocation request
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);

        // Configure the request
        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Submit the request to the HTTP queue for subsequent execution
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }


    // Inner Classes ///////////////////////////////////////////////////////////////////////////////

    public class PetWashMemberClubUpdateBillingStripeFragmentReceiver extends BroadcastReceiver
    {
        /**
         * Holds the fragment passed in at onStart, which is also the enclosing instance of this
         * inner class.
         */
        private PetWashMemberClubUpdateBillingStripeFragment fragment = null;

        public PetWashMemberClubUpdateBillingStripeFragmentReceiver(PetWashMemberClubUpdateBillingStripeFragment theFragment)
        {
            super();
            this.fragment = theFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("", "PetWashMemberClubUpdateBillingStripeFragmentReceiver Got Intent Action ["+ intent.getAction()+"]");

            // Only the customer-received action triggers a refresh; refreshView then reads
            // AppManager.stripeCustomer, so the label shows a saved card once that field holds the
            // record.
            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED"))
            {
                fragment.refreshView();
            }
        }
    }
}
