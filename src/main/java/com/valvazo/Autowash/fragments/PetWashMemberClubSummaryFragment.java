/*
 * Shows a signed-in member's pet wash plans and lets them pick one before starting a wash. When
 * the view is created, onViewCreated greets the user from shared preferences, wires the START
 * WASHING button and calls getPetsPlans. getPetsPlans disables the button, shows a loading message
 * and queues a Volley GET for the plan list. The response is stored in jsonPetsPlans, and
 * refreshView turns it into PetPlan objects, rebuilds the list with PetPlanArrayAdapter and
 * enables the button when any plan exists. Tapping a row stores its pet and plan ids in
 * selectedPetId and selectedPlanId and calls refreshView again, which keeps the highlighted row
 * and the button's check-in parameters in step.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PetWashMemberClubSummaryFragment extends Fragment
{
	/**
	 * Set by both onAttach overloads and cleared in onDetach, so a null value tells the network
	 * callback that the fragment is gone. It is also used to build the adapter and the alert
	 * dialog.
	 */
	Context context;

	ExpandableHeightListView listView;
	TextView infoMessage;
	Button startWashingButton;

	/**
	 * Raw array from the last successful response. It stays null until then, and refreshView
	 * produces an empty plan list while it is null.
	 */
	JSONArray jsonPetsPlans = null;
	/**
	 * Rebuilt from jsonPetsPlans on each refreshView call and handed to the adapter, so the
	 * adapter and this field share one list object.
	 */
	ArrayList<PetPlan> petsPlans = new ArrayList<PetPlan>();

	/**
	 * The current choice, set by a row tap or by refreshView when exactly one plan comes back.
	 * Both ids must be non-null for START WASHING to move on to check-in, and the adapter compares
	 * them with each row to draw the highlight and checkmark.
	 */
	String selectedPetId = null;
	String selectedPlanId = null;


	/**
	 * Newer platforms call this overload and older ones call the Activity overload below. Both
	 * funnel into onAttachToContext, so context is set either way.
	 */
	@Override
	public void onAttach( Context context )
	{
		super.onAttach( context );
		Log.i( "INFO", "Inside PetWashMemberClubSummaryFragment onAttach(Context)..." );
		onAttachToContext( context );
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onAttach( Activity context )
	{
		super.onAttach( context );
		Log.i( "INFO", "Inside PetWashMemberClubSummaryFragment onAttach(Activity)..." );
		onAttachToContext( context );
	}

	private void onAttachToContext( Context context )
	{
		this.context = context;
	}

	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Log.i( "INFO", "Inside PetWashMemberClubSummaryFragment onCreate..." );
	}

	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		Log.i( "INFO", "Inside PetWashMemberClubSummaryFragment onCreateView..." );
		return inflater.inflate( R.layout.fragment_pet_wash_member_club_summary, container, false );
	}


	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		Log.i( "INFO", "Inside PetWashMemberClubSummaryFragment onViewCreated..." );

		// Final alias of view. Here it is only used to look up infoMessage.
		final View fragmentView = view;

		SharedPreferences prefs = AppManager.getInstance().getSharedPreferences( "com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
		// Get the user's first name
		String firstName = prefs.getString( "com.valvazo.Autowash.KEY_USER_FIRST_NAME", "" );
		// A missing or empty stored name gives "Welcome!", while a stored first name N gives
		// "Welcome, N!".
		String welcomeMessage = firstName.isEmpty() ? "Welcome!" : "Welcome, " + firstName + "!";

		TextView welcomeText = (TextView)view.findViewById( R.id.text_pet_wash_member_club_summary_welcome );
		welcomeText.setText( welcomeMessage );

		listView = (ExpandableHeightListView)view.findViewById( R.id.listview_pets_plans );

		infoMessage = (TextView)fragmentView.findViewById( R.id.text_pet_wash_member_club_no_plans );

		startWashingButton = (Button)view.findViewById( R.id.button_pet_wash_member_club_start_washing );
		startWashingButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					Log.i( "INFO", "Pressed START WASHING" );
					v.playSoundEffect( SoundEffectConstants.CLICK );

					// The check-in fragment receives both ids as its parameters. If either is
					// missing, the user gets a dialog asking them to pick a plan instead of
					// navigating.
					if (selectedPetId != null && selectedPlanId != null)
					{
						// Packs both ids into the parameter map that displayFragment receives for
						// the check-in fragment.
						HashMap<String,String> parametersMap = new HashMap<String,String>();
						parametersMap.put( "com.valvazo.Autowash.KEY_PET_ID", selectedPetId );
						parametersMap.put( "com.valvazo.Autowash.KEY_SELECTED_PLAN_ID", selectedPlanId );

						((TabsActivity)getActivity()).displayFragment( "PetWashMemberClubCheckIn", "", false, parametersMap );
					}
					else
					{
						AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
						alertDialog.setTitle( "Oops!" );
						alertDialog.setMessage( "Please tap on and select the pet wash plan above that you are using for this visit before proceeding." );
						alertDialog.setButton( AlertDialog.BUTTON_NEUTRAL, "OK",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick( DialogInterface dialog, int which )
								{
									dialog.dismiss();
								}
							}
						);
						alertDialog.show();
					}
				}
			}
		);

		// Called last, after listView, infoMessage and startWashingButton are assigned, because
		// getPetsPlans and the later refreshView touch all three.
		getPetsPlans();
	}

	
	@Override
	public void onStart()
	{
		Log.i( "INFO", "Inside PetWashMemberClubSummaryFragment onStart..." );
		super.onStart();
	}


	@Override
	public void onStop()
	{
		Log.i( "INFO", "Inside PetWashMemberClubSummaryFragment onStop..." );
		super.onStop();
	}

	
	@Override
	public void onDetach()
	{
		Log.i( "INFO", "Inside PetWashMemberClubSummaryFragment onDetach..." );
		super.onDetach();
		// Clearing context lets a late network response see that the fragment is detached and
		// return without touching views.
		context = null;
	}


	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	private void refreshView()
	{
		Log.i( "INFO", "Refresh View" );

		// Clearing first means each call rebuilds the list from scratch, so repeated calls after
		// row taps don't duplicate rows.
		petsPlans.clear();
		if (jsonPetsPlans != null)
		{
			for (int planIndex = 0;  planIndex < jsonPetsPlans.length();  ++planIndex)
			{
				JSONObject jsonPetPlan = null;
				jsonPetPlan = jsonPetsPlans.optJSONObject( planIndex );
				// optString returns an empty string for a missing key, so a plan lacking a field
				// still becomes a PetPlan with that field empty.
				String sPetId = jsonPetPlan.optString( "petId" );
				String sPlanId = jsonPetPlan.optString( "planId" );
				String sPlanName = jsonPetPlan.optString( "planName" );
				String sPlanLimits = jsonPetPlan.optString( "planLimits" );
				String sPlanUsage = jsonPetPlan.optString( "planUsage" );
				String sDiscountPlan = jsonPetPlan.optString( "discountPlan" );

				petsPlans.add( new PetPlan( sPetId, sPlanId, sPlanName, sPlanLimits, sPlanUsage, sDiscountPlan ) );
			}
		}

		// If there is only one plan, preselect it!
		if (petsPlans.size() == 1)
		{
			// With a single plan the user need not tap. With two or more plans, any earlier
			// selection is left as it is.
			PetPlan selectedPetPlan = petsPlans.get( 0 );
			selectedPetId = selectedPetPlan.getPetId();
			selectedPlanId = selectedPetPlan.getPlanId();
		}

		// A fresh adapter is built on every refresh, so each row's highlight is redrawn against
		// the current selected ids.
		PetPlanArrayAdapter petPlanArrayAdapter = new PetPlanArrayAdapter( context, R.layout.list_row_pet_plan, petsPlans );
		listView.setAdapter( petPlanArrayAdapter );
		petPlanArrayAdapter.notifyDataSetChanged();
		listView.setExpanded( true );

		// Only the empty case changes visibility here. In the non-empty case, the list stays as
		// onResponse left it, which is already shown with the message hidden.
		if (petsPlans.isEmpty() == true)
		{
			listView.setVisibility( View.GONE );
			infoMessage.setVisibility( View.VISIBLE );
			infoMessage.setText( "No Plans" );
		}

		// The button starts disabled and turns on whenever at least one plan exists. It does not
		// depend on a selection, because the click handler checks that and shows a dialog.
		boolean startWashingButtonEnabled = false;
		Drawable startWashingButtonBackground;
		// API 21 added the getDrawable overload that takes a theme, and older versions use the
		// single-argument form. TargetApi on the method lets this version-guarded call pass lint.
		if (Build.VERSION.SDK_INT < 21)
			startWashingButtonBackground = AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_disabled );
		else
			startWashingButtonBackground = AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_disabled, null );

		if (petsPlans.isEmpty() == false)
		{
			startWashingButtonEnabled = true;
			if (Build.VERSION.SDK_INT < 21)
				startWashingButtonBackground = AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_enabled );
			else
				startWashingButtonBackground = AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_enabled, null );
		}
		startWashingButton.setEnabled( startWashingButtonEnabled );
		startWashingButton.setBackground( startWashingButtonBackground );
	}


	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	private void getPetsPlans()
	{
		Log.i( "INFO", "Get Pets Plans..." );

		// Temporarily disable the START WASHING button
		Drawable startWashingButtonBackground;
		// Disabled while loading so START WASHING can't be pressed before the plan list and any
		// preselection arrive.
		if (Build.VERSION.SDK_INT < 21)
			startWashingButtonBackground = AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_disabled );
		else
			startWashingButtonBackground = AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_disabled, null );

		startWashingButton.setEnabled( false );
		startWashingButton.setBackground( startWashingButtonBackground );

		listView.setVisibility( View.GONE );
		infoMessage.setVisibility( View.VISIBLE );
		infoMessage.setText( "Loading..." );

		SharedPreferences prefs = AppManager.getInstance().getSharedPreferences( "com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
		String emailAddress = prefs.getString( "com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "" );
		String locationId = prefs.getString( "com.valvazo.Autowash.KEY_LOCATION_ID", "" );

		// Both values are URL-encoded so that characters such as @ or spaces in the email address
		// survive as query parameters.
		String getPetsPlansUrl =
			"https://api.example/ws/mobile/getpetsplans.php?appid=YOUR_APP_ID" +
			"&email=" + encodeParameter( emailAddress ) +
			"&locationid=" + encodeParameter( locationId );

		Response.Listener<JSONArray> responseListener =
			new Response.Listener<JSONArray>()
			{
				@Override
				public void onResponse( JSONArray response )
				{
					Log.i( "INFO", "Web Service Response (Get Pets Plans) = [" + response.toString() + "]" );

					// The response is stored before the detach check, so it is kept even if no
					// view update follows.
					jsonPetsPlans = response;

					// The fragment may have been detached while the request was in flight.
					if (context == null)
						return;

					// Shows the list and hides the loading text before refreshView runs.
					// refreshView only switches them back when the response holds no plans.
					listView.setVisibility( View.VISIBLE );
					infoMessage.setVisibility( View.GONE );

					refreshView();
				}
			};

		Response.ErrorListener errorListener =
			new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse( VolleyError error )
				{
					// Failures are only logged, so the button stays disabled and the loading text
					// stays on screen.
					Log.i( "INFO", "Error in Web Service Response (Get Pets Plans)... Error Message [" + error.getMessage() + "]" );
				}
			};

		JsonArrayRequest httpRequest =
			new JsonArrayRequest
			(
				Request.Method.GET,
				getPetsPlansUrl,
				null,
				responseListener,
				errorListener
			);
		// With caching off, each call goes to the server rather than returning a stored reply.
		httpRequest.setShouldCache( false );
		AppManager.getInstance().httpRequestQueue.add( httpRequest );
		Log.i( "INFO", "Invoked Web Service at URL [" + getPetsPlansUrl + "]" );
	}


	// URL-encode a query parameter value
	private static String encodeParameter( String value )
	{
		try
		{
			// UTF-8 is a charset every Java platform must support, so the catch branch that
			// returns the raw value is not expected to run.
			return URLEncoder.encode( value, "UTF-8" );
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}


	/**
	 * Turns each PetPlan into a row, marks the one matching the fragment's selected ids and routes
	 * taps back into the fragment. Because it is an inner class, it reads and writes selectedPetId
	 * and selectedPlanId directly and calls refreshView.
	 */
	public class PetPlanArrayAdapter extends ArrayAdapter<PetPlan>
	{
		private final Context context;
		private final int resourceId;
		private final List<PetPlan> values;

		public PetPlanArrayAdapter( Context context, int resourceId, List<PetPlan> values )
		{
			super( context, resourceId, values );
			this.context = context;
			this.resourceId = resourceId;
			this.values = values;
		}

		@TargetApi( Build.VERSION_CODES.LOLLIPOP )
		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			// A new row is inflated for every position. Passing parent with attachToRoot false
			// gives the row the list's layout params without adding it to the parent.
			View rowView = inflater.inflate( resourceId, parent, false );
			PetPlan petPlan = values.get( position );
			final String sPetId = petPlan.getPetId();
			final String sPlanId = petPlan.getPlanId();
			final String sPlanName = petPlan.getPlanName();
			final String sPlanLimits = petPlan.getPlanLimits();
			final String sPlanUsage = petPlan.getPlanUsage();

			// Set the background of the row
			Drawable rowBackground;
			if (Build.VERSION.SDK_INT < 21)
				rowBackground = getContext().getResources().getDrawable( R.drawable.background_view_vehicle_plan );
			else
				rowBackground = getContext().getResources().getDrawable( R.drawable.background_view_vehicle_plan, null );
			// Rows are matched on both pet id and plan id, so only the selected plan's row is drawn
			// as selected.
			if (selectedPetId != null && selectedPetId.equals( sPetId ) && sPlanId.equals( selectedPlanId ))
			{
				if (Build.VERSION.SDK_INT < 21)
					rowBackground = getContext().getResources().getDrawable( R.drawable.background_view_vehicle_plan_selected );
				else
					rowBackground = getContext().getResources().getDrawable( R.drawable.background_view_vehicle_plan_selected, null );
			}
			rowView.setBackground( rowBackground );

			// Set the appropriate image indicator as to whether this plan is selected or not
			ImageView selectedCheckmark = (ImageView)rowView.findViewById( R.id.image_selected_checkmark );
			// Uses the same three-part test as the background, so the checkmark and the highlight
			// agree. sPlanId.equals returns false when selectedPlanId is null.
			selectedCheckmark.setVisibility( (selectedPetId != null && selectedPetId.equals( sPetId ) && sPlanId.equals( selectedPlanId )) ? View.VISIBLE : View.GONE );

			TextView planName = (TextView)rowView.findViewById( R.id.text_membership_plan );
			planName.setText( sPlanName );

			TextView planLimits = (TextView)rowView.findViewById( R.id.text_membership_plan_limits );
			planLimits.setText( sPlanLimits );

			TextView planUsage = (TextView)rowView.findViewById( R.id.text_membership_plan_usage );
			planUsage.setText( sPlanUsage );

			TextView changePlanButton = (TextView)rowView.findViewById( R.id.text_membership_change_plan );
			changePlanButton.setOnClickListener
			(
				new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{
						Log.i( "INFO", "Pressed CHANGE PLAN" );
						v.playSoundEffect( SoundEffectConstants.CLICK );

						// Passes this row's ids rather than the current selection, so Change Plan
						// applies to the row tapped even when another row is selected.
						HashMap<String,String> parametersMap = new HashMap<String,String>();
						parametersMap.put( "com.valvazo.Autowash.KEY_PET_ID", sPetId );
						parametersMap.put( "com.valvazo.Autowash.KEY_SELECTED_PLAN_ID", sPlanId );

						((TabsActivity)getActivity()).displayFragment( "PetWashMemberClubUpdatePlan", "", true, parametersMap );
					}
				}
			);

			rowView.setOnClickListener
			(
				new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{
						Log.i( "INFO", "Selected Pet ID [" + sPetId + "], Plan ID [" + sPlanId + "]" );

						// Set the selected pet and plan
						selectedPetId = sPetId;
						selectedPlanId = sPlanId;

						// refreshView rebuilds the adapter, so the highlight and checkmark move to
						// this row at once.
						refreshView();
					}
				}
			);

			return rowView;
		}
	}


	/**
	 * Holds one plan entry as parsed in refreshView. Every field is a string taken straight from
	 * the JSON, so limits and usage are shown exactly as the server sent them.
	 */
	public class PetPlan
	{
		private String petId;
		private String planId;
		private String planName;
		private String planLimits;
		private String planUsage;
		private String discountPlan;

		public PetPlan( String sPetId, String sPlanId, String sPlanName, String sPlanLimits, String sPlanUsage, String sDiscountPlan )
		{
			this.petId = sPetId;
			this.planId = sPlanId;
			this.planName = sPlanName;
			this.planLimits = sPlanLimits;
			this.planUsage = sPlanUsage;
			this.discountPlan = sDiscountPlan;
		}

		public String getPetId() { return this.petId; }
		public String getPlanId() { return this.planId; }
		public String getPlanName() { return this.planName; }
		public String getPlanLimits() { return this.planLimits; }
		public String getPlanUsage() { return this.planUsage; }
		public String getDiscountPlan() { return this.discountPlan; }
	}
}
