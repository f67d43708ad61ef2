/*
 * Shows the membership programs a user can pick for a chosen service at a location. When the view
 * is created it styles the header from app content, shows "Loading..." and sends a Volley GET
 * request for the programs. The response listener stores the returned JSON array and calls
 * refreshPetWashPrograms, which rebuilds the shared programs list and binds it to the list
 * adapter. A program is selected either by tapping its row or automatically when only one comes
 * back; processWashProgramSelection then writes the program's values into the argument map and may
 * ask the host TabsActivity to show the next fragment. The context field is set on attach and
 * cleared on detach, and the response listener uses it to ignore replies that arrive too late.
 */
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
import org.json.JSONObject;

public class PetWashMemberClubSelectProgramFragment extends Fragment {

    /**
     * Set by both attach overloads and nulled in onDetach; the response listener checks it for
     * null to drop results that arrive after the fragment has left its activity.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Holds the last array returned by the web service; the response listener assigns it right
     * before calling refreshPetWashPrograms, which reads it.
     */
    JSONArray jsonPetWashPrograms;
    TextView infoMessage;
    ListView listView;
    /**
     * Backing list shared with the adapter; refresh clears and refills this same instance rather
     * than replacing it.
     */
    ArrayList<CarWashMembershipProgramItem> programs = new ArrayList<CarWashMembershipProgramItem>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside PetWashMemberClubSelectProgramFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Older platform entry point that receives an Activity; both overloads pass to
     * onAttachToContext, so the context is stored whichever one the platform calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        Log.i("INFO", "Inside PetWashMemberClubSelectProgramFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside PetWashMemberClubSelectProgramFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectProgramFragment onCreateView...");

        // Inflate the View that is displayed by this Fragment.
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_select_program, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectProgramFragment onViewCreated...");

        // Logo URL comes from the "carwashmembership" section of the app content; optString yields
        // an empty string when the key is absent.
        String sAppLogoImageUrl =
            AppManager.getInstance().appContent.optJSONObject("carwashmembership").
                optString("carWashLogoImageUrl");

        ImageView appLogoImage = (ImageView)view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

        // All navigation inputs arrive in one serialized map under "BUNDLE_PARAMETERS_MAP"; the
        // location name, service id and plan id are read from it here and in getPetWashPrograms.
        HashMap<String, String> parametersMap =
            (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String sLocationName = parametersMap.get("com.valvazo.Autowash.KEY_LOCATION_NAME");
        TextView locationName = (TextView)view.findViewById(R.id.text_pet_wash_member_club_location_name);
        locationName.setText(sLocationName);

        // Both fields must be assigned before getPetWashPrograms runs, because it changes their
        // visibility at once to show the loading message.
        infoMessage = (TextView)view.findViewById(R.id.text_pet_wash_member_club_select_program_info_message);
        listView = (ListView)view.findViewById(R.id.listview_pet_wash_member_club_programs);

        // Starts the asynchronous fetch; the list is filled later from the response listener, so
        // the list animation below starts while the list is still hidden.
        getPetWashPrograms(parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID"));

        TextView programQuestion =
            (TextView)view.findViewById(R.id.text_pet_wash_member_club_program_question);

        String sCarWashMembershipTextColor =
            AppManager.getInstance().appContent.optJSONObject("styles").
                optString("carWashMembershipTextColor");

        // The color is applied only when the style string contains "rgb"; for example, an empty
        // value or a hex value keeps the layout's default text color.
        if (!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
            int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);

            programQuestion.setTextColor(textColor);
            locationName.setTextColor(textColor);
        }

        // The logo slides in from the top, the location name and the question from the left, and
        // the list from the bottom; the two left-sliding views share one animation object.
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        ListView listView = (ListView)view.findViewById(R.id.listview_pet_wash_member_club_programs);

        appLogoImage.startAnimation(slideInTopFadeInAnimation);
        locationName.startAnimation(slideInLeftFadeInAnimation);
        programQuestion.startAnimation(slideInLeftFadeInAnimation);
        listView.startAnimation(slideInBottomFadeInAnimation);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubSelectProgramFragment onDetach...");
        super.onDetach();
        // Cleared so pending network callbacks can tell that the fragment is detached.
        context = null;
    }

