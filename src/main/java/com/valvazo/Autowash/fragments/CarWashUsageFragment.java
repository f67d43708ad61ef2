/*
 * Shows the signed-in user's car wash usage history, or redirects to the account screens when no
 * login flag is saved. For a logged-in user, onViewCreated wires the back button and calls
 * getCarWashUsage, which shows a loading message and queues a Volley GET keyed by the saved email
 * address. The response is stored in jsonCarWashUsage and refreshUsage converts each entry into a
 * CarWashUsageItem, rebuilds carWashUsageList and attaches a new CarWashUsageItemArrayAdapter. The
 * adapter inflates one row per item, formatting price, source, location and date from the item
 * plus AppManager content. The response handler checks the context field first, so a reply
 * arriving after onDetach leaves the views alone.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * The Car Wash Usage Fragment is a fragment that renders the screen
 * listing the user's car wash usage history.
 */
public class CarWashUsageFragment extends Fragment
{
    /**
     * Non-null only between attach and detach; the network callback uses this to tell whether the
     * fragment is still attached.
     */
    Context context;
    /**
     * Holds the latest web service reply; refreshUsage reads it, so it must be set before that
     * call.
     */
    JSONArray jsonCarWashUsage;
    /**
     * Cleared and refilled by refreshUsage, then handed to the adapter as its backing list.
     */
    ArrayList<CarWashUsageItem> carWashUsageList = new ArrayList<CarWashUsageItem>();

