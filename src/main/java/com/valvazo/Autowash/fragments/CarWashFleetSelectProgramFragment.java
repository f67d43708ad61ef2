/*
 * Shows the wash programs offered for the chosen location and service as a tappable list, and
 * hands the chosen program on to the next screen. onViewCreated fills the header from the app
 * styles and the fragment's parameters map, binds the list and message views, then queues a GET
 * request whose response is stored in jsonCarWashPrograms. refreshCarWashPrograms turns that array
 * into CarWashFleetProgramItem objects, drops programs that do not allow restrictions when the
 * restrictions flag is "Y", and binds them through the nested adapter. Tapping a row writes that
 * program's values into the parameters map and asks the hosting TabsActivity to show one of two
 * fragments, chosen by the activation method. The view fields must be bound before the request is
 * sent, and a response that arrives after onDetach is stored but not shown.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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

import com.android.volley.DefaultRetryPolicy;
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

/**
 * Holds the attached context, the view references bound in onViewCreated and the fetched program
 * array; the network callbacks read these fields after onViewCreated has returned.
 */
public class CarWashFleetSelectProgramFragment extends Fragment {

    /**
     * Set by both onAttach overloads and cleared in onDetach; the response callback treats null as
     * detached and stops there.
     */
    Context context;
    FrameLayout frameLayout;
    ListView listView;
    TextView infoMessage;
    TextView restrictionsMessage;

    /**
     * Holder for one program row, built from one element of the fetched array; every field keeps
     * the raw text from the response.
     */
    public class CarWashFleetProgramItem {

        private String programId;
        private String programName;
        private String checkRestrictions;
        private String allowRestrictions;
        private String price;
        private String perMinute;
        private String preAuthorizationAmount;
        private String activationMethod;
        private String nayaxMachineId;
        private String backgroundColor;

        /**
         * Stores the ten values in the order received; all are strings, so callers must keep this
         * argument order, because a swapped pair would still compile.
         */
        public CarWashFleetProgramItem(String programId, String programName, String checkRestrictions, String allowRestrictions, String price, String perMinute, String preAuthorizationAmount, String activationMethod, String nayaxMachineId, String backgroundColor) {
            this.programId = programId;
            this.programName = programName;
            this.checkRestrictions = checkRestrictions;
            this.allowRestrictions = allowRestrictions;
            this.price = price;
            this.perMinute = perMinute;
            this.preAuthorizationAmount = preAuthorizationAmount;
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

        public String getBackgroundColor() {
            return backgroundColor;
        }
    }

    /**
     * Builds list rows from the programs list it is given, which is the fragment's programs field;
     * refreshCarWashPrograms clears and refills that list before creating a new adapter.
     */
    public class CarWashFleetProgramItemArrayAdapter extends ArrayAdapter<CarWashFleetProgramItem> {
        private final Context context;
        private final int resourceId;
        private final List<CarWashFleetProgramItem> values;

        public CarWashFleetProgramItemArrayAdapter(Context context, int resourceId, List<CarWashFleetProgramItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            // The values are held in final locals so the anonymous click listener below can
            // capture them for this row.
            final CarWashFleetProgramItem carWashFleetProgramItem = values.get(position);
            final String sProgramId = carWashFleetProgramItem.getProgramId();
            final String sProgramName = carWashFleetProgramItem.getProgramName();

            final String sCheckRestrictions = carWashFleetProgramItem.getCheckRestrictions();
            final String sAllowRestrictions = carWashFleetProgramItem.getAllowRestrictions();
            final String sPrice = carWashFleetProgramItem.getPrice();
            final String sPerMinute = carWashFleetProgramItem.getPerMinute();
            final String sPreAuthorizationAmount = carWashFleetProgramItem.getPreAuthorizationAmount();
            final String sActivationMethod = carWashFleetProgramItem.getActivationMethod();
            final String sNayaxMachineId = carWashFleetProgramItem.getNayaxMachineId();
            final String sBackgroundColor = carWashFleetProgramItem.getBackgroundColor();

            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + sProgramId + "], Program Name [" + sProgramName + "]" +
                    ", Check Restrictions [" + sCheckRestrictions + "]" +
                    ", Allow Restrictions [" + sAllowRestrictions + "]" +
                    ", Activation Method [" + sActivationMethod + "]" +
                    ", Nayax ID [" + sNayaxMachineId + "]");

            final TextView programName = (TextView) rowView.findViewById(R.id.text_car_wash_fleet_item_name);
            programName.setText(sProgramName);

            final ImageView rowChevron = (ImageView) rowView.findViewById(R.id.image_car_wash_fleet_row_chevron);
            // The chevron is tinted white (255, 255, 255) whatever background the row ends up
            // with.
            rowChevron.setColorFilter(Color.rgb(255, 255, 255));

