/*
 * Shows a PDF inside a WebView by loading it through the Google Docs embedded viewer, over a
 * background image taken from the shared app content JSON. The attach callbacks store the host
 * context, onCreateView inflates the layout, and onViewCreated does all the setup: background,
 * toolbar title, back button, loading overlay and the PDF load. onDetach clears the stored
 * context. Values come from two places: the fragment arguments supply the title and back-button
 * flag, and AppManager's appContent supplies the image and PDF URLs.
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
import android.view.SoundEffectConstants;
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

import org.json.JSONException;

public class PdfFragment extends Fragment {

    /**
     * Holds the host context from attach until detach, when it is set back to null.
     */
    Context context;
    /**
     * Assigned in onViewCreated before the image request starts, so the Picasso callback can set
     * its background.
     */
    FrameLayout frameLayout;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside PdfFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Both attach overloads route to onAttachToContext, so the context field is set whichever
     * overload the platform calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(final Activity context) {

        super.onAttach(context);

        Log.i("INFO", "Inside PdfFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside PdfFragment onCreate...");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        Log.i("INFO", "Inside PdfFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_pdf, container, false);

    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside PdfFragment onViewCreated...");

        // A missing "styles" or "pdf" key throws here and skips every later step, so the title,
        // back button and PDF load are all left unset.
        try {

			// Retrieve and Display Background Image Using Picasso
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // This ImageView is never added to the layout; it only receives the downloaded bitmap
            // so its drawable can become the container's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            this.frameLayout = (FrameLayout) view.findViewById(R.id.fragment_pdf_container);

            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        // Blurring runs only after the download succeeds, because it reads the
                        // bitmap that Picasso has just set on the image view.
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            // Retrieve Blur Background Image Setting
                            String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            // Add Blur Effect Programmatically to Background Image
                            if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                                // An empty setting, which is what optString returns when the key
                                // is missing, blurs the same as "Y", so blur is on by default.
                                try {

                                    ImageView blurredBackgroundImage = backgroundImage;
                                    Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();
                                    // Blurring a quarter-size copy and then scaling it back up
                                    // costs less; for example, 1080x1920 becomes 270x480 and then
                                    // 1080x1920 again. An odd size like 1081 truncates to 270 and
                                    // returns as 1080.
                                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                                    bitmap = AppManager.getInstance().blurImage(bitmap);
                                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);
                                    blurredBackgroundImage.setImageBitmap(bitmap);

                                    frameLayout.setBackground(blurredBackgroundImage.getDrawable());

                                } catch (OutOfMemoryError exception) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                            else {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }

                        // On failure the container keeps its layout background and nothing is
                        // retried.
                        @Override
                        public void onError() {
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            // Display Title
            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_pdf_title);
            // Throws if the fragment was created without an arguments bundle.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Handle Back Button
            ImageView backButton = (ImageView) view.findViewById(R.id.img_pdf_back_button);
            // The cast requires the host activity to be a TabsActivity; pressing back asks it to
            // show its "More" fragment.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");

                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // Set Visibility of Back Button
            backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            // Retrieve Webview
            WebView webView = (WebView) view.findViewById(R.id.webview_pdf);
            final RelativeLayout loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_pdf);
            // The overlay is shown before the load starts and hidden only by onPageFinished.
            loadingOverlay.setVisibility(View.VISIBLE);

            // Retrieve PDF URL
            String sPdfUrl = AppManager.getInstance().appContent.getJSONObject("pdf").getString("pdfUrl");

            // Use Google Docs Server to View PDF
            String sFixedUrl = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(sPdfUrl);

            // Set Element Specific Webview Settings
            WebSettings webSetting = webView.getSettings();
            // Lets the viewer page run its scripts in the WebView.
            webSetting.setJavaScriptEnabled(true);
            webSetting.setDisplayZoomControls(false);

            // Set WebViewClient
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.i("INFO", "Web Page Finished Loading");
                    loadingOverlay.setVisibility(View.GONE);
                }
            });

            // Loading starts only after the client is set, so onPageFinished is sure to reach the
            // overlay.
            webView.loadUrl(sFixedUrl);

        } catch (JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside PdfFragment onDetach...");

        super.onDetach();

        this.context = null;
    }
}
