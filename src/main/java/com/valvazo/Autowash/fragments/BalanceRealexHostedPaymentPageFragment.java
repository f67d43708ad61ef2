/*
 * Shows an embedded hosted payment page to reload the user's wallet balance, then records the
 * resulting order with a web service. Once the view exists, refreshView reads the reload amount
 * and bonus from the fragment arguments, plus email and location from shared preferences, and adds
 * an HPPManager fragment to the container. The payment outcome arrives through the three public
 * hppManager* methods. Success generates an order reference and posts it through Volley, and the
 * reply ends in a completion dialog that moves to the next tab. Failure or cancel shows an error
 * dialog and loads the payment page again.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.RealexConsumerResponse;
import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceRealexHostedPaymentPageFragment extends Fragment {
    FrameLayout frameLayout;
    /**
     * Set on attach and cleared on detach; both dialogs are built from it, and the Volley
     * callbacks check it for null so no dialog is shown once the fragment has left its activity.
     */
    Context context;

    /**
     * Newer platform versions deliver the Context overload and older ones only the Activity
     * overload, so both route to the same setter; assigning the field twice leaves the same value.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onCreateView...");

        view = inflater.inflate(
                R.layout.fragment_balance_realex_hosted_payment_page, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onViewCreated...");

        // The payment page is loaded as soon as the view exists, so the arguments bundle must
        // already hold the parameters map at this point.
        refreshView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onDetach...");

        super.onDetach();

        // Cleared after super.onDetach so late Volley replies see null and return without touching
        // the UI.
        context = null;
    }

    /**
     * Called with a completed payment result; the response is only logged, and control moves
     * straight to creating and saving the order record.
     */
    public void hppManagerCompletedWithResult(RealexConsumerResponse realexConsumerResponse) {
        Log.i("INFO","[BalanceRealexHostedPaymentPageFragment] Realex HPP Operation Succeeded! " +
                "Response [" + realexConsumerResponse.toString() + "]");
        processSuccessfulPayment();
    }

    public void hppManagerFailedWithError(HPPError error) {
        Log.i("INFO", "[BalanceRealexHostedPaymentPageFragment] Realex HPP Operation Failed with Error... Error ["
                + error.getLocalizedMessage() + "]");
        // Shows the error and then loads a fresh payment page so the user can try again straight
        // away.
        displayChargeProcessingError("Your payment failed with the following error: " +
                error.getLocalizedMessage() + ". Please address the error and try again.");
        refreshView();
    }

    public void hppManagerCancelled() {
        Log.i("INFO", "[BalanceRealexHostedPaymentPageFragment] Realex HPP Operation Was Cancelled");
        displayChargeProcessingError("Payment cancelled. Please try again in order to purchase this item.");
        refreshView();
    }

    /**
     * Builds and shows the hosted payment page. Each call adds a new HPPManager fragment to
     * fragment_container_hpp with add rather than replace, so any earlier one stays in the
     * fragment manager beneath it.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY",
                Context.MODE_PRIVATE);
        // Both values default to an empty string when the user has not stored them, and are then
        // sent as empty supplementary data.
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Requires appContent to contain an "app" object; optJSONObject returns null otherwise and
        // the next line would throw.
        JSONObject appContentAppSubject = AppManager.getInstance().appContent.optJSONObject("app");
        String sCurrencyCode = appContentAppSubject.optString("currencyCode");

        // The arguments must carry a HashMap under BUNDLE_PARAMETERS_MAP with the reload amount
        // present, because contains below is called on that value without a null check.
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable(
                "BUNDLE_PARAMETERS_MAP");
        String sBalanceReloadAmountDollars = parametersMap.get("com.valvazo.Autowash.KEY_BALANCE_RELOAD_AMOUNT");
        String sReloadBonusAmountDollars = parametersMap.get("com.valvazo.Autowash.KEY_BALANCE_RELOAD_BONUS_AMOUNT");
        String sBalanceReloadAmountCents;

        // Turns a dollars string into minor units by dropping the point or appending two zeros:
        // "25.00" becomes "2500" and "25" becomes "2500". The result is only right when the input
        // has zero or exactly two decimal digits.
        if (sBalanceReloadAmountDollars.contains(".")) {
            sBalanceReloadAmountCents = sBalanceReloadAmountDollars.replace(".", "");
        } else {
            sBalanceReloadAmountCents = sBalanceReloadAmountDollars + "00";
        }

        Log.i("INFO", "Ready to Load Realex HPP for Reload Amount Dollars [" +
                sBalanceReloadAmountDollars + "], Currency Code [" + sCurrencyCode + "]");

        HPPManager hppManager = new HPPManager();

        // Note: This URL is for testing purposes
        String sRealexHppURL = "https://pay.sandbox.realexpayments.com/pay";

        hppManager.setHppURL(sRealexHppURL);

        hppManager.setHppRequestProducerURL("https://www.vendor.example/ws/mobile/realexrequestproducer.php");
        hppManager.setHppResponseConsumerURL("https://www.vendor.example/ws/mobile/realexresponseconsumerbalance.php");

        hppManager.setMerchantId("YOUR_MERCHANT_ID");
        hppManager.setAccount("internet");
        hppManager.setAmount(sBalanceReloadAmountCents);
        hppManager.setCurrency(sCurrencyCode);
        // These values travel with the payment request. The bonus is passed in its original
        // dollars form, not converted like the amount.
        hppManager.setSupplementaryData("appId", "YOUR_APP_ID");
        hppManager.setSupplementaryData("locationId", locationId);
        hppManager.setSupplementaryData("emailAddress", emailAddress);
        hppManager.setSupplementaryData("bonus", sReloadBonusAmountDollars);

        // newInstance builds the fragment from the settings above, so every setter must run before
        // this line.
        Fragment hppManagerFragment = hppManager.newInstance();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container_hpp, hppManagerFragment);
        fragmentTransaction.commit();
    }

    /**
     * Creates a short reference for the order, then hands off to saveOrderDetails; the
     * confirmation dialog only appears after the server accepts it.
     */
    private void processSuccessfulPayment() {
        String orderReferenceId;
        String purchaseDescription;

        Log.i("INFO", "Process Successful Payment...");

        // Dropping the first hyphen keeps the first ten characters all hex: a UUID starting
        // "1b4e28ba-2fa1-..." yields "1B4E28BA2F".
        orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        purchaseDescription = "Reload Wallet";

        saveOrderDetails(orderReferenceId, 1, purchaseDescription);
    }

    /**
     * The OK button dismisses the dialog and only then navigates, so the user sees the reference
     * before leaving.
     */
    private void displayOrderCompleteAlert(final String orderReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");

        AlertDialog alert = new AlertDialog.Builder(context).create();

        alert.setTitle("Order Complete!");
        alert.setMessage("Thank you for your purchase! Your order was successfully processed," +
                " and your order reference ID is " + orderReferenceId + ".");

        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        displayNextView();
                    }
                });

        alert.show();
    }

    /**
     * Assumes the host activity is a TabsActivity; the cast throws otherwise.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");

        ((TabsActivity)getActivity()).displayFragment("BalanceRealex", "", false, null);
    }

    /**
     * Simple one-button dialog; it needs a non-null context, which callers ensure by calling it
     * only while attached.
     */
    private void displayChargeProcessingError(String errorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");

        AlertDialog alert = new AlertDialog.Builder(context).create();

        alert.setTitle("Error");
        alert.setMessage(errorMessage);

        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alert.show();
    }

    /**
     * Posts the order as a JSON body, with the reload amount read again from the same arguments
     * map used for the payment page. The reply decides between the completion dialog and an error
     * dialog, and both listeners carry the order reference so the user can quote it.
     */
    private void saveOrderDetails(final String orderReferenceId, int itemCount, String orderDescription) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], " +
                "Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY",
                Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable(
                "BUNDLE_PARAMETERS_MAP");
        String sBalanceReloadAmount = parametersMap.get("com.valvazo.Autowash.KEY_BALANCE_RELOAD_AMOUNT");

        String itemQuantity;
        String itemDescription;

        String url = "https://www.vendor.example/ws/mobile/saveorderdetails.php";

        Map<String, String> params = new HashMap<>();
        params.put("appid", "YOUR_APP_ID");
        params.put("email", emailAddress);
        params.put("orderid", orderReferenceId);
        // Charge amount is sent in the dollars form from the arguments, while the order amount is
        // fixed at zero.
        params.put("chargeamount", sBalanceReloadAmount);
        params.put("orderamount", "0.00");
        params.put("itemcount", String.valueOf(itemCount));
        params.put("description", orderDescription);
        params.put("locationid", locationId);

        itemQuantity = String.valueOf(itemCount);
        itemDescription = orderDescription;

        // Note: The order items are passed to the web service as a JSON array string...

        JSONArray jsonArrayOrderItems = new JSONArray();

        // A single line item whose quantity and title mirror itemcount and description.
        Map<String, String> orderItemMap = new HashMap<>();
        orderItemMap.put("itemquantity", itemQuantity);
        orderItemMap.put("itemtitle", itemDescription);

        // Now we need to add the map (orderItemMap) to the JSON array
        JSONObject jsonObjectOrderItem = new JSONObject(orderItemMap);

        jsonArrayOrderItems.put(jsonObjectOrderItem);

        // The array is stored as a string, so the server gets it as a JSON-encoded string field
        // inside the outer JSON object, not as a nested array.
        params.put("orderitems", jsonArrayOrderItems.toString());

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");
                // A reply arriving after onDetach would have no context for the dialog, so it is
                // dropped here after logging.
                if (context == null) {
                    return;
                }
                try {
                    // getBoolean throws if "error" is missing or not a boolean, which sends
                    // control to the catch and its generic message naming the order reference.
                    boolean error = response.getBoolean("error");

                    if (error) {
                        String sErrorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                    } else {
                        displayOrderCompleteAlert(orderReferenceId);
                    }
                } catch(JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + e.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at " +
                            "support@vendor.example" + " to resolve this issue and mention order reference ID " + orderReferenceId + ".");
                }
            }
        };

        // Network failures and HTTP error statuses arrive here, and the same detached-fragment
        // guard applies before the dialog is shown.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                if (context == null) {
                    return;
                }
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at " +
                        "support@vendor.example" + " to resolve this issue and mention order reference ID " + orderReferenceId + ".");
            }
        };

        JSONObject jsonObject = new JSONObject(params);

        // Passing a non-null body makes Volley send this as a POST with a JSON content type.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, jsonObject, responseListener, errorListener);
        // Note: This prevents Volley from caching the response...
        jsonRequest.setShouldCache(false);
        // The request runs on the shared queue, and both listeners are called back on the main
        // thread, where the dialogs can be shown.
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }
}
