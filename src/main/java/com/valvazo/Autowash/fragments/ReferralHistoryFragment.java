/*
 * Shows the signed-in user's referral history as a list fetched from a web service. onViewCreated
 * wires the back button, finds the list and message views, then calls getReferralHistory.
 * getReferralHistory shows a "Loading..." message and sends an uncached GET keyed by the stored
 * email address. On a response, the JSON array is stored and refreshHistory rebuilds the items and
 * binds a new adapter, whose getView fills one row per item and formats its timestamp. The context
 * field is set on attach and cleared on detach, and the response handler checks it so it never
 * touches views after detach.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//
// ReferralHistoryFragment
//
public class ReferralHistoryFragment extends Fragment {
    /**
     * Rebuilt in place by refreshHistory, and the same list object is handed to each new adapter,
     * so the adapter reads whatever this list holds.
     */
    ArrayList<ReferralHistoryItem> referrals = new ArrayList<ReferralHistoryItem>();
    /**
     * Both onAttach overloads assign this so it is set whichever one the platform invokes; null
     * means the fragment is detached.
     */
    Context context;
    ListView listView;
    FrameLayout frameLayout;
    TextView infoMessage;
    /**
     * Last array received from the service; only the response listener sets it, right before
     * calling refreshHistory, which reads it.
     */
    JSONArray jsonReferralHistory;

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ReferralHistoryFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ReferralHistoryFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Single place where the attach context is stored, shared by both onAttach overloads.
     */
    private void onAttachToContext (Context context) {
        this.context = context;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ReferralHistoryFragment onCreate...");
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ReferralHistoryFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_referral_history, container, false);

        return view;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ReferralHistoryFragment onViewCreated...");

        // Back button tapped..
        //
        ImageView backButton = (ImageView) view.findViewById(R.id.img_referral_history_back_button);
        // Going back shows the "ReferralCode" screen through the hosting TabsActivity, passing
        // false and no parameter map.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("ReferralCode", "Referrals", false, null);
            }
        });

        // Both views must be found before getReferralHistory runs, because it changes their
        // visibility immediately.
        listView = (ListView) view.findViewById(R.id.listview_referral_history);
        infoMessage = (TextView) view.findViewById(R.id.text_referral_history_info_message);

        getReferralHistory();
    }

    @Override
    public void onDetach () {
        Log.i("INFO", "Inside ReferralHistoryFragment onDetach...");
        super.onDetach();
        // Clearing the context lets a late network callback see that the fragment is gone.
        context = null;
    }

    private void refreshHistory () {
        Log.i("INFO", "Refresh History");

        // Cleared first so a repeated response replaces the rows instead of appending duplicates.
        referrals.clear();
        for (int historyIndex = 0; historyIndex < jsonReferralHistory.length(); historyIndex++) {
            JSONObject jsonReferralHistoryItem = jsonReferralHistory.optJSONObject(historyIndex);
            // optString returns an empty string for a missing key, so an entry like
            // {"firstName":"A"} gives an empty email and an empty timestamp.
            String firstName = jsonReferralHistoryItem.optString("firstName");
            String emailAddress = jsonReferralHistoryItem.optString("emailAddress");
            String createDateTimeUTC = jsonReferralHistoryItem.optString("createDateTimeUTC");
            referrals.add(new ReferralHistoryItem(firstName, emailAddress, createDateTimeUTC));
        }

        // A new adapter is built on every refresh, bound to the shared referrals list and the row
        // layout.
        ReferralHistoryItemArrayAdapter referralHistoryItemArrayAdapter = new ReferralHistoryItemArrayAdapter(context, R.layout.list_row_referral_history_item, referrals);
        listView.setAdapter(referralHistoryItemArrayAdapter);
        referralHistoryItemArrayAdapter.notifyDataSetChanged();

        // Only the empty case is handled here; in the non-empty case the list stays visible
        // because onResponse has already shown it.
        if (referrals.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Completed\nReferrals Yet");
        }
    }

    private void getReferralHistory () {
        Log.i("INFO", "Get Referral History");

        // Starts in the loading state: list hidden, message shown, until a response or error
        // replaces it.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Falls back to an empty string when no email has been saved under the key.
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        String webServiceUrl = "https://api.service.example/ws/mobile/getreferralhistory.php?appid=YOUR_APP_ID&email=" + Uri.encode(emailAddress);
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Referral History) = [" + jsonResponse.toString() + "]");
                // Skips all view work when the fragment has detached while the request was in
                // flight.
                if (context == null) {
                    return;
                }

                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                jsonReferralHistory = jsonResponse;
                refreshHistory();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Referral History)... Error Message [" + error.getMessage() + "]");
                // On error the list stays hidden and the "Loading..." text is replaced with a
                // failure message.
                infoMessage.setText("Unable to Load\nReferral History");
            }
        };

        JsonArrayRequest httpJsonArrayRequest = new JsonArrayRequest(Request.Method.GET, webServiceUrl, null, responseListener, errorListener);
        // Disables Volley's response cache so each visit asks the server for current history.
        httpJsonArrayRequest.setShouldCache(false);
        // Volley delivers both listeners on the main thread, so they can update views directly.
        AppManager.getInstance().httpRequestQueue.add(httpJsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    //
    // ReferralHistoryItem
    //
    public class ReferralHistoryItem {
        /**
         * Raw string values copied from one JSON entry; the timestamp stays as text until getView
         * parses it.
         */
        private String firstName;
        private String emailAddress;
        private String createDateTimeUTC;

        //
        // ReferralHistoryItem Constructor
        //
        public ReferralHistoryItem (String firstName, String emailAddress, String createDateTimeUTC) {
            this.firstName = firstName;
            this.emailAddress = emailAddress;
            this.createDateTimeUTC = createDateTimeUTC;
        }

        public String getFirstName () {
            return this.firstName;
        }

        public String getEmailAddress () {
            return this.emailAddress;
        }

        public String getCreateDateTimeUTC () {
            return this.createDateTimeUTC;
        }
    }

    //
    // ReferralHistoryItemArrayAdapter
    //
    public class ReferralHistoryItemArrayAdapter extends ArrayAdapter<ReferralHistoryItem> {
        /**
         * The adapter keeps its own references because getView uses them directly; values is the
         * fragment's referrals list.
         */
        private final Context context;
        private final int resourceId;
        private final List<ReferralHistoryItem> values;

        //
        // ReferralHistoryItemArrayAdapter Constructor
        //
        public ReferralHistoryItemArrayAdapter (Context context, int resourceId, List<ReferralHistoryItem> values) {
            // Passing the list to the superclass is what makes getCount and the row count follow
            // its size.
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Each call inflates a fresh row from resourceId; attachToRoot is false because the
            // ListView adds the row itself.
            View rowView = inflater.inflate(resourceId, parent, false);

            ReferralHistoryItem referralHistoryItem = values.get(position);

            TextView firstName = (TextView) rowView.findViewById(R.id.text_referral_history_first_name);
            firstName.setText(referralHistoryItem.getFirstName());

            TextView emailAddress = (TextView) rowView.findViewById(R.id.text_referral_history_email_address);
            emailAddress.setText(referralHistoryItem.getEmailAddress());

            TextView historyDateTime = (TextView) rowView.findViewById(R.id.text_referral_history_date_time);
            // The timestamp must be decimal epoch milliseconds or Long.valueOf throws
            // NumberFormatException; the Date is formatted in the device's default time zone as
            // day, short month and year, a line break, then 12-hour time with AM/PM.
            String sHistoryDateTime = new SimpleDateFormat("d MMM yyyy\nh:mm a").format(new Date(Long.valueOf(referralHistoryItem.getCreateDateTimeUTC())));
            historyDateTime.setText(sHistoryDateTime);

            return rowView;
        }
    }
}
