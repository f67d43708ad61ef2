package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the items of the one list whose listId matches KEY_LIST_ID in the "BUNDLE_PARAMETERS_MAP"
 * argument, read from the "lists" array in AppManager's appContent. Expected arguments are
 * MENU_ITEM_TITLE, BUNDLE_PARAMETERS_MAP and INCLUDE_BACK_BUTTON.
 */
public class ListItemFragment extends Fragment
{
    Context context;
    FrameLayout frameLayout;

    ArrayList<ListItemEntity> listItems = new ArrayList<ListItemEntity>();

    // ========= Begin: Overriding Methods =========

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside ListItemFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both onAttach overloads route to the same setter. Where the framework runs both, the context
     * is simply stored twice.
     */
    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside ListItemFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    // ONLY called from onAttach() to set the Active Context
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ListItemFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside ListItemFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_list_item, container, false);
    }

    // Triggers after the Fragment's View has been created
    // Set Header Text, Set Background Image, Set Back Button, Set data (title, description, image)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside ListItemFragment onViewCreated...");

        // Try to parse the JSON defined objects, logging any JSONException
        try
        {
            // getJSONObject and getString throw when "styles" or its URL key is missing. The catch
            // at the end then skips everything below, so the toolbar title, back button and list
            // stay unset.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // This ImageView is never added to the layout. It only receives the download and holds
            // the drawable that becomes the frame background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_list_item_container);

            // Only when the Background Image has successfully downloaded, set it as the Frame Layout's Background Image
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // "styles" was already read with getJSONObject above, so it exists here.
                    // optString gives "" for a missing key, so blurring is on by default. Only a
                    // value other than "" or "Y" turns it off.
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y")))
                    {
                        try
                        {
                            // Scale the bitmap down by 0.25 for faster blur & to minimize memory usage
                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            // Example: a 1080x1920 image becomes 270x480 for the blur and returns
                            // to 1080x1920. Casting to int truncates, so a width of 1081 comes
                            // back as 1080. The source needs at least 4 px per side, or the scaled
                            // size becomes 0.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);

                            bitmap = AppManager.getInstance().blurImage(bitmap);

                            // Scale Back UP
                            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4, bitmap.getHeight() * 4, false);

                            backgroundImage.setImageBitmap(bitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError exception)
                        {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else
                    {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError()
                {
                    // On failure the frame keeps the background from its layout.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }

            });

            // Set the Top Toolbar Text (using the parameter passed in)
            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_list_item_title);
            // getArguments() must be non-null here and below.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Parameters are passed in as a HashMap (serializable object)
            final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            // Attempt to show the Back Button if expected to (by the parameter passed in) and set its event handler
            ImageView backButton = (ImageView) view.findViewById(R.id.img_list_item_back_button);
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Replace the Content View (View Pager) with Lists Fragment - and pass in the Lists's Menu Item Title
                    ((TabsActivity) getActivity()).displayFragment("Lists", parametersMap.get("com.valvazo.Autowash.KEY_MENU_ITEM_TITLE"), true, null);
                }
            });

            int visibilityBackButton;
            // getBoolean returns false when the key is absent, so the back button is hidden by
            // default.
            if (getArguments().getBoolean("INCLUDE_BACK_BUTTON"))
            {
                visibilityBackButton = View.VISIBLE;
            }
            else
            {
                visibilityBackButton = View.GONE;
            }

            backButton.setVisibility(visibilityBackButton);

            // Get the selected List ID
            String sSelectedListId = parametersMap.get("com.valvazo.Autowash.KEY_LIST_ID");

            // Fetch the ListView Object
            ListView listView = (ListView)view.findViewById(R.id.listview_list_items);

            // Initialize the List Items Array List
            listItems.clear();

            // Populate the List Items Array List (from Lists)
            JSONArray jsonLists = AppManager.getInstance().appContent.getJSONArray("lists");
            // The first list with a matching listId wins. If none matches, the adapter gets an
            // empty list and no rows show.
            for (int listIndex = 0; listIndex < jsonLists.length(); listIndex++)
            {
                // Store a single "list" JSON object
                JSONObject jsonList = jsonLists.getJSONObject(listIndex);

                // Grab the List ID
                String listId = jsonList.optString("listId").toString();

                // Check if we have a match? If not, continue to next List, else process List Items accordingly.
                if (sSelectedListId.equals(listId))
                {
                    // Loop through each List Item objects for given List, and store the List Items as their own Object
                    for (int listItemIndex = 0; listItemIndex < jsonList.getJSONArray("listItems").length(); listItemIndex++)
                    {
                        // Note that List Items have a title, description, imageUrl
                        JSONObject jsonListItem = jsonList.getJSONArray("listItems").getJSONObject(listItemIndex);

                        // optString turns a JSON null into the text "null", which the adapter
                        // treats as absent. A missing key yields "", which the adapter treats as
                        // present, except for the image URL.
                        listItems.add(new ListItemEntity(jsonListItem.optString("title").toString(), jsonListItem.optString("description").toString(),
                                jsonListItem.optString("imageUrl").toString()));
                    }

                    // We found our match, break out!
                    break;
                }
            }

            // Initialize with Customized List View Row & Array List
            ListItemArrayAdapter listItemArrayAdapter = new ListItemArrayAdapter(context, R.layout.list_row_list_item_item, listItems);

            // Attach the Array Adapter to the List View
            listView.setAdapter(listItemArrayAdapter);
        }
        catch (JSONException exception)
        {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside ListItemFragment onDetach...");
        super.onDetach();
        // Clears only this field. The adapter keeps its own reference to the context.
        context = null;
    }

    // ========= End: Overriding Methods =========

    // ========= Begin: Customized Classes =========

    // Using a Custom List View Row (for List Items), using a custom Array Adapter to help with the rendering
    // Supports Nullable Class members - List Item Image and/or Description
    public class ListItemArrayAdapter extends ArrayAdapter<ListItemEntity>
    {
        private final Context context;
        private final List<ListItemEntity> values;
        private final int resourceId;

        // Initialize with Custom List View Row & Array List
        public ListItemArrayAdapter(Context context, int resourceId, List<ListItemEntity> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // convertView is never reused. Each call inflates a new row and registers a new
            // one-shot layout listener on it.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the Custom List View, using the View Group as parent
            final View rowView = inflater.inflate(resourceId, parent, false);

            // Get the List Item & determine which values exist (some are Nullable)
            ListItemEntity listItemEntity = values.get(position);

            final String sListItemImageUrl;
            String sListItemDescription;
            String sListItemTitle;

            sListItemTitle = listItemEntity.getTitle();

            // Catches both a Java null and the "null" string that optString produces for a JSON
            // null.
            if (listItemEntity.getImageUrl() != null && !listItemEntity.getImageUrl().isEmpty() && !"null".equals(listItemEntity.getImageUrl()))
            {
                sListItemImageUrl = listItemEntity.getImageUrl();
            }
            else
            {
                sListItemImageUrl = null;
            }

            if (listItemEntity.getDescription() != null && !"null".equals(listItemEntity.getDescription()))
            {
                sListItemDescription = listItemEntity.getDescription();
            }
            else
            {
                sListItemDescription = null;
            }

            // Now Retrieve the Display Elements within our Custom List View Row - helps with rendering the appearance of each List Item Block
            TextView listItemTitle = (TextView) rowView.findViewById(R.id.text_list_item_title);
            listItemTitle.setText(sListItemTitle);

            final ImageView listItemImage = (ImageView) rowView.findViewById(R.id.img_list_item_icon);

            if (sListItemImageUrl != null)
            {
                listItemImage.setVisibility(View.VISIBLE);
                listItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Get rounded edges on our image
                Transformation transformation = new RoundedTransformationBuilder()
                        .cornerRadiusDp(5)
                        .oval(false)
                        .build();

                Picasso.with(context).load(sListItemImageUrl)
                        .transform(transformation)
                        .into(listItemImage);
            }
            else
            {
                listItemImage.setVisibility(View.GONE);
            }

            TextView listItemDescription = (TextView) rowView.findViewById(R.id.text_list_item_description);

            if (sListItemDescription != null)
            {
                listItemDescription.setVisibility(View.VISIBLE);
                listItemDescription.setText(sListItemDescription);
            }
            else
            {
                listItemDescription.setVisibility(View.GONE);
            }

            // The row's width is only known after layout, so sizing waits for the first global
            // layout pass.
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            // Hidden images are skipped, so rows without an image keep their
                            // layout sizes.
                            if (listItemImage.getVisibility() == View.VISIBLE)
                            {
                                // Size the image as a square, a quarter of the row's width
                                int desiredWidth = (int) (rowView.getWidth() * 0.25);
                                int desiredHeight = desiredWidth;

                                Log.i("INFO", "Setting Image Dimensions... Width [" + desiredWidth + "], Height [" + desiredHeight + "]... " +
                                        "Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                                listItemImage.getLayoutParams().width = desiredWidth;
                                listItemImage.getLayoutParams().height = desiredHeight;
                            }

                            // Important to unregister this Global Layout Listener
                            rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
            );

            return rowView;
        }
    }

    // Intended to hold only list items
    public class ListItemEntity
    {
        private String title, description, imageUrl;

        public ListItemEntity(String title, String description, String imageUrl)
        {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public String getTitle()
        {
            return title;
        }

        public String getDescription()
        {
            return description;
        }

        public String getImageUrl()
        {
            return imageUrl;
        }
    }

    // ========= End: Customized Classes =========
}
