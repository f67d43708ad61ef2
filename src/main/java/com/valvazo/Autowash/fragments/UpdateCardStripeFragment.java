/*
 * Lets the user replace the default payment card. The stored card's name comes from the shared
 * Stripe customer JSON held by AppManager. A new card is typed into a Stripe CardInputWidget,
 * turned into a token by the Stripe SDK, and posted with the saved email and location id to a web
 * service through Volley. On each start the fragment registers a receiver and asks the hosting
 * BaseActivity to fetch the customer; a broadcast with the customer-received action then makes
 * refreshView redraw the stored card name and the update button. The context field is set on
 * attach and cleared on detach, and the dialog methods check it so that late async callbacks show
 * nothing.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCardStripeFragment extends Fragment {

	/**
	 * Set by both onAttach overloads and nulled in onDetach; the dialog methods test it for null
	 * before building an AlertDialog.
	 */
	Context context;

	FrameLayout frameLayout;
	Button updateCardButton;
	RelativeLayout processingOverlay;
	/**
	 * A new receiver is created in every onStart and unregistered in onStop, so each start/stop
	 * pair uses its own instance.
	 */
	BroadcastReceiver broadcastReceiver;
	TextView storedCardName;
	TextView addNewCardDetailsButton;
	RelativeLayout stripeCardInputWidgetContainer;
	CardInputWidget stripeCardInputWidget;
	TextView stripeCardInputCompleteButton;
	
	@Override
	public void onAttach(Context context) {

		super.onAttach(context);

		Log.i("INFO", "Inside UpdateCardStripeFragment onAttach(Context)...");
		this.onAttachToContext(context);
	}
	
	/**
	 * On newer platforms the framework's onAttach(Context) calls this overload through super, so
	 * onAttachToContext may run twice with the same object, which is harmless.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {

	    super.onAttach(activity);
	    
		Log.i("INFO", "Inside UpdateCardStripeFragment onAttach(Activity)...");

	    this.onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {

	    this.context = context;
	    
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	    
		Log.i("INFO", "Inside UpdateCardStripeFragment onCreate...");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.i("INFO", "Inside UpdateCardStripeFragment onCreateView...");

	    // attachToRoot is false because the framework adds the returned view to the container
	    // itself.
	    return inflater.inflate(R.layout.fragment_update_card_stripe, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		Log.i("INFO", "Inside UpdateCardStripeFragment onViewCreated...");

		// A JSONException from reading styles.viewBackgroundImageUrl skips all setup below it,
		// including the listeners and the first refreshView, and is only logged.
		try {
			
	        final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

	        // This ImageView is never added to the layout; it is only Picasso's target, so the
	        // loaded drawable can be copied onto the container as its background.
	        final ImageView backgroundImage = new ImageView(view.getContext());
	        
	        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_update_card_container);

	        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
	            @Override
	            public void onSuccess() {
	                
	    			Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

	                String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
	                // Blur is applied when the flag is empty, which is also what optString gives
	                // for a missing key, or when it is "Y"; any other value uses the image
	                // unblurred.
	                if ((sViewBackgroundImageBlur.isEmpty()) || ((!sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.equals("Y"))))) {
	    	            try {
	    	                Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
	    	                // The image is shrunk to a quarter, blurred, then scaled back up by
	    	                // four, because blurring the small copy is cheaper; e.g. 1080x1920
	    	                // becomes 270x480 and then 1080x1920 again, while 1081 wide truncates
	    	                // to 270 and returns as 1080.
	    	                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*0.25), (int)(bitmap.getHeight()*0.25), false);
	    	                bitmap = AppManager.getInstance().blurImage(bitmap);
	    	                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*4.0), (int)(bitmap.getHeight()*4.0), false);
	                        backgroundImage.setImageBitmap(bitmap);
	                	    frameLayout.setBackground(backgroundImage.getDrawable());
	    	            } catch (OutOfMemoryError e) {
	    	               Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
	        	           frameLayout.setBackground(backgroundImage.getDrawable());
	    	            }
	                } else {
	                	frameLayout.setBackground(backgroundImage.getDrawable());
	                }
	            }

	            @Override
	            public void onError() {
	                
	        		// On failure the container keeps the background defined in the layout.
	        		Log.i("INFO", "Failed to Load Background Image with Picasso...");

	            }
	        });

			TextView topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_update_card_title);
			// Arguments are required here; without a bundle getArguments() is null and the
			// NullPointerException is not caught by the JSONException handler.
			topToolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));
			
			ImageView backButton = (ImageView) view.findViewById(R.id.img_update_card_back_button);
			// Back replaces this screen with Settings through TabsActivity, so the host activity
			// must be a TabsActivity or the cast fails.
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Log.i("INFO", "Pressed BACK");
					
					v.playSoundEffect(SoundEffectConstants.CLICK);
					
					// Go back to Settings
					((TabsActivity)getActivity()).displayFragment("Settings", "Settings", true, null);

				}

			});
			// A missing INCLUDE_BACK_BUTTON flag reads as false, so the button is hidden unless
			// the caller asks for it.
			backButton.setVisibility((getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE));
	        
			processingOverlay = (RelativeLayout) view.findViewById(R.id.processing_overlay_update_card);
			// The overlay stays hidden until updateCard shows it for the length of the web
			// request.
			processingOverlay.setVisibility(View.GONE);

			storedCardName = (TextView) view.findViewById(R.id.text_current_stored_card_name);
			
			addNewCardDetailsButton = (TextView) view.findViewById(R.id.text_enter_new_card_details);
			addNewCardDetailsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Log.i("INFO", "Pressed ADD NEW CARD DETAILS");
					
					v.playSoundEffect(SoundEffectConstants.CLICK);
					
					// Toggle Stripe Card Input Container
					toggleStripeCardInputContainer();

				}

			});
			
			stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
			// The card entry area starts hidden and is opened or closed by the add-new-card text.
			stripeCardInputWidgetContainer.setVisibility(View.GONE);
			
			stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
			// Every field event only re-evaluates the Done button's label and colour; the update
			// button changes state only through refreshView.
			stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
				
				@Override
				public void onFocusChange(String focusField) {
					
					Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");
					
					updateStripeCardInputCompleteButton();

				}
				
				@Override
				public void onExpirationComplete() {
					
					Log.i("INFO", "Stripe Expiration Date Complete");

					updateStripeCardInputCompleteButton();

				}
				
				@Override
				public void onCvcComplete() {

					Log.i("INFO", "Stripe CVC Complete");

					updateStripeCardInputCompleteButton();

				}

				@Override
				public void onCardComplete() {

					Log.i("INFO", "Stripe Card Number Complete");

					updateStripeCardInputCompleteButton();

				}
				
			});
			
			// Done button hides the keyboard and closes the card input
			stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
			stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Log.i("INFO", "Pressed DONE");
					
					// The current-focus check is needed because hideSoftInputFromWindow needs a
					// window token; closing the entry area and refreshing then enables the update
					// button if the widget holds a complete card.
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
					if (getActivity() != null && getActivity().getCurrentFocus() != null) {
						imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
					}

					stripeCardInputWidgetContainer.setVisibility(View.GONE);
					
					refreshView();

				}

			});
			// Sets the initial label, which is "Cancel" while the widget is still empty.
			updateStripeCardInputCompleteButton();
			
			updateCardButton = (Button) view.findViewById(R.id.button_update_card);
			// The tap starts tokenization; refreshView keeps this button disabled until the widget
			// yields a Card.
			updateCardButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Log.i("INFO", "Pressed UPDATE CARD");
					
					v.playSoundEffect(SoundEffectConstants.CLICK);
					
					// Create Credit Card Stripe Token
					getCreditCardStripeToken();

				}

			});
			
			// The first refresh usually shows "None" because the customer may not have been
			// fetched yet.
			this.refreshView();
			
		} catch (JSONException e) {
	        
			Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

		}
	    
    }

	@Override
	public void onStart() {

		Log.i("INFO", "Inside UpdateCardStripeFragment onStart...");

		super.onStart();
		
		// Register Receiver
		IntentFilter intentFilter = new IntentFilter();
		// While the fragment is started, refreshView runs whenever a broadcast with this action
		// arrives.
		intentFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
		this.broadcastReceiver = new UpdateCardStripeFragmentReceiver(this);
		// The receiver is registered before the customer fetch is requested, so a reply broadcast
		// after this point reaches it.
		getActivity().registerReceiver(broadcastReceiver, intentFilter);

		// stripeCustomer stays null until a fetch has completed.
		Log.i("INFO", "Stripe Customer JSON Null [" + (AppManager.getInstance().stripeCustomer == null) + "]");

		((BaseActivity)getActivity()).stripeGetCustomer();

	}
	
	@Override
	public void onStop() {

		Log.i("INFO", "Inside UpdateCardStripeFragment onStop...");

		super.onStop();
		
		// Unregisters the instance registered in onStart; the two calls must stay paired, since
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(this.broadcastReceiver);

	}

	@Override
	public void onDetach() {

		Log.i("INFO", "Inside UpdateCardStripeFragment onDetach...");

	    super.onDetach();
	    
	    // With context null, callbacks that finish after detach skip their dialogs.
	    this.context = null;
	    
	}

    /**
     * Holds the fragment passed in and refreshes it when the customer-received action arrives.
     */
    public class UpdateCardStripeFragmentReceiver extends BroadcastReceiver {

    	private UpdateCardStripeFragment fragment = null;
	    
    	public UpdateCardStripeFragmentReceiver(UpdateCardStripeFragment fragment) {
	    	this.fragment = fragment;
	    }
	    
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.i("", "UpdateCardStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
			
			if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
				
				this.fragment.refreshView();

			}

		}
    	
    }

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void refreshView() {

		Log.i("INFO", "Refresh View...");

		// The update button is enabled only when the widget returns a Card object, which the
		// Stripe widget does only for complete, valid input.
		boolean updateCardButtonEnabled = (stripeCardInputWidget.getCard() != null);

		Drawable updateCardButtonBackground = null;
        // Resources.getDrawable(int, Theme) exists from Lollipop on, so older versions use the
        // one-argument form; the disabled drawable is the default and is swapped for the enabled
        // one below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
    		updateCardButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
    		updateCardButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

	    if (updateCardButtonEnabled) {

	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	    		updateCardButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
	        } else {
	    		updateCardButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
	        }

	    }

		Log.i("INFO", "Stripe Customer JSON Null [" + (AppManager.getInstance().stripeCustomer == null) + "]");

		// "None" stays when there is no customer, no sources.data array, or an empty array.
		String sStoredCardName = "None";

		// Stored Card Info
	    if (AppManager.getInstance().stripeCustomer != null) {

			String stripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
			
	    	String cardBrand = null;
	    	String cardLast4 = null;
	    	
	    	JSONArray jsonSources = null;
	    	JSONObject jsonSource = null;
	    	
	    	if ((AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) && (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)) {
		    	
		    	jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
		    	
		    	// The loop keeps the brand and last4 of each source and stops at the one whose id
		    	// equals default_source. For example, with sources [A, B] and default B, B is
		    	// shown; with default C, B's values remain because it was last.
		    	for (int i = 0; i < jsonSources.length(); i++) {

		    		jsonSource = jsonSources.optJSONObject(i);
		    		
		    		// optString returns "" rather than null for a missing key, so once any source
		    		// has been read the name below is always formatted.
		    		cardBrand = jsonSource.optString("brand");
		    		cardLast4 = jsonSource.optString("last4");
		    		
		    		if (jsonSource.optString("id") != null && jsonSource.optString("id").equals(stripeDefaultSource)) {
		    			
		    			break;

		    		}

		    	}
	    	
		    	// Format Display Name, If Valid
				if (cardBrand != null && cardLast4 != null) {

					// e.g. brand Visa and last4 4242 give "Visa (**** 4242)".
					sStoredCardName = cardBrand + " (**** " + cardLast4 + ")";
					
				}
	    	
	    	}

	    }

	    updateCardButton.setEnabled(updateCardButtonEnabled);
	    updateCardButton.setBackground(updateCardButtonBackground);

	    storedCardName.setText(sStoredCardName);

	}
	
	private void toggleStripeCardInputContainer() {

		int currentVisibilityStripeCardInputContainer = stripeCardInputWidgetContainer.getVisibility();
		// GONE becomes VISIBLE, while VISIBLE or INVISIBLE becomes GONE.
		int visibilityStripeCardInputContainer = ((currentVisibilityStripeCardInputContainer == View.GONE) ? View.VISIBLE : View.GONE);
		
		stripeCardInputWidgetContainer.setVisibility(visibilityStripeCardInputContainer);

		refreshView();

	}

	private void updateStripeCardInputCompleteButton() {
		
		// A complete card shows "Save Card" in red and otherwise "Cancel" in grey; both labels
		// lead to the same Done action, which closes the entry area.
		CharSequence buttonText = (stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel");
		int textColor = (stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150));
		
		stripeCardInputCompleteButton.setText(buttonText);
		stripeCardInputCompleteButton.setTextColor(textColor);

	}
	
	private void getCreditCardStripeToken() {
		
		Log.i("INFO", "Get Credit Card Stripe Token");
		
		// A Stripe client is built per tap with the publishable key; createToken runs
		// asynchronously and reports through the callback below.
		Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
		stripe.createToken(
				stripeCardInputWidget.getCard(),
		    new TokenCallback() {
		        // Only the token id leaves the device, passed to updateCard; a failure shows the
		        // generic error dialog instead.
		        public void onSuccess(Token token) {

		            // Get Token Id
					String tokenId = token.getId();
		            
		            // Update Card
		            updateCard(tokenId);
		            
		        }
		        public void onError(Exception error) {
		
		        	displayCardUpdateError("An unexpected error occurred when updating your card. Please try again or contact support if the error continues.");
		            
		        }
		    }
		);

	}
	
	private void processSuccessfulCardUpdate() {

		Log.i("INFO", "Process Successful Card Update...");

		// The widget is cleared even when the fragment is already detached.
		stripeCardInputWidget.clear();

		// Once detached there is nothing to show. The card screens reload the customer when they
		// start.
		if (context == null) {
			return;
		}

		// Reload Stripe Customer
		((BaseActivity)getActivity()).stripeGetCustomer();

		// The success dialog is built on the attached context and follows a fresh customer fetch,
		// whose broadcast updates the stored card name.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Card Update Complete!");
		alertDialog.setMessage("Thank you for updating your default card on file.");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
		});
		alertDialog.show();

	}
	
	private void displayCardUpdateError(String errorMessage) {
		
		Log.i("INFO", "Display Card Update Error... Message [" + errorMessage + "]");
		
		// Without a context there is no window to show the dialog in, so the message is only
		// logged.
		if (context == null) {
			return;
		}

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
        	        }
                });
        alertDialog.show();
        
	}
	
    private void updateCard(final String stripeTokenId) {

    	Log.i("INFO", "Update Card... Token ID [" + stripeTokenId + "]");
    	
    	// Disabled so repeat taps cannot start a second request; both Volley listeners enable it
    	// again.
    	updateCardButton.setEnabled(false);
    	
    	// Missing preferences default to empty strings, which are sent unchanged.
    	SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    	
    	String emailAddress = prefs.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
    	String locationId = prefs.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

    	String webServiceUrl = "https://api.carwash.example/ws/mobile/stripeupdatecard.php";

		// The map becomes the JSON request body; because the body is non-null, Volley sends this
		// request as a POST.
		final Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("appid", "YOUR_APP_ID");
		postParameters.put("locationid", locationId);
		postParameters.put("email", emailAddress);
		postParameters.put("source", stripeTokenId);

		// Display Processing Overlay
    	processingOverlay.setVisibility(View.VISIBLE);

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				
				Log.i("INFO", "Web Service Response (Update Card) = [" + response.toString() + "]");
				
		    	// Hide Processing Overlay
		    	processingOverlay.setVisibility(View.GONE);
				updateCardButton.setEnabled(true);

				try {
					
					// The reply must carry a boolean "error", plus "errorMessage" when it is true;
					// if either is missing or of the wrong type, a JSONException leads to the
					// generic message.
					boolean error = response.getBoolean("error");

					if (error) {
						
						String sErrorMessage = response.getString("errorMessage");

						displayCardUpdateError(sErrorMessage);

						// refreshView resets the button background and enabled state to match the
						// widget after the error.
						refreshView();

					} else {

						// The success path does not call refreshView here; the customer reload it
						// starts triggers the redraw through the receiver.
						processSuccessfulCardUpdate();

					}

				} catch (JSONException e) {

					Log.i("INFO", "Error Parsing JSON (Update Card)... Message [" + e.getMessage() + "]");
					
					// Show generic message
					String sErrorMessage = "An unexpected error occurred when updating your card. Please try again or contact support if the error continues.";

					displayCardUpdateError(sErrorMessage);
					
					refreshView();

				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				// No network response on connection errors and timeouts
				String statusCode = (error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "null";
				String rawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "null";

				Log.i("INFO", "Error in Web Service Response (Update Card)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

		    	// Hide Processing Overlay
		    	processingOverlay.setVisibility(View.GONE);
				updateCardButton.setEnabled(true);

				// Show generic message
				String sErrorMessage = "An unexpected error occurred when updating your card. Please try again or contact support if the error continues.";
				
				displayCardUpdateError(sErrorMessage);
				
			}
		};

		JsonObjectRequest request = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), listener, errorListener);

		// Caching is off so that a repeated submission is always sent to the server.
		request.setShouldCache(false);
		// A negative retry count means Volley does not resend a failed attempt, so one tap submits
		// the card at most once.
		request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

		// Volley delivers both listeners on the main thread, which lets them change the overlay
		// and the button directly.
		AppManager.getInstance().httpRequestQueue.add(request);
		
		Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");

	}

}
