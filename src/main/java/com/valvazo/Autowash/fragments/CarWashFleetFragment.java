/*
 * Routes a fleet user to the right screen when the view is created. Logged-out users go to
 * sign-in, a saved wash code goes to the wash-code screen, and active members go to the QR-scan or
 * check-in screen depending on attendant mode. Everyone else sees an invitation page with
 * background, logo, text, colors and a contact button, and a content refresh is requested. A
 * receiver registered in onStart and unregistered in onStop waits for the refreshed content and
 * then re-runs the membership check, which can leave this page. The attached context is kept for
 * image loading and animations and is cleared on detach.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen's decisions are made only once per view, in onViewCreated; afterwards only the
 * broadcast receiver can move the user elsewhere.
 */
public class CarWashFleetFragment extends Fragment {

	/**
	 * Assigned only on the invitation branch of onViewCreated and read later by the asynchronous
	 * Picasso callback, so it must be set before the load starts.
	 */
	FrameLayout frameLayout;
	Button contactUsButton;
	/**
	 * Set by both onAttach overloads and nulled in onDetach; the logo load and the animation
	 * loading read it, so they rely on the fragment being attached.
	 */
	Context context;
	/**
	 * A fresh receiver is stored here in every onStart, and onStop unregisters that same instance,
	 * so the two calls must stay paired.
	 */
	BroadcastReceiver broadcastReceiver;

