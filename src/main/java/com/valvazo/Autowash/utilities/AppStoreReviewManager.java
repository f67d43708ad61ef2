/*
 * Decides when to ask the user to rate the app and opens the store page if they agree.
 * checkDisplayAppStoreRatingsPrompt reads an interaction count and a responded flag from shared
 * preferences and calls displayAppStoreRatingsPrompt when the count is due. Rate Now then calls
 * displayAppStorePage, which saves the responded flag and starts a view intent through the
 * fragment. The count is only read in this class and never incremented here.
 */
package com.valvazo.Autowash.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * Runs the rate-us flow for the app store, like YelpReviewManager does for Yelp. An interaction
 * count and a "user responded" flag are kept in the app's shared preferences file; rating leads
 * to the store page that the app content gives.
 */
public class AppStoreReviewManager {

	/**
	 * The fragment starts the store activity, and the context builds the dialog.
	 */
	Fragment fragment;
	Context context;

	public AppStoreReviewManager(Fragment fragment, Context context) {

		Log.i("INFO", "Creating App Store Review Manager...");
		this.fragment = fragment;
		this.context = context;

	}

	/**
	 * The prompt shows only when the count is positive and a multiple of 5 and the user has not
	 * responded.
	 */
	public void checkDisplayAppStoreRatingsPrompt() {

		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		int intInteractionCount = sharedPreferences.getInt("com.valvazo.Autowash.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 0);
		boolean boolUserResponded = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", false);

		Log.i("INFO", "Check Display App Store Ratings Prompt... Current Interaction Count [" + intInteractionCount + "], Threshold [5], User Responded [" + boolUserResponded + "]");

		// For example, counts of 5 and 10 show the prompt, counts of 0 and 7 do not, and no count
		// shows it once the flag is true.
		if ((intInteractionCount > 0) && ((intInteractionCount % 5) == 0) && !boolUserResponded) {
			displayAppStoreRatingsPrompt();
		}

	}

	public void displayAppStoreRatingsPrompt() {

		Log.i("INFO", "Display App Store Ratings Prompt...");

		final String appName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");

		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Enjoying " + appName + "?");
		alertDialog.setMessage("Would you mind taking a moment to rate us? Your feedback helps us to serve you better.");
		// Not Now only dismisses the dialog and leaves the flag false, so the prompt can come back
		// at the next multiple of 5.
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Rate Now", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				displayAppStorePage();
			}
		});
		alertDialog.show();

	}

	private void displayAppStorePage() {

		String sWebAddress = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");
		// With no store URL in the content nothing happens and the flag stays unset, so even after
		// Rate Now the prompt can come back.
		if (!sWebAddress.isEmpty()) {

			SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("com.valvazo.Autowash.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", true);
			// commit writes synchronously, so the flag is saved before the store activity starts.
			editor.commit();

			Log.i("INFO", "Open Store Page [" + sWebAddress + "]");
			Intent storeIntent = new Intent(Intent.ACTION_VIEW);
			storeIntent.setData(Uri.parse(sWebAddress));
			fragment.startActivity(storeIntent);

		}

	}

}
