package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.RealexConsumerResponse;
import com.valvazo.Autowash.utilities.ShoppingCartItem;
import com.valvazo.Autowash.utilities.ShoppingCartItemOptionValue;
import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutRealexHostedPaymentPageFragment extends Fragment {

    FrameLayout frameLayout;
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onCreateView...");
        return layoutInflater.inflate(R.layout.fragment_checkout_realex_hosted_payment_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onViewCreated...");
        refreshView();

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onDetach...");
        super.onDetach();
        this.context = null;
    }

    public void hppManagerCompletedWithResult(RealexConsumerResponse consumerResponse) {
        Log.i("INFO", "[CheckoutRealexHostedPaymentPageFragment] Realex HPP Operation Succeeded! Response [" + consumerResponse.toString() + "]");
        processSuccessfulPayment();
    }

    public void hppManagerFailedWithError(HPPError error) {
        Log.i("INFO", "[CheckoutRealexHostedPaymentPageFragment] Realex HPP Operation Failed with Error... Error [" + error.getLocalizedMessage() + "]");
        displayChargeProcessingError("Your payment failed with the following error: " + error.getLocalizedMessage() + ". Please address the error and try again.");
        refreshView();
    }

    public void hppManagerCancelled() {
        Log.i("INFO", "[CheckoutRealexHostedPaymentPageFragment] Realex HPP Operation Was Cancelled");
        displayChargeProcessingError("Payment cancelled. Please try again in order to purchase this item.");
        refreshView();
    }

    private void refreshView() {

        Log.i("INFO","Refresh View...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Retrieve the app's currency code
        JSONObject currentAppJSONObject = AppManager.getInstance().appContent.optJSONObject("app");
        String sCurrencyCode = currentAppJSONObject.optString("currencyCode");

        // Retrieve the charge amount as a string representation of dollars
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sChargeAmountDollars = parametersMap.get("com.valvazo.Autowash.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS");

        Log.i("INFO","Ready to Load Realex HPP for Charge Amount Dollars [" + sChargeAmountDollars + "], Currency Code [" + sCurrencyCode + "]");

        final HPPManager hppManager        = new HPPManager();
        final String SANDBOX_REALEX_HPP_URL = "https://pay.sandbox.realexpayments.com/pay";
        hppManager.setHppURL(SANDBOX_REALEX_HPP_URL); // Use Sandbox Realex

        hppManager.setHppRequestProducerURL("https://api.service.example/ws/mobile/realexrequestproducer.php");
        hppManager.setHppResponseConsumerURL("https://api.service.example/ws/mobile/realexresponseconsumer.php");

        // Convert the charge amount to whole cents
        Double dChargeAmountDollars = Double.valueOf(sChargeAmountDollars);
        int creditCardChargeAmountCents = (int) Math.round(dChargeAmountDollars * 100);

        hppManager.setMerchantId("YOUR_MERCHANT_ID");
        hppManager.setAccount("internet");

        hppManager.setAmount(String.valueOf(creditCardChargeAmountCents));
        hppManager.setCurrency(sCurrencyCode);

        hppManager.setSupplementaryData("appId","YOUR_APP_ID");
        hppManager.setSupplementaryData("locationId",locationId);
        hppManager.setSupplementaryData("emailAddress",emailAddress);

        Fragment fragment = hppManager.newInstance();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container_hpp,fragment);
        fragmentTransaction.commit();

    }

    private void processSuccessfulPayment() {

        Log.i("INFO","Process Successful Payment...");

        // Retrieve the app's currency symbol
        JSONObject currentAppJSONObject = AppManager.getInstance().appContent.optJSONObject("app");
        String currencySymbol = currentAppJSONObject.optString("currencySymbol");

        // Generate a unique order reference ID
        String orderReferenceId = UUID.randomUUID().toString();
        orderReferenceId = orderReferenceId.replace("-","");
        orderReferenceId = orderReferenceId.substring(0,10);
        orderReferenceId = orderReferenceId.toUpperCase();

        // Build an array of shopping cart item strings describing the contents of the customer's order
        ArrayList<String> shoppingCartItemsArray = new ArrayList<String>();

        // Iterate through all of the shopping cart items
        ArrayList<ShoppingCartItem> shoppingCartItems = AppManager.getInstance().shoppingCartItems;

        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {

            // Iterate through all of the shopping cart item options for the current shopping cart item, building a list of the shopping cart item options
            ArrayList<String> shoppingCartItemOptionsArray = new ArrayList<String>();

            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                shoppingCartItemOptionsArray.add(shoppingCartItemOptionValue.getTitle());
            }

            String shoppingCartItemOptions = "";

            if (!shoppingCartItemOptionsArray.isEmpty()) {
                shoppingCartItemOptions = " (" + TextUtils.join(", ", shoppingCartItemOptionsArray) + ")";
            }

            // Add this shopping cart item description to the array of shopping cart items
            shoppingCartItemsArray.add(shoppingCartItem.getItemQuantity() + " x " + shoppingCartItem.getTitle() + shoppingCartItemOptions);

        }

        // Convert the shopping cart items array into a single string
        String orderDescription = TextUtils.join(", ", shoppingCartItemsArray);

        // Strip from the order description any & (ampersand) characters -- replace & with "and"
        orderDescription = orderDescription.replace("&","and");

        // Retrieve the customer's account balance before processing the current purchase, as well as the customer's account balance after processing the current purchase, from the HashMap
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sAccountBalanceDollars = parametersMap.get("com.valvazo.Autowash.KEY_ACCOUNT_BALANCE_DOLLARS");
        String sAccountBalanceDollarsUpdated = parametersMap.get("com.valvazo.Autowash.KEY_ACCOUNT_BALANCE_DOLLARS_UPDATED");

        String sReferralCodeValue = parametersMap.get("com.valvazo.Autowash.KEY_REFERRAL_CODE_VALUE");

        // Save the order details to the server
        saveOrderDetails(orderReferenceId, AppManager.getInstance().shoppingCartItems.size(), orderDescription);

        // If the account balance has changed (i.e. if the customer purchased a stored value item)...
        if (Double.parseDouble(sAccountBalanceDollars) != Double.parseDouble(sAccountBalanceDollarsUpdated)) {
            // Delegate updating the account balance label on the top toolbar in the Tabs activity to the parent Tabs activity; pass the updated account balance to the base activity
            ((BaseActivity)getActivity()).updateAccountBalance(String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalanceDollarsUpdated)));
        }

        // If the customer purchased a valid referral code...
        if (!sReferralCodeValue.isEmpty()) {
            // Process the referral code purchase
            processReferralCodePurchase(sReferralCodeValue);
        }

        // Delegate updating the loyalty points balance label on the top toolbar in the Tabs activity to the parent Tabs activity -- establish a web service call to retrieve only the loyalty points balance
        ((BaseActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        AppManager.getInstance().shoppingCartItems.clear();

    }

    private void displayOrderCompleteAlert(String orderReferenceId) {

        Log.i("INFO","Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");
        if (this.context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((TabsActivity) getActivity()).displayFragment("Menu", "Menu", false, null);
            }
        });

        alertDialog.show();

    }

    private void displayChargeProcessingError(String errorMessage) {

        Log.i("INFO","Display Charge Processing Error... Message [" + errorMessage + "]");
        if (this.context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();

    }

    private void processReferralCodePurchase(String referralCode) {

        Log.i("INFO","Process Referral Code Purchase [" + referralCode + "]");

        // Retrieve the user's location ID and email address from the shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Establish the web service URL
        String webServiceUrl = "https://api.service.example/ws/mobile/processreferralcodepurchase.php?appid=YOUR_APP_ID&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(emailAddress) + "&referralcode=" + Uri.encode(referralCode);

        // Establish the listener to respond with the web service response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Referral Code Purchase) = [" + response.toString() + "]");
            }

        };

        // Establish the listener to respond with the web service error
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code Purchase)... Error Message [" + error.getMessage() + "]");
            }

        };

        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);

        httpRequest.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");

    }

    private void saveOrderDetails(final String orderReferenceId, final int itemCount, final String orderDescription) {

        Log.i("INFO","Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");

        // Retrieve the user's email address and location ID from the shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Retrieve the charge amount as a string representation of dollars
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sChargeAmountDollars = parametersMap.get("com.valvazo.Autowash.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS");
        String sShoppingCartTotalAmountDollars = parametersMap.get("com.valvazo.Autowash.KEY_SHOPPING_CART_TOTAL_AMOUNT_DOLLARS");

        // Establish the web service URL
        String webServiceUrl = "https://api.service.example/ws/mobile/saveorderdetails.php";

        // Generate the POST parameters
        Map<String,String> postParameters = new HashMap();
        postParameters.put("appid","YOUR_APP_ID");
        postParameters.put("email",emailAddress);
        postParameters.put("orderid",orderReferenceId);
        postParameters.put("chargeamount",sChargeAmountDollars);
        postParameters.put("orderamount",sShoppingCartTotalAmountDollars);
        postParameters.put("itemcount",String.valueOf(itemCount));
        postParameters.put("description",orderDescription);
        postParameters.put("locationid", locationId);

        HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPickupTimeUTC = bundleParametersMap.get("com.valvazo.Autowash.KEY_REQUESTED_PICKUP_TIME_UTC") == null ? "" : bundleParametersMap.get("com.valvazo.Autowash.KEY_REQUESTED_PICKUP_TIME_UTC");
        postParameters.put("pickuptimeutc", sPickupTimeUTC);

        // Iterate through all of the shopping cart items
        JSONArray orderItemsJSONArray = new JSONArray();
        ArrayList<ShoppingCartItem> shoppingCartItems = AppManager.getInstance().shoppingCartItems;
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            Map<String,String> orderItemMap = new HashMap();
            orderItemMap.put("itemimageurl", shoppingCartItem.getImageUrl());
            orderItemMap.put("itemquantity", String.valueOf(shoppingCartItem.getItemQuantity()));     // Item Quantity
            orderItemMap.put("itemtitle", shoppingCartItem.getTitle());                               // Item Title
            orderItemMap.put("itemcomments", shoppingCartItem.getComments());   // Item Comments

            // Iterate through all of the options
            ArrayList<String> orderItemOptions = new ArrayList();
            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                orderItemOptions.add(shoppingCartItemOptionValue.getTitle());
            }

            orderItemMap.put("itemoptions", TextUtils.join(", ", orderItemOptions));     // Item Options
            JSONObject orderItemJSONObject = new JSONObject(orderItemMap);
            orderItemsJSONArray.put(orderItemJSONObject);
        }

        postParameters.put("orderitems", orderItemsJSONArray.toString());

        // Establish the listener to respond with the web service response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");
                
                try {
                    boolean error = response.getBoolean("error");

                    // If an error occurred when processing the charge
                    if (error) {
                        // Display an alert with the error message returned from the server
                        String sErrorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                    }
                    // Otherwise, if no error occurred when processing the charge
                    else {
                        // Display an alert indicating that the order was successfully processed, and include the order reference ID
                        displayOrderCompleteAlert(orderReferenceId);
                    }
                } catch (JSONException jsonException) {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + jsonException.getMessage() + "]");
                    // Display an error indicating that an error occurred when processing the purchase, and ask the customer to contact support
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@service.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
                }

            }

        };

        // Establish the listener to respond with the web service error
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                // Display an error indicating that an error occurred when processing the purchase, and ask the customer to contact support
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@service.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
            }

        };

        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);

        httpRequest.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");

    }

}
