/*
 * Shows the services of the checked-in location as a tappable list and sends the member's choice
 * on to the next screen. onViewCreated fills the logo and location header, finds the message and
 * list views, and then calls getCarWashServices, which queues a Volley GET for the location id
 * held in shared preferences. The response listener stores the JSON array and calls
 * refreshCarWashServices, which turns it into CarWashMembershipServiceItem objects in the shared
 * services list and binds them through the row adapter. A row tap, or a reply holding exactly one
 * service, reaches processWashServiceSelection, which writes the service id into the arguments'
 * parameter map and chooses between a coming-soon dialog, the restrictions screen and the program
 * screen. The context field is set on attach and cleared on detach, and the response listener
 * checks it to tell whether the screen is still there.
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
 * The Car Wash Membership Select Service fragment class. Reached from CarWashMembershipCheckIn
 * (Yes), it lists the services of the checked-in location. A coming-soon service shows a notice, a
 * service that checks restrictions asks the restrictions question first, and any other service
 * goes straight to the program choice.
 */
public class CarWashMembershipSelectServiceFragment extends Fragment {

    // Variables
    Context context;
    /**
     * Reused across refreshes: refreshCarWashServices clears and refills it from
     * jsonCarWashServices, and each new adapter wraps this same list, so the rows show whatever
     * the last refresh put in.
     */
    ArrayList<CarWashMembershipServiceItem> services = new ArrayList<>();
    /**
     * The last array the web service returned; only the response listener sets it, and it does so
     * just before refreshCarWashServices reads it.
     */
    JSONArray jsonCarWashServices;
    /**
     * Shares the screen area with listView: the loading state, an empty result and a parse error
     * each hide the list and show this text, and a good reply does the reverse.
     */
    TextView infoMessage;
    ListView listView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    /**
     * Older platforms call only this Activity variant, so both onAttach overrides store the
     * context through onAttachToContext and the field is set either way.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onAttach(Activity)...");
        this.onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_membership_select_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onViewCreated...");

        // Title
        String sAppLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        // The logo URL comes from the carwashmembership object of the app content, and Picasso
        // loads it into the header image asynchronously.
        ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
        Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

        // Header
        String sLocationName = ((HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.valvazo.Autowash.KEY_LOCATION_NAME");
        // The location name is read from the serializable parameter map in the fragment arguments,
        // the same map that processWashServiceSelection later adds the chosen service to.
        TextView locationName = (TextView) view.findViewById(R.id.text_car_wash_membership_location_name);
        locationName.setText(sLocationName);

        // Info Message
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_membership_select_service_info_message);

        // List View
        listView = (ListView) view.findViewById(R.id.listview_car_wash_membership_services);

        // This call must come after infoMessage and listView are found, because it switches them
        // to the loading state at once; the rows appear only when the reply arrives.
        getCarWashServices();

        // Prompt
        TextView serviceQuestion = (TextView) view.findViewById(R.id.text_car_wash_membership_service_question);

        String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // The colour is applied only when the styles value is non-empty and contains "rgb";
        // otherwise the question and location name keep the colours from the layout.
        if (!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
            int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
            serviceQuestion.setTextColor(textColor);
            locationName.setTextColor(textColor);
        }

        // Start the screen animations.
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        appLogoImage.startAnimation(slideInTopFadeInAnimation);
        locationName.startAnimation(slideInLeftFadeInAnimation);
        // The location name and the question share one Animation object, so they slide in
        // together.
        serviceQuestion.startAnimation(slideInLeftFadeInAnimation);
        listView.startAnimation(slideInBottomFadeInAnimation);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onDetach...");
        // The response listener checks for a null context, so clearing it here makes a reply that
        // arrives after detach get dropped instead of reaching the views.
        super.onDetach();

        // Clear the Context variable to help avoid any memory leaks.
        context = null;
    }

    /**
     * Rebuilds the rows from jsonCarWashServices and binds a fresh adapter. optString returns an
     * empty string for a missing field, so a service without a comingSoon or checkRestrictions
     * field counts as neither. getJSONObject throws JSONException for an element that is not an
     * object, and the catch then hides the list and shows an error message.
     */
    private void refreshCarWashServices() {

        Log.i("INFO", "Refresh Car Wash Services...");

        try {

            // Refresh the list of services.
            services.clear();

            // Entries keep the order of the array, and that order is the order of the rows on
            // screen.
            for (int serviceIndex = 0; serviceIndex < jsonCarWashServices.length(); serviceIndex++) {

                JSONObject jsonCarWashService = jsonCarWashServices.getJSONObject(serviceIndex);
                String serviceId = jsonCarWashService.optString("serviceId");
                String serviceName = jsonCarWashService.optString("serviceName");
                String checkRestrictions = jsonCarWashService.optString("checkRestrictions");
                String comingSoon = jsonCarWashService.optString("comingSoon");

                services.add(new CarWashMembershipServiceItem(serviceId, serviceName, checkRestrictions, comingSoon));
            }

            // If only one service is found, proceed automatically with that service.
            if (services.size() == 1) {
                // With exactly one service, for example a one-element array, the selection runs at
                // once as if that row had been tapped; the list is still bound below.
                processWashServiceSelection(services.get(0));
            }

            // A new adapter is made on each refresh, wrapping the same services list.
            CarWashMembershipServiceItemArrayAdapter carWashMembershipServiceItemArrayAdapter = new CarWashMembershipServiceItemArrayAdapter(context, R.layout.list_row_car_wash_membership_service_item, services);
            listView.setAdapter(carWashMembershipServiceItemArrayAdapter);
            carWashMembershipServiceItemArrayAdapter.notifyDataSetChanged();

            // An empty array leaves services empty, so the list that the response listener just
            // showed is hidden again and the message takes its place.
            if (services.isEmpty()) {
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Services Available");
            }
        } catch (JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Services");
        }
    }

