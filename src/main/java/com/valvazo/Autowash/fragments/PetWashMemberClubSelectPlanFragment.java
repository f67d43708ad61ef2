/*
 * Fetches a list of membership plans from a web service, shows them as expandable rows, and lets
 * the user pick one before moving on to the billing screen. onViewCreated reads a parameter map
 * from the arguments, wires the back and continue buttons, and calls getPetWashMemberPlans, which
 * shows a loading message and queues a Volley GET tagged with this fragment. On success the
 * response listener stores the array and calls loadMembershipPlans, which rebuilds the plan list
 * and adapter and then calls refreshMembershipPlans to set the continue button's state. Row clicks
 * write the shared selected-plan fields and toggle that plan's details. Continue copies the
 * selection into the map and navigates.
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

public class PetWashMemberClubSelectPlanFragment extends Fragment {

    /**
     * Set by whichever onAttach overload runs and set to null in onDetach; loadMembershipPlans
     * hands it to the adapter, which uses it to obtain the layout inflater.
     */
    Context context;

    TextView infoMessage;
    ListView listView;
    MembershipPlanArrayAdapter membershipPlanArrayAdapter;
    /**
     * The same list instance is cleared and refilled on each load, and the adapter built in
     * loadMembershipPlans holds a reference to it.
     */
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<MembershipPlan>();

    /**
     * The three selected fields stay null until a row is clicked, and the row click listener
     * writes them together. refreshMembershipPlans decides the continue button's state only from
     * selectedPlanId being non-null.
     */
    String selectedPlanId = null;
    String selectedPlanName = null;
    String selectedPlanMonthlyPrice = null;
    Button continueButton;

    /**
     * Null until the first successful response; the response listener assigns it before calling
     * loadMembershipPlans, which reads it.
     */
    JSONArray jsonPetWashMembershipPlans;

    /**
     * One plan's values as strings from the service, plus a flag that row clicks toggle to show or
     * hide the row's detail section.
     */
    public class MembershipPlan {
        private String planId;
        private String planName;
        private String planMonthlyPrice;
        private String planDescription;
        /**
         * Starts false and is kept on the model because getView inflates a new row view on every
         * call, so the expanded state must survive redraws. Each click toggles only its own plan,
         * so several plans can be expanded at once.
         */
        private boolean detailSectionVisible;

        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription) {
            this.detailSectionVisible = false;
            this.planId = planId;
            this.planName = planName;
            this.planMonthlyPrice = planMonthlyPrice;
            this.planDescription = planDescription;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanName() {
            return planName;
        }

        public String getPlanMonthlyPrice() {
            return planMonthlyPrice;
        }

        public String getPlanDescription() {
            return planDescription;
        }

        public boolean isDetailSectionVisible() {
            return this.detailSectionVisible;
        }

        public void setDetailSectionVisible(boolean isVisible) {
            this.detailSectionVisible = isVisible;
        }
    }



    /**
     * Both overloads route to onAttachToContext; newer platform versions call the Context overload
     * and older ones call the Activity overload, so the context field gets set on either.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onAttach(Activity)...");
        this.onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_pet_wash_member_club_select_plan, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onViewCreated...");

        Bundle bundle = this.getArguments();
        // Both click listeners below share this map. Back reads the previous fragment id from it,
        // while continue adds the selected plan to it and passes it to the next fragment.
        final HashMap<String, String> parametersMap = (HashMap<String, String>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        ImageView backButton = (ImageView)view.findViewById(R.id.img_pet_wash_member_club_select_plan_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                String previousFragmentId = parametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_FRAGMENT_ID");

                TabsActivity tabsActivity = (TabsActivity)getActivity();
                // Returns to the fragment id the caller stored in the map.
                tabsActivity.displayFragment(previousFragmentId, "", false, null);
            }
        });


        infoMessage = (TextView)view.findViewById(R.id.text_pet_wash_member_club_info_message);
        listView = (ListView)view.findViewById(R.id.listview_membership_plans);


        // The request completes asynchronously, and its listener runs on a later main-thread turn.
        // By then continueButton has been bound below, which refreshMembershipPlans relies on.
        this.getPetWashMemberPlans();

        continueButton = (Button)view.findViewById(R.id.button_select_plan_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed CONTINUE!");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // refreshMembershipPlans keeps this button disabled until a row has been clicked,
                // so these are the values of the most recently clicked row.
                parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID", selectedPlanId);
                parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PLAN_NAME", selectedPlanName);
                parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);

                TabsActivity tabsActivity = (TabsActivity)getActivity();
                tabsActivity.displayFragment("PetWashMemberClubAddBillingStripe", "", true, parametersMap);
            }
        });
    }

    public void onStart() {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onStart...");
        super.onStart();
    }

    public void onStop() {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onStop...");
        super.onStop();
    }

    public void onDetach(){
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onDetach...");
        super.onDetach();
        // Cancels every queued request tagged with this fragment in getPetWashMemberPlans, so its
        // listeners, which touch views and the context, do not run after detach.
        AppManager.getInstance().httpRequestQueue.cancelAll(this);
        context = null;
    }



    private void loadMembershipPlans() {
        Log.i("INFO", "Load Membership Plans...");

        // Clearing first makes a repeated load replace the plans instead of appending duplicates.
        membershipPlans.clear();

        for (int i=0; i<jsonPetWashMembershipPlans.length(); i++) {
            JSONObject jsonPetWashMembershipPlan = jsonPetWashMembershipPlans.optJSONObject(i);

            // optString returns an empty string when a key is missing, so such a plan gets empty
            // fields rather than failing.
            String sPlanId = jsonPetWashMembershipPlan.optString("planId");
            String sPlanName = jsonPetWashMembershipPlan.optString("planName");
            String sPlanMonthlyPrice = jsonPetWashMembershipPlan.optString("planMonthlyPrice");
            String sPlanDescription = jsonPetWashMembershipPlan.optString("planDescription");

            MembershipPlan membershipPlan = new MembershipPlan(sPlanId, sPlanName, sPlanMonthlyPrice, sPlanDescription);
            membershipPlans.add(membershipPlan);
        }

        // The scroll position is captured before the adapter is replaced and restored after it.
        // For example, if item 3 is first visible with a top of -15 and padding of 8, topOffset is
        // -23 and item 3 is put back 23 pixels above the padding edge.
        int indexFirstVisibleListItem = this.listView.getFirstVisiblePosition();
        View viewListViewTopItem = this.listView.getChildAt(0);
        int topOffset = (viewListViewTopItem == null ? 0 : viewListViewTopItem.getTop() - this.listView.getPaddingTop());

        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(this.context, R.layout.list_row_car_wash_membership_plan, membershipPlans);
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();
        listView.setSelectionFromTop(indexFirstVisibleListItem, topOffset);

        // The response listener has just made the list visible, so an empty result hides it again
        // and reuses the message view.
        if (membershipPlans.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }

        // Sets the continue button for the current selection; selectedPlanId is not reset by a
        // reload.
        this.refreshMembershipPlans();
    }

    /**
     * If no Plan is selected then the CONTINUE button is disabled.
     * Once a Plan is selected then the CONTINUE button is enabled.
     */
    @TargetApi(21)
    private void refreshMembershipPlans() {
        Log.i("INFO", "Refresh Membership Plans...");

        membershipPlanArrayAdapter.notifyDataSetChanged();

        boolean continueEnabled = false;
        Drawable continueButtonBackground;
        // getDrawable with a theme argument exists from API 21, while older versions use the
        // one-argument form; @TargetApi lets the guarded call pass lint.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // Any non-null id enables the button, including an empty string produced by a missing
        // planId field.
        if (this.selectedPlanId != null) {
            continueEnabled = true;

            if (android.os.Build.VERSION.SDK_INT < 21) {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }
        // notifyDataSetChanged above makes the list redraw its rows, so chevrons and markers match
        // the new selection and flags along with the button.
        continueButton.setEnabled(continueEnabled);
        continueButton.setBackground(continueButtonBackground);
    }


    /**
     * Builds each row entirely from its MembershipPlan and the fragment's selectedPlanId.
     * convertView is ignored and a new row is inflated on every call.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {
        private final Context context;
        private final List<MembershipPlan> values;
        private final int resourceId;


        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @TargetApi(21)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            final MembershipPlan membershipPlan = values.get(position);
            final String sPlanId = membershipPlan.getPlanId();
            final String sPlanName = membershipPlan.getPlanName();
            final String sPlanMonthlyPrice = membershipPlan.getPlanMonthlyPrice();
            final String sPlanDescription = membershipPlan.getPlanDescription();
            final boolean detailSectionVisible = membershipPlan.isDetailSectionVisible();

            TextView planName = (TextView)rowView.findViewById(R.id.text_car_wash_membership_plan_name);
            planName.setText(sPlanName);

            // The currency symbol comes from the "app" object in AppManager's appContent.
            String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

            TextView planPrice = (TextView)rowView.findViewById(R.id.text_car_wash_membership_plan_price);
            // Every ".00" occurrence is removed. For example, "$" with "19.00" shows "$19",
            // "19.50" shows "$19.50", and "100.00" shows "$100".
            planPrice.setText(sCurrencySymbol + sPlanMonthlyPrice.replace(".00", ""));

            TextView planDescription = (TextView)rowView.findViewById(R.id.text_car_wash_membership_plan_description);
            planDescription.setText(sPlanDescription);


            ImageView chevron = (ImageView)rowView.findViewById(R.id.image_car_wash_membership_plan_chevron);

            Drawable drawableChevronUp;
            if (Build.VERSION.SDK_INT < 21) {
                drawableChevronUp = AppManager.getInstance().getResources().getDrawable(R.drawable.chevron_up);
            } else {
                drawableChevronUp = AppManager.getInstance().getResources().getDrawable(R.drawable.chevron_up, null);
            }
            Drawable drawableChevronDown;
            if (Build.VERSION.SDK_INT < 21) {
                drawableChevronDown = AppManager.getInstance().getResources().getDrawable(R.drawable.chevron_down);
            } else {
                drawableChevronDown = AppManager.getInstance().getResources().getDrawable(R.drawable.chevron_down, null);
            }

            Drawable drawableChevron;
            // detailSectionVisible drives both the chevron direction and the detail section's
            // visibility, so the two always agree.
            if (detailSectionVisible == true) {
                drawableChevron = drawableChevronUp;
            } else {
                drawableChevron = drawableChevronDown;
            }

            chevron.setImageDrawable(drawableChevron);


            RelativeLayout detailSection = (RelativeLayout)rowView.findViewById(R.id.car_wash_membership_plan_detail_section);
            int detailSectionVisibility;
            if (detailSectionVisible == true) {
                detailSectionVisibility = View.VISIBLE;
            } else {
                detailSectionVisibility = View.GONE;
            }
            detailSection.setVisibility(detailSectionVisibility);


            int rgb;
            // Selection is matched by id, so green markers go to every row whose planId equals the
            // selected one, and the other rows get grey.
            if (selectedPlanId != null && selectedPlanId.equals(sPlanId)) {
                rgb = Color.rgb(0, 170, 0);
            } else {
                rgb = Color.rgb(200, 200, 200);
            }

            View leftMarker = rowView.findViewById(R.id.car_wash_membership_left_marker);
            View rightMarker = rowView.findViewById(R.id.car_wash_membership_right_marker);

            leftMarker.setBackgroundColor(rgb);
            rightMarker.setBackgroundColor(rgb);


            // Clicking a collapsed plan B selects B and expands it, and clicking B again keeps it
            // selected but collapses it. The captured detailSectionVisible is current because
            // refreshMembershipPlans redraws rows, creating new listeners, after each click.
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");
                    selectedPlanId = sPlanId;
                    selectedPlanName = sPlanName;
                    selectedPlanMonthlyPrice = sPlanMonthlyPrice;

                    membershipPlan.setDetailSectionVisible(!detailSectionVisible);

                    refreshMembershipPlans();
                }
            });


            return rowView;
        }
    }



    /**
     * Shows "Loading..." in place of the list until a listener replaces it.
     */
    private void getPetWashMemberPlans() {
        Log.i("INFO", "Get Pet Wash Membership Plans...");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        AppManager theAppManager = AppManager.getInstance();

        this.getActivity();
        // Missing preference values default to empty strings, which are sent as empty query
        // parameters.
        SharedPreferences sharedPreferences    = theAppManager.getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId    = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress    = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");


        // The location and email values are URI-encoded, so characters such as "@" or "&" cannot
        // break the query string.
        String webServiceUrl = "https://www.carwash-service.example/ws/mobile/getcarwashmemberplans.php"
                + "?appid=" + "YOUR_APP_ID"
                + "&locationid=" + Uri.encode(locationId)
                + "&email=" + Uri.encode(emailAddress)
                + "&discount=N";

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Pet Wash Membership Plans) = [" + jsonResponse.toString() + "]");

                // The array is stored before loadMembershipPlans runs, because that method reads
                // the field rather than taking a parameter.
                jsonPetWashMembershipPlans = jsonResponse;

                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                loadMembershipPlans();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Pet Wash Membership Plans)... "
                        + "Error Message [" + error.getMessage() + "]");

                // On error the list stays hidden and only the message text changes.
                infoMessage.setText("Error Retrieving\nPet Wash Services");
            }
        };

        JsonArrayRequest httpRequest = new JsonArrayRequest(Request.Method.GET, webServiceUrl, null, responseListener, errorListener);
        // Caching is disabled so each visit fetches fresh plans. The tag matches the cancelAll
        // call in onDetach.
        httpRequest.setShouldCache(false);
        httpRequest.setTag(this);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }
}
