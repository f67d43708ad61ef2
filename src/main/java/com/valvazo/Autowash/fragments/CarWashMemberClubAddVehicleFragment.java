/*
 * Collects the make, model and color of a vehicle, and optionally a license plate, for a
 * member-club sign-up, then hands them on to the billing screen. When the view is created, it
 * starts a web request whose JSON reply maps each make to its models, and it keeps that reply in
 * jsonVehicles. Tapping the make, model or color row opens a dialog whose list is built by one of
 * three inner adapters, and tapping a list row stores the choice in a selected* field. refreshView
 * recomputes the row titles and whether Continue is enabled after each choice and each plate edit.
 * The argument map received from the previous screen is filled with the choices and passed
 * forward, or passed back unchanged.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shown inside TabsActivity, which it casts getActivity() to for navigation, and it expects an
 * argument bundle holding a serializable HashMap under "BUNDLE_PARAMETERS_MAP".
 */
public class CarWashMemberClubAddVehicleFragment extends Fragment {
	
	/**
	 * Host context, set on attach and cleared in onDetach; every dialog and adapter is built from
	 * it, so they can only be created while attached.
	 */
	Context context;
	
	/**
	 * Make, model and color rows act as buttons, and refreshView sets their text to the current
	 * choice or a "Select ..." prompt.
	 */
	TextView vehicleMake;
	TextView vehicleModel;
	TextView vehicleColor;
	Button continueButton;
	EditText licensePlateNumber;
		
	//Various
	String sIncludeLicensePlateNumberInput;
	
	/**
	 * Stays null until the vehicles request succeeds. A failed request is sent again on the next
	 * make tap. When set, each key is a make and each value is a JSON array of that make's model
	 * names.
	 */
	JSONObject jsonVehicles = null;
	
	//Set when the vehicles request fails, so the next make tap sends it again
	boolean vehiclesRequestFailed = false;
	
	/**
	 * Current choices, null until picked; Continue stays disabled while any of them is null, and
	 * choosing a new make resets selectedModel to null.
	 */
	String selectedMake = null;
	String selectedModel = null;
	String selectedColor = null;
	
	//Select Vehicle Dialogs
	AlertDialog vehicleMakeDialog;
	AlertDialog vehicleModelDialog;
	AlertDialog vehicleColorDialog;

	//Arrays (for storing selectable vehicle attributes)
	ArrayList<VehicleMake> vehicleMakes = new ArrayList<VehicleMake>();
	/**
	 * Each of these lists is cleared and refilled whenever its dialog opens, and the adapter built
	 * for that dialog keeps a reference to the same list.
	 */
	ArrayList<VehicleModel> vehicleModels = new ArrayList<VehicleModel>();
	ArrayList<VehicleColor> vehicleColors = new ArrayList<VehicleColor>();

	/**
	 * Both onAttach overloads forward to onAttachToContext, so the context field is set whichever
	 * one the running platform version calls.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO","Inside CarWashMemberClubAddVehicleFragment onAttach(Context)...");
		onAttachToContext(context);
	}
	
	@SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO","Inside CarWashMemberClubAddVehicleFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
	
    /**
     * Only stores the context, so being reached through both overloads in one attach does no harm.
     */
    private void onAttachToContext(Context context){
    	this.context = context; 
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO","Inside CarWashMemberClubAddVehicleFragment onCreate...");
	}

