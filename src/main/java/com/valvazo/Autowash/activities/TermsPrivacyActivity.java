/*
 * Displays a fixed terms and privacy page in a WebView with JavaScript off and zoom controls
 * hidden, and leaves the screen through the back action when closeButtonPressed runs.
 */
package com.valvazo.Autowash.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvazo.Autowash.R;

public class TermsPrivacyActivity extends BaseActivity {

    WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_privacy);

        Log.i("", "Inside TermsPrivacyActivity onCreate...");


        // Load the terms and privacy page into the Web View inside the current view
        webView = (WebView) findViewById(R.id.webview_terms_privacy);
        WebSettings webSetting = webView.getSettings();
        // With JavaScript off, the page shows only its static markup, and any scripts it contains
        // do not run.
        webSetting.setJavaScriptEnabled(false);
        webSetting.setDisplayZoomControls(false);
        webView.loadUrl("https://www.onboarding-service.example/terms/app-terms-privacy.html");
        // The client is set after loadUrl starts the load; its onPageFinished only logs the
        // finished URL and changes nothing on screen.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("INFO", "Finished Loading URL [" + url + "]");
            }
        });
    }

    /**
     * The tapped View plays the click sound, then onBackPressed closes this screen the same way as
     * the system back action.
     */
    public void closeButtonPressed(View view) {
        Log.i("INFO", "Pressed CLOSE!");

        // Play default click sound
        view.playSoundEffect(SoundEffectConstants.CLICK);

        // Call onBackPressed to close this view
        onBackPressed();
    }

}
