/*
 * Works out how much of a car wash program's price comes from the stored account balance and how
 * much goes on a card. If a card charge is needed it opens the Realex hosted payment page; if the
 * balance covers the whole price it skips that page. onViewCreated reads the program map from the
 * fragment arguments, computes the split into three fields that later steps reuse, and may show a
 * confirmation dialog before going on. A successful payment, or a fully covered order, leads to
 * processSuccessfulPayment, which updates the balance on the activity, makes an order reference
 * and posts the order to the backend with Volley. A successful save shows a completion dialog
 * whose OK button moves to the wash code screen, while failures and cancellations show an error
 * and reopen the payment page.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.SuppressLint;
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
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.RealexConsumerResponse;
import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class CarWashServicesPaymentRealexFragment extends Fragment {
    /**
     * Key under which the fragment arguments hold a serialized HashMap of String to String; every
     * method that needs order details reads it back from getArguments.
     */
    private static final String BUNDLE_PARAMETERS_MAP = "BUNDLE_PARAMETERS_MAP";
    /**
     * The KEY_ constants index that map and the shared preferences: the map supplies program name,
     * price, discount price and discount flag and later receives the order reference, while the
     * preferences supply email and location.
     */
    private static final String KEY_SELECTED_PROGRAM_NAME = "com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME";
    private static final String KEY_SELECTED_PROGRAM_PRICE = "com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE";
    private static final String KEY_DISCOUNT_PRICE = "com.valvazo.Autowash.KEY_DISCOUNT_PRICE";
    private static final String KEY_APPLY_DISCOUNT = "com.valvazo.Autowash.KEY_APPLY_DISCOUNT";
    private static final String KEY_ORDER_REFERENCE_ID = "com.valvazo.Autowash.KEY_ORDER_REFERENCE_ID";
    private static final String SHARED_PREFERENCES_KEY = "com.valvazo.Autowash.SHARED_PREFERENCES_KEY";
    private static final String KEY_USER_EMAIL_ADDRESS = "com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS";
    private static final String KEY_LOCATION_ID = "com.valvazo.Autowash.KEY_LOCATION_ID";

    /**
     * Set on attach and cleared on detach; the dialog helpers check it for null so a late network
     * callback does not build a dialog without a host.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Card share of the price in currency units, fixed in onViewCreated, converted to cents for
     * the hosted page and sent as chargeamount when the order is saved.
     */
    double creditCardChargeAmountDollars;
    /**
     * Balance read from app content before this order; compared with the updated value to decide
     * whether to show the balance dialog and notify the activity.
     */
    double accountBalanceDollars;
    /**
     * Balance left once this order is paid; zero when the card pays everything above the old
     * balance.
     */
    double accountBalanceDollarsUpdated;

    @Override
	public void onAttach(Context context) {
		super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onAttach(Context)...");
        onAttachToContext(context);
	}

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onCreateView...");
		View view = inflater.inflate(R.layout.fragment_car_wash_services_payment_realex, container, false);

        return view;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onViewCreated...");

        // The unchecked cast needs the arguments to hold this map; every later method reads it the
        // same way.
        @SuppressWarnings("unchecked")
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable(BUNDLE_PARAMETERS_MAP);
        String sProgramName = parametersMap.get(KEY_SELECTED_PROGRAM_NAME);
        String sProgramPrice = parametersMap.get(KEY_SELECTED_PROGRAM_PRICE);
        // When the discount flag equals "Y" the discount price replaces the program price for all
        // of the arithmetic below.
        sProgramPrice = parametersMap.get(KEY_APPLY_DISCOUNT).equals("Y") ? parametersMap.get(KEY_DISCOUNT_PRICE) : sProgramPrice;
        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        Log.i("INFO", "Retrieved Payment Parameters for Program [" + sProgramName + "], Price [" + sProgramPrice + "], Currency Code [" + sCurrencyCode + "]");

        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        String sAccountBalanceDollars = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // An empty balance string counts as zero; anything else is parsed as a decimal number.
        accountBalanceDollars = (sAccountBalanceDollars.isEmpty()) ? 0.0 : Double.valueOf(sAccountBalanceDollars);
        double programPriceDollars = (sProgramPrice!= null && !sProgramPrice.isEmpty()) ? Double.valueOf(sProgramPrice) : 0.0;
        // Starts as price minus balance; the branches below then adjust it against the minimum
        // card charge.
        creditCardChargeAmountDollars = programPriceDollars - accountBalanceDollars;
        double minimumChargeAmount = AppManager.getInstance().getMinimumChargeAmount();

        // With a minimum of 0.50, price 10.00 and balance 3.00 give 7.00, which is at least the
        // minimum, so the card pays 7.00 and the balance becomes 0.00.
        if (creditCardChargeAmountDollars >= minimumChargeAmount ) {
            creditCardChargeAmountDollars = programPriceDollars - accountBalanceDollars;
            accountBalanceDollarsUpdated = 0.0;
        } else if (creditCardChargeAmountDollars < minimumChargeAmount && creditCardChargeAmountDollars > 0) {
            creditCardChargeAmountDollars = minimumChargeAmount;
            accountBalanceDollarsUpdated = accountBalanceDollars - (programPriceDollars - minimumChargeAmount);
        } else {
            creditCardChargeAmountDollars = 0.0;
            accountBalanceDollarsUpdated = accountBalanceDollars - programPriceDollars;
        }

        Log.i("INFO", "Account Balance ["+sAccountBalanceDollars+"], Account Balance Updated ["+String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated)+"], Program Price ["+sProgramPrice+"], Credit Card Charge Amount ["+String.format(Locale.US, "%.2f", creditCardChargeAmountDollars)+"]");

        // Writes the resolved price back under the program price key with two decimals; this may
        // be the discount price, and saveOrderDetails reads this key as orderamount.
        parametersMap.put(KEY_SELECTED_PROGRAM_PRICE, String.format(Locale.US, "%.2f", programPriceDollars));

        // Proceed to payment if needed
        if (creditCardChargeAmountDollars>0) {
            // The dialog appears only when some balance is actually consumed; otherwise the hosted
            // page opens at once.
            if (accountBalanceDollars!=accountBalanceDollarsUpdated) {
                double accountBalanceDollarsUsed = accountBalanceDollars-accountBalanceDollarsUpdated;
                String sAccountBalanceDollarsUsed = String.format(Locale.US, "%.2f", accountBalanceDollarsUsed);
                // The hosted page opens only after the user taps OK, so this dialog gates the
                // payment step.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Congratulations!");
                alertDialog.setMessage("We were able to apply "+sCurrencySymbol+sAccountBalanceDollarsUsed+" from your account balance to this order. The remaining payment amount is "+sCurrencySymbol+String.format(Locale.US, "%.2f", creditCardChargeAmountDollars)+" and your new account balance is "+sCurrencySymbol+String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated)+".");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayHostedPaymentPage();
                            }
                        });
                alertDialog.show();
            } else {
                displayHostedPaymentPage();
            }
        }

        // Order fully covered by balance - no payment needed (just save details to web service)
        else {
            // No hosted page is shown; tapping OK goes straight to recording the order with a card
            // charge of zero.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Congratulations!");
            alertDialog.setMessage("Your account balance of " + sCurrencySymbol + sAccountBalanceDollars + " was enough to fully cover this " + sCurrencySymbol + sProgramPrice + " order, so no additional payment is needed. Your new account balance is " + sCurrencySymbol+String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            processSuccessfulPayment();
                        }
                    });
            alertDialog.show();
        }
    }

	@Override
	public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onDetach...");
		super.onDetach();

		// Cleared so that dialog helpers reached from a late Volley callback skip showing dialogs
		// once the fragment has no host.
		context = null;
	}

    /******************************************/
    /***** Implement Realex Callback Methods */
    /****************************************/

    public void hppManagerCompletedWithResult(RealexConsumerResponse consumerResponse) {
        // The response is only logged; a completed payment then follows the same path as an order
        // covered by the balance.
        Log.i("INFO", "[CarWashServicesPaymentRealexFragment] Realex HPP Operation Succeeded! Response [" + consumerResponse.toString() + "]");
        processSuccessfulPayment();
    }

    /**
     * Failure and cancellation both show the error and then open a new hosted page, so the user
     * stays in the payment step until it succeeds or they leave the screen.
     */
    public void hppManagerFailedWithError(HPPError error) {
        Log.i("INFO", "[CarWashServicesPaymentRealexFragment] Realex HPP Operation Failed with Error... Error [" + error.getLocalizedMessage() + "]");
        displayChargeProcessingError("Your payment failed with the following error: "+error.getLocalizedMessage()+". Please address the error and try again.");
        displayHostedPaymentPage();
    }

    public void hppManagerCancelled() {
        Log.i("INFO", "[CarWashServicesPaymentRealexFragment] Realex HPP Operation Was Cancelled");
        displayChargeProcessingError("Payment cancelled. Please try again in order to purchase this item.");
        displayHostedPaymentPage();
    }

    /****************************************/
    /********** Private Helper Methods *****/
    /**************************************/

    private void displayHostedPaymentPage() {
        Log.i("INFO", "Display Hosted Payment Page...");

        // A new manager is configured on each call. The library calls the producer and consumer
        // endpoints on the backend to build the payment request and to handle its result.
        HPPManager hppManager = new HPPManager();
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // A missing email or location falls back to an empty string and is still sent as
        // supplementary data.
        String emailAddress = sharedPreferences.getString(KEY_USER_EMAIL_ADDRESS, "");
        String locationId = sharedPreferences.getString(KEY_LOCATION_ID, "");
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable(BUNDLE_PARAMETERS_MAP);
        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        String sRealexHppURL = "https://pay.sandbox.realexpayments.com/pay";
        hppManager.setHppURL(sRealexHppURL);
        hppManager.setHppRequestProducerURL("https://www.app-backend.example/ws/mobile/realexrequestproducer.php");
        hppManager.setHppResponseConsumerURL("https://www.app-backend.example/ws/mobile/realexresponseconsumer.php");

        // The library takes the amount as a whole count of minor units, so 7.00 becomes 700;
        // rounding keeps a product such as 0.29*100 = 28.999… at 29, where a plain cast would give
        // 28.
        int creditCardChargeAmountCents = (int) Math.round(creditCardChargeAmountDollars*100);
        hppManager.setMerchantId("YOUR_MERCHANT_ID");
        hppManager.setAccount("internet");
        hppManager.setAmount(String.valueOf(creditCardChargeAmountCents));
        hppManager.setCurrency(sCurrencyCode);
        hppManager.setSupplementaryData("appId", "YOUR_APP_ID");
        hppManager.setSupplementaryData("locationId", locationId);
        hppManager.setSupplementaryData("emailAddress", emailAddress);

        // The library's fragment is added to fragment_container_hpp inside this fragment's layout,
        // where the payment page is shown.
        Fragment hppManagerFragment = hppManager.newInstance();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container_hpp, hppManagerFragment);
        fragmentTransaction.commit();
	}

    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");

        // The activity gets the new balance, formatted to two decimals, only when this order used
        // some of it; the cast needs the host to be a BaseActivity.
        if (accountBalanceDollars!=accountBalanceDollarsUpdated) ((BaseActivity)getActivity()).updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        // Order reference: the UUID with its first hyphen removed, cut to ten characters and
        // upper-cased, which gives the first eight hex digits plus the first two of the second
        // group.
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable(BUNDLE_PARAMETERS_MAP);
        String sProgramName = parametersMap.get(KEY_SELECTED_PROGRAM_NAME);

        // The item count is always 1, and the program name serves as the order description.
        saveOrderDetails(orderReferenceId, 1, sProgramName);
    }

    private void displayOrderCompleteAlert(final String orderReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID ["+orderReferenceId+"]");
        // Returns quietly when detached, since the save callback may arrive after the user has
        // left the screen.
        if (context == null) return;

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is "+orderReferenceId+".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Navigation waits for OK, so the reference is on screen before the wash
                        // code view replaces this one.
                        displayNextView(orderReferenceId);
                    }
                });
        alertDialog.show();
    }

    private void displayNextView(String orderReferenceId) {
        Log.i("INFO", "Display Next View...");

        @SuppressWarnings("unchecked")
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable(BUNDLE_PARAMETERS_MAP);
        // Adds the reference to the map so the wash code fragment receives it along with the
        // program details; the cast needs the host to be a TabsActivity.
        parametersMap.put(KEY_ORDER_REFERENCE_ID, orderReferenceId);
        ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, parametersMap);
    }

    private void displayChargeProcessingError(String errorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message ["+errorMessage+"]");
        if (context == null) return;

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    private void saveOrderDetails(final String orderReferenceId, int itemCount, String orderDescription) {
        Log.i("INFO", "Save Order Details... Order Reference ID ["+orderReferenceId+"], Item Count ["+itemCount+"], Order Description ["+orderDescription+"]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString(KEY_USER_EMAIL_ADDRESS, "");
        String locationId = sharedPreferences.getString(KEY_LOCATION_ID, "");
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable(BUNDLE_PARAMETERS_MAP);
        String sProgramPrice = parametersMap.get(KEY_SELECTED_PROGRAM_PRICE);

        String webServiceUrl = "https://www.app-backend.example/ws/mobile/saveorderdetails.php";

        // All values are strings; orderitems is a JSON array written out as text so it fits this
        // map, and it holds one item with quantity and title.
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", emailAddress);
        postParameters.put("orderid", orderReferenceId);
        // chargeamount is only the card share and is zero when the balance covered the order,
        // while orderamount is the full resolved price.
        postParameters.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        postParameters.put("orderamount", sProgramPrice);
        postParameters.put("itemcount", String.valueOf(itemCount));
        postParameters.put("description", orderDescription);
        postParameters.put("locationid", locationId);
        JSONArray orderItems = new JSONArray();
        Map<String, String> orderItemMap = new HashMap<>();
        orderItemMap.put("itemquantity", String.valueOf(itemCount));
        orderItemMap.put("itemtitle", orderDescription);
        JSONObject orderItem = new JSONObject(orderItemMap);
        orderItems.put(orderItem);
        postParameters.put("orderitems", orderItems.toString());

        Response.Listener<JSONObject> responseListener = new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + jsonResponse.toString() + "]");

                try {
                    // getBoolean throws when error is missing or not a boolean, which leads to the
                    // catch below and its generic message quoting the reference.
                    boolean error = jsonResponse.getBoolean("error");

                    if (error) {
                        String sErrorMessage = jsonResponse.getString("errorMessage");
                        // The server's own message is shown as is. The order is not retried, and
                        // the user stays on this screen.
                        displayChargeProcessingError(sErrorMessage);
                    } else {
                        displayOrderCompleteAlert(orderReferenceId);
                    }
                } catch (JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message [" + exception.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@app-backend.example to resolve this issue and mention order reference ID "+orderReferenceId+".");
                }
            }
        };

        // Network and HTTP failures also quote the order reference, because by this point a card
        // payment may already have gone through.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + volleyError.getMessage() + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@app-backend.example to resolve this issue and mention order reference ID "+orderReferenceId+".");
            }
        };

        // Volley sends this as a POST because a body is supplied, and caching is turned off so
        // each save reaches the server.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        httpRequest.setShouldCache(false); // Disable caching

        // Add the request to the RequestQueue.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
