/*
 * Runs the card-payment step of checkout: it shows either a stored card with a pay button or a
 * hosted tokenization form inside a WebView. The form page posts a request into its iframe, gets
 * the token reply back through a JavaScript bridge, and hands it to Java on the UI thread. From
 * there, queued HTTP requests run strictly in sequence: add the token, charge the card, then save
 * the order details, with each step started only from the previous step's success callback. Any
 * failure shows an error dialog and rebuilds the card view. A charge success may update the
 * account balance and clears the shared shopping cart, and a successful save ends with an
 * order-complete dialog.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.ShoppingCartItem;
import com.valvazo.Autowash.utilities.ShoppingCartItemOptionValue;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are looked up in onViewCreated and later read by click, WebView, bridge and HTTP
 * callbacks, so those callbacks assume the view exists. context is the attached host, is cleared
 * in onDetach, and the dialog methods return early when it is null.
 */
@SuppressWarnings("ALL")
public class CheckoutMonerisPaymentFragment extends Fragment {

    // Class Members
    Context context;
    /**
     * Receives the background image, blurred or not, once the asynchronous Picasso load succeeds.
     */
    FrameLayout frameLayout;
    /**
     * Overlay shown while the page loads and while HTTP steps run; displayChargeProcessingError
     * hides it again when a context is attached.
     */
    RelativeLayout loadingProgressContainer;
    /**
     * Switched between "Loading Payment Form" and "Processing Payment" depending on which step is
     * running.
     */
    TextView loadingProgressText;
    /**
     * Hosts the generated payment page and is also used to post the bridge callback onto the UI
     * thread.
     */
    WebView webView;
    /**
     * Shown instead of the WebView when the customer record flags a stored card.
     */
    RelativeLayout storedCardView;
    TextView maskedCardNumber;
    TextView expiryDate;

    /**
     * The platform recreates fragments through this no-argument constructor, so all inputs arrive
     * through getArguments.
     */
    public CheckoutMonerisPaymentFragment() {}