    /**
     * Rebuilds the program list from jsonPetWashPrograms: each array entry becomes one item
     * through optString, so missing keys become empty strings. With exactly one entry the
     * selection is made automatically, but the adapter is still bound; an empty array swaps the
     * list for a "No Programs Available" message.
     */
    private void refreshPetWashPrograms() {

        Log.i("INFO", "Refresh Pet Wash Programs...");

        programs.clear();

        for (int programIndex = 0; programIndex < jsonPetWashPrograms.length(); programIndex++) {
            JSONObject jsonPetWashProgram = jsonPetWashPrograms.optJSONObject(programIndex);
            String programId = jsonPetWashProgram.optString("programId");
            String programName = jsonPetWashProgram.optString("programName");
            String checkRestrictions = jsonPetWashProgram.optString("checkRestrictions");
            String allowRestrictions = jsonPetWashProgram.optString("allowRestrictions");
            String activationMethod = jsonPetWashProgram.optString("activationMethod");
            String nayaxMachineId = jsonPetWashProgram.optString("nayaxMachineId");
            String backgroundColor = jsonPetWashProgram.optString("backgroundColor");

            programs.add(new CarWashMembershipProgramItem(programId,
                                                          programName,
                                                          checkRestrictions,
                                                          allowRestrictions,
                                                          activationMethod,
                                                          nayaxMachineId,
                                                          backgroundColor));
        }

        // A single program needs no choice: for example, a one-element response selects it at
        // once, which can move on to the next fragment before the list is seen.
        if (programs.size() == 1) {
            CarWashMembershipProgramItem petWashMembershipProgramItem = programs.get(0);

            processWashProgramSelection(petWashMembershipProgramItem);
        }


        PetWashMembershipProgramItemArrayAdapter petWashMembershipProgramItemArrayAdapter =
            new PetWashMembershipProgramItemArrayAdapter(context,
                                                         R.layout.list_row_car_wash_membership_service_item,
                                                         programs);

        // The adapter wraps the same programs list, so it reflects whatever the most recent
        // refresh put there.
        listView.setAdapter(petWashMembershipProgramItemArrayAdapter);

        // The response listener made the list visible before calling this method, so only the
        // empty case has to reverse that.
        if (programs.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Programs Available");
        }
    }

    /**
     * Copies the chosen program's id, name, activation method and machine id into the argument map
     * under fixed keys, so the map passed on carries them together with the earlier location,
     * service and plan values. Navigation happens only when the activation method equals the
     * literal checked below; any other value records the keys and stays on this screen.
     */
    private void processWashProgramSelection(CarWashMembershipProgramItem petWashMembershipProgramItem) {

        Log.i("INFO", "Process Wash Program Selection... Program ID [" +
            petWashMembershipProgramItem.getProgramId() + "]");

        String sProgramId = petWashMembershipProgramItem.getProgramId();
        String sProgramName = petWashMembershipProgramItem.getProgramName();
        String sActivationMethod = petWashMembershipProgramItem.getActivationMethod();
        String sNayaxMachineId = petWashMembershipProgramItem.getNayaxMachineId();

        HashMap<String, String> parametersMap =
            (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", sProgramId);
        parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", sProgramName);
        parametersMap.put("com.valvazo.Autowash.KEY_ACTIVATION_METHOD", sActivationMethod);
        parametersMap.put("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);

        // The comparison is exact and case-sensitive; an activation method left empty by a missing
        // JSON key matches nothing.
        if (sActivationMethod.equals("nayax")) {
            ((TabsActivity)getActivity()).displayFragment(
                "PetWashMemberClubNayax", "", false, parametersMap);
        }
    }

    /**
     * Inflates a row for each position, labels it with the program name, picks its background and
     * wires a click that calls the outer fragment's processWashProgramSelection.
     */
    public class PetWashMembershipProgramItemArrayAdapter extends ArrayAdapter<CarWashMembershipProgramItem> {

        private final Context context;
        private final int resourceId;
        private final List<CarWashMembershipProgramItem> values;

        public PetWashMembershipProgramItemArrayAdapter(
            Context context, int resourceId, List<CarWashMembershipProgramItem> values) {

            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // convertView is not reused, so every call inflates a new row from resourceId.
            View rowView = inflater.inflate(resourceId, parent, false);

            final CarWashMembershipProgramItem
                petWashMembershipProgramItem = values.get(position);

            final String sProgramId = petWashMembershipProgramItem.getProgramId();
            final String sProgramName = petWashMembershipProgramItem.getProgramName();
            final String sActivationMethod = petWashMembershipProgramItem.getActivationMethod();
            final String sNayaxMachineId = petWashMembershipProgramItem.getNayaxMachineId();
            String sBackgroundColor = petWashMembershipProgramItem.getBackgroundColor();

            Log.i("INFO", "Created Pet Wash Program Item Row... Program ID [" +
                sProgramId + "], Program Name [" + sProgramName + "], Activation Method [" +
                sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "]");

            TextView programName = (TextView)rowView.findViewById(R.id.text_car_wash_membership_item_name);
            programName.setText(sProgramName);

            ImageView chevron = (ImageView)rowView.findViewById(R.id.image_car_wash_membership_row_chevron);
            // The chevron is tinted white whatever the row color is.
            chevron.setColorFilter(Color.rgb(255, 255, 255));

            Drawable rowBackground;

            // The global button color is the fallback when the program has no usable color of its
            // own.
            String sCarWashMembershipButtonColor =
                AppManager.getInstance().appContent.optJSONObject("styles").
                    optString("carWashMembershipButtonColor");

            // Row color order: the program's own "rgb" string first, then the global style, then
            // the bundled drawable. The "null" check catches the literal text that optString
            // returns for a JSON null; for example, a backgroundColor of null falls through to the
            // global style.
            if (sBackgroundColor != null && !"null".equals(sBackgroundColor) && !sBackgroundColor.isEmpty() && sBackgroundColor.indexOf("rgb") >= 0) {
                int buttonColor = AppManager.getInstance().getColorWithRGB(sBackgroundColor);

                GradientDrawable backgroundDrawable = new GradientDrawable();
                // Corners are rounded by 8 dp converted to pixels through AppManager, so the
                // radius looks the same across screen densities.
                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(buttonColor);

                rowBackground = (Drawable)backgroundDrawable;
            } else if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);

                GradientDrawable backgroundDrawable = new GradientDrawable();
                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(buttonColor);

                rowBackground = (Drawable)backgroundDrawable;
            } else {
                // Inside this inner class getContext() resolves to ArrayAdapter.getContext, which
                // returns the context given to the adapter's constructor.
                rowBackground = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            rowView.setBackground(rowBackground);

            // The listener captures the final item, so a tap always selects the program this row
            // was built for.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Program... ID [" + sProgramId + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // This is the same path used for the automatic single-program selection.
                    processWashProgramSelection(petWashMembershipProgramItem);
                }
            });

