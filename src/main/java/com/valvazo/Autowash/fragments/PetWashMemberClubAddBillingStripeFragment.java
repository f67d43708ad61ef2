/*
 * Runs the billing step of a pet wash membership signup: it shows the chosen plan and its monthly
 * price, collects or selects a card, and optionally validates a referral code and a coupon code
 * with the web service. Pressing Register either tokenizes a card entered in the Stripe widget or
 * reuses a source from the Stripe customer record held by AppManager, then posts the subscription.
 * On success it fires follow-up requests for order details, the pet plan, and any validated codes,
 * sets a OneSignal tag, and moves on to the summary screen. refreshView is the single place that
 * turns the shared state into the screen. That state is the widget card, the stored card, the
 * customer record and the two validated code fields, and refreshView runs again after every
 * change, including the customer-received broadcast that onStart registers for.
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

public class PetWashMemberClubAddBillingStripeFragment extends Fragment {
    /**
     * Label of the card entry panel's finish control; updateStripeCardInputCompleteButton switches
     * it between a save and a cancel wording as the widget's card becomes complete or incomplete.
     */
    TextView stripeCardInputCompleteButton;
    CardInputWidget stripeCardInputWidget;
    /**
     * Holds the Stripe card widget and its finish control; it starts hidden and is shown or hidden
     * only by toggleStripeCardInputContainer and the finish control's click.
     */
    RelativeLayout stripeCardInputWidgetContainer;
    FrameLayout frameLayout;
    /**
     * Set in both onAttach overloads and cleared in onDetach; every dialog is built from it, so it
     * is null outside the attached period.
     */
    Context context;
    Button registerButton;
    TextView cardName;
    TextView referralCode;
    TextView couponCode;
    ImageView selectPaymentMethodButton;
    ImageView enterReferralCodeButton;
    ImageView enterCouponCodeButton;
    /**
     * Stays null until the server accepts a referral code; refreshView shows a placeholder while
     * it is null, and processSuccessfulPayment reports the code only when it is set.
     */
    String referralCodeValue = null;
    /**
     * Same contract as the referral code: null means no coupon has been accepted by the validation
     * service yet.
     */
    String couponCodeValue = null;
    /**
     * A new receiver is created on every onStart, and onStop unregisters that same instance, so
     * the two calls must stay paired.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * On newer platforms the framework's onAttach(Context) also invokes onAttach(Activity) when
     * the host is an activity, so both overloads may run; each assigns the same value to context,
     * so running twice does no harm.
     */
    @Override
    public void onAttach(Context theContext){
        super.onAttach(theContext);
        Log.i("INFO","Inside PetWashMemberClubAddBillingStripeFragment onAttach(Context)...");

        onAttachToContext(theContext);
    }
    /**
     * Older platforms only call this Activity overload, so it keeps context set there as well.
     */
    @SuppressWarnings("deprecation")

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        Log.i("INFO","Inside PetWashMemberClubAddBillingStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }
    /**
     * Both attach paths meet here, so context is captured no matter which overload the platform
     * invokes.
     */
    private void onAttachToContext(Context theContext){
        context = theContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Log.i("INFO","Inside PetWashMemberClubAddBillingStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        Log.i("INFO","Inside PetWashMemberClubAddBillingStripeFragment onCreateView...");

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View planView = inflater.inflate(R.layout.fragment_pet_wash_member_club_add_billing_stripe,container,false);
        return planView;
    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState){
        Log.i("INFO","Inside PetWashMemberClubAddBillingStripeFragment onViewCreated...");

        // The fragment needs an argument bundle that holds this serialized map with the plan name,
        // monthly price and plan id; if it is missing, the screen fails here before any view is
        // wired.
        HashMap<String,String> parametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_NAME");
        String sPlanMonthlyPrice = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        String sPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");

        ImageView backButton = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_add_billing_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation back passes the same parameters map to the plan selection fragment,
                // so the argument values travel with it.
                Log.i("INFO","Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSelectPlan","",false,parametersMap);
            }
        });

        TextView planName = (TextView) view.findViewById(R.id.text_pet_wash_membership_plan_name);
        planName.setText(sPlanName);

        // Builds the price line by stripping ".00" from the price string: with symbol "$" and
        // price "29.00" it shows "$29 Per Month", while "29.50" stays as "$29.50 Per Month".
        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        TextView planMonthlyPrice = (TextView) view.findViewById(R.id.text_pet_wash_membership_plan_amount);
        planMonthlyPrice.setText(sCurrencySymbol + sPlanMonthlyPrice.replace(".00","") + " Per Month");

        referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);

        // The code text and its arrow icon both open the same referral dialog, so the whole row
        // can be tapped.
        referralCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                enterReferralCodeButtonPressed();
            }
        });
        enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
        // Tints the icon white so it matches the text color used once a value has been chosen.
        enterReferralCodeButton.setColorFilter(Color.rgb(255,255,255));
        enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                enterReferralCodeButtonPressed();
            }
        });

        couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);

        couponCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                enterCouponCodeButtonPressed();
            }
        });
        enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
        enterCouponCodeButton.setColorFilter(Color.rgb(255,255,255));
        enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                enterCouponCodeButtonPressed();
            }
        });

        // As with the code rows, the card name text and its icon both open or close the card entry
        // panel.
        cardName = (TextView) view.findViewById(R.id.text_pet_wash_membership_payment_method);
        cardName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO","Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                toggleStripeCardInputContainer();
            }
        });
        selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
        selectPaymentMethodButton.setColorFilter(Color.rgb(255,255,255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO","Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                toggleStripeCardInputContainer();
            }
        });

        stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
        // The card entry panel starts hidden; the user opens it from the payment method row.
        stripeCardInputWidgetContainer.setVisibility(View.GONE);

        stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
        // Each focus change or completed field recalculates the finish control's label, because
        // getCard only returns a card once every field holds valid input.
        stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
            @Override
            public void onFocusChange(String focusField) {
                Log.i("INFO","Stripe Focus Change on Field [" + focusField + "]");
                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onCardComplete() {
                Log.i("INFO","Stripe Card Number Complete");
                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onExpirationComplete() {
                Log.i("INFO","Stripe Expiration Date Complete");
                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onCvcComplete() {
                Log.i("INFO","Stripe CVC Complete");
                updateStripeCardInputCompleteButton();
            }
        });

        stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO","Pressed DONE for Payment Method");

                // Hide the keyboard
                InputMethodManager inputMethodManager = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);

                // Hiding the keyboard needs the window token of the focused view, so nothing is
                // done when there is no activity or no focused view.
                if(getActivity() != null && getActivity().getCurrentFocus() != null){
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
                }

                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // Only the first completed card is copied to AppManager. Later cards are not
                // copied, but they still take precedence while they remain in the widget, because
                // refreshView and Register check the widget before the stored card.
                if(stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null){
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }

                refreshView();
            }
        });
        // Sets the finish control's initial label before the user types, so it starts in its
        // cancel state when the widget is empty.
        updateStripeCardInputCompleteButton();

        registerButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO","Pressed REGISTER");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Disables the button while the token and subscription requests are in flight;
                // every error path calls refreshView, which restores the Register text and the
                // enabled state that matches the card state.
                registerButton.setText("Processing...");
                registerButton.setEnabled(false);

                // A card in the widget wins over the stored card; either one is sent to Stripe to
                // be tokenized, while the else branch reuses a card the customer already has on
                // file.
                if(stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null){
                    try {
                        // Tokenization is asynchronous and uses the publishable key from
                        // AppManager; the catch covers only exceptions thrown while the request is
                        // being set up, and failures reported later arrive through onError.
                        Stripe stripe = new Stripe(context,AppManager.getInstance().getStripePublishableKey());
                        stripe.createToken(stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard,new TokenCallback() {
                            public void onSuccess(Token token) {
                                String sTokenId = token.getId();

                                Log.i("INFO","Got Stripe Token (REGISTER Button)... Token ID [" + sTokenId + "]");

                                // The token id is posted as the subscription's payment source,
                                // together with the plan id from the fragment arguments.
                                subscribeCustomer(sTokenId,sPlanId);
                            }

                            public void onError(Exception error) {
                                // Stripe's own message is placed inside the alert text, and
                                // refreshView then re-enables Register so the user can try again.
                                displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                refreshView();
                            }
                        });
                    }catch(Exception exception1){
                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                        refreshView();
                    }
                }else{
                    // Without a new card, the source comes from the Stripe customer record. When
                    // that record is null nothing is sent, but refreshView only enables Register
                    // once a card or a saved source is known.
                    if(AppManager.getInstance().stripeCustomer != null){
                        String sDefaultCustomerSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
                        String sCurrentCustomerSourceId;
                        // Used only when default_source is empty or missing, since optString
                        // returns an empty string then. Each pass overwrites the id, so for
                        // sources with ids a then b the value sent is b, and an empty data array
                        // leaves it empty.
                        if(sDefaultCustomerSourceId.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null){
                            JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                            for(int groupIndex=0;groupIndex<jsonSources.length();groupIndex++){
                                sCurrentCustomerSourceId = jsonSources.optJSONObject(groupIndex).optString("id");
                                sDefaultCustomerSourceId = sCurrentCustomerSourceId;
                            }
                        }

                        // Here the value passed as the token argument is an existing source id
                        // instead of a fresh token; the service receives it in the same source
                        // field.
                        subscribeCustomer(sDefaultCustomerSourceId,sPlanId);
                    }
                }
            }
        });

        // Draws the initial state from whatever card or customer record is already held, before
        // any broadcast arrives.
        refreshView();
    }

    @Override
    public void onStart(){
        Log.i("INFO","Inside PetWashMemberClubAddBillingStripeFragment onStart...");

        super.onStart();

        // The receiver is registered before stripeGetCustomer is called on the host activity, so a
        // customer-received broadcast that comes back quickly still reaches this fragment and
        // triggers refreshView.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        broadcastReceiver = new PetWashMemberClubAddBillingStripeFragment.PetWashMemberClubAddBillingStripeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver,intentFilter);

        ((BaseActivity) getActivity()).stripeGetCustomer();
    }

    @Override
    public void onStop(){
        Log.i("INFO","Inside PetWashMemberClubAddBillingStripeFragment onStop...");

        super.onStop();

        // Unregisters the instance created in onStart; calling this without a matching
        // registration would throw, so the two lifecycle methods must stay paired.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach(){
        Log.i("INFO","Inside PetWashMemberClubAddBillingStripeFragment onDetach...");

        super.onDetach();

        // Clearing context lets displayChargeProcessingError skip its alert when a payment
        // callback arrives after the fragment has detached.
        context = null;
    }

    /**
     * Computes the card label, the label color, the enabled flag and the background of Register
     * from three sources in priority order: a card in the widget, the stored AppManager card, then
     * the Stripe customer's saved sources. If none applies, it keeps the defaults of a prompt in
     * yellow and a disabled button.
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private void refreshView(){
        Log.i("","Refresh View...");

        String sActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // These defaults are the no-card state: a prompt label, a disabled button, and the
        // disabled background chosen just below.
        String sCreditDebitCardName = "Please select a card";
        Drawable registerButtonBackgroundDrawable = null;
        boolean bRegisterButtonEnabled = false;
        // Resources.getDrawable(int) is the form available before API 21; from Lollipop on, the
        // two-argument form with a null theme is used, which is why the method carries the
        // TargetApi annotation.
        if(Build.VERSION.SDK_INT < 21){
            registerButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }else{
            registerButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled,null);
        }
        int iSelectPaymentMethodButtonTextViewColor = Color.rgb(255,255,0);
        // A new card exists, either in the widget or stored; the widget's card is described first,
        // and the label reads as brand plus last four digits, for example "Visa (**** 4242)".
        if(stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null){
            if(stripeCardInputWidget.getCard() != null){
                sCreditDebitCardName = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
            }else{
                sCreditDebitCardName = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            }
            bRegisterButtonEnabled = true;

            if(Build.VERSION.SDK_INT < 21){
                registerButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }else{
                registerButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled,null);
            }

            // The configured color only replaces the enabled resource drawable when it contains
            // "rgb": "rgb(0,128,255)" produces a rounded rectangle with an 8 dp radius in that
            // color, while "#0080FF" or an empty value keeps the resource drawable.
            if(!sActionButtonColor.isEmpty() && sActionButtonColor.indexOf("rgb") >= 0){
                int iRGBColor = AppManager.getInstance().getColorWithRGB(sActionButtonColor);
                GradientDrawable backgroundDrawable = new GradientDrawable();
                float fBackgroundDrawableCornerRadius = AppManager.getInstance().getPixelValueFromDpValue(8);
                backgroundDrawable.setCornerRadius(fBackgroundDrawableCornerRadius);
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(iRGBColor);
                registerButtonBackgroundDrawable = backgroundDrawable;
            }

            iSelectPaymentMethodButtonTextViewColor = Color.rgb(255,255,255);
        }else{
            // No new card, so the method falls back to the customer record that stripeGetCustomer
            // loads; until that record arrives, the no-card defaults remain.
            if(AppManager.getInstance().stripeCustomer != null){
                String sDefaultCustomerSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
                String sDefaultCustomerBrand = null;
                String sDefaultCustomerLast4 = null;
                if(AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null){
                    JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    int iJsonSourcesCount = jsonSources.length();
                    // Copies brand and last4 from each source and stops at the one whose id equals
                    // default_source. With sources a and b and default b it shows b; with no match
                    // the last source is shown; with an empty array brand stays null and the
                    // prompt remains.
                    for(int groupIndex=0;groupIndex<iJsonSourcesCount;groupIndex++){
                        JSONObject jsonGroup = jsonSources.optJSONObject(groupIndex);
                        sDefaultCustomerBrand = jsonGroup.optString("brand");
                        sDefaultCustomerLast4 = jsonGroup.optString("last4");
                        if(jsonGroup.optString("id") != null && jsonGroup.optString("id").equals(sDefaultCustomerSourceId)){
                            break;
                        }
                    }
                }

                // Both values are non-null once the loop has run at least once, because optString
                // returns an empty string for missing keys, so any saved source enables Register.
                if(sDefaultCustomerBrand != null && sDefaultCustomerLast4 != null){
                    sCreditDebitCardName = sDefaultCustomerBrand + " (**** " + sDefaultCustomerLast4 + ")";
                    bRegisterButtonEnabled = true;

                    if(Build.VERSION.SDK_INT < 21){
                        registerButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                    }else{
                        registerButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled,null);
                    }

                    if(!sActionButtonColor.isEmpty() && sActionButtonColor.indexOf("rgb") >= 0){
                        int iRGBColor = AppManager.getInstance().getColorWithRGB(sActionButtonColor);
                        GradientDrawable backgroundDrawable = new GradientDrawable();
                        float fBackgroundDrawableCornerRadius = AppManager.getInstance().getPixelValueFromDpValue(8);
                        backgroundDrawable.setCornerRadius(fBackgroundDrawableCornerRadius);
                        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                        backgroundDrawable.setColor(iRGBColor);
                        registerButtonBackgroundDrawable = backgroundDrawable;
                    }

                    iSelectPaymentMethodButtonTextViewColor = Color.rgb(255,255,255);
                }
            }
        }
        // The label turns white once a card is known and stays yellow for the prompt, matching the
        // coloring of the code rows below.
        cardName.setText(sCreditDebitCardName);
        cardName.setTextColor(iSelectPaymentMethodButtonTextViewColor);

        // Only codes that passed server validation are shown; until then the row shows the "Enter
        // to save" placeholder in yellow.
        String sCouponCodeValue = couponCodeValue == null ? "Enter to save" : couponCodeValue;
        int iCouponCodeButtonTextViewColor = couponCodeValue == null ? Color.rgb(255,255,0) : Color.rgb(255,255,255);
        couponCode.setText(sCouponCodeValue);
        couponCode.setTextColor(iCouponCodeButtonTextViewColor);

        String sReferralCodeValue = referralCodeValue == null ? "Enter to save" : referralCodeValue;
        int iReferralCodeButtonTextViewColor = referralCodeValue == null ? Color.rgb(255,255,0) : Color.rgb(255,255,255);
        referralCode.setText(sReferralCodeValue);
        referralCode.setTextColor(iReferralCodeButtonTextViewColor);

        // Resets the "Processing..." text set by the Register click, so every error path that
        // calls refreshView leaves a usable button.
        registerButton.setText("Register");
        registerButton.setEnabled(bRegisterButtonEnabled);
        registerButton.setBackground(registerButtonBackgroundDrawable);
    }

    /**
     * Builds a custom dialog for the referral code; create is called before setView, so the
     * inflated layout is set on the dialog itself and both of its buttons can dismiss it.
     */
    private void enterReferralCodeButtonPressed(){
        Log.i("INFO","Enter Referral Code Pressed");

        View view = getView();
        // The callers also play a click on their own view, so this plays a second click through
        // the fragment's root view.
        view.playSoundEffect(SoundEffectConstants.CLICK);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = dialogBuilder.create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogReferralCodeView = inflater.inflate(R.layout.dialog_referral_code,null);
        alertDialog.setView(dialogReferralCodeView);

        Button cancelButton = (Button) dialogReferralCodeView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO","Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });
        Button doneButton = (Button) dialogReferralCodeView.findViewById(R.id.button_referral_code_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) dialogReferralCodeView.findViewById(R.id.input_referral_code);
                String sReferralCode = editText.getText().toString().trim();

                Log.i("INFO","Pressed Done... Referral Code [" + sReferralCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The dialog closes before validation. A value that is blank after trim, such as "
                // ", gets the missing-code alert, and anything else goes to the server.
                alertDialog.dismiss();

                if(sReferralCode.isEmpty()){
                    displayMissingReferralCodeAlert();
                }else{
                    validateReferralCode(sReferralCode);
                }
            }
        });

        alertDialog.show();
    }
    /**
     * Shown when the referral dialog is confirmed with a blank value; only the OK button, which
     * just dismisses it, is offered.
     */
    private void displayMissingReferralCodeAlert(){
        Log.i("INFO","Display Missing Referral Code Alert");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final AlertDialog alertDialog;
        alertDialog = builder.create();

        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which){
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }
    /**
     * Shows either the server's errorMessage or a generic connectivity message from
     * validateReferralCode; referralCodeValue is left unchanged in both cases.
     */
    private void displayReferralCodeErrorAlert(String theErrorMessage){
        Log.i("INFO","Display Referral Code Error Alert [" + theErrorMessage + "]");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final AlertDialog alertDialog;
        alertDialog = builder.create();

        alertDialog.setTitle("Error");
        alertDialog.setMessage(theErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which){
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }
    /**
     * Follows the referral dialog step for step, but uses the coupon layout and calls
     * validateCouponCode.
     */
    private void enterCouponCodeButtonPressed(){
        Log.i("INFO","Enter Coupon Code Pressed");

        View view = getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = dialogBuilder.create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogCouponCodeView = inflater.inflate(R.layout.dialog_coupon_code,null);
        alertDialog.setView(dialogCouponCodeView);

        Button cancelButton = (Button) dialogCouponCodeView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO","Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });
        Button doneButton = (Button) dialogCouponCodeView.findViewById(R.id.button_coupon_code_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) dialogCouponCodeView.findViewById(R.id.input_coupon_code);
                String sCouponCodeValue = editText.getText().toString().trim();

                Log.i("INFO","Pressed Done... Coupon Code [" + sCouponCodeValue + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();

                // A coupon that trims to an empty string never reaches the server.
                if(sCouponCodeValue.isEmpty()){
                    displayMissingCouponCodeAlert();
                }else{
                    validateCouponCode(sCouponCodeValue);
                }
            }
        });

        alertDialog.show();
    }
    private void displayMissingCouponCodeAlert(){
        Log.i("INFO","Display Missing Coupon Code Alert");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final AlertDialog alertDialog;
        alertDialog = builder.create();

        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which){
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }
    /**
     * Used for both the server's rejection message and the generic failure text from
     * validateCouponCode; couponCodeValue keeps its previous value.
     */
    private void displayCouponCodeErrorAlert(String theErrorMessage){
        Log.i("INFO","Display Coupon Code Error Alert [" + theErrorMessage + "]");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final AlertDialog alertDialog;
        alertDialog = builder.create();

        alertDialog.setTitle("Error");
        alertDialog.setMessage(theErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which){
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }
    /**
     * Flips the panel: GONE becomes VISIBLE, and VISIBLE or INVISIBLE becomes GONE. refreshView
     * then updates the card label for whatever the widget now holds.
     */
    private void toggleStripeCardInputContainer(){
        int iCurrentVisibility = stripeCardInputWidgetContainer.getVisibility();
        int iVisibility = iCurrentVisibility == View.GONE ? View.VISIBLE : View.GONE;

        stripeCardInputWidgetContainer.setVisibility(iVisibility);

        refreshView();
    }
    /**
     * getCard returns null until the number, expiry and CVC are all valid, so the control reads
     * "Cancel" in grey until then and "Save Card" in red afterward.
     */
    private void updateStripeCardInputCompleteButton(){
        String sStripeCardInputCompleteButtonTextViewText = stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel";
        int iStripeCardInputCompleteButtonTextViewColor = stripeCardInputWidget.getCard() != null ? Color.rgb(170,0,0) : Color.rgb(150,150,150);

        stripeCardInputCompleteButton.setText(sStripeCardInputCompleteButtonTextViewText);
        stripeCardInputCompleteButton.setTextColor(iStripeCardInputCompleteButtonTextViewColor);
    }
    private void displayChargeProcessingError(String theErrorMessage){
        Log.i("INFO","Display Charge Processing Error... Message [" + theErrorMessage + "]");
        // The Stripe and Volley callbacks can arrive after onDetach has cleared context, and an
        // AlertDialog cannot be built without one, so the alert is skipped then.
        if (context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final AlertDialog alertDialog;
        alertDialog = builder.create();

        alertDialog.setTitle("Error");
        alertDialog.setMessage(theErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which){
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
    /**
     * Runs after the service confirms the subscription. It fires several independent requests,
     * records the subscription flag locally and for OneSignal, and then shows the confirmation
     * dialog whose OK button leads to the summary screen. Register stays disabled because
     * refreshView is not called here.
     */
    private void processSuccessfulPayment(){
        Log.i("INFO","Process Successful Payment...");

        registerButton.setText("Payment Successful");

        // Generated on the device rather than returned by the service. For a UUID
        // "123e4567-e89b-12d3-a456-426614174000" the first dash is removed, giving
        // "123e4567e89b-...", and the first ten characters in upper case are "123E4567E8".
        String sOrderReferenceId = UUID.randomUUID().toString().replaceFirst("-","").substring(0,10).toUpperCase();

        HashMap<String,String> parametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");

        // These requests are queued one after another and their responses are not awaited, so the
        // dialog below appears without waiting for any of them.
        saveSubscriptionOrderDetails(sOrderReferenceId,sPlanId);
        savePetPlan();

        // Coupon and referral codes are reported only when they passed validation earlier; the
        // coupon is sent with a processed flag of "N".
        if(couponCodeValue != null){
            processCouponCode(couponCodeValue,"N");
        }

        if(referralCodeValue != null){
            processReferralCode(referralCodeValue);
        }

        // Tags the OneSignal user as holding an active subscription; a JSON error is only logged
        // and does not stop the flow.
        try {
            JSONObject jsonTags = new JSONObject();
            jsonTags.put("activeSubscription","Y");
            OneSignal.sendTags(jsonTags);
        }catch(JSONException exception){
            Log.e("ERROR","Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }
        // Update the OneSignal tag values in Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.valvazo.Autowash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION","Y");
        // commit writes synchronously, so the stored tag value is in place before the dialog is
        // shown.
        editor.commit();

        String sPlanName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_NAME");
        // The plan name and the locally generated order id are shown in the message, so this
        // reference is all the user receives.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final AlertDialog alertDialog;
        alertDialog = builder.create();

        alertDialog.setTitle("Registration Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + sPlanName + ". Your order ID is " + sOrderReferenceId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which){
                dialog.dismiss();
                // Navigation waits for the user to dismiss the dialog.
                displayNextView();
            }
        });
        alertDialog.show();
    }
    /**
     * Replaces this screen with the membership summary fragment and passes no parameters map.
     */
    public void displayNextView(){
        Log.i("INFO","Display Next View...");

        ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary","",false,null);
    }
    /**
     * Checks a referral code against the web service using the stored user email. The code is
     * saved to referralCodeValue and shown only when the response holds error=false.
     */
    private void validateReferralCode(String theReferralCode){
        Log.i("INFO","Validate Referral Code [" + theReferralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS","");

        String sUrl = "https://www.service-host.example/ws/mobile/validatereferralcode.php?appid=YOUR_APP_ID&email=" + Uri.encode(sEmailAddress) + "&referralcode=" + Uri.encode(theReferralCode);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response){
                Log.i("INFO","Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try{
                    // getBoolean throws when the key is missing or is not a boolean, so a
                    // malformed reply falls into the catch and shows the generic message.
                    boolean bError = response.getBoolean("error");
                    if(bError){
                        String sErrorMessage = response.getString("errorMessage");
                        displayReferralCodeErrorAlert(sErrorMessage);
                    }else{
                        // Storing the value here is what makes refreshView show it and what makes
                        // processSuccessfulPayment report it later.
                        referralCodeValue = theReferralCode;
                        refreshView();
                    }
                }catch(JSONException exception){
                    Log.e("ERROR","Exception Occurred... Message [" + exception.getMessage() + "]");
                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                Log.i("INFO","Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");

                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };
        // With a null body, Volley's JsonObjectRequest sends a GET, so every parameter travels in
        // the query string and is encoded with Uri.encode.
        JsonObjectRequest request = new JsonObjectRequest(sUrl,null,listener,errorListener);
        request.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO","Invoked Web Service at URL [" + sUrl + "]");
    }
    /**
     * Same flow as validateReferralCode, but against the coupon endpoint; a valid code is stored
     * in couponCodeValue.
     */
    private void validateCouponCode(String theCouponCode){
        Log.i("INFO","Validate Coupon Code [" + theCouponCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS","");

        String sUrl = "https://www.service-host.example/ws/mobile/validatecouponcode.php?appid=YOUR_APP_ID&email=" + Uri.encode(sEmailAddress) + "&couponcode=" + Uri.encode(theCouponCode);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response){
                Log.i("INFO","Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

                try{
                    boolean bError = response.getBoolean("error");
                    if(bError){
                        String sErrorMessage = response.getString("errorMessage");
                        displayCouponCodeErrorAlert(sErrorMessage);
                    }else{
                        couponCodeValue = theCouponCode;
                        refreshView();
                    }
                }catch(JSONException exception){
                    Log.e("ERROR","Exception Occurred... Message [" + exception.getMessage() + "]");
                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                Log.i("INFO","Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");

                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(sUrl,null,listener,errorListener);
        request.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO","Invoked Web Service at URL [" + sUrl + "]");
    }
    /**
     * Posts the email, the location id, the plan id and either a fresh Stripe token or an existing
     * source id to the subscription endpoint. The response decides between an error alert with a
     * re-enabled Register button and processSuccessfulPayment.
     */
    private void subscribeCustomer(String theStripeTokenId,String thePlanId){
        Log.i("INFO","Subscribe Customer... Token ID [" + theStripeTokenId + "], Subscription Plan ID [" + thePlanId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS","");
        String sLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID","");

        String sUrl = "https://www.service-host.example/ws/mobile/stripesubscribecustomer.php";

        Map<String,String> params = new HashMap<>();
        params.put("appid","YOUR_APP_ID");
        params.put("email",sEmailAddress);
        params.put("source",theStripeTokenId);
        params.put("planid",thePlanId);
        params.put("locationid",sLocationId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response){
                Log.i("INFO","Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try{
                    // A reply with error=true shows the server's message; a reply without a
                    // readable error flag is treated as a failure and shows the generic text.
                    boolean bError = response.getBoolean("error");
                    if(bError){
                        String sErrorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                        refreshView();
                    }else{
                        processSuccessfulPayment();
                    }
                }catch(JSONException exception){
                    Log.i("INFO","Error Parsing JSON (Subscribe Customer)... Message [" + exception.getMessage() + "]");

                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                // No network response when the request failed before reaching the server
                String sStatusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "";
                // The raw body is decoded with the platform default charset and is only logged;
                // the user sees the generic message.
                String sRawData = error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "";
                Log.i("INFO","Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + sStatusCode + "], Raw Data [" + sRawData + "]");

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        // Passing a JSON body makes Volley send a POST with the map serialized as a JSON object.
        JsonObjectRequest request = new JsonObjectRequest(sUrl,new JSONObject(params),listener,errorListener);
        request.setShouldCache(false);
        // A zero initial timeout and a negative retry count mean Volley does not resend the
        // request after a failed attempt, so the subscription post is made once.
        request.setRetryPolicy(new DefaultRetryPolicy(0,-1,1.0F));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO","Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");
    }
    /**
     * Reports a validated coupon to the service along with the location and email; the processed
     * status argument is passed through as given. Responses and errors are only logged.
     */
    private void processCouponCode(String theCouponCode,String theProcessedStatus){
        Log.i("INFO","Process Coupon Code [" + theCouponCode + "], Already Processed [" + theProcessedStatus + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID","");
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS","");

        // The coupon and email are encoded, while the location id taken from preferences is added
        // to the URL as stored.
        String sUrl = "https://www.service-host.example/ws/mobile/processcouponcode.php?appid=YOUR_APP_ID&locationid=" + sLocationId + "&email=" + Uri.encode(sEmailAddress) + "&couponcode=" + Uri.encode(theCouponCode) + "&processed=" + theProcessedStatus;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response){
                Log.i("INFO","Web Service Response (Process Coupon Code) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                Log.i("INFO","Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(sUrl,null,listener,errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0,-1,1.0F));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO","Invoked Web Service at URL [" + sUrl + "]");
    }
    /**
     * Reports a validated referral code after payment; as with the coupon, the result only goes to
     * the log.
     */
    private void processReferralCode(String theReferralCode){
        Log.i("INFO","Process Referral Code [" + theReferralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID","");
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS","");

        String sUrl = "https://www.service-host.example/ws/mobile/processreferralcode.php?appid=YOUR_APP_ID&locationid=" + sLocationId + "&email=" + Uri.encode(sEmailAddress) + "&referralcode=" + Uri.encode(theReferralCode);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response){
                Log.i("INFO","Web Service Response (Process Referral Code) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                Log.i("INFO","Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(sUrl,null,listener,errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0,-1,1.0F));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO","Invoked Web Service at URL [" + sUrl + "]");
    }
    /**
     * Posts the locally generated order id with the plan, the location and a fixed discount flag
     * of "N". On a response, it asks the host activity to reload app content with a
     * membership-purchased source tag.
     */
    private void saveSubscriptionOrderDetails(String theOrderReferenceId,String thePlanId){
        Log.i("INFO","Save Subscription Order Details... Order Reference ID [" + theOrderReferenceId + "], Subscription Plan ID [" + thePlanId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS","");
        String sLocationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID","");

        String sUrl = "https://www.service-host.example/ws/mobile/savesubscriptiondetails.php";

        Map<String,String> params = new HashMap<>();
        params.put("appid","YOUR_APP_ID");
        params.put("email",sEmailAddress);
        params.put("orderid",theOrderReferenceId);
        params.put("planid",thePlanId);
        params.put("locationid",sLocationId);
        params.put("discount","N");

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response){
                // The reload is triggered on any successful HTTP response, whatever its content,
                // but not on a network error.
                Log.i("INFO","Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");

                ((BaseActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_PET_WASH_MEMBERSHIP_PURCHASED");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                Log.i("INFO","Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(sUrl,new JSONObject(params),listener,errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0,-1,1.0F));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO","Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");
    }
    /**
     * Posts the selected plan to the pet plan endpoint, reading the plan id, the plan name and the
     * discounted plans value again from the fragment arguments; the result is only logged.
     */
    private void savePetPlan(){
        Log.i("INFO","Save Pet Plan");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS","");

        String sUrl = "https://www.service-host.example/ws/mobile/savepetplan.php";

        Map<String,String> params = new HashMap<>();

        HashMap<String,String> parametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");
        String sPlanName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_NAME");
        String sDiscountedPlans = parametersMap.get("com.valvazo.Autowash.KEY_DISCOUNTED_PLANS");

        // The pet id is always sent as an empty string from this screen.
        params.put("petid","");
        params.put("appid","YOUR_APP_ID");
        params.put("email",sEmailAddress);
        params.put("planid",sPlanId);
        params.put("planname",sPlanName);
        params.put("discount",sDiscountedPlans);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response){
                Log.i("INFO","Web Service Response (Save Pet Plan) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                Log.i("INFO","Error in Web Service Response (Save Pet Plan)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(sUrl,new JSONObject(params),listener,errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0,-1,1.0F));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO","Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Forwards the customer-received broadcast to the fragment that created it, so the saved card
     * appears once stripeGetCustomer completes.
     */
    public class PetWashMemberClubAddBillingStripeFragmentReceiver extends BroadcastReceiver {
        private PetWashMemberClubAddBillingStripeFragment fragment = null;

        public PetWashMemberClubAddBillingStripeFragmentReceiver(PetWashMemberClubAddBillingStripeFragment theFragment){
            fragment = theFragment;
        }

        @Override
        public void onReceive(Context context,Intent intent) {
            Log.i("","PetWashMemberClubAddBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The filter registered in onStart admits only this action, and the check repeats it
            // before refreshView is called.
            if(intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")){
                fragment.refreshView();
            }
        }
    }
}
