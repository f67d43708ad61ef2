/*
 * Fetches the signed-in user's vehicles from a web service and shows them as a tappable list where
 * one vehicle can be picked. Once the view exists, getSmartcarVehicles shows a loading message,
 * reads the stored email address and queues a GET request. On success the listener keeps the JSON
 * array and calls refreshVehicles, which rebuilds the vehicle list and installs a new adapter. A
 * row click stores that vehicle's id, make and model in fragment fields and redraws the list so
 * only the matching row shows its checkmark. onDetach cancels the pending request and drops the
 * context.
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
import com.valvazo.Autowash.utilities.AppManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubSmartcarSelectVehicleFragment extends Fragment {

    /**
     * Array from the latest successful response; refreshVehicles reads it, so the response
     * listener sets it before calling that method.
     */
    JSONArray jsonSmartcarVehicles;

    /**
     * Holds only the most recent request so onDetach can cancel it.
     */
    JsonArrayRequest vehicleRequest;

    /**
     * Backing list handed to each adapter; refreshVehicles clears and refills this same list
     * object instead of replacing it.
     */
    ArrayList<SmartcarVehicle> smartcarVehicles = new ArrayList<>();

    /**
     * Holds one vehicle's fields as strings, exactly as optString returned them; year is only
     * joined into display text, never parsed.
     */
    public class SmartcarVehicle {

        private String id;
        private String make;
        private String model;
        private String year;

        public SmartcarVehicle( String id, String make, String model, String year ) {

            this.id = id;
            this.make = make;
            this.model = model;
            this.year = year;

        }

        public String getId() { return this.id; }
        public String getMake() { return this.make; }
        public String getModel() { return this.model; }
        public String getYear() { return this.year; }

    }

    /**
     * Inner rather than static so getView and the click handler can read and write the enclosing
     * fragment's selection fields.
     */
    public class SmartcarVehicleArrayAdapter extends ArrayAdapter<SmartcarVehicle> {

        private final Context context;
        private final int resourceId;

        private final List<SmartcarVehicle> values;

        public SmartcarVehicleArrayAdapter( Context context, int resourceId, List<SmartcarVehicle> values ) {

            super( context, resourceId, values );
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;

        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            // A new row is inflated on every call and convertView is ignored, so each row gets its
            // own click listener bound to that row's vehicle values.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View rowView = inflater.inflate( resourceId, parent, false );

            SmartcarVehicle smartcarVehicle = values.get( position );

            final String sId = smartcarVehicle.getId();
            final String sMake = smartcarVehicle.getMake();
            final String sModel = smartcarVehicle.getModel();
            String sYear = smartcarVehicle.getYear();

            // Year "2019", make "Toyota" and model "Camry" give "2019 Toyota Camry"; a missing key
            // gives an empty string from optString, leaving extra spaces.
            String sVehicleDescription = sYear + " " + sMake + " " + sModel;

            TextView textViewVehicleDescription = (TextView) rowView.findViewById( R.id.text_vehicle_description );
            textViewVehicleDescription.setText( sVehicleDescription );

            // Show the checkmark only on the currently selected vehicle
            ImageView imageViewVehicleSelected = (ImageView) rowView.findViewById( R.id.img_vehicle_selected );
            int visibility = View.GONE;
            // Before any click selectedVehicleId is null, so every row keeps the checkmark hidden.
            if( selectedVehicleId != null )
                if( sId.equals( selectedVehicleId ) )
                    visibility = View.VISIBLE;
            imageViewVehicleSelected.setVisibility( visibility );

            rowView.setOnClickListener(

                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Log.i( "INFO", "Selected Vehicle... ID [" + sId + "]" );
                            v.playSoundEffect( SoundEffectConstants.CLICK );

                            // Stores the choice on the fragment; nothing else in this class reads
                            // these fields back.
                            selectedVehicleId = sId;
                            selectedMake = sMake;
                            selectedModel = sModel;
                            // Redraws every row, because checkmark visibility is worked out in
                            // getView: the old row loses its mark and the clicked row gains it.
                            notifyDataSetChanged();

                        }
                    }

            );

            return rowView;
        }

    }

    /**
     * Null until a row is clicked.
     */
    String selectedVehicleId = null;
    String selectedMake = null;
    String selectedModel = null;
    String selectedColor = null;

    /**
     * Assigned by both onAttach overloads and set to null in onDetach; refreshVehicles passes it
     * to the adapter, which uses it to get the layout inflater.
     */
    Context context;

    FrameLayout frameLayout;

    TextView infoMessage;
    ListView listView;


    public CarWashMemberClubSmartcarSelectVehicleFragment() {
        // Required empty public constructor
    }


    /**
     * Both overloads route to onAttachToContext; if the platform calls both, the same assignment
     * runs twice, which has no other effect.
     */
    @Override
    public void onAttach( Context context ) {

        super.onAttach( context );

        Log.i( "INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onAttach(Context)..." );

        onAttachToContext( context );

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i( "INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onAttach(Activity)..." );

        onAttachToContext( activity );

    }

    private void onAttachToContext( Context context ) {

        this.context = context;

    }


    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        Log.i( "INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onCreate..." );

    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        Log.i( "INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onCreateView..." );

        View view = inflater.inflate( R.layout.fragment_car_wash_member_club_smartcar_select_vehicle, container, false );

        return view;

    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {

        Log.i( "INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onViewCreated..." );

        infoMessage = (TextView) view.findViewById( R.id.text_car_wash_member_club_info_message );

        listView = (ListView) view.findViewById( R.id.listview_smartcar_vehicles );

        // Runs only after both views are found, because the loading state and the response
        // listeners change their visibility.
        getSmartcarVehicles();

    }

    @Override
    public void onDetach() {

        Log.i( "INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onDetach..." );

        super.onDetach();

        // A cancelled Volley request does not deliver to its listeners, so no callback touches the
        // views after detach.
        if( vehicleRequest != null )
            vehicleRequest.cancel();

        context = null;

    }

    private void refreshVehicles() {

        Log.i( "INFO", "Refresh Vehicles..." );

        // Clearing first keeps a repeated response from adding duplicate rows.
        smartcarVehicles.clear();

        for( int vehicleIndex = 0; vehicleIndex < jsonSmartcarVehicles.length(); vehicleIndex++ ) {

            JSONObject jsonSmartcarVehicle = jsonSmartcarVehicles.optJSONObject( vehicleIndex );

            String id = jsonSmartcarVehicle.optString( "id" );
            String make = jsonSmartcarVehicle.optString( "make" );
            String model = jsonSmartcarVehicle.optString( "model" );
            String year = jsonSmartcarVehicle.optString( "year" );

            smartcarVehicles.add( new SmartcarVehicle( id, make, model, year ) );

        }

        // A fresh adapter is built on every refresh, always over the same shared list.
        SmartcarVehicleArrayAdapter smartcarVehicleArrayAdapter =
                new SmartcarVehicleArrayAdapter( context, R.layout.list_row_smartcar_vehicle, smartcarVehicles );

        listView.setAdapter( smartcarVehicleArrayAdapter );
        smartcarVehicleArrayAdapter.notifyDataSetChanged();

        // For an empty array the list is hidden again; this works because onResponse made the list
        // visible before calling here.
        if( smartcarVehicles.isEmpty() ) {
            listView.setVisibility( View.GONE );
            infoMessage.setVisibility( View.VISIBLE );
            infoMessage.setText( "No Vehicles Available" );
        }

    }

    private void getSmartcarVehicles() {

        Log.i( "INFO", "Get Smartcar Vehicles..." );

        // Starts in the loading state: list hidden, message visible.
        listView.setVisibility( View.GONE );

        infoMessage.setVisibility( View.VISIBLE );
        infoMessage.setText("Loading..." );

        AppManager appManager = AppManager.getInstance();

        SharedPreferences sharedPreferences =
                appManager.getSharedPreferences( "com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
        String emailAddress = sharedPreferences.getString( "com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "" );

        String url =
                "https://www.carwash-services.example/ws/smartcar/getvehicles.php" +
                        "?appid=YOUR_APP_ID&email=" +
                        Uri.encode( emailAddress );

        // Request to get JSON Array from URL
        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {

            @Override
            public void onResponse( JSONArray response ) {

                Log.i( "INFO", "Web Service Response (Get Smartcar Vehicles) = [" + response.toString() + "]" );

                jsonSmartcarVehicles = response;

                // Visibility is swapped before refreshVehicles so that method can override it for
                // an empty result.
                listView.setVisibility( View.VISIBLE );
                infoMessage.setVisibility( View.GONE );

                refreshVehicles();

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse( VolleyError error ) {

                Log.i( "INFO", "Error in Web Service Response (Get Smartcar Vehicles)... " +
                        "Error Message [" + error.getMessage() + "]" );

                // The list stays hidden and only the loading text is replaced; nothing retries.
                infoMessage.setText( "Error Retrieving\nYour Vehicles" );

            }

        };

        // The null body argument means the GET sends no JSON payload.
        JsonArrayRequest httpRequest =
                new JsonArrayRequest(

                        Request.Method.GET, // Method
                        url, // Web Service URL
                        null,
                        listener,
                        errorListener

                );

        // Turns off Volley's response cache so each load asks the server again.
        httpRequest.setShouldCache( false );

        // Saved before queueing so onDetach can cancel it even while it is still waiting in the
        // queue.
        vehicleRequest = httpRequest;

        appManager.httpRequestQueue.add( httpRequest );

        Log.i( "INFO", "Invoked Web Service at URL [" + url + "]" );

    }

}
