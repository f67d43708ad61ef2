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
 * Shows every entry of the "lists" array in AppManager's appContent. Tapping a row opens
 * ListItemFragment for that list. Expected arguments are MENU_ITEM_TITLE and INCLUDE_BACK_BUTTON.
 */
public class ListsFragment extends Fragment
{
    Context context;
    FrameLayout frameLayout;

    ArrayList<ListEntity> lists = new ArrayList<ListEntity>();

    // ========= Begin: Overriding Methods =========

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside ListsFragment onAttach(Context)...");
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
        Log.i("INFO", "Inside ListsFragment onAttach(Activity)...");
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
        Log.i("INFO", "Inside ListsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside ListsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_lists, container, false);
    }

    // Triggers after the Fragment's View has been created
    // Set Header Text, Set Background Image, Set Back Button, Set data (listId, title, image)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside ListsFragment onViewCreated...");

        // Try to parse the JSON defined objects, logging any JSONException
        try
        {
            // A missing "styles" object or URL key leaves the URL null, so no background image is
            // loaded and the rest of the screen is still set up.
            JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
            final String backgroundImageUrl = (styles != null) ? styles.optString("viewBackgroundImageUrl", null) : null;

            // Never attached to the layout. It only receives the download for use as the frame
            // background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_lists_container);

            // Only when the Background Image has successfully downloaded, set it as the Frame Layout's Background Image
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // optString gives "" for a missing key, so blurring is on unless the value is
                    // set to something other than "Y".
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y")))
                    {
                        try
                        {
                            // Scale the bitmap down by 0.25 for faster blur & to minimize memory usage
                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            // Example: a 1080x1920 image is blurred at 270x480 and scaled back to
                            // 1080x1920. Each side must be at least 4 px so the reduced size stays
                            // above 0.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);

                            bitmap = AppManager.getInstance().blurImage(bitmap);

                            // Scale Back UP
                            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4, bitmap.getHeight() * 4, false);

                            backgroundImage.setImageBitmap(bitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError exception)
                        {
                            // Falls back to the current drawable, which is the unblurred download
                            // if setImageBitmap never ran.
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
                    // The frame keeps its layout background.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }

            });

            // Set the Top Toolbar Text (using the parameter passed in)
            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_lists_title);
            // getArguments() must be non-null; it is also read again on each row click.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Attempt to show the Back Button if expected to (by the parameter passed in) and set its event handler
            ImageView backButton = (ImageView) view.findViewById(R.id.img_lists_back_button);
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Replace the Content View (View Pager) with More Fragment
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });

            int visibilityBackButton;
            // A missing key reads as false, which hides the back button.
            if (getArguments().getBoolean("INCLUDE_BACK_BUTTON"))
            {
                visibilityBackButton = View.VISIBLE;
            }
            else
            {
                visibilityBackButton = View.GONE;
            }

            backButton.setVisibility(visibilityBackButton);

            // Fetch the ListView Object
            ListView listView = (ListView)view.findViewById(R.id.listview_lists);

            // Initialize the Lists Array List
            lists.clear();

            // Populate the Lists Array List
            JSONArray jsonLists = AppManager.getInstance().appContent.getJSONArray("lists");
            // Keeps JSON order, so an adapter position equals an index into lists. The click
            // handler depends on that.
            for (int listIndex = 0; listIndex < jsonLists.length(); listIndex++)
            {
                // Store a single "list" JSON object
                JSONObject jsonList = jsonLists.getJSONObject(listIndex);

                // Note that Lists have a listId, title, imageUrl
                lists.add(new ListEntity(jsonList.optString("listId").toString(), jsonList.optString("title").toString(), jsonList.optString("imageUrl").toString()));
            }

            // Initialize with our List View Row & Array List
            ListsArrayAdapter listsArrayAdapter = new ListsArrayAdapter(context, R.layout.list_row_list_item, lists);

            // Attach the Array Adapter to the List View
            listView.setAdapter(listsArrayAdapter);

            // Display the selected List's items when a row is touched
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    // position indexes lists directly. This holds because the adapter is backed by
                    // the same list and the ListView has no header rows.
                    Log.i("INFO", "Selected Item [" + position + "], List ID [" + lists.get(position).getListId() + "], " +
                            "List Title [" + lists.get(position).getTitle() + "], List Image URL [" + lists.get(position).getImageUrl() + "]");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Process the List (replace the Content View with the next Fragment - List Item)
                    String sListTitle = lists.get(position).getTitle();
                    String sListId = lists.get(position).getListId();

                    // Track the List ID and passthrough Menu Item Title (eg: Lists)
                    HashMap<String, String> parametersMap = new HashMap<String, String>();
                    parametersMap.put("com.valvazo.Autowash.KEY_LIST_ID", sListId);
                    // Passes this screen's own title through, so the ListItem back button can
                    // restore it.
                    parametersMap.put("com.valvazo.Autowash.KEY_MENU_ITEM_TITLE", getArguments().getString("MENU_ITEM_TITLE"));

                    ((TabsActivity) getActivity()).displayFragment("ListItem", sListTitle, true, parametersMap);
                }
            });
        }
        catch (JSONException exception)
        {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside ListsFragment onDetach...");
        super.onDetach();
        // Only this field is cleared; the adapter keeps its own context.
        context = null;
    }

    // ========= End: Overriding Methods =========

    // ========= Begin: Customized Classes =========

    // Using a Custom List View Row, using a custom Array Adapter to help with the rendering
    // Supports Nullable Class members - List Image
    public class ListsArrayAdapter extends ArrayAdapter<ListEntity>
    {
        private final Context context;
        private final List<ListEntity> values;
        private final int resourceId;

        // Initialize with Custom List View Row & Array List
        public ListsArrayAdapter(Context context, int resourceId, List<ListEntity> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // convertView is never reused. Every call inflates a new row with its own layout
            // listener.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the Custom List View, using the View Group as parent
            final View rowView = inflater.inflate(resourceId, parent, false);

            // Get the List & determine which values exist (some are Nullable)
            ListEntity list = values.get(position);

            final String sListImageUrl;
            String sListTitle;

            sListTitle = list.getTitle();

            // Treats the "null" text from optString the same as a Java null.
            if (list.getImageUrl() != null && !list.getImageUrl().isEmpty() && !"null".equals(list.getImageUrl()))
            {
                sListImageUrl = list.getImageUrl();
            }
            else
            {
                sListImageUrl = null;
            }

            // Now Retrieve the Display Elements within our Custom List View Row - helps with rendering the appearance of each List Block
            final ImageView listImage = (ImageView) rowView.findViewById(R.id.img_list_icon);

            if (sListImageUrl != null)
            {
                listImage.setVisibility(View.VISIBLE);
                listImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Get rounded edges on our image
                Transformation transformation = new RoundedTransformationBuilder()
                        .cornerRadiusDp(5)
                        .oval(false)
                        .build();

                Picasso.with(context).load(sListImageUrl)
                        .transform(transformation)
                        .into(listImage);
            }
            else
            {
                listImage.setVisibility(View.GONE);
            }

            TextView listTitle = (TextView) rowView.findViewById(R.id.text_list_title);
            listTitle.setText(sListTitle);

            ImageView menuItemChevron = (ImageView) rowView.findViewById(R.id.img_list_chevron);
            // Tints the chevron a mid grey, RGB 160,160,160.
            menuItemChevron.setColorFilter(Color.rgb(160, 160, 160));

            // Set the Image Width & Height once the row has been laid out
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            if (listImage.getVisibility() == View.VISIBLE)
                            {
                                // Size the image as a square, a quarter of the row's width
                                int desiredWidth = (int) (rowView.getWidth() * 0.25);
                                int desiredHeight = desiredWidth;

                                Log.i("INFO", "Setting Image Dimensions... Width [" + desiredWidth + "], Height [" + desiredHeight + "]... " +
                                        "Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                                listImage.getLayoutParams().width = desiredWidth;
                                listImage.getLayoutParams().height = desiredHeight;
                            }

                            // Important to unregister this Global Layout Listener
                            rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
            );

            return rowView;
        }
    }

    // Intended to hold only list
    public class ListEntity
    {
        private String listId, title, imageUrl;

        public ListEntity(String listId, String title, String imageUrl)
        {
            // Logs once per list each time the view is built.
            Log.i("INFO", "Creating List Entity... List ID [" + listId + "], Title [" + title + "], Image URL [" + imageUrl + "]");
            this.listId = listId;
            this.title = title;
            this.imageUrl = imageUrl;
        }

        public String getListId()
        {
            return listId;
        }

        public String getTitle()
        {
            return title;
        }

        public String getImageUrl()
        {
            return imageUrl;
        }
    }

    // ========= End: Customized Classes =========
}
