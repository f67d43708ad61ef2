/*
 * Shows a list of documents read from the shared app content JSON and, when one is tapped, asks
 * the hosting TabsActivity to display a "Document" fragment carrying that document's PDF URL. When
 * the view is created, it loads a background image with Picasso, blurs it unless styles say
 * otherwise, and sets it on the container frame. It then rebuilds documentsList from the
 * "documents" array and binds it through DocumentArrayAdapter. The context stored on attach is
 * what the adapter inflates rows with, and it is cleared on detach. The "MENU_ITEM_TITLE" and
 * "INCLUDE_BACK_BUTTON" arguments set the title and back button, and both are passed on when a
 * document is opened.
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
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentsFragment extends Fragment
{
    /**
     * Set in onAttachToContext and nulled in onDetach; onViewCreated hands it to the adapter, so
     * it is only valid between attach and detach.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Refilled on every onViewCreated; the adapter and the click listener share this one instance,
     * so a clicked position indexes the same entry the row shows.
     */
    ArrayList<Document> documentsList = new ArrayList<Document>();

    // Empty Constructor
    public DocumentsFragment()
    {
    }

    // On Attach
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside DocumentsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both onAttach overloads store the reference through onAttachToContext, so the stored context
     * is the same whichever one the platform calls.
     */
    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside DocumentsFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    // On Attach To Context
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    // On Create
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside DocumentsFragment onCreate...");
    }

    // On Create View
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the Layout
        Log.i("INFO", "Inside DocumentsFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_documents, container, false);
    }

    // On View Created
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside DocumentsFragment onViewCreated...");
        // Any JSONException below skips the rest of the setup; for example, a missing "styles"
        // object leaves the title, back button and list unset.
        try
        {
            // Set Background Image
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_documents_container);
            // Loading is asynchronous, so the callback runs after onViewCreated returns. The
            // ImageView is never added to the layout and only holds the decoded drawable.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    // Set Background Image and Blur if Necessary
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blurring runs when the style value is missing (optString yields "") or
                    // exactly "Y"; any other value, such as "N", uses the image as loaded.
                    if (sViewBackgroundImageBlur.isEmpty() ||
                            (! sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y")))
                    {
                        // Blur the Background Image
                        try
                        {
                            Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            // Blurring at quarter size keeps the work small. A 1080x1920 image
                            // becomes 270x480 and is scaled back to 1080x1920. Integer truncation
                            // can lose pixels: a width of 1081 becomes 270 and then 1080.
                            bitmap = Bitmap.createScaledBitmap(
                                    bitmap, (int)(bitmap.getWidth() * 0.25), (int)(bitmap.getHeight() * 0.25), false);

                            bitmap = AppManager.getInstance().blurImage(bitmap);

                            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 4.0), (int)(bitmap.getHeight() * 4.0), false);

                            backgroundImage.setImageBitmap(bitmap);
                            // setImageBitmap replaces the drawable, so getDrawable now wraps the
                            // blurred bitmap.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError exception)
                        {
                            // Falls back to whatever drawable the holder has; if memory ran out
                            // before setImageBitmap, that is the unblurred original.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else
                        frameLayout.setBackground(backgroundImage.getDrawable());
                }

                @Override
                public void onError()
                {
                    // Log Error if Necessary
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Set the TitlePage Title
            TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_documents_title);
            // getArguments is dereferenced without a check, so this fragment must be created with
            // an arguments bundle.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Set the Back Button
            ImageView backButton = (ImageView)view.findViewById(R.id.img_documents_back_button);
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Pressed BACK");
                    // Returns to the "More" fragment without forwarding any parameters.
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // A missing "INCLUDE_BACK_BUTTON" reads as false, which hides the button.
            int visibilityBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE;
            backButton.setVisibility(visibilityBackButton);

            // Set Documents List View and Click Listener
            ListView listView = (ListView)view.findViewById(R.id.listview_documents);

            // Set Content for the Documents List View
            documentsList.clear();
            // getJSONArray throws if "documents" is absent, so the list is left cleared and no
            // adapter is set.
            JSONArray jsonDocuments = AppManager.getInstance().appContent.getJSONArray("documents");

            for (int documentIndex = 0; documentIndex < jsonDocuments.length(); documentIndex++)
            {
                JSONObject jsonDocument = jsonDocuments.getJSONObject(documentIndex);
                // optString returns "" for a missing key, so entries without a title or URL are
                // still added, with empty text.
                documentsList.add(new Document(
                        jsonDocument.optString("documentTitle").toString(), jsonDocument.optString("pdfUrl").toString()));
            }

            // Uses the stored attach context rather than the view's context.
            DocumentArrayAdapter documentArrayAdapter = new DocumentArrayAdapter(context, R.layout.list_row_document_item, documentsList);
            listView.setAdapter(documentArrayAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    // position comes from the adapter, which is backed by documentsList, so
                    // get(position) stays in range.
                    Log.i("INFO", "Selected Item [" + position + "], Document Title [" + documentsList.get(position).getDocumentTitle() + "], PDF URL [" + documentsList.get(position).getPdfUrl() + "]");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Set Fragment Tag and Title to Display
                    String sDocumentTitle = documentsList.get(position).getDocumentTitle();
                    String sPdfUrl = documentsList.get(position).getPdfUrl();

                    HashMap<String, String> parametersMap = new HashMap<String, String>();
                    // Forwards this screen's title and back-button flag with the PDF URL. The flag
                    // is stored as "Y" or "N" because the map holds only strings.
                    parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_MENU_ITEM_TITLE", getArguments().getString("MENU_ITEM_TITLE"));
                    parametersMap.put("com.valvazo.Autowash.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? "Y" : "N");
                    parametersMap.put("com.valvazo.Autowash.KEY_PDF_URL", sPdfUrl);
                    ((TabsActivity)getActivity()).displayFragment("Document", sDocumentTitle, true, parametersMap);
                }
            });
        }
        catch (JSONException exception)
        {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    // On Detach
    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside DocumentsFragment onDetach...");
        super.onDetach();
        // Cleared after super.onDetach so the fragment holds no reference to the detached
        // activity.
        context = null;
    }

    /**
     * Binds each Document to a row showing its title, a gray chevron and an icon sized from the
     * row width.
     */
    public class DocumentArrayAdapter extends ArrayAdapter<Document>
    {
        private final Context context;
        private final int resourceId;
        private final List<Document> values;

        public DocumentArrayAdapter(Context context, int resourceId, List<Document> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is ignored, so scrolling creates
            // fresh views instead of recycling them.
            final View rowView = inflater.inflate(resourceId, parent, false);
            Document document = values.get(position);

            TextView documentTitle = (TextView)rowView.findViewById(R.id.text_document_title);
            documentTitle.setText(document.getDocumentTitle());

            final ImageView menuItemChevron = (ImageView)rowView.findViewById(R.id.img_document_chevron);
            // Tints the chevron a fixed mid-gray (160,160,160).
            menuItemChevron.setColorFilter( Color.rgb(160,160,160));

            final ImageView documentIcon = (ImageView)rowView.findViewById(R.id.img_document_icon);
            documentIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The row width is only known after layout, so the icon is sized in a one-time global
            // layout callback.
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                public void onGlobalLayout()
                {
                    if (documentIcon.getVisibility() == View.VISIBLE)
                    {
                        // The icon becomes a square 8% of the row width; a 1080 px row gives 86 px
                        // per side after truncation.
                        int imageWidth = (int)(rowView.getWidth() * 0.08);
                        int imageHeight = imageWidth;
                        Log.i("INFO", "Setting Image Dimensions... Width [" + imageWidth + "], Height [" + imageHeight + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                        documentIcon.getLayoutParams().width = imageWidth;
                        documentIcon.getLayoutParams().height = imageHeight;
                        documentIcon.requestLayout();
                    }
                    // Removing the listener keeps the resize from running again on later layout
                    // passes, including the one requestLayout triggers.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }

    /**
     * A non-static inner holder for one entry's title and PDF URL; each instance keeps a reference
     * to the enclosing fragment.
     */
    public class Document
    {
        private String documentTitle;
        private String pdfUrl;

        public Document(String documentTitle, String pdfUrl)
        {
            this.documentTitle = documentTitle;
            this.pdfUrl = pdfUrl;
        }

        public String getDocumentTitle()
        {
            return documentTitle;
        }

        public String getPdfUrl()
        {
            return pdfUrl;
        }
    }
}