	@Override
	public void onAttach(Context context) { 
		super.onAttach(context); 
		Log.i("INFO", "Inside CarWashFleetFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	/**
	 * Older platform entry point; both overloads funnel into onAttachToContext, so the context
	 * field is filled whichever one the platform calls.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashFleetFragment onAttach(Activity)...");
		onAttachToContext(context);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i("INFO", "Inside CarWashFleetFragment onStart...");

		// Register Broadcast Receiver to listen for information from other activities
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");
		// The receiver keeps a reference to this fragment so it can call the private membership
		// check when the refresh arrives.
		broadcastReceiver = new CarWashFleetFragmentReceiver(this);
		getActivity().registerReceiver(broadcastReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("INFO", "Inside CarWashFleetFragment onStop...");
		// Unregistering the instance created in onStart; an unregistered or different receiver
		// here would throw.
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashFleetFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashFleetFragment onCreateView...");
		return inflater.inflate(R.layout.fragment_car_wash_fleet, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashFleetFragment onViewCreated...");

		try {
			// A missing login flag defaults to false, so a fresh install is treated as logged out.
			SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			Boolean isUserLoggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

			// Get the current screen attributes required for pre-login processing
			String currentFragmentId = getArguments().getString("FRAGMENT_ID");
			String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
			boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

			if (! isUserLoggedIn) {

				// Display the Account Sign In screen to validate the user credentials

				HashMap parametersMap = new HashMap();
				parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
				parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
				// The boolean is stored as "Y" or "N" because every other value in the map is a
				// string.
				parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", currentIncludeBackButton == true ? "Y" : "N");
				parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter the fleet account\nlogin info that was sent to you\nto start washing.");
				((TabsActivity) getActivity()).displayFragment("AccountSignIn", "Sign In", false, parametersMap);

			} else {

				// Check if Driver has already entered the code
				String washCode = sharedPreferences.getString("com.valvazo.Autowash.KEY_WASH_CODE_FLEET", "");

				// A saved fleet wash code wins over every membership check; an empty string, the
				// default when the key is absent, means no code yet.
				if (!washCode.isEmpty()) {

					((TabsActivity) getActivity()).displayFragment("CarWashFleetWashCode", "", false, null);

				} else {

					// getJSONObject throws if "carwashfleet" is missing, jumping to the catch at
					// the end with nothing shown; a missing activeMember gives "" and so counts as
					// not active.
					String sActiveFleetMember = AppManager.getInstance().appContent.getJSONObject("carwashfleet").optString("activeMember");
					Log.i("INFO", "Car Wash Active Fleet Member [" + sActiveFleetMember + "]");

					if (sActiveFleetMember.equals("Y")) {

						// A missing membership object or empty mode both end as "N", so only an
						// explicit "Y" selects attendant mode.
						JSONObject carWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
						String sAttendantMode = carWashMembership != null ? carWashMembership.optString("carWashAttendantMode") : "";
						if (sAttendantMode.isEmpty()) {
							sAttendantMode = "N";
						}

						// Check to see if in attendant mode or not

						if (sAttendantMode.equals("Y")) {

							// If in Attendant Mode, go to the Scan QR Code screen

							((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);

						} else {

							// If not in Attendant Mode, go to the screen that displays the checked-in Driver information
				
							((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
					   	}

					} else {

						// Refresh the application content from the web service
						((BaseActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_CAR_WASH_FLEET_REFRESH");

						// Set the background image
						String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
						// This ImageView is never added to the layout; it only receives Picasso's
						// drawable, which is then copied into the container's background.
						final ImageView backgroundImage = new ImageView(view.getContext());
						frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_container);
						// The load finishes later on the main thread, by which time frameLayout
						// has already been assigned on the previous line.
						Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new com.squareup.picasso.Callback() {

							@Override
							public void onSuccess() {
								Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

						   		// Blur the background image unless blurring is turned off
						   		String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

								// Blur runs when the setting is empty or "Y"; any other value, for
								// example "N", keeps the sharp image.
								if (sViewBackgroundImageBlur.isEmpty() || (! sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {

									try {
										ImageView blurredBackgroundImage = backgroundImage;
										// Relies on Picasso having set a BitmapDrawable on the
										// target view.
										Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();
										// Shrinking to a quarter, blurring, then enlarging by four
										// widens the blur cheaply; for example 1001x800 becomes
										// 250x200 after int truncation, then 1000x800.
										bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
										bitmap = AppManager.getInstance().blurImage(bitmap);
										bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);
										blurredBackgroundImage.setImageBitmap(bitmap);
										// The container background takes the blurred drawable now
										// held by the helper view.
										frameLayout.setBackground(blurredBackgroundImage.getDrawable());
									} catch (OutOfMemoryError exception) {
										// Fall back to the unblurred background image
										Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
										// If the bitmap work runs out of memory, the drawable as
										// loaded by Picasso is used instead.
										frameLayout.setBackground(backgroundImage.getDrawable());
									}

							   } else {

							   	// Unblurred background image for other use-cases
									frameLayout.setBackground(backgroundImage.getDrawable());
								}
							}

							@Override
							public void onError() {
								// On failure the container keeps whatever background the layout
								// defines.
								Log.i("INFO", "Failed to Load Background Image with Picasso...");
							}
					   	});

						// Set the application logo image

						String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");
						ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
						// Uses the stored attach context, not the view's, unlike the background
						// load above.
						Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

						// Set the fleet invitation text

						String sInvitationText = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashFleetInvitationText");
						TextView invitationText = (TextView) view.findViewById(R.id.text_car_wash_fleet_invitation);
						invitationText.setText(sInvitationText);

						// Set the Contact Us button

						contactUsButton = (Button) view.findViewById(R.id.button_car_wash_fleet_contact_us);
						contactUsButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Log.i("INFO", "Pressed CONTACT US...");
								Intent callIntent = new Intent(Intent.ACTION_DIAL);
								// ACTION_DIAL only opens the dialer with the number filled in; the
								// user still places the call.
								callIntent.setData(Uri.parse("tel:555-555-0100"));
								startActivity(callIntent);
							}
						});

						// To set the text color of the title and invitation text and the color of the Contact Us button
						String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
						String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
						TextView fleetTitle = (TextView) view.findViewById(R.id.text_car_wash_fleet_title);

						// Only values containing "rgb" are passed to the color parser; anything
						// else leaves the layout's text colors.
						if (!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
							int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
							fleetTitle.setTextColor(textColor);
							invitationText.setTextColor(textColor);
						}

						// To set the background, color, and rounded border of the Contact Us button
						if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
							int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
							GradientDrawable backgroundDrawable = new GradientDrawable();
							// An 8dp corner radius is converted to pixels so the rounding looks
							// the same across screen densities.
							backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
							backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
							backgroundDrawable.setColor(buttonColor);
							contactUsButton.setBackground(backgroundDrawable);
						}

						// Slide and fade in the content

						// Load animations
						Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
						Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
						Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

						// Start animations
						appLogoImage.startAnimation(slideInTopFadeInAnimation);
						// One Animation instance drives both the title and the invitation text, so
						// they slide in together.
						fleetTitle.startAnimation(slideInLeftFadeInAnimation);
						invitationText.startAnimation(slideInLeftFadeInAnimation);
						contactUsButton.startAnimation(slideInBottomFadeInAnimation);
					}
				}
			}

		} catch (JSONException exception) {
			// Any missing required key stops the setup at that point, leaving whatever was already
			// applied and skipping the rest.
			Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
		}
	}

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashFleetFragment onDetach...");
		super.onDetach();
		// Cleared so the fragment does not hold the activity after detaching.
		context = null;
	}

	/**
	 * Repeats the active-member branch of onViewCreated after fresh content arrives, but reads
	 * with optJSONObject and does nothing when the member is still not active, so the invitation
	 * page stays.
	 */
	private void checkActiveFleetMemberStatus() {

		String sActiveFleetMember = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("activeMember");
		Log.i("INFO", "Car Wash Active Fleet Member [" + sActiveFleetMember + "]");

		if (sActiveFleetMember.equals("Y")) {

			String sAttendantMode = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashAttendantMode");
			if (sAttendantMode.isEmpty()) {
				sAttendantMode = "N";
			}

			// Check to see if in attendant mode or not
			if (sAttendantMode.equals("Y")) {

				// If in Attendant Mode, go to the Scan QR Code screen
				((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);

			} else {

				// If not in Attendant Mode, go to the screen that displays the checked-in Driver information
				((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
		   	}
		}
	}

	/**
	 * A non-static inner class, so it already reaches the enclosing fragment; the explicit field
	 * passes that same instance.
	 */
	public class CarWashFleetFragmentReceiver extends BroadcastReceiver {

		private CarWashFleetFragment fragment = null;

		public CarWashFleetFragmentReceiver(CarWashFleetFragment theFragment) {
			fragment = theFragment;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.i("", "CarWashFleetFragmentReceiver Got Intent Action [" + action + "]");

			// The filter registers only this action, but the action is checked again before the
			// extras are read.
			if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

				Bundle extras = intent.getExtras();
				// Assumes the broadcast carries extras with a source value.
				String source = extras.getString("com.valvazo.Autowash.SOURCE");

				// Check if the call to the web service returned latest application content information

				if (source.equals("com.valvazo.Autowash.SOURCE_CAR_WASH_FLEET_REFRESH")) {
					// Only refreshes requested by this fragment lead to the re-check; content
					// broadcasts from other sources are ignored here.
					fragment.checkActiveFleetMemberStatus();
				}
			}
		}
	}
}
