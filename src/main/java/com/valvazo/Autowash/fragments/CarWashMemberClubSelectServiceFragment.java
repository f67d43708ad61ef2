/*
 * Shows the car wash membership services available for the chosen plan at the current location,
 * and sends the member on to the next screen when one is picked. onViewCreated fills in the header
 * and calls getCarWashServices, which shows "Loading..." and queues a Volley GET request. The
 * response is stored in jsonCarWashServices and passed to refreshCarWashServices, which rebuilds
 * the item list and binds it to the list through the adapter. Row taps, and the automatic pick
 * when exactly one service exists, both go through processWashServiceSelection. That method writes
 * keys into the arguments' parameter map and asks TabsActivity to show the next fragment by name.
 * The context field is set on attach and cleared on detach, and the response listener checks it
 * before touching views.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
 * The Car Wash Member Club Select Service fragment class.
 */
public class CarWashMemberClubSelectServiceFragment extends Fragment {

    // Variables
    Context context;
    /**
     * Parsed items; the adapter is handed this same list instance, so refreshCarWashServices
     * clears and refills it in place rather than replacing it.
     */
    ArrayList<CarWashMembershipServiceItem> services = new ArrayList<>();
    /**
     * Raw array from the last successful response; null until the first response arrives, and it
     * must be set before refreshCarWashServices runs because that method reads it.
     */
    JSONArray jsonCarWashServices;
    /**
     * infoMessage and listView are toggled against each other: while loading or on error the
     * message is shown and the list is hidden, and the reverse once data arrives.
     */
    TextView infoMessage;
    FrameLayout frameLayout;
    ListView listView;

