/*
 * Takes a car wash program chosen earlier and splits its price between the saved account balance
 * and a card charge. It then collects payment through either a card already on file or a hosted
 * tokenization form loaded in a WebView. onViewCreated computes the split into two fields that
 * every later step reads, then shows the stored-card panel or the card form through refreshView. A
 * form submission comes back through the JavaScript bridge to monerisAddToken and then
 * monerisChargeCard, while the PAY button calls monerisChargeCard directly; success, or a balance
 * that covers everything, leads to processSuccessfulPayment, saveOrderDetails, the completion
 * alert and the wash-code screen. Every failure ends in displayChargeProcessingError, and a
 * receiver registered in onStart and removed in onStop re-runs refreshView when the account
 * balance is refreshed.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.SuppressLint;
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
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network callbacks can arrive after the fragment is gone, so the alert methods check the context
 * field before building dialogs.
 */
public class CarWashServicesPaymentMonerisFragment extends Fragment {

    /**
     * Set by both onAttach overloads and set to null in onDetach; the alert methods return early
     * when it is null, so a late web-service callback builds no dialog for a detached fragment.
     */
    Context context;
    /**
     * A new receiver is created in each onStart and unregistered in onStop, so registration and
     * removal stay paired across every start/stop cycle.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Hosts the generated card form; it is visible only while storedCardView is hidden, and the
     * two are always switched together.
     */
    WebView webView;
    RelativeLayout storedCardView;
    TextView maskedCardNumber;
    TextView expiryDate;
    RelativeLayout loadingProgressContainer;
    TextView loadingProgressText;