	/**
	 * attachToRoot is false because the fragment framework adds the returned view to the container
	 * itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("INFO","Inside CarWashMemberClubAddVehicleFragment onCreateView...");
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_car_wash_member_club_add_vehicle,
				container, false);
	}
	
	/**
	 * Wires every control and then calls refreshView once, so the rows show their prompts and
	 * Continue starts disabled before any input; the vehicles request is sent first, so it is
	 * already in flight when the user reaches the make row.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO","Inside CarWashMemberClubAddVehicleFragment onViewCreated...");
		
		//Get Reference to Passed Parameters Map
		@SuppressWarnings("unchecked")
		final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		// The same map object is read here, handed back on Back, and filled with the vehicle keys
		// on Continue, so anything the earlier screens put in it travels along.
		final String sPlanName = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_NAME");
		
		//Get Vehicles
		getVehicles();
		
		ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_add_vehicle_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back returns to plan selection with the map as received, because the vehicle
				// keys are only written when Continue is tapped.
				Log.i("INFO","Pressed BACK");
				v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
			    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
			}
		});
		
		TextView planName = (TextView) view.findViewById(R.id.text_car_wash_member_club_add_vehicle_plan_name);
		planName.setText(sPlanName);
		
		vehicleMake = (TextView) view.findViewById(R.id.text_car_wash_member_club_add_vehicle_make);
		vehicleModel = (TextView) view.findViewById(R.id.text_car_wash_member_club_add_vehicle_model);
		vehicleColor = (TextView) view.findViewById(R.id.text_car_wash_member_club_add_vehicle_color);
		vehicleMake.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("INFO","Pressed SELECT MAKE!");
				v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
				// A non-null jsonVehicles means the reply has arrived, so the make list can be
				// built from its keys.
				if (jsonVehicles != null) {
					displayVehicleMakeDialog();
				} else {
					// The flag is cleared before resending, so a second tap while the retry is
					// still pending does not send a third request.
					if (vehiclesRequestFailed) {
						vehiclesRequestFailed = false;
						getVehicles();
					}
					// The prompt is shown both while the first request is pending and right after
					// a retry is started, since in neither case is data available yet.
					final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				    alertDialog.setTitle("Oops!");
				    alertDialog.setMessage("Loading vehicles... please wait a second and try again.");
			        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
			            new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                }
			            });
			       alertDialog.show();
				}
			}
		});
		vehicleModel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("INFO","Pressed SELECT MODEL!");
				v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
				// Models come from the chosen make's array, so with no make chosen there is
				// nothing to list.
				if (selectedMake != null) {
					displayVehicleModelDialog();
				} else {
					final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				    alertDialog.setTitle("Oops!");
				    alertDialog.setMessage("Please select a make before you can select a model.");
			        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
			            new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                }
			            });
			       alertDialog.show();
				}
			}
		});
		vehicleColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("INFO","Pressed SELECT COLOR!");
				v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
				// Colors are a fixed local list, so this dialog needs neither the web reply nor an
				// earlier choice.
				displayVehicleColorDialog();
			}
		});

		licensePlateNumber = (EditText) view.findViewById(R.id.text_car_wash_member_club_add_vehicle_license_plate_number);
		// A missing or empty includeLicensePlateNumberInput style value counts as "N"; only the
		// exact string "Y" turns the plate input on, and this field then also governs refreshView
		// and Continue.
		sIncludeLicensePlateNumberInput = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeLicensePlateNumberInput").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("includeLicensePlateNumberInput");
		int iLicensePlateNumberInputVisibility = sIncludeLicensePlateNumberInput.equals("Y") ? View.VISIBLE : View.GONE;
		licensePlateNumber.setVisibility(iLicensePlateNumberInputVisibility);
		// Each edit of the plate calls refreshView, so Continue is enabled or disabled as the user
		// types.
		licensePlateNumber.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable e) {
					refreshView();
				}
		});
		
		continueButton = (Button) view.findViewById(R.id.button_add_vehicle_continue);
		continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("INFO","Pressed CONTINUE!");
				v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
				
				// Spaces are removed before the plate is passed on, matching the form refreshView
				// validated, so "AB 123" is sent as "AB123"; a hidden input always sends an empty
				// string.
				String sLicensePlateNumber = sIncludeLicensePlateNumberInput.equals("Y") ? licensePlateNumber.getText().toString().replace(" ", "").trim() : "";  
										
				// The selections are non-null here because refreshView enables Continue only when
				// all three are set.
				parametersMap.put("com.valvazo.Autowash.KEY_VEHICLE_MAKE", selectedMake);
				parametersMap.put("com.valvazo.Autowash.KEY_VEHICLE_MODEL", selectedModel);
				parametersMap.put("com.valvazo.Autowash.KEY_VEHICLE_COLOR", selectedColor);
				parametersMap.put("com.valvazo.Autowash.KEY_LICENSE_PLATE_NUMBER", sLicensePlateNumber);
				
				((TabsActivity)getActivity()).displayFragment("CarWashMemberClubAddBillingStripe", "", true, parametersMap);
			}
		});
	
		//Refresh View
		refreshView();
		
	}

	@Override
	public void onStart() {
		Log.i("INFO","Inside CarWashMemberClubAddVehicleFragment onStart...");
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.i("INFO","Inside CarWashMemberClubAddVehicleFragment onStop...");
		super.onStop();
	}

	@Override
	public void onDetach() {
		Log.i("INFO","Inside CarWashMemberClubAddVehicleFragment onDetach...");
		super.onDetach();
		// Context is cleared after the superclass detach, so code that later builds a dialog from
		// it would get a null context.
		this.context = null;
	}
	
	/**
	 * Queues a GET on the shared Volley queue held by AppManager; Volley calls the listeners back
	 * on the main thread, where they set jsonVehicles or vehiclesRequestFailed, and nothing is
	 * redrawn, so the user taps the make row again to see the list.
	 */
	private void getVehicles() {
				
		Log.i("INFO","Get Vehicles...");
					
		//Specify URL of Web Service
		String webServiceUrl = "https://www.autowash-app.example/ws/mobile/getvehicles.php?appid=YOUR_APP_ID";
			
		//Specify Response Listener
		Response.Listener<JSONObject> listenerJson = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				
				Log.i("INFO","Web Service Response (Get Vehicles) [Length " + response.length() + "]:");	
				AppManager.getInstance().printFormattedJsonObject(response);
				
				// The whole reply is kept as-is; the make dialog reads its keys and the model
				// dialog reads the array stored under the chosen make.
				jsonVehicles = response;
				
			}
		};
		
		//Specify Error Listener
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure jsonVehicles stays null, and the next make tap sends the request
				// again while showing the loading prompt.
				Log.i("INFO","Error in Web Service Response (Get Vehicles)... Error Message [" + error.getMessage() + "]");
				vehiclesRequestFailed = true;
			}
		};
			
		//Invoke Web Service To Get Vehicle Makes and Models
		JsonObjectRequest jsonRequest = new JsonObjectRequest(webServiceUrl, null, listenerJson, errorListener);
		// Caching is turned off, so each call fetches the current list from the network and never
		// gets one from Volley's cache.
		jsonRequest.setShouldCache(false);
		AppManager.getInstance().httpRequestQueue.add(jsonRequest);
				
		Log.i("INFO","Invoked Web Service at URL [" + webServiceUrl + "]");
		
	}
	
	/**
	 * Called after every choice and every plate edit, and once at the end of onViewCreated, so the
	 * titles and the Continue state always reflect the current fields; TargetApi covers the
	 * two-argument getDrawable used only from API 21.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void refreshView() {
	
		Log.i("INFO","Refresh View...");
		
		//Update Button Titles
		String sMakeButtonTitle = selectedMake == null ? "Select Make" : selectedMake;
		String sModelButtonTitle = selectedModel == null ? "Select Model" : selectedModel;
		String sColorButtonTitle = selectedColor == null ? "Select Color" : selectedColor;
		
		vehicleMake.setText(sMakeButtonTitle);
		vehicleModel.setText(sModelButtonTitle);
		vehicleColor.setText(sColorButtonTitle);
		
		//Enable (or disable) "Continue" button, based on whether a Vehicle Make, Model, Color, and optionally, License Plate Number have been specified	   
		boolean bContinueEnabled = (selectedMake == null || selectedModel == null || selectedColor == null) ? false : true;
		
		//Factor In License Plate:
		if (sIncludeLicensePlateNumberInput.equals("Y")) {
		
			// trim runs after every space has been removed, so it can only strip other leading or
			// trailing whitespace such as tabs.
			String sLicensePlateNumber = licensePlateNumber.getText().toString().replace(" ", "").trim();
			
			// Example: "AB 12 3" becomes "AB123", 5 characters, all letters or digits, so Continue
			// is enabled once make, model and color are set; "A" is too short, "AB-12" fails the
			// letter-or-digit check, and 16 characters or more are too long.
			bContinueEnabled = (selectedMake == null || selectedModel == null || selectedColor == null || licensePlateNumber.getText() == null  
					|| sLicensePlateNumber.length() < 2 || sLicensePlateNumber.length() > 15 || !isAlphaNumeric(sLicensePlateNumber)) ? false : true;
					
		}
		
		//Set Button Background To Enabled Or Disabled Look
		Drawable buttonBackground;
		// The disabled look is loaded first and is replaced below only when the button is enabled;
		// below API 21 the theme-less getDrawable overload is used, since the one taking a Theme
		// needs API 21.
		if (Build.VERSION.SDK_INT < 21) {
			buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
	    } else {
	    	buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
	    }
		if (bContinueEnabled) {
			if (Build.VERSION.SDK_INT < 21) {
				buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);	
		    } else {
		    	buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
		    }
		}
		
		// The enabled flag and the background are set together, so the button never looks enabled
		// while it ignores taps, or the reverse.
		continueButton.setEnabled(bContinueEnabled);
		continueButton.setBackground(buttonBackground);
		    
	}
	
	/**
	 * matches needs the whole string to match, so only ASCII letters and digits pass and an empty
	 * string fails because of the "+"; accented letters and symbols fail.
	 */
	private boolean isAlphaNumeric(String s) {
		
		return s.matches("[a-zA-Z0-9]+");

	} 
	
	/**
	 * Builds the color rows; because it is an inner class, it reads and writes the fragment's
	 * selectedColor and calls refreshView and vehicleColorDialog directly.
	 */
	public class VehicleColorArrayAdapter extends ArrayAdapter<VehicleColor> {
		
		  private final Context context;
		  private final int resourceId;
		  private final List<VehicleColor> values;
		  
		  public VehicleColorArrayAdapter(Context context, int resourceId, List<VehicleColor> values) {
		    super(context, resourceId, values);
		    this.context = context;
		    this.resourceId = resourceId;
		    this.values = values;
		  }
		  
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			  
			// Each call inflates a new row and does not reuse convertView.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(resourceId, parent, false);
			
			VehicleColor vehicleColor = values.get(position);
			
			final String sColorName = vehicleColor.getColorName();
			TextView colorName = (TextView) rowView.findViewById(R.id.text_vehicle_attribute);
			colorName.setText(sColorName);
			
			ImageView colorSelectedCheckmark = (ImageView) rowView.findViewById(R.id.img_vehicle_attribute_selected);
			// Calling equals on the row's name is null-safe here, so with no color chosen yet
			// every checkmark is hidden.
			int iColorSelectedCheckmarkVisibility = sColorName.equals(selectedColor) ? View.VISIBLE : View.GONE;
			colorSelectedCheckmark.setVisibility(iColorSelectedCheckmarkVisibility);
			
			rowView.setOnClickListener(new View.OnClickListener() {
				 
					@Override
					public void onClick(View v) {
						Log.i("INFO","Selected Color [" + sColorName + "]");
						// The row only works once displayVehicleColorDialog has set
						// vehicleColorDialog, which always happens before the list is shown.
						selectedColor = sColorName;
						refreshView();
						vehicleColorDialog.dismiss();
					}
		 
				});
			
		    return rowView;
		    
		  }
		  
	}	
	
	/**
	 * Same pattern as the color adapter, but it reads and writes selectedModel and dismisses
	 * vehicleModelDialog.
	 */
	public class VehicleModelArrayAdapter extends ArrayAdapter<VehicleModel> {
		  private final Context context;
		  private final int resourceId;
		  private final List<VehicleModel> values;
		  
		  public VehicleModelArrayAdapter(Context context, int resourceId, List<VehicleModel> values) {
		    super(context, resourceId, values);
		    this.context = context;
		    this.resourceId = resourceId;
		    this.values = values;
		  }
		  
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			  
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(resourceId, parent, false);
			
			VehicleModel vehicleModel = values.get(position);
			
			final String sModelName = vehicleModel.getModelName();
			TextView modelName = (TextView) rowView.findViewById(R.id.text_vehicle_attribute);
			modelName.setText(sModelName);
			
			ImageView modelSelectedCheckmark = (ImageView) rowView.findViewById(R.id.img_vehicle_attribute_selected);
			// Only the row whose name equals the current model shows the checkmark; after a make
			// change selectedModel is null, so none does.
			int iModelSelectedCheckmarkVisibility = sModelName.equals(selectedModel) ? View.VISIBLE : View.GONE;
			modelSelectedCheckmark.setVisibility(iModelSelectedCheckmarkVisibility);

			rowView.setOnClickListener(new View.OnClickListener() {
				 
				@Override
				public void onClick(View v) {
					Log.i("INFO","Selected Model [" + sModelName + "]");
					// The model is stored as the plain string from the make's JSON array, and the
					// same string is later put in the map on Continue.
					selectedModel = sModelName;
					refreshView();
					vehicleModelDialog.dismiss();
				}
	 
			});
				
		    return rowView;
		    
		  }
		  
	}	

	/**
	 * Same pattern as the other adapters; its click also clears the model, because models belong
	 * to a make.
	 */
	public class VehicleMakeArrayAdapter extends ArrayAdapter<VehicleMake> {
		  private final Context context;
		  private final int resourceId;
		  private final List<VehicleMake> values;
		  
		  public VehicleMakeArrayAdapter(Context context, int resourceId, List<VehicleMake> values) {
		    super(context, resourceId, values);
		    this.context = context;
		    this.resourceId = resourceId;
		    this.values = values;
		  }
		  
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			  
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(resourceId, parent, false);
		    
		    VehicleMake vehicleMake = values.get(position);	
		    
		    final String sMakeName = vehicleMake.getMakeName();
		    TextView makeName = (TextView) rowView.findViewById(R.id.text_vehicle_attribute);
		    makeName.setText(sMakeName);
		    
			ImageView makeSelectedCheckmark = (ImageView) rowView.findViewById(R.id.img_vehicle_attribute_selected);
			// Reopening the dialog shows a checkmark beside the make chosen earlier.
			int iMakeSelectedCheckmarkVisibility = sMakeName.equals(selectedMake) ? View.VISIBLE : View.GONE;
			makeSelectedCheckmark.setVisibility(iMakeSelectedCheckmarkVisibility);
		    
		    rowView.setOnClickListener(new View.OnClickListener() {
				 
				@Override
				public void onClick(View v) {
					Log.i("INFO","Selected Make [" + sMakeName + "]");
					// Choosing any make, including the one already chosen, sets selectedModel to
					// null, so Continue is disabled until a model is picked again.
					selectedMake = sMakeName;	
					selectedModel = null;
					refreshView();
					vehicleMakeDialog.dismiss();
				}
	 
			});
		    
		    return rowView;
		    
		  }
		  
	}
	
	/**
	 * Must only be called when jsonVehicles is non-null, since it reads the keys right away; the
	 * make row's listener checks this before calling.
	 */
	private void displayVehicleMakeDialog() {
		
		Log.i("INFO","Display Vehicle Make Dialog");	
		getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);
		
		//Display Vehicle Make Dialog
		vehicleMakeDialog = new AlertDialog.Builder(context).create();
		LayoutInflater factory = getActivity().getLayoutInflater();
		View dialogView = factory.inflate(R.layout.dialog_vehicle_make, null);
		vehicleMakeDialog.setView(dialogView);
				
		//Retrieve List View
		ListView listView = (ListView) dialogView.findViewById(R.id.listview_vehicle_makes);
					
		//Clear Existing Vehicle Makes
		vehicleMakes.clear();

		//Add Vehicle Makes 
		Iterator<String> vehicleMakesModels = jsonVehicles.keys();
		// One row per top-level key, in the order the JSONObject iterator returns them; the list
		// was cleared just before, so reopening the dialog does not repeat makes.
		while (vehicleMakesModels.hasNext()) {
			String sMake = vehicleMakesModels.next();
			vehicleMakes.add(new VehicleMake(sMake));
		}
			
		//Create Vehicle Make ArrayAdapter
        VehicleMakeArrayAdapter vehicleMakeArrayAdapter = new VehicleMakeArrayAdapter(context, R.layout.list_row_vehicle_attribute, vehicleMakes);
            
        //Assign ArrayAdapter to ListView
        listView.setAdapter(vehicleMakeArrayAdapter);
        	
		//Update ListView
		vehicleMakeArrayAdapter.notifyDataSetChanged();    
		
	    //Retrieve Cancel Button on Vehicle Make Dialog
	    Button cancelButton = (Button) dialogView.findViewById(R.id.button_vehicle_make_cancel);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				Log.i("INFO","Pressed Cancel");
				v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
				vehicleMakeDialog.dismiss();
			}
		});

		//Show Vehicle Make Dialog
        vehicleMakeDialog.show();	
		
	}
	
	/**
	 * Requires a non-null jsonVehicles and a chosen make; the model row checks the make, and a
	 * make can only be chosen from a dialog built from jsonVehicles.
	 */
	private void displayVehicleModelDialog() {
		
		Log.i("INFO","Display Vehicle Model Dialog");	
		getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);
		
		//Display Vehicle Model Dialog
		vehicleModelDialog = new AlertDialog.Builder(context).create();
		LayoutInflater factory = getActivity().getLayoutInflater();
		View dialogView = factory.inflate(R.layout.dialog_vehicle_model, null);
		vehicleModelDialog.setView(dialogView);
				
		//Retrieve List View
		ListView listView = (ListView) dialogView.findViewById(R.id.listview_vehicle_models);
					
		//Clear Existing Vehicle Models
		vehicleModels.clear();
			
		//Add Vehicle Models For Selected Vehicle Make
		Iterator<String> vehicleMakesModels = jsonVehicles.keys();
		// Walks every key to find the one equal to selectedMake; if no key matches, the list stays
		// empty and the dialog opens with no rows.
		while (vehicleMakesModels.hasNext()) {
			String sMake = vehicleMakesModels.next();
			// Example: if the chosen make's value is a two-element array, the loop below adds two
			// model rows in array order, and optString turns any non-string element into its
			// string form.
			if (sMake.equals(selectedMake)) {
				JSONArray models = jsonVehicles.optJSONArray(sMake);
				for (int modelIndex = 0; modelIndex < models.length(); modelIndex++) {
					String sModel = models.optString(modelIndex);
					vehicleModels.add(new VehicleModel(sModel));
				}
			}
		}
	
		//Create Vehicle Model ArrayAdapter
        VehicleModelArrayAdapter vehicleModelArrayAdapter = new VehicleModelArrayAdapter(context, R.layout.list_row_vehicle_attribute, vehicleModels);
            
        //Assign ArrayAdapter to ListView
        listView.setAdapter(vehicleModelArrayAdapter);
        	
		//Update ListView
		vehicleModelArrayAdapter.notifyDataSetChanged();    
		
	    //Retrieve Cancel Button on Vehicle Model Dialog
	    Button cancelButton = (Button) dialogView.findViewById(R.id.button_vehicle_model_cancel);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				Log.i("INFO","Pressed Cancel");
				v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
				vehicleModelDialog.dismiss();
			}
		});

		//Show Vehicle Model Dialog
        vehicleModelDialog.show();	
		
	}
	
	/**
	 * Works without jsonVehicles or any earlier choice, so the color row can be used at any time,
	 * even before the vehicles reply arrives.
	 */
	private void displayVehicleColorDialog() {
		
		Log.i("INFO","Display Vehicle Color Dialog");	
		getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);
		
		//Display Vehicle Color Dialog
		vehicleColorDialog = new AlertDialog.Builder(context).create();
		LayoutInflater factory = getActivity().getLayoutInflater();
		View dialogView = factory.inflate(R.layout.dialog_vehicle_color, null);
		vehicleColorDialog.setView(dialogView);
				
		//Retrieve List View
		ListView listView = (ListView) dialogView.findViewById(R.id.listview_vehicle_colors);
					
		//Clear Existing Vehicle Colors
		vehicleColors.clear();

		//Add Vehicle Colors
		vehicleColors.add(new VehicleColor("Beige"));
		// Sixteen fixed color names, in alphabetical order, are added each time the dialog opens,
		// after the clear above, so the list never grows.
		vehicleColors.add(new VehicleColor("Black"));
		vehicleColors.add(new VehicleColor("Blue"));
		vehicleColors.add(new VehicleColor("Brown"));
		vehicleColors.add(new VehicleColor("Gold"));
		vehicleColors.add(new VehicleColor("Gray"));
		vehicleColors.add(new VehicleColor("Green"));
		vehicleColors.add(new VehicleColor("Maroon"));
		vehicleColors.add(new VehicleColor("Orange"));
		vehicleColors.add(new VehicleColor("Pink"));
		vehicleColors.add(new VehicleColor("Purple"));
		vehicleColors.add(new VehicleColor("Red"));
		vehicleColors.add(new VehicleColor("Silver"));
		vehicleColors.add(new VehicleColor("Tan"));
		vehicleColors.add(new VehicleColor("White"));
		vehicleColors.add(new VehicleColor("Yellow"));
				
		//Create Vehicle Color ArrayAdapter
        VehicleColorArrayAdapter vehicleColorArrayAdapter = new VehicleColorArrayAdapter(context, R.layout.list_row_vehicle_attribute, vehicleColors);
            
        //Assign ArrayAdapter to ListView
        listView.setAdapter(vehicleColorArrayAdapter);
        	
		//Update ListView
		vehicleColorArrayAdapter.notifyDataSetChanged();    
		
	    //Retrieve Cancel Button on Vehicle Color Dialog
	    Button cancelButton = (Button) dialogView.findViewById(R.id.button_vehicle_color_cancel);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				Log.i("INFO","Pressed Cancel");
				v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
				vehicleColorDialog.dismiss();
			}
		});

		//Show Vehicle Color Dialog
        vehicleColorDialog.show();	
		
	}
	
	//Vehicle Color Object Used To Store A (Selectable) Vehicle Color
	public class VehicleColor {
	  
		/**
		 * Shown as the row text and compared with selectedColor to place the checkmark.
		 */
		private String colorName;
		
		public VehicleColor(String colorName){
		    this.colorName = colorName; 
		}

 		public String getColorName(){
 			return colorName;
 		}
		
	}	
	
	//Vehicle Model Object Used To Store A (Selectable) Vehicle Model
	public class VehicleModel {
	  
		/**
		 * Comes straight from an element of the chosen make's JSON array.
		 */
		private String modelName;
		
		public VehicleModel(String modelName){
		    this.modelName = modelName; 
		}

 		public String getModelName(){
 			return modelName;
 		}
		
	}

	//Vehicle Make Object Used To Store A (Selectable) Vehicle Make
	public class VehicleMake {
	  
		/**
		 * A top-level key of the vehicles reply, stored in selectedMake when its row is tapped.
		 */
		private String makeName;
		
		public VehicleMake(String makeName){
		    this.makeName = makeName; 
		}

 		public String getMakeName(){
 			return makeName;
 		}
		
	}
	
}