    /**
     * The framework's onAttach(Context) also calls onAttach(Activity) when the host is an
     * activity, so both overrides can run; storing the same context twice changes nothing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onAttach(Activity)...");
        this.onAttachToContext(context);
    }

    /**
     * The stored context is used by Picasso, the animations, the adapter and the dialog, and its
     * null value after onDetach is what the response listener checks.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onCreate...");
    }

    /**
     * Passing false lets the fragment manager add the view to the container instead of the
     * inflater.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_select_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onViewCreated...");

        // Initialize the GUI

        // Title
        String sAppLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        // The logo URL comes from the "carwashmembership" object in the app content loaded by
        // AppManager.
        ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

        // Main Content

        // Header
        String sLocationName = ((HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.valvazo.Autowash.KEY_LOCATION_NAME");
        // The location name is read from the serializable parameter map in the fragment arguments,
        // the same map that later screens receive.
        TextView locationName = (TextView) view.findViewById(R.id.text_car_wash_member_club_location_name);
        locationName.setText(sLocationName);

        // Info Message
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_select_service_info_message);

        // List View
        listView = (ListView) view.findViewById(R.id.listview_car_wash_member_club_services);

        // Must run after infoMessage and listView are looked up, because it changes their
        // visibility and text at once.
        getCarWashServices();

        // Prompt
        TextView serviceQuestion = (TextView) view.findViewById(R.id.text_car_wash_member_club_service_question);

        String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // The custom text color is applied only when the style value is non-empty and contains
        // "rgb"; otherwise the layout's own colors remain.
        if (!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
            int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
            serviceQuestion.setTextColor(textColor);
            locationName.setTextColor(textColor);
        }

        // Start the screen animations.
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // The location name and the question share one left-slide animation instance, so they move
        // together.
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // This local re-finds the same list view as the field and hides it inside this method;
        // both names refer to one view.
        ListView listView = (ListView) view.findViewById(R.id.listview_car_wash_member_club_services);
        appLogoImage.startAnimation(slideInTopFadeInAnimation);
        locationName.startAnimation(slideInLeftFadeInAnimation);
        serviceQuestion.startAnimation((slideInLeftFadeInAnimation));
        listView.startAnimation(slideInBottomFadeInAnimation);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onStop...");
        super.onStop();
    }

    /**
     * Clearing context here lets a web response that arrives after detaching return early instead
     * of updating views that are gone.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onDetach...");
        super.onDetach();

        // Clear the Context variable to help avoid any memory leaks.
        context = null;
    }

    /**
     * Rebuilds the items from jsonCarWashServices. optString returns "" for absent keys, so every
     * item field is a non-null string. getJSONObject throws JSONException when an element is not
     * an object, and the catch below shows an error message instead of the list.
     */
    private void refreshCarWashServices() {

        Log.i("INFO", "Refresh Car Wash Services...");

        try {

            // Refresh the list of services.
            services.clear();

            for (int serviceIndex = 0; serviceIndex < jsonCarWashServices.length(); serviceIndex++) {

                JSONObject jsonCarWashService = jsonCarWashServices.getJSONObject(serviceIndex);
                String serviceId = jsonCarWashService.optString("serviceId");
                String serviceName = jsonCarWashService.optString("serviceName");
                String checkRestrictions = jsonCarWashService.optString("checkRestrictions");
                String comingSoon = jsonCarWashService.optString("comingSoon");
                String programId = jsonCarWashService.optString("programId");
                String programName = jsonCarWashService.optString("programName");
                String programCount = jsonCarWashService.optString("programCount");
                String activationMethod = jsonCarWashService.optString("activationMethod");
                String nayaxMachineId = jsonCarWashService.optString("nayaxMachineId");

                services.add(new CarWashMembershipServiceItem(serviceId, serviceName, checkRestrictions, comingSoon, programId, programName, programCount, activationMethod, nayaxMachineId));
            }

            // If only one service is found, proceed automatically with that service.
            if (services.size() == 1) {
                // With exactly one service the selection runs at once, usually moving to the next
                // screen; the adapter below is still bound afterwards.
                CarWashMembershipServiceItem carWashMembershipServiceItem = services.get(0);
                processWashServiceSelection(carWashMembershipServiceItem);
            }

            // The adapter wraps the services list itself, so notifyDataSetChanged reflects its
            // current contents.
            CarWashMembershipServiceItemArrayAdapter carWashMembershipServiceItemArrayAdapter = new CarWashMembershipServiceItemArrayAdapter(context, R.layout.list_row_car_wash_membership_service_item, services);
            listView.setAdapter(carWashMembershipServiceItemArrayAdapter);
            carWashMembershipServiceItemArrayAdapter.notifyDataSetChanged();

            // An empty array hides the list that the response listener had just made visible and
            // shows a message in its place.
            if (services.isEmpty()) {
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Services Available");
            }
        } catch (JSONException exception) {
            // On a parse error, services may already hold the items parsed before the bad element,
            // but the list is hidden anyway.
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Services");

        }
    }

    /**
     * Holds one service's values as strings exactly as received. comingSoon and checkRestrictions
     * are compared with "Y", and programCount is parsed as an integer only in
     * processWashServiceSelection.
     */
    public class CarWashMembershipServiceItem {

        private String serviceId;
        private String serviceName;
        private String checkRestrictions;
        private String comingSoon;
        private String programId;
        private String programName;
        private String programCount;
        private String activationMethod;
        private String nayaxMachineId;

        public CarWashMembershipServiceItem(String serviceId, String serviceName, String checkRestrictions, String comingSoon, String programId, String programName, String programCount, String activationMethod, String nayaxMachineId) {
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.checkRestrictions = checkRestrictions;
            this.comingSoon = comingSoon;
            this.programId = programId;
            this.programName = programName;
            this.programCount = programCount;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
        }

        public String getServiceId() {
            return serviceId;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getCheckRestrictions() {
            return checkRestrictions;
        }

        public String getComingSoon() {
            return comingSoon;
        }

        public String getProgramId() {
            return programId;
        }

        public String getProgramName() {
            return programName;
        }

        public String getProgramCount() {
            return programCount;
        }

        public String getActivationMethod() {
            return activationMethod;
        }

        public String getNayaxMachineId() {
            return nayaxMachineId;
        }
    }