    /**
     * One service of the location, as the service list answers it. The flags use "Y".
     */
    public class CarWashMembershipServiceItem {

        /**
         * The flags keep the raw strings from the reply; callers compare them with "Y", so any
         * other value, including an empty one, counts as no.
         */
        private String serviceId;
        private String serviceName;
        private String checkRestrictions;
        private String comingSoon;

        public CarWashMembershipServiceItem(String serviceId, String serviceName, String checkRestrictions, String comingSoon) {
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.checkRestrictions = checkRestrictions;
            this.comingSoon = comingSoon;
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
    }

    /**
     * Builds each row of the services list: the name, a white chevron, and a background chosen
     * from the coming-soon flag and the styled button colour. A click on any row goes to
     * processWashServiceSelection with that row's item.
     */
    public class CarWashMembershipServiceItemArrayAdapter extends ArrayAdapter<CarWashMembershipServiceItem> {
        /**
         * Kept alongside ArrayAdapter's own context, for getting the layout inflater in getView.
         */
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

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused, so each row's
            // views and listener belong to that call alone.
            View rowView = inflater.inflate(resourceId, parent, false);

            // Declared final so the click listener below can capture this row's item.
            final CarWashMembershipServiceItem carWashMembershipServiceItem = values.get(position);
            final String sServiceId = carWashMembershipServiceItem.getServiceId();
            String sComingSoon = carWashMembershipServiceItem.getComingSoon();

            // Update the name.
            TextView serviceName = rowView.findViewById(R.id.text_car_wash_membership_item_name);
            serviceName.setText(carWashMembershipServiceItem.getServiceName());

            // Assign the chevron color.
            ImageView chevron = rowView.findViewById(R.id.image_car_wash_membership_row_chevron);
            chevron.setColorFilter(Color.rgb(255, 255, 255));

            // Update the background.
            Drawable rowBackground = null;

            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // The background is picked in this order: a coming-soon row gets the disabled drawable
            // whatever the style says; otherwise a non-empty style value containing "rgb" becomes
            // a rounded rectangle in that colour; otherwise the default drawable is used.
            if (sComingSoon.equals("Y")) {

                rowBackground = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item_disabled);

            } else if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {

                int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);