    ListView listView;
    TextView infoMessage;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashUsageFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /*
     * Prior to API 23, onAttach was called with a parameter of type Activity
     * vs. type Context.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashUsageFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashUsageFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashUsageFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_usage, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashUsageFragment onViewCreated...");

        // Retrieve saved data that indicates whether the user has been logged in.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Defaults to false, so a missing setting is treated as logged out.
        boolean userLoggedInSetting = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN",false);

        // These arguments describe this screen so the account flow can be handed them as the
        // pre-login target.
        final String currentFragmentId = getArguments().getString("FRAGMENT_ID");
        final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // User has not logged in yet.
        if (!userLoggedInSetting)
        {
            // The back-button flag is stored as "Y"/"N" because the map only holds strings; the
            // view's own widgets are left unwired on this path.
            HashMap<String,String> parametersMap = new HashMap<String,String>();
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (currentIncludeBackButton ? "Y" : "N"));
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE","Your Usage History");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION","Create your account to view\nhistory of all your usage\nin the app.");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE","Account Sign Up");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION","Just enter your info below\nto create your account.");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION","Just enter your login info below\nto access your account.");
            ((TabsActivity) getActivity()).displayFragment("AccountOverview","Welcome",currentIncludeBackButton,parametersMap);
        }
        // User is already logged in.
        else
        {
            // Set a click event on the back button so the user can go back.
            ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_usage_back_button);
            // Always returns to the More screen without a back button and with no parameters.
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i("INFO","Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("More","More", false, null);
                }
            });

            // Views are looked up before getCarWashUsage, which changes their visibility right
            // away.
            listView = (ListView) view.findViewById(R.id.listview_car_wash_usage);
            infoMessage = (TextView) view.findViewById(R.id.text_car_wash_usage_info_message);
            getCarWashUsage();
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO","Inside CarWashUsageFragment onDetach...");
        super.onDetach();
        context = null;
    }


    /**
     * Rebuilds the list from jsonCarWashUsage and attaches a fresh adapter. Missing keys in an
     * entry become empty strings through optString.
     */
    private void refreshUsage()
    {
        Log.i("INFO","Refresh Usage");
        // Clearing first keeps repeated refreshes from appending duplicates.
        carWashUsageList.clear();

        for (int i = 0; i < jsonCarWashUsage.length(); i++)
        {
            // This local shadows the field of the same name; the loop bound and the array lookup
            // use this. to reach the field.
            JSONObject jsonCarWashUsage = this.jsonCarWashUsage.optJSONObject(i);

            String programName = jsonCarWashUsage.optString("programName");
            String source = jsonCarWashUsage.optString("source");
            String locationName = jsonCarWashUsage.optString("locationName");
            String price = jsonCarWashUsage.optString("price");
            String createDateTimeUTC = jsonCarWashUsage.optString("createDateTimeUTC");

            carWashUsageList.add(new CarWashUsageItem(programName, source, locationName, price, createDateTimeUTC));
        }

        // A local named like the list field but holding the ListView; this.carWashUsageList is the
        // item list passed to the adapter.
        ListView carWashUsageList = listView;
        CarWashUsageItemArrayAdapter carWashUsageItemArrayAdapter = new CarWashUsageItemArrayAdapter(context, R.layout.list_row_car_wash_usage_item, this.carWashUsageList);
        carWashUsageList.setAdapter(carWashUsageItemArrayAdapter);
        carWashUsageItemArrayAdapter.notifyDataSetChanged();
        // An empty reply hides the list that onResponse just made visible and shows "No Usage Yet"
        // in its place.
        if (this.carWashUsageList.isEmpty())
        {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Usage Yet");
        }
    }
    /**
     * Shows "Loading..." and queues the usage request; the views swap when the reply arrives.
     */
    private void getCarWashUsage()
    {
        Log.i("INFO", "Get Car Wash Usage");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // The GET CAR WASH USAGE web service expects the user's email address.
        String emailAddress = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // The email is passed through Uri.encode so characters such as @ and + survive in the
        // query string; an unsaved email sends an empty value.
        final String URL = "https://api.carwash-app.example/ws/mobile/getcarwashusage.php?appid=YOUR_APP_ID&email=" + Uri.encode(emailAddress);
        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response)
            {
                Log.i("INFO", "Web Service Response (Get Car Wash Usage) = [" + response.toString() + "]");
                // The reply can arrive after onDetach cleared the context; returning here leaves
                // the views and the adapter untouched.
                if (context == null) { return; }

                // The list is shown before refreshUsage, which may hide it again when the reply is
                // empty.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                jsonCarWashUsage = response;
                refreshUsage();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Only a log line is written, so the "Loading..." message stays on screen.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Usage)... Error Message [" + error.getMessage() + "]");
            }
        };
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(Request.Method.GET, URL, null, successListener, errorListener);
        // Caching is off so each visit asks the service for the current history.
        jsObjRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "]");
    }


    // The ARRAY ADAPTER class for car wash usage list item rows.
    public class CarWashUsageItemArrayAdapter extends ArrayAdapter<CarWashUsageItem>
    {
        private final Context context;
        private final int resourceId;
        private final List<CarWashUsageItem> values;

        /**
         * The list passed in is the fragment's carWashUsageList itself, so the adapter reads
         * whatever that list holds.
         */
        public CarWashUsageItemArrayAdapter(Context context, int resourceId, List<CarWashUsageItem> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);
            CarWashUsageItem carWashUsageItem = values.get(position);

            // Set the program name.
            TextView programName = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            programName.setText(carWashUsageItem.getProgramName());

            // Set the location name. If there is only one car wash location, the
            // location name is not displayed in the list item row.
            int locationNameVisibility;
            // Requires appContent to hold a locations array; with one location or none, the
            // location line is hidden.
            if (AppManager.getInstance().appContent.optJSONArray("locations").length() > 1) { locationNameVisibility = View.VISIBLE; }
            else { locationNameVisibility = View.GONE; }

            TextView locationName = (TextView) rowView.findViewById(R.id.text_car_wash_location_name);
            locationName.setText(carWashUsageItem.getLocationName());
            locationName.setVisibility(locationNameVisibility);

            // Set the price that was paid.
            String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
            // With symbol "$" and price "9.99" this gives "One-Time Purchase ($9.99)"; an empty
            // price drops the parentheses.
            String sPrice = "One-Time Purchase (" + sCurrencySymbol + carWashUsageItem.getPrice() + ")";
            if (carWashUsageItem.getPrice().equals("")) { sPrice = "One-Time Purchase"; }

            // Source wins over price: MEMBER and FLEET rows show their own label whatever price
            // holds.
            if (carWashUsageItem.getSource().equals("MEMBER")) { sPrice = "Membership Use"; }
            if (carWashUsageItem.getSource().equals("FLEET")) { sPrice = "Fleet Account Use"; }

            TextView price = (TextView) rowView.findViewById(R.id.text_car_wash_usage_source);
            price.setText(sPrice);

            // Set the usage date/time.
            TextView usageDateTime = (TextView) rowView.findViewById(R.id.text_car_wash_usage_date_time);
            // The stored value is parsed as epoch milliseconds, so an empty or non-numeric value
            // throws NumberFormatException; the pattern puts day, short month and year on one line
            // and 12-hour time with AM/PM below, in the device's default time zone.
            String sDateTime = new SimpleDateFormat("d MMM yyyy\nh:mm a").format(new Date(Long.valueOf(carWashUsageItem.getCreateDateTimeUTC())));
            usageDateTime.setText(sDateTime);

            return rowView;
        }
    }

    /**
     * One row of usage history, built from a JSON entry in refreshUsage and read only through its
     * getters by the adapter.
     */
    public class CarWashUsageItem
    {
        private String programName;
        private String source; // MEMBER/FLEET/<external source>
        private String locationName;
        private String price; // The price paid; may be empty.
        private String createDateTimeUTC;

        public CarWashUsageItem(String programName, String source, String locationName, String price, String createDateTimeUTC)
        {
            this.programName = programName;
            this.source = source;
            this.locationName = locationName;
            this.price = price;
            this.createDateTimeUTC = createDateTimeUTC;
        }

        public String getProgramName() { return programName; }
        public String getSource() { return source; }
        public String getLocationName() { return locationName; }
        public String getPrice() { return price; }
        public String getCreateDateTimeUTC() { return createDateTimeUTC; }
    }
}
