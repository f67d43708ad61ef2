/*
 * Runs a rating prompt flow for the app's review page, using a counter and a flag kept in the
 * app's shared preferences. checkDisplayYelpRatingsPrompt decides whether to show the first
 * dialog. displayYelpRatingsPrompt raises the stored interaction count and asks how things are
 * going, then leads either to a feedback email or to opening the review address in a browser.
 * Choosing the email, or opening a non-empty review address, stores the responded flag, which
 * stops further prompts; Not Now leaves it unset. Dialogs are built on context, and activities are
 * started through fragment.
 */
package com.valvazo.Autowash.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class YelpReviewManager {
	
	/**
	 * Used only to start the email chooser and the browser activities.
	 */
	Fragment fragment;
	/**
	 * Passed to AlertDialog.Builder, so it must be able to host a window, such as an Activity.
	 */
	Context context;
	
	public YelpReviewManager(Fragment fragment, Context context) {
		
		Log.i("INFO", "Creating Yelp Review Manager...");
		this.fragment = fragment;
		this.context = context;
		
	}
	
	public void checkDisplayYelpRatingsPrompt() {
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		int intInteractionCount = sharedPreferences.getInt("com.valvazo.Autowash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
		boolean boolUserResponded = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", false);
		// optString gives an empty string when the key is absent, so only the exact value Y hides
		// the prompt.
		String strHideYelpRatingsPrompt = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideYelpRatingsPrompt");
		
		Log.i("INFO", "Check Display Yelp Ratings Prompt... Current Interaction Count [" + intInteractionCount + "], Threshold [5], User Responded [" + boolUserResponded + "]");
		
		// Prompt on every fifth interaction until the user has responded
		if ((intInteractionCount > 0) && ((intInteractionCount % 5) == 0) && !boolUserResponded && !strHideYelpRatingsPrompt.equals("Y")) {
			// A count of 0 never prompts. At 5 the prompt shows and raises the stored count to 6,
			// so a repeat check at 6 does not prompt again.
			displayYelpRatingsPrompt();
		}
		
	}
	
	/**
	 * This method is public, so a direct call shows the prompt whatever the count and flag checked
	 * above.
	 */
	public void displayYelpRatingsPrompt() {
		
		Log.i("INFO", "Display Yelp Ratings Prompt...");

		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String strFirstName = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_FIRST_NAME", "");
		String strTitle = strFirstName.isEmpty() ? "How has your experience been so far?" : ("How has your experience been so far, " + strFirstName + "?");
		
		// Increment Yelp Review Prompt Interaction Count
		SharedPreferences.Editor editor = sharedPreferences.edit();
		int intInteractionCount = sharedPreferences.getInt("com.valvazo.Autowash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
		intInteractionCount++;
		editor.putInt("com.valvazo.Autowash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", intInteractionCount);
		// commit writes synchronously, so the raised count is saved before the dialog appears.
		editor.commit();

		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(strTitle);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "It's OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The first dialog is dismissed before the follow-up is shown, so only one of them
				// is open at a time.
				displayNegativeRatingPrompt();

			}
		});
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "It's Great!", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				displayPositiveRatingPrompt();

			}
		});
        alertDialog.show();

	}
	
	private void displayNegativeRatingPrompt() {
		
		Log.i("INFO", "Display Negative Rating Prompt...");

		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("We'd love to hear more");
        alertDialog.setMessage("Sorry to hear we're not quite meeting your expectations. Would you mind telling us how we can serve you better?");
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining here leaves the responded flag unset, so the prompt can return on a
				// later check.
				dialog.dismiss();
			}
		});
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Give Feedback", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				displayFeedbackEmail();

			}
		});
        alertDialog.show();

	}
	
	private void displayPositiveRatingPrompt() {

		Log.i("INFO", "Display Positive Rating Prompt...");

		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Excellent!");
        alertDialog.setMessage("So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and rate us on Yelp?\n\nYour positive feedback is really important and helps us to serve you better.");
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Give Rating", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				displayYelpReviewPage();

			}
		});
        alertDialog.show();

	}
	
	private void displayFeedbackEmail() {
		
		Log.i("INFO", "Display Feedback Email...");
		
		// Set Yelp Review Prompt Flag to Indicate User Response
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("com.valvazo.Autowash.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", true);
		// The flag is saved before the chooser opens, so the user counts as having responded even
		// if no email is sent.
		editor.commit();

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/email");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@support.example" } );
		// The body opens with blank lines so the user writes above a footer that gives the device
		// maker, model and OS release.
		emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v2.0");
		// The chooser is started through the fragment, so the fragment must be attached to an
		// activity at this point.
		fragment.startActivity(Intent.createChooser(emailIntent, "Send Email"));
		
	}
	
	public void displayYelpReviewPage() {

		Log.i("INFO", "Display Yelp Review Page...");
		// A missing yelpUrl gives an empty string; then nothing is saved or opened, and the user
		// can be prompted again.
		String sWebAddress = AppManager.getInstance().appContent.optJSONObject("yelp").optString("yelpUrl");
		if (!sWebAddress.isEmpty()) {

			// Set Yelp Review Prompt Flag to Indicate User Response
			SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("com.valvazo.Autowash.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", true);
			editor.commit();
			
			if (!sWebAddress.startsWith("http")) {
				sWebAddress = "http://" + sWebAddress;
			}
			Log.i("INFO", "Open Browser to Web Address [" + sWebAddress + "]");
			Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
			websiteIntent.setData(Uri.parse(sWebAddress));
			fragment.startActivity(websiteIntent);

		}

	}

}
