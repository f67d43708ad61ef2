/*
 * Takes card payment for an eGift card purchase, either against a card already on file or through
 * a hosted tokenization form shown in a WebView. refreshView picks the path. A stored card shows
 * its masked number and a Pay button; otherwise the form page is built, and its script hands the
 * returned data key to the Java bridge. From there control runs as a chain of Volley requests,
 * each started from the previous one's success listener: monerisAddToken, then
 * monerisChargeCardGiftCard, then saveOrderDetails, ending in a completion dialog. Each failure
 * along the chain goes to displayChargeProcessingError. The gift card values come from the
 * fragment arguments, and the user's email and location ID from shared preferences.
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
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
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
 * The view fields are assigned in onViewCreated and read by every later step. The payment methods,
 * the bridge callback and the WebView clients therefore rely on the view having been created
 * first.
 */
public class GiftCardMonerisPaymentFragment extends Fragment {

    public class WebViewJavascriptInterface {
        Context interfaceContext;

        WebViewJavascriptInterface(Context context) {
            interfaceContext = context;
        }

        /**
         * Called by the page's message listener with the fields of the tokenization frame's JSON
         * reply. responseCode arrives as a string because the script calls toString() on it before
         * the call.
         */
        @JavascriptInterface
        public void processMonerisTokenResponse(String originUrl, String dataKey, String responseCode, String errorMessage) {
            Log.i("INFO", "Process Token Response... Origin URL [" + originUrl + "], Data Key [" + dataKey + "], Response Code [" + responseCode + "], Error Message [" + errorMessage + "]");

            // JavaScript interface calls arrive on a background thread, so handle the response on the UI thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The check is by substring, so a response code string holding "001" anywhere
                    // counts as success and its data key is sent on for registration.
                    if (responseCode.contains("001")) {
                        monerisAddToken(dataKey);
                    } else {
                        // Each recognised code found in the string adds its own message, so
                        // several can be reported together. For example, a code string containing
                        // both 943 and 945 becomes "Invalid card number, Invalid CVD code", and
                        // one matching none falls back to "Invalid card data".
                        ArrayList<String> errorMessages = new ArrayList<String>();
                        if (responseCode.contains("943")) { errorMessages.add("Invalid card number"); }
                        if (responseCode.contains("944")) { errorMessages.add("Invalid expiration date"); }
                        if (responseCode.contains("945")) { errorMessages.add("Invalid CVD code"); }
                        String displayMessage = (errorMessages.isEmpty()) ? "Invalid card data" : TextUtils.join(", ", errorMessages);
                        displayChargeProcessingError(displayMessage);
                    }
                }
            });
        }
    }

    /**
     * Host context held between attach and detach. The dialog methods return early when it is
     * null, so a reply arriving after detach shows no dialog.
     */
    Context context;

    FrameLayout frameLayout;

    /**
     * Overlay holding loadingProgressText. It is shown while the form page loads and while a
     * payment or order web service call is pending.
     */
    RelativeLayout loadingProgressContainer;
    TextView loadingProgressText;
    WebView webView;

    /**
     * Stored card panel. refreshView and loadMonerisPaymentWebView keep it and webView mutually
     * exclusive, one VISIBLE and the other GONE.
     */
    RelativeLayout storedCardView;
    TextView maskedCardNumber;
    TextView expiryDate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside GiftCardMonerisPaymentFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Older platform levels call only this Activity overload, so both overloads feed
     * onAttachToContext. Where the framework's Context overload also forwards here, the field is
     * simply assigned a second time.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside GiftCardMonerisPaymentFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside GiftCardMonerisPaymentFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside GiftCardMonerisPaymentFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_gift_card_moneris_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside GiftCardMonerisPaymentFragment onViewCreated...");

        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        // Load background image with Picasso
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout)view.findViewById(R.id.fragment_gift_card_moneris_payment_container);
        // Picasso loads asynchronously into an ImageView that is never added to the layout. That
        // view only holds the drawable, which the callback then sets as the frame layout
        // background.
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

            @Override
            public void onSuccess() {

                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                // Blur background image
                String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                // A non-empty value other than Y uses the image unblurred. Y, or a missing value
                // (optString gives an empty string), goes through the blur path.
                if (!sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y"))) {
                    frameLayout.setBackground(backgroundImage.getDrawable());
                }
                else {
                    try {
                        // Get the drawable from the image view
                        ImageView blurredBackgroundImage = backgroundImage;
                        // The drawable is read as a BitmapDrawable to reach its pixels, then
                        // blurred at quarter size. For a 1080x1920 image, 270x480 pixels are
                        // blurred and scaled back to 1080x1920. If the blur keeps the size,
                        // integer truncation drops up to three pixels in a dimension that is not a
                        // multiple of four (1083 becomes 270, then 1080).
                        Bitmap bitmap = ((BitmapDrawable)blurredBackgroundImage.getDrawable()).getBitmap();

                        // Scale it down to reduce the load on the blur helper class
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 0.25), (int)(bitmap.getHeight() * 0.25), false);

                        // Run the blur helper class on it
                        bitmap = AppManager.getInstance().blurImage(bitmap);

                        // Scale it back to normal size
                        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4, bitmap.getHeight() * 4, false);

                        // Set image back to the image view and use it as the frame layout background
                        blurredBackgroundImage.setImageBitmap(bitmap);
                        frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                    } catch (OutOfMemoryError exception) {
                        // Running out of memory during scaling or blurring is caught, so the
                        // screen still gets the original image as its background.
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
            }

            @Override
            public void onError() {
                // On failure no background image is set, and the screen carries on without one.
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_gift_card_moneris_payment_title);
        // Title and back button come from the fragment arguments. A missing INCLUDE_BACK_BUTTON
        // reads as false and hides the button.
        toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

        // Get bundle values
        HashMap bundleParametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Set back button click listener when applicable
        ImageView backButton = (ImageView)view.findViewById(R.id.img_gift_card_moneris_payment_back_button);
        // Back leaves this screen through displayPreviousView, which passes the same bundle map on
        // to the next fragment.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                displayPreviousView();
            }
        });
        backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

        loadingProgressContainer = (RelativeLayout)view.findViewById(R.id.moneris_payment_loading_progress_container);
        // Starts hidden. The WebViewClient shows it during page loads, and the payment steps show
        // it during their requests.
        loadingProgressContainer.setVisibility(View.GONE);
        loadingProgressText = (TextView)view.findViewById(R.id.text_loading_moneris);

        webView = (WebView)view.findViewById(R.id.webview_moneris_payment);

        // Get reference to stored card view
        storedCardView = (RelativeLayout)view.findViewById(R.id.moneris_stored_card_view);
        maskedCardNumber = (TextView)view.findViewById(R.id.moneris_stored_card_number_value);
        expiryDate = (TextView)view.findViewById(R.id.moneris_stored_card_expiry_date_value);

        // Set listener for Add New Card button
        RelativeLayout buttonAddCard = (RelativeLayout)view.findViewById(R.id.moneris_add_new_card_container);
        // Switches from the stored card panel to the form so a different card can be entered. That
        // card then goes through monerisAddToken before it is charged.
        buttonAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed ADD NEW CARD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                loadMonerisPaymentWebView();
            }
        });

        // Set listener for Pay button (stored card)
        Button buttonPayStoredCard = (Button)view.findViewById(R.id.button_moneris_charge_stored_card);
        // Paying with the stored card skips the form and monerisAddToken and goes straight to the
        // charge request, which names the customer only by email and location.
        buttonPayStoredCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed PAY (Stored Card)");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                monerisChargeCardGiftCard();
            }
        });

        // Must run after every view field above is assigned, since refreshView and the form loader
        // use them.
        refreshView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside GiftCardMonerisPaymentFragment onDetach...");
        super.onDetach();

        // Clear context
        context = null;
    }

    /**
     * Chooses the subview from AppManager's shared customer JSON. storedCard equal to Y shows the
     * stored card; anything else, including a null customer object, loads the form. It also runs
     * after each error dialog, so a failed form payment reloads a fresh page with its submit
     * button enabled again.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Reset view by displaying appropriate subview
        if ((AppManager.getInstance().monerisCustomer != null) && AppManager.getInstance().monerisCustomer.optString("storedCard").equals("Y")) {
            storedCardView.setVisibility(View.VISIBLE);

            webView.setVisibility(View.GONE);

            String sMaskedCardNumber = AppManager.getInstance().monerisCustomer.optString("maskedCardNumber");
            String sExpiryDate = AppManager.getInstance().monerisCustomer.optString("expiryDate");

            maskedCardNumber.setText(sMaskedCardNumber);
            expiryDate.setText(sExpiryDate);
        } else {
            loadMonerisPaymentWebView();
        }
    }

    /**
     * Builds the host page as one string and loads it into the WebView. The page holds the
     * tokenization iframe plus script that asks the frame for a token and forwards the reply to
     * the bridge. Each call reattaches the bridge and both clients and reloads the page, which is
     * how the form is reset after an error.
     */
    private void loadMonerisPaymentWebView() {
        Log.i("INFO", "Load Moneris Payment Webview...");

        storedCardView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        loadingProgressText.setText("Loading Payment Form");

        // Hosted tokenization form URL with its styling parameters
        final String sMonerisHostedTokenizationURL = "https://esqa.moneris.com/HPPtoken/index.php";
        // The query string carries the profile id, the frame's CSS, label display, and the
        // switches that turn on the expiry and CVD fields. The same base URL is reused below as
        // the postMessage target origin.
        String sMonerisIframeUrl = sMonerisHostedTokenizationURL + "?id=" + "YOUR_MONERIS_PROFILE_ID" + "&css_body=margin:0px;background:rgb(200,200,200);&css_textbox=margin-top:3px;margin-bottom:10px;border-width:3px;border-style:solid;border-color:rgb(80,80,80);padding:8px;font-size:18px;&display_labels=1&css_textbox_pan=width:100%;&enable_exp=1&css_textbox_exp=width:50%;&exp_label=Expiry Date (MMYY)&enable_cvd=1&css_textbox_cvd=width:50%;";
        StringBuilder webViewHTML = new StringBuilder();
        webViewHTML.append(" <html>\n ");
            webViewHTML.append(" <head>\n ");
                webViewHTML.append(" <script>\n ");
                    // Process Payment button execution logic
                    webViewHTML.append(" function doMonerisSubmit() {\n ");
                    webViewHTML.append("  var payButton = document.getElementById('processPaymentButton');\n ");
                    // Disabling the button blocks a second submit while a token request is
                    // pending. Nothing in the page enables it again, so only a reload restores it.
                    webViewHTML.append("  payButton.disabled = true;\n ");
                    webViewHTML.append("  var monerisFrame = document.getElementById('monerisFrame').contentWindow;\n ");
                    // Posting an empty message to the frame, with the tokenization URL as target
                    // origin, asks it to tokenize the entered card. The browser drops the message
                    // if the frame's origin does not match that URL's origin.
                    webViewHTML.append("  monerisFrame.postMessage('','" + sMonerisHostedTokenizationURL + "');\n ");
                    webViewHTML.append("  return false;\n ");
                    webViewHTML.append(" }\n ");

                    // Response message listener
                    webViewHTML.append(" var responseMessage = function(e) {\n ");
                    // The frame replies with a JSON string. Its dataKey, responseCode and
                    // errorMessage fields are passed to the bridge along with the sender's origin,
                    // and a reply that is not valid JSON makes JSON.parse throw before any bridge
                    // call.
                    webViewHTML.append("  var responseData = JSON.parse(e.data);\n ");
                    webViewHTML.append("  Android.processMonerisTokenResponse(e.origin, responseData.dataKey, responseData.responseCode.toString(), responseData.errorMessage);\n ");
                    webViewHTML.append(" }\n ");

                    // Add the run on load listeners
                    webViewHTML.append(" window.onload = function() {\n ");
                    // The listener is registered once the page has loaded, falling back to
                    // attachEvent where addEventListener is absent.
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
                // This script sits after the button so the element already exists when it runs and
                // the click handler can be bound immediately.
                webViewHTML.append(" <script>\n ");
                    webViewHTML.append(" var payButton = document.getElementById('processPaymentButton');\n ");
                    webViewHTML.append(" payButton.addEventListener('click', doMonerisSubmit);\n ");
                webViewHTML.append(" </script>\n ");
            webViewHTML.append(" </body>\n ");
        webViewHTML.append(" </html>\n ");

        Log.i("INFO", "Loading Web View HTML... [" + webViewHTML + "]");

        WebSettings webSetting = webView.getSettings();
        // JavaScript must be on for the submit function, the message listener and the bridge call
        // to run at all.
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDisplayZoomControls(false);

        // The name "Android" must match the object the page script calls in its message listener.
        webView.addJavascriptInterface(new WebViewJavascriptInterface(context), "Android");
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i("INFO", "Console Message [" + consoleMessage.message() + "], Line Number [" + consoleMessage.lineNumber() + "], Source ID [" + consoleMessage.sourceId() + "]");
                // Returning true marks each console message as handled once it has been logged.
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            // Shows the overlay, with the "Loading Payment Form" text set above, from the start of
            // each page load until onPageFinished hides it.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.i("INFO", "Web Page Started Loading URL [" + url + "]");

                loadingProgressContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.i("INFO", "Web Page Finished Loading URL [" + url + "]");

                loadingProgressContainer.setVisibility(View.GONE);
            }
        });

        // Load the generated HTML into the web view
        webView.loadDataWithBaseURL("file:///android_asset", webViewHTML.toString(), "text/html", "utf-8", "");
    }

    /**
     * Runs after a successful charge. It hides the overlay and records a one-item order; the
     * completion dialog appears only once that save succeeds.
     */
    private void processSuccessfulPayment(String orderReferenceId) {
        Log.i("INFO", "Process Successful Payment... Order ID [" + orderReferenceId + "]");

        loadingProgressContainer.setVisibility(View.GONE);

        String orderDescription = "Purchase eGift Card";
        saveOrderDetails(orderReferenceId, 1, orderDescription);
    }

    /**
     * Final step of the chain. Its OK button leaves the screen through displayPreviousView.
     */
    private void displayOrderCompleteAlert(String orderReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");

        if (context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayPreviousView();
            }
        });
        alertDialog.show();
    }

    /**
     * Shared failure handler for rejected card data, every web service error and every unparsable
     * reply. It hides the overlay, shows the message, then refreshes the view behind the dialog;
     * OK leaves the screen through displayPreviousView.
     */
    private void displayChargeProcessingError(String errorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");

        if (context == null) {
            return;
        }

        loadingProgressContainer.setVisibility(View.GONE);

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayPreviousView();
            }
        });
        alertDialog.show();

        refreshView();
    }

    private void displayPreviousView() {
        // Asks the host, which must be a TabsActivity, to show the GiftCardMoneris fragment titled
        // eGift Cards, handing back the same bundle map so its values carry over.
        HashMap<String, String> bundleParametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        ((TabsActivity)getActivity()).displayFragment("GiftCardMoneris", "eGift Cards", true, bundleParametersMap);
    }

    /**
     * Registers the data key from the form with the back end for the saved email and location.
     * Only a reply whose error field is false moves on to the charge, so a new card is registered
     * before it is charged.
     */
    private void monerisAddToken(String dataKey) {
        Log.i("INFO", "Moneris Add Token... Data Key [" + dataKey + "]");

        loadingProgressText.setText("Processing Payment");
        loadingProgressContainer.setVisibility(View.VISIBLE);

        // Email and location ID default to empty strings when they were never saved, and are sent
        // as empty values.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        String webServiceUrl = "https://www.washservices.example/ws/mobile/monerisaddtoken.php";
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("locationid", locationId);
        postParameters.put("email", emailAddress);
        postParameters.put("token", dataKey);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Moneris Add Token) = [" + jsonResponse.toString() + "]");
                try {
                    // getBoolean throws JSONException when error is missing or not a boolean,
                    // which leads to the generic message. An error of true shows the server's own
                    // errorMessage, and that key must be present too.
                    boolean error = jsonResponse.getBoolean("error");
                    if (error == true) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                    }
                    else {
                        monerisChargeCardGiftCard();
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Moneris Add Token)... Message [" + exception.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@washservices.example to resolve this issue.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Moneris Add Token)... Error Message [" + error.getMessage() + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@washservices.example to resolve this issue.");
            }
        };

        // With a non-null JSON body this Volley constructor sends a POST. Caching is off so every
        // payment call reaches the server.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Charges the card on file for the gift card amount plus bonus. It is reached from the stored
     * card Pay button and after monerisAddToken succeeds.
     */
    private void monerisChargeCardGiftCard() {
        Log.i("INFO", "Moneris Charge Card Gift Card...");

        loadingProgressText.setText("Processing Payment");
        loadingProgressContainer.setVisibility(View.VISIBLE);

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        String webServiceUrl = "https://www.washservices.example/ws/mobile/monerischargecardgiftcard.php";
        Map<String, String> postParameters = new HashMap<String, String>();
        // Order reference: the UUID's first dash is removed so its first 12 hex digits run
        // together, then 10 are kept and uppercased. For example, 3f2a9c1b-7d4e-... becomes
        // 3f2a9c1b7d4e-... and then 3F2A9C1B7D. The same ID is sent with the charge and later
        // saved with the order.
        String orderReferenceId = UUID.randomUUID().toString();
        orderReferenceId = orderReferenceId.replaceFirst("-", "");
        orderReferenceId = orderReferenceId.substring(0, 10).toUpperCase();
        final String orderId = orderReferenceId;

        // Get gift card values from bundle parameters
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sGiftAmountDollars = parametersMap.get("com.valvazo.Autowash.KEY_GIFT_CARD_AMOUNT");
        String sGiftBonusAmountDollars = parametersMap.get("com.valvazo.Autowash.KEY_GIFT_CARD_BONUS_AMOUNT");
        String sRecipientEmail = parametersMap.get("com.valvazo.Autowash.KEY_GIFT_CARD_RECIPIENT_EMAIL_ADDRESS");

        // An amount with no decimal point gets two zero decimals, so "25" becomes "25.00". A value
        // with any point, such as "25.5", is sent unchanged.
        if (sGiftAmountDollars.contains(".") == false) {
            sGiftAmountDollars = sGiftAmountDollars + ".00";
        }
        if (sGiftBonusAmountDollars.contains(".") == false) {
            sGiftBonusAmountDollars = sGiftBonusAmountDollars + ".00";
        }

        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("locationid", locationId);
        postParameters.put("orderid", orderId);
        postParameters.put("email", emailAddress);
        postParameters.put("amount", sGiftAmountDollars);
        postParameters.put("bonus", sGiftBonusAmountDollars);
        postParameters.put("recipient", sRecipientEmail);

        // Invoke web service and render response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Moneris Charge Card Gift Card) = [" + jsonResponse.toString() + "]");
                try {
                    boolean error = jsonResponse.getBoolean("error");
                    if (error == true) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                    }
                    else {
                        // Only a successful charge leads to saving the order; orderId was made
                        // final above so this listener can pass it on.
                        processSuccessfulPayment(orderId);
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Moneris Charge Card Gift Card)... Message [" + exception.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@washservices.example to resolve this issue.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Moneris Charge Card Gift Card)... Error Message [" + error.getMessage() + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@washservices.example to resolve this issue.");
            }
        };

        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Records the order with the back end. chargeamount is the raw amount string from the
     * arguments, not the ".00"-padded value sent with the charge. orderamount is fixed at 0.00,
     * and the bonus is not sent.
     */
    private void saveOrderDetails(String orderReferenceId, int itemCount, String orderDescription) {

        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sGiftAmountDollars = parametersMap.get("com.valvazo.Autowash.KEY_GIFT_CARD_AMOUNT");

        String webServiceUrl = "https://www.washservices.example/ws/mobile/saveorderdetails.php";
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("orderid", orderReferenceId);
        postParameters.put("chargeamount", sGiftAmountDollars);
        postParameters.put("orderamount", "0.00");
        postParameters.put("itemcount", String.valueOf(itemCount));
        postParameters.put("description", orderDescription);
        postParameters.put("locationid", locationId);

        // orderitems travels as a JSON array serialized into a string field. With itemCount 1 it
        // reads [{"itemquantity":"1","itemtitle":"Purchase eGift Card"}], with key order following
        // the HashMap.
        JSONArray orderItems = new JSONArray();
        Map<String, String> orderItemMap = new HashMap<String, String>();
        orderItemMap.put("itemquantity", String.valueOf(itemCount));
        orderItemMap.put("itemtitle", orderDescription);
        JSONObject orderItem = new JSONObject(orderItemMap);
        orderItems.put(orderItem);
        postParameters.put("orderitems", orderItems.toString());

        // Invoke web service and render response
        final String finalOrderReferenceId = orderReferenceId;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + jsonResponse.toString() + "]");
                try {
                    boolean error = jsonResponse.getBoolean("error");
                    if (error == true) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                    }
                    else {
                        displayOrderCompleteAlert(finalOrderReferenceId);
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + exception.getMessage() + "]");
                    // Failures here come after the card was already charged, so these messages
                    // include the order reference ID for the user to quote.
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@washservices.example to resolve this issue and mention order reference ID " + finalOrderReferenceId + ".");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@washservices.example to resolve this issue and mention order reference ID " + finalOrderReferenceId + ".");
            }
        };

        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