            // The app-wide row color from the styles section; optString gives an empty string when
            // the key is missing, which sends the choice to the drawable fallback below.
            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            //If a background color was provided for this program... it will override the default car wash button color...
            Drawable backgroundDrawable;
            // The per-program color wins only when it is present, is not the literal text "null",
            // is not empty, and contains "rgb"; a value such as "#0078C8" fails the last test and
            // falls through to the app-wide color check.
            if (sBackgroundColor != null && !"null".equals(sBackgroundColor) && !sBackgroundColor.isEmpty() && sBackgroundColor.indexOf("rgb") >= 0 ) {
                int selectedProgramColor = AppManager.getInstance().getColorWithRGB(sBackgroundColor);
                GradientDrawable selectedProgramDrawable = new GradientDrawable();
                // Rounded rectangle with an 8 dp corner radius, converted to pixels by AppManager.
                selectedProgramDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                selectedProgramDrawable.setShape(GradientDrawable.RECTANGLE);
                selectedProgramDrawable.setColor(selectedProgramColor);
                backgroundDrawable = selectedProgramDrawable;
            }
            else if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int membershipColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
                GradientDrawable membershipDrawable = new GradientDrawable();
                membershipDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                membershipDrawable.setShape(GradientDrawable.RECTANGLE);
                membershipDrawable.setColor(membershipColor);
                backgroundDrawable = membershipDrawable;
            }
            else {
                // Neither color string qualified, so the row uses the packaged list-item drawable.
                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            rowView.setBackground(backgroundDrawable);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Program... ID [" + sProgramId + "]");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Reads the parameters map that opened this fragment, which already holds the
                    // location and service values, and adds the selected program's fields before
                    // passing the map on.
                    HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", sProgramId);
                    parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", sProgramName);
                    parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE", sPrice);
                    parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PER_MINUTE", sPerMinute);
                    parametersMap.put("com.valvazo.Autowash.KEY_PRE_AUTHORIZATION_AMOUNT", sPreAuthorizationAmount);
                    parametersMap.put("com.valvazo.Autowash.KEY_ACTIVATION_METHOD", sActivationMethod);
                    parametersMap.put("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);

                    // Only an exact, case-sensitive match of the activation method against this
                    // literal picks the first fragment; any other value, including an empty string
                    // from a missing key, goes to the wash-code fragment.
                    if (sActivationMethod.equals("nayax")) {
                        //Launch Nayax Fragment...
                        ((TabsActivity) getActivity()).displayFragment("CarWashFleetNayax", "", false, parametersMap);
                    }
                    else {
                        //Launch Wash Code Fragment...
                        ((TabsActivity) getActivity()).displayFragment("CarWashFleetWashCode", "", false, parametersMap);
                    }
                }
            });

