/*
 * Shows a free-reward screen whose background, description and redeem instructions come from the
 * shared app content JSON held by AppManager, and walks the user through redeeming it. Pressing
 * the redeem button opens a confirmation dialog, then an instructions dialog, and only the
 * instructions' OK handler sends the redemption request through the shared Volley queue. A
 * successful reply asks TabsActivity to refetch app content tagged with a free-rewards refresh
 * source. The inner receiver, registered between onStart and onStop, catches the matching content
 * broadcast and switches to the Loyalty screen. The context field, set on attach and cleared on
 * detach, gates the late network callbacks.
 */
package com.valvazo.Autowash.fragments;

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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemFreeRewardFragment extends Fragment {

	/**
	 * Host stored by onAttachToContext and nulled in onDetach; every dialog here is built on it,
	 * and the network callbacks test it for null before showing one.
	 */
	Context context;

	/**
	 * A new receiver is created on each onStart and unregistered in onStop, so it is registered
	 * only while the fragment is started.
	 */
	BroadcastReceiver broadcastReceiver;
	/**
	 * Kept as a field because the image callback sets its background after onViewCreated has
	 * already returned.
	 */
	FrameLayout frameLayout;

	/**
	 * Both overloads store the host through onAttachToContext. On platforms that call both, the
	 * field is just assigned twice with the same object.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO","Inside RedeemFreeRewardFragment onAttach(Context)...");		
		// Handle backwards compatibility by calling onAttach(Context) for newer APIs:
		onAttachToContext(context);		
	}	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		Log.i("INFO","Inside RedeemFreeRewardFragment onAttach(Activity)...");		
		// Handle backwards compatibility by calling onAttach(Activity) for older APIs:
		onAttachToContext(context);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}	

	@Override
	public void onStart() {
		super.onStart();

		Log.i("INFO","Inside RedeemFreeRewardFragment onStart...");

		// Instantiate Intent Filter
		IntentFilter intentFilter = new IntentFilter();
		// Only this action is filtered, and onReceive also checks the source extra, so content
		// broadcasts carrying any other source cause no navigation.
		intentFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");
		
		// Instantiate Broadcast Receiver
		broadcastReceiver = new RedeemFreeRewardFragmentReceiver(this);
		
		// Register Broadcast Receiver
		getActivity().registerReceiver(broadcastReceiver,intentFilter);		
	}
	
	@Override
	public void onStop() {
		super.onStop();

		Log.i("INFO","Inside RedeemFreeRewardFragment onStop...");		

		// Unregister Broadcast Receiver
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.i("INFO","Inside RedeemFreeRewardFragment onCreate...");		
    }		
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO","Inside RedeemFreeRewardFragment onCreateView...");		
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_redeem_free_reward, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO","Inside RedeemFreeRewardFragment onViewCreated...");

		// A JSONException from a missing styles or freereward object, or a missing description,
		// skips the rest of this block, so later views such as the redeem button are left unwired.
		try {

			// Handle Background Image
			String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl");
			final ImageView backgroundImage = new ImageView(view.getContext());
			frameLayout = (FrameLayout) view.findViewById(R.id.fragment_redeem_free_reward_container);
	
	    	// optString gives an empty string for a missing URL; in that case no load starts and
	    	// the layout keeps its own background.
	    	if(!backgroundImageUrl.isEmpty()) Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback(){

    		    @Override
    		    public void onSuccess() {
    		    	Log.i("INFO","Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

    		    	// Apply Blur Effect to Background Image (Using Setting <viewBackgroundImageBlur>)
    		    	String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
        			// Blur applies when the setting is absent or exactly "Y"; any other value,
        			// such as "N", uses the image as loaded.
        			if(sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
            			try {
            				Bitmap originalImage = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
            		    	// Shrinking each side to a quarter before blurring leaves one
            		    	// sixteenth of the pixels, and the result is then scaled back up by
            		    	// four. A 1080x1920 image goes to 270x480 and back to 1080x1920. The
            		    	// int casts truncate, so a width of 1081 becomes 270 and returns as
            		    	// 1080.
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
    		    	
    		    	Log.i("INFO","Failed to Load Background Image with Picasso...");
    		    }
	    			    	
	    	});
	
	    	// Handle Toolbar Title
	    	TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_redeem_free_reward_title);
	    	// The title comes from the fragment arguments supplied by whoever displayed this
	    	// screen.
	    	toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));
	
	    	// Handle Back Button
	    	ImageView backButton = (ImageView) view.findViewById(R.id.img_redeem_free_reward_back_button);	    	
			// Back always returns to the More screen, whichever screen opened this one.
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
			// getBoolean returns false for a missing key, which hides the back button.
			backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true ? View.VISIBLE : View.GONE);

			// Prepare Description Text
			String sFreeRewardDescription = AppManager.getInstance().appContent.getJSONObject("freereward").getString("description");
			TextView rewardDescription = (TextView) view.findViewById(R.id.text_redeem_free_reward_description);
			rewardDescription.setText(sFreeRewardDescription);

			// Handle Redeem Reward Button
			Button redeemRewardButton = (Button) view.findViewById(R.id.button_redeem_free_reward);
			// The tap sound for this button is played inside redeemFreeRewardButtonPressed, not
			// here.
			redeemRewardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO","Pressed REDEEM MY FREE REWARD!");
	
					// Redeem Free Reward
					redeemFreeRewardButtonPressed();						
				}		
			});
		}
		catch (JSONException exception) {
			Log.e("ERROR","Exception Occurred... Message [" + exception.getMessage() + "]");
		}
	}

	@Override
	public void onDetach() {
		Log.i("INFO","Inside RedeemFreeRewardFragment onDetach...");		
		// Clearing context after detach lets pending request callbacks see that the fragment is
		// gone and return without building dialogs.
		super.onDetach();

		// Nullify Context
		context = null;
	}

	/**
	 * First of three steps: this confirmation, then displayRedeemFreeRewardInstructions, then
	 * redeemFreeReward. No only dismisses and makes no network call.
	 */
	private void redeemFreeRewardButtonPressed() {
		Log.i("INFO","Redeem Free Reward Pressed");
		
		// Generate Click Sound
		getView().playSoundEffect(SoundEffectConstants.CLICK);		

		// Create Alert Dialog
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Ready to Redeem?");
		alertDialog.setMessage("If you are ready to redeem your free reward, just tap the Yes button below... or tap No to redeem it later");
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"No",new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }
		});
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Yes",new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();

	        	// Display Redeem Instructions
	        	displayRedeemFreeRewardInstructions();
	        }
		});

	    alertDialog.show();
		
	}

    /**
     * A missing redeemInstructions key gives an empty message rather than an exception.
     */
    private void displayRedeemFreeRewardInstructions() {
		Log.i("INFO","Display Redeem Free Reward Instructions");

		// Get Redeem Free Reward Instructions
		String freeRewardRedeemInstructions = AppManager.getInstance().appContent.optJSONObject("freereward").optString("redeemInstructions");
		
		// Create Alert Dialog
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Your Instructions:");
		alertDialog.setMessage(freeRewardRedeemInstructions);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();

				// Only this OK handler calls redeemFreeReward, so the request goes out only after
				// the user acknowledges the instructions.
				redeemFreeReward();
	        }
		});
	    alertDialog.show();    	
    }

	/**
	 * Builds a GET request (no body is passed) from the stored email and the content's reward id,
	 * then queues it on AppManager's shared Volley queue. Caching is turned off so a repeat
	 * redemption is never answered from an earlier cached reply. Volley delivers the listeners
	 * below on the main thread once the request finishes.
	 */
	public void redeemFreeReward() {

		// Grab Free Reward ID
		String freeRewardId = AppManager.getInstance().appContent.optJSONObject("freereward").optString("id");
		Log.i("INFO","Redeem Free Reward... ID [" + freeRewardId + "]");
			
		// Retrieve Shared Preferences
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);

		// Grab User Email Address
		String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS","");

		// Prepare Web Service URL
		String webServiceUrl = "https://www.carwash-service.example/ws/mobile/redeemfreereward.php?appid=YOUR_APP_ID&email=" + Uri.encode(emailAddress) + "&id=" + freeRewardId;

		// Prepare Web Service Response Listener
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>(){

	        @Override
	        public void onResponse(JSONObject jsonResponse) {
	            Log.i("INFO","Web Service Response (Redeem Free Reward) = [" + jsonResponse.toString() + "]");
	            // The reply can arrive after the user has left the screen; with no activity or
	            // context, dialogs and navigation are skipped.
	            if(getActivity() == null || context == null) return;
	            boolean error;

	            try {

		            // getBoolean throws if error is missing or not boolean-like, which lands in
		            // the generic error alert below.
		            error = jsonResponse.getBoolean("error");
		            // Success shows no dialog here. The refresh source passed to getAppContent is
		            // the same string the receiver waits for before leaving this screen.
		            if(error == true) {
		            	String errorMessage = jsonResponse.getString("errorMessage");
		            	displayRedeemFreeRewardErrorAlert(errorMessage);
		            }
		            else {
		            
						// Refresh App Content
	                    ((TabsActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_FREE_REWARDS_REFRESH");
		            	
		            }
	            }
	            catch (JSONException exception) {
	            	Log.e("ERROR","Exception Occurred... Message [" + exception.getMessage() + "]");
	            	displayRedeemFreeRewardErrorAlert("An unexpected error occurred while trying to redeem your free reward. Please try again or contact support if the error continues.");
	            }
	        }
		};
		
		// Prepare Web Service Response Error Listener
		Response.ErrorListener errorListener = new Response.ErrorListener(){

	        @Override
	        public void onErrorResponse(VolleyError error) {
	            Log.i("INFO","Error in Web Service Response (Redeem Free Reward)... Error Message [" + error.getMessage() + "]");
	            if(getActivity() == null || context == null) return;
            	displayRedeemFreeRewardErrorAlert("An unexpected error occurred while trying to redeem your free reward. Please try again or contact support if the error continues.");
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

    /**
     * This method builds its dialog on context, so both callers in redeemFreeReward check context
     * before calling it.
     */
    public void displayRedeemFreeRewardErrorAlert(String errorMessage) {
		Log.i("INFO","Display Redeem Free Reward Error Alert [" + errorMessage + "]");
			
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
	 * A non-static inner class: onReceive reads the enclosing fragment's arguments and activity
	 * directly.
	 */
	public class RedeemFreeRewardFragmentReceiver extends BroadcastReceiver {

		private RedeemFreeRewardFragment fragment = null;
		
		public RedeemFreeRewardFragmentReceiver(RedeemFreeRewardFragment theFragment) {
			
			fragment = theFragment;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("","RedeemFreeRewardFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

	        if(intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
	            
		        // Get Source
                Bundle extras = intent.getExtras();
                String source = extras.getString("com.valvazo.Autowash.SOURCE");

                // Only the free-rewards refresh source leads to navigation. The previous title and
                // back-button choice are read from the BUNDLE_PARAMETERS_MAP argument.
                if(source.equals("com.valvazo.Autowash.SOURCE_FREE_REWARDS_REFRESH")) {

                	// Retrieve Parameters Map From Bundle
    				HashMap<String,String> parametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
    				    					
    				// Replace Menu Item Title and Include Back Button Setting With Previous
    				String previousMenuItemTitle = parametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE");
    				// Only the exact string "Y" enables the back button. A missing key gives null,
    				// which "Y".equals treats as false.
    				boolean previousIncludeBackButton = ("Y".equals(parametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON")) ? true : false);

    				// Redisplay Rewards Fragment with Previous Parameters
					((TabsActivity)getActivity()).displayFragment("Loyalty",previousMenuItemTitle,previousIncludeBackButton,null);

                }	        	
	        }
		}
	}
	
}
