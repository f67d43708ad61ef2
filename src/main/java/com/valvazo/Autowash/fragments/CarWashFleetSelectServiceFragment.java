/*
 * Lists the car wash services a fleet user can pick at the selected location and sends the chosen
 * service to its next screen. onViewCreated styles the view from the appContent JSON in
 * AppManager, reads the location name from the BUNDLE_PARAMETERS_MAP argument and starts a Volley
 * GET in getCarWashServicesFleet. The success listener stores the array in jsonCarWashServices,
 * and refreshCarWashServices turns it into CarWashFleetServiceItem objects in the services list
 * that backs the row adapter. A row tap, or a lone available service right after loading, writes
 * the selection into the parameters map and asks TabsActivity to show the restrictions, program or
 * activation screen. The request is tagged with this fragment so that onDestroyView can cancel it.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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

import com.android.volley.DefaultRetryPolicy;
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

public class CarWashFleetSelectServiceFragment extends Fragment {

    /**
     * One list instance for the fragment's lifetime: refreshCarWashServices refills it, and the
     * same object is handed to the adapter, so its contents are what the rows show.
     */
    ArrayList<CarWashFleetServiceItem> services = new ArrayList<CarWashFleetServiceItem>();

    /**
     * Host context set by either onAttach overload and nulled in onDetach; logo loading, animation
     * loading and the adapter all read it, so they assume the fragment is attached.
     */
    Context context;
    FrameLayout frameLayout;
    ListView listView;
    /**
     * Holds the last successful response array; it is null until the success listener writes it,
     * just before refreshCarWashServices reads it.
     */
    JSONArray jsonCarWashServices;
    /**
     * Status line shared by the loading, empty and error states; it is shown in place of listView
     * whenever the list is hidden.
     */
    TextView infoMessage;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Both overloads route here, so context is set whichever onAttach the platform version
     * invokes.
     */
    private void onAttachToContext(Context activity) {

        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onCreateView...");

        // The view is inflated without attaching it to container; all view lookups and the service
        // request wait for onViewCreated.
        return inflater.inflate(R.layout.fragment_car_wash_fleet_select_service, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onViewCreated...");

        // getJSONObject and getString throw JSONException when a key is absent, which jumps
        // straight to the catch and skips every later step, including the service request.
        try {

            String sCarWashMembershipTextColor = "";

            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Off-screen ImageView that only serves as Picasso's target; its drawable is copied
            // onto the container background after a successful load.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_select_service_container);


            // The load is asynchronous, so the callback runs after onViewCreated has returned;
            // onError leaves the container background unchanged.
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            // Blur is on by default: a missing or empty value, or "Y", takes the
                            // blur path, and any other value, such as "N", uses the image as
                            // loaded.
                            if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                                try {
                                    // Blur a Scaled-Down Version of the Background Image
                                    ImageView scaledImage =  backgroundImage;
                                    // scaledImage is the same object as backgroundImage, so the
                                    // later setImageBitmap replaces the loaded drawable in place.
                                    Bitmap bitmap = ((BitmapDrawable) scaledImage.getDrawable()).getBitmap();
                                    float scaledImageRatio = (float) 0.25;
                                    // Blurring a quarter-size copy costs less work and memory; for
                                    // example a 1080x1920 bitmap becomes 270x480. The int cast
                                    // truncates, so a width of 1081 also gives 270.
                                    int width = (int) (bitmap.getWidth() * scaledImageRatio);
                                    int height = (int) (bitmap.getHeight() * scaledImageRatio);
                                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                                    bitmap = AppManager.getInstance().blurImage(bitmap);

                                    // Restore the Blurred Image to Approximately its Original Size
                                    float scaledUpImageRatio = (float) 4;
                                    // Multiplying by 4 turns 270x480 back into 1080x1920, but a
                                    // truncated source such as 1081 wide comes back as 1080, so
                                    // the size is only approximately restored.
                                    width = (int) (bitmap.getWidth() * scaledUpImageRatio);
                                    height = (int) (bitmap.getHeight() * scaledUpImageRatio);
                                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

                                    scaledImage.setImageBitmap(bitmap);
                                    frameLayout.setBackground(scaledImage.getDrawable());

                                } catch (OutOfMemoryError exception) {
                                    // If scaling or blurring runs out of memory, the background
                                    // falls back to whatever drawable backgroundImage holds at
                                    // that moment.
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }

                            } else {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }

                        @Override
                        public void onError() {
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            // Get and Set the App Logo Image
            String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");
            ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
            // The logo loads asynchronously straight into its layout view, and unlike the
            // background load, no callback handles a failure.
            Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

            // The caller must supply a serializable map under BUNDLE_PARAMETERS_MAP in the
            // arguments; it carries the location name here and the selections made on this screen.
            HashMap<String, String> parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            String sLocationName = parametersMap.get("com.valvazo.Autowash.KEY_LOCATION_NAME");

            TextView locationName = (TextView) view.findViewById(R.id.text_car_wash_fleet_location_name);
            locationName.setText(sLocationName);

            infoMessage = (TextView) view.findViewById(R.id.text_car_wash_fleet_select_service_info_message);

            listView = (ListView) view.findViewById(R.id.listview_car_wash_fleet_services);

            // Called only after listView and infoMessage are bound, because it toggles both at
            // once and its listeners use them later; it returns immediately and the list fills
            // when the response arrives.
            getCarWashServicesFleet();

            TextView serviceQuestion = (TextView) view.findViewById(R.id.text_car_wash_fleet_service_question);

            // If a Membership Text Color is Specified... Then Set It
            sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            // The color is applied only when the value contains "rgb"; AppManager.getColorWithRGB
            // converts it, and the result is shared by the question text and the location name.
            if (!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
                int carWashMembershipTextColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
                serviceQuestion.setTextColor(carWashMembershipTextColor);
                locationName.setTextColor(carWashMembershipTextColor);
            }

            // Get animations from XML
            Animation slideinTF = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_top_fade_in);
            // slideinLF is a single Animation object started on both locationName and
            // serviceQuestion, so those two views run the same slide-in.
            Animation slideinLF = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_left_fade_in);
            Animation slideinBF = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_bottom_fade_in);

            // Uses the same id as listView, so this is the same list view that was bound earlier.
            ListView listviewServices = (ListView) view.findViewById(R.id.listview_car_wash_fleet_services);

            // Start animations
            appLogoImage.startAnimation(slideinTF);
            locationName.startAnimation(slideinLF);
            serviceQuestion.startAnimation(slideinLF);
            listviewServices.startAnimation(slideinBF);

        } catch (JSONException exception) {
            // Only JSONException is caught; setup stops at whichever lookup failed, and the steps
            // after it never run.
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onStart...");

        super.onStart();
    }

    /**
     * Start and stop only log, so a pending request survives onStop and is cancelled only in
     * onDestroyView.
     */
    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDestroyView() {

        // Cancels every queued or in-flight request tagged with this fragment (the tag is set in
        // getCarWashServicesFleet), so Volley delivers no response to listeners that would touch
        // views being torn down.
        AppManager.getInstance().httpRequestQueue.cancelAll(this);

        super.onDestroyView();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onDetach...");

        super.onDetach();

        // Cleared after super.onDetach; any code that reads context after this point sees null.
        context = null;
    }


    /**
     * Rebuilds services from jsonCarWashServices and binds a new adapter. It is called only from
     * the success listener, after the list has been made visible, and it may hide the list again
     * when nothing usable came back.
     */
    private void refreshCarWashServices() {

        Log.i("INFO", "Refresh Car Wash Services...");

        try {
            // Clearing first keeps a repeated response from appending duplicate rows to the shared
            // list.
            services.clear();

            for (int i = 0; i < jsonCarWashServices.length(); i++) {

                // getJSONObject throws JSONException when an element is not an object; that drops
                // into the catch, which shows the error message and skips binding the adapter.
                JSONObject jsonCarWashService = jsonCarWashServices.getJSONObject(i);

                // optString returns "" for a missing key rather than null, so later equals checks
                // compare against "". Every field stays a string, including counts and amounts.
                String serviceId = jsonCarWashService.optString("serviceId");
                String serviceName = jsonCarWashService.optString("serviceName");
                String checkRestrictions = jsonCarWashService.optString("checkRestrictions");
                String comingSoon = jsonCarWashService.optString("comingSoon");
                String programId = jsonCarWashService.optString("programId");
                String programName = jsonCarWashService.optString("programName");
                String programCount = jsonCarWashService.optString("programCount");
                String programPrice = jsonCarWashService.optString("price");
                String perMinute = jsonCarWashService.optString("perMinute");
                String preAuthorizationAmount = jsonCarWashService.optString("preAuthorizationAmount");
                String activationMethod = jsonCarWashService.optString("activationMethod");
                String nayaxMachineId = jsonCarWashService.optString("nayaxMachineId");

                services.add(new CarWashFleetServiceItem(serviceId, serviceName, checkRestrictions, comingSoon, programId, programName, programCount, programPrice, perMinute, preAuthorizationAmount, activationMethod, nayaxMachineId));
            }

            // With exactly one service that is not coming soon, the screen is skipped and the same routing as a row tap
            // runs at once: restrictions first, then program count, then activation method. The
            // adapter is still set below.
            if (services.size()==1 && !services.get(0).getComingSoon().equals("Y")) {

                // Runs the same routing as the row click listener in getView, but for the
                // automatically chosen item; the service ID is stored before any branch.
                CarWashFleetServiceItem singleCarWashService = services.get(0);

                // Get values from the Fleet Service object
                final String sServiceId = singleCarWashService.getServiceId();
                final String sCheckRestrictions = singleCarWashService.getCheckRestrictions();
                final String sProgramId = singleCarWashService.getProgramId();
                final String sProgramName = singleCarWashService.getProgramName();
                final String sProgramCount = singleCarWashService.getProgramCount();
                final String sProgramPrice = singleCarWashService.getPrice();
                final String sPerMinute = singleCarWashService.getPerMinute();
                final String sPreAuthorizationAmount = singleCarWashService.getPreAuthorizationAmount();
                final String sActivationMethod = singleCarWashService.getActivationMethod();
                final String sNayaxMachineId = singleCarWashService.getNayaxMachineId();

                // Get current Bundle of Parameters
                Bundle bundle = getArguments();
                final HashMap<String, String> parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

                // Set the selected service in the parameters map of properties to be used in the next stage or next fragment
                parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", sServiceId);

                // Restrictions take precedence over everything else. getActivity() must be a
                // TabsActivity, or the cast fails.
                if (sCheckRestrictions.equals("Y")) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetRestrictions", "", false, parametersMap);

                } else {
                    // programCount must parse as an integer: "3" opens program selection, while
                    // "1" or "0" falls through and selects this service's single program directly.
                    if (Integer.valueOf(sProgramCount) > 1) {
                        ((TabsActivity) getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parametersMap);

                    } else {

                        // Set the selected program in the parameters map of properties to be used in the next stage or next fragment
                        parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", sProgramId);
                        // Program, price, pre-authorization and activation details are stored only
                        // on this single-program path; the restrictions and program screens
                        // receive just the service ID.
                        parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", sProgramName);

                        parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE", sProgramPrice);

                        parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PER_MINUTE", sPerMinute);
                        parametersMap.put("com.valvazo.Autowash.KEY_PRE_AUTHORIZATION_AMOUNT", sPreAuthorizationAmount);

                        // Set the Activation Method and the Nayax Machine ID in the Parameters Map of Properties
                        parametersMap.put("com.valvazo.Autowash.KEY_ACTIVATION_METHOD", sActivationMethod);
                        parametersMap.put("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);

                        // Display Fragment Based on Activation Method
                        if (sActivationMethod.equals("nayax")) {
                            // Display Nayax Fragment
                            ((TabsActivity) getActivity()).displayFragment("CarWashFleetNayax", "", false, parametersMap);

                        } else {
                            // Display Wash Code Fragment
                            ((TabsActivity) getActivity()).displayFragment("CarWashFleetWashCode", "", false, parametersMap);
                        }
                    }
                }
            }

            // Add the Array of Car Wash Fleet Services Data
            CarWashFleetServiceItemArrayAdapter carWashFleetServiceItemArrayAdapter = new CarWashFleetServiceItemArrayAdapter(context, R.layout.list_row_car_wash_fleet_service_item, services);
            // The adapter is given the services list itself, and each refresh replaces any adapter
            // set by an earlier response.
            listView.setAdapter(carWashFleetServiceItemArrayAdapter);
            carWashFleetServiceItemArrayAdapter.notifyDataSetChanged();

            // An empty array reverses the visibility the success listener just set and shows the
            // status message instead.
            if (services.isEmpty()) {
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Services Available");
            }

        } catch (JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
            // The error state mirrors the empty state with a different message; items parsed
            // before the failure stay in services but are not bound by this call.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Services");
        }
    }


    /**
     * Immutable holder for one service row, keeping the raw response strings; as a non-static
     * inner class, each instance holds a reference to the fragment.
     */
    public class CarWashFleetServiceItem {

        private String serviceId;
        private String serviceName;
        private String checkRestrictions;
        private String comingSoon;
        private String programId;
        private String programName;
        private String programCount;
        private String price;
        private String perMinute;
        private String preAuthorizationAmount;
        private String activationMethod;
        private String nayaxMachineId;


        /**
         * All twelve parameters are Strings, so the order must match the call in
         * refreshCarWashServices; swapped arguments would still compile.
         */
        public CarWashFleetServiceItem(String serviceId, String serviceName, String checkRestrictions,  String comingSoon, String programId, String programName, String programCount, String price, String perMinute, String preAuthorizationAmount, String activationMethod, String nayaxMachineId) {

            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.checkRestrictions = checkRestrictions;
            this.comingSoon = comingSoon;
            this.programId = programId;
            this.programName = programName;
            this.programCount = programCount;
            this.price = price;
            this.perMinute = perMinute;
            this.preAuthorizationAmount = preAuthorizationAmount;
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

        public String getPrice() {
            return price;
        }

        public String getPerMinute() {
            return perMinute;
        }

        public String getPreAuthorizationAmount() {
            return preAuthorizationAmount;
        }

        public String getActivationMethod() {
            return activationMethod;
        }

        public String getNayaxMachineId() {
            return nayaxMachineId;
        }
    }

    /**
     * Adapter over the services list; it keeps its own context and list references because getView
     * uses them for inflation and item lookup.
     */
    public class CarWashFleetServiceItemArrayAdapter extends ArrayAdapter<CarWashFleetServiceItem> {

        private final Context context;
        private final List<CarWashFleetServiceItem> values;
        private final int resourceId;

        public CarWashFleetServiceItemArrayAdapter(Context context, int resourceId, List<CarWashFleetServiceItem> values) {

            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a new row, and the click listener below captures the final locals
            // of this position's item.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(resourceId, parent, false);

            final CarWashFleetServiceItem carWashFleetServiceItem = values.get(position);

            // Get values from the Car Wash Service
            final String sServiceId = carWashFleetServiceItem.getServiceId();
            final String sServiceName = carWashFleetServiceItem.getServiceName();
            final String sCheckRestrictions = carWashFleetServiceItem.getCheckRestrictions();
            final String sComingSoon = carWashFleetServiceItem.getComingSoon();
            final String sProgramId = carWashFleetServiceItem.getProgramId();
            final String sProgramName = carWashFleetServiceItem.getProgramName();
            final String sProgramCount = carWashFleetServiceItem.getProgramCount();
            final String sProgramPrice = carWashFleetServiceItem.getPrice();
            final String sPerMinute = carWashFleetServiceItem.getPerMinute();
            final String sPreAuthorizationAmount = carWashFleetServiceItem.getPreAuthorizationAmount();
            final String sActivationMethod = carWashFleetServiceItem.getActivationMethod();
            final String sNayaxMachineId = carWashFleetServiceItem.getNayaxMachineId();

            Log.i("INFO", "Created Car Wash Service Item Row... Service ID [" + sServiceId + "], Service Name [" + sServiceName + "], Check Restrictions [" + sCheckRestrictions + "], Coming Soon [" + sComingSoon + "], Program ID [" + sProgramId + "], Program Count [" + sProgramCount + "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "]");

            final TextView serviceName = (TextView) rowView.findViewById(R.id.text_car_wash_fleet_item_name);
            serviceName.setText(sServiceName);

            ImageView chevron = (ImageView) rowView.findViewById(R.id.image_car_wash_fleet_row_chevron);
            // The chevron is tinted white whatever background the row gets below.
            chevron.setColorFilter(Color.rgb(255,255,255));

            // if app color set accordingly
            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // optString gives "" when the button-color style is absent, which leads to the default
            // drawable.
            Drawable drawable;

            // Background precedence: a coming-soon row always gets the disabled drawable, even
            // when a button color is set; otherwise an "rgb" value builds a rounded rectangle, and
            // anything else uses the default drawable.
            if (sComingSoon.equals("Y")) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item_disabled);
            }
            else if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int carWashMembershipButtonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);

                GradientDrawable gradient = new GradientDrawable();
                // The 8dp radius is converted to pixels by AppManager, so the rounding keeps the
                // same physical size across screen densities.
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);
                gradient.setColor(carWashMembershipButtonColor);

                drawable = gradient;
            }
            else {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            rowView.setBackground(drawable);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Selected Service... ID [" + sServiceId + "]");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Get current Bundle of Parameters
                    Bundle bundle = getArguments();
                    // The map is read from the fragment's arguments at click time, not captured
                    // when the row was built.
                    HashMap<String, String> parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

                    // Set the selected service in the parameters map of properties to be used in the next stage or next fragment
                    parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", sServiceId);

                    // A coming-soon row has already written its service ID into the map, but it
                    // only shows the dialog and navigates nowhere; OK just dismisses it.
                    if (sComingSoon.equals("Y")) {
                        // Built with the adapter's context, which is the fragment context passed
                        // in when the adapter was created.
                        AlertDialog alertDialogComingSoonToLocation = new AlertDialog.Builder(context).create();
                        alertDialogComingSoonToLocation.setTitle("Coming Soon!");
                        alertDialogComingSoonToLocation.setMessage("The \"" + sServiceName + "\" service is not yet available at this location, but it's coming soon. Please stay tuned to take advantage of this service in the near future!");
                        alertDialogComingSoonToLocation.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialogComingSoonToLocation.show();

                    } else {

                        // Same precedence as the single-service path in refreshCarWashServices:
                        // restrictions first, then program count, then activation method.
                        if (sCheckRestrictions.equals("Y")) {
                            ((TabsActivity) getActivity()).displayFragment("CarWashFleetRestrictions", "", false, parametersMap);

                        } else {
                            // The same integer rule applies here: a count above 1 goes to program
                            // selection, and otherwise this row's own program is stored.
                            if (Integer.valueOf(sProgramCount) > 1) {
                                ((TabsActivity) getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parametersMap);

                            } else {

                                // Set the selected program in the parameters map of properties to be used in the next stage or next fragment
                                parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", sProgramId);
                                parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", sProgramName);

                                parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE", sProgramPrice);

                                parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PER_MINUTE", sPerMinute);
                                parametersMap.put("com.valvazo.Autowash.KEY_PRE_AUTHORIZATION_AMOUNT", sPreAuthorizationAmount);

                                // Set the Activation Method and the Nayax Machine ID in the Parameters Map of Properties
                                parametersMap.put("com.valvazo.Autowash.KEY_ACTIVATION_METHOD", sActivationMethod);
                                parametersMap.put("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);


                                // Display Fragment Based on Activation Method
                                if (sActivationMethod.equals("nayax")) {
                                    // Display Nayax Fragment
                                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetNayax", "", false, parametersMap);

                                } else {
                                    // Display Wash Code Fragment
                                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetWashCode", "", false, parametersMap);
                                }
                            }
                        }
                    }
                }
            });

            return rowView;
        }
    }

    /**
     * Shows the loading state, then queues a single GET whose listeners run later; the method
     * itself returns at once.
     */
    private void getCarWashServicesFleet() {

        Log.i("INFO", "Get Car Wash Services...");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences default to "", and an empty value is still appended to the query.
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        // Both values go through Uri.encode before being joined into the query string; for
        // example, a location id of "12 A" becomes "12%20A".
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // Prepare the Volley URL for Getting Car Wash Services for Fleet
        String url = "https://api.example/ws/mobile/getcarwashservicesfleet.php?appid=YOUR_APP_ID" + "&locationid=" + Uri.encode(locationId) + "&" + "email=" + Uri.encode(emailAddress);

        // Prepare the Volley Success Listener
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonCarWashServicesArray) {

                Log.i("INFO", "Web Service Response (Get Car Wash Services Fleet) = [" + jsonCarWashServicesArray.toString() + "]");

                // Stored before refreshCarWashServices runs, because that method reads this field
                // rather than taking a parameter.
                jsonCarWashServices = jsonCarWashServicesArray;

                // The list is shown unconditionally here; refreshCarWashServices hides it again
                // for an empty or malformed array.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshCarWashServices();
            }
        };

        // Prepare the Volley Error Listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Services Fleet)... Error Message [" + volleyError.getMessage() + "]");

                // Only the text changes: the list stays hidden, the message stays visible from the
                // loading state, and nothing issues the request again.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        // Prepare the Volley JSON Array Request
        JsonArrayRequest jsonCarWashServicesArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener);

        // With caching off, each load goes to the network instead of reusing a stored response.
        jsonCarWashServicesArrayRequest.setShouldCache(false);
        // Volley treats a negative retry count as no retries, so a failed or timed-out request
        // reaches errorListener after the first attempt. The initial timeout is Volley's default.
        jsonCarWashServicesArrayRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0f));
        // This tag is what onDestroyView passes to cancelAll.
        jsonCarWashServicesArrayRequest.setTag(this);

        // Access the RequestQueue through the singleton class.
        AppManager.getInstance().httpRequestQueue.add(jsonCarWashServicesArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
}