            return rowView;
        }
    }

    /**
     * Holds one program's strings as optString returned them while parsing, so each field may be
     * empty; values passed to the constructor are stored as given.
     */
    public class CarWashMembershipProgramItem {

        private String programId;
        private String programName;
        private String checkRestrictions;
        private String allowRestrictions;
        private String activationMethod;
        private String nayaxMachineId;
        private String backgroundColor;

        public CarWashMembershipProgramItem(String programId, String programName, String checkRestrictions, String allowRestrictions,
            String activationMethod, String nayaxMachineId, String backgroundColor) {

            this.programId = programId;
            this.programName = programName;
            this.checkRestrictions = checkRestrictions;
            this.allowRestrictions = allowRestrictions;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.backgroundColor = backgroundColor;
        }

        public String getProgramId() {
            return programId;
        }

        public String getProgramName() {
            return programName;
        }

        public String getCheckRestrictions() {
            return checkRestrictions;
        }

        public String getAllowRestrictions() {
            return allowRestrictions;
        }

        public String getActivationMethod() {
            return activationMethod;
        }

        public String getNayaxMachineId() {
            return nayaxMachineId;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }
    }

    /**
     * Shows "Loading..." and sends an uncached GET request carrying the app, location, email,
     * service and plan values. On success the array is stored and the list refreshed; on failure
     * the message text is replaced with an error.
     */
    private void getPetWashPrograms(String selectedServiceId) {

        Log.i("INFO", "Get Pet Wash Programs... Selected Service ID [" + selectedServiceId + "]");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences =
            AppManager.getInstance().getSharedPreferences(
                "com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // The location and email come from shared preferences and default to empty strings, so a
        // missing value is still sent as an empty parameter.
        String locationId =
            sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        String emailAddress =
            sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        HashMap<String, String> parametersMap =
            (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // The plan id is read from the same argument map as the service id, which comes in as the
        // method parameter.
        String sPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");

        // Query values are percent-encoded so characters such as '+' or '&' reach the server intact.
        String webServiceUrl = "https://api.example/ws/mobile/getcarwashprogramsmember.php" + "?" +
            "appid=" + "YOUR_APP_ID" + "&" +
            "locationid=" + Uri.encode(locationId) + "&" +
            "email=" + Uri.encode(emailAddress) + "&" +
            "serviceid=" + Uri.encode(selectedServiceId) + "&" +
            "planid=" + Uri.encode(sPlanId);

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Pet Wash Programs) = [" + jsonResponse.toString() + "]");

                // Ignore the response if the fragment is no longer attached.
                if (context == null) {
                    return;
                }

                // Stored before the refresh because refreshPetWashPrograms reads this field rather
                // than taking a parameter.
                jsonPetWashPrograms = jsonResponse;

                // The list is made visible here, before the refresh, so an empty result can hide
                // it again and show the empty message.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshPetWashPrograms();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Pet Wash Programs)... Error Message [" + error.getMessage() + "]");

                // On error the list stays hidden and the message stays visible from the loading
                // state; only its text changes.
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }
        };

        final JsonArrayRequest httpRequest =
            new JsonArrayRequest(Request.Method.GET, webServiceUrl, null, responseListener, errorListener);

        // Caching is turned off so each visit fetches the current program list instead of a stored
        // response.
        httpRequest.setShouldCache(false);

        // Added to the request queue owned by AppManager; the listeners run later, after this
        // method has returned.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }
}
