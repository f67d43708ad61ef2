/*
 * Shows a signed-in user's car wash QR code screen: a welcome line, instructions taken from app
 * content, a QR image fetched by Picasso from a URL built from the stored email, and the user id
 * as text. When the stored login flag is false, onViewCreated instead asks TabsActivity to show
 * the account overview fragment. It passes the current fragment id, menu title and back-button
 * flag under pre-login keys. Between onStart and onStop the window is held at full brightness and
 * a receiver listens for app-content broadcasts. refreshView may request app content once, and
 * that receiver calls refreshView again when content tagged with the matching source arrives.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass that shows the user's car wash QR code.
 */
public class CarWashScanQrCodeFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach; Picasso uses it as its context when loading the QR
     * image.
     */
    Context context = null;
    /**
     * A new receiver is created in each onStart and unregistered in onStop, so registration lasts
     * only while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver = null;
    /**
     * Assigned only in the signed-in branch of onViewCreated, before refreshView first writes the
     * id into it.
     */
    TextView qrCodeId = null;
    /**
     * Holds the window brightness from before onStart so onStop can put it back; on this scale a
     * negative value means the system setting and 0 to 1 are explicit levels.
     */
    float currentScreenBrightness = 0;
    /**
     * Limits the missing-id app content request to one per created view.
     */
    boolean userIdRequested = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * On API levels before 23 the framework calls only this Activity overload, so both overloads
     * route through onAttachToContext.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_scan_qr_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onViewCreated...");

        // An absent login flag defaults to false, so a user with no saved state is sent to the
        // account overview.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);

        boolean loggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

        // These arguments describe the current screen; they are forwarded in the redirect so it
        // carries this fragment's id, title and back-button setting.
        String currentFragmentId = getArguments().getString("FRAGMENT_ID");
        String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (!loggedIn) {
            // Send the user to the account overview first, remembering where to come back to
            HashMap<String, String> parametersMap = new HashMap<>();
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
            // The map holds only strings, so the boolean is flattened to "Y" or "N".
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");

            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\n" +
                    "enjoy the convenience and hassle-free\n" +
                    "clean car experience.");

            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\n" +
                    "can start making in-app purchases.");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\n" +
                    "to access your account.");
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);
        }
        else {
            String sFirstName = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_FIRST_NAME", "");
            // A first name of "Ana" gives "Welcome, Ana!"; an empty or missing name gives
            // "Welcome!".
            String welcomeText = sFirstName.isEmpty() ? "Welcome!" : "Welcome, " + sFirstName + "!";
            TextView welcomeMessage = (TextView)view.findViewById(R.id.text_car_wash_scan_qr_code_welcome);
            welcomeMessage.setText(welcomeText);

            // optString yields an empty string when the instructions key is absent, leaving the
            // text view blank.
            String sInstructionsText =  AppManager.getInstance().appContent.optJSONObject("carwashmembership")
                    .optString("carWashScanQrCodeInstructions");
            TextView instructionsMessage = (TextView)view.findViewById(R.id.text_car_wash_scan_qr_code_instructions);
            instructionsMessage.setText(sInstructionsText);

            String sEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
            String sQrCodeImageUrl = "https://www.qrservice.example/ws/mobile/getqrcode.php?appid=" +
                    "YOUR_APP_ID" + "&email=" + Uri.encode(sEmailAddress);

            ImageView qrCodeImage = (ImageView) view.findViewById(R.id.img_car_wash_scan_qr_code);
            // Picasso fetches and decodes the image off the main thread and sets it on the view
            // when it arrives.
            Picasso.with(context).load(sQrCodeImageUrl).into(qrCodeImage);

            qrCodeId = (TextView)view.findViewById(R.id.text_car_wash_scan_qr_code_id);

            // Reset here so each newly created view may issue its own request for a missing id.
            userIdRequested = false;
            refreshView();
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onStart...");
        super.onStart();

        // Set Screen Brightness to Full
        WindowManager.LayoutParams windowParameters = getActivity().getWindow().getAttributes();
        // Saved before the override so the original level survives for onStop.
        currentScreenBrightness = windowParameters.screenBrightness;
        // 1 is the top of the 0 to 1 range, so the code is easy to scan.
        windowParameters.screenBrightness = 1;
        getActivity().getWindow().setAttributes(windowParameters);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        // The receiver keeps a reference to this fragment so it can call the private refreshView.
        broadcastReceiver = new CarWashScanQrCodeFragmentReceiver(this);

        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onStop...");
        super.onStop();

        // Restore Screen Brightness
        WindowManager.LayoutParams windowParameters = getActivity().getWindow().getAttributes();
        windowParameters.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(windowParameters);

        // Undoes the registration made in onStart.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onDetach...");
        super.onDetach();

        // Drops the reference set during attach once the fragment leaves its host.
        context = null;
    }

    private void refreshView() {
        Log.i("INFO", "Refresh Scan QR Code View...");

        // Add QR Code Id
        String sUserId = AppManager.getInstance().appContent.optJSONObject("settings").optString("userId");
        // A JSON null comes back from optString as the text "null", so it is treated like a
        // missing id. The field shows empty text and the content is requested once more per view,
        // tagged with this source so the receiver knows to refresh.
        if (sUserId == null || "null".equals(sUserId)) {
            // An empty string is shown until a later broadcast brings an id and refreshView runs
            // again.
            sUserId = "";
            if (!userIdRequested) {
                userIdRequested = true;
                ((BaseActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_USER_ID");
            }
        }

        // Writes the stored id, or empty text when none is known.
        qrCodeId.setText(sUserId);
    }

    /**
     * Turns app-content broadcasts into view refreshes for the fragment it was built with.
     */
    public class CarWashScanQrCodeFragmentReceiver extends BroadcastReceiver {
        // Class Fields
        private CarWashScanQrCodeFragment fragment = null;

        // Public Constructor
        public CarWashScanQrCodeFragmentReceiver(CarWashScanQrCodeFragment theFragment) {
            fragment = theFragment;

        } // End Constructor

        // ***********************************************
        // Class Methods
        // ***********************************************

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashScanQrCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // The source extra tells which request produced the content; only content tagged
                // as the updated user id triggers a refresh, and other sources are ignored.
                String source = intent.getExtras().getString("com.valvazo.Autowash.SOURCE");

                if (source.equals("com.valvazo.Autowash.SOURCE_UPDATED_USER_ID")) {
                    fragment.refreshView();
                }
            }
        }
    }
}