    /**
     * Account balance left after this order, fixed once in onViewCreated; processSuccessfulPayment
     * sends it to updateAccountBalance only when it differs from the balance in app content.
     */
    double accountBalanceDollarsUpdated;
    /**
     * Amount to put on the card, fixed once in onViewCreated; monerisChargeCard sends it as amount
     * and saveOrderDetails as chargeamount, both formatted to two decimals with Locale.US so the
     * separator is always a dot.
     */
    double creditCardChargeAmountDollars;

    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesPaymentMonerisFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Both overloads forward to onAttachToContext, so the context field is set whichever one the
     * platform calls; being set twice with the same object does no harm.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesPaymentMonerisFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesPaymentMonerisFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesPaymentMonerisFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_payment_moneris, container, false);
    }

    // This method is called immediately after the onCreateView(LayoutInflater, ViewGroup, Bundle) method has returned,
    // but before any saved state has been restored in to the view. This gives subclasses a chance to initialize
    // themselves once they know their view hierarchy has been completely created. The fragment's view hierarchy is not
    // however attached to its parent at this point.
    // Params: view - The View returned by onCreateView(LayoutInflater, ViewGroup, Bundle).
    //         savedInstanceState - If non-null , this fragment is being re-constructed from a previous saved state as given here.
    //
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesPaymentMonerisFragment onViewCreated...");

        // Get the parameters
        @SuppressWarnings("unchecked")
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The arguments must hold a serialized HashMap under BUNDLE_PARAMETERS_MAP; any key
        // missing from it comes back as null.
        String sProgramName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME");
        String sProgramPrice = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE");
        // KEY_APPLY_DISCOUNT must be present, since equals is called on its value; when it is "Y"
        // the discount price replaces the program price for every calculation below.
        sProgramPrice = parametersMap.get("com.valvazo.Autowash.KEY_APPLY_DISCOUNT").equals("Y") ? parametersMap.get("com.valvazo.Autowash.KEY_DISCOUNT_PRICE") : sProgramPrice;
        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        Log.i("INFO", "Retrieved Payment Parameters for Program ["+sProgramName+"], Price ["+sProgramPrice+"], Currency Code ["+sCurrencyCode+"]");

        // Initialize screen elements
        loadingProgressContainer = view.findViewById(R.id.moneris_payment_loading_progress_container);
        // The overlay starts hidden; the WebView client's onPageStarted and onPageFinished show
        // and hide it while the form loads.
        loadingProgressContainer.setVisibility(View.GONE);
        loadingProgressText = view.findViewById(R.id.text_loading_moneris);
        webView = view.findViewById(R.id.webview_moneris_payment);
        storedCardView = view.findViewById(R.id.moneris_stored_card_view);
        maskedCardNumber = view.findViewById(R.id.moneris_stored_card_number_value);
        expiryDate = view.findViewById(R.id.moneris_stored_card_expiry_date_value);
        RelativeLayout buttonAddCard = view.findViewById(R.id.moneris_add_new_card_container);
        // Lets a user who has a stored card switch to the card form instead; a new card then goes
        // through tokenizing, monerisAddToken and the charge.
        buttonAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Let the user know we heard them press the button
                Log.i("INFO", "Pressed ADD NEW CARD");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                loadMonerisPaymentWebView();
            }
        });
        Button buttonPayStoredCard = view.findViewById(R.id.button_moneris_charge_stored_card);
        // Charges the card on file directly, without tokenizing again, for the amount computed
        // further down.
        buttonPayStoredCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Let the user know we heard them press the button
                Log.i("INFO", "Pressed PAY (Stored Card)");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                monerisChargeCard();
            }
        });

        // Apply the "carWashMembershipActionButtonColor" color style (if it exists)
        String sCarWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        // Only values containing "rgb" are passed to getColorWithRGB; an empty or differently
        // formatted style leaves the layout's own button background.
        if (!sCarWashMembershipActionButtonColor.isEmpty() &&
                sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
            int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);
            GradientDrawable backgroundDrawable = new GradientDrawable();
            // The 8 dp radius is converted to pixels so the corners look the same on every screen
            // density.
            backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
            backgroundDrawable.setColor(buttonColor);
            buttonPayStoredCard.setBackground(backgroundDrawable);
        }

        // Determine if the account balance can fully (or partially) cover the currently selected car wash order amount (if any)
        final String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        String sAccountBalanceDollars = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // An empty balanceAmount counts as zero; any other text must parse as a number, or
        // Double.valueOf throws NumberFormatException.
        final double accountBalanceDollars = sAccountBalanceDollars.isEmpty() ? 0d : Double.valueOf(sAccountBalanceDollars).doubleValue();
        // A null or empty price counts as zero, which makes the shortfall zero or negative and so
        // takes the full-balance branch below.
        final double programPriceDollars = (sProgramPrice != null && !sProgramPrice.isEmpty()) ? Double.valueOf(sProgramPrice).doubleValue() : 0d; // Dollars (as double)
        // Raw shortfall after applying the whole balance; it is negative whenever the balance
        // exceeds the price.
        creditCardChargeAmountDollars = programPriceDollars - accountBalanceDollars;

        // Ensure the credit card charge amount meets the minimum charge amount (see AppManager.getInstance().getMinimumChargeAmount())
        double minimumChargeAmount = AppManager.getInstance().getMinimumChargeAmount();
        // Example with price 20.00, balance 5.00 and a minimum of 1.00: the shortfall of 15.00
        // passes this test, so the card pays 15.00 and the whole balance is used, leaving 0.00.
        if (creditCardChargeAmountDollars >= minimumChargeAmount) {
            creditCardChargeAmountDollars = programPriceDollars - accountBalanceDollars;
            accountBalanceDollarsUpdated = 0d;
        } else if ((creditCardChargeAmountDollars < minimumChargeAmount) && (creditCardChargeAmountDollars > 0d)) {
            creditCardChargeAmountDollars = minimumChargeAmount;
            accountBalanceDollarsUpdated = accountBalanceDollars - (programPriceDollars - minimumChargeAmount);
        } else {
            creditCardChargeAmountDollars = 0d;
            accountBalanceDollarsUpdated = accountBalanceDollars - programPriceDollars;
        }

        Log.i("INFO", "Account Balance ["+sAccountBalanceDollars+"], Account Balance Updated ["+String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated)+
                "], Program Price ["+sProgramPrice+"], Credit Card Charge Amount ["+String.format(Locale.US, "%.2f", creditCardChargeAmountDollars)+"]");

        // Update Program Price Parameter
        parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE", String.format(Locale.US, "%.2f", programPriceDollars));

        // A positive charge means the card flow must run; otherwise the balance alone pays and no
        // card step happens.
        if (creditCardChargeAmountDollars > 0d) {
            // The two values differ only when some balance was applied; when the starting balance
            // is 0.00 and the first branch ran, both are 0.00 and no dialog is shown.
            if (accountBalanceDollars != accountBalanceDollarsUpdated) {

                // Example: a balance of 5.00 fully applied gives 5.00 - 0.00 = 5.00 used, which
                // the dialog reports next to the remaining card amount.
                double accountBalanceDollarsUsed = accountBalanceDollars-accountBalanceDollarsUpdated;
                String sAccountBalanceDollarsUsed = String.format(Locale.US, "%.2f", accountBalanceDollarsUsed);

                // Partial update
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Congratulations!");
                alertDialog.setMessage("We were able to apply "+sCurrencySymbol+sAccountBalanceDollarsUsed+" from your account balance to this order. The remaining payment amount is "+sCurrencySymbol+String.format(Locale.US, "%.2f", creditCardChargeAmountDollars)+" and your new account balance is "+sCurrencySymbol+String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated)+".");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // After the dialog is dismissed, the stored card is shown or the card
                            // form reloaded.
                            refreshView();
                        }
                });
                alertDialog.show();

            } else {
                // No account balance is applied to the purchase
                refreshView();
            }
        } else {

            // Full update on account balance where no credit card purchase is necessary
            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Congratulations!");
            // This message uses the balance and price strings exactly as received, not reformatted
            // to two decimals.
            alertDialog.setMessage("Your account balance of "+sCurrencySymbol+sAccountBalanceDollars+" was enough to fully cover this "+sCurrencySymbol+sProgramPrice+" order, so no additional payment is needed. Your new account balance is "+sCurrencySymbol+String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated)+".");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // No card is charged in this path, so the saved order carries a chargeamount
                    // of 0.00.
                    processSuccessfulPayment();
                }
            });
            alertDialog.show();
        }

        // Runs for every branch, including the full-balance one, so the card panel or form is
        // already laid out behind whichever dialog was shown.
        refreshView();
    }

    // Called when the Fragment is visible to the user - keep this lightweight
    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashServicesPaymentMonerisFragment onStart...");

        super.onStart();

        // Register for specific intents
        IntentFilter filter = new IntentFilter();
        // Only this action is delivered; the receiver then filters further on the source extra.
        filter.addAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        // Register the receiver
        broadcastReceiver = new CarWashServicesPaymentMonerisFragmentReceiver(this);
        // The activity owns the registration, so onStop must unregister through the same activity.
        getActivity().registerReceiver(broadcastReceiver, filter);

        // Retrieve the currently stored customer
        if (AppManager.getInstance().monerisCustomer == null) {
            ((BaseActivity) getActivity()).monerisGetCustomer();
        }
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashServicesPaymentMonerisFragment onStop...");

        super.onStop();

        // Matches the registration in onStart; unregistering a receiver that was never registered
        // throws IllegalArgumentException, so this relies on onStop always following onStart.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashServicesPaymentMonerisFragment onDetach...");

        super.onDetach();

        // Cleared so the null checks in the alert methods skip dialogs once the fragment is
        // detached.
        context = null;
    }

    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        // If there is a stored card on the currently active customer, use that,
        // otherwise load the web view for adding a card
        if ((AppManager.getInstance().monerisCustomer != null) &&
                (AppManager.getInstance().monerisCustomer.optString("storedCard").equals("Y"))) {

            // Reveal the stored card view
            storedCardView.setVisibility(View.VISIBLE);

            // Hide the web view
            webView.setVisibility(View.GONE);

            // Refresh the values
            String sMaskedCardNumber = AppManager.getInstance().monerisCustomer.optString("maskedCardNumber");
            // optString returns an empty string for a missing key, so the labels go blank instead
            // of throwing.
            String sExpiryDate = AppManager.getInstance().monerisCustomer.optString("expiryDate");
            maskedCardNumber.setText(sMaskedCardNumber);
            expiryDate.setText(sExpiryDate);

        } else {
            // Each call rebuilds and reloads the whole form page.
            loadMonerisPaymentWebView();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadMonerisPaymentWebView() {

        Log.i("INFO", "Load Moneris Payment Webview...");

        // Hide the stored card view and show the web view
        storedCardView.setVisibility(View.GONE);
        // The panel and the form are always switched together, so exactly one of them is visible.
        webView.setVisibility(View.VISIBLE);

        // Set the loading progress text
        loadingProgressText.setText("Loading Payment Form");


        String sMonerisHostedTokenizationURL = "https://esqa.moneris.com/HPPtoken/index.php";
        Uri monerisHostedTokenizationUri = Uri.parse(sMonerisHostedTokenizationURL);
        // The origin is only scheme plus host, with no path or port; the page's message handler
        // compares each message's origin to it exactly.
        String sMonerisOrigin = monerisHostedTokenizationUri.getScheme()+"://"+monerisHostedTokenizationUri.getHost();
        // The query string sets the profile id, inline CSS for the body and text boxes, labels,
        // and enables the expiry and CVD fields. It is inserted unescaped inside single quotes in
        // the iframe src, so no value in it may contain a single quote.
        String sMonerisIframeUrl = sMonerisHostedTokenizationURL+"?id=YOUR_MONERIS_PROFILE_ID&css_body=margin:0px;background:rgb(200,200,200);&css_textbox=margin-top:3px;margin-bottom:10px;border-width:3px;border-style:solid;border-color:rgb(80,80,80);padding:8px;font-size:18px;&display_labels=1&css_textbox_pan=width:100%;&enable_exp=1&css_textbox_exp=width:50%;&exp_label=Expiry Date (MMYY)&enable_cvd=1&css_textbox_cvd=width:50%;";

        // Create the web view HTML to be loaded
        StringBuilder webViewHTML = new StringBuilder();

        webViewHTML.append(" <html>\n ");
        webViewHTML.append(" <head>\n ");
        webViewHTML.append(" <script>\n ");
        // doMonerisSubmit disables the button against repeat taps, then posts an empty message to
        // the iframe to ask the hosted page to tokenize the entered card. Returning false cancels
        // the button's default action, and the button is re-enabled only when the page is
        // reloaded.
        webViewHTML.append(" function doMonerisSubmit() {\n ");
        webViewHTML.append("  var payButton = document.getElementById('processPaymentButton');\n ");
        webViewHTML.append("  payButton.disabled = true;\n ");
        webViewHTML.append("  var monerisFrame = document.getElementById('monerisFrame').contentWindow;\n ");
        webViewHTML.append("  monerisFrame.postMessage('','"+sMonerisHostedTokenizationURL+"');\n ");
        webViewHTML.append("  return false;\n ");
        webViewHTML.append(" }\n ");
        // responseMessage ignores messages from any other origin, parses the JSON payload and
        // passes dataKey, responseCode converted to a string, and errorMessage to the bridge
        // object named Android.
        webViewHTML.append(" var responseMessage = function(e) {\n ");
        webViewHTML.append("  if (e.origin !== '"+sMonerisOrigin+"') {\n ");
        webViewHTML.append("   return;\n ");
        webViewHTML.append("  }\n ");
        webViewHTML.append("  var responseData = JSON.parse(e.data);\n ");
        webViewHTML.append("  Android.processMonerisTokenResponse(e.origin, responseData.dataKey, responseData.responseCode.toString(), responseData.errorMessage);\n ");
        webViewHTML.append(" }\n ");
        // The message listener is attached after the page loads, with attachEvent as a fallback
        // for engines without addEventListener.
        webViewHTML.append(" window.onload = function() {\n ");
        webViewHTML.append("  if (window.addEventListener) {\n ");
        webViewHTML.append("   window.addEventListener ('message', responseMessage, false);\n ");
        webViewHTML.append("  } else if (window.attachEvent) {\n ");
        webViewHTML.append("   window.attachEvent('onmessage', responseMessage);\n ");
        webViewHTML.append("  }\n ");
        webViewHTML.append(" }\n ");
        webViewHTML.append(" </script>\n ");
        webViewHTML.append(" </head>\n ");
        webViewHTML.append(" <body style='margin:0px;padding:15px;background:rgb(200,200,200);'>\n ");
        webViewHTML.append(" <table style='width:100%;height:100%;'>\n ");
        webViewHTML.append(" <tr>\n ");
        webViewHTML.append(" <td height='auto'>\n ");
        webViewHTML.append(" <span style='font-style:italic;font-size:14px;'>Do not put spaces or hyphens in the card number.</span>\n ");
        webViewHTML.append(" </td>\n ");
        webViewHTML.append(" </tr>\n ");
        webViewHTML.append(" <tr>\n ");
        webViewHTML.append(" <td height='auto'>\n ");
        webViewHTML.append(" <iframe id='monerisFrame' width='100%' height='250px' src='"+sMonerisIframeUrl+"' frameborder='0'></iframe>\n ");
        webViewHTML.append(" </td>\n ");
        webViewHTML.append(" </tr>\n ");
        webViewHTML.append(" <tr>\n ");
        webViewHTML.append(" <td height='auto'>\n ");
        webViewHTML.append(" <img src='file:///android_asset/images/secure_moneris_solutions_logo.png' alt='Securely Processed by Moneris' style='width:125px;' />\n ");
        webViewHTML.append(" </td>\n ");
        webViewHTML.append(" </tr>\n ");
        webViewHTML.append(" <tr>\n ");
        webViewHTML.append(" <td style='vertical-align:bottom'>\n ");
        webViewHTML.append(" <button id='processPaymentButton' style='clear:both;width:100%;background:rgb(255,115,36);color:rgb(255,255,255);font-size:20px;font-weight:bold;padding:15px;border:0px;border-radius:8px;'>Process Payment</button>\n ");
        webViewHTML.append(" </td>\n ");
        webViewHTML.append(" </tr>\n ");
        webViewHTML.append(" </table>\n ");
        // This script sits after the button so the element already exists when it is looked up.
        webViewHTML.append(" <script>\n ");
        webViewHTML.append(" var payButton = document.getElementById('processPaymentButton');\n ");
        webViewHTML.append(" payButton.addEventListener('click', doMonerisSubmit);\n ");
        webViewHTML.append(" </script>\n ");
        webViewHTML.append(" </body>\n ");
        webViewHTML.append(" </html>\n ");

        // Logs the complete generated page, including the full iframe URL.
        Log.i("INFO", "Loading Web View HTML... ["+webViewHTML+"]");

        // Load the web view
        WebSettings webSetting = webView.getSettings();
        // Needed for both the page scripts and the JavaScript bridge.
        webSetting.setJavaScriptEnabled(true);

        webSetting.setDisplayZoomControls(false);

        // The name "Android" must match the object the page script calls; a new bridge object is
        // added on every form load.
        webView.addJavascriptInterface(new WebViewJavascriptInterface(context), "Android");

        // Sends page console output to logcat; returning true marks each message as handled.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i("INFO", "Console Message ["+consoleMessage.message()+"], Line Number ["+consoleMessage.lineNumber()+"], Source ID ["+consoleMessage.sourceId()+"]");
                return true;
            }
        });

        // Page start and finish toggle the loading overlay for the loaded page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.i("INFO", "Web Page Started Loading URL ["+url+"]");

                // Reveal the progress spinner container/text
                loadingProgressContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.i("INFO", "Web Page Finished Loading URL ["+url+"]");

                // Hide the progress spinner container/text
                loadingProgressContainer.setVisibility(View.GONE);
            }
        });

        // Load the web view with the HTML code that contains our JavaScript to listen for a postMessage() event when the hosted tokenization iframe is done
        webView.loadDataWithBaseURL("file:///android_asset", webViewHTML.toString(), "text/html", "utf-8", "");
    }

    private void processSuccessfulPayment() {

        Log.i("INFO", "Process Successful Payment...");

        // See if we need to update the account balance amount
        String sAccountBalanceDollars = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        double accountBalanceDollars = sAccountBalanceDollars.isEmpty() ? 0d : Double.valueOf(sAccountBalanceDollars).doubleValue();
        // Exact comparison: an update is sent only when part of the balance was used, for example
        // 5.00 becoming 0.00; an unchanged balance makes no call.
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
            // Update the new account balance
            ((BaseActivity) getActivity()).updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        }

        // Generate an order reference ID
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        // Save the order details
        @SuppressWarnings("unchecked")
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sProgramName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME");
        // The item count is fixed at one with the program name as description; the completion
        // alert follows only if the save succeeds.
        saveOrderDetails(orderReferenceId, 1, sProgramName);
    }

    /**
     * Shown only after saveOrderDetails succeeds; dismissing it moves on to the wash-code screen
     * with the same reference ID.
     */
    private void displayOrderCompleteAlert(final String orderReferenceId) {

        Log.i("INFO", "Display Order Complete Alert... Order Reference ID ["+orderReferenceId+"]");
        if (context == null) {
            return;
        }

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is "+orderReferenceId+".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                displayNextView(orderReferenceId);
            }
        });
        alertDialog.show();
    }

    private void displayNextView(String orderReferenceId) {

        Log.i("INFO", "Display Next View...");

        // Display the next fragment
        @SuppressWarnings("unchecked")
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Adds the reference ID to the parameters map that is handed to the next fragment.
        parametersMap.put("com.valvazo.Autowash.KEY_ORDER_REFERENCE_ID", orderReferenceId);

        ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, parametersMap);
    }

    /**
     * Common end point for every failure: bad card data from the bridge, failed responses or
     * errors from the three web services, and JSON parsing errors.
     */
    private void displayChargeProcessingError(String errorMessage) {

        Log.i("INFO", "Display Charge Processing Error... Message ["+errorMessage+"]");
        if (context == null) {
            return;
        }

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

        // Refresh the view
        refreshView();
    }

    /**
     * Called from the JavaScript bridge with the token from the hosted page. Success continues
     * straight to monerisChargeCard, whose request carries only email, location, order ID and
     * amount, no card data.
     */
    private void monerisAddToken(String dataKey) {

        Log.i("INFO", "Moneris Add Token...");

        // Email and location fall back to empty strings when nothing is saved, and are sent as
        // they are.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        String webServiceUrl = "https://api.carwash-app.example/ws/mobile/monerisaddtoken.php";
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("locationid", locationId);
        postParameters.put("email", emailAddress);
        postParameters.put("token", dataKey);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Moneris Add Token) = ["+jsonResponse.toString()+"]");

                try {
                    // getBoolean and getString throw JSONException for a missing key or wrong
                    // type, and the catch turns that into the generic error dialog.
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                    } else {
                        // Token stored, now charge the card
                        monerisChargeCard();
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Moneris Add Token)... Message ["+exception.getMessage()+"]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@carwash-app.example to resolve this issue.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Moneris Add Token)... Error Message ["+error.getMessage()+"]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@carwash-app.example to resolve this issue.");
            }
        };

        // Giving JsonObjectRequest a non-null JSON body makes Volley send a POST with that body;
        // every value in the map is a string.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        // Caching is off, so each submission reaches the server.
        httpRequest.setShouldCache(false);
        // Volley delivers both listeners on the main thread, so the dialogs they open are built on
        // the UI thread.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL ["+webServiceUrl+"]");
    }

    /**
     * Called by the PAY button and after a token is added; the request names no card, only the
     * customer email, location, a fresh order ID and the amount.
     */
    private void monerisChargeCard() {

        Log.i("INFO", "Moneris Charge Card...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        String webServiceUrl = "https://api.carwash-app.example/ws/mobile/monerischargecard.php";
        Map<String, String> postParameters = new HashMap<>();
        // Same 10-character format as in processSuccessfulPayment, but generated on every call, so
        // each attempt gets its own order ID.
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();
        String orderId = orderReferenceId;
        // Rounds to two decimals, for example a computed 14.999 is sent as "15.00".
        String sCreditCardChargeAmountDollars = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("locationid", locationId);
        postParameters.put("orderid", orderId);
        postParameters.put("email", emailAddress);
        postParameters.put("amount", sCreditCardChargeAmountDollars);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Moneris Charge Card) = ["+jsonResponse.toString()+"]");

                try {
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                    } else {
                        // Only a response whose error flag is false leads on to updating the
                        // balance and saving the order.
                        processSuccessfulPayment();
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Moneris Charge Card)... Message ["+exception.getMessage()+"]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@carwash-app.example to resolve this issue.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Moneris Charge Card)... Error Message ["+error.getMessage()+"]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@carwash-app.example to resolve this issue.");
            }
        };

        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL ["+webServiceUrl+"], Post Parameters ["+postParameters.toString()+"]");
    }

    /**
     * Last web-service call in the flow; it runs after a successful charge, or directly when the
     * balance covers the whole price.
     */
    private void saveOrderDetails(final String orderReferenceId, int itemCount, String orderDescription) {

        Log.i("INFO", "Save Order Details... Order Reference ID ["+orderReferenceId+"], Item Count ["+itemCount+"], Order Description ["+orderDescription+"]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        @SuppressWarnings("unchecked")
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Reads the two-decimal effective price that onViewCreated wrote under this key.
        String sProgramPrice = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE");

        String webServiceUrl = "https://api.carwash-app.example/ws/mobile/saveorderdetails.php";
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("orderid", orderReferenceId);
        // Sends 0.00 when the balance paid for the whole order.
        postParameters.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        postParameters.put("orderamount", sProgramPrice);
        postParameters.put("itemcount", String.valueOf(itemCount));
        postParameters.put("description", orderDescription);
        postParameters.put("locationid", locationId);

        // Order items (a single item for the selected program)
        JSONArray orderItems = new JSONArray();
        Map<String, String> orderItemMap = new HashMap<>();
        orderItemMap.put("itemquantity", String.valueOf(itemCount));
        orderItemMap.put("itemtitle", orderDescription);
        JSONObject orderItem = new JSONObject(orderItemMap);
        orderItems.put(orderItem);
        // The items array is turned into a string, so it travels as a string field inside the JSON
        // body, for example [{"itemquantity":"1","itemtitle":"..."}].
        postParameters.put("orderitems", orderItems.toString());

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Save Order Details) = ["+jsonResponse.toString()+"]");

                try {
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                    } else {
                        displayOrderCompleteAlert(orderReferenceId);
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message ["+exception.getMessage()+"]");
                    // By this point any card charge has already succeeded, so the failure messages
                    // here include the reference ID.
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@carwash-app.example to resolve this issue and mention order reference ID "+orderReferenceId+".");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message ["+error.getMessage()+"]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@carwash-app.example to resolve this issue and mention order reference ID "+orderReferenceId+".");
            }
        };

        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL ["+webServiceUrl+"], Post Parameters ["+postParameters.toString()+"]");
    }

    // -------------------------------------------------------------
    // Additional Embedded Classes
    // -------------------------------------------------------------

    public class WebViewJavascriptInterface {

        Context interfaceContext;

        /** Instantiate the interface and set the context */
        WebViewJavascriptInterface(Context context) {
            interfaceContext = context;
        }

        /**
         * Called by the page script with responseCode already turned into a string; contains
         * rather than equals means a combined value such as "943,945" yields both "Invalid card
         * number" and "Invalid CVD code".
         */
        @JavascriptInterface
        public void processMonerisTokenResponse(String originUrl, String dataKey, String responseCode, String errorMessage) {

            Log.i("INFO", "Process Token Response... Origin URL ["+originUrl+"], Response Code ["+responseCode+"], Error Message ["+errorMessage+"]");

            // Call the Web Service that stores the data key, card details and customer ID
            if (responseCode.contains("001")) {

                monerisAddToken(dataKey);

            } else {

                // Display the issue to the user
                // 943 = Invalid card number
                // 944 = Invalid expiration date
                // 945 = Invalid CVD code

                ArrayList<String> errorMessages = new ArrayList<String>();
                if (responseCode.contains("943")) {
                    errorMessages.add("Invalid card number");
                }
                if (responseCode.contains("944")) {
                    errorMessages.add("Invalid expiration date");
                }
                if (responseCode.contains("945")) {
                    errorMessages.add("Invalid CVD code");
                }
                // When no known code matched, a generic message is shown; several matches are
                // joined with commas.
                final String displayMessage = errorMessages.isEmpty() ? "Invalid card data" : TextUtils.join(", ", errorMessages);

                // Display an alert (JavaScript interface calls arrive off the UI thread)
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        displayChargeProcessingError(displayMessage);
                    }
                });
            }
        }
    }

    public class CarWashServicesPaymentMonerisFragmentReceiver extends BroadcastReceiver {
        private CarWashServicesPaymentMonerisFragment fragment = null;

        /**
         * Holds the fragment so the broadcast can call its private refreshView.
         */
        public CarWashServicesPaymentMonerisFragmentReceiver(CarWashServicesPaymentMonerisFragment theFragment) {
            this.fragment = theFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "CarWashServicesPaymentMonerisFragmentReceiver Got Intent Action ["+intent.getAction()+"]");

            // The intent must carry an action and a SOURCE extra, since equals is called on both
            // values directly.
            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                // Retrieve the source
                String source = intent.getExtras().getString("com.valvazo.Autowash.SOURCE");

                // Account balance refresh
                if (source.equals("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH")) {

                    // Refresh the entire view
                    fragment.refreshView();
                }
            }
        }
    }
}