                GradientDrawable gradientDrawable = new GradientDrawable();
                // The 8 passes through getPixelValueFromDpValue before it becomes the corner
                // radius.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonColor);

                rowBackground = gradientDrawable;
            } else {

                rowBackground = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            rowView.setBackground(rowBackground);

            // Coming-soon rows stay clickable; processWashServiceSelection answers them with the
            // notice dialog instead of moving on.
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
     * The selection is written into the map taken from this fragment's arguments, and that same
     * map is passed to the next screen.
     */
    private void processWashServiceSelection(CarWashMembershipServiceItem carWashMembershipServiceItem) {

        Log.i("INFO", "Process Wash Service Selection... Service ID [" + carWashMembershipServiceItem.getServiceId() + "]");

        String sServiceName = carWashMembershipServiceItem.getServiceName();

        // Save the selected service in the parameters map.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The id is stored before the branch below, so even a coming-soon choice leaves its id in
        // the map.
        parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", carWashMembershipServiceItem.getServiceId());

        // The flags are checked in order, and coming soon wins: a service with both flags set to
        // "Y" shows only the notice and never reaches the restrictions screen.
        if (carWashMembershipServiceItem.getComingSoon().equals("Y")) {

            // Display a message indicating this service is coming soon.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Coming Soon!");
            alertDialog.setMessage("The \"" + sServiceName + "\" service is not yet available at this location, but it's coming soon. Please stay tuned to take advantage of this service in the near future!");
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The dialog only informs: OK dismisses it and the member stays on this list to pick
            // another service.
            alertDialog.show();

        } else if (carWashMembershipServiceItem.getCheckRestrictions().equals("Y")) {

            // Ask about vehicle accessories; the answer goes into the map as KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS.
            ((TabsActivity) getActivity()).displayFragment("CarWashMembershipRestrictions", "", false, parametersMap);

        } else {

            // Display a fragment that allows the member to select one of the service's programs.
            ((TabsActivity) getActivity()).displayFragment("CarWashMembershipSelectProgram", "", false, parametersMap);
        }
    }

    /**
     * Puts the screen into its loading state and queues a GET for the location's services. The
     * results arrive later on the two listeners defined below, and nothing here waits for them.
     */
    private void getCarWashServices() {

        Log.i("INFO", "Get Car Wash Services...");

        // Update the GUI.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Invoke a web service to get the Car Wash services of the checked-in location.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // With no stored location id the default is an empty string, which goes into the query as
        // an empty locationid value.
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        String sWebServiceUrl = "https://www.carwash-service.example/ws/mobile/getcarwashservices.php?appid=YOUR_APP_ID&locationid="
                + Uri.encode(locationId);

        // Volley delivers this callback on the main thread, so it may update the views directly.
        Response.Listener<JSONArray> webServiceResponseListener = new Response.Listener<JSONArray>() {
            public void onResponse(JSONArray jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Services) = [" + jsonResponse.toString() + "]");

                // Ignore the response if the fragment is no longer attached.
                if (context == null) {
                    return;
                }

                // Stored in the field first, because refreshCarWashServices reads the array from
                // there rather than taking it as a parameter.
                jsonCarWashServices = jsonResponse;

                // Update the GUI.
                listView.setVisibility(View.VISIBLE);
                // The list is shown before the refresh; refreshCarWashServices hides it again if
                // the array is empty or an element fails to parse.
                infoMessage.setVisibility(View.GONE);

                // Refresh the list.
                refreshCarWashServices();
            }
        };

        // Only the text changes here: the list is still hidden from the loading state, so the
        // error message replaces "Loading...".
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Services)... Error Message [" + error.getMessage() + "]");

                // Update the GUI.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, sWebServiceUrl, null, webServiceResponseListener, webServiceErrorListener);
        // With caching off, each visit to this screen asks the server again instead of reusing an
        // earlier list.
        jsonArrayRequest.setShouldCache(false);

        // The request runs on AppManager's shared queue.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceUrl + "]");
    }
}
