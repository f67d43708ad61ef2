/*
 * Shows the signed-in member's vehicles and membership plans, lets them pick one, and starts a
 * wash. When the view is created, the fragment greets the user and wires its buttons. It then
 * calls getVehiclesPlans, which disables Start Washing, shows "Loading..." and queues a Volley GET
 * request. A successful response stores the JSON array and calls refreshView, which rebuilds the
 * row list, sets a fresh adapter and decides the button state. Row taps write the shared
 * selectedVehicleId and selectedPlanId fields and call refreshView again, and the Start Washing
 * handler later reads those same fields.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubSummaryFragment extends Fragment {
	/**
	 * Set by the onAttach overloads and cleared in onDetach. The response listener checks it for
	 * null so that it drops results arriving after detach. It is also the context for the adapter
	 * and the alert dialog.
	 */
	Context context;
	ExpandableHeightListView listView;
	TextView infoMessage;
	Button startWashingButton;
	/**
	 * Raw array from the last successful response; it stays null until one arrives, in which case
	 * refreshView builds an empty list.
	 */
	JSONArray jsonVehiclesPlans = null;
	/**
	 * Rebuilt from jsonVehiclesPlans on every refreshView; the same list instance is handed to
	 * each new adapter.
	 */
	ArrayList<VehiclePlan> vehiclesPlans = new ArrayList<VehiclePlan>();
	/**
	 * Current selection, null until a row is tapped or a lone plan is auto-selected. Rows are
	 * matched by vehicle ID alone, so every row sharing this ID is drawn as selected.
	 */
	String selectedVehicleId = null;
	String selectedPlanId = null;

	/**
	 * Holds one row's values. They come from optString, so a missing JSON key arrives here as an
	 * empty string, not null.
	 */
	public class VehiclePlan {
		private String vehicleId;
		private String make;
		private String model;
		private String color;
		private String licensePlateNumber;
		private String planId;
		private String planName;
		private String discountPlan;

		public VehiclePlan(String vehicleId, String make, String model, String color, String licensePlateNumber, String planId, String planName, String discountPlan) {
			this.vehicleId = vehicleId;
			this.make = make;
			this.model = model;
			this.color = color;
			this.licensePlateNumber = licensePlateNumber;
			this.planId = planId;
			this.planName = planName;
			this.discountPlan = discountPlan;
		}

		public String getVehicleId() {
			return vehicleId;
		}

		public String getMake() {
			return make;
		}

		public String getModel() {
			return model;
		}

		public String getColor() {
			return color;
		}

		public String getLicensePlateNumber() {
			return licensePlateNumber;
		}

		public String getPlanId() {
			return planId;
		}

		public String getPlanName() {
			return planName;
		}

		public String getDiscountPlan() {
			return discountPlan;
		}
	}

	/**
	 * Builds one row view per VehiclePlan and binds both the row's selection tap and its
	 * change-plan action.
	 */
	public class VehiclePlanArrayAdapter extends ArrayAdapter<VehiclePlan> {
		private final Context context;
		private final int resourceId;
		private final List<VehiclePlan> values;

		public VehiclePlanArrayAdapter(Context context, int resourceId, List<VehiclePlan> values) {
			super(context, resourceId, values);
			this.context = context;
			this.resourceId = resourceId;
			this.values = values;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so each refresh
			// redraws every row from scratch.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View rowView = inflater.inflate(resourceId, parent, false);

			// Every captured value is final so the click listeners below can use it after getView
			// returns.
			final VehiclePlan vehiclePlan = values.get(position);
			final String sVehicleId = vehiclePlan.getVehicleId();
			final String sMake = vehiclePlan.getMake();
			final String sModel = vehiclePlan.getModel();
			final String sColor = vehiclePlan.getColor();
			final String sLicensePlateNumber = vehiclePlan.getLicensePlateNumber();
			final String sPlanId = vehiclePlan.getPlanId();
			final String sPlanName = vehiclePlan.getPlanName();
			final String sDiscountPlan = vehiclePlan.getDiscountPlan();

			Drawable rowBackground;
			// Below Lollipop only the one-argument getDrawable exists; from Lollipop on, the
			// overload taking a theme is used with null.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				rowBackground = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan);
			} else {
				rowBackground = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan, null);
			}
			// The default background is replaced by the selected one only when this row's vehicle
			// ID equals the stored selection.
			if ((selectedVehicleId != null) && (selectedVehicleId.equals(sVehicleId))) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					rowBackground = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected);
				} else {
					rowBackground = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected, null);
				}
			}
			rowView.setBackground(rowBackground);

			ImageView selectedCheckmark = (ImageView) rowView.findViewById(R.id.image_selected_checkmark);
			int selectedCheckmarkVisibility = View.GONE;
			if ((selectedVehicleId != null) && (selectedVehicleId.equals(sVehicleId))) {
				selectedCheckmarkVisibility = View.VISIBLE;
			}
			selectedCheckmark.setVisibility(selectedCheckmarkVisibility);

			TextView vehicleDescription = (TextView) rowView.findViewById(R.id.text_vehicle_description);
			// Empty parts still add their spaces: make "Ford", model "" and color "Blue" give
			// "Ford  Blue".
			vehicleDescription.setText(sMake + " " + sModel + " " + sColor);

			TextView licensePlateNumber = (TextView) rowView.findViewById(R.id.text_license_plate_number);
			// An empty plate hides the line entirely; otherwise it reads, for example, "Plate #
			// ABC123".
			int licensePlateNumberVisibility = ((sLicensePlateNumber.isEmpty()) ? View.GONE : View.VISIBLE);
			licensePlateNumber.setText("Plate # " + sLicensePlateNumber);
			licensePlateNumber.setVisibility(licensePlateNumberVisibility);

			TextView planName = (TextView) rowView.findViewById(R.id.text_membership_plan);
			planName.setText(sPlanName);

			TextView changePlanButton = (TextView) rowView.findViewById(R.id.text_membership_change_plan);
			// Passes every value of this row under fixed keys, so the plan-update screen receives
			// the vehicle, the current plan and the discount flag.
			changePlanButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Pressed CHANGE PLAN");
					view.playSoundEffect(SoundEffectConstants.CLICK);

					HashMap<String, String> parametersMap = new HashMap<String, String>();
					parametersMap.put("com.valvazo.Autowash.KEY_VEHICLE_ID", sVehicleId);
					parametersMap.put("com.valvazo.Autowash.KEY_VEHICLE_MAKE", sMake);
					parametersMap.put("com.valvazo.Autowash.KEY_VEHICLE_MODEL", sModel);
					parametersMap.put("com.valvazo.Autowash.KEY_VEHICLE_COLOR", sColor);
					parametersMap.put("com.valvazo.Autowash.KEY_LICENSE_PLATE_NUMBER", sLicensePlateNumber);
					parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID", sPlanId);
					parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PLAN_NAME", sPlanName);
					parametersMap.put("com.valvazo.Autowash.KEY_DISCOUNTED_PLANS", sDiscountPlan);

					((TabsActivity)getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", true, parametersMap);
				}
			});

			// Stores this row's IDs and rebuilds the whole list, which is how the highlight and
			// checkmark move to the tapped row.
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("INFO", "Selected Vehicle ID [" + sVehicleId + "], Plan ID [" + sPlanId + "]");

					selectedVehicleId = sVehicleId;
					selectedPlanId = sPlanId;
					refreshView();
				}
			});

			return rowView;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onAttach(Activity)...");
		onAttachToContext(context);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onCreateView...");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(R.layout.fragment_car_wash_member_club_summary, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onViewCreated...");

		// A stored first name gives "Welcome, Ana!"; a missing one falls back to "" and then to
		// "Welcome!".
		SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String sFirstName = preferences.getString("com.valvazo.Autowash.KEY_USER_FIRST_NAME", "");
		String sWelcomeMessage;
		if (sFirstName.isEmpty()) {
			sWelcomeMessage = "Welcome!";
		} else {
			sWelcomeMessage = "Welcome, " + sFirstName + "!";
		}
		TextView welcomeMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_summary_welcome);
		welcomeMessage.setText(sWelcomeMessage);

		listView = (ExpandableHeightListView) view.findViewById(R.id.listview_vehicles_plans);

		infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_no_plans);

		Button addVehiclePlanButton = (Button) view.findViewById(R.id.button_add_vehicle_plan);
		// Opens plan selection, telling it which screen to return to and that discounted plans
		// apply.
		addVehiclePlanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed ADD VEHICLE PLAN");
				view.playSoundEffect(SoundEffectConstants.CLICK);

				HashMap<String, String> parametersMap = new HashMap<String, String>();
				parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClubSummary");
				parametersMap.put("com.valvazo.Autowash.KEY_DISCOUNTED_PLANS", "Y");

				((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
			}
		});
		// A missing style flag is treated as "N". Only an exact "Y" shows the add button, so "y"
		// or "yes" hide it.
		String sMemberClubMultipleVehicles = AppManager.getInstance().appContent.optJSONObject("styles").optString("memberClubMultipleVehicles");
		if (sMemberClubMultipleVehicles.isEmpty()) {
			sMemberClubMultipleVehicles = "N";
		}
		addVehiclePlanButton.setVisibility(sMemberClubMultipleVehicles.equals("Y") ? View.VISIBLE : View.GONE);

		startWashingButton = (Button) view.findViewById(R.id.button_car_wash_member_club_start_washing);
		startWashingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed START WASHING");
				view.playSoundEffect(SoundEffectConstants.CLICK);

				// The attendant flag is read again on every press. "Y" skips the vehicle check and
				// goes straight to QR scanning.
				String sAttendantMode = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashAttendantMode");
				if (sAttendantMode.isEmpty()) {
					sAttendantMode = "N";
				}
				if (sAttendantMode.equals("Y")) {
					((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
				} else {
					// Both IDs are set together by a row tap or by the single-plan auto-select, so
					// they normally become non-null together.
					if ((selectedVehicleId != null) && (selectedPlanId != null)) {
						HashMap<String, String> parametersMap = new HashMap<String, String>();
						parametersMap.put("com.valvazo.Autowash.KEY_VEHICLE_ID", selectedVehicleId);
						parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID", selectedPlanId);

						((TabsActivity) getActivity()).displayFragment("CarWashMemberClubCheckIn", "", false, parametersMap);
					} else {
						// Uses the attached context; the dialog only asks the user to tap a row
						// and changes no state.
						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle("Oops!");
						alertDialog.setMessage("Please tap on and select the vehicle and plan above that you are using for this visit before proceeding.");
						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.show();
					}
				}
			}
		});

		// This must run after startWashingButton, listView and infoMessage are looked up, because
		// getVehiclesPlans uses all three immediately.
		getVehiclesPlans();
	}

	@Override
	public void onStart() {
		Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onStart...");
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onStop...");
		super.onStop();
	}

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onDetach...");
		super.onDetach();
		// Clearing the context here is what lets a late network response see null and return
		// early.
		context = null;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void refreshView() {
		Log.i("INFO", "Refresh View");

		// Cleared first so that repeated refreshes do not append duplicate rows.
		vehiclesPlans.clear();
		if (jsonVehiclesPlans != null) {
			for (int planIndex = 0; planIndex < jsonVehiclesPlans.length(); planIndex++) {
				JSONObject jsonVehiclePlan = jsonVehiclesPlans.optJSONObject(planIndex);
				String sVehicleId = jsonVehiclePlan.optString("vehicleId");
				String sMake = jsonVehiclePlan.optString("make");
				String sModel = jsonVehiclePlan.optString("model");
				String sColor = jsonVehiclePlan.optString("color");
				String sLicensePlateNumber = jsonVehiclePlan.optString("licensePlateNumber");
				String sPlanId = jsonVehiclePlan.optString("planId");
				String sPlanName = jsonVehiclePlan.optString("planName");
				String sDiscountPlan = jsonVehiclePlan.optString("discountPlan");

				VehiclePlan vehiclePlan = new VehiclePlan(sVehicleId, sMake, sModel, sColor, sLicensePlateNumber, sPlanId, sPlanName, sDiscountPlan);
				vehiclesPlans.add(vehiclePlan);
			}
		}

		// With exactly one plan, that plan becomes the selection even without a tap. For example,
		// a response with one vehicle "v7" on plan "p2" sets selectedVehicleId to "v7" and
		// selectedPlanId to "p2", which enables checking in.
		if (vehiclesPlans.size() == 1) {
			VehiclePlan selectedVehiclePlan = vehiclesPlans.get(0);
			selectedVehicleId = selectedVehiclePlan.getVehicleId();
			selectedPlanId = selectedVehiclePlan.getPlanId();
		}

		// A new adapter is built on every refresh instead of updating the old one.
		VehiclePlanArrayAdapter vehiclePlanArrayAdapter = new VehiclePlanArrayAdapter(context, R.layout.list_row_vehicle_plan, vehiclesPlans);
		listView.setAdapter(vehiclePlanArrayAdapter);
		vehiclePlanArrayAdapter.notifyDataSetChanged();
		listView.setExpanded(true);

		// The response listener has just made the list visible, so an empty result flips it back
		// and replaces "Loading..." with "No Plans".
		if (vehiclesPlans.isEmpty()) {
			listView.setVisibility(View.GONE);
			infoMessage.setVisibility(View.VISIBLE);
			infoMessage.setText("No Plans");
		}

		// In attendant mode the "Start Washing" button is always enabled;
		// otherwise it is enabled only when there are plans to choose from.
		String sAttendantMode = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashAttendantMode");
		if (sAttendantMode.isEmpty()) {
			sAttendantMode = "N";
		}

		// The button starts out disabled. Any flag value other than "Y" or "N", such as "X",
		// leaves it disabled even when plans exist.
		boolean startWashingButtonEnabled = false;
		Drawable startWashingButtonBackground;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			startWashingButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
		} else {
			startWashingButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
		}
		if ((sAttendantMode.equals("N") && !vehiclesPlans.isEmpty()) || sAttendantMode.equals("Y")) {
			startWashingButtonEnabled = true;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				startWashingButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
			} else {
				startWashingButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
			}
		}
		startWashingButton.setEnabled(startWashingButtonEnabled);
		startWashingButton.setBackground(startWashingButtonBackground);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void getVehiclesPlans() {
		Log.i("INFO", "Get Vehicles Plans...");

		Drawable startWashingButtonBackground;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			startWashingButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
		} else {
			startWashingButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
		}
		// Disabled during loading so that Start Washing cannot be pressed before rows and their
		// selection exist.
		startWashingButton.setEnabled(false);
		startWashingButton.setBackground(startWashingButtonBackground);

		listView.setVisibility(View.GONE);
		infoMessage.setVisibility(View.VISIBLE);
		infoMessage.setText("Loading...");

		String sEmailAddress = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
		String getVehiclesUrl = "https://www.carwash-portal.example/ws/mobile/getvehiclesplans.php?appid=YOUR_APP_ID&email=" + Uri.encode(sEmailAddress);

		Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray jsonResponse) {
				Log.i("INFO", "Web Service Response (Get Vehicles Plans) = [" + jsonResponse.toString() + "]");
				// Returns without touching views once the fragment has been detached.
				if (context == null) {
					return;
				}

				// The response is stored before refreshView because refreshView reads only this
				// field, not the listener argument.
				jsonVehiclesPlans = jsonResponse;
				listView.setVisibility(View.VISIBLE);
				infoMessage.setVisibility(View.GONE);

				refreshView();
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request is logged and reported in the info message; the button stays
				// disabled until the view is created again.
				Log.i("INFO", "Error in Web Service Response (Get Vehicles Plans)... Error Message [" + error.getMessage() + "]");
				infoMessage.setText("Unable to load plans. Please try again later.");
			}
		};

		JsonArrayRequest jsObjRequest = new JsonArrayRequest(Request.Method.GET, getVehiclesUrl, null, responseListener, errorListener);
		// Caching is turned off so that each load asks the server again instead of reusing an
		// earlier response.
		jsObjRequest.setShouldCache(false);
		// Volley delivers both listeners on the main thread, which is why they can update views
		// directly.
		AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + getVehiclesUrl + "]");
	}
}
