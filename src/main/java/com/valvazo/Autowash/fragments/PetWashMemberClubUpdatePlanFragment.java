/*
 * Fetches the pet wash membership plans from a web service, shows them as expandable rows, and
 * passes the plan the user picks on to the billing screen. onViewCreated wires the back and
 * continue buttons and starts a Volley GET. Its response listener stores the JSON array and calls
 * loadMembershipPlans, which builds MembershipPlan objects, rebinds the adapter and then calls
 * refreshMembershipPlans to set the continue button. A row click writes into the three
 * selectedPlan fields that the continue handler reads, toggles that row's detail section and
 * refreshes again. The argument map under "BUNDLE_PARAMETERS_MAP" carries the member's current
 * plan ID in and the chosen plan out.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class PetWashMemberClubUpdatePlanFragment extends Fragment
{
    /**
     * Set by the attach overloads and cleared in onDetach. The response listener treats null as
     * "no longer attached" and drops the result.
     */
    Context                            context;

    ListView                           listView;
    TextView                           infoMessage;
    /**
     * Backing list that is handed to each new adapter. It is cleared and refilled on every load,
     * so the adapter always reads the same list instance.
     */
    ArrayList<MembershipPlan>          membershipPlans            = new ArrayList<MembershipPlan>();
    MembershipPlanArrayAdapter         membershipPlanArrayAdapter;
    Button                             continueButton;

    /**
     * Last array returned by the plans web service. Only loadMembershipPlans reads it, so it must
     * be assigned before that call.
     */
    JSONArray                          jsonPetWashMembershipPlans;

    /**
     * Selection state shared by the row click handler, getView, refreshMembershipPlans and the
     * continue handler. It stays null until a row is tapped.
     */
    String                             selectedPlanId             = null;
    String                             selectedPlanName           = null;
    String                             selectedPlanMonthlyPrice   = null;




    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubUpdatePlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }




    /**
     * Both overloads only record the same context, so context ends up set whichever overload the
     * platform invokes, or if it invokes both.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubUpdatePlanFragment onAttach(Activity)...");
        onAttachToContext(context);
    }




    private void onAttachToContext(Context context)
    {
        this.context = context;
    }




    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubUpdatePlanFragment onCreate...");
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside PetWashMemberClubUpdatePlanFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_update_plan, container, false);
    }




    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside PetWashMemberClubUpdatePlanFragment onViewCreated...");

        ImageView backButton = (ImageView)view.findViewById(R.id.img_pet_wash_member_club_update_plan_back_button);
        // Back shows the summary fragment with no parameter map, so a plan picked here is not
        // carried back.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);

            }
        });

        infoMessage   = (TextView)view.findViewById(R.id.text_pet_wash_member_club_info_message);

        listView      = (ListView)view.findViewById(R.id.listview_membership_plans);
        // listView and infoMessage must be found before this call because it toggles both.
        // continueButton is found only afterwards, which works because Volley posts the response
        // to the main thread after this method returns.
        getPetWashMemberPlans();

        continueButton = (Button)view.findViewById(R.id.button_update_plan_continue);
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed CONTINUE!");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The continue button is enabled only when selectedPlanId is non-null and differs
                // from the current plan. So the three values added here come from a tapped row,
                // and the selected-plan key now holds the new choice instead of the member's
                // current plan ID.
                HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP"); // get arguments map loaded into this fragment by the calling parent...
                parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID", selectedPlanId); // save the ID of the selected plan...
                parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PLAN_NAME", selectedPlanName); // save the name of the selected plan...
                parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice); // save the monthly price of the selected plan...

                ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubUpdateBillingStripe", "", true, parametersMap);
            }
        });

    }




    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside PetWashMemberClubUpdatePlanFragment onStart...");
        super.onStart();
    }




    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside PetWashMemberClubUpdatePlanFragment onStop...");
        super.onStop();
    }




    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside PetWashMemberClubUpdatePlanFragment onDetach...");
        super.onDetach();
        this.context = null;
    }




    /**
     * LOAD MEMBERSHIP PLANS
     */
    private void loadMembershipPlans()
    {
        Log.i("INFO", "Load Membership Plans...");
        // Clearing first means a repeated response replaces the plans rather than appending
        // duplicates.
        membershipPlans.clear();
        String sPlanId             = null;
        String sPlanName           = null;
        String sPlanMonthlyPrice   = null;
        String sPlanDescription    = null;
        for(int planIndex = 0; planIndex < jsonPetWashMembershipPlans.length(); planIndex++)
        {
            JSONObject jsonPetWashMembershipPlan = jsonPetWashMembershipPlans.optJSONObject(planIndex);
            // optString yields an empty string for a missing key, so a plan without, say, a
            // description still gets a row.
            sPlanId             = jsonPetWashMembershipPlan.optString("planId");
            sPlanName           = jsonPetWashMembershipPlan.optString("planName");
            sPlanMonthlyPrice   = jsonPetWashMembershipPlan.optString("planMonthlyPrice");
            sPlanDescription    = jsonPetWashMembershipPlan.optString("planDescription");
            membershipPlans.add(new MembershipPlan(sPlanId, sPlanName, sPlanMonthlyPrice, sPlanDescription));
        }

        // Save current position of the ListView...
        int indexFirstVisibleListItem     = listView.getFirstVisiblePosition();
        // If the list was scrolled so its top row sits at getTop() = -25 with no top padding, the
        // offset becomes -25. setSelectionFromTop then puts that row back exactly 25 pixels above
        // the top edge. An empty list has no child 0, so the offset is 0.
        View viewListViewTopItem = listView.getChildAt(0);
        int listViewTopOffset = 0;
        if(viewListViewTopItem == null) {
            listViewTopOffset = 0;
        } else {
            listViewTopOffset = viewListViewTopItem.getTop() - listView.getPaddingTop();
        }

        // Refresh Plan ListView...
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context, R.layout.list_row_car_wash_membership_plan, membershipPlans);
        // setAdapter resets the scroll position, which is why the index and offset saved above are
        // reapplied right after.
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();
        listView.setSelectionFromTop(indexFirstVisibleListItem, listViewTopOffset); // Set the ListView back to its previous position...

        // On an empty response the list is hidden again and a message is shown. The refresh below
        // still runs so the continue button state is recomputed.
        if(membershipPlans.isEmpty())
        {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }
        refreshMembershipPlans();
    }




    /**
     * REFRESH MEMBERSHIP PLANS
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void refreshMembershipPlans()
    {
        Log.i("INFO", "Refresh Membership Plans...");

        membershipPlanArrayAdapter.notifyDataSetChanged(); // redraws the rows to reflect the selection and detail section state

        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP"); // retrieve the maps of  parameters...

        // Reading the current plan from the arguments lets the check below tell the member's
        // existing plan from a new choice.
        String sCurrentPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");

        boolean continueEnabled = false;
        // Suppose the current plan is "P2". Tapping P2 keeps continue disabled, while tapping P1
        // enables it. If no current plan ID is stored, any tapped plan enables it.
        if(selectedPlanId != null && !selectedPlanId.equals(sCurrentPlanId))
        {
            continueEnabled = true;
        }

        Drawable continueButtonBackground;
        // Resources.getDrawable(int, Theme) exists only from API 21, so older levels use the
        // one-argument form. The disabled drawable is loaded first and is replaced only when
        // continue is enabled.
        if(Build.VERSION.SDK_INT < 21)
        {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else
        {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        if(continueEnabled)
        {
            if(Build.VERSION.SDK_INT < 21)
            {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else
            {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        // The enabled flag and the background are set together so the button's look always matches
        // whether it responds to taps.
        continueButton.setEnabled(continueEnabled);
        continueButton.setBackground(continueButtonBackground);

    }




    /**
     * GET PET WASH MEMBERSHIP PLANS (Invoke Web Service)
     */
    private void getPetWashMemberPlans()
    {
        Log.i("INFO", "Get Pet Wash Membership Plans...");

        // The list stays hidden behind "Loading..." until the response listener swaps the
        // visibility of the two views.
        listView.setVisibility(View.GONE);

        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Location ID and login email fall back to empty strings if they were never stored.
        // Uri.encode escapes characters such as '@' and '+' in the email so the query string stays
        // valid.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", ""); // login email address...

        // HTTP Request Parameters...
        String webServiceUrl = "https://www.autowash-service.example/ws/mobile/getcarwashmemberplans.php";
        String sRequestParameters = "";
        sRequestParameters += "?appid=YOUR_APP_ID";
        sRequestParameters += "&locationid=" + Uri.encode(locationId);
        sRequestParameters += "&email=" + Uri.encode(emailAddress);
        sRequestParameters += "&discount=N";
        webServiceUrl += sRequestParameters; // append inquiry parameters...

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Get Pet Wash Membership Plans) = [" + jsonResponse.toString() + "]");
                // Ignore the response if the fragment is no longer attached.
                if(context == null)
                {
                    return;
                }
                // The array is stored before loadMembershipPlans reads it. Visibility is flipped
                // first so that the empty-list case inside the load can hide the list again.
                jsonPetWashMembershipPlans = jsonResponse;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                loadMembershipPlans();

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get Pet Wash Membership Plans)... Error Message [" + error.getMessage() + "]");
                // On failure the list stays hidden and the loading text is replaced. No retry is
                // made.
                infoMessage.setText("Error Retrieving\nPet Wash Services");
            }
        };

        JsonArrayRequest httpRequest = new JsonArrayRequest(Request.Method.GET, webServiceUrl, null, responseListener, errorListener);
        // Caching is disabled so that each visit fetches the current plans instead of a response
        // Volley stored earlier.
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }




    /**
     * Class: MembershipPlanArrayAdapter
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan>
    {
        /**
         * getView reads these fields. values is the same list object as the fragment's
         * membershipPlans.
         */
        private final Context          context;
        private final int              resourceId;
        private final List<MembershipPlan>    values;


        // Constructor...
        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values)
        {
            super(context, resourceId, values);
            this.context       = context;
            this.resourceId    = resourceId;
            this.values        = values;
        }


        // Populate list view row data items with individual values...
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every call inflates a new row. All visible state is therefore rebuilt from the
            // MembershipPlan and the selection fields, and none is kept in the view.
            View rowView = inflater.inflate(resourceId, parent, false);

            // get plan values...
            final MembershipPlan membershipPlan = values.get(position);
            final String sPlanId             = membershipPlan.getPlanId();
            final String sPlanName           = membershipPlan.getPlanName();
            final String sPlanMonthlyPrice   = membershipPlan.getPlanMonthlyPrice();
            final String sPlanDescription    = membershipPlan.getPlanDescription();
            // Captured as a final value so that the click handler toggles relative to the state
            // this row was drawn with.
            final boolean detailSectionVisible = membershipPlan.isDetailSectionVisible();

            final TextView planName = (TextView) rowView.findViewById(R.id.text_car_wash_membership_plan_name);
            planName.setText(sPlanName);

            // The currency symbol comes from the "app" object of the shared app content. Each
            // ".00" is removed from the price, so "25.00" shows as the symbol plus "25", while
            // "25.50" is unchanged.
            String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
            final TextView planPrice = (TextView) rowView.findViewById(R.id.text_car_wash_membership_plan_price);
            planPrice.setText(sCurrencySymbol + sPlanMonthlyPrice.replace(".00", ""));

            final TextView planDescription = (TextView) rowView.findViewById(R.id.text_car_wash_membership_plan_description);
            planDescription.setText(sPlanDescription);

            final ImageView chevron = (ImageView) rowView.findViewById(R.id.image_car_wash_membership_plan_chevron);
            Drawable drawableChevronUp;
            if(Build.VERSION.SDK_INT < 21)
            {
                drawableChevronUp = AppManager.getInstance().getResources().getDrawable(R.drawable.chevron_up);
            }
            else
            {
                drawableChevronUp = AppManager.getInstance().getResources().getDrawable(R.drawable.chevron_up, null);
            }
            Drawable drawableChevronDown;
            if(Build.VERSION.SDK_INT < 21)
            {
                drawableChevronDown = AppManager.getInstance().getResources().getDrawable(R.drawable.chevron_down);
            }
            else
            {
                drawableChevronDown = AppManager.getInstance().getResources().getDrawable(R.drawable.chevron_down, null);
            }

            // An up chevron marks an open detail section and a down chevron marks a closed one.
            Drawable drawableChevron = detailSectionVisible ? drawableChevronUp : drawableChevronDown;
            chevron.setImageDrawable(drawableChevron);

            RelativeLayout detailSection = ((RelativeLayout) rowView.findViewById(R.id.car_wash_membership_plan_detail_section));
            int detailSectionVisibility = detailSectionVisible ? View.VISIBLE : View.GONE;
            detailSection.setVisibility(detailSectionVisibility);


            // The member's current plan ID is read from the arguments so that the right marker
            // below can flag it.
            HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP"); // retrieve the maps of  parameters...
            String sCurrentPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");


            // Green Left side line AutoWash Membership Plans...
            final int leftMarkerColor = (selectedPlanId != null && selectedPlanId.equals(sPlanId)) ? Color.rgb(0, 170, 0) : Color.rgb(200, 200, 200); // Set Left Side Marker Line to active if selected...

            // The left marker turns green (0,170,0) on the row matching the tapped selection and
            // grey (200,200,200) otherwise.
            final View leftMarker = rowView.findViewById(R.id.car_wash_membership_left_marker);
            leftMarker.setBackgroundColor(leftMarkerColor);


            // Green Right side line AutoWash Membership Plans...
            final int rightMarkerColor = (sCurrentPlanId.equals(sPlanId)) ? Color.rgb(0, 170, 0) : Color.rgb(200, 200, 200); // Set Right Side Marker Line to active if current member plan...

            // The right marker turns green on the member's existing plan. The same row can show
            // both markers when the current plan is tapped.
            final View rightMarker = rowView.findViewById(R.id.car_wash_membership_right_marker);
            rightMarker.setBackgroundColor(rightMarkerColor);


            // ROW CLICK...
            rowView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");

                    // The click stores this plan as the selection and flips only this row's detail
                    // section, so other rows stay open or closed as they were. The refresh then
                    // redraws every row, which turns the previous selection's left marker grey.
                    selectedPlanId            = sPlanId;
                    selectedPlanName          = sPlanName;
                    selectedPlanMonthlyPrice  = sPlanMonthlyPrice;

                    membershipPlan.setDetailSectionVisible(!detailSectionVisible);

                    refreshMembershipPlans();

                }
            });

            return rowView; // finally return the view for the row that shows up on the list...

        }
    }




    /**
     * Class: MembershipPlan
     */
    public class MembershipPlan
    {
        private String   planId;
        private String   planName;
        private String   planMonthlyPrice;
        private String   planDescription;
        /**
         * This is the only mutable field. Row clicks toggle it and getView reads it.
         */
        private boolean  detailSectionVisible;


        // Constructor...
        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription)
        {
            // Rows start collapsed. Each load creates new objects, so any open sections close when
            // the plans are reloaded.
            this.detailSectionVisible  = false;
            this.planId                = planId;
            this.planName              = planName;
            this.planMonthlyPrice      = planMonthlyPrice;
            this.planDescription       = planDescription;
        }


        public String getPlanId()
        {
            return planId;
        }
        public String getPlanName()
        {
            return planName;
        }
        public String getPlanMonthlyPrice()
        {
            return planMonthlyPrice;
        }
        public String getPlanDescription()
        {
            return planDescription;
        }
        public boolean isDetailSectionVisible()
        {
            return detailSectionVisible;
        }
        public void setDetailSectionVisible(boolean isVisible)
        {
            this.detailSectionVisible = isVisible;
        }
    }


}