    /**
     * Builds one row per service, with its background chosen from the coming-soon flag and the
     * configured button color.
     */
    public class CarWashMembershipServiceItemArrayAdapter extends ArrayAdapter<CarWashMembershipServiceItem> {
        private final Context context;
        private final int resourceId;
        private final List<CarWashMembershipServiceItem> values;

        public CarWashMembershipServiceItemArrayAdapter(Context context, int resourceId, List<CarWashMembershipServiceItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused, so each row gets
            // a fresh background and click listener.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            final CarWashMembershipServiceItem carWashMembershipServiceItem = values.get(position);
            final String sServiceId = carWashMembershipServiceItem.getServiceId();
            String sServiceName = carWashMembershipServiceItem.getServiceName();
            String sCheckRestrictions = carWashMembershipServiceItem.getCheckRestrictions();
            String sComingSoon = carWashMembershipServiceItem.getComingSoon();
            String sProgramId = carWashMembershipServiceItem.getProgramId();
            String sProgramName = carWashMembershipServiceItem.getProgramName();
            String sProgramCount = carWashMembershipServiceItem.getProgramCount();
            String sActivationMethod = carWashMembershipServiceItem.getActivationMethod();
            String sNayaxMachineId = carWashMembershipServiceItem.getNayaxMachineId();

            Log.i("INFO", "Created Car Wash Service Item Row... Service ID [" + sServiceId + "], Service Name [" + sServiceName + "], Check Restrictions [" + sCheckRestrictions + "], Coming Soon [" + sComingSoon + "], Program ID [" + sProgramId + "], Program Name [" + sProgramName + "], Program Count [" + sProgramCount + "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "]");

            // Update the name.
            TextView serviceName = rowView.findViewById(R.id.text_car_wash_membership_item_name);
            serviceName.setText(sServiceName);

            // Assign the chevron color.
            ImageView chevron = rowView.findViewById(R.id.image_car_wash_membership_row_chevron);
            // The chevron is always tinted white, whatever the row background.
            chevron.setColorFilter(Color.rgb(255, 255, 255));

            // Update the background.
            Drawable rowBackground = null;

            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Coming soon takes precedence: such rows get the disabled drawable even when a custom
            // button color is configured.
            if (sComingSoon.equals("Y")) {

                rowBackground = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item_disabled);

            } else if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {

                // The custom background is a rectangle filled with the parsed color, with corners
                // of 8 dp converted to pixels for the device density.
                int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonColor);

                rowBackground = gradientDrawable;
            } else {

                // Used when the style value is empty or has no "rgb" in it.
                rowBackground = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            rowView.setBackground(rowBackground);

            // Coming-soon rows stay clickable too; their tap leads to the coming-soon dialog
            // rather than onward navigation.
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Selected Service... ID [" + sServiceId + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    processWashServiceSelection(carWashMembershipServiceItem);
                }
            });

