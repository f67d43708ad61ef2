/*
 * Lets the user view, edit and save their phone number on the settings screen. When the view is
 * created, the fragment fills the field from the shared app content and wires the back button, a
 * text watcher and the save button. Each edit re-runs the digit-count rule, which enables or greys
 * out the save button. Save posts the email and number to a web service through the shared Volley
 * queue, then shows an error or success dialog. On success it asks the hosting activity to reload
 * app content.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class PhoneNumberFragment extends Fragment {

	/**
	 * Set on attach and cleared on detach. The response callback and the error alert check it for
	 * null so they skip dialogs once the fragment has left its host.
	 */
	Context context;
	
	FrameLayout frameLayout;
	
	EditText phoneNumberInput;
	Button saveChangesButton;
	
	
	// ===========================================================================================
	// Fragment Lifecycle
	// ===========================================================================================
	@Override
	public void onAttach(Context context) {

		super.onAttach(context);

		Log.i("INFO", "Inside PhoneNumberFragment onAttach(Context)...");
		// Both attach overloads route here, so the context is recorded whichever variant the
		// platform calls.
		onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity context) {

		super.onAttach(context);

		Log.i("INFO", "Inside PhoneNumberFragment onAttach(Activity)...");
		onAttachToContext(context);
	}

	private void onAttachToContext(Context context) {

		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside PhoneNumberFragment onCreate...");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.i("INFO", "Inside PhoneNumberFragment onCreateView...");
		
		View view = inflater.inflate(R.layout.fragment_phone_number, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	
		Log.i("INFO", "Inside PhoneNumberFragment onViewCreated...");
		
		try {
		
			// Handle top menu
			TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_phone_number_title);
			// The fragment must be created with an arguments bundle holding MENU_ITEM_TITLE and
			// INCLUDE_BACK_BUTTON. A null bundle would throw NullPointerException, which the
			// JSONException handler below does not catch.
			toolbarTitle.setText(this.getArguments().getString("MENU_ITEM_TITLE"));
			
			ImageView backButton = (ImageView) view.findViewById(R.id.img_phone_number_back_button);
			backButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					
					Log.i("INFO", "Pressed BACK");
					// The cast assumes the host is TabsActivity. It shows the Settings screen
					// again.
					view.playSoundEffect(SoundEffectConstants.CLICK);
					((TabsActivity) getActivity()).displayFragment("Settings", "Settings", true, null);
				}
			});
			backButton.setVisibility(this.getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true ? View.VISIBLE : View.GONE);
			
			// If "settings" or "phoneNumber" is missing, this throws JSONException. Control then
			// jumps to the catch, and the field, watcher and save button are left unwired.
			String sPhoneNumber = AppManager.getInstance().appContent.getJSONObject("settings").getString("phoneNumber");
			// A JSON null can come back as the literal text "null", so it is shown as an empty
			// field instead.
			if (sPhoneNumber.isEmpty() || "null".equals(sPhoneNumber)) {
				
				sPhoneNumber = "";
			}
			phoneNumberInput = (EditText) view.findViewById(R.id.input_phone_number);
			// The text is set before the watcher is added, so filling the field does not trigger
			// validation. The button stays as refreshView leaves it.
			phoneNumberInput.setText(sPhoneNumber);
			phoneNumberInput.addTextChangedListener(new TextWatcher() {
				
				// Enable the save button only while the entered number has a plausible length
				public void onTextChanged(CharSequence c, int start, int before, int count) {
					
				
					// Non-digits are stripped before counting. For example, "(555) 123-4567"
					// becomes "5551234567", which has 10 digits and passes. "+1 555" has only 4
					// digits and fails.
					int phoneNumberLength = phoneNumberInput.getText().toString().replaceAll("[^0-9]", "").length();
					Log.i("INFO", "Phone Number Field Text [" + phoneNumberInput.getText() + "], Length [" + phoneNumberLength + "]");
					// Valid means 7 to 14 digits inclusive. Separators such as spaces, dashes,
					// brackets or a leading plus are not counted.
					boolean isValidLength = (phoneNumberLength > 6 && phoneNumberLength < 15) ? true : false;
					// The watcher fires only on later user edits. By then saveChangesButton has
					// been assigned a few lines below, so this call does not see a null field.
					enableSaveButton(isValidLength);
				}
				 
				public void beforeTextChanged(CharSequence c, int start, int count, int after) {
					
					// this space intentionally left blank
				}
				
				public void afterTextChanged(Editable c) {
					
					// this one too
				}
			});
			
			saveChangesButton = (Button) view.findViewById(R.id.button_save_phone_number);
			saveChangesButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					
					Log.i("INFO", "Pressed SAVE CHANGES");
					// The click re-applies the same 7–14 digit rule. Disabling first keeps a
					// second tap from sending a duplicate request while one is in flight.
					int phoneNumberLength = phoneNumberInput.getText().toString().replaceAll("[^0-9]", "").length();
					if (phoneNumberLength > 6 && phoneNumberLength < 15) {
						
						enableSaveButton(false);
						// The raw text is sent with any separators kept, not the digit-only string
						// used for counting.
						updatePhoneNumber(phoneNumberInput.getText().toString());
					}
				}
			});
			
			// The save button starts disabled, even when the stored number is valid. It turns on
			// only after an edit produces a valid length.
			refreshView();
		}
		catch (JSONException exception) {
			
			Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
		}
	}
	
	@Override
	public void onDetach() {

		Log.i("INFO", "Inside PhoneNumberFragment onDetach...");
		
		super.onDetach();
		// Once this is null, pending callbacks return early instead of building dialogs on a stale
		// context.
		context = null;
	}
	// ===========================================================================================
	
	
	
	
	// ===========================================================================================
	// General Methods
	// ===========================================================================================
	private void refreshView() {

		Log.i("INFO", "Refresh View...");
		enableSaveButton(false);
	}
	
	private void enableSaveButton(boolean enabled) {

		Log.i("INFO", "Enabled Save Button [" + enabled + "]");
		// An enabled button gets dark red text and a disabled one gets grey, so the state is
		// visible as well as functional.
		int buttonColor = ((enabled == true) ? Color.rgb(0x96, 0x00, 0x00) : Color.rgb(0xA0, 0xA0, 0xA0));
		saveChangesButton.setEnabled(enabled);
		saveChangesButton.setTextColor(buttonColor);
	}
	
	private void displayUpdatePhoneNumberErrorAlert(String errorMessage) {
		
		Log.i("INFO", "Display Update Phone Number Error Alert [" + errorMessage + "]");
		// The request can finish after onDetach. Without a context, no dialog can be built, so the
		// alert is dropped.
		if (context == null) {
			
			return;
		}
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Error");
		alertDialog.setMessage(errorMessage);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
			
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
	
	private void updatePhoneNumber(String sPhoneNumber) {

		Log.i("INFO", "Update Phone Number [" + sPhoneNumber + "]");
		
		// Get e-mail address from shared preferences
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// If no email has been stored, an empty string is sent.
		String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
		
		// Invoke web service
		String webServiceUrl = "https://api.carwash-service.example/ws/mobile/updatephonenumber.php";
		Map<String, String> postParameters = new HashMap<>();
		postParameters.put("appid", "YOUR_APP_ID");
		postParameters.put("email", sEmailAddress);
		postParameters.put("phone", sPhoneNumber);
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonResponse) {

				Log.i("INFO", "Web Service Response (Update Phone Number) = [" + jsonResponse.toString() + "]");
				// Skips all handling when the fragment is no longer attached, since both the
				// dialog and the activity cast need them.
				if (context == null || getActivity() == null) {
					
					return;
				}
				
				try {

					boolean error = jsonResponse.getBoolean("error");
					if (error == true) {
						
						// The button is re-enabled so the user can retry after a server-reported
						// failure.
						saveChangesButton.setEnabled(true);
						String errorMessage = jsonResponse.getString("errorMessage");
						displayUpdatePhoneNumberErrorAlert(errorMessage);
					}
					else {
						
						// On success the button stays disabled. The hosting activity is asked to
						// refresh app content, tagged with a source key, so the stored settings
						// pick up the new number.
						saveChangesButton.setEnabled(false);
						((TabsActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATE_PHONE_NUMBER");
						
						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle("Update Successful");
						alertDialog.setMessage("Thank you for updating your phone number! If you want to receive incredible deals via text, just enable text notifications on the previous screen.");
						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								
								dialog.dismiss();
							}
						});
						alertDialog.show();
					}
				} catch (JSONException exception) {
					
					Log.i("INFO", "Error Parsing JSON (Update Phone Number)... Message [" + exception.getMessage() + "]");
					// This covers a reply that lacks "error", or that reports an error without
					// "errorMessage".
					displayUpdatePhoneNumberErrorAlert("An unexpected error occurred while updating your phone number. Please try again or contact support if the error persists.");
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				Log.i("INFO", "Error in Web Service Response (Update Phone Number)... Error Message [" + error.getMessage() + "]");
				// Volley calls this for network and HTTP failures. The user can retry, and the
				// alert method applies its own context check.
				saveChangesButton.setEnabled(true);
				displayUpdatePhoneNumberErrorAlert("An unexpected error occurred while updating your phone number. Please try again or contact support if the error persists.");
			}
		};
		// Because the JSON body is non-null, this Volley constructor sends a POST with the
		// parameters as a JSON object.
		JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
		// Caching is turned off so each save reaches the server and never gets a stored reply.
		httpRequest.setShouldCache(false);
		AppManager.getInstance().httpRequestQueue.add(httpRequest); // Add the request to the RequestQueue
		Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
	}
	// ===========================================================================================
}