            return rowView;
        }
    }

    /**
     * Last program array received from the server; onResponse sets it before its detached check,
     * so it holds the latest response even when nothing was shown.
     */
    JSONArray jsonCarWashPrograms;
    /**
     * Backing list for the adapter; refreshCarWashPrograms clears it first so a repeated response
     * does not duplicate rows.
     */
    ArrayList<CarWashFleetProgramItem> programs = new ArrayList<CarWashFleetProgramItem>();

    /**
     * Called when this Fragment is attached to an Activity.
     * This method can be used as a way to get access to the Activity that this Fragment will be associated with
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onAttach(Context)...");
        // Both overloads store the host here; where the platform's onAttach(Context) also calls
        // onAttach(Activity), the field is just written twice with the same object.
        onAttachToContext(context);
    }

    /**
     * Called when this Fragment is attached to an Activity.
     * This method can be used as a way to get access to the Activity that this Fragment will be associated with
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Stores the context this Fragment is attached to.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onCreate...");
    }

    /**
     * The system calls this to obtain the layout of a Fragment.
     * The container ViewGroup is the view group in the already-existing layout into which the fragment's layout will be injected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onCreateView...");
        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_car_wash_fleet_select_program, container, false);
    }

    /**
     * Called immediately after onCreateView() has returned, but before any saved state has been restored into the view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onViewCreated...");

        // A JSONException from the required style, logo or location keys below skips the rest of
        // this setup, including the program request, so the layout keeps its initial state.
        try {

            // getJSONObject and getString throw when the key is missing, unlike the opt calls used
            // elsewhere, so this URL must be present.
            final String sViewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // The image is loaded into a detached ImageView only to get its drawable, which then
            // becomes the container's background.
            final ImageView ivBackgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_select_program_container);

            Picasso.with(view.getContext()).load(sViewBackgroundImageUrl).into(ivBackgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + sViewBackgroundImageUrl + "]");
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // The condition reduces to: flag non-empty and not "Y". So "N" sets the plain
                    // image, while "Y" or an empty or missing flag takes the blur path.
                    if (! sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.isEmpty() || ! sViewBackgroundImageBlur.equals("Y"))) {
                        frameLayout.setBackground(ivBackgroundImage.getDrawable());
                    }
                    else {
                        try {
                            ImageView blurImage = ivBackgroundImage;
                            // Treats the loaded drawable as a BitmapDrawable; the blur runs on a
                            // quarter-size copy to cut memory and work, and the result is scaled
                            // back up by four.
                            Bitmap original = ((BitmapDrawable) blurImage.getDrawable()).getBitmap();
                            // Sizes are truncated to int: a 1081 x 1921 image becomes 270 x 480,
                            // and after the 4x scale below it is 1080 x 1920, so up to three
                            // pixels per side can be lost.
                            original = Bitmap.createScaledBitmap(original, (int) (original.getWidth() * 0.25), (int) (original.getHeight() * 0.25), false);
                            original = AppManager.getInstance().blurImage(original);
                            original = Bitmap.createScaledBitmap(original, (int) (original.getWidth() * 4.0), (int) (original.getHeight() * 4.0), false);
                            blurImage.setImageBitmap(original);
                            frameLayout.setBackground(blurImage.getDrawable());
                        }
                        catch (OutOfMemoryError ex) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + ex.getMessage() + "]");
                            frameLayout.setBackground(ivBackgroundImage.getDrawable());
                        }
                    }
                }

                @Override
                public void onError() {
                    // On failure the container keeps the background from its layout.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");

            final ImageView ivAppLogo = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
            // Uses the attached context field rather than the view's context.
            Picasso.with(context).load(sAppLogoImageUrl).into(ivAppLogo);

            // The arguments bundle must carry this map; it supplies the location name shown here
            // and the service id for the request.
            final HashMap<String,String> parametersMap = (HashMap<String,String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            final String sLocationName = parametersMap.get("com.valvazo.Autowash.KEY_LOCATION_NAME");

            TextView textLocationName = (TextView) view.findViewById(R.id.text_car_wash_fleet_location_name);
            textLocationName.setText(sLocationName);

            infoMessage = (TextView) view.findViewById(R.id.text_car_wash_fleet_select_program_info_message);

            restrictionsMessage = (TextView) view.findViewById(R.id.text_car_wash_fleet_select_program_restrictions_message);

            listView = (ListView) view.findViewById(R.id.listview_car_wash_fleet_programs);

            String sSelectedServiceId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID");
            // The request is sent only after infoMessage, restrictionsMessage and listView are
            // bound above, because getCarWashProgramsFleet sets their visibility at once.
            getCarWashProgramsFleet(sSelectedServiceId);

            TextView textQuestion = (TextView) view.findViewById(R.id.text_car_wash_fleet_program_question);

            String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

            // The text color applies only when the style string contains "rgb"; it covers the
            // question, the location name and the restrictions note, but not the list rows.
            if (sCarWashMembershipTextColor != null && ! sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
                int iColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
                textQuestion.setTextColor(iColor);
                textLocationName.setTextColor(iColor);
                restrictionsMessage.setTextColor(iColor);
            }

            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            ListView listView = (ListView) view.findViewById(R.id.listview_car_wash_fleet_programs);

            // One left-slide animation object is shared by the location name and the question, so
            // both move together.
            ivAppLogo.startAnimation(slideInTopFadeInAnimation);
            textLocationName.startAnimation(slideInLeftFadeInAnimation);
            textQuestion.startAnimation(slideInLeftFadeInAnimation);
            listView.startAnimation(slideInBottomFadeInAnimation);
        }
        catch (JSONException ex) {
            Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    /**
     * Called when the fragment is no longer attached to its activity.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onDetach...");
        super.onDetach();
        // Clearing the context tells any later network response not to update the views.
        this.context = null;
    }

    /**
     * Rebuilds the program list from jsonCarWashPrograms, applies the restrictions filter, binds a
     * new adapter and sets the empty and restrictions messages; it expects the array and the view
     * fields to be set already.
     */
    private void refreshCarWashPrograms() {
        Log.i("INFO", "Refresh Car Wash Programs...");

        HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The vehicle's restrictions flag from the parameters map; it is null when the key is
        // absent.
        String sHasRestrictions = parametersMap.get("com.valvazo.Autowash.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS");

        try {
            programs.clear();

            for (int i = 0; i < jsonCarWashPrograms.length(); i++) {
                // getJSONObject throws when an element is not an object, which sends control to
                // the catch below, where the list is hidden and an error is shown.
                JSONObject json = jsonCarWashPrograms.getJSONObject(i);

                // optString yields an empty string for missing keys, so a missing field becomes an
                // empty string on the item.
                String sProgramId = json.optString("programId");
                String sProgramName = json.optString("programName");

                String sCheckRestrictions = json.optString("checkRestrictions");
                String sAllowRestrictions = json.optString("allowRestrictions");

                String sPrice = json.optString("price");
                String sPerMinute = json.optString("perMinute");
                String sPreAuthorizationAmount = json.optString("preAuthorizationAmount");
                String sActivationMethod = json.optString("activationMethod");
                String sNayaxMachineId = json.optString("nayaxMachineId");

                String sBackgroundColor = json.optString("backgroundColor");

                // When the vehicle has restrictions ("Y"), only programs whose
                // allowRestrictions is exactly "Y" are listed. A missing or any other value lists
                // every program.
                if(sHasRestrictions != null && sHasRestrictions.equals("Y")) {
                    // For example, with the flag "Y" and three programs whose allowRestrictions
                    // are "Y", "N" and empty, only the first is listed; with the flag "N" all
                    // three are.
                    if(sAllowRestrictions.equals("Y")) {
                        programs.add(new CarWashFleetProgramItem(sProgramId,
                                sProgramName,
                                sCheckRestrictions,
                                sAllowRestrictions,
                                sPrice,
                                sPerMinute,
                                sPreAuthorizationAmount,
                                sActivationMethod,
                                sNayaxMachineId,
                                sBackgroundColor));
                    }
                }
                else {
                    programs.add(new CarWashFleetProgramItem(sProgramId,
                            sProgramName,
                            sCheckRestrictions,
                            sAllowRestrictions,
                            sPrice,
                            sPerMinute,
                            sPreAuthorizationAmount,
                            sActivationMethod,
                            sNayaxMachineId,
                            sBackgroundColor));
                }
            }

            // A fresh adapter is created on each refresh over the same programs list.
            CarWashFleetProgramItemArrayAdapter carWashFleetProgramItemArrayAdapter = new CarWashFleetProgramItemArrayAdapter(context, R.layout.list_row_car_wash_fleet_service_item, programs);

            listView.setAdapter(carWashFleetProgramItemArrayAdapter);

            // Non-empty results depend on onResponse having already made the list visible and
            // hidden the info message.
            if (programs.isEmpty()) {
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Programs Available");
            }

            // The restrictions note is shown only when the restrictions flag is exactly "Y".
            int restrictionMessage = (sHasRestrictions != null && sHasRestrictions.equals("Y")) ? View.VISIBLE : View.GONE;
            restrictionsMessage.setVisibility(restrictionMessage);
        }
        catch (JSONException ex) {
            Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");

            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Programs");
        }
    }

    /**
     * Shows a loading state, builds the request URL from the stored location id and the given
     * service id, and queues a single GET whose callbacks update the views.
     */
    private void getCarWashProgramsFleet(final String selectedServiceId) {

        Log.i("INFO", "Get Car Wash Programs Fleet... Selected Service ID [" + selectedServiceId + "]");

        // Hides the list and restrictions note until a response arrives; infoMessage carries the
        // loading text and, on failure, the error text.
        listView.setVisibility(View.GONE);
        restrictionsMessage.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        //Get location id from shared preferences..
        SharedPreferences sp = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // An absent location id is sent as an empty query value.
        String sLocationId = sp.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // The location and service ids are appended as query parameters exactly as given.
        String strUrl = "https://api.carwash.example/ws/mobile/getcarwashprogramsfleet.php?appid=YOUR_APP_ID&locationid=" + sLocationId + "&serviceid=" + selectedServiceId;
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Programs Fleet) = [" + response.toString() + "]");
                // Stored before the detached check so the latest data is kept even after the
                // fragment has left its activity.
                jsonCarWashPrograms = response;

                // After onDetach the context is null, so the views are not touched.
                if (context == null) {
                    return;
                }

                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshCarWashPrograms();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs Fleet)... Error Message [" + error.getMessage() + "]");
                // Only the message text changes; the info message is already visible from the
                // loading state, and the list stays hidden.
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, strUrl, null, responseListener , errorListener);
        // Bypasses the request queue's cache so each call fetches the programs from the server.
        jsonArrayRequest.setShouldCache(false);

        //Ensures that we do NOT resubmit this webservice call
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // The request is queued on the shared AppManager queue and this method returns at once;
        // results arrive later through the two listeners above.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + strUrl + "]");
    }
}
