/*
 * Shows a configured web address either inside an embedded WebView or, after the user taps a
 * continue message, in an outside browser. The webLinkLaunchInternal style flag in the shared
 * AppManager content picks the mode. onViewCreated does all the setup. In internal mode it wires
 * the back and forward buttons, enables JavaScript and loads the address, then hides a loading
 * overlay when the page finishes. Otherwise it loads a Picasso background image, optionally
 * blurred, and sends continue taps to openWebAddressExternally. refreshView keeps the history
 * buttons in step with the WebView after each navigation tap and page load.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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

public class WebLinkFragment extends Fragment {
    /**
     * Set by whichever onAttach overload the platform calls, and cleared in onDetach.
     */
    Context context;

    /**
     * Assigned on every onViewCreated before the mode branch, so the click listeners, the page
     * callback and refreshView can reach them after that method returns.
     */
    WebView webView;
    FrameLayout frameLayout;
    Button backButtonWebView;
    Button forwardButtonWebView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside WebLinkFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call this Activity overload instead of the Context one. Both overloads go
     * through onAttachToContext, so context is set either way.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside WebLinkFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside WebLinkFragment onCreate...");
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        Log.i("INFO", "Inside WebLinkFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_web_link, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside WebLinkFragment onViewCreated...");

        try {
            TextView continueMessage = (TextView) view.findViewById(R.id.text_weblink_continue_message);
            final RelativeLayout loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_weblink);

            webView = (WebView) view.findViewById(R.id.webview_weblink);
            backButtonWebView = (Button) view.findViewById(R.id.back_button_webview_weblink);
            forwardButtonWebView = (Button) view.findViewById(R.id.forward_button_webview_weblink);

            String sWebLinkLaunchInternal = AppManager.getInstance().appContent.optJSONObject("styles").optString("webLinkLaunchInternal");

            // Only the exact value Y selects the in-app WebView. Any other value, including a
            // missing key that optString reads as an empty string, takes the external-browser
            // path.
            if ( !sWebLinkLaunchInternal.isEmpty() && sWebLinkLaunchInternal.equals("Y")) {
                continueMessage.setVisibility(View.GONE);
                loadingOverlay.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                backButtonWebView.setVisibility(View.VISIBLE);
                forwardButtonWebView.setVisibility(View.VISIBLE);

                // Each history button navigates and then calls refreshView at once. The
                // page-finished callback below refreshes the buttons again once the new page has
                // loaded.
                backButtonWebView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed BACK!");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        webView.goBack();
                        refreshView();
                    }
                });

                forwardButtonWebView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed FORWARD!");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        webView.goForward();
                        refreshView();
                    }
                });

                String sWebAddress = AppManager.getInstance().appContent.optJSONObject("weblink").optString("webLinkUrl");
                final String url = sWebAddress.startsWith("http") ? sWebAddress : "http://" + sWebAddress;

                WebSettings webSetting = webView.getSettings();

                webSetting.setJavaScriptEnabled(true);
                webSetting.setDisplayZoomControls(false);

                // With a WebViewClient set, link taps load inside this WebView rather than being
                // handed to a browser. onPageFinished also removes the overlay that was shown
                // above.
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.i("INFO", "Web Page Finished Loading");
                        loadingOverlay.setVisibility(View.GONE);
                        refreshView();
                    }
                });

                webView.loadUrl(url);
            }
            else {
                continueMessage.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadingOverlay.setVisibility(View.GONE);
                backButtonWebView.setVisibility(View.GONE);
                forwardButtonWebView.setVisibility(View.GONE);

                // getJSONObject throws when styles is missing. The catch at the end then skips the
                // continue listener, toolbar title and back button. A missing image URL loads nothing.
                String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
                final ImageView backgroundImage = new ImageView(view.getContext());

                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_weblink_container);

                // Picasso loads asynchronously and runs the callback later on the main thread. For
                // that reason backgroundImage is final and frameLayout is a field.
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                        // The plain image is used only when the blur flag is non-empty and not Y.
                        // An empty or missing flag, like Y itself, takes the blur path.
                        if ( !sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y")) ) {
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        else {
                            try {
                                ImageView blurredBackgroundImage = backgroundImage;
                                // The cast requires the drawable Picasso set to be a
                                // BitmapDrawable.
                                Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();

                                // Blur a quarter-size copy, then scale it back up
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                                bitmap = AppManager.getInstance().blurImage(bitmap);
                                // Integer truncation can trim a few pixels: a 1001×603 image
                                // shrinks to 250×150, is blurred, and grows back to 1000×600.
                                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4, bitmap.getHeight() * 4, false);

                                blurredBackgroundImage.setImageBitmap(bitmap);

                                frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                            } catch ( OutOfMemoryError exception ) {
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }
                    }

                    @Override
                    public void onError() {
                        // On failure no background is set, so the container keeps whatever its
                        // layout gives it.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                continueMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Tapped on Continue!");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        openWebAddressExternally();
                    }
                });
            }

            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_weblink_title);
            // The title comes from the MENU_ITEM_TITLE argument in both modes.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            ImageView backButton = (ImageView) view.findViewById(R.id.img_weblink_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");

                    // Returns to the More screen through the host activity. The cast requires this
                    // fragment to be hosted by a TabsActivity.
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // Bundle.getBoolean reads a missing INCLUDE_BACK_BUTTON as false, which hides the
            // button.
            backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);
        }
        catch ( JSONException exception ) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside WebLinkFragment onDetach...");
        super.onDetach();
        // Dropping the reference means the fragment no longer holds the activity once detached.
        context = null;
    }

    private void openWebAddressExternally() {
        Log.i("INFO", "Open Web Address...");

        // The address is read from the content again at tap time rather than captured when the
        // view was set up.
        String sWebAddress = AppManager.getInstance().appContent.optJSONObject("weblink").optString("webLinkUrl");
        sWebAddress = sWebAddress.startsWith("http") ? sWebAddress : "http://" + sWebAddress;

        Log.i("INFO", "Open Browser to Web Address [" + sWebAddress + "]");

        Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
        websiteIntent.setData(Uri.parse(sWebAddress));

        startActivity(websiteIntent);
    }

    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Each button's color and enabled state both come from the WebView history. On the first
        // page, back is grey and disabled; after navigating forward and then back, forward turns
        // to the active color and becomes enabled.
        Integer backButtonColor = webView.canGoBack() ? Color.rgb(0, 122, 255) : Color.rgb(150, 150, 150);
        Integer forwardButtonColor = webView.canGoForward() ? Color.rgb(0, 122, 255) : Color.rgb(150, 150, 150);

        backButtonWebView.setTextColor(backButtonColor);
        forwardButtonWebView.setTextColor(forwardButtonColor);

        backButtonWebView.setEnabled(webView.canGoBack());
        forwardButtonWebView.setEnabled(webView.canGoForward());
    }
}
