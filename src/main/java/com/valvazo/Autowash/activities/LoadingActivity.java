/*
 * Shows a progress ring while two web-service loads finish, then routes to the main tabs or the
 * welcome flow. onStart registers a receiver for the two "received" broadcasts and starts loading
 * through the inherited applicationDidBecomeActive. Each broadcast adds 50 to the ring, clears its
 * pending flag and calls checkLoadingCompletion. That method starts the next screen only when both
 * flags are clear and both AppManager fields are set. Separately, an NFC NDEF intent, either the
 * launching one seen in onResume or one delivered through onNewIntent, is parsed as text records,
 * and the first non-empty text of each message goes to AppManager.processNfcTag.
 */
package com.valvazo.Autowash.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.utilities.AppManager;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.lzyzsd.circleprogress.Utils;

import java.io.UnsupportedEncodingException;

public class LoadingActivity extends BaseActivity {

	/**
	 * True from the load request until the matching broadcast arrives; checkLoadingCompletion will
	 * not route while either flag is true.
	 */
	boolean loadingAppContent = false;
	boolean loadingMenuItems = false;
	
	/**
	 * Value shown on the ring, kept between 0 and 100 and raised by 50 per broadcast.
	 */
	int loadingPercentComplete;
	DonutProgress donutProgressMeter;
	