    /**
     * Both onAttach overloads route to onAttachToContext, so context is set whichever one the
     * platform calls; a second call stores the same object.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CheckoutMonerisPaymentFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * This deprecated Activity overload is the one older platform versions call.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CheckoutMonerisPaymentFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CheckoutMonerisPaymentFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutMonerisPaymentFragment onCreateView...");
        // Only inflates the layout; all wiring happens in onViewCreated once the view exists.
        return inflater.inflate(R.layout.fragment_checkout_moneris_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // View Code
        Log.i("INFO", "Inside CheckoutMonerisPaymentFragment onViewCreated...");

        // (Background Image) Use Picasso to Load View Background Image, and Implement Callback to Blur Image as Needed
        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        // Picasso loads into an ImageView that is never added to the layout; it only holds the
        // drawable that becomes the container background.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_checkout_moneris_payment_container);
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                // Blurring is the default: an empty setting or "Y" blurs, and any other value,
                // such as "N", uses the image as loaded.
                if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                    try {

                        // Get Original Background Image and Scale Down for Blur Effect
                        ImageView blurredBackgroundImage = backgroundImage;
                        // blurredBackgroundImage is the same ImageView as backgroundImage, so
                        // setting the blurred bitmap below replaces the drawable both names refer
                        // to.
                        Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();
                        double scaleWidth = 0.25;
                        double scaleHeight = 0.25;
                        // Shrinking to a quarter first makes the blur cheaper. For example,
                        // 1000x800 becomes 250x200, and because the (int) casts truncate, a width
                        // of 1001 also becomes 250.
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleWidth), (int) (bitmap.getHeight() * scaleHeight), false);

                        // Apply Blur Effect
                        bitmap = AppManager.getInstance().blurImage(bitmap);

                        // Scale Back Up to Original Size
                        scaleWidth = 4.0;
                        scaleHeight = 4.0;
                        // Scaling by 4 restores roughly the original size: 250x200 returns to
                        // 1000x800, while the 250 truncated from 1001 comes back as 1000.
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleWidth), (int) (bitmap.getHeight() * scaleHeight), false);
                        blurredBackgroundImage.setImageBitmap(bitmap);

                        // Set Blurred Background Image
                        frameLayout.setBackground(blurredBackgroundImage.getDrawable());

                    } catch (OutOfMemoryError exception) {
                        // If memory runs out during scaling or blurring, the drawable as loaded is
                        // set as the background instead.
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                } else {
                    frameLayout.setBackground(backgroundImage.getDrawable());
                }
            }

            @Override
            public void onError() {
                // No background is set from code here, so the container keeps whatever its layout
                // gives it.
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // Set Menu Item Title
        TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_checkout_moneris_payment_title);
        // Requires a MENU_ITEM_TITLE argument; getArguments is assumed non-null here and in every
        // later read of BUNDLE_PARAMETERS_MAP.
        toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

        // Retrieve BUNDLE_PARAMETERS_MAP for Configuring UI Controls
        final HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // "Back" Button Event Handler
        ImageView backButton = (ImageView) view.findViewById(R.id.img_checkout_moneris_payment_back_button);
        // Back returns to the confirm-order fragment with the same parameter map, so the amounts
        // and choices made there carry over.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CheckoutMoneris", "Confirm Order", true, bundleParametersMap);
            }
        });

        // Control Visibility of Back Button
        backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

        // Loading Progress Container Visibility
        loadingProgressContainer = (RelativeLayout) view.findViewById(R.id.moneris_payment_loading_progress_container);
        // The overlay starts hidden; the WebView client and the HTTP steps show it when needed.
        loadingProgressContainer.setVisibility(View.GONE);

        // Loading Progress Text Message
        loadingProgressText = (TextView) view.findViewById(R.id.text_loading_moneris);

        // Moneris Payment WebView Object Reference
        webView = (WebView) view.findViewById(R.id.webview_moneris_payment);

        // Stored Card
        storedCardView = (RelativeLayout) view.findViewById(R.id.moneris_stored_card_view);
        maskedCardNumber = (TextView) view.findViewById(R.id.moneris_stored_card_number_value);
        expiryDate = (TextView) view.findViewById(R.id.moneris_stored_card_expiry_date_value);

        // "Add New Card" Button
        RelativeLayout buttonAddCard = (RelativeLayout) view.findViewById(R.id.moneris_add_new_card_container);
        // Add New Card replaces the stored-card view with the tokenization form; a token obtained
        // there goes through monerisAddToken before any charge.
        buttonAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed ADD NEW CARD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                loadMonerisPaymentWebView();
            }
        });

        // "Pay" Button (For Charging Stored Card)
        Button buttonPayStoredCard = (Button) view.findViewById(R.id.button_moneris_charge_stored_card);
        // Pay charges directly, with no tokenization or add-token request; this path is offered
        // only when refreshView found the stored-card flag.
        buttonPayStoredCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed PAY (Stored Card)");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                monerisChargeCard();
            }
        });

        // Refresh View; WebView or Stored Card
        refreshView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CheckoutMonerisPaymentFragment onDetach...");
        super.onDetach();
        // Clearing context lets the dialog methods detect a detached fragment and return early
        // when a late HTTP or bridge callback arrives.
        this.context = null;
    }

    /**
     * Refresh View Depending on State of Stored Card
     */
    private void refreshView() {
        // Chooses the view from AppManager.monerisCustomer. A record whose storedCard value is "Y"
        // shows its masked number and expiry; a null record or any other value falls through to
        // the entry form.
        Log.i("INFO", "Refresh View...");
        if ((AppManager.getInstance().monerisCustomer != null) && (AppManager.getInstance().monerisCustomer.optString("storedCard").equals("Y"))) {
            storedCardView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            String sMaskedCardNumber = AppManager.getInstance().monerisCustomer.optString("maskedCardNumber");
            String sExpiryDate = AppManager.getInstance().monerisCustomer.optString("expiryDate");
            maskedCardNumber.setText(sMaskedCardNumber);
            expiryDate.setText(sExpiryDate);
        } else {
            // loadMonerisPaymentWebView hides the stored-card view itself, so this branch needs no
            // visibility changes of its own.
            loadMonerisPaymentWebView();
        }
    }

