/*
 * Hosts a Realex hosted payment page for buying an eGift card, then records the order once payment
 * succeeds. When the view is created, refreshView reads the user's email and location from shared
 * preferences and the gift amount, bonus and recipient from the fragment's argument map. It then
 * configures an HPPManager and adds that manager's fragment into the container. The three public
 * hppManager methods receive the outcome. Success creates an order reference and posts the order
 * through Volley, and the reply shows either a completion alert leading to the next tab view or an
 * error alert; failure and cancellation show an error and load the payment page again. The context
 * field, set on attach and cleared on detach, gates both alert methods.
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

public class GiftCardRealexHostedPaymentPageFragment extends Fragment {


	/**
	 * Host context captured on attach and cleared in onDetach; both alert methods check it for
	 * null, so a result arriving after detach shows no dialog.
	 */
	Context context;

	FrameLayout frameLayout;


	// === Fragment Lifecycle Methods ===

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside GiftCardRealexHostedPaymentPageFragment onAttach(Context)...");
		onAttachToContext(context);
	}


	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		Log.i("INFO", "Inside GiftCardRealexHostedPaymentPageFragment onAttach(Activity)...");
		onAttachToContext(context);
	}


	/**
	 * Both onAttach overloads route here, so the field is set whichever one the platform invokes;
	 * if both run for one attach, the second assignment stores the same object.
	 */
	private void onAttachToContext(Context context) {
		this.context = context;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside GiftCardRealexHostedPaymentPageFragment onCreate...");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside GiftCardRealexHostedPaymentPageFragment onCreateView...");

		return inflater.inflate(R.layout.fragment_gift_card_realex_hosted_payment_page, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside GiftCardRealexHostedPaymentPageFragment onViewCreated...");

		// Starts the payment page as soon as the view exists, since refreshView places the HPP
		// fragment into fragment_container_hpp from the inflated layout.
		refreshView();
	}


	@Override
	public void onDetach() {
		Log.i("INFO", "Inside GiftCardRealexHostedPaymentPageFragment onDetach...");

		super.onDetach();
		// Cleared after super.onDetach so later callbacks, including late Volley replies, skip
		// their dialogs through the null checks.
		context = null;
	}


	public void hppManagerCompletedWithResult(RealexConsumerResponse consumerResponse) {
		Log.i("INFO", "[GiftCardRealexHostedPaymentPageFragment] Realex HPP Operation Succeeded! Response [" + consumerResponse.toString() + "]");
		// Only success moves on to saving the order; the consumer response is logged, but none of
		// its contents are passed along.
		processSuccessfulPayment();
	}


	public void hppManagerFailedWithError(HPPError error) {
		Log.i("INFO", "[GiftCardRealexHostedPaymentPageFragment] Realex HPP Operation Failed with Error... Error [" + error.getLocalizedMessage() + "]");
		displayChargeProcessingError("Your payment failed with the following error: " + error.getLocalizedMessage() + ". Please address the error and try again.");
		// Loads a fresh payment page so the user can try again.
		refreshView();
	}


	public void hppManagerCancelled() {
		Log.i("INFO", "[GiftCardRealexHostedPaymentPageFragment] Realex HPP Operation Was Cancelled");
		displayChargeProcessingError("Payment cancelled. Please try again in order to purchase this item.");
		refreshView();
	}


	private void refreshView() {
		Log.i("INFO", "Refresh View...");

		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
		String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
		String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

		// Precondition: the arguments bundle must hold a HashMap under BUNDLE_PARAMETERS_MAP that
		// includes the gift amount; a missing bundle, map or amount throws NullPointerException
		// here or at the cents conversion below.
		HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String sGiftAmountDollars = parametersMap.get("com.valvazo.Autowash.KEY_GIFT_CARD_AMOUNT");
		String sGiftBonusAmountDollars = parametersMap.get("com.valvazo.Autowash.KEY_GIFT_CARD_BONUS_AMOUNT");
		String sRecipientEmail = parametersMap.get("com.valvazo.Autowash.KEY_GIFT_CARD_RECIPIENT_EMAIL_ADDRESS");

		// Converts the dollar string to minor units by text alone: "25.00" drops the dot to become
		// "2500", and "25" gains "00" to become "2500".
		String sGiftAmountCents = (sGiftAmountDollars.contains(".") ? sGiftAmountDollars.replace(".", "") : sGiftAmountDollars + "00");
		Log.i("INFO", "Ready to Load Realex HPP for Gift Card Amount Dollars [" + sGiftAmountDollars + "], Currency Code [" + sCurrencyCode + "]");

		HPPManager hppManager = new HPPManager();

		String sRealexHppURL = "https://pay.sandbox.realexpayments.com/pay";
		hppManager.setHppURL(sRealexHppURL);

		hppManager.setHppRequestProducerURL("https://www.vendor.example/ws/mobile/realexrequestproducer.php");
		hppManager.setHppResponseConsumerURL("https://www.vendor.example/ws/mobile/realexresponseconsumergiftcard.php");

		hppManager.setMerchantId("YOUR_MERCHANT_ID");
		hppManager.setAccount("internet");
		hppManager.setAmount(sGiftAmountCents);
		hppManager.setCurrency(sCurrencyCode);

		// Supplementary fields travel with the HPP request, tying the payment to the app,
		// location, buyer, bonus and gift recipient; the bonus stays in dollars, unlike the
		// amount.
		hppManager.setSupplementaryData("appId", "YOUR_APP_ID");
		hppManager.setSupplementaryData("locationId", locationId);
		hppManager.setSupplementaryData("emailAddress", emailAddress);
		hppManager.setSupplementaryData("bonus", sGiftBonusAmountDollars);
		hppManager.setSupplementaryData("recipient", sRecipientEmail);

		Fragment hppManagerFragment = hppManager.newInstance();
		FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
		// Uses add rather than replace, so each call of refreshView puts another HPP fragment into
		// fragment_container_hpp.
		fragmentTransaction.add(R.id.fragment_container_hpp, hppManagerFragment);
		fragmentTransaction.commit();
	}


	private void processSuccessfulPayment() {
		Log.i("INFO", "Process Successful Payment...");

		// Builds a 10-character reference from a random UUID: removing only the first hyphen joins
		// the first two groups, so "1b4e28ba-2fa1-..." becomes "1b4e28ba2fa1..." and then
		// "1B4E28BA2F".
		String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();
		String orderDescription = "Purchase eGift Card";

		// The purchase is recorded as a single item with a count of 1.
		saveOrderDetails(orderReferenceId, 1, orderDescription);
	}


	private void displayOrderCompleteAlert(final String orderReferenceId) {
		Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");
		// Returns silently when detached; the order has already been saved, so only the
		// confirmation and the navigation are skipped.
		if(context == null)
		{
			return;
		}

		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Order Complete!");
		alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						// Navigation happens only after the user dismisses the confirmation.
						displayNextView(orderReferenceId);
					}
				}
		);

		alertDialog.show();
	}


	private void displayNextView(String orderReferenceId) {
		// The next line casts the host activity to TabsActivity, so this fragment must be hosted
		// by that activity or a ClassCastException follows.
		Log.i("INFO", "Display Next View...");
		((TabsActivity)this.getActivity()).displayFragment("GiftCardRealex", "", false, null);
	}


	private void displayChargeProcessingError(String errorMessage) {
		Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");
		if(context == null)
		{
			return;
		}

		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Error");
		alertDialog.setMessage(errorMessage);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				}
		);

		alertDialog.show();
	}


	private void saveOrderDetails(final String orderReferenceId, final int itemCount, final String orderDescription) {
		Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");

		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
		String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

		HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String sGiftCardAmountDollars = parametersMap.get("com.valvazo.Autowash.KEY_GIFT_CARD_AMOUNT");

		String sWebServiceURL = "https://www.vendor.example/ws/mobile/saveorderdetails.php";
		Map<String, String> postParameters = new HashMap<>();
		postParameters.put("appid", "YOUR_APP_ID");
		postParameters.put("email", emailAddress);
		postParameters.put("orderid", orderReferenceId);
		postParameters.put("chargeamount", sGiftCardAmountDollars);
		// chargeamount carries the dollar string as given (e.g. "25.00"), not the cents value sent
		// to the HPP, while orderamount is always "0.00".
		postParameters.put("orderamount", "0.00");
		postParameters.put("itemcount", String.valueOf(itemCount));
		postParameters.put("description", orderDescription);
		postParameters.put("locationid", locationId);

		// Add one order item with the item count and order description
		JSONArray orderItems = new JSONArray();
		Map<String, String> orderItemMap = new HashMap<>();
		orderItemMap.put("itemquantity", String.valueOf(itemCount));
		orderItemMap.put("itemtitle", orderDescription);
		JSONObject orderItem = new JSONObject(orderItemMap);
		orderItems.put(orderItem);
		// orderitems is stored as the array's JSON text, so the request body carries it as a
		// string value such as "[{\"itemquantity\":\"1\",\"itemtitle\":\"Purchase eGift Card\"}]"
		// rather than a nested array.
		postParameters.put("orderitems", orderItems.toString());

		// Define response Listener
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");
				try {
					// getBoolean throws JSONException when "error" is missing or not boolean-like,
					// and getString does likewise when an error reply lacks "errorMessage"; both
					// cases land in the catch below.
					boolean error = response.getBoolean("error");
					if(error)
					{
						String sErrorMessage = response.getString("errorMessage");
						displayChargeProcessingError(sErrorMessage);
					}
					else
					{
						displayOrderCompleteAlert(orderReferenceId);
					}
				}
				catch(JSONException e)
				{
					Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + e.getMessage() + "]");
					// The payment has already gone through at this point, so the message gives the
					// reference for manual follow-up instead of asking for a retry.
					displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@vendor.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
				}
			}
		};
		// Define the error Listener for the web service call
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
				// Network failures, timeouts and HTTP error statuses all arrive here and get the
				// same follow-up message as a malformed reply.
				displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@vendor.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
			}
		};

		// With a non-null JSON body, this JsonObjectRequest constructor sends a POST.
		JsonObjectRequest objectRequest = new JsonObjectRequest(sWebServiceURL, new JSONObject(postParameters), responseListener, errorListener);
		// Keeps this order-saving reply out of Volley's response cache.
		objectRequest.setShouldCache(false);
		// Returns at once; the listeners above run later on the main thread, possibly after the
		// fragment has detached.
		AppManager.getInstance().httpRequestQueue.add(objectRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceURL + "], Post Parameters [" + postParameters.toString() + "]");
	}

}