	/**
	 * A new receiver is created and registered in each onStart and unregistered in onStop, so
	 * broadcasts are handled only while the activity is started.
	 */
	BroadcastReceiver broadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_loading);
		
		Log.i("INFO", "Inside LoadingActivity onCreate...");
		
		loadingPercentComplete = 0;
        donutProgressMeter = (DonutProgress) findViewById(R.id.donut_progress_loading); 
    	donutProgressMeter.setProgress(loadingPercentComplete);
        donutProgressMeter.setFinishedStrokeColor(Color.rgb(208,95,95));
        donutProgressMeter.setUnfinishedStrokeColor(Color.rgb(100, 100, 100));
        // convert dp to px when setting the stroke widths
        donutProgressMeter.setFinishedStrokeWidth(Utils.dp2px(donutProgressMeter.getResources(), 8));
        donutProgressMeter.setUnfinishedStrokeWidth(Utils.dp2px(donutProgressMeter.getResources(), 8));
        donutProgressMeter.setTextColor(Color.rgb(135, 135, 135));
			
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);		
		// A missing adapter and a disabled adapter both count as not enabled; the result is only
		// logged and does not change the flow.
		if (null == nfcAdapter || (null != nfcAdapter && false == nfcAdapter.isEnabled())) {
        	Log.i("INFO", "----------------------");
			Log.i("INFO", "NFC Is NOT Enabled!");
        	Log.i("INFO", "----------------------");
		} else {
        	Log.i("INFO", "----------------------");
			Log.i("INFO", "NFC Is Enabled!");
        	Log.i("INFO", "----------------------");
		}
		
		TextView poweredByText = (TextView) findViewById(R.id.text_poweredby);
		ImageView valvazoLogo = (ImageView) findViewById(R.id.img_beaconmobilelogo);
		
		int visibility = View.VISIBLE;
		poweredByText.setVisibility(visibility);
		valvazoLogo.setVisibility(visibility);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		Log.i("INFO", "Inside LoadingActivity onStart...");
		
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");
	    intentFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_MENU_ITEMS_RECEIVED");
	    
	    broadcastReceiver = new LoadingActivityReceiver(this);
	    
	    registerReceiver(broadcastReceiver, intentFilter);
	    
		// A request is made only when neither load is pending. Each broadcast clears its flag, so
		// an onStart after both have arrived requests again, while an onStart during loading does
		// not.
		if (false == loadingAppContent && false == loadingMenuItems) {
			applicationDidBecomeActive("com.valvazo.Autowash.SOURCE_LOADING");
			loadingAppContent = true;
			loadingMenuItems = true;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.i("INFO", "Inside LoadingActivity onResume...");
		
		// This stays the launching intent until setIntent replaces it. A handled NDEF intent is
		// replaced so it is not handled again on a later resume.
		Intent intent = getIntent();
				
		handleNfcIntent(intent);
		if (null != intent && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			setIntent(new Intent());
		}
	}
	
	@Override
	protected void onStop() {
		
		Log.i("INFO", "Inside LoadingActivity onStop...");
		
	    // Paired with registerReceiver in onStart; the field always holds the receiver registered
	    // by the most recent start.
	    unregisterReceiver(broadcastReceiver);
		
		super.onStop();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.i("INFO", "Inside LoadingActivity onNewIntent...");
		
		// getIntent is not replaced here, so onResume still sees the launching intent rather than
		// this one.
		handleNfcIntent(intent);
	}
	
	/**
	 * Null and non-NDEF intents are ignored. Inside each message the record loop stops at the
	 * first record that decodes to non-empty text, so an intent carrying several messages can pass
	 * several texts to processNfcTag.
	 */
	private void handleNfcIntent(Intent intent) {
		Log.i("INFO", "Handle NFC Intent");
		
		if (null != intent && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			Log.i("INFO", "Got NFC NDEF_DISCOVERED Intent!");
			Parcelable[] ndefMessageRawArray = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			
			if (null != ndefMessageRawArray) {
				
				for(int i = 0; i < ndefMessageRawArray.length; i++) {
					NdefMessage ndefMessage = (NdefMessage)ndefMessageRawArray[i];
					NdefRecord[] ndefRecords = ndefMessage.getRecords();
	
					for(int j = 0; j < ndefRecords.length; j++) {
						byte[] ndefPayload = ndefRecords[j].getPayload();
						// Skips empty payloads before the status byte at index 0 is read.
						if (0 == ndefPayload.length) {
							continue;
						}
						// Every non-empty record is read as an NDEF text record.
						// Bit 0200 (0x80) selects UTF-16; the low six bits (0077) give the
						// language-code length.
						String ndefDecoding = ((ndefPayload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
						int languageCodeLength = ndefPayload[0] & 0077;
						String ndefStoredText;
	
						try {
							String languageCodeBytes = new String(ndefPayload, 1, languageCodeLength, "US-ASCII");
							// Worked example: a 6-byte payload whose first byte is 0x02 gives
							// UTF-8 and a language length of 2. Bytes 1 to 2 are the language code
							// and bytes 3 to 5 (length 6 - 2 - 1 = 3) are the text. A length
							// larger than the payload makes the String constructor throw
							// IndexOutOfBoundsException, caught below, and the loop goes on to the
							// next record.
							ndefStoredText = new String(ndefPayload, languageCodeLength + 1, ndefPayload.length - languageCodeLength - 1, ndefDecoding);
							// The raw payload is decoded with the platform default charset only
							// for this log line.
							Log.i("INFO", "NDEF Payload [" + new String(ndefPayload) + "], Language Code [" + languageCodeBytes + "], NDEF Stored Text [" + ndefStoredText + "]");
							
							if (false == ndefStoredText.isEmpty()) {
								AppManager.getInstance().processNfcTag(ndefStoredText);
								break;
							}
						} catch (UnsupportedEncodingException e) {
							// An unknown charset or bad offsets are only logged; nothing is passed
							// on for that record.
							Log.i("ERROR", "Error Parsing NFC NDEF Payload... Message [" + e.getMessage() + "]");
						} catch (IndexOutOfBoundsException e) {
							Log.i("ERROR", "Error Parsing NFC NDEF Payload... Message [" + e.getMessage() + "]");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Routing waits for both broadcasts of this load and for both AppManager fields being non-null,
	 * not for the progress value, so the next screen starts once. LocationRequestActivity.displayNextView
	 * sets the onboarding flag.
	 */
	private void checkLoadingCompletion() {
		Log.i("INFO", "Check Loading Completion for LoadingActivity...");

		boolean appContentLoadingCompleted = (AppManager.getInstance().appContent != null) ? true : false;
		boolean menuItemsLoadingCompleted = (AppManager.getInstance().menuItems != null) ? true : false;
		
		if (appContentLoadingCompleted == true && menuItemsLoadingCompleted == true && !loadingAppContent && !loadingMenuItems) {
			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			// The flag defaults to false when the key has never been written, so a first run goes
			// to WelcomeActivity.
			boolean userCompletedOnboarding = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_COMPLETED_ONBOARDING", false);
			Intent intent;
			
			if (true == userCompletedOnboarding) {
				Log.i("INFO", "Onboarding Completed");
				intent = new Intent(LoadingActivity.this, TabsActivity.class);
			} else {
				Log.i("INFO", "Onboarding Not Completed");
				intent = new Intent(LoadingActivity.this, WelcomeActivity.class);
			}
			
			// This activity is not finished when the next screen starts.
			startActivity(intent);
		}	
	}
	
    /**
     * Updates the activity's fields and progress ring through the reference passed to its
     * constructor rather than through the enclosing instance.
     */
    public class LoadingActivityReceiver extends BroadcastReceiver {

    	private LoadingActivity activity = null;
    	
    	public LoadingActivityReceiver (LoadingActivity theActivity) {
    		activity = theActivity;
    	}
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {

			Log.i("INFO", "LoadingActivityReceiver Got Intent Action [" + intent.getAction() + "], Source [" + intent.getExtras().getString("com.valvazo.Autowash.SOURCE") +"]");

			if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
				// Each of the two broadcasts adds 50, so both together reach 100. The clamp keeps
				// the value at 100 if further broadcasts arrive without a reset.
				activity.loadingPercentComplete = activity.loadingPercentComplete + 50;
				activity.loadingPercentComplete = (activity.loadingPercentComplete > 100) ? 100 : activity.loadingPercentComplete;
			    activity.donutProgressMeter.setProgress(activity.loadingPercentComplete);
				Log.i("INFO", "Current Loading Progress [" + activity.loadingPercentComplete + "%]");
			    // The flag is cleared before checkLoadingCompletion runs; in the other order the
			    // check would still see this load as pending and not route.
			    activity.loadingAppContent = false;					
				activity.checkLoadingCompletion();
			}
			
			// A separate if rather than else-if, but the two actions differ, so at most one branch
			// runs per broadcast.
			if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_MENU_ITEMS_RECEIVED")) {				
				activity.loadingPercentComplete = activity.loadingPercentComplete + 50;
				activity.loadingPercentComplete = (activity.loadingPercentComplete <= 100) ? activity.loadingPercentComplete : 100;
			    activity.donutProgressMeter.setProgress(activity.loadingPercentComplete);
				Log.i("INFO", "Current Loading Progress [" + activity.loadingPercentComplete + "%]");
			    activity.loadingMenuItems = false;
				activity.checkLoadingCompletion();
			}
    	}
    }
}
