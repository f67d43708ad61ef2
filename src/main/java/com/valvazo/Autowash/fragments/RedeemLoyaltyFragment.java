/*
 * Shows the loyalty offer description over a background built from app content, and sends a
 * loyalty redemption request once the user confirms. The redeem button opens one confirmation
 * dialog; Yes calls redeemReward, which queues a GET carrying the stored email on AppManager's
 * shared Volley queue. On success the screen is replaced by the Loyalty screen, titled from the
 * loyalty entry in AppManager's menu items. On failure an error dialog is shown. The context
 * field, set on attach and nulled on detach, lets that dialog be skipped when the reply arrives
 * after the fragment is gone.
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
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemLoyaltyFragment extends Fragment {

	/**
	 * Host used to build dialogs; displayRedeemRewardErrorAlert returns early once onDetach has
	 * set it to null.
	 */
	Context context;
	/**
	 * A field so the asynchronous image callback can set the container's background.
	 */
	FrameLayout frameLayout;

	/**
	 * Both attach overloads hand the host to onAttachToContext, so the field is set whichever one
	 * the platform calls.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO","Inside RedeemLoyaltyFragment onAttach(Context)...");		
		// Handle backwards compatibility by calling onAttach(Context) for newer APIs:
		onAttachToContext(context);		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		Log.i("INFO","Inside RedeemLoyaltyFragment onAttach(Activity)...");		
		// Handle backwards compatibility by calling onAttach(Activity) for older APIs:
		onAttachToContext(context);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.i("INFO","Inside RedeemLoyaltyFragment onCreate...");		
    }	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO","Inside RedeemLoyaltyFragment onCreateView...");		
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_redeem_loyalty, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO","Inside RedeemLoyaltyFragment onViewCreated...");

		// The background URL is read with getString, so a missing URL throws here. The title, back
		// button, description and redeem button then all skip setup.
		try {

			// Handle Background Image
			String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
			final ImageView backgroundImage = new ImageView(view.getContext());
			frameLayout = (FrameLayout) view.findViewById(R.id.fragment_loyalty_redeem_container);
	
	    	// Picasso loads asynchronously, and this callback runs after onViewCreated has
	    	// returned.
	    	Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback(){

    		    @Override
    		    public void onSuccess() {
    		    	Log.i("INFO","Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

    		    	// Apply Blur Effect to Background Image (Using Setting <viewBackgroundImageBlur>)
    		    	String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
        			// Blur when the setting is missing or equals "Y"; any other value keeps the
        			// image as loaded.
        			if(sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
            			try {
            				Bitmap originalImage = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
            		    	// The 0.25 and 4.0 factors make the blur work on a sixteenth of the
            		    	// pixels: 800x600 becomes 200x150, is blurred, then returns to
            		    	// 800x600.
            		    	originalImage = Bitmap.createScaledBitmap(originalImage,(int)(((double)originalImage.getWidth())*0.25),(int)(((double)originalImage.getHeight())*0.25),false);
            				originalImage = AppManager.getInstance().blurImage(originalImage);
            		    	originalImage = Bitmap.createScaledBitmap(originalImage,(int)(((double)originalImage.getWidth())*4.0),(int)(((double)originalImage.getHeight())*4.0),false);
            				backgroundImage.setImageBitmap(originalImage);
            				frameLayout.setBackground(backgroundImage.getDrawable());
            			}
            			catch (OutOfMemoryError exception) {
            				Log.e("ERROR","OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
            				frameLayout.setBackground(backgroundImage.getDrawable());
            			}
        			} else {
        				frameLayout.setBackground(backgroundImage.getDrawable());
        			}
    		    }
    
    		    @Override
    		    public void onError() {
    		    	
    		    	// A failed load only logs, so the layout's own background remains.
    		    	Log.i("INFO","Failed to Load Background Image with Picasso...");
    		    }
	    			    	
	    	});
	
	    	// Handle Toolbar Title
	    	TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_loyalty_redeem_title);
	    	toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));
	
	    	// Handle Back Button
	    	ImageView backButton = (ImageView) view.findViewById(R.id.img_loyalty_redeem_back_button);	    	
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO","Pressed BACK");
					
					// Generate Click Sound
					view.playSoundEffect(SoundEffectConstants.CLICK);

					// Return to More Fragment
					((TabsActivity)getActivity()).displayFragment("More","More",false,null);
				}
			});
			// A missing INCLUDE_BACK_BUTTON argument reads as false and hides the button.
			backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true ? View.VISIBLE : View.GONE);

			// Prepare Offer Description
			String sOfferDescription = AppManager.getInstance().appContent.getJSONObject("loyalty").getString("offerDescription");
			// getString throws when loyalty.offerDescription is absent, which jumps to the catch
			// before the redeem button is wired.
			TextView rewardDescription = (TextView) view.findViewById(R.id.text_redeem_reward_description);
			rewardDescription.setText(sOfferDescription);

			// Handle Redeem Reward Button
			Button redeemRewardButton = (Button) view.findViewById(R.id.button_redeem_reward);
			redeemRewardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO","Pressed REDEEM MY REWARD!");
	
					// Redeem Reward
					redeemRewardButtonPressed();						
				}		
			});
		}
		catch (JSONException exception) {
			Log.e("ERROR","Exception Occurred... Message [" + exception.getMessage() + "]");
		}
	}

	@Override
	public void onDetach() {
		Log.i("INFO","Inside RedeemLoyaltyFragment onDetach...");		
		super.onDetach();

		// Nullify Context
		context = null;
	}

	/**
	 * Yes goes straight to redeemReward with no instructions step; No only dismisses.
	 */
	private void redeemRewardButtonPressed() {
		Log.i("INFO","Redeem Reward Pressed");
		
		// Generate Click Sound
		getView().playSoundEffect(SoundEffectConstants.CLICK);		

		// Create Alert Dialog
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Ready to Redeem?");
		alertDialog.setMessage("Please hand your phone to an employee when you are ready to redeem your reward");
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"No",new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }
		});
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Yes",new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();

	        	// Redeem Reward
	        	redeemReward();
	        }
		});

	    alertDialog.show();
	}

	private void displayRedeemRewardErrorAlert(String errorMessage) {
		Log.i("INFO","Display Redeem Reward Error Alert [" + errorMessage + "]");
		// This early return covers replies or failures that arrive after onDetach cleared context.
		if(context == null) {
			return;
		}
			
		// Create Alert Dialog
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Error");
		alertDialog.setMessage(errorMessage);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }
		});
	    alertDialog.show();    	
    }
	
	/**
	 * The request carries the stored email, URI-encoded and empty if none was saved, as its only
	 * per-user data. Caching is off so each confirmation reaches the server.
	 */
	private void redeemReward() {

		Log.i("INFO","Redeem Reward");
		
		// Retrieve Shared Preferences
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);

		// Grab User Email Address
		String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS","");

		// Prepare Web Service URL
		String webServiceUrl = "https://www.carwash-service.example/ws/mobile/redeemreward.php?appid=YOUR_APP_ID&email=" + Uri.encode(emailAddress);

		// Prepare Web Service Response Listener
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>(){

	        @Override
	        public void onResponse(JSONObject jsonResponse) {
	            Log.i("INFO","Web Service Response (Redeem Loyalty Reward) = [" + jsonResponse.toString() + "]");
	            boolean error;

	            try {

		            // A missing or non-boolean error field throws and shows the generic message
		            // below.
		            error = jsonResponse.getBoolean("error");
		            if(error == true) {
		            	String errorMessage = jsonResponse.getString("errorMessage");
		            	displayRedeemRewardErrorAlert(errorMessage);
		            }
		            else {		            
		            	
                		// Default title, kept when no menu item has the id loyalty. The Loyalty
                		// screen is then redisplayed with this fragment's own INCLUDE_BACK_BUTTON
                		// value.
                		String menuItemTitle = "Loyalty";

		            	// Look to Menu Items Array to Get Customized Title
		            	JSONArray menuItems = AppManager.getInstance().menuItems;
		            	// Linear scan where the first match wins; its featureName becomes the
		            	// title, which is empty if that entry has no featureName.
		            	for(int menuItemIndex = 0;menuItemIndex < menuItems.length();menuItemIndex++) {
		            		JSONObject menuItem = menuItems.optJSONObject(menuItemIndex);
		            		if(menuItem.optString("id").equals("loyalty")) {
		            			menuItemTitle = menuItem.optString("featureName");
		            			break;
		            		}
		            	}

	            		// Redisplay Loyalty Fragment
						if(getActivity() != null) {
							((TabsActivity)getActivity()).displayFragment("Loyalty",menuItemTitle,getArguments().getBoolean("INCLUDE_BACK_BUTTON"),null);
						}

		            }
	            }
	            catch (JSONException exception) {
	            	Log.e("ERROR","Exception Occurred... Message [" + exception.getMessage() + "]");
	            	displayRedeemRewardErrorAlert("An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.");
	            }
	        }
		};
		
		// Prepare Web Service Response Error Listener
		Response.ErrorListener errorListener = new Response.ErrorListener(){

	        @Override
	        public void onErrorResponse(VolleyError error) {
	            Log.i("INFO","Error in Web Service Response (Redeem Loyalty Reward)... Error Message [" + error.getMessage() + "]");
            	// Network and HTTP failures get the same generic message as a malformed reply.
            	displayRedeemRewardErrorAlert("An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.");
	        }
		};
		
		// Prepare JSON Object Request
		JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl,null,responseListener,errorListener);

		// Disable Caching
		httpRequest.setShouldCache(false);
			
		// Send Request
		AppManager.getInstance().httpRequestQueue.add(httpRequest);		
		Log.i("INFO","Invoked Web Service at URL [" + webServiceUrl + "]");		

	}	
	
}