    /**
     * Load Moneris Payment WebView
     */
    private void loadMonerisPaymentWebView() {

        Log.i("INFO", "Load Moneris Payment Webview...");
        storedCardView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        // The text is set now so the overlay reads correctly when onPageStarted shows it for this
        // page.
        loadingProgressText.setText("Loading Payment Form");

        // Process Moneris Payment Hosted Tokenization Page in WebView
        String sMonerisHostedTokenizationURL = "https://esqa.moneris.com/HPPtoken/index.php";
        // The iframe source is the hosted page URL plus query parameters that style the form and
        // turn on labels and the expiry and CVD fields.
        String sMonerisIframeUrl = sMonerisHostedTokenizationURL + "?"
                + "id=YOUR_HOSTED_TOKENIZATION_ID&"
                + "css_body=margin:0px;background:rgb(200,200,200);&"
                + "css_textbox=margin-top:3px;margin-bottom:10px;border-width:3px;border-style:solid;border-color:rgb(80,80,80);padding:8px;font-size:18px;&"
                + "display_labels=1&css_textbox_pan=width:100%;&"
                + "enable_exp=1&css_textbox_exp=width:50%;&exp_label=Expiry Date (MMYY)&"
                + "enable_cvd=1&css_textbox_cvd=width:50%;";
        Uri monerisHostedTokenizationUri = Uri.parse(sMonerisHostedTokenizationURL);
        String sMonerisOrigin = monerisHostedTokenizationUri.getScheme() + "://" + monerisHostedTokenizationUri.getAuthority();

        // Build WebView HTML
        StringBuilder webViewHTML = new StringBuilder();
        webViewHTML.append(" <html>\n ");
        webViewHTML.append(" <head>\n ");
        webViewHTML.append(" <script>\n ");
        // doMonerisSubmit posts an empty message into the iframe, and the hosted form answers with
        // a message handled by responseMessage; returning false suppresses any default button
        // action.
        webViewHTML.append(" function doMonerisSubmit() {\n ");
        webViewHTML.append("  var payButton = document.getElementById('processPaymentButton');\n ");
        // The button is never re-enabled within the page. After a failed reply,
        // displayChargeProcessingError calls refreshView, which, without a stored card, reloads
        // the whole page with a fresh button.
        webViewHTML.append("  payButton.disabled = true;\n ");
        webViewHTML.append("  var monerisFrame = document.getElementById('monerisFrame').contentWindow;\n ");
        webViewHTML.append("  monerisFrame.postMessage('','" + sMonerisHostedTokenizationURL + "');\n ");
        webViewHTML.append("  return false;\n ");
        webViewHTML.append(" }\n ");
        webViewHTML.append(" var responseMessage = function(e) {\n ");
        // Messages from any other origin are dropped, so only replies from the hosted page reach
        // the Android bridge.
        webViewHTML.append("  if (e.origin !== '" + sMonerisOrigin + "') {\n ");
        webViewHTML.append("   return;\n ");
        webViewHTML.append("  }\n ");
        webViewHTML.append("  var responseData = JSON.parse(e.data);\n ");
        // The reply is parsed as JSON and its fields go to the Java bridge, with responseCode
        // converted by toString. "Android" must match the name given to addJavascriptInterface.
        webViewHTML.append("  Android.processMonerisTokenResponse(e.origin, responseData.dataKey, responseData.responseCode.toString(), responseData.errorMessage);\n ");
        webViewHTML.append(" }\n ");
        // The listener is attached on load, with attachEvent as a fallback for engines without
        // addEventListener.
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
        // The table spans the page height, and the last row aligns the pay button to the bottom.
        webViewHTML.append(" <table style='width:100%;height:100%;'>\n ");
        webViewHTML.append(" <tr>\n ");
        webViewHTML.append(" <td height='auto'>\n ");
        webViewHTML.append(" <span style='font-style:italic;font-size:14px;'>Do not put spaces or hyphens in the card number.</span>\n ");
        webViewHTML.append(" </td>\n ");
        webViewHTML.append(" </tr>\n ");
        webViewHTML.append(" <tr>\n ");
        webViewHTML.append(" <td height='auto'>\n ");
        webViewHTML.append(" <iframe id='monerisFrame' width='100%' height='250px' src='" + sMonerisIframeUrl + "' frameborder='0'></iframe>\n ");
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
        // This script sits after the button element in the body so getElementById finds it; run
        // from the head, it would return null.
        webViewHTML.append(" <script>\n ");
        webViewHTML.append(" var payButton = document.getElementById('processPaymentButton');\n ");
        webViewHTML.append(" payButton.addEventListener('click', doMonerisSubmit);\n ");
        webViewHTML.append(" </script>\n ");
        webViewHTML.append(" </body>\n ");
        webViewHTML.append(" </html>\n ");
        Log.i("INFO", "Loading Web View HTML... [" + webViewHTML + "]");

        // Apply Web View Settings
        WebSettings webSetting = webView.getSettings();
        // JavaScript must be on for both the page script and the bridge call registered next.
        // Settings, bridge and clients are applied again on every call, for example each time Add
        // New Card is pressed.
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDisplayZoomControls(false);

        // Web View Javascript Interface (Android Interface)
        webView.addJavascriptInterface(new WebViewJavascriptInterface(context), "Android");

        // Configure Web View Chrome Client
        webView.setWebChromeClient(new WebChromeClient() {

            // Detect JavaScript Console Messages For Debugging WebView
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Sends page console output to logcat; returning true marks the message as
                // handled.
                Log.i("INFO", "Console Message [" + consoleMessage.message() + "], Line Number [" + consoleMessage.lineNumber() + "], Source ID [" + consoleMessage.sourceId() + "]");
                return true;
            }
        });

