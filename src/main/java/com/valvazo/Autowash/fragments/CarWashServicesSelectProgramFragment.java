/*
 * Shows the wash programs offered for one service at one location, and hands the program the user
 * taps on to a payment screen. onViewCreated reads styles and URLs from the shared app content and
 * loads the background and logo with Picasso. It takes the location name and service id from the
 * argument map and starts a Volley GET through getCarWashPrograms. The response is kept in
 * jsonCarWashPrograms, and refreshCarWashPrograms turns it into CarWashProgramItem rows that are
 * filtered when the arguments flag restrictions and bound through CarWashProgramItemArrayAdapter.
 * Tapping a row writes that program's fields into the argument map and asks TabsActivity to show
 * the payment fragment chosen by Constants.PAYMENT_PROCESSOR.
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.Constants;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-view state in fields so that the asynchronous image callback and the network callbacks
 * can reach the views found in onViewCreated.
 */
public class CarWashServicesSelectProgramFragment extends Fragment {

    /**
     * Set on attach and cleared to null in onDetach; the response listener checks it to decide
     * whether the fragment can still render.
     */
    Context context;
    /**
     * Last program array returned by the web service; it stays null until the first successful
     * response, and refreshCarWashPrograms reads it.
     */
    JSONArray jsonCarWashPrograms;
    TextView infoMessage;
    TextView restrictionsMessage;
    ListView listView;
    /**
     * The same list object is handed to each adapter, so clearing and refilling it in
     * refreshCarWashPrograms changes what the list shows.
     */
    ArrayList<CarWashProgramItem> programs = new ArrayList<CarWashProgramItem>();
    /**
     * Root container that receives the (possibly blurred) background image once Picasso finishes
     * loading it.
     */
    FrameLayout frameLayout;

    /**
     * Either attach overload may be the one the platform calls; both end in onAttachToContext, so
     * the context field is set whichever one runs.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onAttach(Context)...");

        onAttachToContext(context);

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onAttach(Activity)...");

        onAttachToContext(context);

    }

    /**
     * Single place where the context is stored, so both attach paths keep the same field in step.
     */
    private void onAttachToContext(Context context) {

        this.context = context;

    }

