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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;

import java.util.HashMap;

/**
 * Shows the Smartcar authorization page in a WebView. Once the page redirects to the redirect URL
 * without an error, the flow moves on to vehicle selection. The incoming parameters map is
 * forwarded unchanged in both directions, back and forward.
 */
public class SmartcarAuthorizationFragment extends Fragment {
    // context
    Context context;

    // frame layout
    FrameLayout frameLayout;

    // web view
    WebView webView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside SmartcarAuthorizationFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /*
     * Deprecated attach callback taking an Activity.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside SmartcarAuthorizationFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside SmartcarAuthorizationFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside SmartcarAuthorizationFragment onCreateView...");

        // inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_smartcar_authorization, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside SmartcarAuthorizationFragment onViewCreated...");

        // Grab the map of parameters passed into this fragment from the Bundle object
        @SuppressWarnings("unchecked")
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // back button
        ImageView backButton = (ImageView) view.findViewById(R.id.img_smartcar_authorization_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");

                // provide button click feedback
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // navigate to car wash member club select plan fragment
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
            }
        });

        // Smartcar client ID and permissions
        String sSmartcarClientId = "YOUR_SMARTCAR_CLIENT_ID";
        // Scopes are separated by spaces, as OAuth scope lists are.
        String sPermissionsScope = "read_vehicle_info read_vin";

        // get values from shared preferences; user login
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");

        // state passed through the authorization: app ID and user email address
        String sUserState = "YOUR_APP_ID|" + Uri.encode(emailAddress);

        // mode
        String sMode = "test";

        // Smartcar's authentication
        String sSmartcarAuthenticationUrl = "https://connect.smartcar.com/oauth/authorize" +
                "?response_type=code" +
                "&client_id=" + sSmartcarClientId +
                "&scope=" + sPermissionsScope +
                "&redirect_uri=https://www.appvendor.example/ws/smartcar/oauthredirect.php" +
                "&state=" + sUserState +
                "&mode=" + sMode;

        // web view
        webView = (WebView) view.findViewById(R.id.webview_smartcar_authorization);

        // get a reference to the loading overlay
        final RelativeLayout loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_smartcar_authorization);
        // The overlay stays visible until the first page finishes loading, whatever page that is.
        loadingOverlay.setVisibility(View.VISIBLE);

        // get web settings
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("INFO", "Web Page Finished Loading... URL [" + url + "]");

                // hide the loading overlay
                loadingOverlay.setVisibility(View.GONE);

                // when the redirect URL is reached without an error, navigate to select
                // Smartcar vehicle
                if (url.startsWith("https://www.appvendor.example/ws/smartcar/oauthredirect.php")) {
                    // check if there was an error
                    boolean error = url.contains("error");
                    if (!error && getActivity() != null) {
                        // no error occurred and the fragment is still attached, so continue
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSmartcarSelectVehicle", "", false, parametersMap);
                    }
                }
            }
        });

        // load the smartcar authentication URL
        webView.loadUrl(sSmartcarAuthenticationUrl);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside SmartcarAuthorizationFragment onDetach...");
        super.onDetach();
        // This drops the reference to the host, which is no longer valid after detach.
        context = null;
    }
}
