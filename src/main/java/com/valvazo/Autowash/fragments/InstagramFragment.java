/*
 * Shows an Instagram profile in a WebView, with the same downloaded background as the home screen,
 * blurred by default. It also sets a title from the fragment arguments and an optional back button
 * that returns to the More screen. onViewCreated wires everything and then loads the profile page
 * built from the configured username. The webView and the two history buttons are fields shared
 * with refreshView. refreshView runs after every finished page load and every back or forward
 * press, and colours and enables the buttons by what the WebView history allows.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONException;

public class InstagramFragment extends Fragment {

    /**
     * Captured on attach and nulled on detach. onViewCreated uses view.getContext for Picasso
     * instead.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Shared with refreshView and the history button listeners. It is assigned in onViewCreated
     * before any of them can run.
     */
    WebView webView;
    Button backButtonWebView;
    Button forwardButtonWebView;

    public InstagramFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside InstagramFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside InstagramFragment onAttach(Activity)...");

        onAttachToContext(context);
    }


    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside InstagramFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside InstagramFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_instagram, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside InstagramFragment onViewCreated...");

        try {
            // Set view background image using Picasso library
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // Offscreen Picasso target, not part of the layout. Its drawable, blurred or not,
            // becomes the container's background.
            ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_instagram_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // An empty flag or "Y" blurs; any other value uses the raw image.
                    if(sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                        try {
                            ImageView blurredBackgroundImage = backgroundImage;
                            Bitmap bitmap = ((BitmapDrawable)blurredBackgroundImage.getDrawable()).getBitmap();
                            // The blur works on a quarter-size copy that is then scaled by 4. For
                            // example, 800x600 goes to 200x150 and back to 800x600.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 0.25), (int)(bitmap.getHeight() * 0.25), false);
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * (1/0.25)), (int)(bitmap.getHeight() * (1/0.25)), false);

                            blurredBackgroundImage.setImageBitmap(bitmap);

                            frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError exception) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                            // When memory runs out during scaling or blurring, the unblurred
                            // download is used as the background.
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

            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_instagram_title);
            // The title comes from the MENU_ITEM_TITLE argument, not from the configuration.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Back button, if it should display
            ImageView backButton = (ImageView) view.findViewById(R.id.img_instagram_back_button);
            // Pressing back always shows the More screen, whichever screen opened this one.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    // Play click sound
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // Bundle.getBoolean returns false for a missing key, so the button stays hidden unless
            // INCLUDE_BACK_BUTTON is explicitly true.
            backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            webView = (WebView) view.findViewById(R.id.webview_instagram);

            final RelativeLayout loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_instagram);
            // Only onPageFinished hides the overlay, so it stays up until the first page finishes
            // loading.
            loadingOverlay.setVisibility(View.VISIBLE);

            backButtonWebView = (Button) view.findViewById(R.id.back_button_webview_instagram);
            backButtonWebView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK!");
                    // Play click sound
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Go Back in history of the webview
                    webView.goBack();
                    // The buttons are refreshed right after the history move and again when the
                    // resulting page finishes.
                    refreshView();
                }
            });

            forwardButtonWebView = (Button) view.findViewById(R.id.forward_button_webview_instagram);
            forwardButtonWebView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed FORWARD!");
                    // Play click sound
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Go Forward in history of the webview
                    webView.goForward();
                    refreshView();
                }
            });

            String sInstagramUsername = AppManager.getInstance().appContent.getJSONObject("instagram").getString("instagramUsername");

            // The configured username is appended without encoding or trimming.
            String instagramWebAddress = "https://www.instagram.com/" + sInstagramUsername;

            WebSettings webSetting = webView.getSettings();
            webSetting.setJavaScriptEnabled(true);
            webSetting.setDisplayZoomControls(false);

            // Keep page loads inside the webview and hide the loading overlay when done
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.i("INFO", "Web Page Finished Loading... URL [" + url + "]");
                    // Runs for every finished load, including back and forward moves. After the
                    // first page the overlay stays hidden, and the buttons keep following the
                    // history.
                    loadingOverlay.setVisibility(View.GONE);
                    refreshView();
                }
            });
            webView.loadUrl(instagramWebAddress);

        }
        catch(JSONException exception) {
            // A missing background URL, instagram object or username stops setup at that point.
            // When the background key is missing, the buttons get no listeners and no page loads.
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside InstagramFragment onDetach...");
        super.onDetach();

        this.context = null;
    }

    /**
     * Blue rgb(0,122,255) and enabled when that move is possible, grey rgb(150,150,150) and
     * disabled otherwise. Needs webView and both buttons assigned, which onViewCreated does before
     * loading or allowing any press.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Change button colors depending on whether the webview can go back or forward
        Integer backButtonColor = this.webView.canGoBack() ? Color.rgb(0, 122, 255) : Color.rgb(150, 150, 150);
        Integer forwardButtonColor = this.webView.canGoForward() ? Color.rgb(0, 122, 255) : Color.rgb(150, 150, 150);
        this.backButtonWebView.setTextColor(backButtonColor);
        this.forwardButtonWebView.setTextColor(forwardButtonColor);
        this.backButtonWebView.setEnabled(this.webView.canGoBack());
        this.forwardButtonWebView.setEnabled(this.webView.canGoForward());
    }

}