    /**
     * Only logs; the fragment restores no saved state and reads its arguments later, in
     * onViewCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onCreate...");

    }

    /**
     * Passes false so the inflated view is not added to container here; the framework attaches the
     * returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_services_select_program, container, false);

    }

    /**
     * Every setup step sits in one try block, so a JSONException stops the rest of setup,
     * including the program request and the animations.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onViewCreated...");

        try {

            // getJSONObject and getString throw JSONException when "styles" or the key is absent,
            // unlike the opt* calls used elsewhere, which return null or "".
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout; it only serves as Picasso's target, and
            // its drawable is then used as the frame background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = view.findViewById(R.id.fragment_car_wash_services_select_program_container);

            // The callback runs after the load finishes, which is after onViewCreated has
            // returned.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    // The blur runs when the flag is empty or exactly "Y"; any other value, such
                    // as "N", takes the else branch and shows the image unblurred.
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    if ( (sViewBackgroundImageBlur.isEmpty()) || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y")) ) {
                        try {
                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy processes one sixteenth of the pixels;
                            // for example 1080x1920 becomes 270x480, is blurred, then is scaled by
                            // 4 back to 1080x1920. Because of int truncation, a width of 1081
                            // returns as 1080.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 0.25), (int)(bitmap.getHeight() * 0.25), false);
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4, bitmap.getHeight() * 4, false);
                            backgroundImage.setImageBitmap(bitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (java.lang.OutOfMemoryError exception) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }

            });

            // Get URL for Car Wash App Logo
            String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");

            // Set App Logo Image
            ImageView appLogoImage = view.findViewById(R.id.img_car_wash_services_app_logo);
            // Uses the context field stored at attach time rather than the view's context; both
            // refer to the hosting activity while the fragment is attached.
            Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

            // Get parameters
            @SuppressWarnings("unchecked")
            HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            String sLocationName = parametersMap.get("com.valvazo.Autowash.KEY_LOCATION_NAME");

            TextView locationName = view.findViewById(R.id.text_car_wash_services_location_name);
            locationName.setText(sLocationName);

            // If there's more than one location, we should display the location name at the top
            locationName.setVisibility(AppManager.getInstance().appContent.optJSONArray("locations").length() > 1 ? View.VISIBLE : View.GONE);

            // The three views are stored in fields before getCarWashPrograms runs, because that
            // method and its listeners change their visibility and text.
            infoMessage = view.findViewById(R.id.text_car_wash_services_select_program_info_message);

            restrictionsMessage = view.findViewById(R.id.text_car_wash_services_select_program_restrictions_message);

            listView = view.findViewById(R.id.listview_car_wash_services_programs);

            // Get Car Wash Programs
            String sSelectedServiceId = parametersMap.get("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID");
            // Starts an asynchronous request and returns at once, so the styling and animations
            // below run while "Loading..." is still shown.
            getCarWashPrograms(sSelectedServiceId);

            TextView programQuestion = view.findViewById(R.id.text_car_wash_services_program_question);

            // STYLES: Car Wash Membership Colors
            String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            // Only values containing "rgb" are handed to getColorWithRGB; an empty or other value
            // leaves the colors from the layout.
            if (!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
                int appFontColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
                programQuestion.setTextColor(appFontColor);
                locationName.setTextColor(appFontColor);
                restrictionsMessage.setTextColor(appFontColor);
            }

            // Get Animations
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // slideInLeftFadeInAnimation is used for both the location name and the question text.
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Start Animations
            appLogoImage.startAnimation(slideInTopFadeInAnimation);
            locationName.startAnimation(slideInLeftFadeInAnimation);
            programQuestion.startAnimation(slideInLeftFadeInAnimation);
            listView.startAnimation(slideInBottomFadeInAnimation);

        }
        catch(JSONException exception) {
            // Views reached before the failure keep whatever was already set; the remaining views
            // keep their layout defaults.
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }

    }

    /**
     * Clearing context after super.onDetach marks the fragment as detached for a Volley response
     * that arrives late.
     */
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onDetach...");

