/*
 * Lists the membership plans that a web service returns for the vehicle passed in the fragment
 * arguments, lets the user tap one, and hands the choice to a billing screen. onViewCreated fills
 * the vehicle label and calls getCarWashMemberPlans, whose Volley success listener stores the
 * array and calls loadMembershipPlans; that builds MembershipPlan objects, installs the adapter
 * and calls refreshMembershipPlans. A row tap sets the shared selectedPlan fields and calls
 * refreshMembershipPlans again, which redraws the rows and enables Continue only for a plan other
 * than the current one. Every step reads the same HashMap stored under "BUNDLE_PARAMETERS_MAP" in
 * the arguments.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubUpdatePlanFragment extends Fragment {

    /* Context*/
    Context context;

    /**
     * Reused for every load: loadMembershipPlans clears and refills it, and the adapter is built
     * over this same list, not over a copy made here.
     */
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<MembershipPlan>();

    TextView infoMessage;
    /**
     * Set only by the success listener, just before loadMembershipPlans reads it, so that method
     * must not run before a response arrives.
     */
    JSONArray jsonCarWashMembershipPlans;
    ListView listView;
    MembershipPlanArrayAdapter membershipPlanArrayAdapter;
    Button continueButton;

    /**
     * These three are set together by a row tap. While selectedPlanId is null no new choice
     * exists, so rows highlight the current plan from the arguments and Continue stays disabled.
     */
    String selectedPlanId = null;
    String selectedPlanName = null;
    String selectedPlanMonthlyPrice = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Context)...");
        onAttachToContext( context );
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Activity)...");
        onAttachToContext( context );
    }

    /**
     * Both onAttach overloads funnel here so the stored context is set whichever one the platform
     * calls.
     */
    private void onAttachToContext( Context context ) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_update_plan, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onViewCreated...");

        Bundle bundleParameters = getArguments();
        // Precondition: the arguments must hold a HashMap of strings under this key; every later
        // handler re-reads it the same way.
        HashMap<String,String> parametersMap = (HashMap<String,String>)bundleParameters.getSerializable("BUNDLE_PARAMETERS_MAP");

        String sVehicleMake = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_MAKE");
        String sVehicleModel = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_MODEL");
        String sVehicleColor = parametersMap.get("com.valvazo.Autowash.KEY_VEHICLE_COLOR");
        String sLicensePlateNumber = parametersMap.get("com.valvazo.Autowash.KEY_LICENSE_PLATE_NUMBER");

        ImageView backButton = (ImageView)v.findViewById(R.id.img_car_wash_member_club_update_plan_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed BACK");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                ( (TabsActivity)getActivity() ).displayFragment( "CarWashMemberClubSummary", "", false, null );
            }
        });

        TextView vehicleDescription = (TextView)v.findViewById(R.id.text_car_wash_member_club_vehicle_description);
        String sVehicleDescription;
        // The plate is added in parentheses only when present, e.g. make Honda, model Civic,
        // colour Blue, plate ABC123 gives "Honda Civic Blue (ABC123)". The plate value must not be
        // null, because isEmpty is called on it.
        if( sLicensePlateNumber.isEmpty() ) {
            sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
        }
        else {
            sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")";
        }
        vehicleDescription.setText(sVehicleDescription);

        // infoMessage and listView must be bound before getCarWashMemberPlans runs, because that
        // method changes their visibility and text straight away.
        infoMessage = (TextView)v.findViewById(R.id.text_car_wash_member_club_info_message);

        listView = (ListView)v.findViewById(R.id.listview_membership_plans);

        // Get Car Wash Member Plans...
        getCarWashMemberPlans();

        // Bound after the request is queued, but Volley delivers its listeners later on the main
        // thread, so refreshMembershipPlans only uses continueButton after this assignment.
        continueButton = (Button)v.findViewById(R.id.button_update_plan_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed CONTINUE!");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Store Selected Plan Id...
                Bundle bundleParameters = getArguments();
                HashMap<String,String> parametersMap = (HashMap<String,String>)bundleParameters.getSerializable("BUNDLE_PARAMETERS_MAP");

                // The three values come from the row tapped last; Continue is enabled by
                // refreshMembershipPlans only once selectedPlanId is non-null.
                parametersMap.put( "com.valvazo.Autowash.KEY_UPDATED_PLAN_ID", selectedPlanId );
                parametersMap.put( "com.valvazo.Autowash.KEY_UPDATED_PLAN_NAME", selectedPlanName );
                parametersMap.put( "com.valvazo.Autowash.KEY_UPDATED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice );

                ( (TabsActivity)getActivity() ).displayFragment( "CarWashMemberClubUpdateBillingStripe", "", true, parametersMap );
            }
        });

        // Determine if the Cancel Membership should be displayed...
        String sEnableCancelMembership = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableCancelMembership");
        // optString yields an empty string for a missing key, so a missing or empty flag is
        // treated as "N".
        if( sEnableCancelMembership == null || sEnableCancelMembership.isEmpty() ) {
            sEnableCancelMembership = "N";
        }
        // Only the exact text "Y" shows the button; "y", "N" or anything else hides it without
        // keeping its space.
        int cancelPlanVisibility = sEnableCancelMembership.equals("Y") ? View.VISIBLE : View.GONE;

        Button cancelPlanButton = (Button)v.findViewById(R.id.button_cancel_plan);
        cancelPlanButton.setVisibility( cancelPlanVisibility );
        cancelPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed CANCEL PLAN!");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The cancel screen receives the argument map as it is, with no selected plan
                // added.
                Bundle bundleParameters = getArguments();
                HashMap<String,String> parametersMap = (HashMap<String,String>)bundleParameters.getSerializable("BUNDLE_PARAMETERS_MAP");

                ( (TabsActivity)getActivity() ).displayFragment( "CarWashMemberClubCancelPlan", "", true, parametersMap );
            }
        });

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onDetach...");

        // Clearing the context lets the response listener see that the fragment has gone and drop
        // a late response.
        super.onDetach();

        /* Release reference to context */
        context = null;
    }

    /**
     * Rebuilds the plan list from the stored JSON array, re-binds the ListView while keeping its
     * scroll position, and finishes by refreshing the selection state.
     */
    private void loadMembershipPlans() {

        Log.i("INFO", "Load Membership Plans...");

        // Clearing first keeps repeated loads from duplicating rows.
        membershipPlans.clear();

        for( int planIndex = 0; planIndex < jsonCarWashMembershipPlans.length(); planIndex++ ) {

            JSONObject jsonCarWashMembershipPlan =  jsonCarWashMembershipPlans.optJSONObject(planIndex);

            // optString returns "" for a missing field, and for a JSON null it returns the text
            // "null", which is why getView tests for both.
            String sPlanId = jsonCarWashMembershipPlan.optString("planId");
            String sPlanName= jsonCarWashMembershipPlan.optString("planName");
            String sPlanMonthlyPrice= jsonCarWashMembershipPlan.optString("planMonthlyPrice");
            String sPlanDescription = jsonCarWashMembershipPlan.optString("planDescription");
            String sGradientTopColor = jsonCarWashMembershipPlan.optString("gradientTopColor");
            String sGradientBottomColor = jsonCarWashMembershipPlan.optString("gradientBottomColor");
            String sTextColor = jsonCarWashMembershipPlan.optString("textColor");

            // Load Member Plan...
            membershipPlans.add(new MembershipPlan( sPlanId, sPlanName, sPlanMonthlyPrice, sPlanDescription, sGradientTopColor, sGradientBottomColor, sTextColor ) );
        }

        // Retain ListView scroll position...
        int indexFirstVisibleListItem = listView.getFirstVisiblePosition();
        View viewListViewTopItem = listView.getChildAt(0);
        // The offset is the top child's position inside the padding, e.g. child top 20 with top
        // padding 8 gives 12; with no children yet it is 0.
        int topItemOffset = ( viewListViewTopItem == null ) ? 0 : viewListViewTopItem.getTop() - listView.getPaddingTop();

        // Set the ListView Adapter...
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter( context, R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);
        // A new adapter is made on each load over the same plan list.
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Restores the saved first row and pixel offset so a reload does not jump back to the top.
        listView.setSelectionFromTop( indexFirstVisibleListItem, topItemOffset );

        // The success listener has already shown the list, so an empty array hides it again and
        // shows the message instead.
        if( membershipPlans.isEmpty() ) {

            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }

        // Runs after the adapter is set, since refreshMembershipPlans calls notifyDataSetChanged
        // on it.
        refreshMembershipPlans();
    }

    /**
     * The annotation only silences the lint check; at run time the SDK_INT tests pick the
     * one-argument getDrawable below Lollipop and the themed two-argument form from Lollipop on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void refreshMembershipPlans() {

        Log.i("INFO", "Refresh Membership Plans...");

        // Rebuilding the rows makes the border follow the new selectedPlanId.
        membershipPlanArrayAdapter.notifyDataSetChanged();

        Bundle bundleParameters = getArguments();
        HashMap<String,String> parametersMap = (HashMap<String,String>)bundleParameters.getSerializable("BUNDLE_PARAMETERS_MAP");

        String sCurrentPlanId = parametersMap.get( "com.valvazo.Autowash.KEY_SELECTED_PLAN_ID" );

        boolean continueEnabled = false;
        // Enabled only when a row has been tapped and it is not the current plan, e.g. current
        // plan "3": tapping "3" leaves Continue disabled, tapping "5" enables it.
        if( selectedPlanId != null && !selectedPlanId.equals( sCurrentPlanId ) ) {
            continueEnabled = true;
        }

        // The disabled background is loaded first and replaced only when Continue is enabled, so
        // the look matches the enabled state.
        Drawable continueButtonBackground;
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_disabled );
        }
        else {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_disabled, null );
        }

        if( continueEnabled ) {

            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_enabled );
            }
            else {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_enabled, null );
            }
        }

        continueButton.setEnabled(continueEnabled);
        continueButton.setBackground( continueButtonBackground );
    }

    /**
     * Shows the loading state, builds the plan query from the stored location, email and discount
     * argument, and queues one GET; the listeners finish the work asynchronously.
     */
    private void getCarWashMemberPlans() {

        Log.i("INFO", "Get Car Wash Membership Plans...");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Retrieve Location Id and Email Address...
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences give empty strings, which still go into the URL as empty parameters.
        String locationId = prefs.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = prefs.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        Bundle bundleParameters = getArguments();
        HashMap<String,String> parametersMap = (HashMap<String,String>)bundleParameters.getSerializable("BUNDLE_PARAMETERS_MAP");

        // If the key is absent this is null and the concatenation puts the text null into the URL.
        String sDiscountedPlans = parametersMap.get( "com.valvazo.Autowash.KEY_DISCOUNTED_PLANS" );

        // Only the email is percent-encoded; the location id and discount value are inserted as
        // they are.
        String myURL = "https://api.carwash.example/ws/mobile/getcarwashmemberplans.php?appid=YOUR_APP_ID&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&discount=" + sDiscountedPlans;

        // Handle the JSON array response...
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray responseArray) {

                Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + responseArray.toString() + "]");

                // The fragment may have been detached or lost its view while the request was pending.
                if( context == null || getView() == null ) {
                    // Returning here leaves the loading message in place and does not store the
                    // response.
                    return;
                }

                // Store the Response JSON Array...
                jsonCarWashMembershipPlans = responseArray;

                // Shown before loading; loadMembershipPlans hides the list again if the array is
                // empty.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                // Load and Display Membership Plans...
                loadMembershipPlans();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");

                // Only the text changes; the list stays hidden and the message stays visible from
                // the loading state.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        // JsonArrayRequest expects the body to be a top-level JSON array; any other body reaches
        // the error listener.
        JsonArrayRequest objectRequest = new JsonArrayRequest(Request.Method.GET, myURL, null, responseListener, errorListener);

        // With caching off each call goes to the network instead of returning a stored reply.
        objectRequest.setShouldCache( false );

        // Add the JsonArrayRequest to the request queue...
        AppManager.getInstance().httpRequestQueue.add(objectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + myURL + "]");
    }

    /**
     * An inner class, so each row reads the fragment's selection fields and arguments and a tap
     * writes back into them.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {

        private final Context context;
        private final int resourceId;
        private final List<MembershipPlan> values;

        public MembershipPlanArrayAdapter(Context context, int resourceId,
                                List<MembershipPlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Builds a fresh row for every position, choosing its text colour, price text, border and
         * background from the plan and the app styles.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            // Retrieve the Car Wash Membership Plan...
            MembershipPlan membershipPlan = values.get(position);

            final String sPlanId = membershipPlan.getPlanId();
            final String sPlanName = membershipPlan.getPlanName();
            final String sPlanMonthlyPrice = membershipPlan.getPlanMonthlyPrice();
            String sPlanDescription = membershipPlan.getPlanDescription();
            String sGradientTopColor = membershipPlan.getGradientTopColor();
            String sGradientBottomColor = membershipPlan.getGradientBottomColor();
            String sTextColor = membershipPlan.getTextColor();

            Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + sPlanId + "], Plan Name [" + sPlanName + "]");

            // Text is white unless the plan colour contains "rgb", in which case getColorWithRGB
            // parses it; a value such as "#FFFFFF" leaves it white.
            int textColor = Color.rgb( 255, 255, 255 );
            if( sTextColor != null && !"null".equals(sTextColor) && !sTextColor.isEmpty() ) {
                if( sTextColor.indexOf("rgb") >= 0 ) {
                    textColor = AppManager.getInstance().getColorWithRGB( sTextColor );
                }
            }

            TextView title = (TextView)rowView.findViewById(R.id.text_car_wash_program_name);
            title.setText(sPlanName);
            title.setTextColor( textColor );

            String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

            TextView price = (TextView)rowView.findViewById(R.id.text_car_wash_member_price);
            // Removes ".00" so whole prices read shorter, e.g. "19.00" with "$" shows "$19" while
            // "19.50" shows "$19.50".
            price.setText( sCurrencySymbol + sPlanMonthlyPrice.replace(".00", "") );
            price.setTextColor(textColor);

            TextView perMonth = (TextView)rowView.findViewById(R.id.text_car_wash_member_per_month);
            perMonth.setTextColor(textColor);

            TextView description = (TextView)rowView.findViewById(R.id.text_car_wash_program_description);
            description.setText(sPlanDescription);
            description.setTextColor( textColor );

            Bundle bundleParameters = getArguments();
            HashMap<String,String> parametersMap = (HashMap<String,String>)bundleParameters.getSerializable("BUNDLE_PARAMETERS_MAP");

            String sCurrentPlanId = parametersMap.get( "com.valvazo.Autowash.KEY_SELECTED_PLAN_ID" );

            boolean displayBorder = false;
            // With no tap yet the current plan gets the border; after a tap only the tapped plan
            // does. The current plan id must be non-null while selectedPlanId is null.
            if( ( selectedPlanId == null ) && ( sCurrentPlanId.equals( sPlanId ) ) ) {
                displayBorder = true;
            }
            else if( ( selectedPlanId != null ) && ( sPlanId.equals( selectedPlanId ) ) ) {
                displayBorder = true;
            }

            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            boolean gradientTopColorExists = false;
            boolean gradientBottomColorExists = false;

            // A gradient is used only when both plan colours are present and contain "rgb"; one
            // missing colour drops to the style colour.
            if( sGradientTopColor != null && !"null".equals(sGradientTopColor) && !sGradientTopColor.isEmpty() ) {
                if( sGradientTopColor.indexOf("rgb") >= 0 ) {
                    gradientTopColorExists = true;
                }
            }

            if( sGradientBottomColor != null && !"null".equals(sGradientBottomColor) && !sGradientBottomColor.isEmpty() ) {
                if( sGradientBottomColor.indexOf("rgb") >= 0 ) {
                    gradientBottomColorExists = true;
                }
            }

            int[] colorList;

            Drawable rowBackground = null;

            // Three choices in order: plan gradient, then the solid style colour, then the
            // drawable resource. Only the gradient branch draws the selection border.
            if( gradientTopColorExists && gradientBottomColorExists ) {

                int gradientTopColor = AppManager.getInstance().getColorWithRGB(sGradientTopColor);
                int gradientBottomColor = AppManager.getInstance().getColorWithRGB(sGradientBottomColor);

                colorList = new int[] { gradientTopColor, gradientBottomColor };

                GradientDrawable backgroundDrawable = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, colorList );

                // 8 dp is converted to pixels so the corner rounding looks the same on every
                // screen density.
                int rowCornerRadiusValue = AppManager.getInstance().getPixelValueFromDpValue( 8 );

                backgroundDrawable.setCornerRadius(rowCornerRadiusValue);

                backgroundDrawable.setShape( GradientDrawable.RECTANGLE );

                if( displayBorder ) {
                    // A 5 dp black stroke marks the highlighted plan.
                    int rowBorderWidthValue = AppManager.getInstance().getPixelValueFromDpValue( 5 );
                    backgroundDrawable.setStroke( rowBorderWidthValue, Color.rgb( 0, 0, 0 ) );
                }

                rowBackground = backgroundDrawable;
            }
            else if( !sCarWashMembershipButtonColor.isEmpty() ) {
                // A style colour without "rgb" leaves rowBackground null, so the resource drawable
                // below is used.
                if( sCarWashMembershipButtonColor.indexOf("rgb") >= 0 ) {

                    int buttonColor = AppManager.getInstance().getColorWithRGB( sCarWashMembershipButtonColor );

                    GradientDrawable backgroundDrawable = new GradientDrawable();

                    int rowCornerRadiusValue = AppManager.getInstance().getPixelValueFromDpValue( 8 );

                    backgroundDrawable.setCornerRadius(rowCornerRadiusValue);

                    backgroundDrawable.setShape( GradientDrawable.RECTANGLE );

                    backgroundDrawable.setColor( buttonColor );

                    rowBackground = backgroundDrawable;
                }
            }

            if( rowBackground == null ) {
                // getContext here resolves to the adapter's own context; the resource is the
                // fallback when neither colour path produced a drawable.
                rowBackground = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            rowView.setBackground(rowBackground);

            // Handle the Click Event for this ListView item...
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");

                    // The final locals captured from this row become the fragment-wide selection,
                    // and the refresh then redraws all rows and updates Continue.
                    selectedPlanId = sPlanId;
                    selectedPlanName = sPlanName;
                    selectedPlanMonthlyPrice = sPlanMonthlyPrice;

                    refreshMembershipPlans();
                }
            });

            return rowView;
        }
    }

    /**
     * Holds one plan's fields as the strings read from JSON; prices and colours stay unparsed
     * until getView uses them.
     */
    public class MembershipPlan {

        private String planId;
        private String planName;
        private String planMonthlyPrice;
        private String planDescription;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String textColor;

        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription, String gradientTopColor, String gradientBottomColor, String textColor ) {

            this.planId = planId;
            this.planName = planName;
            this.planMonthlyPrice = planMonthlyPrice;
            this.planDescription = planDescription;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.textColor = textColor;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanName() {
            return planName;
        }

        public String getPlanMonthlyPrice () { return planMonthlyPrice; }

        public String getPlanDescription() {
            return planDescription;
        }

        public String getGradientTopColor() {
            return gradientTopColor;
        }

        public String getGradientBottomColor() {
            return gradientBottomColor;
        }

        public String getTextColor() {
            return textColor;
        }
    }

}