        // Configure Web View Client
        webView.setWebViewClient(new WebViewClient() {

            // The overlay shows when loading begins and hides in onPageFinished, covering the form
            // load with the text set earlier.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("INFO", "Web Page Started Loading URL [" + url + "]");
                // Handle Transitions; Display Transitions Progress Bar
                loadingProgressContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("INFO", "Web Page Finished Loading URL [" + url + "]");
                // Handle Transitions; Hide Transitions Progress Bar
                loadingProgressContainer.setVisibility(View.GONE);
            }
        });

        // Display WebView Content Using HTML
        webView.loadDataWithBaseURL("file:///android_asset", webViewHTML.toString(), "text/html", "utf-8", "");
    }

    /**
     * 1. Process Successful Payment
     * @param orderReferenceId Order Reference ID
     */
    private void processSuccessfulPayment(String orderReferenceId) {

        // Runs after a successful charge. Order matters: saveOrderDetails reads the shopping cart
        // while building its request, so the cart is cleared only at the very end.
        Log.i("INFO", "Process Successful Payment... Order ID [" + orderReferenceId + "]");
        loadingProgressContainer.setVisibility(View.GONE);
        AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        // Build Order Description
        ArrayList<String> itemTitles = new ArrayList<>();
        // Each item becomes a description entry: two of "Wash" with options Wax and Dry plus one
        // "Vacuum" gives "2 x Wash (Wax, Dry), 1 x Vacuum", and items without options get no
        // parentheses.
        for(ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {
            ArrayList<String> orderItemOptions = new ArrayList<>();
            for(ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                orderItemOptions.add(shoppingCartItemOptionValue.getTitle());
            }
            String optionsSuffix = orderItemOptions.isEmpty() ? "" : " (" + TextUtils.join(", ", orderItemOptions) + ")";
            itemTitles.add(shoppingCartItem.getItemQuantity() + " x " + shoppingCartItem.getTitle() + optionsSuffix);
        }
        String orderDescription = TextUtils.join(", ", itemTitles);
        // Every "&" becomes "and", so "Wash & Wax" is sent as "Wash and Wax".
        orderDescription = orderDescription.replace("&", "and");

        // Retrieve Account Balance Values for Use Below
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sCreditCardChargeAmountDollars = parametersMap.get("com.valvazo.Autowash.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS");
        // The balance and referral keys must be in the argument map; a null value would make the
        // equals and isEmpty calls below throw.
        String sAccountBalanceDollars = parametersMap.get("com.valvazo.Autowash.KEY_ACCOUNT_BALANCE_DOLLARS");
        String sAccountBalanceDollarsUpdated = parametersMap.get("com.valvazo.Autowash.KEY_ACCOUNT_BALANCE_DOLLARS_UPDATED");
        String sReferralCodeValue = parametersMap.get("com.valvazo.Autowash.KEY_REFERRAL_CODE_VALUE");

        // Save Order Details
        this.saveOrderDetails(orderReferenceId, AppManager.getInstance().shoppingCartItems.size(), orderDescription);

        // Update Account Balance if Changed
        if (!sAccountBalanceDollars.equals(sAccountBalanceDollarsUpdated)) {
            ((BaseActivity)getActivity()).updateAccountBalance(sAccountBalanceDollarsUpdated);
        }

        // Process Referral Code Purchase for Account Balance
        if (!sReferralCodeValue.isEmpty()) {
            // A referral purchase is reported only when a non-empty code was passed in; that
            // request's outcome is only logged.
            this.processReferralCodePurchase(sReferralCodeValue);
        }

        // Refresh App Content for Updated Loyalty Points Balance
        ((BaseActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        // Clear Shopping Cart Items
        AppManager.getInstance().shoppingCartItems.clear();
    }

    /**
     * 2. Display Order Complete Alert
     * @param orderReferenceId Order Reference ID
     */
    private void displayOrderCompleteAlert(String orderReferenceId) {

        // Ends the successful flow from the saveOrderDetails success callback; nothing is shown
        // once the fragment has been detached.
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");
        if (context == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".");
        // OK moves to the Menu fragment without a back button, leaving the checkout screens
        // behind.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Display the Menu
                ((TabsActivity)getActivity()).displayFragment("Menu", "Menu", false, null);
            }
        });
        alertDialog.show();
    }

    /**
     * 3. Display Charge Processing Error
     * @param errorMessage Error Message
     */
    private void displayChargeProcessingError(String errorMessage) {

        // Shared failure handler for the token reply and for the add-token, charge and save
        // requests. When detached, it returns before hiding the overlay.
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");
        if (context == null) {
            return;
        }
        loadingProgressContainer.setVisibility(View.GONE);
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        // OK sends the user back to the confirm-order screen with the original parameter map.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Display the Checkout View
                displayCheckoutView();
            }
        });
        // refreshView runs while the dialog is still open, so the card view is rebuilt behind it:
        // either the stored card again or a freshly loaded form.
        alertDialog.show();
        // Refresh View; Causes WebView or Stored Card to be Loaded
        refreshView();
    }

    /**
     * 4. Display the Checkout View
     */
    private void displayCheckoutView() {

        // Display Checkout View
        HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        ((TabsActivity)getActivity()).displayFragment("CheckoutMoneris", "Confirm Order", true, bundleParametersMap);
    }

    /**
     * Inner class for Javascript interface between Android and Moneris API Web View Page Events
     */
    public class WebViewJavascriptInterface {

        // Class Members
        Context interfaceContext;

        // Constructor
        WebViewJavascriptInterface(Context context) {
            this.interfaceContext = context;
        }

        /**
         * 2. Process Moneris Token Response
         * @param originUrl Origin URL
         * @param dataKey Data Key (Token)
         * @param responseCode Response Code
         * @param errorMessage Error Message
         */
        @JavascriptInterface
        public void processMonerisTokenResponse(final String originUrl, String dataKey, String responseCode, String errorMessage) {

            // Called by the page script through the "Android" bridge with the parsed reply;
            // dataKey is the token that monerisAddToken sends on.
            Log.i("INFO", "Process Token Response... Origin URL [" + originUrl + "], Response Code [" + responseCode + "], Error Message [" + errorMessage + "]");

            // JavaScript interface calls arrive on a background thread, so handle the response on the UI thread.
            webView.post(new Runnable() {
                // Posting to the WebView moves the work onto the UI thread, where the view changes
                // and dialogs in these methods must happen.
                @Override
                public void run() {
                    // Valid Token Result Returned, Make HTTP Request to Add Token
                    if (responseCode.contains("001")) {

                        // Codes are matched by substring, so any code string containing "001"
                        // counts as success and passes the returned token on.
                        monerisAddToken(dataKey);
                    } else {

                        ArrayList<String> errorMessages = new ArrayList<>();
                        // Each recognized code adds one message. For "943,945" the text is
                        // "Invalid card number, Invalid CVD code", and a string matching none of
                        // the three gives "Invalid card data".
                        if (responseCode.contains("943")) {
                            errorMessages.add("Invalid card number");
                        }
                        if (responseCode.contains("944")) {
                            errorMessages.add("Invalid expiration date");
                        }
                        if (responseCode.contains("945")) {
                            errorMessages.add("Invalid CVD code");
                        }

                        String errorText = errorMessages.isEmpty() ? "Invalid card data" : TextUtils.join(", ", errorMessages);

                        // Display Summarized Error Message
                        displayChargeProcessingError(errorText);
                    }
                }
            });
        }
    }

    /**
     * 3. Moneris Add Token
     * @param dataKey Data Key (Token)
     */
    private void monerisAddToken(final String dataKey) {

        // Registers the token with the server for the signed-in user and location; the card is
        // charged only from the success branch of the reply.
        Log.i("INFO", "Moneris Add Token...");
        loadingProgressText.setText("Processing Payment");
        loadingProgressContainer.setVisibility(View.VISIBLE);

        // Retrieve Data Values for HTTP Request
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Email and location come from the app's shared preferences, and a missing value is sent
        // as an empty string.
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // HTTP Configuration
        String webServiceUrl = "https://www.carwash-services.example/ws/mobile/monerisaddtoken.php";
        final Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("locationid", locationId);
        postParameters.put("email", emailAddress);
        postParameters.put("token", dataKey);

        // Response.Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                // Handle Web Service Response
                Log.i("INFO", "Web Service Response (Moneris Add Token) = [" + jsonResponse.toString() + "]");
                try {
                    // The reply must carry a boolean "error". True shows its "errorMessage", false
                    // moves on to the charge, and a missing or malformed field lands in the
                    // JSONException branch with a generic message.
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                    } else {
                        monerisChargeCard();
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Moneris Add Token)... Message [" + exception.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@carwash-services.example to resolve this issue.");
                }
            }
        };

        // Response.ErrorListener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            // Network and HTTP failures reported by Volley end in the same generic error dialog.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Moneris Add Token)... Error Message [" + error.getMessage() + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@carwash-services.example to resolve this issue.");
            }
        };

        // POST Method
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);

        // Web Service Request (Execution)
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * 4. Moneris Charge Card
     */
    private void monerisChargeCard() {

        // Reached from the stored-card Pay button or after a successful add-token reply; it
        // charges the amount from the argument map under a new order ID.
        Log.i("INFO", "Moneris Charge Card...");
        loadingProgressText.setText("Processing Payment");
        loadingProgressContainer.setVisibility(View.VISIBLE);

        // Retrieve Data Values for HTTP Request
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // HTTP Configuration
        String webServiceUrl = "https://www.carwash-services.example/ws/mobile/monerischargecard.php";
        final Map<String, String> postParameters = new HashMap<>();
        // Order ID: First 10 Characters of a Random UUID
        final String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-","").substring(0, 10).toUpperCase();
        final String orderId = orderReferenceId;
        HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sCreditCardChargeAmountDollars = bundleParametersMap.get("com.valvazo.Autowash.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS");
        // Monetary Amount that Should Include Two Decimal Places
        if (!sCreditCardChargeAmountDollars.contains(".")) {
            sCreditCardChargeAmountDollars += ".00";
        }
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("locationid", locationId);
        postParameters.put("orderid", orderId);
        postParameters.put("email", emailAddress);
        postParameters.put("amount", sCreditCardChargeAmountDollars);

        // Response.Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                // Handle Web Service Response
                Log.i("INFO", "Web Service Response (Moneris Charge Card) = [" + jsonResponse.toString() + "]");
                try {
                    // On success, the same orderId goes to processSuccessfulPayment, so the saved
                    // order carries the ID the charge was made under.
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                    } else {
                        // Charge Succeeded
                        processSuccessfulPayment(orderId);
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Moneris Charge Card)... Message [" + exception.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@carwash-services.example to resolve this issue.");
                }
            }
        };

        // Response.ErrorListener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Moneris Charge Card)... Error Message [" + error.getMessage() + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@carwash-services.example to resolve this issue.");
            }
        };

        // POST Method
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);

        // Web Service Request (Execution)
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * 5. Save Order Details
     * @param orderReferenceId Order Reference ID
     * @param itemCount        Number of Items in Order
     * @param orderDescription Description of Order Items
     */
    private void saveOrderDetails(final String orderReferenceId, int itemCount, final String orderDescription) {

        // Final HTTP step, started from processSuccessfulPayment; its reply decides between the
        // order-complete dialog and an error.
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");

        // Retrieve Data Values for HTTP Request
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Retrieve Monetary Amounts
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The charge amount here is the raw argument value, without the ".00" padding that
        // monerisChargeCard adds.
        String sCreditCardChargeAmountDollars = parametersMap.get("com.valvazo.Autowash.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS");
        String sShoppingCartTotalAmountDollars = parametersMap.get("com.valvazo.Autowash.KEY_SHOPPING_CART_TOTAL_AMOUNT_DOLLARS");

        // HTTP Configuration
        String webServiceUrl = "https://www.carwash-services.example/ws/mobile/saveorderdetails.php";
        final Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("orderid", orderReferenceId);
        postParameters.put("chargeamount", sCreditCardChargeAmountDollars);
        postParameters.put("orderamount", sShoppingCartTotalAmountDollars);
        postParameters.put("itemcount", String.valueOf(itemCount));
        postParameters.put("description", orderDescription);
        postParameters.put("locationid", locationId);
        // Pickup Time UTC
        HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The pickup time is optional; when the key is absent, an empty string is sent.
        String sPickupTimeUTC = bundleParametersMap.get("com.valvazo.Autowash.KEY_REQUESTED_PICKUP_TIME_UTC") != null ? bundleParametersMap.get("com.valvazo.Autowash.KEY_REQUESTED_PICKUP_TIME_UTC") : "";
        postParameters.put("pickuptimeutc", sPickupTimeUTC);

        // Order Items
        JSONArray orderItems = new JSONArray();

        // Order Items Loop Block
        for(ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {

            // Order Item Map
            Map<String, String> orderItemMap = new HashMap<>();
            // Each cart item becomes a JSON object of string fields, with its option titles joined
            // as in the order description but without parentheses.
            orderItemMap.put("itemimageurl", shoppingCartItem.getImageUrl());
            orderItemMap.put("itemquantity", String.valueOf(shoppingCartItem.getItemQuantity()));
            orderItemMap.put("itemtitle", shoppingCartItem.getTitle());
            orderItemMap.put("itemcomments", shoppingCartItem.getComments());
            ArrayList<String> orderItemOptions = new ArrayList<>();
            for(ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                orderItemOptions.add(shoppingCartItemOptionValue.getTitle());
            }

            // Order Item Add Options Details
            orderItemMap.put("itemoptions", TextUtils.join(", ", orderItemOptions));

            // Order Item Add To Order Items Array
            JSONObject orderItem = new JSONObject(orderItemMap);
            orderItems.put(orderItem);
        }
        // The items array is turned into a string first, so the body holds the array as text
        // inside a string field rather than as a nested array.
        postParameters.put("orderitems", orderItems.toString());

        // Response.Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                // Handle Web Service Response
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + jsonResponse.toString() + "]");
                try {
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                    } else {
                        // Display Order Complete Alert
                        displayOrderCompleteAlert(orderReferenceId);
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + exception.getMessage() + "]");
                    // Error texts from this step include the order ID because the card has already
                    // been charged by this point.
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@carwash-services.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
                }
            }
        };

        // Response.ErrorListener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@carwash-services.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
            }
        };

        // POST Method
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);

        // Web Service Request (Execution)
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Process Referral Code Purchase
     * @param referralCode Referral Code
     */
    private void processReferralCodePurchase(final String referralCode) {

        // Reports to the server that a referral code was used with this purchase; the outcome is
        // only logged and does not affect the order flow.
        Log.i("INFO", "Process Referral Code Purchase [" + referralCode + "]");

        // Retrieve Data Values for HTTP Request
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // HTTP Configuration; Query Values Are URL-Encoded
        String webServiceUrl = "https://www.carwash-services.example/ws/mobile/processreferralcodepurchase.php";
        // Uri.encode escapes each query value, so a referral code "AB 12" is sent as "AB%2012".
        webServiceUrl += "?appid=YOUR_APP_ID&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(emailAddress) + "&referralcode=" + Uri.encode(referralCode);

        // Response.Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Process Referral Code Purchase) = [" + jsonResponse.toString() + "]");
            }
        };

        // Response.ErrorListener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code Purchase)... Error Message [" + error.getMessage() + "]");
            }
        };

        // GET Method
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        httpRequest.setShouldCache(false);

        // Web Service Request (Execution)
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }
}
