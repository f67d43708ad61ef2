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
 * Represents the balance moneris payment view.
 */
public class BalanceMonerisPaymentFragment extends Fragment {
    /**
     * The application's current context.
     */
    Context context;

    /**
     * The web view that loads the content for the payment page.
     */
    WebView webView;

    /**
     * The frame layout.
     */
    FrameLayout frameLayout;

    /**
     * The layout that shows the moneris loading progress wheel.
     */
    RelativeLayout loadingProgressContainer;

    /**
     * The text view that shows the moneris loading progress text.
     */
    TextView loadingProgressText;

    /**
     * The stored card view.
     */
    RelativeLayout storedCardView;

    /**
     * The TextView that displays the masked card number.
     */
    TextView maskedCardNumber;

    /**
     * The TextView that displays the card expiration date.
     */
    TextView expiryDate;

    /**
     * Called when the fragment is first attached to its context. onCreate() will be called after this.
     *
     * @param context - The context of the hosting activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceMonerisPaymentFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Deprecated in API level 23, but called by Android before then, and so needs to be supported.
     * Called when the fragment is first attached to its context. onCreate() will be called after this.
     *
     * @param context - The activity hosting the fragment.
     */
    @Override
    public void onAttach(Activity context) {
        // On newer API levels both onAttach overloads can run for one attachment. Storing the same
        // context twice does no harm.
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceMonerisPaymentFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    /**
     * Called back everytime onAttach is invoked, and stores the calling context.
     *
     * @param context - The calling context.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * Called to do initial creation of a fragment. This is called after onAttach(Activity) and before
     * onCreateView(LayoutInflater, ViewGroup, Bundle).
     *
     * @param savedInstanceState - If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceMonerisPaymentFragment onCreate...");
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           - The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container          - If non-null, this is the parent view that the fragment's UI should be attached to.
     *                           The fragment should not add the view itself, but this can be used to generate the
     *                           LayoutParams of the view.
     * @param savedInstanceState - If non-null, this fragment is being re-constructed from a previous saved state as
     *                           given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceMonerisPaymentFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_balance_moneris_payment, container, false);
    }

    /**
     * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle) has returned, but before any saved
     * state has been restored in to the view. This gives subclasses a chance to initialize themselves once they know
     * their view hierarchy has been completely created.
     *
     * @param view               - The View returned by onCreateView(LayoutInflater, ViewGroup, Bundle).
     * @param savedInstanceState - If non-null, this fragment is being re-constructed from a previous saved state as
     *                           given here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The app content must contain a "styles" object. optJSONObject returns null when it is
        // missing, and the optString call on the next line would then throw.
        Log.i("INFO", "Inside BalanceMonerisPaymentFragment onViewCreated...");

        // The JSON object for styles.
        final JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");

        // The URL of the background image.
        final String viewBackgroundImageUrl = styles.optString("viewBackgroundImageUrl");

        // An ImageView to display the application background image.
        ImageView backgroundImage = new ImageView(view.getContext());

        this.frameLayout = view.findViewById(R.id.fragment_balance_moneris_payment_container);

        Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");

                String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                // Blur is applied when the flag is empty or exactly "Y". Any other value uses the
                // image unblurred.
                if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                    try {
                        // Reduce image size to reduce memory used for blurring it.
                        float scaleFactor = 0.25f;

                        // Blur the image.
                        ImageView blurredImageView = backgroundImage;
                        Bitmap bitmap = ((BitmapDrawable) blurredImageView.getDrawable()).getBitmap();
                        // Blurring works on a quarter-size copy. A 1000x800 image is blurred at
                        // 250x200 and then scaled by 4 back to 1000x800. The int casts truncate,
                        // so a side of 1001 pixels comes back as 1000.
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleFactor), (int) (bitmap.getHeight() * scaleFactor), false);
                        bitmap = AppManager.getInstance().blurImage(bitmap);
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * (1 / scaleFactor)), (int) (bitmap.getHeight() * (1 / scaleFactor)), false);
                        blurredImageView.setImageBitmap(bitmap);

                        frameLayout.setBackground(blurredImageView.getDrawable());
                    } catch (OutOfMemoryError exception) {
                        // If scaling or blurring runs out of memory, the unblurred image is used
                        // so the container still gets a background.
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");

                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                } else {
                    frameLayout.setBackground(backgroundImage.getDrawable());
                }
            }
            @Override
            public void onError() {
                // On a load failure no background is set, and the container keeps its layout
                // background.
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // The TextView for the toolbar title.
        TextView toolbarTitle = view.findViewById(R.id.top_toolbar_balance_moneris_payment_title);
        toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

        // The parameters map.
        final HashMap bundleParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // The ImageView for the back button icon and set its onclick listener to display the previous (balance) view.
        ImageView backButton = view.findViewById(R.id.img_balance_moneris_payment_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                displayPreviousView();
            }
        });
        // A missing INCLUDE_BACK_BUTTON argument reads as false, which hides the button.
        backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

        // The loading progress view.
        this.loadingProgressContainer = view.findViewById(R.id.moneris_payment_loading_progress_container);
        // The progress overlay stays hidden until the web page starts loading or a payment request
        // begins.
        this.loadingProgressContainer.setVisibility(View.GONE);

        // The loading progress text view.
        this.loadingProgressText = view.findViewById(R.id.text_loading_moneris);

        // The webview.
        this.webView = view.findViewById(R.id.webview_moneris_payment);

        // The stored card view.
        this.storedCardView = view.findViewById(R.id.moneris_stored_card_view);

        // The TextView that displays the masked card number.
        this.maskedCardNumber = view.findViewById(R.id.moneris_stored_card_number_value);

        // The TextView that displays the card expiration date.
        this.expiryDate = view.findViewById(R.id.moneris_stored_card_expiry_date_value);

        // The Button view for Add New Card.
        RelativeLayout buttonAddCard = view.findViewById(R.id.moneris_add_new_card_container);
        buttonAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed ADD NEW CARD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                loadMonerisPaymentWebView();
            }
        });

        // The Button view for Pay.
        Button buttonPayStoredCard = view.findViewById(R.id.button_moneris_charge_stored_card);
        buttonPayStoredCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed PAY (Stored Card)");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                monerisChargeCardBalance();
            }
        });

        // Display the payment page either in webview or via the stored card view.
        refreshView();
    }

    /**
     * Called when the fragment is no longer attached to its activity. This is called after onDestroy().
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceMonerisPaymentFragment onDetach...");

        // The context is set in onAttach and cleared here, so it is non-null only while the
        // fragment is attached.
        super.onDetach();

        // Remove object references.
        this.context = null;
    }

    /**
     * Display the payment page either in webview or via the stored card view.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // The stored-card view is shown only when a customer record exists and its storedCard
        // field is exactly "Y". Otherwise the card-entry web form is loaded.
        if (AppManager.getInstance().monerisCustomer != null && AppManager.getInstance().monerisCustomer.optString("storedCard").equals("Y")) {
            this.storedCardView.setVisibility(View.VISIBLE);
            this.webView.setVisibility(View.GONE);

            String sMaskedCardNumber = AppManager.getInstance().monerisCustomer.optString("maskedCardNumber");
            String sExpiryDate = AppManager.getInstance().monerisCustomer.optString("expiryDate");

            this.maskedCardNumber.setText(sMaskedCardNumber);
            this.expiryDate.setText(sExpiryDate);
        }
        else {
            loadMonerisPaymentWebView();
        }
    }

    /**
     * Create the web page for Moneris Payment and show it in the web view in place of the stored card view.
     */
    private void loadMonerisPaymentWebView() {
        Log.i("INFO", "Load Moneris Payment Webview...");

        this.storedCardView.setVisibility(View.GONE);
        this.webView.setVisibility(View.VISIBLE);

        this.loadingProgressText.setText("Loading Payment Form");

        String sMonerisHostedTokenizationURL = "https://esqa.moneris.com/HPPtoken/index.php";
        Uri monerisHostedTokenizationUri = Uri.parse(sMonerisHostedTokenizationURL);
        // The origin is scheme plus host only, with no path, because the script compares it with
        // strict equality against a message event's origin.
        String sMonerisOrigin = monerisHostedTokenizationUri.getScheme() + "://" + monerisHostedTokenizationUri.getHost();
        String sMonerisIframeUrl = sMonerisHostedTokenizationURL + "?id=YOUR_MONERIS_PROFILE_ID&css_body=margin:0px;background:rgb(200,200,200);&css_textbox=margin-top:3px;margin-bottom:10px;border-width:3px;border-style:solid;border-color:rgb(80,80,80);padding:8px;font-size:18px;&display_labels=1&css_textbox_pan=width:100%;&enable_exp=1&css_textbox_exp=width:50%;&exp_label=Expiry Date (MMYY)&enable_cvd=1&css_textbox_cvd=width:50%;";

        String[] monerisHTMLSplit = new String[]{
                "<html>",
                "<head>",
                "<script>",
                "function doMonerisSubmit() {",
                " var payButton = document.getElementById('processPaymentButton');",
                " payButton.disabled = true;",
                " var monerisFrame = document.getElementById('monerisFrame').contentWindow;",
                " monerisFrame.postMessage('','" + sMonerisHostedTokenizationURL + "');",
                " return false;",
                "}",
                "var responseMessage = function(e) {",
                " if (e.origin !== '" + sMonerisOrigin + "') {",
                "  return;",
                " }",
                " var responseData = JSON.parse(e.data);",
                " Android.processMonerisTokenResponse(e.origin, responseData.dataKey, responseData.responseCode.toString(), responseData.errorMessage);",
                "}",
                "window.onload = function() {",
                " if (window.addEventListener) {",
                "  window.addEventListener ('message', responseMessage, false);",
                " } else if (window.attachEvent) {",
                "  window.attachEvent('onmessage', responseMessage);",
                " }",
                "}",
                "</script>",
                "</head>",
                "<body style='margin:0px;padding:15px;background:rgb(200,200,200);'>",
                "<table style='width:100%;height:100%;'>",
                "<tr>",
                "<td height='auto'>",
                "<span style='font-style:italic;font-size:14px;'>Do not put spaces or hyphens in the card number.</span>",
                "</td>",
                "</tr>",
                "<tr>",
                "<td height='auto'>",
                "<iframe id='monerisFrame' width='100%' height='250px' src='" + sMonerisIframeUrl + "' frameborder='0'></iframe>",
                "</td>",
                "</tr>",
                "<tr>",
                "<td height='auto'>",
                "<img src='file:///android_asset/images/secure_moneris_solutions_logo.png' alt='Securely Processed by Moneris' style='width:125px;' />",
                "</td>",
                "</tr>",
                "<tr>",
                "<td style='vertical-align:bottom'>",
                "<button id='processPaymentButton' style='clear:both;width:100%;background:rgb(255,115,36);color:rgb(255,255,255);font-size:20px;font-weight:bold;padding:15px;border:0px;border-radius:8px;'>Process Payment</button>",
                "</td>",
                "</tr>",
                "</table>",
                "<script>",
                "var payButton = document.getElementById('processPaymentButton');",
                "payButton.addEventListener('click', doMonerisSubmit);",
                "</script>",
                "</body>",
                "</html>"
        };

        StringBuilder webViewHTML = new StringBuilder();
        for (String monerisHTMLLine : monerisHTMLSplit) {
            // Each line is wrapped in spaces and a newline, which only adds whitespace to the
            // page.
            webViewHTML.append(" " + monerisHTMLLine + "\n ");
        }

        Log.i("INFO", "Loading Web View HTML... [" + webViewHTML + "]");

        // Configure JavaScript for the WebView.
        WebSettings webSetting = this.webView.getSettings();
        // Scripts must run for the submit handler and the message listener to work. The interface
        // added next is exposed to the page as "Android", and that name must match the page's
        // call. Each call to this method registers it again under the same name.
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDisplayZoomControls(false);

        // Add Javascript Interface class.
        this.webView.addJavascriptInterface(new WebViewJavascriptInterface(this.context), "Android");

        // Set WebChromeClient for logging JavaScript console messages.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i("INFO", "Console Message [" + consoleMessage.message() + "], Line Number [" + consoleMessage.lineNumber() + "], Source ID [" + consoleMessage.sourceId() + "]");
                // Returning true marks the console message as handled here.
                return true;
            }
        });

        // Set WebViewClient for managing when page started and finished loading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("INFO", "Web Page Started Loading URL [" + url + "]");

                // The overlay follows the web page load, shown on start and hidden on finish.
                // Payment requests reuse the same overlay with different text.
                loadingProgressContainer.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("INFO", "Web Page Finished Loading URL [" + url + "]");

                loadingProgressContainer.setVisibility(View.GONE);
            }
        });

        // Load the HTML set above as the content for this WebView.
        webView.loadDataWithBaseURL("file:///android_asset", webViewHTML.toString(), "text/html", "utf-8", ""); // Load the HTML.
    }

    /**
     * Process a successful payment after receiving a success response for the charge request.
     *
     * @param orderReferenceId - The order reference ID for the charge request.
     */
    private void processSuccessfulPayment(String orderReferenceId) {
        Log.i("INFO", "Process Successful Payment... Order ID [" + orderReferenceId + "]");

        // Hide the loading progress UI.
        this.loadingProgressContainer.setVisibility(View.GONE);

        // This runs only after the charge succeeded. The same text becomes both the order
        // description and the single item's title. The order save and the balance refresh are
        // queued back to back, without either waiting on the other.
        final String orderDescription = "Reload Wallet";

        // Save order details for accounting purposes.
        saveOrderDetails(orderReferenceId, 1, orderDescription);

        // Update Account Balance.
        if (this.getActivity() != null) {
            ((BaseActivity) this.getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
        }
    }

    /**
     * Display an alert when the order is complete.
     *
     * @param orderReferenceId - The order reference ID for the charge request.
     */
    private void displayOrderCompleteAlert(final String orderReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");

        if (this.context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayPreviousView();
            }
        });
        alertDialog.show();
    }

    /**
     * Display an error alert when the charge could not be processed.
     *
     * @param errorMessage - The error message to display.
     */
    private void displayChargeProcessingError(String errorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");

        this.loadingProgressContainer.setVisibility(View.GONE);

        if (this.context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayPreviousView();
            }
        });
        // The dialog is shown first and the form is rebuilt behind it. With no stored card the web
        // page reloads, which re-enables the disabled pay button. With a stored card the card view
        // is shown again. Pressing OK then returns to the balance view.
        alertDialog.show();

        // Display the payment page either in webview or via the stored card view.
        refreshView();
    }

    /**
     * Display the previous (balance) view.
     */
    private void displayPreviousView() {
        // Returning to the balance view passes back the same parameters map this fragment
        // received.
        HashMap<String, String> bundleParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        ((TabsActivity) this.getActivity()).displayFragment("BalanceMoneris", "Balance", true, bundleParametersMap);
    }

    /**
     * Moneris add token. The add token adds the token for later purchase, and then charges the card balance
     * using the stored card.
     *
     * @param dataKey - The response data key to use for the payment.
     */
    private void monerisAddToken(String dataKey) {
        Log.i("INFO", "Moneris Add Token...");

        // The token request and the charge request that follows show the same "Processing Payment"
        // overlay. The overlay is hidden only by a success or by an error dialog.
        this.loadingProgressText.setText("Processing Payment");
        this.loadingProgressContainer.setVisibility(View.VISIBLE);

        // The shared preferences.
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // The user email address.
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // The location ID.
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Add Moneris Token.
        String webServiceUrl = "https://www.autowash-backend.example/ws/mobile/monerisaddtoken.php";
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("locationid", locationId);
        postParameters.put("email", emailAddress);
        postParameters.put("token", dataKey);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Moneris Add Token) = [" + jsonResponse.toString() + "]");

                try {
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        // A failure reported by the server shows the server's own message. A
                        // malformed response or a network failure shows the generic support
                        // message instead.
                        displayChargeProcessingError(sErrorMessage);
                    } else {
                        // Once the token is stored, this makes the same charge call as the
                        // stored-card Pay button, so the new-card and stored-card paths finish in
                        // monerisChargeCardBalance.
                        monerisChargeCardBalance();
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Moneris Add Token)... Message [" + exception.getMessage() + "]");

                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@autowash-backend.example to resolve this issue.");
                }
            }
        };
        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Moneris Add Token)... Error Message [" + error.getMessage() + "]");

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@autowash-backend.example to resolve this issue.");
            }
        };

        // Volley sends a JsonObjectRequest with a non-null body as a POST with that JSON as the
        // body. Caching is turned off so every payment call reaches the server rather than being
        // answered from cache.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Moneris charge the card for the balance.
     */
    private void monerisChargeCardBalance() {
        Log.i("INFO", "Moneris Charge Card Balance...");

        this.loadingProgressText.setText("Processing Payment");
        this.loadingProgressContainer.setVisibility(View.VISIBLE);

        // The shared preferences.
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // The user email address.
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // The location ID.
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Moneris Charge Card.
        String webServiceUrl = "https://www.autowash-backend.example/ws/mobile/monerischargecardbalance.php";
        Map<String, String> postParameters = new HashMap<>();

        // Order IDs are 10 uppercase hex characters. A UUID reads 8-4-4-4-12, so dropping only the
        // first hyphen leaves 12 hex digits before the next hyphen, and the 10-character cut never
        // contains one. For example, "3f2a9c1e-7b4d-..." becomes "3f2a9c1e7b4d-...", then
        // "3f2a9c1e7b", then "3F2A9C1E7B". The same ID is used for the charge, the order record
        // and the alert shown to the user.
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();
        final String orderId = orderReferenceId;

        // Get parameters map from previous view's bundle.
        HashMap bundleParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Both bundle entries must be present, since contains() on a missing (null) value throws.
        // An amount is padded only when it has no decimal point: "25" is sent as "25.00", but
        // "25.5" is sent unchanged.
        String sReloadBalanceAmount = (String) bundleParametersMap.get("com.valvazo.Autowash.KEY_BALANCE_RELOAD_AMOUNT");
        String sReloadBonusAmountDollars = (String) bundleParametersMap.get("com.valvazo.Autowash.KEY_BALANCE_RELOAD_BONUS_AMOUNT");

        // If there's no decimal point in the amount, add '.00'
        if (!sReloadBalanceAmount.contains(".")) {
            sReloadBalanceAmount += ".00";
        }
        if (!sReloadBonusAmountDollars.contains(".")) {
            sReloadBonusAmountDollars += ".00";
        }

        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("locationid", locationId);
        postParameters.put("orderid", orderId);
        postParameters.put("email", emailAddress);
        postParameters.put("amount", sReloadBalanceAmount);
        postParameters.put("bonus", sReloadBonusAmountDollars);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Moneris Charge Card) = [" + jsonResponse.toString() + "]");

                try {
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                    } else {
                        // The listener reports the same order ID that was sent, because it uses
                        // the captured final copy.
                        processSuccessfulPayment(orderId);
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Moneris Charge Card)... Message [" + exception.getMessage() + "]");

                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@autowash-backend.example to resolve this issue.");
                }
            }
        };
        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Moneris Charge Card)... Error Message [" + error.getMessage() + "]");

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@autowash-backend.example to resolve this issue.");
            }
        };

        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Save order details in the database for accounting purposes.
     *
     * @param orderReferenceId - The order reference ID to track the order.
     * @param itemCount        - The number of items in the order.
     * @param orderDescription - The description of the order.
     */
    private void saveOrderDetails(final String orderReferenceId, int itemCount, String orderDescription) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");

        // The shared preferences.
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // The user email address.
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // The location ID.
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Get parameters map from previous view's bundle.
        HashMap bundleParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The recorded charge amount is the raw bundle value, without the ".00" padding used for
        // the charge request, and no bonus amount is recorded here.
        String sReloadAmountDollars = (String) bundleParametersMap.get("com.valvazo.Autowash.KEY_BALANCE_RELOAD_AMOUNT");

        // Save Order Details.
        String webServiceUrl = "https://www.autowash-backend.example/ws/mobile/saveorderdetails.php";

        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("orderid", orderReferenceId);
        postParameters.put("chargeamount", sReloadAmountDollars);
        postParameters.put("orderamount", "0.00");
        postParameters.put("itemcount", String.valueOf(itemCount));
        postParameters.put("description", orderDescription);
        postParameters.put("locationid", locationId);

        // Build the order items array.
        JSONArray orderItems = new JSONArray();

        // Add the order item to a map, which is then converted to a JSONObject and then to a string.
        Map<String, String> orderItemMap = new HashMap<>();
        orderItemMap.put("itemquantity", String.valueOf(itemCount));
        orderItemMap.put("itemtitle", orderDescription);
        JSONObject orderItem = new JSONObject(orderItemMap);

        // Add the order item to the array.
        orderItems.put(orderItem);
        // The order items are a JSON array serialized to a string and sent as a string field. With
        // one item the value is "[{\"itemquantity\":\"1\",\"itemtitle\":\"Reload Wallet\"}]", not
        // a nested array.
        postParameters.put("orderitems", orderItems.toString());

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + jsonResponse.toString() + "]");

                try {
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                    } else {
                        // The order-complete alert appears only after the order record is saved.
                        // If the save fails, the card has already been charged, so the error text
                        // includes the order reference ID.
                        displayOrderCompleteAlert(orderReferenceId);
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + exception.getMessage() + "]");

                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@autowash-backend.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
                }
            }
        };
        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@autowash-backend.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
            }
        };

        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * The WebViewJavascriptInterface class is used to process the response message and data key returned from the
     * Moneris request.
     */
    public class WebViewJavascriptInterface {
        /**
         * The application context.
         */
        Context interfaceContext;

        /**
         * Constructor.
         *
         * @param context - The application context.
         */
        WebViewJavascriptInterface(Context context) {
            this.interfaceContext = context;
        }

        /**
         * If the response code received is valid, then store the data key in the user account as the payment
         * method, and then perform a request to charge the payment method.
         *
         * @param originUrl    - The origin URL that the response was received from.
         * @param dataKey      - The response data key to use for the payment.
         * @param responseCode - The response code (e.g. 001: success)
         * @param errorMessage - The error message if an error occurred.
         */
        @JavascriptInterface
        public void processMonerisTokenResponse(String originUrl, String dataKey, String responseCode, String errorMessage) {
            Log.i("INFO", "Process Token Response... Origin URL [" + originUrl + "], Response Code [" + responseCode + "], Error Message [" + errorMessage + "]");

            // JavaScript interface calls arrive on a background thread, so handle the response on the UI thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // If the returned response code indicates success...
                    if (responseCode.contains("001"))
                    {
                        // If the Token retrieved successfully, store it in the user account as the payment method,
                        // and then perform a request to charge the payment method.
                        monerisAddToken(dataKey);
                    } else {
                        // The codes are matched with contains(), not equals(), so a code string
                        // holding several codes collects every matching message. With "943,945"
                        // the card-number and CVD messages are both added. A success code ("001")
                        // anywhere in the string takes the token path instead.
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

                        // Matched messages are joined with commas, e.g. "Invalid card number,
                        // Invalid expiration date". When no known code matched, the generic
                        // "Invalid card data" is shown.
                        String displayMessage = errorMessages.isEmpty() ? "Invalid card data" : TextUtils.join(", ", errorMessages);
                        displayChargeProcessingError(displayMessage);
                    }
                }
            });
        }
    }
}
