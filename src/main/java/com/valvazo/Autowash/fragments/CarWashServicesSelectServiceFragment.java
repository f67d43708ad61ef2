package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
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
 * Lists the car wash services for the selected location and routes the chosen service to the
 * restrictions, program selection or payment screen. Services are fetched from the web service
 * each time the view is created.
 */
public class CarWashServicesSelectServiceFragment extends Fragment {

    Context context;
    FrameLayout frameLayout;
    TextView infoMessage;
    JSONArray jsonCarWashServices;
    ListView listView;

    /**
     * The adapter is given this same list instance, and refreshCarWashServices clears and refills
     * it on every refresh.
     */
    ArrayList<CarWashServiceItem> services = new ArrayList<>();


    // ***********************************************************************************************************
    // *************************************** ANDROID FRAMEWORK METHODS *****************************************
    // ***********************************************************************************************************


    /**
     * This method is invoked by the Android Framework when the fragment is attached to <Context>.
     *
     * @param   context       The context that the fragment is currently being attached to
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onAttach(Context)...");
        // Both onAttach overloads route to the same helper. It only stores the reference, so
        // whether one or both overloads run, the field ends up holding the same attached context.
        onAttachToContext(context);  // Invoked only on Android M (API Level 23) or above
    }


    /**
     * This method is invoked by the Android Framework when the fragment is attached to <Activity>.
     *
     * @param   context       The activity that the fragment is currently being attached to
     */
    @SuppressWarnings("deprecation")  // Suppress warning for overriding the deprecated Activity version of onAttach
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onAttach(Activity)...");
        onAttachToContext(context);
    }


    /**
     * This is a helper method that gets invoked when the fragment is attached to a context, which
     * can be the Android Context class or an Activity, which inherits from the Context class.
     * Prior to API 23 (Android 6.0), Android invoked the onAttach(Activity) version of the method.
     * However, that method has been deprecated in API 23, so Android now invokes the
     * onAttach(Context) version of the method. To make the logic simpler, we will call the same
     * helper method in both cases.
     *
     * @param   context         The context that the fragment is currently being attached to
     */
    private void onAttachToContext(Context context) {
        // This field is shared by Picasso, the animations, the adapter and the coming-soon dialog.
        // It is non-null only between attach and onDetach.
        this.context = context;
    }


    /**
     * This method is invoked by the Android Framework when the fragment is initially created.
     *
     * @param   savedInstanceState       Bundle object containing the activity's previously saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onCreate...");
    }


    /**
     * This method is invoked by the Android Framework at the time the fragment needs to draw its user interface
     *
     * @param   inflater                 LayoutInflater object to inflate views in the fragment
     * @param   container                If non-null, it is the parent view that the fragment's UI should be attached to. The fragment should not add the view itself
     * @param   savedInstanceState       Bundle object containing the activity's previously saved state
     * @return                           Inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onCreateView...");

        // Inflate the view from the layout resource that contains the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_car_wash_services_select_service, container, false);

        // Return the view
        return view;
    }


    /**
     * This method is invoked by the Android Framework before onStart(), to allow for final
     * initialization, once the view is created and any saved state has been restored
     * to the view hierarchy of the fragment.
     *
     * @param   view                     View representing the fragment's main view
     * @param   savedInstanceState       Bundle object containing the activity's previously saved state
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onViewCreated...");
        try {
            // Get the URL for the View Background Image from the App Content
            String sViewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Create an instance of an ImageView widget, which will be used to load the background image from the web using Picasso
            final ImageView backgroundImage = new ImageView(view.getContext());

            // Get the View Container Frame Layout for the fragment and associate it to an instance of a FrameLayout object
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_services_select_service_container);

            // Save a final reference to the background Image URL, in order to be able to reference it from the anonymous class
            final String finalViewBackgroundImageUrl = sViewBackgroundImageUrl;

            // Use Picasso to load the image from the server on a view background
            Picasso.with(view.getContext()).load(sViewBackgroundImageUrl).into(backgroundImage, new Callback() {

                /**
                 * This method is invoked when the background image is successfully loaded
                 */
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + finalViewBackgroundImageUrl + "]");

                    // Get the value of the Blur Background Image Style (Y=Blur, N=No Blur) from the App Content
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Check if we should blur the background image
                    if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                        try {
                            // Convert the loaded image into a Bitmap object, which we will use to blur the background image
                            Bitmap backgroundImageBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            // To speed things up a bit, we will calculate the blur image at 25% of the real size
                            backgroundImageBitmap = Bitmap.createScaledBitmap(backgroundImageBitmap, (int) (backgroundImageBitmap.getWidth() * 0.25), (int) (backgroundImageBitmap.getHeight() * 0.25), false);

                            // Blur the Background Image Bitmap
                            backgroundImageBitmap = AppManager.getInstance().blurImage(backgroundImageBitmap);

                            // To restore the background image to its normal size, scale it 4 times the smaller calculated
                            backgroundImageBitmap = Bitmap.createScaledBitmap(backgroundImageBitmap, (int) (backgroundImageBitmap.getWidth() * 4.0), (int) (backgroundImageBitmap.getHeight() * 4.0), false);

                            // Set the background image to the scaled blurred background image bitmap
                            backgroundImage.setImageBitmap(backgroundImageBitmap);

                            // Set the Frame Layout background to the blurred background image
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError exception) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");

                            // If there was a memory error while trying to blur the background image, set the frame background to the non-blurred background image
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        // Set the Frame Layout background to the default background image
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                /**
                 * This method is invoked when the background image fails to load
                 */
                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Get the Car Wash Logo Image URL from the App Content
            String sAppLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");

            // Use Picasso to load the logo image from the server into the logo image view
            ImageView appLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
            Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImage);

            // Get Parameters Map from Arguments
            HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            // Get the selected Location Name from the parameters map
            String sLocationName = parametersMap.get("com.valvazo.Autowash.KEY_LOCATION_NAME");

            // Set the Location Name text
            TextView textLocationName = (TextView)view.findViewById(R.id.text_car_wash_services_location_name);
            textLocationName.setText(sLocationName);
            JSONArray jsonArrayLocations = AppManager.getInstance().appContent.optJSONArray("locations");
            // The location name is shown only when more than one location exists; with zero or one
            // it is GONE.
            textLocationName.setVisibility(jsonArrayLocations.length() > 1 ? View.VISIBLE : View.GONE);

            // Save a reference to the Info Message text view
            infoMessage = (TextView)view.findViewById(R.id.text_car_wash_services_select_service_info_message);

            // Save a reference to the List View
            listView = (ListView)view.findViewById(R.id.listview_car_wash_services);

            // Load the Car Wash Services
            getCarWashServices();

            // Get a reference to the Service Question Text Label
            TextView textServiceQuestion = (TextView)view.findViewById(R.id.text_car_wash_services_service_question);

            // Get the value of the Car Wash Membership Text Color from the App Content JSON
            String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

            // Check which color scheme we are using so that we can load it accordingly
            if (sCarWashMembershipTextColor.isEmpty() ==false && ( sCarWashMembershipTextColor.indexOf("rgb") >= 0 )) {
                // Since we are using RGB color scheme, we will need to convert it to an integer for the details view
                int nCarWashMembershipTextColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);

                // Set the Car Wash Membership Text Color to the value we got from the Styles tag in the App Content JSON
                textServiceQuestion.setTextColor(nCarWashMembershipTextColor);

                // Set the Location Name Text Color to the value we got from the Styles tag in the App Content JSON
                textLocationName.setTextColor(nCarWashMembershipTextColor);
            }

            // Create an Animation object to be used as the animation that will animate the app logo image
            Animation animSlideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);

            // Create another Animation object to be used as the animation that will animate the location name and service question labels
            Animation animSlideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);

            // Create another Animation object to be used as the animation that will animate the services listview of the fragment
            Animation animSlideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Get a reference to the List View in this fragment's layout
            ListView listViewCarWashServices = (ListView)view.findViewById(R.id.listview_car_wash_services);

            // Initialize the animations for the text, image and listview elements in this view
            appLogoImage.startAnimation(animSlideInTopFadeIn);
            textLocationName.startAnimation(animSlideInLeftFadeIn);
            // One Animation instance drives both labels, so they slide in together.
            textServiceQuestion.startAnimation(animSlideInLeftFadeIn);
            listViewCarWashServices.startAnimation(animSlideInBottomFadeIn);
        } catch (JSONException exception) {
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }
    }


    /**
     * This method is invoked by the Android Framework when the fragment is being started or re-started
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onStart...");
        super.onStart();
    }


    /**
     * This method is invoked by the Android Framework when the fragment is being stopped
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onStop...");
        super.onStop();
    }


    /**
     * This method is called immediately prior to the fragment no longer being associated with its activity
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onDetach...");
        super.onDetach();
        // From here until the next attach, any code that reads the context field gets null.
        context = null;
    }


    // ***********************************************************************************************************
    // **************************************** CUSTOM CLASS DEFINITIONS *****************************************
    // ***********************************************************************************************************


    /**
     * This custom listview array adapter displays a Service Name, Service Price and a chevron image.
     */
    public class CarWashServiceItemArrayAdapter extends ArrayAdapter<CarWashServiceItem> {
        private final Context context;
        private final int resourceId;
        private final List<CarWashServiceItem> values;

        /**
         * This method is invoked when the custom array adapter is first created.
         *
         * @param   context					The context from where the custom array adapter is being called
         * @param   resourceId              The resource to use for the row in the array adapter
         * @param   values					Values to be displayed by the custom array adapter
         */
        public CarWashServiceItemArrayAdapter(Context context, int resourceId, List<CarWashServiceItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * This method builds the row view for the Car Wash Service item at the given position.
         *
         * @param   position                The position of the item within the adapter's data set of the item whose view we want
         * @param   convertView             The old view to reuse, if possible
         * @param   parent                  The parent that this view will eventually be attached to
         * @return                          View object corresponding to the data at the specified position
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is never reused, so every call inflates a new row.
            final View rowView = inflater.inflate(resourceId, parent, false);

            // Get the Service Item that corresponds to this row
            final CarWashServiceItem carWashServiceItem = values.get(position);

            // Get the properties of this Car Wash Service item
            final String sServiceId = carWashServiceItem.getServiceId();
            final String sServiceName = carWashServiceItem.getServiceName();
            final String sCheckRestrictions = carWashServiceItem.getCheckRestrictions();
            final String sComingSoon = carWashServiceItem.getComingSoon();
            final String sProgramId = carWashServiceItem.getProgramId();
            final String sProgramName = carWashServiceItem.getProgramName();
            final String sProgramCount = carWashServiceItem.getProgramCount();
            final String sPrice = carWashServiceItem.getPrice();
            final String sDiscountPrice = carWashServiceItem.getDiscountPrice();
            final String sPerMinute = carWashServiceItem.getPerMinute();
            final String sPreAuthorizationAmount = carWashServiceItem.getPreAuthorizationAmount();
            final String sHidePrice = carWashServiceItem.getHidePrice();
            final String sActivationMethod = carWashServiceItem.getActivationMethod();
            final String sNayaxMachineId = carWashServiceItem.getNayaxMachineId();
            final String sApplyDiscount = carWashServiceItem.getApplyDiscount();

            // Display an Informational message
            Log.i("INFO", "Created Car Wash Service Item Row... Service ID [" + sServiceId + "], Service Name [" + sServiceName + "], Check Restrictions [" + sCheckRestrictions + "], Coming Soon [" + sComingSoon + "], Program ID [" + sProgramId + "], Program Name [" + sProgramName + "], Program Count [" + sProgramCount + "], Price [" + sPrice + "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "], Pre Authorization Amount [" + sPreAuthorizationAmount + "]");

            // Display the Service Name
            TextView textServiceName = (TextView)rowView.findViewById(R.id.text_car_wash_item_name);
            textServiceName.setText(sServiceName);

            // Display the Service Price
            TextView textServicePrice = (TextView)rowView.findViewById(R.id.text_car_wash_item_price);
            String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
            String sServicePrice = "";
            // programCount is read with optString, so a missing key arrives here as an empty
            // string. An empty string makes Integer.valueOf throw NumberFormatException. "Multiple
            // options" overrides every other price format, discount included.
            if (Integer.valueOf(sProgramCount) > 1) {
                sServicePrice = "Multiple options";
            } else {
                // The discount wins over per-minute pricing, and it applies only when the two
                // price strings differ. For example, currency "$", price "10.00", discount "8.00"
                // displays "$8 (Regular Price $10)". replace removes every ".00" occurrence, so
                // "10.50" is shown unchanged.
                if (sApplyDiscount.equals("Y") && !sPrice.equals(sDiscountPrice)) {
                    sServicePrice = sCurrencySymbol + sDiscountPrice.replace(".00", "") + " (Regular Price " + sCurrencySymbol + sPrice.replace(".00", "") + ")";
                }
                else if (sPerMinute.equals("Y") == true) {
                    // Per-minute example: price "2.00" with perMinute "Y" displays "$2 per
                    // minute".
                    sServicePrice = sCurrencySymbol + sPrice.replace(".00", "") + " per minute";
                }
                else {
                    sServicePrice = sCurrencySymbol + sPrice.replace(".00", "");
                }
            }
            textServicePrice.setText(sServicePrice);
            // The price text is still computed and set when hidePrice is "Y"; only the label's
            // visibility changes.
            textServicePrice.setVisibility(sHidePrice.equals("Y") ? View.GONE : View.VISIBLE);

            // Get a reference to the Chevron Image
            ImageView imageChevron = (ImageView)rowView.findViewById(R.id.image_car_wash_item_row_chevron);

            // Set the Tint color for the Chevron Image
            imageChevron.setColorFilter(Color.rgb(255, 255, 255));

            // Get the value of the Car Wash Membership Button Color from the App Content JSON
            String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            Drawable backgroundDrawable;
            // Coming-soon rows always get the disabled background, whatever button color the
            // styles configure.
            if (sComingSoon.equals("Y")) {
                backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.background_car_wash_membership_list_item_disabled);
            } else {
                // Check which color scheme we are using so that we can load it accordingly
                if (sCarWashMembershipButtonColor.isEmpty() == false && (sCarWashMembershipButtonColor.indexOf("rgb") >= 0)) {
                    // Since we are using RGB color scheme, we will need to convert it to an integer for the details view
                    int nCarWashMembershipButtonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);

                    GradientDrawable shape = new GradientDrawable();
                    // The corner radius is 8 dp, converted to pixels for the current screen.
                    shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    shape.setShape(GradientDrawable.RECTANGLE);
                    shape.setColor(nCarWashMembershipButtonColor);

                    backgroundDrawable = shape;
                } else {
                    // Set the Row Drawable to the background drawable defined in the resources
                    backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.background_car_wash_membership_list_item);
                }
            }
            rowView.setBackground(backgroundDrawable);

            // Handle the Select Button On Click Event
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Service... ID [" + sServiceId + "]");

                    // Play the click sound
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // Process the Wash Service selection
                    processWashServiceSelection(carWashServiceItem);
                }
            });

            return rowView;
        }
    }


    /**
     * This custom class is used for the creation of items that will be inserted into a Car Wash Services list view
     */
    public class CarWashServiceItem {

        private String serviceId;

        private String serviceName;

        private String checkRestrictions;

        private String comingSoon;

        private String programId;

        private String programName;

        private String programCount;

        private String price;

        private String discountPrice;

        private String perMinute;

        private String preAuthorizationAmount;

        private String hidePrice;

        /**
         * timeCharge is not shown in the row; it is only forwarded to the payment screen.
         */
        private String timeCharge;

        private String activationMethod;

        private String nayaxMachineId;

        private String applyDiscount;

        /**
         * Constructor to create a Car Wash Service item object
         */
        public CarWashServiceItem(String sServiceId, String sServiceName, String sCheckRestrictions, String sComingSoon, String sProgramId, String sProgramName, String sProgramCount, String sPrice, String sDiscountPrice, String sPerMinute, String sPreAuthorizationAmount, String sHidePrice, String sTimeCharge, String sActivationMethod, String sNayaxMachineId, String sApplyDiscount) {
            serviceId = sServiceId;
            serviceName = sServiceName;
            checkRestrictions = sCheckRestrictions;
            comingSoon = sComingSoon;
            programId = sProgramId;
            programName = sProgramName;
            programCount = sProgramCount;
            price = sPrice;
            discountPrice = sDiscountPrice;
            perMinute = sPerMinute;
            preAuthorizationAmount = sPreAuthorizationAmount;
            hidePrice = sHidePrice;
            timeCharge = sTimeCharge;
            activationMethod = sActivationMethod;
            nayaxMachineId = sNayaxMachineId;
            applyDiscount = sApplyDiscount;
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

        public String getDiscountPrice() {
            return discountPrice;
        }

        public String getPerMinute() {
            return perMinute;
        }

        public String getPreAuthorizationAmount() {
            return preAuthorizationAmount;
        }

        public String getHidePrice() {
            return hidePrice;
        }

        public String getTimeCharge() {
            return timeCharge;
        }

        public String getActivationMethod() {
            return activationMethod;
        }

        public String getNayaxMachineId() {
            return nayaxMachineId;
        }

        public String getApplyDiscount() {
            return applyDiscount;
        }
    };

    
    // ***********************************************************************************************************
    // ********************************************** PRIVATE METHODS ********************************************
    // ***********************************************************************************************************


    /**
     * This method is called in order to refresh the Car Wash Services items in the list view.
     */
    private void refreshCarWashServices() {
        Log.i("INFO", "Refresh Car Wash Services...");

        // Clear the services list
        services.clear();

        // Loop through all of the services
        for (int nServiceIndex = 0; nServiceIndex < jsonCarWashServices.length(); nServiceIndex++) {
            JSONObject jsonCarWashService = jsonCarWashServices.optJSONObject(nServiceIndex);
            final String sServiceId = jsonCarWashService.optString("serviceId");
            final String sServiceName = jsonCarWashService.optString("serviceName");
            final String sCheckRestrictions = jsonCarWashService.optString("checkRestrictions");
            final String sComingSoon = jsonCarWashService.optString("comingSoon");
            final String sProgramId = jsonCarWashService.optString("programId");
            final String sProgramName = jsonCarWashService.optString("programName");
            final String sProgramCount = jsonCarWashService.optString("programCount");
            final String sPrice = jsonCarWashService.optString("price");
            final String sDiscountPrice = jsonCarWashService.optString("discountPrice");
            final String sPerMinute = jsonCarWashService.optString("perMinute");
            final String sPreAuthorizationAmount = jsonCarWashService.optString("preAuthorizationAmount");
            final String sHidePrice = jsonCarWashService.optString("hidePrice");
            final String sTimeCharge = jsonCarWashService.optString("timeCharge");
            final String sActivationMethod = jsonCarWashService.optString("activationMethod");
            final String sNayaxMachineId = jsonCarWashService.optString("nayaxMachineId");
            final String sApplyDiscount = jsonCarWashService.optString("applyDiscount");

            // Insert a Car Wash Service Item with the properties of this service
            services.add(new CarWashServiceItem(sServiceId, sServiceName, sCheckRestrictions, sComingSoon, sProgramId, sProgramName, sProgramCount, sPrice, sDiscountPrice, sPerMinute, sPreAuthorizationAmount, sHidePrice, sTimeCharge, sActivationMethod, sNayaxMachineId, sApplyDiscount));
        }

        // If only one service is returned, skip the choose service screen and go directly to next logical step
        if (services.size() == 1) {
            CarWashServiceItem carWashServiceItem = services.get(0);
            processWashServiceSelection(carWashServiceItem);
        }

        // Bind the list of Car Wash Services to the List View by creating a custom Array Adapter
        CarWashServiceItemArrayAdapter carWashServiceItemArrayAdapter = new CarWashServiceItemArrayAdapter(context, R.layout.list_row_car_wash_service_item, services);
        // A new adapter is attached on every refresh, replacing the previous one.
        listView.setAdapter(carWashServiceItemArrayAdapter);

        // Notify the data set changed so it will be refreshed on the device
        carWashServiceItemArrayAdapter.notifyDataSetChanged();

        // If no services are available, display an informational message
        if (services.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Services Available");
        }
    }


    /**
     * This method is called in order to process a service selection.
     */
    private void processWashServiceSelection(CarWashServiceItem carWashServiceItem) {
        Log.i("INFO", "Process Wash Service Selection... Service ID [" + carWashServiceItem.getServiceId() + "]");

        // Get the properties of this Car Wash Service item
        final String sServiceId = carWashServiceItem.getServiceId();
        final String sServiceName = carWashServiceItem.getServiceName();
        final String sCheckRestrictions = carWashServiceItem.getCheckRestrictions();
        final String sComingSoon = carWashServiceItem.getComingSoon();
        final String sProgramId = carWashServiceItem.getProgramId();
        final String sProgramName = carWashServiceItem.getProgramName();
        final String sProgramPrice = carWashServiceItem.getPrice();
        final String sDiscountPrice = carWashServiceItem.getDiscountPrice();
        final String sPerMinute = carWashServiceItem.getPerMinute();
        final String sPreAuthorizationAmount = carWashServiceItem.getPreAuthorizationAmount();
        final String sHidePrice = carWashServiceItem.getHidePrice();
        final String sTimeCharge = carWashServiceItem.getTimeCharge();
        final String sProgramCount = carWashServiceItem.getProgramCount();
        final String sActivationMethod = carWashServiceItem.getActivationMethod();
        final String sNayaxMachineId = carWashServiceItem.getNayaxMachineId();
        final String sApplyDiscount = carWashServiceItem.getApplyDiscount();

        // Get Parameters Map from Arguments
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Add Service ID to parametersMap
        parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_SERVICE_ID", sServiceId);

        // Check if the service is not yet available (coming soon). If it is coming soon, don't allow it to be selected.
        if (sComingSoon.equals("Y")) {
            // Display an Alert Dialog
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Coming Soon!");
            alertDialog.setMessage("The \"" + sServiceName + "\" service is not yet available at this location, but it's coming soon. Please stay tuned to take advantage of this service in the near future!");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            // Check if we need to check the membership restrictions
            if (sCheckRestrictions.equals("Y") == true) {
                // Navigate to the Restrictions screen
                ((TabsActivity)getActivity()).displayFragment("CarWashServicesRestrictions", "", false, parametersMap);
            } else {
                // Check if the Car Wash Service has more than one sub-program that can be used to satisfy the service
                if (Integer.valueOf(sProgramCount) > 1) {
                    // Navigate to the Select Program screen
                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesSelectProgram", "", false, parametersMap);
                } else {
                    // Add the Program Id parameter to the parameters map since we will need it for the payment process
                    parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_ID", sProgramId);
                    parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_NAME", sProgramName);
                    parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PRICE", sProgramPrice);
                    parametersMap.put("com.valvazo.Autowash.KEY_DISCOUNT_PRICE", sDiscountPrice);
                    parametersMap.put("com.valvazo.Autowash.KEY_SELECTED_PROGRAM_PER_MINUTE", sPerMinute);
                    parametersMap.put("com.valvazo.Autowash.KEY_PRE_AUTHORIZATION_AMOUNT", sPreAuthorizationAmount);
                    parametersMap.put("com.valvazo.Autowash.KEY_HIDE_PRICE", sHidePrice);
                    parametersMap.put("com.valvazo.Autowash.KEY_TIME_CHARGE", sTimeCharge);
                    parametersMap.put("com.valvazo.Autowash.KEY_ACTIVATION_METHOD", sActivationMethod);
                    parametersMap.put("com.valvazo.Autowash.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);
                    parametersMap.put("com.valvazo.Autowash.KEY_APPLY_DISCOUNT", sApplyDiscount);

                    // Set the default tag for the payment processor frament
                    String sPaymentFragmentTag = "CarWashServicesPaymentStripe";

                    // Check if we need to override the default payment processor specified in the Constants class
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
                        sPaymentFragmentTag = "CarWashServicesPaymentRealex";
                    }

                    // Check if we need to override the default payment processor specified in the Constants class
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
                        sPaymentFragmentTag = "CarWashServicesPaymentMoneris";
                    }

                    // Display the Payment Processor Payment Fragment
                    ((TabsActivity)getActivity()).displayFragment(sPaymentFragmentTag, "", false, parametersMap);
                }
            }
        }
    }


    /**
     * This method is responsible for obtaining the list of car wash services for the selected location from the web service
     */
    private void getCarWashServices() {
        Log.i("INFO", "Get Car Wash Services...");

        // Hide the listview containing the services until they have been loaded from the web service
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Get the Selected Location ID
        String sSelectedLocationId = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        // Set the URL of the web service used to obtain the car wash services associated with the location
        String sGetCarWashServicesURL = "https://api.carwash-services.example/ws/mobile/getcarwashservicespurchase.php?appid=YOUR_APP_ID&locationid=" + sSelectedLocationId;

        // Handle the web service response containing the car wash services
        Response.Listener<JSONArray> responseJSONArrayListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Services) = [" + jsonResponse.toString() + "]");

                // Ignore the response if the fragment is no longer attached.
                if (context == null) {
                    return;
                }

                // Save the list of services
                jsonCarWashServices = jsonResponse;

                // Display the list view with the services
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                // Refresh the Car Wash Services list view
                refreshCarWashServices();
            }
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Services)... Error Message [" + error.getMessage() + "]");

                // On error the list stays hidden and this text replaces "Loading...".
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };
        JsonArrayRequest httpRequest = new JsonArrayRequest(JsonArrayRequest.Method.GET, sGetCarWashServicesURL, null, responseJSONArrayListener, responseErrorListener);
        // With caching off, every call goes to the network and never gets a cached response.
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        // Display an informational message
        Log.i("INFO", "Invoked Web Service at URL [" + sGetCarWashServicesURL + "]");
    }

}
