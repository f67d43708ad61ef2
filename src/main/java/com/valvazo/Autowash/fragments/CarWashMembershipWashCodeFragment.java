/*
 * Shows a membership wash code, and optionally a barcode image, for the selected wash program,
 * then clears it once the user confirms the wash is finished. Arguments from the previous screen
 * say which program and service were chosen, but a code already saved in shared preferences wins
 * and is shown again without a new server request. Otherwise getCarWashCode asks the web service
 * for a code and saves the code, barcode and program details under the same preference keys that
 * onViewCreated reads back. resetStoredParameters empties those keys before each return to the
 * check-in screen, so the next visit requests a fresh code. While the barcode option is on,
 * onStart raises screen brightness to full and onStop restores the saved level.
 */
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

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipWashCodeFragment extends Fragment {

	/**
	 * Set on attach and nulled in onDetach; refreshView and displayWashCodeErrorAlert check it for
	 * null because network callbacks can arrive after the fragment has detached.
	 */
	Context context;

    /**
     * Text shown as the wash code; onViewCreated starts it as a row of dots, which stays on screen
     * until a stored or fetched code replaces it.
     */
    String sWashCode;
    /**
     * An empty value means refreshView requests no barcode image.
     */
    String sBarcodeValue;
    /**
     * The value "vacuum" skips the finish confirmation and the interaction counter.
     */
    String sCarWashProgramId;
    String sCarWashProgramName;
    String sCarWashServiceId;

	FrameLayout frameLayout;

	TextView programName;
	TextView washCodeValue;
	ImageView barcodeImageView;
	Button finishedButton;

	/**
	 * Window brightness captured in onStart so onStop can put it back; this may be the platform's
	 * "no override" value rather than a real level.
	 */
	float currentScreenBrightness;

	public CarWashMembershipWashCodeFragment() {
		// Required empty public constructor
	}

	// -----------------------------------------------------------------------------------------------------------------
	//
	// Fragment Life Cycle
	//
	// These Are Methods Invoked by the Android Sdk at Various Times in the Life of a Fragment.
	//
	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onAttach(Context)...");

		onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);

		Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onAttach(Activity)...");

		onAttachToContext(context);
	}

	/**
	 * Both onAttach overloads route here so older platforms, which call only the Activity form,
	 * still set the context; where both run, the second call stores the same reference again.
	 */
	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onCreateView...");

		// Inflate the layout for this fragment
		View fragmentView = inflater.inflate(R.layout.fragment_car_wash_membership_wash_code, container, false);

		return fragmentView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onViewCreated...");

		try {
			// Set the Background Image for this View
			String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
			// An ImageView that is never added to the layout serves only as Picasso's load target;
			// its drawable is then copied onto the container as a background.
			final ImageView backgroundImage = new ImageView(view.getContext());
            // Assigned before the load starts because the asynchronous callback below reads this
            // field.
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_wash_code_container);
			Picasso.with(view.getContext())
				.load(backgroundImageUrl)
				.into(backgroundImage, new Callback() {
					@Override
					public void onSuccess() {
						Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

						String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
						// Blurs when the style key is missing or empty and when it is exactly "Y";
						// any other value uses the unblurred image.
						if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
							try {
								ImageView blurImageView = backgroundImage;
								Bitmap sourceBitmap = ((BitmapDrawable) blurImageView.getDrawable()).getBitmap();
								// Blurring a quarter-size copy and scaling it back up reduces the
								// work. A 1000x800 image is blurred at 250x200 and returns at
								// 1000x800; a 1001-pixel width becomes 250 and comes back as 1000.
								sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) (sourceBitmap.getWidth() * 0.25), (int) (sourceBitmap.getHeight() * 0.25), false);
								sourceBitmap = AppManager.getInstance().blurImage(sourceBitmap);
								sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) (sourceBitmap.getWidth() * 4.0), (int) (sourceBitmap.getHeight() * 4.0), false);
								blurImageView.setImageBitmap(sourceBitmap);

								frameLayout.setBackground(blurImageView.getDrawable());
							} catch (OutOfMemoryError e) {
								Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
								// If any step runs out of memory, the unblurred image is used
								// instead, so the background is still set.
								frameLayout.setBackground(backgroundImage.getDrawable());
							}
						} else {
							frameLayout.setBackground(backgroundImage.getDrawable());
						}
					}

					@Override
					public void onError() {
						// On failure the container keeps whatever background the layout gives it.
						Log.i("INFO", "Failed to Load Background Image with Picasso...");
					}
				});

			// Set the App Logo Image for this View
			String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
			ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
			Picasso.with(context).load(sAppLogoImageUrl).into(imageView);

			programName = (TextView) view.findViewById(R.id.text_car_wash_membership_program_name);
			sWashCode = ".....";
			sBarcodeValue = "";

			// Get the Arguments from the Previous View
			HashMap<String, String> parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
			if (parametersMap != null) {
				sCarWashServiceId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID");
				sCarWashProgramId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID");
				sCarWashProgramName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME");
			}

			// Check if the Previously Submitted Wash Code Is Still Stored
			SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			String washCode = sharedPreferences.getString("com.valvazo.Autowash.KEY_WASH_CODE", "");
			String barcodeValue = sharedPreferences.getString("com.valvazo.Autowash.KEY_WASH_BARCODE", "");
			String carWashServiceId = sharedPreferences.getString("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", "");
			String carWashProgramId = sharedPreferences.getString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", "");
			String carWashProgramName = sharedPreferences.getString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", "");
			// A stored non-empty wash code means an earlier code was never finished, so all five
			// stored values replace the arguments, even where the arguments differ.
			if (!washCode.isEmpty()) {
				Log.i("INFO", "Restoring Wash Code View... Wash Code [" + washCode + "], Program ID [" + carWashProgramId + "], Program Name [" + carWashProgramName + "]");

				sWashCode = washCode;
				sBarcodeValue = barcodeValue;
				sCarWashServiceId = carWashServiceId;
				sCarWashProgramId = carWashProgramId;
				sCarWashProgramName = carWashProgramName;
			}

			washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_membership_wash_code);
			barcodeImageView = (ImageView) view.findViewById(R.id.img_car_wash_membership_barcode);

			finishedButton = (Button) view.findViewById(R.id.button_car_wash_membership_finished);
			finishedButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					Log.i("INFO", "Pressed FINISHED...");

					view.playSoundEffect(SoundEffectConstants.CLICK);

					// Reads the field at click time, so it reflects the restored program when a
					// stored code was used.
					if (sCarWashProgramId.equals("vacuum")) {
						// The Free Vacuum Program Needs No Confirmation
						resetStoredParameters();

						((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
					} else {

						AlertDialog alertDialog = new AlertDialog.Builder(context).create();

						String alertTitle = "Finished Your Wash?";
						String alertMessage = "Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.";

						alertDialog.setTitle(alertTitle);
						alertDialog.setMessage(alertMessage);

						alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

							}
						});
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Clearing storage before navigating means that returning to this
								// screen fetches a new code instead of restoring the finished one.
								resetStoredParameters();

								((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
							}
						});

						alertDialog.show();
					}
				}
			});

			// Update the View with Any Existing Values
			refreshView();

			// Make a Web Service Call to Get a New Wash Code if Needed
			if (washCode.isEmpty()) {
				getCarWashCode(sCarWashProgramId, sCarWashServiceId);
			}

			// Set the Text and Button Colors From the App Styles
			TextView thankYou = (TextView) view.findViewById(R.id.text_car_wash_membership_thank_you);
			TextView instructions = (TextView) view.findViewById(R.id.text_car_wash_membership_instructions);
			String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
			String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

			// The colour is applied only when the style string contains "rgb"; an empty or
			// otherwise formatted value leaves the layout's colours.
			if (!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
				int buttonTextColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);

				thankYou.setTextColor(buttonTextColor);
				programName.setTextColor(buttonTextColor);
				instructions.setTextColor(buttonTextColor);
				washCodeValue.setTextColor(buttonTextColor);
			}

			if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
				int buttonBackgroundColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);

				GradientDrawable backgroundShape = new GradientDrawable();
				// The rounded rectangle uses an 8 dp corner radius, converted to pixels for the
				// current screen density.
				backgroundShape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				backgroundShape.setShape(GradientDrawable.RECTANGLE);
				backgroundShape.setColor(buttonBackgroundColor);
				finishedButton.setBackground(backgroundShape);
			}

			// Animate View Elements as they Appear
			Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
			Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
			Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

			imageView.startAnimation(slideInTopFadeInAnimation);
			thankYou.startAnimation(slideInLeftFadeInAnimation);
			// The same left-slide animation object is started on all three text views.
			programName.startAnimation(slideInLeftFadeInAnimation);
			instructions.startAnimation(slideInLeftFadeInAnimation);
			finishedButton.startAnimation(slideInBottomFadeInAnimation);
		} catch (JSONException exception) {
			Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
		}
	}

	@Override
	public void onStart() {
		Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onStart...");

		super.onStart();

		// Set the Screen Brightness All the Way Up When the Barcode Is Displayed
		WindowManager.LayoutParams windowLayoutParams = getActivity().getWindow().getAttributes();
		// Saved on every start, whether or not brightness is raised, so onStop always has a value
		// to restore.
		currentScreenBrightness = windowLayoutParams.screenBrightness;

		String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
		// Full brightness (1.0) is applied only when the barcode option is exactly "Y".
		if (!sDisplayWashBarcode.isEmpty() && sDisplayWashBarcode.equals("Y")) {
			windowLayoutParams.screenBrightness = 1F;
			getActivity().getWindow().setAttributes(windowLayoutParams);
		}
	}

	@Override
	public void onStop() {
		Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onStop...");

		super.onStop();

		// Reset Screen Brightness to What It Was Before This Fragment Started
		WindowManager.LayoutParams windowLayoutParams = getActivity().getWindow().getAttributes();
		// Restores unconditionally; when brightness was never raised, this writes back the same
		// value that was read.
		windowLayoutParams.screenBrightness = currentScreenBrightness;
		getActivity().getWindow().setAttributes(windowLayoutParams);
	}

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onDetach...");

		super.onDetach();

		context = null;
	}


	// -----------------------------------------------------------------------------------------------------------------
	//
	// Class Instance Methods
	//
	// -----------------------------------------------------------------------------------------------------------------

	private void refreshView() {
		Log.i("INFO", "Refresh View...");

		// Called both from onViewCreated and after a successful fetch; it reads only the fields,
		// so callers set them first.
		programName.setText(sCarWashProgramName);
		washCodeValue.setText(sWashCode);

		String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
		// The barcode image is requested only when the option is "Y", a barcode value exists and
		// the fragment is still attached.
		if (!sDisplayWashBarcode.isEmpty() && sDisplayWashBarcode.equals("Y") && !sBarcodeValue.isEmpty() && context != null) {
			// The value is escaped with Uri.encode, so "AB 12" is sent as "AB%2012"; the query
			// asks a remote generator for a horizontal code39 image.
			String sBarcodeImageUrl = "https://www.codeservice.example/lib/barcode/barcode.php?text=" + Uri.encode(sBarcodeValue) + "&size=100&orientation=horizontal&codetype=code39&sizefactor=5";
			Picasso.with(context)
					.load(sBarcodeImageUrl)
					.into(barcodeImageView);
		}

		Log.i("INFO", "Display Barcode [" + sDisplayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");
	}

	private void resetStoredParameters() {
		Log.i("INFO", "Reset Stored Parameters");

		// Clear the Previously Saved Wash Code, Service ID, and Program ID
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Keys are set to empty strings rather than removed; onViewCreated treats an empty stored
		// code as having no saved code.
		editor.putString("com.valvazo.Autowash.KEY_WASH_CODE", "");
		editor.putString("com.valvazo.Autowash.KEY_WASH_BARCODE", "");
		editor.putString("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", "");
		editor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", "");
		editor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", "");
		// commit writes synchronously, so the cleared values are stored before the next screen is
		// shown.
		editor.commit();
	}

	private void displayWashCodeErrorAlert(String errorMessage) {
		Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

		// Prepare to Display the Alert Dialog
		// Fall Back to the Activity, or Skip the Alert if the Fragment Is Detached
		Context alertContext;
		// Uses the attached context first, then the activity; with neither, no dialog is shown,
		// because a dialog needs a live window.
		if (this.context != null) {
			alertContext = this.context;
		} else {
			if (getActivity() != null) {
				alertContext = getActivity();
			} else {
				Log.i("INFO", "Fragment Detached... Alert Not Displayed");
				return;
			}
		}

		final AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();

		alertDialog.setTitle("Oops!");
		alertDialog.setMessage(errorMessage);

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Call Support", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				// Call Support opens the dialer with the support number filled in; the user still
				// has to place the call.
				callSupport();
			}
		});
		alertDialog.show();
	}

	private void callSupport() {
		Log.i("INFO", "Call Support...");

		Intent dialIntent = new Intent(Intent.ACTION_DIAL);
		dialIntent.setData(Uri.parse("tel:555-010-0100"));
		startActivity(dialIntent);
	}

	private void getCarWashCode(String carWashProgramId, String carWashServiceId) {
		Log.i("INFO", "Get Car Wash Code... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId + "]");

		// Get the Email Address and Location ID From Storage
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
		String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

		// Sends only the device's local calendar day, formatted as year-month-day in the default
		// time zone, with no time of day.
		String sCurrentDateTimeLocal = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

		// Create the URL of the Web Service Based on Program ID
		String webServiceUrl = "https://www.codeservice.example/ws/mobile/getcarwashcode.php?appid=APP_ID_PLACEHOLDER" +
				"&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(emailAddress) + "&programid=" + Uri.encode(carWashProgramId) + "&serviceid=" + Uri.encode(carWashServiceId) + "&localtime=" + sCurrentDateTimeLocal;

		// Prepare the Response Handler
		Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject responseObject) {
				Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + responseObject.toString() + "]");

				try {
					// A missing "error" or code field throws a JSONException caught below, which
					// only logs and shows no alert.
					boolean error = responseObject.getBoolean("error");

					if (error) {
						String errorMessage = responseObject.getString("errorMessage");

						displayWashCodeErrorAlert(errorMessage);
					} else {
						final String washCode = responseObject.getString("washCode");
						final String barcodeValue = responseObject.getString("barcodeValue");

						// When the activity is gone, the fields are still updated directly, and
						// refreshView skips the barcode because the context is null.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

									// Update the View on the UI Thread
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

						// Save All Relevant Parameters
						SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("com.valvazo.Autowash.KEY_WASH_CODE", washCode);
						editor.putString("com.valvazo.Autowash.KEY_WASH_BARCODE", barcodeValue);
						// Stores the current selection fields, which came from the arguments
						// because only a visit without a stored code reaches this request.
						editor.putString("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
						editor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
						editor.putString("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);

						// Increase the Number of Car Wash Code Interactions Used by Yelp Prompt Logic
						// Ignore This for the Free Vacuum Program
						if (!sCarWashProgramId.equals("vacuum")) {
							// Counts code requests for the review prompt, starting from 0 when the
							// key is absent.
							int yelpReviewPromptInteractionCount = sharedPreferences.getInt("com.valvazo.Autowash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
							yelpReviewPromptInteractionCount++;

							editor.putInt("com.valvazo.Autowash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptInteractionCount);
						}

						// One commit writes the code, the selection and the counter together.
						editor.commit();
					}
				} catch (JSONException exception) {
					Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
				}
			}
		};

		Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				// Any network, timeout or parse failure from the queue ends here and is shown
				// through the same alert as a server-reported error.
				Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");

				String defaultErrorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
				displayWashCodeErrorAlert(defaultErrorMessage);
			}
		};

		// Prepare and Perform the Volley Web Service Request
		JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, webServiceResponseListener, webServiceErrorListener);
		// Caching is off so each request reaches the server instead of reusing an earlier reply.
		httpRequest.setShouldCache(false);
		httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

		// The request runs on the shared queue, and its listeners run after onViewCreated has
		// already returned and shown the placeholder.
		AppManager.getInstance().httpRequestQueue.add(httpRequest);

		Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
	}
}
