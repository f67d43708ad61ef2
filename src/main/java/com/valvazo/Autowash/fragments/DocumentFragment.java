/*
 * Shows a PDF in a WebView through the Google Docs viewer, over a background handled the same way
 * as in DealsFragment. The PDF address and the screen to return to come from a string map in the
 * fragment's arguments. A JSON error while reading the background URL is caught on its own, so the
 * title, back button and document load still run. A loading overlay covers the view until the
 * WebView reports that the page has finished.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;

public class DocumentFragment extends Fragment {

    Context context;
    FrameLayout frameLayout;

    /**
     * Either attach overload stores the host as the context, which covers whichever one the
     * platform calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside DocumentFragment onAttach(Context)...");
        onAttachToContext(context);
    }
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside DocumentFragment onAttach(Activity)...");
        onAttachToContext(context);
    }
    private void onAttachToContext(Context context) {
        this.context = context;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside DocumentFragment onCreate...");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside DocumentFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_document, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside DocumentFragment onViewCreated...");
        // Starts as null so the rest of the setup can still run when the lookup below fails.
        String styledBackgroundImageUrl = null;
        try {
            // A missing "styles" object or image URL leaves the background unset.
            styledBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
        } catch (JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message ["+exception.getMessage()+"]");
        }
            // Copied into a final local because the Picasso callback captures it for its log line.
            final String backgroundImageUrl = styledBackgroundImageUrl;
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_document_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL ["+backgroundImageUrl+"]");
                    // As with the URL lookup, optString gives "" for an absent key, and "" counts
                    // as a request to blur.
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");;
                    // Blur unless the style explicitly sets a value other than "Y"
                    if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                        try {
                            // Blur a quarter-size copy, then scale it back up
                            BitmapDrawable drawable = (BitmapDrawable) backgroundImage.getDrawable();
                            Bitmap originalImage = drawable.getBitmap();
                            // A 1000x800 download is blurred at 250x200, then scaled back up by
                            // four to 1000x800.
                            Bitmap smallerOriginal = Bitmap.createScaledBitmap(originalImage, (int)(originalImage.getWidth() * 0.25), (int)(originalImage.getHeight() * 0.25), false);
                            Bitmap blurredImage = AppManager.getInstance().blurImage(smallerOriginal);
                            Bitmap largerBlurredImage = Bitmap.createScaledBitmap(blurredImage, (int)(blurredImage.getWidth() * 4.0), (int)(blurredImage.getHeight() * 4.0), false);
                            backgroundImage.setImageBitmap(largerBlurredImage);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError exception) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message ["+exception.getMessage()+"]");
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
            TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_document_title);
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));
            @SuppressWarnings("unchecked")
            HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            ImageView backButton = (ImageView)view.findViewById(R.id.img_document_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    @SuppressWarnings("unchecked")
                    HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    String previousMenuItemTitle = parametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE");
                    // Only the exact string "Y" turns the back button on for the previous screen;
                    // an absent entry or any other value gives false. The cast again requires the
                    // host to be a TabsActivity.
                    boolean previousIncludeBackButton = "Y".equals(parametersMap.get("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON"));
                    ((TabsActivity)getActivity()).displayFragment("Documents", previousMenuItemTitle, previousIncludeBackButton, null);
                }
            });
            int visibilityBackButton = View.VISIBLE;
            if (!getArguments().getBoolean("INCLUDE_BACK_BUTTON")) {
                visibilityBackButton = View.GONE;
            }
            backButton.setVisibility(visibilityBackButton);
            WebView webView = (WebView)view.findViewById(R.id.webview_document);
            final RelativeLayout loadingOverlay = (RelativeLayout)view.findViewById(R.id.loading_overlay_document);
            // The overlay is shown before loading starts and hidden by onPageFinished below.
            loadingOverlay.setVisibility(View.VISIBLE);

            // The PDF URL is encoded so that any '&' in it stays part of the PDF address.
            String documentViewingUrl = "https://docs.google.com/gview?embedded=true&url="+Uri.encode(parametersMap.get("com.valvazo.Autowash.KEY_PDF_URL"));
            // JavaScript is turned on for the viewer page, and the on-screen zoom buttons are
            // hidden. Uri.encode also turns the PDF address's ':', '/', '?' and '=' into percent
            // escapes, and each '&' becomes %26.
            WebSettings webSetting = webView.getSettings();
            webSetting.setJavaScriptEnabled(true);
            webSetting.setDisplayZoomControls(false);
            webView.setWebViewClient(new WebViewClient() {
                // onPageFinished may run more than once for one load; setting GONE again has no
                // further effect.
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.i("INFO", "Web Page Finished Loading");
                    loadingOverlay.setVisibility(View.GONE);
                }
            });
            webView.loadUrl(documentViewingUrl);
    }
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside DocumentFragment onDetach...");
        super.onDetach();
        // Releases the stored host reference once the fragment leaves its activity.
        context = null;
    }

}
