/*
 * Fetches the car wash membership plans from a web service, shows them as colored list rows, and
 * lets the user pick one plan before continuing. onViewCreated reads the parameters map from the
 * arguments, wires the Back and Continue buttons, and calls getCarWashMemberPlans, which shows a
 * loading message and queues a Volley GET request. On success the JSON array is stored,
 * loadMembershipPlans turns it into MembershipPlan objects behind a MembershipPlanArrayAdapter,
 * and refreshMembershipPlans redraws the rows. A row tap writes the three selected-plan fields
 * that the adapter and the Continue handler both read, and then refreshes the list so the
 * selection outline moves and Continue is enabled.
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

public class CarWashMemberClubSelectPlanFragment extends Fragment {

    /**
     * Set on attach and cleared on detach; the response listener checks it for null to drop
     * results that arrive after the fragment has left its activity.
     */
    Context context;
    TextView infoMessage;
    ListView listView;
    Button continueButton;
    /**
     * Raw response from the web service, stored by the success listener before loadMembershipPlans
     * reads it.
     */
    JSONArray jsonCarWashMembershipPlans;
    /**
     * Backing list shared with the adapter; it is cleared and refilled on each load rather than
     * replaced.
     */
    ArrayList<MembershipPlan> membershipPlans = new ArrayList <MembershipPlan> ();
    MembershipPlanArrayAdapter membershipPlanArrayAdapter;
    /**
     * Selection state, null until a row is tapped; a non-null selectedPlanId marks that row as
     * selected and enables Continue.
     */
    String selectedPlanId               = null;
    String selectedPlanName             = null;
    String selectedPlanMonthlyPrice     = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this Activity overload, so both overloads route to
     * onAttachToContext and the context is recorded whichever one runs.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_select_plan, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // The arguments must carry a serializable HashMap under BUNDLE_PARAMETERS_MAP; the same
        // map instance is read by Back, updated by Continue and passed to the next screen.
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onViewCreated...");

        // Retrieve a reference to the hash map parameter map.
        final HashMap<String, String> parametersMap = (HashMap <String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Handle when back button is pressed.
        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_select_plan_back_button);
        // Back returns to the fragment whose id is stored under KEY_PREVIOUS_FRAGMENT_ID, passing
        // false and no parameters map, whereas Continue passes true and the map.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                String previousFragmentId = parametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_FRAGMENT_ID");
                ((TabsActivity) getActivity()).displayFragment(previousFragmentId, "", false, null);
            }
        });

        // Retrieve a reference to the info and list views.
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_info_message);
        // Both views must be assigned before getCarWashMemberPlans runs, because it changes their
        // visibility and text straight away.
        listView = (ListView) view.findViewById(R.id.listview_membership_plans);

        // Invoke Car Wash Member Club Program service endpoint and display results.
        getCarWashMemberPlans();

        // Setup listener for Continue button.
        continueButton = (Button) view.findViewById(R.id.button_select_plan_continue);
        // Copies the current selection into the shared map and moves on to the add-vehicle screen;
        // refreshMembershipPlans keeps this button disabled while selectedPlanId is null.
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed CONTINUE!");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID", selectedPlanId);
                parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PLAN_NAME", selectedPlanName);
                parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubAddVehicle", "", true, parametersMap);
            }
        });
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onDetach...");
        super.onDetach();
        // Clearing the context is what lets a late web service response detect the detach and
        // return without touching the views.
        context = null;
    }

    /**
     * Rebuilds the plan list from jsonCarWashMembershipPlans, so it must run only after that field
     * is set. optString returns an empty string for a missing key and the text "null" for a JSON
     * null, which is why getView checks for both values.
     */
    private void loadMembershipPlans() {
        Log.i("INFO", "Load Membership Plans...");

        // Initialize Membership Plans array list.
        membershipPlans.clear();

        // Iterate through JSON Array and load plan objects into a list.
        for (int planIndex = 0; planIndex < jsonCarWashMembershipPlans.length(); planIndex++) {

            // Retrieve JSON Object that corresponds to plan and add to an array list.
            JSONObject jsonCarWashMembershipPlan = jsonCarWashMembershipPlans.optJSONObject(planIndex);
            String sPlanId              = jsonCarWashMembershipPlan.optString("planId");
            String sPlanName            = jsonCarWashMembershipPlan.optString("planName");
            String sPlanMonthlyPrice    = jsonCarWashMembershipPlan.optString("planMonthlyPrice");
            String sPlanDescription     = jsonCarWashMembershipPlan.optString("planDescription");
            String sGradientTopColor    = jsonCarWashMembershipPlan.optString("gradientTopColor");
            String sGradientBottomColor = jsonCarWashMembershipPlan.optString("gradientBottomColor");
            String sTextColor           = jsonCarWashMembershipPlan.optString("textColor");
            membershipPlans.add(new MembershipPlan(sPlanId, sPlanName, sPlanMonthlyPrice, sPlanDescription, sGradientTopColor, sGradientBottomColor, sTextColor));
        }

        // Save Scrollable View First Row Pointer to Maintain its Location.
        int indexFirstVisibleListItem = listView.getFirstVisiblePosition();
        View viewListViewTopItem = listView.getChildAt(0);
        int topOffset = (viewListViewTopItem == null ? 0 : viewListViewTopItem.getTop() - listView.getPaddingTop());

        // Instantiate adapter using the membership plan row layout.
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context, R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);
        // The new adapter holds the same membershipPlans list, so the refill above is what the
        // rows display.
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Restore Pointer to Current Scrolled List View Row
        listView.setSelectionFromTop(indexFirstVisibleListItem, topOffset);

        // If no plans are retrieved, make sure information message is displayed.
        if (membershipPlans.isEmpty()) {
            // The success listener made the list visible before this call, so an empty response
            // has to hide it again and reuse the message view.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }

        // Refresh Membership Plans ListView.
        refreshMembershipPlans();
    }

    /**
     * Called after each load and after each row tap. notifyDataSetChanged makes getView run again,
     * so each row re-checks whether it matches selectedPlanId, and the Continue button state is
     * recalculated from that same field.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void refreshMembershipPlans() {
        Log.i("INFO", "Refresh Membership Plans...");

        // Refresh membership plans list view.
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Enable or disable Continue button depending on whether a plan has been selected.
        boolean continueEnabled = (selectedPlanId != null);
        // The disabled background is the default and is replaced only when a plan has been
        // selected.
        Drawable continueButtonBackground;
        // The two-argument getDrawable that takes a theme exists only from Lollipop, so older
        // versions use the one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        if (continueEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }
        // Enabled state and background are set together so the button's look always matches
        // whether it can be clicked.
        continueButton.setEnabled(continueEnabled);
        continueButton.setBackground(continueButtonBackground);
    }

    /**
     * Shows a loading message, builds the request URL from shared preferences and the parameters
     * map, and queues an asynchronous GET; the results arrive later through the two listeners
     * defined below.
     */
    private void getCarWashMemberPlans() {
        Log.i("INFO", "Get Car Wash Membership Plans...");

        // Make sure list view is hidden and information message view is displayed to the user.
        listView.setVisibility(View.GONE);
        // The list stays hidden until a successful response arrives, so nothing from an earlier
        // load is shown while this request is in progress.
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Retrieve location ID and email address from shared preferences.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences fall back to empty strings, which are then sent as empty query
        // values rather than stopping the request.
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        // When the email is placed in the query string it goes through Uri.encode, so characters
        // such as @ and + are sent percent-encoded.
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Retrieve Discounted Plans parameter.
        String sDiscountedPlans = ((HashMap <String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.valvazo.Autowash.KEY_DISCOUNTED_PLANS");

        // Build URL to Web Service.
        String webServiceUrl = "https://www.carwash-service.example/ws/mobile/getcarwashmemberplans.php?appid=YOUR_APP_ID&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&discount=" + sDiscountedPlans;

        // Web Service Result Handler (Successful Get Car Wash Membership Plans).
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + jsonResponse.toString() + "]");
                // A null context means the fragment has been detached, so the response is ignored
                // rather than building an adapter without a context.
                if (context == null) {
                    return;
                }
                // The list is shown before loadMembershipPlans runs, so that method's empty-result
                // check can hide it again and show "No Plans Available".
                jsonCarWashMembershipPlans = jsonResponse;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                loadMembershipPlans();
            }
        };

        // Web Service Error Handler (Fail to Get Car Wash Membership Plans).
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");
                // On failure the list stays hidden and the loading text is replaced by the error
                // text; no retry is made.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        // Execute GET HTTP Request to retrieve all current Car Wash Membership Plans.
        JsonArrayRequest httpRequest = new JsonArrayRequest(Request.Method.GET, webServiceUrl, null, responseListener, errorListener);
        // Turns off Volley's response cache, so each visit fetches the current plans instead of a
        // stored copy.
        httpRequest.setShouldCache(false);
        // Queued on the app-wide request queue; Volley delivers both listeners on the main thread,
        // so they can update the views directly.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Holds one plan's fields exactly as optString returned them, including the price as text and
     * the colors as strings, which getView parses when it draws each row.
     */
    public class MembershipPlan {
        private String planId;
        private String planName;
        private String planMonthlyPrice;
        private String planDescription;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String textColor;
        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription, String gradientTopColor, String gradientBottomColor, String textColor) {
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
        public String getPlanName() { return planName; }
        public String getPlanMonthlyPrice() { return planMonthlyPrice; }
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

    /**
     * Draws each plan as a styled, clickable row; values is the fragment's membershipPlans list,
     * so refilling that list changes what the adapter shows.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {

        private final Context context;
        private final int resourceId;
        private final List<MembershipPlan> values;

        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * A new row is inflated on every call and convertView is not reused, so each row gets a
         * new background and click listener that reflect the current selection.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Retrieve entry from values at the proposed position in the ListView.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);
            MembershipPlan membershipPlan = values.get(position);

            // Retrieve membership plan properties.
            final String sPlanId                = membershipPlan.getPlanId();
            final String sPlanName              = membershipPlan.getPlanName();
            final String sPlanMonthlyPrice      = membershipPlan.getPlanMonthlyPrice();
            String sPlanDescription             = membershipPlan.getPlanDescription();
            String sGradientTopColor            = membershipPlan.getGradientTopColor();
            String sGradientBottomColor         = membershipPlan.getGradientBottomColor();
            String sTextColor                   = membershipPlan.getTextColor();
            Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + sPlanId + "], Plan Name [" + sPlanName + "]");

            // Update text color based on configuration setting.
            boolean textColorExists = (sTextColor != null) && (!sTextColor.equals("null")) && (!sTextColor.isEmpty()) && (sTextColor.indexOf("rgb") >= 0);
            int textColor;
            if (textColorExists) {
                textColor = AppManager.getInstance().getColorWithRGB(sTextColor);
            } else {
                textColor = Color.rgb(0xFF, 0xFF, 0xFF);
            }

            // Update text color of program name based on configuration setting.
            TextView programName = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            programName.setText(sPlanName);
            programName.setTextColor(textColor);

            // Update monthly price text and color of plan based on configuration setting.
            String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
            TextView policyPrice = (TextView) rowView.findViewById(R.id.text_car_wash_member_price);
            // replace removes every ".00" in the price, so "29.00" with a "$" symbol shows "$29",
            // while "29.50" stays "$29.50".
            policyPrice.setText(sCurrencySymbol + sPlanMonthlyPrice.replace(".00", ""));
            policyPrice.setTextColor(textColor);

            // Update per month text based on configuration setting.
            TextView perMonth = (TextView) rowView.findViewById(R.id.text_car_wash_member_per_month);
            // Only the color of the per-month label changes; its text comes from the row layout.
            perMonth.setTextColor(textColor);

            // Update description and text color of plan based on configuration setting.
            TextView planDescription = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
            planDescription.setText(sPlanDescription);
            planDescription.setTextColor(textColor);

            // Determine if current row corresponds to the selected plan.
            boolean selectedPlan = ((selectedPlanId != null) && (sPlanId.equals(selectedPlanId)));

            // Update color of membership plan button.
            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Determine if gradient colors are defined.
            boolean gradientTopColorExists      = (sGradientTopColor != null) && (!sGradientTopColor.equals("null")) && (!sGradientTopColor.isEmpty()) && (sGradientTopColor.indexOf("rgb") >= 0);
            boolean gradientBottomColorExists   = (sGradientBottomColor != null) && (!sGradientBottomColor.equals("null")) && (!sGradientBottomColor.isEmpty()) && (sGradientBottomColor.indexOf("rgb") >= 0);

            // Update membership plan color of list row if necessary.
            Drawable gradientDrawable;
            // The background is chosen in three steps: a top-to-bottom gradient when both plan
            // colors are valid, then a flat fill from the styles color, then the layout drawable.
            // Only the gradient step adds the 5dp black outline that marks the selected row.
            if (gradientTopColorExists && gradientBottomColorExists) {
                int topColorValue = AppManager.getInstance().getColorWithRGB(sGradientTopColor);
                int bottomColorValue = AppManager.getInstance().getColorWithRGB(sGradientBottomColor);
                int[] colors = {topColorValue, bottomColorValue};
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                // Sizes are given in dp and converted to pixels, so the corners and outline look
                // the same on screens of different densities.
                gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gd.setShape(GradientDrawable.RECTANGLE);
                if (selectedPlan) {
                    gd.setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), Color.rgb(0x00, 0x00, 0x00));
                }
                gradientDrawable = gd;
            } else {
                if (!sCarWashMembershipButtonColor.isEmpty() && (sCarWashMembershipButtonColor.indexOf("rgb") >= 0)) {
                    int colorValue = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
                    GradientDrawable gd = new GradientDrawable();
                    gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gd.setShape(GradientDrawable.RECTANGLE);
                    gd.setColor(colorValue);
                    gradientDrawable = gd;
                } else {
                    gradientDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
                }
            }

            // Set the background for the current row.
            rowView.setBackground(gradientDrawable);
            // The listener captures this row's final id, name and price. It stores them as the
            // selection, then calls refreshMembershipPlans, which redraws every row so the outline
            // moves to this row and Continue is enabled.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");
                    selectedPlanId = sPlanId;
                    selectedPlanName = sPlanName;
                    selectedPlanMonthlyPrice = sPlanMonthlyPrice;
                    refreshMembershipPlans();
                }
            });

            return rowView;
        }
    }
}
