package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the purchased wash code, an optional free vacuum code and an optional barcode. The code is
 * kept in shared preferences, so returning to this screen restores it until the user confirms
 * Finished. A pre-authorized purchase also polls the transaction status and keeps Finished
 * disabled until it completes.
 */
public class CarWashServicesWashCodeFragment extends Fragment {

	// Context:
	Context context;

	// GUI Elements:
	FrameLayout frameLayout;
	ImageView barcodeImageView;
	TextView programName;
	TextView washCodeValue;
	TextView freeVacuumCodeValue;
	Button finishedButton;

	// Class Variables:
	String sCarWashServiceId;
	String sCarWashProgramId;
	String sCarWashProgramName;
	String sWashCode;
	String sFreeVacuumCode;
	String sBarcodeValue;
	/**
	 * Non-null only while status polling runs. It is created in setupStatusCheckTimer and cleared
	 * in stopStatusCheckTimer.
	 */
	Timer timer;
	/**
	 * The window brightness captured in onStart and written back in onStop.
	 */
	float currentScreenBrightness;

	/***************************************************************************

	 This Area for Managing Fragment Life Cycle

	 ***************************************************************************/

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	/**
	 * On newer platforms super.onAttach(Context) also calls this overload, so onAttachToContext
	 * can run twice. It only assigns a field, so repeating it changes nothing.
	 */
	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Activity)...");
		onAttachToContext(context);
	}

	/*
	 * Called when the fragment attaches to the context.
	 */
	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreateView...");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_car_wash_services_wash_code, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// Initialize Variables:
		Log.i("INFO", "Inside CarWashServicesWashCodeFragment onViewCreated...");
		// getArguments() must return a bundle here. A missing map is handled by the null checks
		// further down.
		final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
		// This ImageView is never added to the layout. It only serves as a Picasso target, and its
		// drawable becomes the FrameLayout background in the callback.
		final ImageView backgroundImage = new ImageView(view.getContext());

		// Load the Background Image:
		frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_wash_code_container);
		Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

			@Override
			public void onSuccess() {
				Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

				// Check if the View Background Image should be Blurred:
				String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
				if (!sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y"))) {

					// Set the Background Image to the View:
					frameLayout.setBackground(backgroundImage.getDrawable());
				} else {
					try {

						// To speed up the blur operation, scale the image to 1/4 the size, blur the small image, scale it back to the original size, and then set the Image:
						ImageView blurredBackgroundImage = backgroundImage;
						// The cast relies on the loaded drawable being a BitmapDrawable.
						Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();
						// Quarter scale cuts the blur work: 1080x1920 becomes 270x480 and comes
						// back as 1080x1920. The int casts truncate, so a width of 1081 becomes
						// 270 and returns as 1080.
						bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
						bitmap = AppManager.getInstance().blurImage(bitmap);
						bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);
						// blurredBackgroundImage is the same object as backgroundImage, so this
						// replaces the original drawable as well.
						blurredBackgroundImage.setImageBitmap(bitmap);

						// Set the Background Image to the View:
						frameLayout.setBackground(blurredBackgroundImage.getDrawable());
					} catch (OutOfMemoryError exception) {

						// If OutOfMemoryError Occurs, Set the Background Image without Blurring:
						Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
						// OutOfMemoryError is caught so a large image is still shown, unblurred,
						// instead of the error ending the app.
						frameLayout.setBackground(backgroundImage.getDrawable());
					}
				}
			}

			@Override
			public void onError() {
				// On failure the layout keeps whatever background it already has.
				Log.i("INFO", "Failed to Load Background Image with Picasso...");
			}
		});

		String sAppLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
		ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
		Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

		// Setup Wash Code Value:
		washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_services_wash_code);
		TextView instructionsText = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);
		// When the map exists it must hold KEY_TIME_CHARGE, because the value is compared without
		// a null check. "Y" marks a cashier-scanned purchase, and the same test chooses the dialog
		// and button wording below.
		if (parametersMap != null && parametersMap.get("com.valvazo.Autowash.KEY_TIME_CHARGE").equals("Y")) {
			instructionsText.setText("Please have the cashier scan this code");
		}

		// Check for Alternate Wash Code Display (Instructions and First Wash Code Display):
		String sWashCodeSource = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeSource");
		if (!sWashCodeSource.isEmpty() && "drb".equals(sWashCodeSource)) {
			instructionsText.setText("Scan or enter this wash code at the kiosk");
			washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(10));
		}

		// Setup Program Name:
		programName = (TextView) view.findViewById(R.id.text_car_wash_services_program_name);

		// Setup Wash Code Vacuum and Barcode Variables:
		sWashCode = ".....";
		// This and sBarcodeValue must be non-null, because refreshView calls isEmpty on both. The
		// "....." set above stays on screen until a code is fetched or restored.
		sFreeVacuumCode = "";
		sBarcodeValue = "";

		// Setup Service and Program Variables:
		String orderReferenceId = "";
		String preAuthorizationTransactionId = "";
		if (parametersMap != null) {
			sCarWashServiceId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID");
			sCarWashProgramId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID");
			sCarWashProgramName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME");
			orderReferenceId = parametersMap.get("com.valvazo.Autowash.KEY_ORDER_REFERENCE_ID");
			preAuthorizationTransactionId = parametersMap.get("com.valvazo.Autowash.KEY_TRANSACTION_ID");
		}

		// Check for Values Stored from Current State of Activity:
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String washCode = sharedPreferences.getString("com.valvazo.Autowash.KEY_WASH_CODE_PURCHASE", "");
		String freeVacuumCode = sharedPreferences.getString("com.valvazo.Autowash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
		String barcodeValue = sharedPreferences.getString("com.valvazo.Autowash.KEY_WASH_BARCODE_PURCHASE", "");
		String selectedServiceId = sharedPreferences.getString("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", "");
		String selectedProgramId = sharedPreferences.getString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", "");
		String selectedProgramName = sharedPreferences.getString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", "");
		// A non-empty stored wash code means a code was fetched and the user has not yet confirmed
		// Finished. It replaces the ids taken from the arguments and, further down, stops a new
		// request from being sent. resetStoredParameters clears these keys with empty strings,
		// which is why emptiness is the test.
		if (!washCode.isEmpty()) {
			Log.i("INFO", "Restoring Wash Code View... Wash Code [" + washCode + "], Barcode Value [" + barcodeValue + "], Program ID [" + selectedProgramId + "], Program Name [" + selectedProgramName + "]");
			sWashCode = washCode;
			sFreeVacuumCode = freeVacuumCode;
			sBarcodeValue = barcodeValue;
			sCarWashServiceId = selectedServiceId;
			sCarWashProgramId = selectedProgramId;
			sCarWashProgramName = selectedProgramName;
		}

		// Setup Free Vacuum Code Value and Barcode Image View:
		freeVacuumCodeValue = (TextView) view.findViewById(R.id.text_car_wash_services_free_vacuum_code);
		barcodeImageView = (ImageView) view.findViewById(R.id.img_car_wash_services_barcode);

		// Setup Finished Button:
		finishedButton = (Button) view.findViewById(R.id.button_car_wash_services_finished);
		finishedButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				String sTitle;
				String sMessage;
				Log.i("INFO", "Pressed FINISHED...");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				if (parametersMap != null && parametersMap.get("com.valvazo.Autowash.KEY_TIME_CHARGE").equals("Y")) {
					sTitle = "Cashier Finished?";
				} else {
					// sCarWashProgramId must be non-null here. The id "vacuum" switches the
					// wording from wash to vacuum.
					if (sCarWashProgramId.equals("vacuum")) {
						sTitle = "Finished Your Vacuum?";
					} else {
						sTitle = "Finished Your Wash?";
					}
				}
				if (parametersMap != null && parametersMap.get("com.valvazo.Autowash.KEY_TIME_CHARGE").equals("Y")) {
					sMessage = "Has the cashier already scanned your app to finalize the payment? Tap \"Yes\" if the cashier already scanned or entered the code on this screen.";
				} else {
					if (sCarWashProgramId.equals("vacuum")) {
						sMessage = "Have you already entered your vacuum code into the teller? Tap \"Yes\" if your vacuum is complete and you have used your code.";
					} else {
						sMessage = "Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.";
					}
				}
				alertDialog.setTitle(sTitle);
				alertDialog.setMessage(sMessage);
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

					// Cancel Button:
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Send the User to the Next View:
						displayNextView();
					}
				});
				alertDialog.show();
			}
		});

		// Disable the Finished Button While a Pre-Authorized Transaction is Pending:
		boolean finishedButtonDisabled = false;
		// Any non-empty transaction id locks the Finished button until polling reports the
		// transaction complete.
		if (preAuthorizationTransactionId != null && !preAuthorizationTransactionId.isEmpty()) {
			finishedButtonDisabled = true;
		}
		if (finishedButtonDisabled) {
			String sFinishedButtonText;
			if (parametersMap != null && parametersMap.get("com.valvazo.Autowash.KEY_TIME_CHARGE").equals("Y")) {
				sFinishedButtonText = "Show Phone to Cashier";
			} else {
				sFinishedButtonText = "Start Cleaning";
			}
			finishedButton.setText(sFinishedButtonText);
		}
		finishedButton.setEnabled(!finishedButtonDisabled);

		// Refresh the view:
		refreshView();

		// Get the wash code (unless the code exists from a stored value):
		if (washCode.isEmpty()) {
			// The pre-authorization id chooses the endpoint. Only that path starts status polling.
			if (preAuthorizationTransactionId != null && !preAuthorizationTransactionId.isEmpty()) {
				getCarWashCodePreAuthorization(sCarWashProgramId, sCarWashServiceId, preAuthorizationTransactionId);
			} else {
				getCarWashCode(sCarWashProgramId, sCarWashServiceId, orderReferenceId);
			}
		} else if (preAuthorizationTransactionId != null && !preAuthorizationTransactionId.isEmpty()) {
			setupStatusCheckTimer();
		}

		// Setup TextViews and Button:
		TextView thankYou = (TextView) view.findViewById(R.id.text_car_wash_services_thank_you);
		TextView instructions = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);
		String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
		String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
		// Colors are applied only when the style string contains "rgb". Any other format is
		// ignored, and the layout's colors stay.
		if (!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
			int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
			thankYou.setTextColor(textColor);
			programName.setTextColor(textColor);
			instructions.setTextColor(textColor);
			washCodeValue.setTextColor(textColor);
		}
		if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
			int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
			GradientDrawable backgroundDrawable = new GradientDrawable();
			backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
			backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
			backgroundDrawable.setColor(buttonColor);
			finishedButton.setBackground(backgroundDrawable);
		}

		// Setup Animations:
		Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
		Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
		Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
		appLogoImage.startAnimation(slideInTopFadeInAnimation);
		// One Animation instance drives thankYou, programName and instructions, so the three move
		// together.
		thankYou.startAnimation(slideInLeftFadeInAnimation);
		programName.startAnimation(slideInLeftFadeInAnimation);
		instructions.startAnimation(slideInLeftFadeInAnimation);
		finishedButton.startAnimation(slideInBottomFadeInAnimation);
	}

	@Override
	public void onStart() {
		Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStart...");
		super.onStart();

		// Check if the Screen Brightness Should be Set to Max When the Fragment is In Use:
		WindowManager.LayoutParams windowParameters = getActivity().getWindow().getAttributes();
		// This is saved before the override below, so onStop can write back the window's own
		// value. Saving it after the override would record 1.0 and leave the screen at full
		// brightness.
		currentScreenBrightness = windowParameters.screenBrightness;
		String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
		if (!sDisplayWashBarcode.isEmpty() && sDisplayWashBarcode.equals("Y")) {
			// 1.0 is full brightness on the window attribute's 0 to 1 scale. The change only takes
			// effect once setAttributes is called.
			windowParameters.screenBrightness = 1.0f;
			getActivity().getWindow().setAttributes(windowParameters);
		}
	}

	@Override
	public void onStop() {
		Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStop...");
		super.onStop();

		// Restore the Screen Brightness to its Previous Value:
		WindowManager.LayoutParams windowParameters = getActivity().getWindow().getAttributes();
		// This runs even when onStart changed nothing, in which case it just writes the same value
		// back.
		windowParameters.screenBrightness = currentScreenBrightness;
		getActivity().getWindow().setAttributes(windowParameters);
	}

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashServicesWashCodeFragment onDetach...");
		super.onDetach();
		// After this, dialogs in displayWashCodeErrorAlert fall back to another context. The timer
		// is stopped next so no poll runs for a detached fragment.
		context = null;

		// Stop the Timer in Case it's Running:
		stopStatusCheckTimer();
	}

	/***************************************************************************

	 This Area for Managing GUI Elements

	 ***************************************************************************/

	/**
	 * Refreshes the view with appropriate GUI settings.
	 *
	 */
	private void refreshView() {
		// This reads sWashCode, sFreeVacuumCode and sBarcodeValue, so it needs them set and the
		// views found first. It touches views, so callers run it on the UI thread.
		Log.i("INFO", "Refresh View...");

		// Set the Program Name:
		programName.setText(sCarWashProgramName);

		// Set Wash Code Value:
		washCodeValue.setText(sWashCode);

		// Set Free Vacuum Code Value and Hide/Show Barcode Image View Appropriately:
		if (sFreeVacuumCode.isEmpty()) {
			freeVacuumCodeValue.setVisibility(View.GONE);
		} else {
			freeVacuumCodeValue.setText("Free Vacuum " + sFreeVacuumCode);
			freeVacuumCodeValue.setVisibility(View.VISIBLE);
			// A free vacuum code takes the barcode's place. The barcode view is hidden, and
			// nothing in this method makes it visible again.
			barcodeImageView.setVisibility(View.GONE);
		}

		// Check if the Barcode Value Should be Displayed on This Screen:
		String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
		// The barcode is loaded only when the style flag is "Y" and a barcode value exists. The
		// value is rendered as Code 39.
		if (!sDisplayWashBarcode.isEmpty() && sDisplayWashBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {

			// Barcode Values Should be Encoded with Code 3 of 9:
			String sBarcodeImageUrl = "https://www.carwash-app.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=code39&sizefactor=5";
			Picasso.with(context).load(sBarcodeImageUrl).into(barcodeImageView);
		}
		Log.i("INFO", "Display Barcode [" + sDisplayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");
	}

	/**
	 * Displays the next view to complete workflow.
	 *
	 */
	private void displayNextView() {
		// Stored state is cleared before switching fragments, so the next visit to this screen
		// fetches a new code instead of restoring this one.
		Log.i("INFO", "Display Next View...");

		// Reset All Stored Parameters from Current State of Activity:
		resetStoredParameters();

		// Switch the Next Fragment (Car Wash Services):
		((TabsActivity)getActivity()).displayFragment("CarWashServices", "", false, null);
	}

	/***************************************************************************

	 This Area for Managing Stored Parameters

	 ***************************************************************************/

	/**
	 * Resets all stored parameters.
	 * 
	 */
	private void resetStoredParameters() {
		Log.i("INFO", "Reset Stored Parameters");

		// Delete Stored Values for Current State from Previous Screen:
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Empty strings are written rather than keys removed, because onViewCreated treats an
		// empty wash code as nothing stored.
		editor.putString("com.valvazo.Autowash.KEY_WASH_CODE_PURCHASE", "");
		editor.putString("com.valvazo.Autowash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
		editor.putString("com.valvazo.Autowash.KEY_WASH_BARCODE_PURCHASE", "");
		editor.putString("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", "");
		editor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", "");
		editor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", "");

		// Commit the Shared Preference Changes:
		editor.commit();
	}

	/***************************************************************************

	 This Area for Handling Events (Triggered Methods)

	 ***************************************************************************/

	/**
	 * Displays a wash code error alert message.
	 * 
	 * @param errorMessage - Error message text to display.
	 */
	private void displayWashCodeErrorAlert(String errorMessage) {
		Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");
		// this.context is null after onDetach, so this falls back to the activity, and no alert is
		// shown when neither is available.
		Context context;
		if (this.context == null) {
			if (getActivity() == null) {
				Log.i("INFO", "Fragment Detached... Alert Not Displayed");
				return;
			} else {
				context = getActivity();
			}
		} else {
			context = this.context;
		}

		// Display the Error Message:
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Oops!");
		alertDialog.setMessage(errorMessage);
		// Cancel returns to the CarWashServices fragment instead of staying on this screen.
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

			// Cancel Button:
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Switch the Next Fragment (Car Wash Services):
				((TabsActivity)getActivity()).displayFragment("CarWashServices", "", false, null);
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Call Support", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Support Button:
				callSupport();
			}
		});
		alertDialog.show();
	}

	/**
	 * Opens the dialer with the support phone number.
	 * 
	 */
	private void callSupport() {
		Log.i("INFO", "Call Support...");

		// Call Support:
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		// ACTION_DIAL only fills in the dialer, so no call permission is needed and the user
		// places the call.
		callIntent.setData(Uri.parse("tel:555-010-0199"));
		startActivity(callIntent);
	}

	/***************************************************************************

	 This Area for Timer Operations

	 ***************************************************************************/

	/**
	 * Sets up the status check timer for transactions.
	 *
	 */
	private void setupStatusCheckTimer() {
		Log.i("INFO", "Setup Status Check Timer");

		// Check if the Timer is Already Running:
		if (timer == null) {

			// Setup Timer to Check/Update the Status Every 1.5 Seconds:
			timer = new Timer();
			TimerTask timerTask = new TimerTask() {

				@Override
				public void run() {
					getTransactionStatus();
				}
			};
			// The first poll runs 1.5 s after setup and then every 1.5 s on the Timer's own
			// thread, not the UI thread. A tick does not wait for the previous response, so each
			// one adds a new request to the queue.
			timer.schedule(timerTask, (long) 1500, (long) 1500);
		}
	}

	/**
	 * Stops the status check timer for transactions.
	 *
	 */
	private void stopStatusCheckTimer() {
		Log.i("INFO", "Stop Status Check Timer");

		// Stop the Timer:
		if (timer != null) {
			timer.cancel();
			// Clearing the field lets setupStatusCheckTimer build a new Timer later, because a
			// cancelled Timer cannot be scheduled again.
			timer = null;
		}
	}

	/**
	 * Processes the transaction status update response.
	 *
	 */
	private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
		Log.i("INFO", "Process Transaction Status Update");

		// Run on the UI Thread:
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Log.i("INFO", "UI Thread Run Method");

					// Check if the Transaction is Complete and Take Necessary Action:
					if (timer != null && jsonResponse.optString("transactionComplete").equals("Y")) {

						// Get Necessary Transaction Parameters:
						String sTotalAmount = jsonResponse.optString("totalAmount");
						String sChargeAmount = jsonResponse.optString("chargeAmount");
						String sAccountBalance = jsonResponse.optString("accountBalance");
						String sAccountBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");
						String sCouponAmount = jsonResponse.optString("couponAmount");

						// Display the Purchase Description:
						String sPurchaseDescription = getPurchaseDescription(sTotalAmount, sChargeAmount, sAccountBalance, sAccountBalanceUpdated, sCouponAmount);
						// The dialog's OK runs displayNextView, which clears the stored wash code
						// before leaving this screen.
						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle("Transaction Complete!");
						alertDialog.setMessage(sPurchaseDescription);
						alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								// Send the User to the Next View:
								displayNextView();
							}
						});
						alertDialog.show();

						// Update the Account Balance:
						((TabsActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

						// Stop Status Check Timer:
						stopStatusCheckTimer();

						// Set the button text to indicate that processing has completed and re-enable it:
						finishedButton.setText("Finished");
						// This is the only place the Finished button is re-enabled after being
						// locked for a pre-authorized transaction. The timer has already been
						// stopped just above.
						finishedButton.setEnabled(true);
					}
				}
			});
		}
	}

	/***************************************************************************

	 This Area for Doing Processing to Derive Values and Return to the Caller

	 ***************************************************************************/

	/**
	 * Returns the purchase description based on purchase parameters.
	 *
	 * @param sTotalAmount - String value of the total cost of the order/purchase.
	 * @param sChargeAmount - String value of the amount charged to the card for the order/purchase.
	 * @param sAccountBalance - String value of the existing account balance, if known.
	 * @param sAccountBalanceUpdated - String value of the updated account balance, if known.
	 * @param sCouponAmount - String value of the coupon amount used for the order/purchase.
	 *
	 * @return String value of the purchase description based on purchase information.
	 */
	private String getPurchaseDescription(String sTotalAmount, String sChargeAmount, String sAccountBalance, String sAccountBalanceUpdated, String sCouponAmount) {
		// All five amounts must be numeric strings: Double.valueOf throws on the empty string that
		// optString returns for a missing field. When nothing was charged and neither the balance
		// nor a coupon was used, the result is an empty string and the completion dialog shows no
		// message.
		Log.i("INFO", "Get Purchase Description... Total [" + sTotalAmount + "], Charge [" + sChargeAmount + "], Balance [" + sAccountBalance + "], Balance Updated [" + sAccountBalanceUpdated + "]");

		// Declare and Initialize Variables:
		String sPurchaseDescription = "";

		// Get Currency Symbol:
		String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

		// Check Whether Balance and Coupon Amounts were Used or Not:
		boolean balanceUsed = (Double.valueOf(sAccountBalance).doubleValue() != Double.valueOf(sAccountBalanceUpdated).doubleValue() ? true : false);
		// balanceUsed compares the balance before and after the purchase. Equal values mean the
		// balance was not touched.
		boolean couponUsed = (Double.valueOf(sCouponAmount) > 0.00 ? true : false);

		// Check Whether the Card was Charged for This Order/Purchase:
		boolean cardCharged = (Double.valueOf(sChargeAmount) > 0.00 ? true : false);
		if (cardCharged) {
			if (balanceUsed && couponUsed) {
				// Balance applied is before minus after, e.g. 20.00 and 12.50 give 7.50.
				double accountBalanceDollarsUsed = Double.valueOf(sAccountBalance) - Double.valueOf(sAccountBalanceUpdated);
				// Locale.US fixes the decimal point, so 7.5 prints as "7.50" whatever the device
				// locale.
				sPurchaseDescription = "We were able to apply " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUsed) + " from your account balance to this order plus " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sCouponAmount)) + " from your coupon. The remaining payment amount is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + " and your new account balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalanceUpdated)) + ".";
			} else if (balanceUsed) {
				double accountBalanceDollarsUsed = Double.valueOf(sAccountBalance) - Double.valueOf(sAccountBalanceUpdated);
				sPurchaseDescription = "We were able to apply " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUsed) + " from your account balance to this order. The remaining payment amount is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + " and your new account balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalanceUpdated)) + ".";
			} else if (couponUsed) {
				sPurchaseDescription = "We were able to apply " + sCurrencySymbol + String.format(Locale.US,"%.2f", Double.valueOf(sCouponAmount)) + " from your coupon to this order. The remaining payment amount is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + ".";
			} else {
				sPurchaseDescription = "Thank you for your purchase! Total amount charged is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + ".";
			}
		} else {
			if (balanceUsed && couponUsed) {
				sPurchaseDescription = "Your account balance of " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalance)) + " plus the coupon for " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sCouponAmount)) + " was enough to fully cover this " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sTotalAmount)) + " order, so no additional payment is needed. Your new account balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalanceUpdated)) + ".";
			} else if (balanceUsed) {
				sPurchaseDescription = "Your account balance of " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalance)) + " was enough to fully cover this " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sTotalAmount)) + " order, so no additional payment is needed. Your new account balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalanceUpdated)) + ".";
			} else if (couponUsed) {
				sPurchaseDescription = "Your coupon for " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sCouponAmount)) + " was enough to fully cover this " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sTotalAmount)) + " order, so no additional payment is needed.";
			}
		}
		return sPurchaseDescription;
	}

	/***************************************************************************

	 This Area for Web Service Operations

	 ***************************************************************************/

	/**
	 * Gets the car wash code.
	 * 
	 * @param carWashProgramId - Car wash program Id if known.
	 * @param carWashServiceId	- Car wash service Id if known.
	 * @param orderReferenceId	- Order reference Id.
	 */
	private void getCarWashCode(String carWashProgramId, String carWashServiceId, String orderReferenceId) {
		Log.i("INFO", "Get Car Wash Code... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId + "], Order Reference ID [" + orderReferenceId + "]");

		// Get the Account's User Email Address from Shared Preferences:
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
		String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

		// Get Current Date/Time:
		String sCurrentDateTimeLocal;
		// Only the local date in the device time zone is sent, with no time of day.
		// SimpleDateFormat without a locale argument formats with the device's default locale.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		sCurrentDateTimeLocal = simpleDateFormat.format(date);

		// Define Web Service URL:
		String webServiceUrl = "https://www.carwash-app.example/ws/mobile/getcarwashcodepurchase.php?appid=YOUR_APP_ID&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&programid=" + carWashProgramId + "&orderid=" + orderReferenceId + "&localtime=" + sCurrentDateTimeLocal;

		// Prepare to Invoke the Web Service:
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonResponse) {
				Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + jsonResponse.toString() + "]");
				try {
					// error, washCode, freeVacuumCode and barcodeValue must all be present. A
					// missing one throws JSONException, which is only logged, so the "....."
					// placeholder stays and nothing is stored.
					boolean error = jsonResponse.getBoolean("error");
					if (error) {
						String errorMessage = jsonResponse.getString("errorMessage");
						displayWashCodeErrorAlert(errorMessage);
					} else {
						final String washCode = jsonResponse.getString("washCode");
						final String freeVacuumCode = jsonResponse.getString("freeVacuumCode");
						final String barcodeValue = jsonResponse.getString("barcodeValue");

						// Update the GUI on the UI Thread:
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "], Free Vacuum Code [" + freeVacuumCode + "]");
									sWashCode = washCode;
									sFreeVacuumCode = freeVacuumCode;
									sBarcodeValue = barcodeValue;
									refreshView();
								}
							});
						} else {
							Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
							sWashCode = washCode;
							sFreeVacuumCode = freeVacuumCode;
							sBarcodeValue = barcodeValue;
							refreshView();
						}

						// Increment the Yelp Review Prompt Interaction Count:
						SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
						// One interaction is counted per freshly fetched code. A restored code
						// skips the request, so it is never counted.
						int yelpReviewPromptInteractionCount = sharedPreferences.getInt("com.valvazo.Autowash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
						yelpReviewPromptInteractionCount++;

						// Store Values in Current State of Activity:
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("com.valvazo.Autowash.KEY_WASH_CODE_PURCHASE", washCode);
						editor.putString("com.valvazo.Autowash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", freeVacuumCode);
						editor.putString("com.valvazo.Autowash.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
						editor.putString("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
						editor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
						editor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
						editor.putInt("com.valvazo.Autowash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptInteractionCount);

						// Commit the Changes:
						editor.commit();
					}
				} catch (JSONException exception) {
					Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");

				// Display Error Message:
				displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
			}
		};
		// A null body makes Volley send a GET. The parameters travel in the query string, and only
		// the email is passed through Uri.encode.
		JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
		httpRequest.setShouldCache(false);
		// A zero initial timeout, a max retry count of -1 and a backoff multiplier of 1.0 make
		// Volley send this request once and never retry it, so any failure goes straight to the
		// error listener.
		httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
		AppManager.getInstance().httpRequestQueue.add(httpRequest);

		// Invoke the Web Service:
		Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
	}

	/**
	 * Gets the car wash code for a pre-authorized transaction.
	 * 
	 * @param carWashProgramId - Car wash program Id if known.
	 * @param carWashServiceId	- Car wash service Id if known.
	 * @param preAuthorizationTransactionId - Pre-authorization transaction Id.
	 */
	private void getCarWashCodePreAuthorization(String carWashProgramId, String carWashServiceId, String preAuthorizationTransactionId) {
		Log.i("INFO", "Get Car Wash Code Pre Authorization... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId + "], Transaction ID [" + preAuthorizationTransactionId + "]");

		// Get the Account's User Email Address from Shared Preferences:
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
		String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

		// Get Current Date/Time:
		String sCurrentDateTimeLocal;
		// Same date-only local value as the plain purchase request.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		sCurrentDateTimeLocal = simpleDateFormat.format(date);

		// Define Web Service URL:
		String webServiceUrl = "https://www.carwash-app.example/ws/mobile/getcarwashcodepurchasepreauthorize.php?appid=YOUR_APP_ID&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&programid=" + carWashProgramId + "&transactionid=" + preAuthorizationTransactionId + "&localtime=" + sCurrentDateTimeLocal;

		// Prepare to Invoke the Web Service:
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonResponse) {
				Log.i("INFO", "Web Service Response (Get Car Wash Code Pre Authorization) = [" + jsonResponse.toString() + "]");
				try {
					boolean error = jsonResponse.getBoolean("error");
					if (error) {
						String errorMessage = jsonResponse.getString("errorMessage");
						displayWashCodeErrorAlert(errorMessage);
					} else {
						// This endpoint's response is read without a free vacuum code, so
						// sFreeVacuumCode and its stored key are not written here.
						final String washCode = jsonResponse.getString("washCode");
						final String barcodeValue = jsonResponse.getString("barcodeValue");

						// Update the GUI on the UI Thread:
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
									sWashCode = washCode;
									sBarcodeValue = barcodeValue;
									refreshView();
								}
							});
						} else {
							Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
							sWashCode = washCode;
							sBarcodeValue = barcodeValue;
							refreshView();
						}

						// Poll the transaction status until it is complete before enabling the Finished button:
						setupStatusCheckTimer();

						// Increment the Yelp Review Prompt Interaction Count:
						SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
						int yelpReviewPromptInteractionCount = sharedPreferences.getInt("com.valvazo.Autowash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
						yelpReviewPromptInteractionCount++;

						// Store Values in Current State of Activity:
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("com.valvazo.Autowash.KEY_WASH_CODE_PURCHASE", washCode);
						editor.putString("com.valvazo.Autowash.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
						editor.putString("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
						editor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
						editor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
						editor.putInt("com.valvazo.Autowash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptInteractionCount);

						// Commit the Changes:
						editor.commit();
					}
				} catch (JSONException exception) {
					Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Pre Authorization)... Error Message [" + error.getMessage() + "]");

				// Display Error Message:
				displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
			}
		};
		JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
		httpRequest.setShouldCache(false);
		// Same single-attempt policy as the plain purchase request: no retries, and a failure goes
		// straight to the error listener and the error alert.
		httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
		AppManager.getInstance().httpRequestQueue.add(httpRequest);

		// Invoke the Web Service:
		Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
	}

	/**
	 * Gets any update for a transaction status given a particular transaction Id.
	 * 
	 */
	private void getTransactionStatus() {
		// This runs on the Timer thread. All UI work is posted back to the UI thread in
		// processTransactionStatusUpdate.
		Log.i("INFO", "Get Transaction Status");

		// Define Web Service URL:
		String webServiceUrl = "https://www.carwash-app.example/ws/exacta/gettransactionstatus.php";

		// Get Transaction Id from Arguments:
		String preAuthorizationTransactionId = ((HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.valvazo.Autowash.KEY_TRANSACTION_ID");

		// Define Post Parameters:
		Map<String, String> postParameters = new HashMap<>();
		// The transaction id is read from the arguments on every tick, not kept in a field.
		postParameters.put("id", preAuthorizationTransactionId);

		// Prepare to Invoke the Web Service:
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonResponse) {
				Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

				// Process the Transaction Status Update:
				processTransactionStatusUpdate(jsonResponse);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
			}
		};
		// A non-null JSON body makes Volley send a POST whose body is {"id": transaction id}.
		JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
		httpRequest.setShouldCache(false);
		// Each poll is a single attempt with no retry. A failed poll is only logged, and the next
		// timer tick sends a fresh request anyway.
		httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
		AppManager.getInstance().httpRequestQueue.add(httpRequest);

		// Invoke the Web Service:
		Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
	}
}