        super.onDetach();
        this.context = null;

    }

    /**
     * Rebuilds the visible list from jsonCarWashPrograms, which must already be set; it is called
     * only from the response listener, right after that assignment.
     */
    private void refreshCarWashPrograms() {

        Log.i("INFO", "Refresh Car Wash Programs...");

        // Get parameters
        @SuppressWarnings("unchecked")
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // "Y" means only programs whose allowRestrictions is "Y" are listed and the restrictions
        // message is shown; null or any other value lists every program.
        String sHasRestrictions = parametersMap.get("com.valvazo.Autowash.KEY_CAR_WASH_SERVICES_HAS_RESTRICTIONS");

        // These locals are declared once and overwritten for each array entry; none keeps a value
        // from one program to the next, because every field is read again.
        String programId = "";
        String programName = "";
        String programDescription = "";
        String checkRestrictions = "";
        String allowRestrictions = "";
        String price = "";
        String discountPrice = "";
        String perMinute = "";
        String preAuthorizationAmount = "";
        String hidePrice = "";
        String timeCharge = "";
        String activationMethod = "";
        String nayaxMachineId = "";
        String backgroundColor = "";
        String textColor = "";
        String gradientTopColor = "";
        String gradientBottomColor = "";
        String applyDiscount = "";

        // Clearing first keeps a second refresh from appending duplicate rows to the shared list.
        programs.clear();

        for (int programIndex = 0; programIndex < jsonCarWashPrograms.length(); programIndex++) {

            JSONObject jsonCarWashProgram = jsonCarWashPrograms.optJSONObject(programIndex);

            // optString returns "" for a missing key and "null" for a JSON null, so the later "Y"
            // checks treat both as no.
            programId = jsonCarWashProgram.optString("programId");
            programName = jsonCarWashProgram.optString("programName");
            programDescription = jsonCarWashProgram.optString("programDescription");
            checkRestrictions = jsonCarWashProgram.optString("checkRestrictions");
            allowRestrictions = jsonCarWashProgram.optString("allowRestrictions");
            price = jsonCarWashProgram.optString("price");
            discountPrice = jsonCarWashProgram.optString("discountPrice");
            perMinute = jsonCarWashProgram.optString("perMinute");
            preAuthorizationAmount = jsonCarWashProgram.optString("preAuthorizationAmount");
            hidePrice = jsonCarWashProgram.optString("hidePrice");
            timeCharge = jsonCarWashProgram.optString("timeCharge");
            activationMethod = jsonCarWashProgram.optString("activationMethod");
            nayaxMachineId = jsonCarWashProgram.optString("nayaxMachineId");
            backgroundColor = jsonCarWashProgram.optString("backgroundColor");
            textColor = jsonCarWashProgram.optString("textColor");
            gradientTopColor = jsonCarWashProgram.optString("gradientTopColor");
            gradientBottomColor = jsonCarWashProgram.optString("gradientBottomColor");
            applyDiscount = jsonCarWashProgram.optString("applyDiscount");

            // Example: with the flag "Y", a program whose allowRestrictions is "N" or absent is
            // skipped; with the flag absent, the same program is added.
            if (sHasRestrictions != null && sHasRestrictions.equals("Y")) {
                if (allowRestrictions.equals("Y"))
                    programs.add(new CarWashProgramItem(programId, programName, programDescription, checkRestrictions, allowRestrictions, price, discountPrice, perMinute, preAuthorizationAmount, hidePrice, timeCharge, activationMethod, nayaxMachineId, backgroundColor, textColor, gradientTopColor, gradientBottomColor, applyDiscount));
            }
            else {
                programs.add(new CarWashProgramItem(programId, programName, programDescription, checkRestrictions, allowRestrictions, price, discountPrice, perMinute, preAuthorizationAmount, hidePrice, timeCharge, activationMethod, nayaxMachineId, backgroundColor, textColor, gradientTopColor, gradientBottomColor, applyDiscount));
            }

        }

        // Construct Custom Array Adapter to combine more than one column into a row
        CarWashProgramItemArrayAdapter carWashProgramItemArrayAdapter = new CarWashProgramItemArrayAdapter(context, R.layout.list_row_car_wash_program_item_gradient, programs);
        listView.setAdapter(carWashProgramItemArrayAdapter);

        carWashProgramItemArrayAdapter.notifyDataSetChanged();

        // If programs are not available, display info message
        if (programs.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Programs Available");
        }

        // If restrictions exist, display restrictions message
        int restrictionsVisibility = ((sHasRestrictions != null && sHasRestrictions.equals("Y")) ? View.VISIBLE : View.GONE);
        restrictionsMessage.setVisibility(restrictionsVisibility);

    }

    /**
     * Puts the screen into a loading state, builds the request URL from the stored location id and
     * the given service id, and queues a GET whose listeners fill or report on the list.
     */
    private void getCarWashPrograms(String selectedServiceId) {

        Log.i("INFO", "Get Car Wash Programs... Selected Service ID [" + selectedServiceId + "]");

        // The list stays hidden and "Loading..." stays shown until one of the listeners runs.
        listView.setVisibility(View.GONE);
        restrictionsMessage.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Get Location ID
        String sLocationId = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        String sWebServicesUrl = "https://carwash.example/ws/mobile/getcarwashprogramspurchase.php?appid=YOUR_APP_ID";

        // Append parameters to web services URL
        sWebServicesUrl += "&locationid=" + sLocationId + "&serviceid=" + selectedServiceId;

        // Create Success Listener
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {

            // Volley calls this on the main thread, so views can be changed directly here.
            @Override
            public void onResponse(JSONArray jsonResponse) {

                Log.i("INFO", "Web Service Response (Get Car Wash Programs) = [" + jsonResponse.toString() + "]");

                // The array is stored before the context check, so a detached fragment still keeps
                // the latest data even though nothing is drawn.
                jsonCarWashPrograms = jsonResponse;

                // Returns here when onDetach has run, so no views are touched and no adapter is
                // built with a null context.
                if (context == null)
                    return;

                // These visibilities are set before refreshCarWashPrograms, which may hide the
                // list again when it ends up empty.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshCarWashPrograms();

            }

        };

        // Create Error Listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            // Only the text changes: the info message stays visible and the list stays hidden from
            // the loading step.
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs)... Error Message [" + error.getMessage() + "]");

                // Display Error Message
                infoMessage.setText("Error Retrieving\nCar Wash Programs");

            }

        };

        // Create JSON Array Request
        JsonArrayRequest httpRequest = new JsonArrayRequest(JsonArrayRequest.Method.GET, sWebServicesUrl, null, responseListener, errorListener);
        // With caching off, each call goes to the network instead of reusing a stored response.
        httpRequest.setShouldCache(false);

        // Add HTTP Request to Request Queue
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServicesUrl + "]");

    }

    /**
     * Holds one program's fields as the strings the service returned; flags are compared with "Y"
     * where they are used, and as an inner class each item keeps a reference to the fragment.
     */
    public class CarWashProgramItem {

        private String programId;
        private String programName;
        private String programDescription;
        private String checkRestrictions;
        private String allowRestrictions;
        private String price;
        private String discountPrice;
        private String perMinute;
        private String preAuthorizationAmount;
        private String hidePrice;
        private String timeCharge;
        private String activationMethod;
        private String nayaxMachineId;
        private String backgroundColor;
        private String textColor;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String applyDiscount;

        /**
         * The 18 parameters are positional strings, so the refresh call must pass them in this
         * order; swapping two compiles but mixes up the fields.
         */
        public CarWashProgramItem(String programId, String programName, String programDescription, String checkRestrictions, String allowRestrictions, String price, String discountPrice, String perMinute, String preAuthorizationAmount, String hidePrice, String timeCharge, String activationMethod, String nayaxMachineId, String backgroundColor, String textColor, String gradientTopColor, String gradientBottomColor, String applyDiscount) {
            this.programId = programId;
            this.programName = programName;
            this.programDescription = programDescription;
            this.checkRestrictions = checkRestrictions;
            this.allowRestrictions = allowRestrictions;
            this.price = price;
            this.discountPrice = discountPrice;
            this.perMinute = perMinute;
            this.preAuthorizationAmount = preAuthorizationAmount;
            this.hidePrice = hidePrice;
            this.timeCharge = timeCharge;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.applyDiscount = applyDiscount;
        }

        public String getProgramId() {
            return this.programId;
        }

        public String getProgramName() {
            return this.programName;
        }

        public String getProgramDescription() {
            return this.programDescription;
        }

        public String getCheckRestrictions() {
            return this.checkRestrictions;
        }

        public String getAllowRestrictions() {
            return this.allowRestrictions;
        }

        public String getPrice() {
            return this.price;
        }

        public String getDiscountPrice() {
            return this.discountPrice;
        }

        public String getPerMinute() {
            return this.perMinute;
        }

        public String getPreAuthorizationAmount() { return this.preAuthorizationAmount; }

        public String getHidePrice() { return this.hidePrice; }

        public String getTimeCharge() {
            return this.timeCharge;
        }

        public String getActivationMethod() {
            return this.activationMethod;
        }

        public String getNayaxMachineId() {
            return this.nayaxMachineId;
        }

        public String getBackgroundColor() {
            return this.backgroundColor;
        }

        public String getTextColor() {
            return this.textColor;
        }

        public String getGradientTopColor() { return this.gradientTopColor; }

        public String getGradientBottomColor() { return this.gradientBottomColor; }

        public String getApplyDiscount() { return this.applyDiscount; }

    }

    /**
     * Builds each program row from a layout resource, colors it from the item's or the app's style
     * values, and wires the tap that starts payment.
     */
    public class CarWashProgramItemArrayAdapter extends ArrayAdapter<CarWashProgramItem> {

        /**
         * These fields keep the constructor arguments so that getView can inflate rows and read
         * items from the same list given to the superclass.
         */
        private final Context context;
        private final List<CarWashProgramItem> values;
        private final int resourceId;

        public CarWashProgramItemArrayAdapter(Context context, int resource, List<CarWashProgramItem> values) {
            super(context, resource, values);
            this.context = context;
            this.resourceId = resource;
            this.values = values;
        }

        /**
         * Inflates a fresh row on every call and ignores convertView, so each row scrolled into
         * view is built and styled again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            CarWashProgramItem carWashProgramItem = values.get(position);

            final String sProgramId = carWashProgramItem.getProgramId();
            final String sProgramName = carWashProgramItem.getProgramName();
            final String sProgramDescription = carWashProgramItem.getProgramDescription();
            final String sCheckRestrictions = carWashProgramItem.getCheckRestrictions();
            final String sAllowRestrictions = carWashProgramItem.getAllowRestrictions();
            final String sPrice = carWashProgramItem.getPrice();
            final String sDiscountPrice = carWashProgramItem.getDiscountPrice();
            final String sPerMinute = carWashProgramItem.getPerMinute();
            final String sPreAuthorizationAmount = carWashProgramItem.getPreAuthorizationAmount();
            final String sHidePrice = carWashProgramItem.getHidePrice();
            final String sTimeCharge = carWashProgramItem.getTimeCharge();
            final String sActivationMethod = carWashProgramItem.getActivationMethod();
            final String sNayaxMachineId = carWashProgramItem.getNayaxMachineId();
            String sBackgroundColor = carWashProgramItem.getBackgroundColor();
            String sTextColor = carWashProgramItem.getTextColor();
            String sGradientTopColor = carWashProgramItem.getGradientTopColor();
            String sGradientBottomColor = carWashProgramItem.getGradientBottomColor();
            final String sApplyDiscount = carWashProgramItem.getApplyDiscount();

            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + sProgramId + "], Program Name [" + sProgramName + "], Check Restrictions [" + sCheckRestrictions + "], Allow Restrictions [" + sAllowRestrictions + "], Price [" + sPrice + "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "]");

            int textColor;

            // The "null" check covers JSON nulls, which optString turns into the text "null";
            // without a usable "rgb" value the text falls back to white, Color.rgb(255, 255, 255).
            if (sTextColor != null && !"null".equals(sTextColor) && !sTextColor.isEmpty() && sTextColor.indexOf("rgb") >= 0)
                textColor = AppManager.getInstance().getColorWithRGB(sTextColor);
            else
                textColor = Color.rgb(255, 255, 255);

            TextView programName = rowView.findViewById(R.id.text_car_wash_program_name);
            programName.setText(sProgramName);
            programName.setTextColor(textColor);

            // Get Currency Symbol from JSON App Content
            String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

            String sActualPrice;

            // Prices are compared as strings: price "10.00" with discount "8.00" and symbol "$"
            // gives "$8.00", while "10" against "10.00" also counts as a difference and shows
            // "$10.00".
            if (sApplyDiscount.equals("Y") && !sPrice.equals(sDiscountPrice))
                sActualPrice = sCurrencySymbol + sDiscountPrice;
            else
                sActualPrice = sCurrencySymbol + sPrice;

            // Every ".00" is removed, so "$8.00" becomes "$8" while "$8.50" is unchanged.
            sActualPrice = sActualPrice.replace(".00", "");

            if (sPerMinute.equals("Y"))
                sActualPrice += " / min";

            TextView programPrice = rowView.findViewById(R.id.text_car_wash_program_price);
            // When hidePrice is "Y" the price view stays in the row but shows empty text.
            programPrice.setText((sHidePrice.equals("Y") ? "" : sActualPrice));
            programPrice.setTextColor(textColor);

            String sDiscountDescription;
            int discountVisibility;

            // The description is always built, and the visibility below decides whether it shows;
            // for example "Discount Price $8 (Regular Price $10)" after ".00" is removed.
            if (sPerMinute.equals("Y"))
                sDiscountDescription = "Discount Price " + sCurrencySymbol + sDiscountPrice + " / min (Regular Price " + sCurrencySymbol + sPrice + " / min)";
            else
                sDiscountDescription = "Discount Price " + sCurrencySymbol + sDiscountPrice + " (Regular Price " + sCurrencySymbol + sPrice + ")";

            sDiscountDescription = sDiscountDescription.replace(".00", "");

            // Uses the same test as the displayed price, so the discount line appears exactly when
            // the discounted price is the one shown.
            discountVisibility = ((sApplyDiscount.equals("Y") && !sPrice.equals(sDiscountPrice)) ? View.VISIBLE : View.GONE);

            TextView discountDescription = rowView.findViewById(R.id.text_car_wash_discount_description);
            discountDescription.setVisibility(discountVisibility);
            discountDescription.setText(sDiscountDescription);

            TextView programDescription = rowView.findViewById(R.id.text_car_wash_program_description);
            programDescription.setText(sProgramDescription);
            programDescription.setTextColor(textColor);

            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // A gradient color counts only when it is present, not "null", not empty and contains
            // "rgb"; both must count for the gradient branch.
            boolean bGradientTopColorExists = (sGradientTopColor == null || "null".equals(sGradientTopColor) || sGradientTopColor.isEmpty() || sGradientTopColor.indexOf("rgb") < 0 ? false : true);
            boolean bGradientBottomColorExists = (sGradientBottomColor == null || "null".equals(sGradientBottomColor) || sGradientBottomColor.isEmpty() || sGradientBottomColor.indexOf("rgb") < 0 ? false : true);

            // Background precedence: a two-color top-to-bottom gradient, then the item's
            // backgroundColor, then the app-wide membership button color, then the bundled
            // drawable. Example: with only gradientTopColor set, the gradient is skipped and
            // backgroundColor is tried.
            Drawable backgroundDrawable;

            if (bGradientTopColorExists && bGradientBottomColorExists) {
                int topColor = AppManager.getInstance().getColorWithRGB(sGradientTopColor);
                int bottomColor = AppManager.getInstance().getColorWithRGB(sGradientBottomColor);

                int[] gradientColors = new int[] {topColor, bottomColor};

                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                // The 8 dp corner radius is converted to pixels so that the corners look the same
                // on screens of different density.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable = (Drawable)gradientDrawable;
            }
            else if (sBackgroundColor != null && !"null".equals(sBackgroundColor) && !sBackgroundColor.isEmpty() && sBackgroundColor.indexOf("rgb") >= 0) {
                int iButtonColor = AppManager.getInstance().getColorWithRGB(sBackgroundColor);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(iButtonColor);
                backgroundDrawable = (Drawable)gradientDrawable;
            }
            else if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int iButtonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(iButtonColor);
                backgroundDrawable = (Drawable)gradientDrawable;
            }
            else {
                // getContext here is the adapter's own method, returning the context it was built
                // with.
                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            rowView.setBackground(backgroundDrawable);

            // The listener captures the final locals above, so a tap reports the values of the row
            // it was built for.
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Selected Program... ID [" + sProgramId + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Get parameters
                    @SuppressWarnings("unchecked")
                    HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    // Add program information to existing parameters
                    parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", sProgramId);
                    parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", sProgramName);
                    // The raw price and discount strings are passed on, not the trimmed text shown
                    // in the row.
                    parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE", sPrice);
                    parametersMap.put("com.valvazo.Autowash.KEY_DISCOUNT_PRICE", sDiscountPrice);
                    parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PER_MINUTE", sPerMinute);
                    parametersMap.put("com.valvazo.Autowash.KEY_PRE_AUTHORIZATION_AMOUNT", sPreAuthorizationAmount);
                    parametersMap.put("com.valvazo.Autowash.KEY_HIDE_PRICE", sHidePrice);
                    parametersMap.put("com.valvazo.Autowash.KEY_TIME_CHARGE", sTimeCharge);
                    parametersMap.put("com.valvazo.Autowash.KEY_ACTIVATION_METHOD", sActivationMethod);
                    parametersMap.put("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);
                    parametersMap.put("com.valvazo.Autowash.KEY_APPLY_DISCOUNT", sApplyDiscount);

                    // Display the payment fragment of the configured payment processor
                    String sPaymentMethodFragmentId = "CarWashServicesPaymentStripe";

                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX)
                        sPaymentMethodFragmentId = "CarWashServicesPaymentRealex";

                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS)
                        sPaymentMethodFragmentId = "CarWashServicesPaymentMoneris";

                    ((TabsActivity)(getActivity())).displayFragment(sPaymentMethodFragmentId, "", false, parametersMap);

                }

            });

            // The returned row is new on every call, with its background, texts and click listener
            // already set.
            return rowView;

        }

    }

}
