package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the membership programs for the selected service and plan, fetched from the web service.
 * When exactly one program is left after filtering, it goes straight to the next screen.
 */
public class CarWashMemberClubSelectProgramFragment extends Fragment {

    /**
     * Context
     */
    Context context;

    /**
     * Holds a reference to the frame layout containing the Car Wash Member Club Select Program fragment.
     */
    FrameLayout frameLayout;

    /**
     * Holds a reference to the info message text view widget containing info about the car wash programs
     * for this location.
     */
    TextView infoMessage;

    /**
     * Holds a reference to the restrictions message text view widget containing any restrictions on selecting
     * a car wash program.
     */
    TextView restrictionsMessage;

    /**
     * Holds a reference to the array of car wash programs for membership.
     */
    ArrayList<CarWashMembershipProgramItem> programs = new ArrayList<CarWashMembershipProgramItem>();

    /**
     * Holds a reference to the list view widget containing the car wash programs.
     */
    ListView listView;

    /**
     * Holds the JSON array of car wash programs for membership.
     */
    JSONArray jsonCarWashPrograms;

    /**
     * Default constructor.
     */
    public CarWashMemberClubSelectProgramFragment() {
    }

    /**
     * Called when a fragment is attached to an Activity.
     *
     * @param context Context object.
     */
    @Override
    public void onAttach(Context context) {
        // Both onAttach variants route to onAttachToContext so the context is stored whichever one
        // the platform calls. If both run, the second call only assigns the same context again.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Called when a fragment is attached to an Activity (Activity variant).
     *
     * @param context Activity object.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    /**
     * Stores the context this fragment is attached to.
     *
     * @param context Context
     */
    private void onAttachToContext(Context context) {
        // Cleared again in onDetach. Picasso, the animations and the list adapter all read this
        // field, so they need the fragment to be attached.
        this.context = context;
    }

    /**
     * Called to do initial creation of a fragment.
     *
     * @param savedInstanceState If the fragment is being re-created from
     * a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onCreate...");
    }

    /**
     * Creates, instantiates and returns the view for this fragment.
     *
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onCreateView...");
        View fragmentView = inflater.inflate(R.layout.fragment_car_wash_member_club_select_program, container, false);
        return fragmentView;
    }

    /**
     * Called immediately after onCreateView() has returned, but before any saved
     * state has been restored in to the view.
     *
     * @param view               View that represents this fragment.
     * @param savedInstanceState Bundle of any saved instance state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onViewCreated...");

        /**
         * Setup custom logo for this fragment view.
         */
        String sAppLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView appLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

        /**
         * Retrieve the parameters map passed into this fragment via its arguments property.
         */
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String sLocationName = parametersMap.get("com.valvazo.Autowash.KEY_LOCATION_NAME");
        TextView locationName = (TextView)view.findViewById(R.id.text_car_wash_member_club_location_name);
        locationName.setText(sLocationName);

        infoMessage = (TextView)view.findViewById(R.id.text_car_wash_member_club_select_program_info_message);
        restrictionsMessage = (TextView)view.findViewById(R.id.text_car_wash_member_club_select_program_restrictions_message);

        // The list view and both message views must be assigned before getCarWashPrograms runs,
        // because it changes their visibility right away.
        listView = (ListView)view.findViewById(R.id.listview_car_wash_member_club_programs);

        /**
         * Get the car wash programs, then display the car wash programs interface.
         */
        getCarWashPrograms(parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID"));

        TextView programQuestion = (TextView)view.findViewById(R.id.text_car_wash_member_club_program_question);

        /**
         * Get custom text color from app content...
         */
        String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        // The custom color is used only when it is non-empty and contains "rgb". Otherwise the
        // layout colors stay. The info message is never recolored.
        if(!sCarWashMembershipTextColor.isEmpty() && (sCarWashMembershipTextColor.indexOf("rgb") >= 0)) {
            int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
            programQuestion.setTextColor(textColor);
            locationName.setTextColor(textColor);
            restrictionsMessage.setTextColor(textColor);
        }

        /**
         * Define slide in animations.
         */
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // This is the same view as the listView field, looked up again under a local name.
        ListView listView = (ListView)view.findViewById(R.id.listview_car_wash_member_club_programs);

        /**
         * Start animations.
         */
        appLogoImage.startAnimation(slideInTopFadeInAnimation);
        locationName.startAnimation(slideInLeftFadeInAnimation);
        programQuestion.startAnimation(slideInLeftFadeInAnimation);
        // The animations start while the programs request is still in flight. The list is hidden
        // until a successful response makes it visible.
        listView.startAnimation(slideInBottomFadeInAnimation);
    }

    /**
     * Called when a fragment is being disconnected from its activity.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Refresh car wash program items.
     */
    private void refreshCarWashPrograms() {

        Log.i("INFO", "Refresh Car Wash Programs...");

        // The restriction filter applies only when this flag is exactly "Y". A null value or any
        // other value shows every program.
        String sHasRestrictions = ((HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.valvazo.Autowash.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS");

        try {

            /**
             * Go through the JSON array of car wash programs and populate the programs array.
             * If there is only one program, then skip the select program interface
             * and go to the next interface.
             */
            programs.clear();

            // jsonCarWashPrograms is set only by the success listener, just before this method is
            // called.
            for(int programIndex = 0; programIndex < jsonCarWashPrograms.length(); programIndex++) {

                JSONObject jsonCarWashProgram = jsonCarWashPrograms.getJSONObject(programIndex);

                String programId = jsonCarWashProgram.optString("programId");
                String programName = jsonCarWashProgram.optString("programName");
                String checkRestrictions = jsonCarWashProgram.optString("checkRestrictions");
                String allowRestrictions = jsonCarWashProgram.optString("allowRestrictions");
                String activationMethod = jsonCarWashProgram.optString("activationMethod");
                String nayaxMachineId = jsonCarWashProgram.optString("nayaxMachineId");
                String backgroundColor = jsonCarWashProgram.optString("backgroundColor");

                /**
                 * There are restrictions on any of the car wash programs so we only want to present
                 * the list of programs where restrictions are allowed.
                 */
                if(sHasRestrictions != null && sHasRestrictions.equals("Y")) {
                    // org.json optString returns "" for a missing key, so equals() cannot throw
                    // here. A program with no allowRestrictions value is dropped while filtering.
                    if(allowRestrictions.equals("Y")) {
                        programs.add(new CarWashMembershipProgramItem(programId, programName, checkRestrictions, allowRestrictions, activationMethod, nayaxMachineId, backgroundColor));
                    }
                }
                else {
                    programs.add(new CarWashMembershipProgramItem(programId, programName, checkRestrictions, allowRestrictions, activationMethod, nayaxMachineId, backgroundColor));
                }
            }

            /**
             * There is only one car wash program.
             * So skip the select program interface and go to the next interface.
             */
            if(programs.size() == 1) {
                // This runs after filtering. For example, with three programs, two of them marked
                // allowRestrictions "N" and the flag "Y", only one is left, so navigation happens
                // immediately. The adapter is still built below.
                CarWashMembershipProgramItem carWashMembershipProgramItem = programs.get(0);
                processWashProgramSelection(carWashMembershipProgramItem);
            }

            /**
             * Initialize the car wash programs array adapter for the car wash programs list view.
             */
            CarWashMembershipProgramItemArrayAdapter carWashMembershipProgramItemArrayAdapter = new CarWashMembershipProgramItemArrayAdapter(context, R.layout.list_row_car_wash_membership_service_item, programs);

            // The adapter is given the programs list itself. Clearing and refilling programs on a
            // later refresh changes what it shows.
            listView.setAdapter(carWashMembershipProgramItemArrayAdapter);

            // An empty result overrides the list visibility that the success listener just set.
            if(programs.isEmpty()) {
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Programs Available");
            }

            int visibilityStatus = View.GONE;

            // The restrictions message appears only when the restriction flag is "Y", matching the
            // filter above.
            if(sHasRestrictions != null && sHasRestrictions.equals("Y")) {
                visibilityStatus = View.VISIBLE;
            }

            restrictionsMessage.setVisibility(visibilityStatus);
        }
        catch( JSONException exception ) {
            // getJSONObject throws when an array element is not a JSON object. Programs parsed
            // before the failing element stay in the programs list.
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Programs");
        }
    }

    /**
     * Process the selected wash program.
     *
     * @param carWashMembershipProgramItem Selected wash program.
     */
    private void processWashProgramSelection(CarWashMembershipProgramItem carWashMembershipProgramItem) {

        // The activation method must equal "nayax" exactly, case-sensitive, to open the Nayax
        // screen. Any other value, including "", opens the wash code screen.
        Log.i("INFO", "Process Wash Program Selection... Program ID [" + carWashMembershipProgramItem.getProgramId() + "]");

        String sProgramId = carWashMembershipProgramItem.getProgramId();
        String sProgramName = carWashMembershipProgramItem.getProgramName();
        String sActivationMethod = carWashMembershipProgramItem.getActivationMethod();              // (e.g., wash code, nayax)
        String sNayaxMachineId = carWashMembershipProgramItem.getNayaxMachineId();

        /**
         * Retrieve the parameters map from this fragment's arguments.
         * Then add additional parameters to this map and pass it on to the next fragment.
         */
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // These entries are written into the map held in this fragment's arguments and then passed
        // on. Selecting again overwrites the same keys.
        parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", sProgramId);
        parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", sProgramName);
        parametersMap.put("com.valvazo.Autowash.KEY_ACTIVATION_METHOD", sActivationMethod);
        parametersMap.put("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);

        /**
         * Display the nayax interface if the activation method is nayax.
         *
         * Otherwise display the car wash code interface.
         */
        if(sActivationMethod.equals("nayax")) {
            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubNayax", "", false, parametersMap);
        }
        else {
            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, parametersMap);
        }
    }

    /**
     * Get the car wash programs for the location and selected service.
     *
     * @param selectedServiceId Selected car wash service identifier.
     */
    private void getCarWashPrograms(String selectedServiceId) {

        Log.i("INFO", "Get Car Wash Programs... Selected Service ID [" + selectedServiceId + "]");

        // This is the loading state. The list and restrictions message stay hidden until a
        // response arrives.
        listView.setVisibility(View.GONE);
        restrictionsMessage.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        /**
         * Get stored location identifier and user's email address from shared preferences,
         * and the car wash membership plan identifier from the fragment arguments.
         */
        SharedPreferences appSharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences default to "", so the request is still sent, with empty locationid
        // or email values.
        String locationId = appSharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = appSharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        // Only the email is URL-encoded. The other values are concatenated as they are, and a null
        // plan or service id becomes the text "null" in the query.
        String sPlanId = ((HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");

        /**
         * Build query string parameters for the car wash programs web service.
         */
        String webServiceUrl = "https://www.washservice.example/ws/mobile/getcarwashprogramsmember.php?appid=YOUR_APP_ID" +
                "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&serviceid=" + selectedServiceId +
                "&planid=" + sPlanId;

        /**
         * Success Listener.
         */
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray jsonResponse) {

                // Volley delivers responses on the main thread, so views can be changed here
                // directly.
                Log.i("INFO", "Web Service Response (Get Car Wash Programs) = [" + jsonResponse.toString() + "]");

                // Ignore the response if the fragment is no longer attached.
                if (context == null) {
                    return;
                }

                // This must be assigned before refreshCarWashPrograms, which reads it.
                jsonCarWashPrograms = jsonResponse;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshCarWashPrograms();
            }
        };

        /**
         * Error Listener.
         */
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // On error, only the text changes. The list and restrictions message stay hidden
                // from the loading state.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs)... Error Message [" + error.getMessage() + "]");
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }
        };

        /**
         * Issue HTTP GET Request.
         */
        JsonArrayRequest httpRequest = new JsonArrayRequest(Request.Method.GET, webServiceUrl, null, responseListener, errorListener);
        // Caching is turned off so every visit fetches the current program list instead of reusing
        // an earlier response.
        httpRequest.setShouldCache(false);
        // The request is queued asynchronously, so this method returns before any listener runs.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Car Wash Membership Program Item class.
     */
    public class CarWashMembershipProgramItem {

        /**
         * Every field holds the optString value from the response. A missing key becomes "".
         */
        private String programId;
        private String programName;
        private String checkRestrictions;
        private String allowRestrictions;
        private String activationMethod;
        private String nayaxMachineId;
        private String backgroundColor;

        public CarWashMembershipProgramItem(String programId, String programName, String checkRestrictions, String allowRestrictions, String activationMethod, String nayaxMachineId, String backgroundColor) {
            this.programId = programId;
            this.programName = programName;
            this.checkRestrictions = checkRestrictions;
            this.allowRestrictions = allowRestrictions;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.backgroundColor = backgroundColor;
        }

        public String getProgramId() { return this.programId; }

        public String getProgramName() { return this.programName; }

        public String getCheckRestrictions() { return this.checkRestrictions; }

        public String getAllowRestrictions() { return this.allowRestrictions; }

        public String getActivationMethod() { return this.activationMethod; }

        public String getNayaxMachineId() { return this.nayaxMachineId; }

        public String getBackgroundColor() { return this.backgroundColor; }
    }

    /**
     * Car Wash Membership Program Item Array Adapter.
     */
    public class CarWashMembershipProgramItemArrayAdapter extends ArrayAdapter<CarWashMembershipProgramItem> {

        private final Context context;
        private final int resourceId;
        private final List<CarWashMembershipProgramItem> values;

        public CarWashMembershipProgramItemArrayAdapter(Context context, int resourceId, List<CarWashMembershipProgramItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused, so no row state
            // carries over between positions.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(resourceId, parent, false);

            final CarWashMembershipProgramItem carWashMembershipProgramItem = values.get(position);

            final String sProgramId = carWashMembershipProgramItem.getProgramId();
            final String sProgramName = carWashMembershipProgramItem.getProgramName();
            final String sCheckRestrictions = carWashMembershipProgramItem.getCheckRestrictions();
            final String sAllowRestrictions = carWashMembershipProgramItem.getAllowRestrictions();
            final String sActivationMethod = carWashMembershipProgramItem.getActivationMethod();
            final String sNayaxMachineId = carWashMembershipProgramItem.getNayaxMachineId();
            final String sBackgroundColor = carWashMembershipProgramItem.getBackgroundColor();

            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + sProgramId + "], Program Name [" + sProgramName + "], Check Restrictions [" + sCheckRestrictions + "], Allow Restrictions [" + sAllowRestrictions + "], " +
                    "Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "]");

            TextView programName = (TextView)rowView.findViewById(R.id.text_car_wash_membership_item_name);
            programName.setText(sProgramName);

            /**
             * Get custom row color for this row or default row color.
             */
            ImageView chevron = (ImageView)rowView.findViewById(R.id.image_car_wash_membership_row_chevron);
            // The chevron is always tinted white, whatever the row background.
            chevron.setColorFilter(Color.rgb( 255, 255, 255));
            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            Drawable drawable;

            // The background is chosen in this order: the program's own color, then the styles
            // button color, then the default drawable. The "null" check handles a JSON null value,
            // which optString returns as the text "null".
            if(sBackgroundColor != null && !"null".equals(sBackgroundColor) && !sBackgroundColor.isEmpty() && (sBackgroundColor.indexOf("rgb") >= 0)) {
                int backgroundColor = AppManager.getInstance().getColorWithRGB(sBackgroundColor);
                GradientDrawable backgroundDrawable = new GradientDrawable();
                // Both custom backgrounds use an 8dp corner radius, converted to pixels.
                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(backgroundColor);
                drawable = backgroundDrawable;
            }
            else if(!sCarWashMembershipButtonColor.isEmpty() && (sCarWashMembershipButtonColor.indexOf("rgb") >= 0)) {
                int backgroundColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
                GradientDrawable backgroundDrawable = new GradientDrawable();
                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(backgroundColor);
                drawable = backgroundDrawable;
            }
            else drawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);

            rowView.setBackground(drawable);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Program... ID [" + sProgramId + "]");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // A tap takes the same path as the single-program case in
                    // refreshCarWashPrograms.
                    processWashProgramSelection(carWashMembershipProgramItem);
                }
            });

            return rowView;
        }
    }
}
