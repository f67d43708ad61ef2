/*
 * Loads the member services offered at the chosen location from a web service, shows them as a
 * list and routes the chosen one to the next screen. onViewCreated fills the header from app
 * content and the argument map, then getPetWashServices queues a Volley GET. Its success listener
 * stores the JSON array, and refreshPetWashServices turns each object into a
 * CarWashMembershipServiceItem and binds the list through the inner adapter. A row tap, or the
 * automatic pick when exactly one service exists, reaches processWashServiceSelection, which
 * writes selection keys into the argument map and asks TabsActivity to show the next fragment.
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

public class PetWashMemberClubSelectServiceFragment extends Fragment {
    /**
     * Set by both onAttach overloads and cleared in onDetach; the response listener treats null as
     * a sign that the fragment is gone and drops the result.
     */
    Context context;
    ListView listView;
    TextView infoMessage;
    /**
     * Raw array from the last successful response, which refreshPetWashServices reads back after
     * the listener stores it.
     */
    JSONArray jsonPetWashServices;
    /**
     * Backing list handed directly to the adapter, so it is cleared and refilled in place rather
     * than replaced.
     */
    ArrayList<CarWashMembershipServiceItem> services = new ArrayList<CarWashMembershipServiceItem>();
    FrameLayout frameLayout;

    /**
     * Builds one row per service, colouring it from app styles or marking it disabled, and sends
     * taps to processWashServiceSelection.
     */
    public class CarWashMembershipServiceItemArrayAdapter extends ArrayAdapter<CarWashMembershipServiceItem> {
        private final Context context;
        private final List<CarWashMembershipServiceItem> values;
        private final int resourceId;

        public CarWashMembershipServiceItemArrayAdapter(Context context, int resourceId, List<CarWashMembershipServiceItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is not reused, so each call inflates a new row from resourceId.
            View rowView = inflater.inflate(resourceId, parent, false);
            final CarWashMembershipServiceItem petWashMembershipServiceItem = values.get(position);

            final String sServiceId = petWashMembershipServiceItem.getServiceId();
            final String sServiceName = petWashMembershipServiceItem.getServiceName();
            String sCheckRestrictions = petWashMembershipServiceItem.getCheckRestrictions();
            String sComingSoon = petWashMembershipServiceItem.getComingSoon();
            String sProgramId = petWashMembershipServiceItem.getProgramId();
            String sProgramName = petWashMembershipServiceItem.getProgramName();
            String sProgramCount = petWashMembershipServiceItem.getProgramCount();
            String sActivationMethod = petWashMembershipServiceItem.getActivationMethod();
            String sNayaxMachineId = petWashMembershipServiceItem.getNayaxMachineId();

            Log.i("INFO", "Created Pet Wash Service Item Row... Service ID [" + sServiceId + "], Service Name [" + sServiceName + "]" +
                    ", Check Restrictions [" + sCheckRestrictions + "], Coming Soon [" + sComingSoon + "], Program ID [" + sProgramId +
                    "], Program Name [" + sProgramName + "], Program Count [" + sProgramCount + "], Activation Method [" + sActivationMethod + "]" +
                    ", Nayax ID [" + sNayaxMachineId + "]");

            TextView serviceName = (TextView) rowView.findViewById(R.id.text_car_wash_membership_item_name);
            serviceName.setText(sServiceName);

            ImageView chevron = (ImageView) rowView.findViewById(R.id.image_car_wash_membership_row_chevron);
            chevron.setColorFilter(Color.rgb(255, 255, 255));

            // optString yields an empty string when the key is absent, which makes the style
            // checks below fall through to the default drawable.
            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles")
                    .optString("carWashMembershipButtonColor");

            Drawable rowBackground;
            // A coming-soon row always gets the disabled background, even when a custom button
            // colour is configured.
            if (sComingSoon.equals("Y")) {
                rowBackground = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item_disabled);
            } else if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int carWashMembershipButtonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                // Corner radius is given in dp and converted to pixels so the rounding looks the
                // same across screen densities.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(carWashMembershipButtonColor);
                rowBackground = gradientDrawable;
            } else {
                rowBackground = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }
            rowView.setBackground(rowBackground);

            // Coming-soon rows stay clickable; the tap reaches processWashServiceSelection, which
            // shows a dialog instead of navigating.
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.i("INFO", "Selected Service... ID [" + sServiceId + "]");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    processWashServiceSelection(petWashMembershipServiceItem);
                }
            });

            return rowView;
        }
    }

    /**
     * Holds one service's fields exactly as optString returned them, so a key missing from the
     * response becomes an empty string rather than null.
     */
    public class CarWashMembershipServiceItem {
        private String serviceId, serviceName, checkRestrictions, comingSoon, programId, programName, programCount, activationMethod, nayaxMachineId;

        public CarWashMembershipServiceItem(String serviceId, String serviceName, String checkRestrictions, String comingSoon,
                                            String programId, String programName, String programCount, String activationMethod, String nayaxMachineId) {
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
     * Both overloads store the same value through onAttachToContext, so it makes no difference
     * whether the platform calls one of them or both.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubSelectServiceFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubSelectServiceFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubSelectServiceFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectServiceFragment onCreateView...");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View containerView = inflater.inflate(R.layout.fragment_pet_wash_member_club_select_service, container, false);
        return containerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectServiceFragment onViewCreated...");

        // The logo URL comes from the "carwashmembership" section of the app content and is loaded
        // asynchronously into the image view by Picasso.
        String sAppLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership")
                .optString("carWashLogoImageUrl");
        ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

        // The arguments must contain a HashMap under this key, since the location name and later
        // the plan id and selections are read from it.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sLocationName = parametersMap.get("com.valvazo.Autowash.KEY_LOCATION_NAME");

        TextView locationName = (TextView) view.findViewById(R.id.text_pet_wash_member_club_location_name);
        locationName.setText(sLocationName);

        // infoMessage and listView must be assigned before getPetWashServices, which immediately
        // switches their visibility to the loading state.
        infoMessage = (TextView) view.findViewById(R.id.text_pet_wash_member_club_select_service_info_message);
        listView = (ListView) view.findViewById(R.id.listview_pet_wash_member_club_services);
        getPetWashServices();

        TextView serviceQuestion = (TextView) view.findViewById(R.id.text_pet_wash_member_club_service_question);

        String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles")
                .optString("carWashMembershipTextColor");
        // The same "rgb" rule used for row backgrounds decides whether the heading and location
        // name are recoloured; otherwise the layout colours stay.
        if (!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
            int carWashMembershipTextColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
            serviceQuestion.setTextColor(carWashMembershipTextColor);
            locationName.setTextColor(carWashMembershipTextColor);
        }

        final Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        final Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        final Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        // This local looks up the same view id as the listView field, so the animation plays on
        // the list that the request callbacks populate.
        final ListView listView = (ListView) view.findViewById(R.id.listview_pet_wash_member_club_services);
        appLogoImage.startAnimation(slideInTopFadeInAnimation);
        locationName.startAnimation(slideInLeftFadeInAnimation);
        // One Animation instance drives both the location name and the question text, so the two
        // slide in together.
        serviceQuestion.startAnimation(slideInLeftFadeInAnimation);
        listView.startAnimation(slideInBottomFadeInAnimation);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside PetWashMemberClubSelectServiceFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside PetWashMemberClubSelectServiceFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubSelectServiceFragment onDetach...");
        super.onDetach();

        // Any response that arrives after this point sees a null context and is ignored by the
        // success listener.
        context = null;
    }

    /**
     * Rebuilds the service list from jsonPetWashServices; clearing first keeps a repeated refresh
     * from duplicating rows.
     */
    private void refreshPetWashServices() {
        Log.i("INFO", "Refresh Pet Wash Services...");
        try {
            services.clear();

            for (int serviceIndex = 0; serviceIndex < jsonPetWashServices.length(); serviceIndex++) {
                // getJSONObject throws when an element is not an object, which sends control to
                // the catch block and shows the error message.
                JSONObject jsonPetWashService = jsonPetWashServices.getJSONObject(serviceIndex);

                String serviceId = jsonPetWashService.optString("serviceId");
                String serviceName = jsonPetWashService.optString("serviceName");
                String checkRestrictions = jsonPetWashService.optString("checkRestrictions");
                String comingSoon = jsonPetWashService.optString("comingSoon");
                String programId = jsonPetWashService.optString("programId");
                String programName = jsonPetWashService.optString("programName");
                String programCount = jsonPetWashService.optString("programCount");
                String activationMethod = jsonPetWashService.optString("activationMethod");
                String nayaxMachineId = jsonPetWashService.optString("nayaxMachineId");

                services.add(new CarWashMembershipServiceItem(serviceId, serviceName, checkRestrictions, comingSoon,
                        programId, programName, programCount, activationMethod, nayaxMachineId));
            }

            // A single available service is selected right away
            if (services.size() == 1) {
                // Navigation for the single service starts before the adapter below is bound, so
                // the list still receives its one row.
                CarWashMembershipServiceItem petWashMembershipServiceItem = services.get(0);
                processWashServiceSelection(petWashMembershipServiceItem);
            }

            // A new adapter is created on every refresh, backed by the same services list.
            final CarWashMembershipServiceItemArrayAdapter carWashMembershipServiceItemArrayAdapter =
                    new CarWashMembershipServiceItemArrayAdapter(context, R.layout.list_row_car_wash_membership_service_item, services);
            listView.setAdapter(carWashMembershipServiceItemArrayAdapter);
            carWashMembershipServiceItemArrayAdapter.notifyDataSetChanged();

            // For example, a response of [] leaves zero items, so the list is hidden and the
            // empty-state text is shown in its place.
            if (services.isEmpty()) {
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Services Available");
            }
        } catch (JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");

            // The list and message are switched back to the same layout as the loading state, with
            // the error text instead.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Services");
        }
    }

    /**
     * Picks one of three outcomes: a coming-soon dialog, the program selection screen when the
     * service has several programs, or copying the single program's details and moving on by
     * activation method.
     */
    private void processWashServiceSelection(CarWashMembershipServiceItem petWashMembershipServiceItem) {
        Log.i("INFO", "Process Wash Service Selection... Service ID [" + petWashMembershipServiceItem.getServiceId() + "]");

        String sServiceId = petWashMembershipServiceItem.getServiceId();
        String sServiceName = petWashMembershipServiceItem.getServiceName();
        String sComingSoon = petWashMembershipServiceItem.getComingSoon();
        String sProgramId = petWashMembershipServiceItem.getProgramId();
        String sProgramName = petWashMembershipServiceItem.getProgramName();
        String sProgramCount = petWashMembershipServiceItem.getProgramCount();
        String sActivationMethod = petWashMembershipServiceItem.getActivationMethod();
        String sNayaxMachineId = petWashMembershipServiceItem.getNayaxMachineId();

        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The service id is written before any branch, so even a coming-soon pick leaves it in the
        // map.
        parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", sServiceId);

        // The count check that follows parses programCount with Integer.valueOf, so an empty or
        // non-numeric value throws NumberFormatException; for example "3" leads to program
        // selection, while "1" or "0" takes the single-program path.
        if (sComingSoon.equals("Y")) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();

            alertDialog.setTitle("Coming Soon!");
            alertDialog.setMessage("The \"" + sServiceName + "\" service is not yet available at this location, but it's coming soon. " +
                    "Please stay tuned to take advantage of this service in the near future!");

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();
        } else if (Integer.valueOf(sProgramCount) > 1) {
            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSelectProgram", "", false, parametersMap);
        } else {
            // With at most one program, its id, name, activation method and machine id go straight
            // into the map, so the next screen does not need a program choice.
            parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", sProgramId);
            parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", sProgramName);
            parametersMap.put("com.valvazo.Autowash.KEY_ACTIVATION_METHOD", sActivationMethod);
            parametersMap.put("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);

            // Only this activation value triggers navigation; any other value leaves the user on
            // this screen after the map has been updated.
            if (sActivationMethod.equals("nayax")) {
                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubNayax", "", false, parametersMap);
            }
        }
    }

    /**
     * Puts the screen into its loading state and requests the member services for the stored
     * location, user email and selected plan.
     */
    private void getPetWashServices() {
        Log.i("INFO", "Get Pet Wash Services...");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences
                ("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences default to empty strings, which are still sent as empty query
        // parameters.
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_PLAN_ID");

        String sUrlTemplate = "https://api.washportal.example/ws/mobile/getcarwashservicesmember" +
                ".php?appid=%1$s&locationid=%2$s&email=%3$s&planid=%4$s";
        // Each value is URL-encoded so characters such as "@" in the email or spaces in ids do not
        // break the query string.
        final String sWebServiceUrl = String.format(sUrlTemplate, "YOUR_APP_ID", Uri.encode(locationId),
                Uri.encode(emailAddress), Uri.encode(sPlanId));

        Response.Listener<JSONArray> onSuccess = new Response.Listener<JSONArray>() {
            public void onResponse(JSONArray jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Pet Wash Services) = [" + jsonResponse.toString() + "]");

                // A detached fragment has a null context, and touching views or building an
                // adapter with it would act on a screen that is no longer shown.
                if (context == null) {
                    return;
                }

                // Stored in the field because refreshPetWashServices reads the array from there
                // rather than taking a parameter.
                jsonPetWashServices = jsonResponse;

                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshPetWashServices();
            }
        };

        Response.ErrorListener onError = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Pet Wash Services)... Error Message [" + error.getMessage() + "]");

                // Only the text changes; the list stays hidden and the message visible from the
                // loading state set earlier.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        JsonArrayRequest httpRequest = new JsonArrayRequest(Request.Method.GET, sWebServiceUrl, null, onSuccess, onError);
        // Caching is disabled so every visit fetches the current service list instead of a stored
        // response.
        httpRequest.setShouldCache(false);

        // Volley runs the request off the main thread and delivers both listeners on the main
        // thread, so they can update views directly.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceUrl + "]");
    }
}