            return rowView;
        }
    }

    /**
     * Decides the next step in order: coming soon shows a dialog and stays on this screen;
     * checkRestrictions "Y" opens the restrictions screen; a program count above one opens program
     * selection; otherwise the single program's details are stored and the activation method picks
     * the Nayax screen or the wash code screen. The map comes from getArguments(), so the puts
     * change the fragment's own arguments and the same map is passed on.
     */
    private void processWashServiceSelection(CarWashMembershipServiceItem carWashMembershipServiceItem) {

        Log.i("INFO", "Process Wash Service Selection... Service ID [" + carWashMembershipServiceItem.getServiceId() + "]");

        String sServiceId = carWashMembershipServiceItem.getServiceId();
        String sServiceName = carWashMembershipServiceItem.getServiceName();
        String sCheckRestrictions = carWashMembershipServiceItem.getCheckRestrictions();
        String sComingSoon = carWashMembershipServiceItem.getComingSoon();
        String sProgramId = carWashMembershipServiceItem.getProgramId();
        String sProgramName = carWashMembershipServiceItem.getProgramName();
        String sProgramCount = carWashMembershipServiceItem.getProgramCount();
        String sActivationMethod = carWashMembershipServiceItem.getActivationMethod();
        String sNayaxMachineId = carWashMembershipServiceItem.getNayaxMachineId();

        // Save the selected service in the parameters map.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Stored before branching, so even a coming-soon tap leaves the selected service ID in the
        // map.
        parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", sServiceId);

        if (sComingSoon.equals("Y")) {

            // Display a message indicating this service is coming soon.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Coming Soon!");
            alertDialog.setMessage("The \"" + sServiceName + "\" service is not yet available at this location, but it's coming soon. Please stay tuned to take advantage of this service in the near future!");
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

        } else if (sCheckRestrictions.equals("Y")) {

            // Check member usage restrictions before proceeding.
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubRestrictions", "", false, parametersMap);

        } else {

            // Example: "3" opens program selection, while "1" or "0" takes the direct path. An
            // empty or non-numeric count makes Integer.valueOf throw NumberFormatException, which
            // this method does not catch.
            if (Integer.valueOf(sProgramCount) > 1) {

                // Display a fragment that allows the member to select one of the applicable washing programs.
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectProgram", "", false, parametersMap);

            } else {

                // Only one program is applicable, so don't present the member with a selection screen,
                // and just proceed with the single program ID, instead.
                parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", sProgramId);
                // These keys are written only on the single-program path; on the program-selection
                // path they are left for later screens to fill.
                parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", sProgramName);
                parametersMap.put("com.valvazo.Autowash.KEY_ACTIVATION_METHOD", sActivationMethod);
                // The Nayax machine ID is stored even when the activation method is not "nayax",
                // in which case it may be an empty string.
                parametersMap.put("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);

                // Determine which fragment to load next, based on the activation method.

                if (sActivationMethod.equals("nayax")) {

                    // Activation Method = Nayax

                    // Display the Nayax activation fragment.
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubNayax", "", false, parametersMap);
                } else {

                    // Activation Method = Wash Code

                    // Display the wash code fragment.
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, parametersMap);
                }
            }
        }
    }

    /**
     * Puts the screen into its loading state and queues the request; the result arrives later on
     * one of the two listeners below, not as a return value.
     */
    private void getCarWashServices() {

        Log.i("INFO", "Get Car Wash Services...");

        // Update the GUI.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Invoke a web service to get the available Car Wash services associated to the specified plan.

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences default to empty strings, which are still sent as empty query
        // values.
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String sPlanId = ((HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");

        // Each value is passed through Uri.encode, so reserved characters are escaped; for
        // example, "@" in the email address becomes "%40".
        String sWebServiceUrl = "https://www.app-vendor.example/ws/mobile/getcarwashservicesmember.php?appid=YOUR_APP_ID&locationid="
                + Uri.encode(locationId)
                + "&email=" + Uri.encode(emailAddress)
                + "&planid=" + Uri.encode(sPlanId);

        // Volley delivers this callback on the main thread, which is why it can update views
        // directly after the context check.
        Response.Listener<JSONArray> webServiceResponseListener = new Response.Listener<JSONArray>() {
            public void onResponse(JSONArray jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Services) = [" + jsonResponse.toString() + "]");

                // Ignore the response if the fragment is no longer attached.
                if (context == null) {
                    return;
                }

                // Process Response...
                jsonCarWashServices = jsonResponse;

                // Update the GUI.
                listView.setVisibility(View.VISIBLE);
                // The list is shown before the refresh, which may hide it again for an empty or
                // unparsable response.
                infoMessage.setVisibility(View.GONE);

                // Refresh the list.
                refreshCarWashServices();
            }
        };

        // Only the message text changes; the list stays hidden and the message visible from the
        // loading state.
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Services)... Error Message [" + error.getMessage() + "]");

                // Update the GUI.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, sWebServiceUrl, null, webServiceResponseListener, webServiceErrorListener);
        // With caching turned off, every visit fetches the current services instead of reusing an
        // earlier response.
        jsonArrayRequest.setShouldCache(false);

        // The request goes on the app-wide queue owned by AppManager, which runs it in the
        // background.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceUrl + "]");
    }
}
