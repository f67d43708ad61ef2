/*
 * Shows a page's recent posts in a list, fetched as JSON from a web service, over a background
 * image taken from the shared app content. When the view is created, the fragment loads and
 * optionally blurs the background, sets up the toolbar title and the back and like buttons from
 * its arguments, then derives a page ID from the configured page URL and queues a Volley request.
 * The response is kept in jsonFacebookFeed and, if the fragment is still attached, parsed into
 * FacebookPost objects that FacebookPostArrayAdapter renders row by row. The context field is set
 * on attach and cleared on detach; it decides whether a late response is shown, and the adapter
 * uses it to inflate rows and load images.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class FacebookFragment extends Fragment
{
    /**
     * Cleared and rebuilt on each refresh, and handed to the adapter as the same list object
     * rather than a copy.
     */
    ArrayList<FacebookPost> facebookPosts = new ArrayList<FacebookPost>();
    /**
     * Set on attach and nulled on detach; the response listener checks it for null to tell whether
     * the fragment is still attached before building the list.
     */
    Context context;
    /**
     * Last web service response; refreshFacebookFeed reads its feed.data array, so this must be
     * set before that method runs.
     */
    JSONObject jsonFacebookFeed;
    ListView listView;
    FrameLayout frameLayout;
    RelativeLayout loadingOverlay;
    TextView errorMessage;

    public FacebookFragment()
    {
        // Required empty public constructor
    }

    /**
     * Both attach overloads forward to onAttachToContext, so context is set whether the platform
     * delivers the Context callback or the older Activity one.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside FacebookFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside FacebookFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside FacebookFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside FacebookFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_facebook, container, false);
    }

    /**
     * All lookups below share one JSONException handler, so a missing key such as
     * styles.viewBackgroundImageUrl or facebook.facebookUrl stops the remaining setup at that
     * point; in the first case no views are wired and no feed request is made.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside FacebookFragment onViewCreated...");

        try
        {
            // Get View Background Image URL from the App Content JSON
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Display Background Image Using Picasso With a Callback to Perform Image Blurring (if applicable)
            final ImageView backgroundImage = new ImageView(view.getContext());
            // Assigned before the Picasso call because the asynchronous callback writes the
            // background into this frame.
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_facebook_container);
            // Picasso loads into an ImageView that is never added to the layout; its drawable only
            // serves as the source for the container background set in the callback.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    // styles was already read with getJSONObject above, so optJSONObject returns
                    // it here. Blurring happens when the flag is empty or exactly "Y"; any other
                    // value, including "y" or "N", shows the image unblurred.
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y")))
                    {
                        // Perform Background Image Blurring
                        try
                        {
                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Shrinks each side to a quarter before blurring and scales back
                            // fourfold afterwards, so the blur works on one sixteenth of the
                            // pixels. For example, 1000x800 becomes 250x200; if the blur keeps
                            // that size, it returns to 1000x800. The int casts drop fractions, so
                            // 1001 wide becomes 250 and then 1000.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*0.25), (int)(bitmap.getHeight()*0.25), false);
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*4, bitmap.getHeight()*4, false);
                            backgroundImage.setImageBitmap(bitmap);
                            // The drawable here is the scaled, blurred bitmap set on the line
                            // above.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError exception)
                        {
                            // The fallback uses the ImageView's current drawable, which is still
                            // the original image unless setImageBitmap had already run.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                            // Fall back to the original, unblurred image
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else
                    {
                        // Don't Blur Image - Just Display Original Image as Background
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError()
                {
                    // On failure no background is set, so the container keeps whatever its layout
                    // defines.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_facebook_title);
            // Arguments must be supplied by whoever creates the fragment. MENU_ITEM_TITLE gives
            // the toolbar text, and INCLUDE_BACK_BUTTON (false when absent) decides whether the
            // back arrow shows.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            ImageView backButton = (ImageView)view.findViewById(R.id.img_facebook_back_button);
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Going back asks the hosting TabsActivity to display the More fragment, so
                    // the host activity must be a TabsActivity.
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });
            backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            // Stays hidden until a request error, a parse error or an empty feed calls
            // displayFacebookFeedErrorMessage.
            errorMessage = (TextView)view.findViewById(R.id.text_facebook_error_message);
            errorMessage.setVisibility(View.GONE);

            loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_facebook);
            listView = (ListView)view.findViewById(R.id.listview_facebook);

            final String facebookPageUrl = AppManager.getInstance().appContent.getJSONObject("facebook").getString("facebookUrl");
            // loadingOverlay, listView and errorMessage are looked up above this call because
            // getFacebookFeed shows the overlay at once and its listeners use all three.
            getFacebookFeed(facebookPageUrl);

            Button facebookLikeButton = (Button)view.findViewById(R.id.button_facebook_like);
            facebookLikeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Open the Facebook Page URL in an Intent, prepending "http://"
                    // if the Facebook Page URL does not begin with "http".

                    String pageUrl = facebookPageUrl.startsWith("http") ? facebookPageUrl : "http://" + facebookPageUrl;
                    Log.i("INFO", "Pressed LIKE US ON FACEBOOK... URL [" + pageUrl + "]");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
                    websiteIntent.setData(Uri.parse(pageUrl));
                    // Hands the URI to whatever app handles ACTION_VIEW for it, typically a
                    // browser or the matching app.
                    startActivity(websiteIntent);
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
        Log.i("INFO", "Inside FacebookFragment onDetach...");
        super.onDetach();
        // Nulled after super so that a response arriving later sees the fragment has gone and
        // skips building the list.
        context = null;
    }

    /**
     * Shows the loading overlay, converts the page URL to an ID with getFacebookPageId, and queues
     * a GET request on the shared queue. Both listeners hide the overlay again, and Volley
     * delivers them on the main thread.
     */
    public void getFacebookFeed(String sFacebookPageUrl)
    {
        Log.i("INFO", "Get Facebook Feed");
        loadingOverlay.setVisibility(View.VISIBLE);
        String sFacebookPageId = getFacebookPageId(sFacebookPageUrl);
        final String webServiceUrl = "https://www.appservice.example/ws/mobile/getfacebookfeed.php?pageid=" + sFacebookPageId;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Get Facebook Feed) = [" + jsonResponse.toString() + "]");
                // The response is stored before the attach check, so it is kept even when the list
                // is not built.
                jsonFacebookFeed = jsonResponse;
                loadingOverlay.setVisibility(View.GONE);
                if (context == null)
                {
                    return;
                }
                refreshFacebookFeed();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get Facebook Feed)... Error Message [" + error.getMessage() + "]");
                loadingOverlay.setVisibility(View.GONE);
                // Uses the same message that a malformed feed produces in refreshFacebookFeed.
                displayFacebookFeedErrorMessage("Error Retrieving\nFacebook Feed");
            }
        };
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        // Caching is off, so each visit fetches the current feed instead of reusing a stored
        // response.
        httpRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    public String getFacebookPageId(String sFacebookPageUrl)
    {
        String sFacebookPageId = null;
        String facebookDomain = "www.facebook.com/";
        int facebookDomainIndex = sFacebookPageUrl.toLowerCase().indexOf(facebookDomain);
        if (facebookDomainIndex >= 0)
        {
            // The Facebook Page URL was found to contain "www.facebook.com/" so now we want
            // to extract the Facebook Page ID from the passed in Facebook Page URL.
            // Here are some example of Facebook Page URLs to illustrate what we're trying to pull
            // the Facebook Page ID out of...
            // https://www.facebook.com/Page-Name-123456789/ ---> Facebook Page ID is "123456789"
            // https://www.facebook.com/pagename ---> Facebook Page ID is "pagename"
            sFacebookPageId = sFacebookPageUrl.substring(facebookDomainIndex + facebookDomain.length());
            int lastSlashIndex = sFacebookPageId.lastIndexOf("/");
            if ((lastSlashIndex >= 0) && ((lastSlashIndex + 1) < sFacebookPageId.length()))
            {
                sFacebookPageId = sFacebookPageId.substring(lastSlashIndex + 1);
            }
            // A trailing hyphen is likewise left in place rather than producing an empty ID. A
            // plain name with no hyphen, such as "pagename", passes through unchanged.
            int lastHyphenIndex = sFacebookPageId.lastIndexOf("-");
            if ((lastHyphenIndex >= 0) && ((lastHyphenIndex + 1) < sFacebookPageId.length()))
            {
                sFacebookPageId = sFacebookPageId.substring(lastHyphenIndex + 1);
            }
            Log.i("INFO", "Got Facebook Page ID [" + sFacebookPageId + "] from Page URL [" + sFacebookPageUrl + "]");
        }
        return sFacebookPageId;
    }

    /**
     * Rebuilds the post list from jsonFacebookFeed and installs a new adapter each time. It must
     * run on the main thread, after a response has been stored.
     */
    public void refreshFacebookFeed()
    {
        Log.i("INFO", "Refresh Facebook Feed");

        try
        {
            facebookPosts.clear();

            // A missing feed or data key throws here and is reported by the catch below as a
            // retrieval error.
            JSONArray jsonFacebookPosts = jsonFacebookFeed.getJSONObject("feed").getJSONArray("data");

            for (int facebookPostIndex = 0; facebookPostIndex < jsonFacebookPosts.length(); facebookPostIndex++)
            {
                JSONObject jsonFacebookPost = jsonFacebookPosts.getJSONObject(facebookPostIndex);
                // optString returns "" for a missing key, so a post without from gets an empty
                // icon URL and name, and getView hides both views.
                String authorIconImageUrl = (jsonFacebookPost.optJSONObject("from") == null) ? "" : jsonFacebookPost.optJSONObject("from").optJSONObject("picture").optJSONObject("data").optString("url");
                String authorName = (jsonFacebookPost.optJSONObject("from") == null) ? "" : jsonFacebookPost.optJSONObject("from").optString("name");
                String postUrl = jsonFacebookPost.optString("link");
                String createdDateTime = jsonFacebookPost.optString("created_time");
                // In org.json, a JSON null read with optString comes back as the text "null",
                // which getView treats the same as a missing message or image.
                String postMessage = jsonFacebookPost.optString("message");
                String postImageUrl = jsonFacebookPost.optString("full_picture");
                // A post without a likes or comments object shows a count of "0". Counts stay as
                // strings and are displayed exactly as received.
                String likeCount = (jsonFacebookPost.optJSONObject("likes") == null) ? "0" : jsonFacebookPost.optJSONObject("likes").optJSONObject("summary").optString("total_count");
                String commentCount = (jsonFacebookPost.optJSONObject("comments") == null) ? "0" : jsonFacebookPost.optJSONObject("comments").optJSONObject("summary").optString("total_count");

                // Add Parsed Facebook Post to ArrayList of Facebook Posts
                facebookPosts.add(new FacebookPost(authorIconImageUrl, authorName, postUrl, createdDateTime, postMessage, postImageUrl, likeCount, commentCount));
            }

            // The adapter gets the fragment's context and the same facebookPosts list that was
            // just filled.
            FacebookPostArrayAdapter facebookPostArrayAdapter = new FacebookPostArrayAdapter(context, R.layout.list_row_facebook_post, facebookPosts);
            listView.setAdapter(facebookPostArrayAdapter);

            // An empty data array still installs the empty adapter and then shows the no-posts
            // message.
            if (facebookPosts.isEmpty())
            {
                displayFacebookFeedErrorMessage("No Facebook\nPosts Available");
            }
        }
        catch (JSONException exception)
        {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
            displayFacebookFeedErrorMessage("Error Retrieving\nFacebook Feed");
        }
    }

    /**
     * The parameter shadows the errorMessage field, which is why the field is reached through
     * this.errorMessage below.
     */
    public void displayFacebookFeedErrorMessage(String errorMessage)
    {
        Log.i("INFO", "Display Facebook Feed Error Message [" + errorMessage + "]");
        this.errorMessage.setText(errorMessage);
        this.errorMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Holds one post's display strings; refreshFacebookFeed builds each one and the adapter reads
     * it. Any field may be "", and the like and comment counts are kept as text.
     */
    public class FacebookPost
    {
        private String authorIconImageUrl;
        private String authorName;
        private String postUrl;
        private String createdDateTime;
        private String postMessage;
        private String postImageUrl;
        private String likeCount;
        private String commentCount;

        public FacebookPost(String authorIconImageUrl, String authorName, String postUrl, String createdDateTime, String postMessage, String postImageUrl, String likeCount, String commentCount)
        {
            this.authorIconImageUrl = authorIconImageUrl;
            this.authorName = authorName;
            this.postUrl = postUrl;
            this.createdDateTime = createdDateTime;
            this.postMessage = postMessage;
            this.postImageUrl = postImageUrl;
            this.likeCount = likeCount;
            this.commentCount = commentCount;
        }

        public String getAuthorIconImageUrl()
        {
            return this.authorIconImageUrl;
        }

        public String getAuthorName()
        {
            return this.authorName;
        }

        public String getPostUrl()
        {
            return this.postUrl;
        }

        public String getCreatedDateTime()
        {
            return this.createdDateTime;
        }

        public String getPostMessage()
        {
            return this.postMessage;
        }

        public String getPostImageUrl()
        {
            return this.postImageUrl;
        }

        public String getLikeCount()
        {
            return this.likeCount;
        }

        public String getCommentCount()
        {
            return this.commentCount;
        }
    }

    /**
     * Renders each FacebookPost into a list_row_facebook_post row and hides the parts whose data
     * is empty.
     */
    public class FacebookPostArrayAdapter extends ArrayAdapter<FacebookPost>
    {
        private final Context context;
        private final int resourceId;
        private final List<FacebookPost> values;

        public FacebookPostArrayAdapter(Context context, int resourceId, List<FacebookPost> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Inflates a fresh row for each position and fills it from values; Picasso loads the
         * images asynchronously after the row is returned.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            FacebookPost facebookPost = values.get(position);
            String sAuthorIconImageUrl = facebookPost.getAuthorIconImageUrl();
            String sAuthorName = facebookPost.getAuthorName();
            String sPostUrl = facebookPost.getPostUrl();
            String sCreatedDateTime = facebookPost.getCreatedDateTime();
            // Turns the text "null" into a real null, so the checks below hide the view in both
            // cases.
            String sPostMessage = ((facebookPost.getPostMessage() == null) || ("null".equals(facebookPost.getPostMessage())) ? null : facebookPost.getPostMessage());
            String sPostImageUrl = ((facebookPost.getPostImageUrl() == null) || ("null".equals(facebookPost.getPostImageUrl())) ? null : facebookPost.getPostImageUrl());
            String sLikeCount = facebookPost.getLikeCount();
            String sCommentCount = facebookPost.getCommentCount();
            Log.i("INFO", "Created Facebook Post Row... Author Icon URL [" + sAuthorIconImageUrl + "], Author Name [" + sAuthorName + "], Post URL [" + sPostUrl + "], Created Date [" + sCreatedDateTime + "], Message [" + sPostMessage + "], Post Image URL [" + sPostImageUrl + "], Likes [" + sLikeCount + "], Comments [" + sCommentCount + "]");

            // Display Author Icon Image
            ImageView authorIcon = (ImageView)rowView.findViewById(R.id.img_facebook_author_icon);
            // An empty URL hides the icon; otherwise the icon loads with slightly rounded corners
            // (2dp radius, not oval).
            if (! sAuthorIconImageUrl.isEmpty())
            {
                authorIcon.setVisibility(View.VISIBLE);
                Transformation transformation = new RoundedTransformationBuilder()
                        .cornerRadiusDp(2)
                        .oval(false)
                        .build();
                Picasso.with(context)
                        .load(sAuthorIconImageUrl)
                        .transform(transformation)
                        .into(authorIcon);
            }
            else
            {
                authorIcon.setVisibility(View.GONE);
            }

            // Display Author Name
            TextView authorName = (TextView)rowView.findViewById(R.id.text_facebook_author_name);
            if (! sAuthorName.isEmpty())
            {
                authorName.setVisibility(View.VISIBLE);
                authorName.setText(sAuthorName);
            }
            else
            {
                authorName.setVisibility(View.GONE);
            }

            // Display Post Created Date/Time
            TextView createdDate = (TextView) rowView.findViewById(R.id.text_facebook_post_date);
            // The fallback is the first ten characters, which hold the year-month-day part of a
            // timestamp in the pattern parsed below. When parsing succeeds, it is replaced by the
            // day, the full month name and the year in the default locale; the Z pattern accepts
            // an offset written like +0000.
            String sPostDate = sCreatedDateTime.substring(0, 10);  // default to a shorter date format if exception occurred while trying to parse/format date to something nicer like "20 May 2016"
            try
            {
                Date datePosted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(sCreatedDateTime);
                sPostDate = new SimpleDateFormat("d MMMM yyyy").format(datePosted);
            }
            catch (ParseException exception)
            {
                Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
            }
            createdDate.setText(sPostDate);

            // Display Facebook Post Message
            TextView postMessage = (TextView) rowView.findViewById(R.id.text_facebook_post_message);
            if ((sPostMessage != null) && ! sPostMessage.isEmpty())
            {
                postMessage.setVisibility(View.VISIBLE);
                postMessage.setText(sPostMessage);
            }
            else
            {
                postMessage.setVisibility(View.GONE);
            }

            // Display Facebook Post Image
            ImageView postImage = (ImageView)rowView.findViewById(R.id.img_facebook_post_image);
            // Follows the same rule as the message: a null, "null" or empty URL hides the image.
            if ((sPostImageUrl != null) && ! sPostImageUrl.isEmpty())
            {
                postImage.setVisibility(View.VISIBLE);
                Picasso.with(context).load(sPostImageUrl).into(postImage);
            }
            else
            {
                postImage.setVisibility(View.GONE);
            }

            // Display Number of Facebook Post Likes and Comments
            TextView likesCommentsCount = (TextView)rowView.findViewById(R.id.text_facebook_likes_comments);
            // The counts are joined as given, so "12" and "0" show as "12 likes  0 comments", with
            // two spaces between the parts.
            likesCommentsCount.setText(sLikeCount + " likes  " + sCommentCount + " comments");

            return rowView;
        }
    }
}
