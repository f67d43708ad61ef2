/*
 * Runs the pay-and-activate screen for one car wash program: it shows the program and price, lets
 * the user enter or pick a card, and then asks a web service to start a Nayax-linked machine. A
 * tap on the pay button either gets a Stripe token for a card held in the widget or the session,
 * or falls back to a source id from the stored Stripe customer. That value goes to notifyNayax,
 * which opens a status dialog and posts the purchase. If the server returns a transaction id, a
 * timer polls every 1.5 seconds until a terminal step arrives, which ends polling and shows a
 * close button. refreshView recomputes the card label and the pay button's state from the widget,
 * AppManager's session card and the Stripe customer record, and is called again after nearly every
 * state change.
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
import android.widget.ProgressBar;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects an argument bundle holding a serializable String map under "BUNDLE_PARAMETERS_MAP", and
 * casts its host activity to BaseActivity and TabsActivity, so it only works inside a host that is
 * both.
 */
public class CarWashServicesNayaxStripeFragment extends Fragment
{
    /**
     * Set in onAttach and set to null in onDetach; displayErrorAlert checks it so that late
     * callbacks do nothing once the fragment has left.
     */
    Context context;
    FrameLayout frameLayout;
    TextView cardName;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;
    ImageView selectPaymentMethodButton;
    Button activateMachineButton;
    BroadcastReceiver broadcastReceiver;
    /**
     * Filled from the notify-purchase response and sent as "id" by every status poll; it stays
     * empty until a purchase is accepted.
     */
    String nayaxTransactionId = "";
    /**
     * Non-null only while polling runs; setupStatusCheckTimer and stopStatusCheckTimer use null to
     * mean that no timer is active.
     */
    Timer timer;
    /**
     * This field and the two below are bound each time displayTransactionStatusDialog runs, and
     * stay null before the first dialog; the notify and status handlers write to them.
     */
    TextView transactionStatus;
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * Set by every terminal transaction step so that the dialog's close button also navigates back
     * to the car wash services list.
     */
    boolean exitScreen = false;
    
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesNayaxStripeFragment onAttach(Context)...");
        // On newer platforms the framework's onAttach(Context) also calls onAttach(Activity) with
        // the same host, so this field may be assigned twice with the same object, which does no
        // harm.
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this overload, so both overloads route to onAttachToContext to
     * make sure the context is stored.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesNayaxStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesNayaxStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        Log.i("INFO", "Inside CarWashServicesNayaxStripeFragment onCreateView...");
        // Passing false leaves attaching the view to the container to the fragment machinery;
        // attaching here as well would add it twice.
        View view = inflater.inflate(R.layout.fragment_car_wash_services_nayax_stripe, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        Log.i("INFO", "Inside CarWashServicesNayaxStripeFragment onViewCreated...");
        try
        {
            // Program name, price, per-minute flag and machine id all come from the map the caller
            // put in the arguments; notifyNayax reads the same map again later.
            HashMap<String,String> parametersMap = (HashMap<String,String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            String sProgramName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME");
            String sProgramPrice = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE");
            String sPerMinute = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PER_MINUTE");
            String sNayaxMachineId = parametersMap.get("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID");
            String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
            
            Log.i("INFO", "Program Name [" + sProgramName + "], Price [" + sProgramPrice 
                    + "], Nayax ID [" + sNayaxMachineId + "]");

            // getJSONObject throws JSONException when "styles" or "viewBackgroundImageUrl" is
            // missing, which jumps to the catch at the end and skips every listener set up below.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_nayax_stripe_container);
            
            // The load is asynchronous, and the callback runs only after the image arrives, so the
            // container keeps its layout background until then.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    
                    if (!sViewBackgroundImageBlur.isEmpty() && 
                          (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y")))
                    {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                    else
                    {
                        //  Blur Background Image...
                        try
                        {
                            // The blur path reads the loaded drawable as a bitmap, shrinks it,
                            // blurs the small copy and scales it back up before setting it as the
                            // container background.
                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            //  Shrink Bitmap before blurring...
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);

                            bitmap = AppManager.getInstance().blurImage(bitmap);

                            //  Restore Original Size of Bitmap...
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);

                            backgroundImage.setImageBitmap(bitmap);

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (java.lang.OutOfMemoryError exception)
                        {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }
                
                @Override
                public void onError()
                {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");
            ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
            // This load uses the context field rather than the view's context; the two refer to
            // the same host while the fragment is attached.
            Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);
            
            TextView programNameTop = (TextView) view.findViewById(R.id.text_car_wash_services_program_name);
            TextView programNameBottom = (TextView) view.findViewById(R.id.text_car_wash_services_item_description);
            programNameTop.setText(sProgramName);
            programNameBottom.setText(sProgramName);
            
            TextView paymentAmount = (TextView) view.findViewById(R.id.text_car_wash_services_payment_amount);
            // With currency symbol "$", price "5.00" and per-minute flag "Y", the label reads
            // "$5.00 per minute".
            String sPrice = sCurrencySymbol + sProgramPrice;
            if (sPerMinute.equals("Y"))
                sPrice = sPrice + " per minute";
            paymentAmount.setText(sPrice);
            
            cardName = (TextView) view.findViewById(R.id.text_car_wash_services_payment_method);
            // Tapping either the card label or the arrow icon opens or closes the same card entry
            // panel.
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
            
            selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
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

            stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
            // The card entry panel starts hidden and only appears through
            // toggleStripeCardInputContainer.
            stripeCardInputWidgetContainer.setVisibility(View.GONE);
            stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
            // Every field event recomputes the done button, because the widget only hands back a
            // card once all its fields are valid.
            stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener()
            {
                @Override
                public void onFocusChange(String focusField)
                {
                    Log.i("INFO","Stripe Focus Change on Field [" + focusField + "]");
                    
                    updateStripeCardInputCompleteButton();
                }

                @Override
                public void onCardComplete()
                {
                    Log.i("INFO","Stripe Card Number Complete");
                    
                    updateStripeCardInputCompleteButton();
                }

                @Override
                public void onExpirationComplete()
                {
                    Log.i("INFO","Stripe Expiration Date Complete");
                    
                    updateStripeCardInputCompleteButton();
                }

                @Override
                public void onCvcComplete()
                {
                    Log.i("INFO","Stripe CVC Complete");
                    
                    updateStripeCardInputCompleteButton();
                }
            });
            
            stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View view) 
                {
                    Log.i("INFO", "Pressed DONE for Payment Method");
                
                    // The keyboard is hidden before the panel closes, and the call is skipped when
                    // no view holds focus.
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (getActivity() != null && getActivity().getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    
                    stripeCardInputWidgetContainer.setVisibility(View.GONE);
                    
                    //  If we have a new card, save it to session...
                    if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null)
                    {
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                    }
                    
                    refreshView();
                }
            });
            
            // This sets the starting label, which is "Cancel" in grey while the widget has no
            // valid card.
            updateStripeCardInputCompleteButton();
            
            activateMachineButton = (Button) view.findViewById(R.id.button_activate_nayax_machine);
            activateMachineButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View view) 
                {
                    Log.i("INFO", "Pressed PAY");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // The button is disabled at once so that repeated taps cannot start a second
                    // payment; refreshView re-enables it and restores its label when a request
                    // fails or a transaction ends.
                    activateMachineButton.setText("Processing...");
                    activateMachineButton.setEnabled(false);
                    
                    getCreditCardStripeToken();
                }
            });
        }
        catch (JSONException exception)
        {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onStart() 
    {
        Log.i("INFO", "Inside CarWashServicesNayaxStripeFragment onStart...");
        super.onStart();
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        broadcastReceiver = new CarWashServicesNayaxStripeFragmentReceiver(this);
        // The receiver is registered before the customer request is made, so the broadcast that
        // reports the loaded customer reaches refreshView.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
        
        ((BaseActivity) getActivity()).stripeGetCustomer();
        
        // This draws the label from the customer data already in AppManager; the broadcast redraws
        // it once fresher data arrives.
        refreshView();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashServicesNayaxStripeFragment onStop...");
        super.onStop();
        
        // Pairs with the registration in onStart; each start creates a new receiver, so each stop
        // removes the one from the matching start.
        getActivity().unregisterReceiver(broadcastReceiver);
    }
    
    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashServicesNayaxStripeFragment onDetach...");
        
        super.onDetach();
        
        context = null;
        
        // Stopping the timer here ends polling once the fragment leaves its activity, since the
        // polling handlers need getActivity to update the screen.
        stopStatusCheckTimer();
    }
    
    private void toggleStripeCardInputContainer()
    {
        int currentVisibility = View.GONE;
        
        // Only GONE becomes VISIBLE; VISIBLE and INVISIBLE both become GONE.
        currentVisibility = stripeCardInputWidgetContainer.getVisibility();
        
        if (currentVisibility == View.GONE)
            currentVisibility = View.VISIBLE;
        else
            currentVisibility = View.GONE;
        
        stripeCardInputWidgetContainer.setVisibility(currentVisibility);
        
        // Opening or closing the panel can change which card is shown, so the label and pay button
        // are redrawn.
        refreshView();
    }
    
    private void updateStripeCardInputCompleteButton()
    {
        String sCompleteButtonText = "Cancel";
        
        // A valid card turns the button into "Save Card" in dark red; otherwise it offers "Cancel"
        // in grey, and the same done handler runs in both cases.
        if (stripeCardInputWidget.getCard() != null)
        {
            sCompleteButtonText = "Save Card";
        }

        int completeButtonColor = stripeCardInputWidget.getCard() != null ? Color.rgb(170,0,0) : Color.rgb(150,150,150);

        stripeCardInputCompleteButton.setText(sCompleteButtonText);

        stripeCardInputCompleteButton.setTextColor(completeButtonColor);
    }
    
    private void displayTransactionStatusDialog()
    {
        Log.i("INFO", "Display Transaction Status Dialog");
        
        // The click sound plays here because the dialog opens from code paths that a button tap
        // has already started.
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog transactionStatusDialog = dialogBuilder.create();
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(dialogView);
        // The dialog cannot be dismissed by the back key or by touching outside it, so the close
        // button is the only way out, and it stays hidden until a final or error state makes it
        // visible.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);
        
        transactionStatus = (TextView) dialogView.findViewById(R.id.nayax_transaction_status_description);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);
        
        closeDialogButton = (Button) dialogView.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                
                transactionStatusDialog.dismiss();
                
                // Navigation happens only after a terminal transaction step; after an error the
                // dialog just closes and the user stays on this screen to try again.
                if (exitScreen)
                    ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
            }
        });
        
        transactionStatusDialog.show();
    }
    
    @TargetApi(21)
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");
        
        boolean enableActivateMachineButton = false;
        String sPaymentMethod = "Please select a card";
        int paymentMethodTextColor = Color.rgb(255, 255, 0);
        Drawable activateMachineButtonDrawable = null;                                                
        
        // Card sources are checked in order of priority: first the widget's valid card, then the
        // card saved in the session, and then the Stripe customer's stored sources.
        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null)
        {
            if (stripeCardInputWidget.getCard() != null)
                sPaymentMethod = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";            
            else
                sPaymentMethod = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            paymentMethodTextColor = Color.rgb(255, 255, 255);
            
            enableActivateMachineButton = true;
        }
        else if (AppManager.getInstance().stripeCustomer != null)
        {
            String sDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
            String sBrand = null;
            String sLast4 = null;
            
            if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null
                    && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)
            {
                JSONArray jsonArraySources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                
                // The loop keeps each entry's brand and last4 and stops at the entry whose id
                // matches default_source; if none matches, the values of the last entry are kept.
                for (int i = 0; i < jsonArraySources.length(); i++)
                {
                    JSONObject jsonObjectSource = jsonArraySources.optJSONObject(i);
                    sBrand = jsonObjectSource.optString("brand");
                    sLast4 = jsonObjectSource.optString("last4");
                    
                    if (jsonObjectSource.optString("id") != null && jsonObjectSource.optString("id").equals(sDefaultSource))
                    {
                        //  We picked off the details we need to show for this card.
                        break;
                    }
                }
                
                // optString returns an empty string rather than null for missing keys, so both
                // values stay null only when the data array is empty, and any non-empty array
                // enables the button.
                if (sBrand != null && sLast4 != null)
                {
                    sPaymentMethod = sBrand + " (**** " + sLast4 + ")";
                    paymentMethodTextColor = Color.rgb(255, 255, 255);
                    
                    enableActivateMachineButton = true;
                }
            }
        }
        
        cardName.setText(sPaymentMethod);
        cardName.setTextColor(paymentMethodTextColor);
        
        // The two-argument getDrawable that takes a theme exists from API 21, which is why the
        // version check picks the call form.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            activateMachineButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else
        {
            activateMachineButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled,null);
        }
        
        if (enableActivateMachineButton)
        {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                activateMachineButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else
            {
                activateMachineButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled,null);
            }
        }
        
        activateMachineButton.setEnabled(enableActivateMachineButton);
        activateMachineButton.setBackground(activateMachineButtonDrawable);
        // The label is reset on every refresh, which is how "Processing..." is cleared after an
        // error or a finished transaction.
        activateMachineButton.setText("Pay and Activate");
    }
    
    private void setupStatusCheckTimer()
    {
        Log.i("INFO", "Setup Status Check Timer");
        
        // The null check keeps a second notify response from starting a second polling timer
        // alongside the first.
        if (timer == null)
        {
            timer = new Timer();
            
            final TimerTask timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // This runs on the Timer's background thread; the request is only queued here,
                    // and its response reaches processTransactionStatusUpdate.
                    getTransactionStatus();
                }
            };
            
            // The first poll comes 1.5 seconds after the purchase is accepted, and each later poll
            // follows 1.5 seconds after that, until stopStatusCheckTimer is called.
            timer.schedule(timerTask, 1500, 1500); // execute every 1.5 seconds
        }
    }
    
    private void stopStatusCheckTimer()
    {
        Log.i("INFO", "Stop Status Check Timer");
        
        if (timer != null)
        {
            timer.cancel();
            // Setting the field to null lets a later purchase on this screen create a new timer,
            // since a cancelled Timer cannot be scheduled again.
            timer = null;
        }
    }
    
    private void processTransactionStatusUpdate(final JSONObject jsonResponse)
    {
        Log.i("INFO", "Process Transaction Status Update");
        
        // A poll response can arrive after the fragment has detached; in that case nothing is
        // updated.
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    Log.i("INFO", "UI Thread Run Method");
                    
                    // A missing currentStep becomes an empty string, which matches no branch, so
                    // the dialog stays unchanged and polling goes on.
                    String sCurrentStep = jsonResponse.optString("currentStep");
                    
                    // NOTIFY_SENT and AUTHORIZATION_RECEIVED only update the text; every other
                    // step listed below is terminal and stops the timer.
                    if (sCurrentStep.equals("NOTIFY_SENT"))
                    {
                        transactionStatus.setText("Contacting Machine...");
                    }
                    else if (sCurrentStep.equals("AUTHORIZATION_RECEIVED"))
                    {
                        transactionStatus.setText("Please refer to the machine and select your item(s)...");
                    }
                    else if (sCurrentStep.equals("SETTLEMENT_RECEIVED"))
                    {
                        // Settlement and sale report amounts, so the message is built from the
                        // balance figures and the app content is refreshed to pick up the new
                        // account balance.
                        exitScreen = true;
                        
                        String sTotalAmount = jsonResponse.optString("totalAmount");
                        String sChargeAmount = jsonResponse.optString("chargeAmount");
                        String sAccountBalance = jsonResponse.optString("accountBalance");
                        String sAccountBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");
                        
                        String sPurchaseDescription = getPurchaseDescription(sTotalAmount, sChargeAmount, sAccountBalance, sAccountBalanceUpdated);
                        
                        transactionStatus.setText(sPurchaseDescription);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        ((TabsActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        
                        // Stopping before refreshView keeps polls that are already queued from
                        // scheduling more; a poll already in flight may still deliver one more
                        // update.
                        stopStatusCheckTimer();
                        
                        refreshView();
                    }
                    else if (sCurrentStep.equals("CANCEL_RECEIVED"))
                    {
                        exitScreen = true;

                        transactionStatus.setText("Transaction cancelled...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();

                        refreshView();
                    }
                    else if (sCurrentStep.equals("REFUND_RECEIVED"))
                    {
                        exitScreen = true;

                        transactionStatus.setText("Transaction refunded...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();

                        refreshView();
                    }
                    else if (sCurrentStep.equals("SALE_RECEIVED"))
                    {
                        exitScreen = true;

                        String sTotalAmount = jsonResponse.optString("totalAmount");
                        String sChargeAmount = jsonResponse.optString("chargeAmount");
                        String sAccountBalance = jsonResponse.optString("accountBalance");
                        String sAccountBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");

                        String sPurchaseDescription = getPurchaseDescription(sTotalAmount, sChargeAmount, sAccountBalance, sAccountBalanceUpdated);

                        transactionStatus.setText(sPurchaseDescription);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        ((TabsActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();

                        refreshView();
                    }
                    else if (sCurrentStep.equals("SALE_END_NOTIFICATION_RECEIVED"))
                    {
                        exitScreen = true;

                        transactionStatus.setText("Thank you for your purchase!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();

                        refreshView();
                    }
                }
            });
        }
    }
    
    private String getPurchaseDescription(String sTotalAmount, String sChargeAmount, 
            String sAccountBalance, String sAccountBalanceUpdated)
    {
        Log.i("INFO", "Get Purchase Description... Total [" + sTotalAmount + "], Charge [" + sChargeAmount
                + "], Balance [" + sAccountBalance + "], Balance Updated [" + sAccountBalanceUpdated + "]");
        
        String sPurchaseDescription = "";
        // Every amount is formatted with two decimals in US locale, and an empty or missing amount
        // makes Double.valueOf throw NumberFormatException out of this method.
        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        
        // Example with charge 5.00, balance 3.00 and updated balance 0.00: 3.00 was applied, 5.00
        // remains to pay, and the new balance is 0.00. With charge 0, balance 10.00, total 7.00
        // and updated balance 3.00, the last branch says the balance covered the order.
        if (Double.valueOf(sChargeAmount) > 0)
        {
            // An unchanged balance means none of it was used, so only the card charge is reported.
            if (Double.valueOf(sAccountBalance).doubleValue() != Double.valueOf(sAccountBalanceUpdated).doubleValue())
            {
                double accountBalanceDollarsUsed = Double.valueOf(sAccountBalance) 
                        - Double.valueOf(sAccountBalanceUpdated);
                
                sPurchaseDescription = "We were able to apply " + sCurrencySymbol
                + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceDollarsUsed)) + " from your account balance to this order. "
                + "The remaining payment amount is " + sCurrencySymbol
                + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + " and your new account balance is " + sCurrencySymbol
                + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalanceUpdated)) + ".";                
            }
            else
            {
                sPurchaseDescription = "Thank you for your purchase! Total amount charged is " + sCurrencySymbol
                + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + ".";
            }
        }
        else
        {
            sPurchaseDescription = "Your account balance of " + sCurrencySymbol
            + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalance)) + " was enough to fully cover this " + sCurrencySymbol
            + String.format(Locale.US, "%.2f", Double.valueOf(sTotalAmount)) + " order, so no additional payment is needed. " 
            + "Your new account balance is " + sCurrencySymbol
            + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalanceUpdated)) + ".";
        }
        
        return sPurchaseDescription;
    }
    
    private void displayErrorAlert(String sErrorMessage)
    {
        Log.i("INFO", "Display Error Alert... Message [" + sErrorMessage + "]");
        // After onDetach the context is null, so a late Stripe error shows no alert instead of
        // building a dialog without a host.
        if (context == null)
        {
            return;
        }
        
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = dialogBuilder.create();

        alertDialog.setTitle("Error");
        alertDialog.setMessage(sErrorMessage); 
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", 
                new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
    
    private void getCreditCardStripeToken()
    {
        Log.i("INFO", "Get Credit Card Stripe Token");
        
        // With no card in the widget or the session, payment falls back to a source stored on the
        // Stripe customer, sent without tokenizing.
        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null)
        {
            if (AppManager.getInstance().stripeCustomer != null)
            {
                String sDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                // A non-empty default_source is used as it is; an empty one is replaced by the id
                // of the last entry in sources.data.
                if (sDefaultSource.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null
                        && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)
                {
                    JSONArray jsonArraySources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                    for (int i = 0; i < jsonArraySources.length(); i++)
                    {
                        JSONObject jsonObjectSource = jsonArraySources.optJSONObject(i);
                        sDefaultSource = jsonObjectSource.optString("id");
                    }
                }
                
                notifyNayax(sDefaultSource);
            }
        }
        else
        {
            try
            {
                // The client is built with the app's publishable key each time; createToken
                // reports its result through the callback below.
                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());

                // The widget's card is used before the session card, which matches the order that
                // refreshView used to label the button.
                stripe.createToken(stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard,
                        new TokenCallback() 
                        {
                            @Override
                            public void onSuccess(Token token) 
                            {
                                String stripeTokenId = token.getId();
                                Log.i("INFO", "Got Stripe Token...");
                                notifyNayax(stripeTokenId);
                            }

                            @Override
                            public void onError(Exception error) 
                            {
                                String sErrorMessage = "An unexpected error occurred when processing your card. Please try again or contact support if the error continues.";
                                displayErrorAlert(sErrorMessage);
                                refreshView();
                            }
                        }
                    );
            }
            catch (Exception exception)
            {
                String sErrorMessage = "An unexpected error occurred when processing your card. Please try again or contact support if the error continues.";
                displayErrorAlert(sErrorMessage);
                refreshView();
            }
        }
    }
    
    private void notifyNayax(final String stripeTokenId)
    {
        Log.i("INFO", "Notify Nayax");
        
        // The dialog has to exist before the request is queued, since both listeners below write
        // to its status text, spinner and close button.
        displayTransactionStatusDialog();
        
        HashMap<String,String> parametersMap = (HashMap<String,String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sNayaxMachineId = parametersMap.get("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID");
        String sCarWashProgramId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID");
        
        // Only the calendar date is sent, formatted with the device's default time zone and
        // without a time of day, despite the parameter name.
        String sCurrentDateTimeLocal = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both values default to empty strings when the preferences were never written.
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        
        final String webServiceUrl = "https://www.carwash-service.example/ws/nayax/notifypurchase.php";

        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("locationid", locationId);    
        postParameters.put("email", emailAddress);   
        // The source field carries either a fresh Stripe token id or a stored customer source id,
        // depending on which path getCreditCardStripeToken took.
        postParameters.put("source", stripeTokenId);   
        postParameters.put("nayaxid", sNayaxMachineId);
        postParameters.put("programid", sCarWashProgramId);  
        postParameters.put("localtime", sCurrentDateTimeLocal);  

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Notify Nayax) = [" + jsonResponse.toString() + "]");

                try 
                {
                    // getBoolean throws when "error" is missing, and that is handled by the same
                    // catch as a malformed body.
                    boolean error = jsonResponse.getBoolean("error");
                    
                    if (error)
                    {
                        String sErrorMessage = jsonResponse.getString("errorMessage");

                        // The server's own message is shown, and refreshView re-enables the pay
                        // button so the user can retry.
                        transactionStatus.setText(sErrorMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        refreshView();
                    }
                    else
                    {
                        String sTransactionId = jsonResponse.getString("transactionId");
                        
                        // Save transaction id
                        nayaxTransactionId = sTransactionId;
                        
                        // Setup timer to check transaction status
                        if (getActivity() != null)
                        {
                            setupStatusCheckTimer();
                        }
                    }
                }
                catch (JSONException exception) 
                {
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + exception.getMessage() + "]"); 
                
                    String sErrorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";

                    transactionStatus.setText(sErrorMessage);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "]"); 
                
                String sErrorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";

                transactionStatus.setText(sErrorMessage);
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);

                refreshView();
            }
        };

        // Because a JSON body is given, Volley sends this as a POST with the parameter map as a
        // JSON object.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), successListener, errorListener);
        // Caching is off so that every request reaches the server; this matters most for the
        // repeated status polls that reuse the same URL and body.
        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }
    
    private void getTransactionStatus()
    {
        Log.i("INFO", "Get Transaction Status");
        
        final String webServiceUrl = "https://www.carwash-service.example/ws/nayax/gettransactionstatus.php";

        Map<String, String> postParameters = new HashMap<String, String>();
        // The id comes from the field set by the notify response, and each tick sends whatever
        // value the field holds at that moment.
        postParameters.put("id", nayaxTransactionId);
        
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                processTransactionStatusUpdate(jsonResponse);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failed poll is only logged, and the next timer tick tries again, so network
                // errors neither stop polling nor show anything to the user.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]"); 
            }
        };

        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), successListener, errorListener);
        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }    
    
    /**
     * A non-static inner class that also keeps an explicit fragment reference; it is created and
     * registered in onStart and unregistered in onStop.
     */
    public class CarWashServicesNayaxStripeFragmentReceiver extends BroadcastReceiver
    {
        private CarWashServicesNayaxStripeFragment fragment = null;
        
        public CarWashServicesNayaxStripeFragmentReceiver(CarWashServicesNayaxStripeFragment fragment)
        {
            this.fragment = fragment;
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("", "CarWashServicesNayaxStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only the customer-received action leads to a redraw, and refreshView then reads the
            // customer that BaseActivity stored in AppManager.
            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED"))
            {
                fragment.refreshView();
            }
        }
    }    
}
