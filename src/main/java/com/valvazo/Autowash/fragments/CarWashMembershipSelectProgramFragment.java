/*
 * Shows the car wash programs for a chosen service at the saved location and lets the user pick
 * one, which moves on to the next membership screen. onViewCreated styles the screen, reads the
 * shared parameter map from the arguments and calls getCarWashPrograms, which queues a Volley GET
 * request. When it succeeds, the response is stored in jsonCarWashPrograms and
 * refreshCarWashPrograms rebuilds the programs list, filtering it by the restrictions flag, and
 * binds a new adapter. The context member is set on attach and cleared on detach, and the response
 * handler checks it before touching views. Tapping a row writes the selection into the parameter
 * map and routes by activation method.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipSelectProgramFragment extends Fragment {

    /** Members */

    Context context;
    /**
     * Stays null until the first successful response; refreshCarWashPrograms is only called from
     * that response handler, after this has been assigned.
     */
    JSONArray jsonCarWashPrograms;

    /** UI Members */

    ListView listView;
    /**
     * Shows the loading, empty and error states in place of the list; the list and this label are
     * toggled opposite to each other.
     */
    TextView infoMessage;
    TextView restrictionsMessage;
    /**
     * Assigned in onViewCreated; its background is set later, inside the asynchronous image
     * callback.
     */
    FrameLayout frameLayout;

    /** ArrayList Of Car Wash Program Objects */
    ArrayList<CarWashMembershipProgramItem> programs = new ArrayList<CarWashMembershipProgramItem>();

    // CUSTOM PROGRAM ITEM CLASS...

    public class CarWashMembershipProgramItem {

        /** Members */

        private String programId;
        /**
         * Each field is filled from optString in refreshCarWashPrograms, so a key missing from the
         * response arrives here as an empty string rather than null.
         */
        private String programName;
        private String checkRestrictions;
        /**
         * Only the value "Y" keeps a program listed when the member has restrictions; see the
         * filter in refreshCarWashPrograms.
         */
        private String allowRestrictions;
        /**
         * Decides which fragment a tap on the row opens.
         */
        private String activationMethod;
        /**
         * Not shown in the row; it is only forwarded to the next fragment through the parameter
         * map.
         */
        private String nayaxMachineId;

        // [INFO]
        /**
         * Custom Program Item Class.
         * Encapsulates Car Wash Program Details (ID, Name, Activation Method and Restrictions).
         * Used by Custom Program Item ListView Adapter.
         * Instantiated by refreshCarWashPrograms().
         */
        public CarWashMembershipProgramItem(String programId, String programName, String checkRestrictions,
                                            String allowRestrictions, String activationMethod, String nayaxMachineId) {
            // Stores the values exactly as given, with no validation or defaulting.
            this.programId = programId;
            this.programName = programName;
            this.checkRestrictions = checkRestrictions;
            this.allowRestrictions = allowRestrictions;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
        }

        /** ID Member Accessor */
        public String getProgramId() {
            return programId;
        }

        /** Name Member Accessor */
        public String getProgramName() {
            return programName;
        }

        /** Check Restrictions Flag Member Accessor */
        public String getCheckRestrictions() {
            return checkRestrictions;
        }

        /** Allow Restrictions Flag Member Accessor */
        public String getAllowRestrictions() {
            return allowRestrictions;
        }

        /** Activation Method Member Accessor */
        public String getActivationMethod() {
            return activationMethod;
        }

        /** Nayax Machine ID Member Accessor */
        public String getNayaxMachineId() {
            return nayaxMachineId;
        }

    }

    // CUSTOM PROGRAM ITEM ARRAY ADAPTER...

    public class CarWashMembershipProgramItemArrayAdapter extends ArrayAdapter<CarWashMembershipProgramItem> {

        /** Members */

        private final Context context;
        /**
         * Layout resource inflated once for every row request.
         */
        private final int resourceId;
        /**
         * The fragment passes its own programs list here, so this adapter reads the same list that
         * refreshCarWashPrograms clears and refills.
         */
        private final List<CarWashMembershipProgramItem> values;

        // [INFO]
        /**
         * Custom Program Item Array Adapter Class.
         * Creates Custom Program List Item Rows.
         * Instantiated by refreshCarWashPrograms().
         */
        public CarWashMembershipProgramItemArrayAdapter(Context context, int resourceId, List<CarWashMembershipProgramItem> values) {
            // The base adapter is given the same list, so its item count follows the contents of
            // that list.
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        // [INFO]
        /**
         * Invoked to Retrieve Each List Item Row.
         * Overridden Method.
         * Inflates Program Item Row Layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            /** Inflate Custom Program Item List Row Layout */
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is ignored, so each row gets its
            // own views and its own click listener.
            View rowView = layoutInflater.inflate(resourceId, parent, false);

            /** Retrieve Custom Program Item At Current Position */
            final CarWashMembershipProgramItem carWashMembershipProgramItem = values.get(position);

            /** Retrieve Data Contained In Custom Program Item */
            final String sProgramId = carWashMembershipProgramItem.getProgramId();
            final String sProgramName = carWashMembershipProgramItem.getProgramName();
            final String sCheckRestrictions = carWashMembershipProgramItem.getCheckRestrictions();
            final String sAllowRestrictions = carWashMembershipProgramItem.getAllowRestrictions();
            final String sActivationMethod = carWashMembershipProgramItem.getActivationMethod();
            final String sNayaxMachineId = carWashMembershipProgramItem.getNayaxMachineId();
            // The logged values are the final locals that the click listener below captures for
            // this row.
            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + sProgramId + "], Program Name [" + sProgramName +
                    "], Check Restrictions [" + sCheckRestrictions + "], Allow Restrictions [" + sAllowRestrictions +
                    "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "]");

            /** Program Name */
            TextView carWashMembershipItemNameTextView = (TextView) rowView.findViewById(R.id.text_car_wash_membership_item_name);
            carWashMembershipItemNameTextView.setText(sProgramName);

            /** Row Chevron */
            ImageView carWashMembershipRowChevronImageView = (ImageView) rowView.findViewById(R.id.image_car_wash_membership_row_chevron);
            // The chevron is tinted white no matter which background is chosen below.
            carWashMembershipRowChevronImageView.setColorFilter(Color.rgb(255, 255, 255));

            /** Check For Car Wash Membership Button Color Style */
            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            Drawable background; // [INFO] Drawable is either a GradientDrawable or the default list item drawable resource.

            /** Check For RGBA Value */
            if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int iButtonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
                GradientDrawable backgroundDrawable = new GradientDrawable();
                // An 8 dp corner radius is converted to pixels by AppManager, so the rounding
                // looks the same across screen densities.
                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(iButtonColor);
                background = backgroundDrawable;
            }
            else {
                // getContext() here is the adapter's own context, which is the fragment context
                // passed in when the adapter was built.
                background = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            // A new GradientDrawable is built for every row, so rows never share drawable state.
            rowView.setBackground(background);

            /** Set Click Listener For Each Row */
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The IDs logged and stored come from the values captured when the row was
                    // built, not from the list at the time of the tap.
                    Log.i("INFO", "Selected Program... ID [" + sProgramId + "]");

                    // [SOUND EFFECT]
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // The four selection keys are added to the map read from the arguments, which
                    // already holds location and service entries. The map then goes to the next
                    // fragment. Only an exact, case-sensitive match of the activation method
                    // literal opens the first destination; any other value, including an empty
                    // string, opens the wash-code fragment.
                    HashMap<String, String> parametersMap = (HashMap<String, String>) (getArguments().getSerializable("BUNDLE_PARAMETERS_MAP"));
                    parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", sProgramId);
                    parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", sProgramName);
                    parametersMap.put("com.valvazo.Autowash.KEY_ACTIVATION_METHOD", sActivationMethod);
                    parametersMap.put("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);

                    /** Display Next Fragment Based On Activation Method */
                    if (sActivationMethod.equals("nayax")) {
                        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipNayax", "", false, parametersMap);
                    }
                    else {
                        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipWashCode", "", false, parametersMap);
                    }
                }
            });

            // The row is returned fully bound and styled, with its listener already attached.
            return rowView;
        }

    }

    // FRAGMENT ATTACHED METHODS...

    // [INFO]
    /**
     * Invoked Once Fragment is Attached to Context Handler.
     * Overridden Method.
     * Updates Context
     */
    @Override
    public void onAttach(Context context) {
        // On platforms that call this overload, the base implementation also calls the Activity
        // overload below, so onAttachToContext may run twice with the same object; a repeated
        // assignment changes nothing.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    // [INFO]
    /**
     * Invoked Once Fragment is Attached to Activity Handler.
     * Overridden Method.
     * Updates Context
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        // Covers older platforms that only call the Activity overload, so the context member is
        // set either way.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    // [INFO]
    /**
     * Method Invoked from Both onAttach() Methods.
     * Updates Context Member.
     */
    private void onAttachToContext(Context context) {
        // The logo load, the animations and adapter creation all read this member. The response
        // handler also treats null as "detached".
        this.context = context;
    }

    // [INFO]
    /**
     * Invoked During Fragment Creation.
     * Overridden Method.
     * Do not Access UI Elements.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Performs no setup of its own; all view work waits until onViewCreated.
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onCreate...");
    }

    // [INFO]
    /**
     * Invoked to Inflate/Create View Hierarchy for Fragment.
     * Overridden Method.
     * Acceptable to Access UI Elements.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onCreateView...");

        /** Inflate the layout for this fragment */
        return layoutInflater.inflate(R.layout.fragment_car_wash_membership_select_program, container, false);
    }

    // [INFO]
    /**
     * Invoked When View Hierarchy Instantiated by the Layout Files.
     * Overridden Method.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onViewCreated...");

        // getJSONObject and getString throw when a key is missing. A missing background URL, logo
        // URL or section therefore skips every later step, including the programs request.
        try {
            /** Set Background Image */
            final String sViewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout; it only receives the loaded image,
            // whose drawable then becomes the frame's background.
            final ImageView backgroundImageView = new ImageView(view.getContext());
            // Assigned before the asynchronous load starts, so the callback can always reach it.
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_select_program_container);
            // Picasso loads the image asynchronously, and the callback below runs after this
            // method has returned.
            Picasso.with(view.getContext()).load(sViewBackgroundImageUrl).into(backgroundImageView, new Callback() {

                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + sViewBackgroundImageUrl + "]");

                    /** Blur Background Unless Blur Flag Is Set To Something Other Than 'Y' */
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blurs when the flag is empty or exactly "Y"; any other value, such as "N",
                    // uses the image unblurred.
                    if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                        // Only OutOfMemoryError is caught here. It is the bitmap allocation
                        // failure that the scaling and blurring steps can cause.
                        try {
                            /** Downscale, Blur And Upscale Background Bitmap */
                            Bitmap backgroundImageBitmap = ((BitmapDrawable) backgroundImageView.getDrawable()).getBitmap();
                            // Blurring at a quarter of the size is cheaper. A 1080x1920 image
                            // becomes 270x480, and the int casts truncate, so an odd width such as
                            // 1081 also becomes 270.
                            backgroundImageBitmap = Bitmap.createScaledBitmap(backgroundImageBitmap, (int) (backgroundImageBitmap.getWidth() * 0.25), (int) (backgroundImageBitmap.getHeight() * 0.25), false);
                            // Replaces the working bitmap with the result of AppManager's blur
                            // helper.
                            backgroundImageBitmap = AppManager.getInstance().blurImage(backgroundImageBitmap);
                            // Scales back up by four, so 270x480 returns to 1080x1920. A 1081-wide
                            // source comes back as 1080, so up to three pixels can be lost on each
                            // axis.
                            backgroundImageBitmap = Bitmap.createScaledBitmap(backgroundImageBitmap, (int) (backgroundImageBitmap.getWidth() * 4.0), (int) (backgroundImageBitmap.getHeight() * 4.0), false);
                            // After this call, getDrawable returns the blurred bitmap, which the
                            // next step uses as the frame background.
                            backgroundImageView.setImageBitmap(backgroundImageBitmap);

                            /** Update Frame Layout Background */
                            frameLayout.setBackground(backgroundImageView.getDrawable());
                        }
                        catch (OutOfMemoryError outOfMemoryError) {
                            // If allocation failed before the image was replaced, the view still
                            // holds the original drawable, so the unblurred image is used.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");

                            /** Update Frame Layout Background */
                            frameLayout.setBackground(backgroundImageView.getDrawable());
                        }
                    }
                    else {
                        // The flag disables blurring, so the loaded image is used as is.
                        frameLayout.setBackground(backgroundImageView.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    // The frame keeps whatever background its layout defines; nothing else is
                    // changed.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            /** Set App Logo Image */
            String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
            // Uses the context member set on attach instead of the view's context.
            Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImageView);

            /** Retrieve Parameter From Bundle */
            HashMap<String, String> parametersMap = (HashMap<String, String>) (getArguments().getSerializable("BUNDLE_PARAMETERS_MAP"));
            // Null when the key is absent from the map.
            String sLocationName = parametersMap.get("com.valvazo.Autowash.KEY_LOCATION_NAME");

            /** Update Location Name Label */
            TextView locationNameTextView = (TextView) view.findViewById(R.id.text_car_wash_membership_location_name);
            locationNameTextView.setText(sLocationName);

            /** UI Elements */
            infoMessage = (TextView) view.findViewById(R.id.text_car_wash_membership_select_program_info_message);
            // These views must be looked up before the request call below, because
            // getCarWashPrograms changes their visibility straight away.
            restrictionsMessage = (TextView) view.findViewById(R.id.text_car_wash_membership_select_program_restrictions_message);
            listView = (ListView) view.findViewById(R.id.listview_car_wash_membership_programs);

            /** Invoke Get Car Wash Programs Web Service */
            getCarWashPrograms(parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID"));

            /** Program Question */
            TextView carWashMembershipProgramQuestionTextView = (TextView) view.findViewById(R.id.text_car_wash_membership_program_question);

            /** Check For Car Wash Membership Text Color Style */
            String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

            /** Check For RGBA Value */
            if (!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
                // The configured color applies to the question, location and restrictions labels
                // only; infoMessage and the rows keep their own colors.
                int iCarWashMembershipTextColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
                carWashMembershipProgramQuestionTextView.setTextColor(iCarWashMembershipTextColor);
                locationNameTextView.setTextColor(iCarWashMembershipTextColor);
                restrictionsMessage.setTextColor(iCarWashMembershipTextColor);
            }

            /** Animations */
            Animation slideInTopDownFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // The same Animation instance is started on both the location label and the question
            // label below.
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            /** Animated Views */
            View carWashMembershipAppLogoImageView = view.findViewById(R.id.img_car_wash_membership_app_logo);
            View carWashMembershipLocationNameTextView = view.findViewById(R.id.text_car_wash_membership_location_name);
            View carWashMembershipProgramsListView = view.findViewById(R.id.listview_car_wash_membership_programs);

            // Animations start right away, while the programs request is still pending.
            carWashMembershipAppLogoImageView.startAnimation(slideInTopDownFadeInAnimation);
            carWashMembershipLocationNameTextView.startAnimation(slideInLeftFadeInAnimation);
            carWashMembershipProgramQuestionTextView.startAnimation(slideInLeftFadeInAnimation);
            carWashMembershipProgramsListView.startAnimation(slideInBottomFadeInAnimation);
        }
        catch (JSONException jsonException) {
            // Reached when a required style or logo key is missing; the screen stays partly set
            // up.
            Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
        }
    }

    // [INFO]
    /**
     * Invoked When Fragment Detached.
     * Overridden Method.
     */
    @Override
    public void onDetach() {
        // Clearing the context lets a late network response see that the fragment has detached and
        // skip its UI work.
        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onDetach...");
        super.onDetach();

        /** Reset Member */
        context = null;
    }

    // CAR WASH PROGRAM METHODS...

    // [INFO]
    /**
     * Refreshes Car Wash Programs on List View Onscreen.
     * Parse JSONArray (jsonCarWashPrograms).
     */
    private void refreshCarWashPrograms() {
        // Runs only after jsonCarWashPrograms has been set by a successful response.
        Log.i("INFO", "Refresh Car Wash Programs...");

        /** Retrieve Parameter From Bundle */
        HashMap<String, String> parametersMap = (HashMap<String, String>) (getArguments().getSerializable("BUNDLE_PARAMETERS_MAP"));
        // A missing key gives null, which is treated the same as any value other than "Y": no
        // restrictions.
        String sHasRestrictions = parametersMap.get("com.valvazo.Autowash.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS");

        try {
            // Without clearing, a second response would add its programs to the ones already in
            // the list.
            programs.clear(); // [INFO] Clears previous program array.

            /** Iterate Over JSONArray */
            for (int i = 0; i < jsonCarWashPrograms.length(); i++) {
                // Throws JSONException if an element is not an object; the catch below then shows
                // an error instead of the list.
                JSONObject jsonCarWashProgram = jsonCarWashPrograms.getJSONObject(i);

                /** Parse JSONObjects */
                String programId = jsonCarWashProgram.optString("programId");
                String programName = jsonCarWashProgram.optString("programName");
                String checkRestrictions = jsonCarWashProgram.optString("checkRestrictions");
                String allowRestrictions = jsonCarWashProgram.optString("allowRestrictions");
                String activationMethod = jsonCarWashProgram.optString("activationMethod");
                String nayaxMachineId = jsonCarWashProgram.optString("nayaxMachineId");

                /**
                 * Instantiate Program Item Object.
                 * Restrictions Check
                 */
                if (sHasRestrictions != null && sHasRestrictions.equals("Y")) {
                    // With restrictions "Y", only programs whose allowRestrictions is "Y" are
                    // kept. For example, if A has "Y" and B has "", only A is listed. With no
                    // restrictions, both are listed.
                    if (allowRestrictions.equals("Y")) {
                        programs.add(new CarWashMembershipProgramItem(programId, programName, checkRestrictions, allowRestrictions, activationMethod, nayaxMachineId));
                    }
                }
                else {
                    programs.add(new CarWashMembershipProgramItem(programId, programName, checkRestrictions, allowRestrictions, activationMethod, nayaxMachineId));
                }
            }

            // A new adapter is built on every refresh over the same programs list, with the
            // program row layout.
            CarWashMembershipProgramItemArrayAdapter carWashMembershipProgramItemArrayAdapter = new CarWashMembershipProgramItemArrayAdapter(context, R.layout.list_row_car_wash_membership_service_item, programs);
            listView.setAdapter(carWashMembershipProgramItemArrayAdapter);

            // The response handler has already shown the list; an empty result hides it again and
            // shows the message.
            if (programs.isEmpty()) {
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Programs Available");
            }

            // The restrictions note depends only on the member flag, not on how many programs
            // remain after filtering.
            int restrictionsVisibility = (sHasRestrictions != null && sHasRestrictions.equals("Y")) ? View.VISIBLE : View.GONE;
            restrictionsMessage.setVisibility(restrictionsVisibility);
        }
        catch (JSONException jsonException) {
            // On a parse failure, any items added before the bad element stay in programs but are
            // not shown, because the list is hidden.
            Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Programs");
        }
    }

    // [INFO]
    /**
     * Invokes 'Get CarWash Programs' Web Service.
     * Updates onscreen UI.
     * Stores the response in the jsonCarWashPrograms member for use in refreshCarWashPrograms().
     */
    private void getCarWashPrograms(String selectedServiceId) {
        // The list and restrictions note stay hidden, and "Loading..." is shown, until a response
        // arrives.
        Log.i("INFO", "Get Car Wash Programs... Selected Service ID [" + selectedServiceId + "]");

        /** Update UI */
        listView.setVisibility(View.GONE);
        restrictionsMessage.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        // The location ID comes from shared preferences and defaults to an empty string, which is
        // still placed in the query.
        infoMessage.setText("Loading...");

        /** Retrieve Preference */
        String sLocationId = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        /** Create URL */
        String sUrlString = "https://www.carwash-service.example/ws/mobile/getcarwashprograms.php?"
                + "appid=YOUR_APP_ID"
                + "&"
                + "locationid=" + sLocationId
                + "&"
                + "serviceid=" + selectedServiceId;

        /** Create Response Listener */
        Response.Listener<JSONArray> webServiceResponseListener = new Response.Listener<JSONArray>() {
            // Runs on the main thread once Volley has parsed the body as a top-level JSON array.
            @Override
            public void onResponse(JSONArray jsonArrayResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Programs) = [" + jsonArrayResponse.toString() + "]");

                // Stored before the context check, so the data is kept even if the fragment has
                // already detached.
                jsonCarWashPrograms = jsonArrayResponse;

                // After onDetach the context is null; returning here avoids building an adapter
                // with a null context or updating views that are gone.
                if (context == null) {
                    return;
                }

                // Showing the list before the refresh is provisional; refreshCarWashPrograms hides
                // it again if no program remains.
                listView.setVisibility(View.VISIBLE);

                infoMessage.setVisibility(View.GONE);

                refreshCarWashPrograms();
            }
        };

        /** Create Error Listener */
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Also reached when the body is not a JSON array, because Volley reports parse
                // failures through this listener.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs)... Error Message [" + volleyError.getMessage() + "]");

                // The info label is already visible from the loading state, so only its text
                // changes and the list stays hidden. This handler does not check the context
                // member.
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }
        };

        /** Create GET Request */
        int iMethod = Request.Method.GET;
        // The body argument is null because this is a GET request; all parameters are in the query
        // string.
        final JsonArrayRequest httpRequest = new JsonArrayRequest(iMethod, sUrlString, null, webServiceResponseListener, webServiceErrorListener);

        /** Disable Caching */
        httpRequest.setShouldCache(false);

        /** Add Request To Queue */
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // The request runs asynchronously, so this log line appears before either listener is
        // called.
        Log.i("INFO", "Invoked Web Service at URL [" + sUrlString + "]");
    }
}
